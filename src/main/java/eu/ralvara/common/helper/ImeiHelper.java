package eu.ralvara.common.helper;

/**
 * Checks an IMEI: 15 digits whose last digit is the Luhn check digit of the first 14.
 */
public class ImeiHelper
{
    public static boolean isValidIMEI(String imei)
    {
        if (imei == null || !imei.matches("\\d{15}"))
            return false;

        int sum = 0;
        for (int i = 0; i < 15; i++) {
            int digit = imei.charAt(i) - '0';
            // Every second digit, counted from the left starting with the second, is doubled.
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
