/*
 * Maps one pool address onto a shared bit buffer. The layout is a 32-bit pool id and a 3-bit
 * addressing code, followed, only when the code is 3, by an 8-bit addressee count and that many
 * address units. formatUnitIn reads this layout, formatUnitOut writes it from the given values,
 * and formatUnitMO covers just the id and the code. Each method returns the bit offset after the
 * last field it lays out.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class PoolAddressUnit {
	

//	 poolAddressUnit_MO ::= 
//    SEQUENCE {
//        poolId            INTEGER (0..4294967295),
//        addressingCode    INTEGER (0..3),
//       -A numberOfAddressees INTEGER (0..255)
//       -B-C addressUnit_MO    INTEGER (0..65535)
//    }
//    
//    poolAddressUnit_MT ::= 
//    SEQUENCE {
//        poolId            INTEGER (0..4294967295),
//        addressingCode    INTEGER (0..3)(MIN..2|-4|ENUM(99,UI(99)),
//       -A numberOfAddressees INTEGER (0..255)(MIN..2|ENUM(8|100,UI(8),UI(100)),
//       -B-C addressUnit_MT    SEQUENCE (SIZE(0..255)) OF
//                              INTEGER (0..65535)(MIN..2|ENUM(9,10,70))	
	
	public BitValue poolId;
	public BitValue addressingCode;
	public BitValue numberOfAddressees;
	

	/**
	 * Initial array size; ensureAddressUnitCapacity grows the array to the count when more
	 * addressees arrive.
	 */
	public static final int MAX_NUM_ADDRESSEES_FOR_POOL = 4;
	public AddressUnit addressUnits[];
	
	public PoolAddressUnit() {
		// Placeholder, so the field is non-null before a format call replaces it.
		numberOfAddressees = new BitValue(null, 0, 0);
		addressUnits = new AddressUnit[MAX_NUM_ADDRESSEES_FOR_POOL];
	}
	
	public int formatUnitIn(ArrayList<Short> data, int offset) {
		int bit = offset;
		poolId = new BitValue(data,bit,32);
		bit = poolId.getLastBit();
		
		addressingCode = new BitValue(data,bit,3);
		bit = addressingCode.getLastBit();		
		
		// With code 3, the header before the address units is 32 + 3 + 8 = 43 bits.
		if (addressingCode.getValue() == 3) {
			bit = formatUnitNumOfAddressees(data,bit);
			ensureAddressUnitCapacity((int) numberOfAddressees.getValue());
			for (int i=0; i < numberOfAddressees.getValue(); i++) {
				addressUnits[i] = new AddressUnit();						
				bit = addressUnits[i].formatUnitIn(data, bit);
			}
		}
		
		return bit;
		
	}
	
	public int formatUnitMO(ArrayList<Short> data, int offset) {
		int bit = offset;
		poolId = new BitValue(data,bit,32);
		bit = poolId.getLastBit();
		
		addressingCode = new BitValue(data,bit,3);
		bit = addressingCode.getLastBit();		
		
		return bit;
		
	}
	
	/**
	 * When code is 3, addr and typ must each hold at least count entries. For other codes, count, addr and
	 * typ are ignored.
	 */
	public int formatUnitOut(ArrayList<Short> data, int offset, int pool, int code, int count, int[] addr, int[] typ) {
		int bit = offset;
		poolId = new BitValue(data,bit,32);
		bit = poolId.getLastBit();
		// The value is written only after the BitValue is created over the buffer, and the branch
		// below reads the code back from the field.
		poolId.setValue(pool);
		
		addressingCode = new BitValue(data,bit,3);
		bit = addressingCode.getLastBit();
		addressingCode.setValue(code);
		
		if (addressingCode.getValue() == 3) {
			bit = formatUnitNumOfAddressees(data,bit);
			numberOfAddressees.setValue(count);
			ensureAddressUnitCapacity((int) numberOfAddressees.getValue());
			for (int i=0; i < (int) numberOfAddressees.getValue(); i++) {
				addressUnits[i] = new AddressUnit();
				bit = addressUnits[i].formatUnitOut(data, bit, addr[i], typ[i]);
			}
		}
		
		return bit;
	}
	
	/**
	 * Grows the array to exactly count and copies the existing entries; it never shrinks.
	 */
	private void ensureAddressUnitCapacity(int count) {
		if (count > addressUnits.length) {
			AddressUnit[] units = new AddressUnit[count];
			System.arraycopy(addressUnits, 0, units, 0, addressUnits.length);
			addressUnits = units;
		}
	}
	
	private int formatUnitNumOfAddressees(ArrayList<Short> data, int offset) {
		int bit = offset;
		// Codes 1 and 2 carry no count, and other codes read 8 bits. Both callers reach this
		// method only with code 3.
		if (addressingCode.getValue() == 1 || addressingCode.getValue() == 2) {
			// do nothing
		}
		else {
			numberOfAddressees = new BitValue(data,bit,8);
			bit = numberOfAddressees.getLastBit();
		}
		return bit;
	}
	
}
