package com.torlerel.rt.core.util;

/**
 * Local check of an activation (QR) code before it is sent for activation: a code has exactly
 * CODE_LENGTH characters, each an ASCII letter or digit. Only the activation server decides
 * whether a code that passes is accepted.
 */
public class ActivationCodeUtil {

    public static final int CODE_LENGTH = 12;

    public static boolean checkCode(String code) {
        if (code == null || code.length() != CODE_LENGTH) {
            return false;
        }
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            boolean letterOrDigit = (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
            if (!letterOrDigit) {
                return false;
            }
        }
        return true;
    }
}
