/*
 * Null-safe emptiness check: null and zero-length sequences both count as empty.
 */
package app.core.util.text;

public class StringUtil {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
