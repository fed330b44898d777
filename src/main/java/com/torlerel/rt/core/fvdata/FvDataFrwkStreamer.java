/*
 * Serializes a tree of feature/value items into a length-prefixed binary format and parses it
 * back. streamItem writes each item as a header (size field, type byte, one-byte feature length,
 * feature bytes) followed by its children, a length-prefixed text value or a four-byte number. The
 * size field comes from getLengthItem, so the two methods must agree on every byte. unstreamItem
 * reads top-level packets and passes each, by its type byte, to unstreamList, unstreamPair or
 * unstreamU32, which attach what they build to their parent list. A list named "_root_" is written
 * without a header of its own, and reading several top-level packets rebuilds such a root list.
 */
package com.torlerel.rt.core.fvdata;

import com.torlerel.rt.core.util.TypeConversion;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class FvDataFrwkStreamer {
	public static final String DEFAULT_ENCODING = "UTF-8";
    
    /// ET_FV_DATA_FEATUREVALUEPAIR [array 1 String]	    (IFvData; FvDataFloat and FvDataArray go as the text of getValue)
    private static final int ET_FV_DATA_FEATUREVALUEPAIR    = 0x00;
    /// ET_FV_DATA_LIST [array   FEATURE_len FEATURE + array Sub-Items]                 (FvDataList)
    private static final int ET_FV_DATA_LIST                = 0x01;
    /// ET_FV_DATA_FEATUREVALUEPAIR [array 1 UINT32]	    (IFvData)
    private static final int ET_FV_DATA_FEATUREVALUEPAIR_U32= 0x02;

    public static long getLengthItem(IFvData item, boolean widePaket) {
        return getLengthItem(item, widePaket, DEFAULT_ENCODING);
    }

    /**
     * Counts the bytes streamItem writes for the item, including the size field itself, by
     * following the same layout. Example, narrow, text item with feature "ab" and value "hello": 3
     * + 1 + 2 + 1 + 5 = 12.
     */
    public static long getLengthItem(IFvData item, boolean widePaket, String encoding) {
        long sLength = 0;
        try {

            // The root list gets no header here because streamItem writes none for it, so its
            // length is only the sum of its children.
            if ((!(item instanceof FvDataList)) ||
                    (!item.getFeature().equals("_root_"))) {
                sLength += widePaket ? 5 : 3;
                sLength += 1; ///FEATURE_len
                sLength += item.getFeature().getBytes(encoding).length;
            }

            if (item instanceof FvDataList) {
                for (IFvData subItem : (FvDataList) item) {
                    sLength += getLengthItem(subItem, widePaket, encoding);
                }
            } else if (getTypeData(item) == ET_FV_DATA_FEATUREVALUEPAIR) {
                int valueLen = item.getValue().getBytes(encoding).length;
                // The value length prefix takes 1 byte below 128, 2 bytes up to 16383 and 4 bytes
                // above, matching streamItem.
                if (valueLen < (1 << 7)) {
                        sLength += 1;
                } else if (valueLen <= (1 << 14) - 1) {
                		sLength += 2;
                } else {
                		sLength += 4;
                }
                sLength += valueLen;  // mValue
            } else {
                // Every other item, FvDataLong included, is counted as a four-byte number.
                sLength += 4;
            }

        } catch (IOException ioe) {
            System.out.println(ioe);
        }
        return sLength;
    }

    /**
     * FvDataFloat and FvDataArray share the text type, so they are read back as FvDataString; any
     * class not listed yields -1.
     */
    public static int getTypeData(IFvData item) {
        int type = -1;

        if (item instanceof FvDataString || item instanceof FvDataFloat || item instanceof FvDataArray) {
            type = ET_FV_DATA_FEATUREVALUEPAIR;
        } else if (item instanceof FvDataList) {
            type = ET_FV_DATA_LIST;
        } else if (item instanceof FvDataLong) {
            type = ET_FV_DATA_FEATUREVALUEPAIR_U32;
        }
        return type;
    }

    
    public static void streamItem(IFvData item, DataOutputStream os, boolean widePacket) throws IOException {
    	streamItem(item, os, widePacket, DEFAULT_ENCODING);
    }
    
    /**
     * Writes the item and, for lists, every child recursively; the leading size field covers the
     * whole subtree.
     */
    public static void streamItem(IFvData item, DataOutputStream os, boolean widePacket, String encoding) throws IOException {
        boolean isRootList = (item instanceof FvDataList) && (item.getFeature().equals("_root_"));

        if (!isRootList) {
            long sPaketGroesse = getLengthItem(item, widePacket, encoding);
            
            if (widePacket) {
            	// The size field is little-endian; in narrow mode it has only 16 bits, so a packet
            	// must fit in that range for the reader to find its end.
            	os.write(TypeConversion.unsignedIntToLittleEndianByteArray(sPaketGroesse));
            } else {
            	os.write(TypeConversion.unsignedShortToLittleEndianByteArray((int) sPaketGroesse));
            }
            os.writeByte(getTypeData(item));

            // Feature-Länge kodieren
            byte[] feature = item.getFeature().getBytes(encoding);

            // writeByte keeps only the low eight bits, so the feature must be at most 255 encoded
            // bytes to read back correctly.
            os.writeByte(feature.length);
            os.write(feature);
        }

        if (item instanceof FvDataList) {
            // Elemente der Liste kodieren

            for (IFvData subItem : (FvDataList) item) {
                streamItem(subItem, os, widePacket, encoding);
            }

        } else if (getTypeData(item) == ET_FV_DATA_FEATUREVALUEPAIR) {
            // item is FeatureValuePair

            // Wert-Länge kodieren
            byte[] value = item.getValue().getBytes(encoding);

            // Value length prefix: one byte for 0..127; two big-endian bytes with the top bit set
            // for 128..16383 (300 becomes 0x81 0x2C); four big-endian bytes with the top two bits
            // set above that. Unlike the size field these are big-endian, which is what
            // unstreamPair expects.
            if (value.length < (1 << 7)) {
                os.writeByte(value.length);   // <= 0x7F
            } else {
                if (value.length <= (1 << 14) - 1) {
                    os.writeShort(value.length | 0x8000);   // <= 0x3FFF
                } else {
                    os.write(TypeConversion.unsignedIntToBigEndianByteArray((((long)value.length) | 0xC0000000L)));
                }
            }
            os.write(value);

        } else if (item instanceof FvDataLong) {
            // item is FeatureValuePair mit U32
            os.write(TypeConversion.unsignedIntToLittleEndianByteArray(((FvDataLong)item).mValue));
        }
    }


    public static IFvData unstreamItem(DataInputStream is, boolean widePacket) throws IOException, IllegalStateException {
        return unstreamItem(is, widePacket, DEFAULT_ENCODING);
    }

    /**
     * Reads packets until available() reports zero. A single packet is returned as its own item.
     * From the second packet on, the first item is wrapped in a new "_root_" list and each later
     * item is appended to it. An empty stream returns null.
     */
    public static IFvData unstreamItem(DataInputStream is, boolean widePacket, String encoding) throws IOException, IllegalStateException {
        IFvData curRootElm = null;
        FvDataList rootList = null;

        while (is.available() > 0) {
            if (curRootElm != null && rootList == null) {
                rootList = new FvDataList("_root_");
                rootList.insertItem(curRootElm);
            }

            // Paket-Groesse ermitteln
            long paketLen = 0;
            int skipBytes = 0;
            if (widePacket) {
            	paketLen = TypeConversion.readUnsignedIntLittleEndian(is);
            	skipBytes = 4;
            } else {
            	paketLen = TypeConversion.readUnsignedShortLittleEndian(is);
            	skipBytes = 2;
            }
            // The size field counts itself and the type byte, so both are removed to leave the
            // feature and body bytes that unstreamList consumes. Pairs and numbers ignore this
            // count and parse their own length fields.
            paketLen -= skipBytes;

            // Daten-Type bestimmen und pruefen
            int dataType = is.read(); // unsigned
            paketLen--;

            if (dataType == ET_FV_DATA_LIST) {
                curRootElm = unstreamList(is, null, paketLen, widePacket, encoding);
            } else if (dataType == ET_FV_DATA_FEATUREVALUEPAIR) {
                curRootElm = unstreamPair(is, null, encoding);
            } else if (dataType == ET_FV_DATA_FEATUREVALUEPAIR_U32) {
                curRootElm = unstreamU32(is, null, encoding);
            } else {
                throw new IllegalStateException("Unknown data type " + dataType);
            }

            if (rootList != null) {
                rootList.insertItem(curRootElm);
            }
        }

        if (rootList != null) {
            return rootList;
        } else {
            return curRootElm;
        }
    }


    /**
     * Reads the feature, then child packets until paketLen (the bytes left after this list's size
     * and type) reaches zero. Trace, a narrow list "L" holding the 12-byte item above: size 17,
     * the caller passes 14, the feature length byte and "L" leave 12, the child subtracts 12 and
     * the loop ends.
     */
    private static FvDataList unstreamList(DataInputStream is, FvDataList parent, long paketLen, boolean widePacket, String encoding) throws IOException {
        // Feature-Länge auslesen
        int len = is.read();
        paketLen--;
        // Feature auslesen
        byte[] buf = readBytes(is, len);
        paketLen -= len;
        String feature = new String(buf, encoding);

        FvDataList newItem = null;

        if (parent == null) {
            // neue FvData-Liste als Top-Level-Element
            newItem = new FvDataList(feature);
        } else {
            // subliste unter parent einbinden
            newItem = new FvDataList(feature);
            parent.insertItem(newItem);
        }

        // Kinder dieses Elements einfügen
        while (paketLen > 0) {

            // näachstes Element dekodieren
            long elementPaketLen = 0;
            int skipBytes = 0;
            if (widePacket) {
            	elementPaketLen = TypeConversion.readUnsignedIntLittleEndian(is);
            	skipBytes = 4;
            } else {
            	elementPaketLen = TypeConversion.readUnsignedShortLittleEndian(is);
            	skipBytes = 2;
            }
            // The child's full size is subtracted before its own size field is removed, because
            // that size includes its header.
            paketLen -= elementPaketLen;
            elementPaketLen -= skipBytes;

            int dataType = is.read(); // unsigned

            if (dataType == ET_FV_DATA_LIST) {
                // The extra 1 drops the child's type byte, giving the same count unstreamItem
                // computes for a top-level list.
                unstreamList(is, newItem, (elementPaketLen-1), widePacket, encoding);
            } else if (dataType == ET_FV_DATA_FEATUREVALUEPAIR) {
                unstreamPair(is, newItem, encoding);
            } else if (dataType == ET_FV_DATA_FEATUREVALUEPAIR_U32) {
                unstreamU32(is, newItem, encoding);
            } else {
                throw new IllegalStateException("Unknown data type " + dataType);
            }
        }

        return newItem;
    }

    /**
     * Always builds an FvDataString, whatever class was written, because the text type does not
     * record it.
     */
    private static IFvData unstreamPair(DataInputStream is, FvDataList parent, String encoding) throws IOException {
        // Feature auslesen
        int len = is.read();
        byte[] featureBuf = readBytes(is, len);
        String feature = new String(featureBuf, encoding);

        // Wert auslesen (Länge in 1, 2 oder 4 Bytes kodiert)
        len = is.read();
        // A first byte of 128 or more means a longer prefix: its low seven bits and the next byte
        // form a value, and a value above 16383 means the 0x40 flag was set, so its low 14 bits
        // are combined with two more bytes. Example: 0xC0 0x00 0x40 0x00 gives 0x4000, then 0 <<
        // 16 | 0x4000 = 16384.
        if (len >= 128) {
            len = (len & 0x7F) << 8 | is.read();
            if (len > 16383) {
                len = (len & 0x3FFF) << 16 | (is.read() << 8 | is.read());
            }
        }
        byte [] valueBuf = readBytes(is, len);
        String value = new String(valueBuf, encoding);

        FvDataString newItem = new FvDataString(feature, value);
        if (parent != null) {
            parent.insertItem(newItem);
        }
        return newItem;
    }

    private static IFvData unstreamU32(DataInputStream is, FvDataList parent, String encoding) throws IOException {
        // U32 auslesen
        // Feature auslesen
        int len = is.read();
        byte [] valueBuf = readBytes(is, len);
        String feature = new String(valueBuf, encoding);

        // The number is read as an unsigned little-endian 32-bit value and kept in a long.
        long u32value = TypeConversion.readUnsignedIntLittleEndian(is);

        FvDataLong newItem = new FvDataLong(feature, u32value);
        if (parent != null) {
            parent.insertItem(newItem);
        }
        return newItem;
    }

    /**
     * Reads exactly len bytes, looping because read may return fewer. A negative len means a
     * length byte was read at end of stream (read returns -1), so EOFException is thrown. Data is
     * copied in chunks of at most 8192 bytes, so a large declared length does not allocate its
     * full buffer up front; len 0 returns an empty array.
     */
    private static byte[] readBytes(DataInputStream is, int len) throws IOException {
        if (len < 0) {
            throw new EOFException();
        }
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int n = is.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
