package com.zendazo.gats4j;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/*
 * class na zjednodusenie prace z bitmi v poli bytov
 * specifkuje od ktoreho bitu ide citat a jeho dlzku v bitoch
 */
public class BitValue {
   /**
    * Bit 0 is the most significant bit of source[0]. Each source element must hold one byte,
    * 0..255.
    */
   private int startBit;
   private int length;
   private ArrayList<Short> source; //zdrojove pole, kazdy prvok obsahuje jeden byte (8 bitov)
   private int[] bitMasks;

    public int getLength() {
        return length;
    }
    public void setLength(int length) {
        this.length = length;
    }
    public ArrayList<Short> getSource() {

        return source;
    }
    /*
     * konstruktor. Pocita bitove masky na citanie
     * kvoli jednoduchosti algoritmu sa bity zoradia zlava
     */
    public BitValue(ArrayList<Short> aSource, int aStartBit, int aLength) {
        // Zero length builds no masks and never touches source, so (null, 0, 0) serves as an empty
        // placeholder. Masks cover at most 5 bytes. Example: startBit 3, length 10 gives masks
        // 0x1F and 0xF8, which is 5 bits from each byte.
        startBit = aStartBit;
        length   = aLength;
        source   = aSource;

        if (length==0) return;

        bitMasks = new int[5];
        bitMasks[0] = 0;
        bitMasks[1] = 0;
        bitMasks[2] = 0;
        bitMasks[3] = 0;
        bitMasks[4] = 0;

        int shift = startBit%8; //ofset v ramci bytu ci zacina 0 1 3 ....
        int i = 0;
        for (int j=aLength+shift; j>0 && i<5; j-=8) {
            bitMasks[i] = 0xFF;
            int sh = 8-j;
            if (sh>0) bitMasks[i] = (bitMasks[i]>>>sh)<<sh;
            bitMasks[i] &= 0xFF;
            i++;
        }

        bitMasks[0] = (bitMasks[0]<<shift)&0xFF;
        bitMasks[0] = (bitMasks[0]>>>shift);
    }

    /**
     * Method nastavi masku bitov podla offsetu a dlzky hodnoty. Ulozi zaciatok a dlzku, tieto parametre definuju cast
     * bitov ktora sa nachadza v sprave, pricom tato cast moze zacinat v strede bytu.
     *
     * @param source - Array of bytes in which value is to be set
     * @param aStartBit - Offset v poli
     * @param aLength - Velkost hodnoty v bitoch
     * @return Returns position of last bit
     */
    public int setData(ArrayList<Short> source, int aStartBit, int aLength) {
        // Same mask setup as the constructor. Returns the exclusive end bit, startBit + length.
        startBit = aStartBit;
        length   = aLength;

        this.source = source;

        if (length==0) return aStartBit;

        bitMasks = new int[5];
        bitMasks[0] = 0;
        bitMasks[1] = 0;
        bitMasks[2] = 0;
        bitMasks[3] = 0;
        bitMasks[4] = 0;

        int shift = startBit%8;
        int i = 0;
        for (int j=aLength+shift; j>0 && i<5; j-=8) {
            bitMasks[i] = 0xFF;
            int sh = 8-j;
            if (sh>0) { bitMasks[i] = bitMasks[i]>>>sh; bitMasks[i] = bitMasks[i]<<sh; }
            bitMasks[i] &= 0xFF;
            i++;
        }

        bitMasks[0] = (bitMasks[0]<<shift)&0xFF;
        bitMasks[0] = (bitMasks[0]>>>shift);

        return getLastBit();
    }

    /*
     * vrati poziciu bitu hned za koncom hodnoty
     * prvy bit ma index 0
     */
    public int getLastBit() {
        // Exclusive end, e.g. startBit 6 and length 4 give 10.
        return startBit + length;
    }

