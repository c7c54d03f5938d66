package util;

import java.util.Collection;

public class NumberParser {

    /**
     * defValue when value is null or no decimal int.
     */
    public static int parseInt(String value, int defValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * value in decimal with leading zeros up to width digits, so pad(7, 2) is "07".
     */
    public static String pad(int value, int width) {
        StringBuilder text = new StringBuilder(String.valueOf(value));
        while (text.length() < width) {
            text.insert(0, '0');
        }
        return text.toString();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
