/*
 * Converts between a byte string and a list of key/value strings, splitting wherever a byte equals
 * an entry of TOKENS. parse() records every delimiter position first, then makes each value run up
 * to the next delimiter. Keys are the decimal byte number, or "27_n" when byte 27 is followed by a
 * sub-byte n. generate() writes the key bytes followed by the value text, both in ISO-8859-1.
 * Bytes before the first delimiter are not kept.
 */
package com.torlerel.rt.core.util;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TokenStringParser {

    private static final String TAG = "TokenStringParser";
    private static final int[] TOKENS = {0xa0, 0xa2, 0xa4, 0xa5, 0xa6, 0xa8, 0xa9, 0xaa, 0xab, 0xac, 0xae, 0xaf, 0xb1, 0xb2, 0xb3, 0xb5, 0xb6, 0xb7, 0xb9, 0xba, 0xbb, 0xbc, 0xbd, 0xbe, 0x1b, 0xf0, 0xfe};

    public static FvDataList parse(byte[] data) {
        // Find token positions
        List<Integer> tokensPos = new ArrayList<>();
        for (int n = 0; n < data.length; n++) {
            // Every byte is tested, so a value byte that equals a table entry also starts a new
            // token.
            if (TokenStringParser.isToken(TokenStringParser.getTokenNumber(data, n))) {
                tokensPos.add(n);
            }
        }
        int tokenCount = tokensPos.size();

        FvDataList tokensList = new FvDataList("Tokens");

        // Decode single tokens
        for (int tokenIndex=0; tokenIndex<tokenCount; tokenIndex++) {
            final int tokenPos = tokensPos.get(tokenIndex);
            try {
                int valueLength;
                if (tokenIndex < tokenCount-1) {
                    // With delimiters at 0 and 4, the first value is bytes 1 to 3, so its length
                    // is 3.
                    valueLength = tokensPos.get(tokenIndex+1) - tokenPos - 1;
                } else {
                    valueLength = data.length - tokenPos - 1;
                }
                String key;
                String value;
                if (TokenStringParser.getTokenNumber(data, tokenPos) == 0x1b) {
                    // Extended operator token
                    if (valueLength == 0) {
                        key = "27";
                        value = "";
                        Trace.e(TAG, "Extended token with zero length");
                    } else {
                        key = "27_" + TokenStringParser.getTokenNumber(data, tokenPos + 1);
                        value = new String(data, tokenPos + 2, valueLength - 1, StandardCharsets.ISO_8859_1);
                    }
                } else {
                    // Normal token
                    key = String.valueOf(TokenStringParser.getTokenNumber(data, tokenPos));
                    value = new String(data, tokenPos + 1, valueLength, StandardCharsets.ISO_8859_1);
                }
                tokensList.insertItem(new FvDataString(key, value));
            } catch (Exception e) {
                Trace.e(TAG, "Unable to parse token string", e);
            }
        }

        return tokensList;
    }

    private static boolean isToken(int tokenEntry) {
        for (int token : TokenStringParser.TOKENS) {
            if (token == tokenEntry) return true;
        }
        return false;
    }

    private static int getTokenNumber(byte[] data, int tokenPos) {
        return data[tokenPos] & 0xFF;
    }

    public static byte[] generate(FvDataList tokenList) {
        // Encode
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            for (IFvData token: tokenList) {
                String[] operatorEntry;
                // Example: key "27_5" writes bytes 27 and 5, then the value. A non-numeric key
                // throws, and the error goes to the caller.
                if (token.getFeature().startsWith("27_")) {
                    // Split extended token
                    operatorEntry = token.getFeature().split("_");
                } else {
                    operatorEntry = new String[1];
                    operatorEntry[0] = token.getFeature();
                }

                // Write operator token
                for (String operatorPart: operatorEntry) {
                    // Only the low byte is written, so a key of "300" writes 44.
                    baos.write(Integer.valueOf(operatorPart) & 0xFF);
                }

                // Entries of other types write only their key bytes.
                if (token instanceof FvDataString) {
                    // Write string value
                    baos.write(token.getValue().getBytes(StandardCharsets.ISO_8859_1));
                } else if (token instanceof FvDataLong) {
                    // Write long value
                    baos.write(String.valueOf(((FvDataLong)token).mValue).getBytes(StandardCharsets.ISO_8859_1));
                } else if (token instanceof FvDataFloat) {
                    // Write float value
                    baos.write(String.valueOf(((FvDataFloat)token).mValue).getBytes(StandardCharsets.ISO_8859_1));
                }

            }
        } catch (Exception e) {
            Trace.e(TAG, "Unable to generate token string", e);
            // Rethrown as an IllegalArgumentException, so no partial byte array is returned.
            throw new IllegalArgumentException("Unable to generate token string", e);
        }

        return baos.toByteArray();
    }
}