    /*
     * nacita hodnotu z pola source od bitu startBit s dlzkou length.
     */
    public long getValue() {
        // A zero-length field reads as 0. Example: bitShift 3, length 10 gives 13 bits, so maxByte
        // is 1, the last byte is shifted right by 3, and its top bits are filled from the previous
        // byte.
        if (length == 0) return 0;

        int bytePosition = startBit / 8;
        int bitShift = startBit % 8;

        //index posledneho bytu s relevantnymi datami
        int maxByte = (bitShift + length) / 8;
        if ((bitShift + length) % 8 > 0) maxByte++; //hodnota moze koncit v byte, ktory neobsahuje plnych 8 bitov
        maxByte--;

        short[] alignedBytes = new short[5];
        for (int i = 0; i <= maxByte; i++) {//uloz tie data z pola
            alignedBytes[i] = (short) ((short) source.get(bytePosition + i) & bitMasks[i]);
        }
        alignedBytes[maxByte] = (short) (alignedBytes[maxByte] >> ((8 - (bitShift + length) % 8) % 8));

        //shift aby bity boli zarovnane vpravo
        int shift = (bitShift + length) % 8;
        if (shift == 0) shift = 8;
        for (int i = maxByte; i > 0; i--) {
            alignedBytes[i] |= alignedBytes[i - 1] << shift;
            alignedBytes[i - 1] >>= 8 - shift;
            alignedBytes[i] &= 0x00ff;
        }

        long result = 0;
        int cappedMaxByte = maxByte;
        // At most the last four aligned bytes are added into the result.
        if (maxByte > 3) cappedMaxByte = 3;
        for (int i = 0; i <= cappedMaxByte; i++) {
            result += ((long) alignedBytes[maxByte - cappedMaxByte + i]) << ((cappedMaxByte - i) * 8);
        }
        return result;
    }

    /*
     * Ulozi hodnotu do pola source na poziciu startBit s dlzkou length.
     */
    public void setValue(long value) {
        // Only the low 32 bits of value are used, and bits beyond length are cut off by the masks.
        // Other bits in the touched bytes are kept. source must already hold every touched index,
        // because set() does not grow the list. bitShift + length may be at most 40 bits.
        if (length == 0) return;

        int bytePosition = startBit / 8;
        int bitShift = startBit % 8;

        //pocet bytov, do ktorych hodnota zasahuje
        int maxByte = (bitShift + length) / 8;
        if ((bitShift + length) % 8 > 0) maxByte++;

        int maxByte2 = maxByte - 1;
        if (maxByte2 > 3) maxByte2 = 3;

        ByteBuffer bb = ByteBuffer.allocate(8-2);
        bb.order(ByteOrder.LITTLE_ENDIAN);//predpokladam, ze data budu na little endian masine pripravene
        int v = (int)value;
        // tmp[0] is the least significant byte. The loop below reverses the order, so tmp8[0] is
        // the most significant.
        bb.putInt(0, v);//pozor, toto je LEASTSIGNIFICANTBYTEFIRST
        byte[] tmp = bb.array();

        //v tmp8 su byty hodnoty zoradene od najvyznamnejsieho
        byte[] tmp8 = new byte[6];
        int[] tmp32 = new int[6];
        for (int i = maxByte2; i >= 0; i--) {
            tmp8[maxByte - 1 - i] = tmp[i];
            tmp32[maxByte - 1 - i] = tmp[i];
        }

        int shift = (bitShift + length) % 8;
        if (shift == 0) shift = 8;
        // Shifts the bytes right by `shift` into maxByte + 1 slots. Example: 0x3FF with bitShift 3
        // and length 10 gives 0x1F and 0xF8 in slots 1 and 2.
        for (int i = maxByte - 1; i >= 0; i--) {
            tmp8[i + 1] |= (tmp8[i] << (8 - shift)) & 0xFF;
            tmp8[i] = (byte) (((tmp8[i]&0xFF) >>> shift)&0xFF);
        }

        // Target bits are cleared first, so the OR below replaces the old value instead of merging
        // with it.
        for (int i = 0; i < maxByte; i++) {
            source.set(bytePosition + i, (short) (source.get(bytePosition + i) & (~bitMasks[i])));
        }

        int j = 0;
        for (int i = maxByte - 1; i >= 0; i--, j++) {
            source.set(bytePosition + i, (short) (source.get(bytePosition + i) | (tmp8[maxByte - j]&0xFF & bitMasks[i])));
        }
    }
}
