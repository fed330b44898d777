/*
 * Static string helpers with no shared state: null-tolerant emptiness and difference tests,
 * splitting at a single character, conversion between bytes and hex text, address and duration
 * formatting, character filtering, CSV escaping, short random ids and Java serialization into a
 * string. Each method works alone, and none calls another except through isEmpty().
 */
package com.torlerel.rt.core.util;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return (s==null || s.length()==0);
    }

    /**
     * null and "" count as equal. For example, (null, "") gives false, ("a", null) gives true and
     * ("a", "a") gives false.
     */
    public static boolean isDifferent(String s1, String s2) {
        // If first is not empty but different, or first empty and s2 not empty, string is different
        return  (!isEmpty(s1) && !s1.equals(s2))
                ||  (isEmpty(s1) && !isEmpty(s2));
    }


    /**
     * Splits a string into substrings by characters, like String.split(), but without regular expressions.
     * Consecutive occurrences of the given character will result in empty string array elements.
     *
     * @param src String which should be split.
     * @param delim Character used as deliminer for the split.
     * @param limit Maximum number of substrings if positive; if 0, trailing empty strings are removed.
     * @return list of strings
     */
    public static List<String> splitAtChar(String src, char delim, int limit) {
        List<String> parts = new ArrayList<>();
        if (src == null) return parts;
        boolean limitExist = limit > 0;

        int pos = 0, lasti = 0;
        while ((pos = src.indexOf(delim, lasti)) != -1) {
            // Once limit-1 parts exist, the rest of the string, delimiters included, becomes the
            // last part. With "a,b,c" and limit 2 this gives ["a", "b,c"].
            if (limitExist && parts.size() >= (limit-1)) {
                parts.add(src.substring(lasti, src.length()));
                lasti = src.length();
                break;
            }
            parts.add(src.substring(lasti, pos));
            lasti = pos+1;
        }
        // lasti is 0 only when no delimiter was found, since each hit sets it to at least 1, so
        // the whole input becomes the single part.
        if (lasti== 0) {
            parts.add(src); //no delim found!
            return parts;
        }
        if (!limitExist || parts.size() < limit) {
            parts.add(src.substring(lasti, src.length()));
        }
        int count = parts.size();
        // Only limit 0 trims. For "a,b,," a limit of 0 yields ["a", "b"], while a negative limit
        // keeps ["a", "b", "", ""].
        if (limit == 0) {
            // remove all trailing empty strings
            while (count > 0 && parts.get(count-1).length() == 0) {
                count--;
            }
        }
        // Returns a subList view backed by parts.
        return parts.subList(0,count);
    }

    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2];
        for (int j=0; j<bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            // The unsigned value is split into its high and low nibble, so byte -85 (171) becomes
            // "AB". The output is uppercase and two characters per byte.
            hexChars[j*2] = hexArray[v>>>4];
            hexChars[j*2+1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Two characters make one byte, so "1F" gives 31. An odd length makes charAt(i+1) throw
        // StringIndexOutOfBoundsException.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static Short[] hexStringToShortArray(String s) {
        int len = s.length();
        Short[] data = new Short[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Same parsing as above, but the values stay in the range 0 to 255 because they are
            // not narrowed to a signed byte.
            data[i / 2] = (short)((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * ("Town", "123", "Main St", "5") gives "Town - 123 Main St, 5". Missing parts drop their
     * separators, and all four empty gives "".
     */
    public static String formatAddress(String city, String zip, String street, String sn) {
        StringBuilder address = new StringBuilder();
        if (!StringUtils.isEmpty(city)) {
            address.append(city);
        }
        if (!StringUtils.isEmpty(city) && !StringUtils.isEmpty(zip)) {
            address.append(" - ");
        }
        if (!StringUtils.isEmpty(zip)) {
            address.append(zip);
        }
        if (!StringUtils.isEmpty(street)) {
            if (address.length() > 0) address.append(' ');
            address.append(street);
        }
        if (!StringUtils.isEmpty(sn)) {
            if (address.length() > 0) address.append(", ");
            address.append(sn);
        }
        return address.toString();
    }

    public static String formatAddress2(String city, String zip, String street, String sn) {
        StringBuilder cityLine = new StringBuilder();
        if (!StringUtils.isEmpty(city)) {
            cityLine.append(city);
        }
        // Here the " - " also appears when only street follows the city. With the same input as
        // above the result is "5\nTown - 123 Main St", with the number on its own first line.
        if (!StringUtils.isEmpty(city) && (!StringUtils.isEmpty(zip) || !StringUtils.isEmpty(street) ) ) {
            cityLine.append(" - ");
        }
        if (!StringUtils.isEmpty(zip)) {
            cityLine.append(zip);
        }
        if (!StringUtils.isEmpty(street)) {
            if (!StringUtils.isEmpty(zip)) cityLine.append(' ');
            cityLine.append(street);
        }
        StringBuilder address = new StringBuilder();
        if (!StringUtils.isEmpty(sn)) {
            address.append(sn);
        }
        if (cityLine.length() > 0) {
            if (address.length() > 0) {
                address.append("\n");
            }
            address.append(cityLine);
        }
        return address.toString();
    }

    public static String formatHoursAndMins(long duration) {
        StringBuilder result = new StringBuilder();
        // duration is treated as seconds, and leftover seconds are truncated. 3725 gives "1 h 2
        // min". Exactly 3600 fails the strict test and gives "60 min".
        if (duration > 3600) {
            result.append(String.valueOf(duration/3600));
            result.append(" h ");
            result.append(String.valueOf((duration%3600)/60));
            result.append(" min");
        } else {
            result.append(String.valueOf(duration/60));
            result.append(" min");
        }

        return result.toString();
    }

    public static String cleanInvalidCharsFromString(String str){
        int len = str.length();
        StringWriter sw = new StringWriter(len);

        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            // Drops only control characters below 32 other than tab, LF and CR. Non-ASCII
            // characters are kept.
            if (c >= 32 || c == 9 || c == 10 || c == 13) {
                sw.write(c);
            }
        }
        return sw.toString();
    }
    public static String cleanMoreInvalidCharsFromString(String str){
        int len = str.length();
        StringWriter sw = new StringWriter(len);

        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            // Keeps only printable ASCII 32 to 126, so tabs, line breaks and any non-ASCII
            // character are removed.
            if (c >= 32 && c < 127) {
                sw.write(c);
            }
        }
        return sw.toString();
    }
    public static String cleanFilenameFromString(String str){
        int len = str.length();
        StringWriter sw = new StringWriter(len);

        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            // Printable ASCII minus the listed path and wildcard characters. For example,
            // "a/b:c?.txt" becomes "abc.txt".
            if (c >= 32 && c < 127 &&
                    c != ':' && c != '?' && c != '*' && c != '"' && c != '\'' &&
                    c != '/' && c != '\\' &&
                    c != '|' && c != '<' && c != '>') {
                sw.write(c);
            }
        }
        return sw.toString();
    }

    /**
     * Escapes a string for CSV output: quotes are doubled, and the string is surrounded with quotes
     * if it contains quotes or semicolons.
     * @param string String to be escaped
     * @return escaped string
     */
    public static String escapeCsvString(String string) {
        if (string == null || string.isEmpty()) {
            return "";
        }
        boolean escaped = false;
        int pos = string.indexOf('"');
        if (pos != -1) {
            // He said "hi" becomes "He said ""hi""" once the quotes below are added. A string with
            // only a semicolon is quoted without doubling.
            string = string.replace("\"", "\"\"");
            escaped = true;
        }
        pos = string.indexOf(';'); //separator of DSV (DelimitedSeparatedValues)
        if (pos != -1) escaped=true;
        if (escaped) {
            //surround with quotes
            string = '"' + string + '"';
        }
        return string;
    }


    public static String createReferenceId() {
        // Hex of the 32-bit hash of a random UUID, so 1 to 8 lowercase characters without leading
        // zeros.
        return Integer.toHexString(UUID.randomUUID().hashCode());
    }

    public static String serializeObjectToString(Object src) {
        String serString = "";
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(src);
            oos.flush();
            // ISO-8859-1 maps each byte to one char, so getBytes with the same charset restores
            // the serialized bytes. On any exception the error is printed and the initial value is
            // returned.
            serString =  baos.toString("ISO-8859-1");
        }catch(Exception e) {
            System.out.println(e);
        }
        return serString;
    }
}
