/*
 * Decodes a text field from a bit buffer and gives access to it as a string, as raw values, or as
 * delimited options. formatUnitText reads length characters whose width depends on
 * textRepresentation. getText, getItem and getData then read the resulting text list, so they need
 * formatUnitText to have run first.
 */
package com.zendazo.gats4j;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class TextUnit extends BaseTextUnit {
	
//	textUnit ::= 
//    SEQUENCE {
//        length             INTEGER (0..65535),
//        textRepresentation INTEGER (0..3),
//        text               OCTET STRING (SIZE(0..65535))(NON_PRINTABLE_ALLOWED)
//    }
	public ArrayList<BitValue> text;
	
	public TextUnit() {
		text = new ArrayList<BitValue>();
	}
	
	@Override
	public int formatUnitText(ArrayList<Short> data, int offset) {
		int bit = offset;
		
		int numBitsPerChar = 0;
		// Width per character: 0 means no text is read, 1 gives 6 bits, and 2 and 3 give 8. For
		// example, representation 1 with length 5 reads 30 bits.
		switch ((int) textRepresentation.getValue()) {
		case 0: break;
		case 1: numBitsPerChar = 6; break;
		case 2: numBitsPerChar = 8; break;
		case 3: numBitsPerChar = 8; break;
		}
		
		if (numBitsPerChar != 0) {
			for (int i=0; i<length.getValue(); i++) {
				BitValue b = new BitValue(data,bit,numBitsPerChar);
				bit = b.getLastBit();
				text.add(b);
			}
		}
		
		return bit;
	}
	
	@Override
	public String getText(String charsetName) {
		if (this.textRepresentation.getValue() != 0) {
			// The low 8 bits of each value become one byte. An unknown charset yields an empty
			// string rather than an exception, and so does representation 0.
			byte[] textAsByte = new byte[(int) this.length.getValue()];
			for (int i=0; i<this.length.getValue(); i++) {
				textAsByte[i] = (byte) this.text.get(i).getValue();
			}
			try {
				return new String(textAsByte,charsetName);
			} catch (UnsupportedEncodingException e) {
				return "";
			}
		}
		else return "";
	}
	
	/**
	 * Gets an option from the message. Options are delimited by special characters 
	 * and should be extracted with this method instead of using normal String.split.
	 * @param option the prefix that introduces the option
	 * @return the option's value, or null if it is not found
	 */
	public String getItem(String option) {
		// The appended NUL is itself one of the delimiters, so an option at the very end of the
		// text still has an end.
		String encodedText = this.getText("ISO-8859-1") + "\0";
		
		// characters delimiting an option
		char[] delimiters = new char[28];
		delimiters[0] = (char) 0x00a0;
		delimiters[1] = (char) 0x00a2;
		delimiters[2] = (char) 0x00a4;
		delimiters[3] = (char) 0x00a5;
		delimiters[4] = (char) 0x00a6;		
		delimiters[5] = (char) 0x00a8;
		delimiters[6] = (char) 0x00a9;
		delimiters[7] = (char) 0x00aa;
		delimiters[8] = (char) 0x00ab;
		delimiters[9] = (char) 0x00ac;
		delimiters[10] = (char) 0x00ae;
		delimiters[11] = (char) 0x00af;
		delimiters[12] = (char) 0x00b1;
		delimiters[13] = (char) 0x00b2;
		delimiters[14] = (char) 0x00b3;
		delimiters[15] = (char) 0x00b5;
		delimiters[16] = (char) 0x00b6;
		delimiters[17] = (char) 0x00b7;
		delimiters[18] = (char) 0x00b9;
		delimiters[19] = (char) 0x00ba;
		delimiters[20] = (char) 0x00bb;
		delimiters[21] = (char) 0x00bc;
		delimiters[22] = (char) 0x00bd;
		delimiters[23] = (char) 0x00be;

		delimiters[24] = (char) 0x00f0;
		delimiters[25] = (char) 0x00fe;
		
		delimiters[26] = (char)0x1b;
		delimiters[27] = (char)0;

		String result = null;
		// Only the first occurrence of option is used. For example, with text "ID=42" and option
		// "ID=", start is 3 and end is 5 at the appended NUL, which gives "42".
		if (encodedText.contains(option)) {
			int start = encodedText.indexOf(option) + option.length();
			int end = -1;
			outer_loop:
			for (int i=start; i<encodedText.length(); i++) {
				if (end == -1) {
					for (int j=0; j<28; j++) {
						if (encodedText.charAt(i) == delimiters[j]) {
							end = i; 
							break outer_loop;
						}
					}		
				}
			}
			// An empty option gives start 0, and a delimiter right after the option gives end
			// equal to start; both cases yield null.
			if (start > 0 && end > start) {
				result = encodedText.substring(start,end);
			}
			else
				result = null;
		}
		
		if (result != null) {
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<result.length(); i++) {
				// Control characters other than newline and carriage return become spaces in the
				// returned value.
				if ((result.charAt(i) < ' ') && (result.charAt(i) != '\n') && (result.charAt(i) != '\r')) 
					sb.append(' ');
				else
					sb.append(result.charAt(i));
			}
			return sb.toString(); 
		}
		else
			return null;
	}
	
	/**
	 * Returns one Short per character, taken from the first length entries of text.
	 */
	public ArrayList<Short> getData() {
		ArrayList<Short> values = new ArrayList<Short>();
		for (int i=0; i<this.length.getValue(); i++) {
			values.add((short)this.text.get(i).getValue());
		}
		return values;
	}
	
}
