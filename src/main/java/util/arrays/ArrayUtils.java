/*
 * Linear membership tests for arrays; a null array always gives false.
 */
package util.arrays;

import com.google.android.gms.common.internal.Objects;

public final class ArrayUtils {
    /**
     * Stops at the first match; example: {3, 5} with target 5 is true after two checks.
     */
    public static boolean containsInt(int[] values, int target) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == target) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null items array counts as empty; elements are compared with Objects.equal rather
     * than by reference.
     */
    public static <T> boolean containsObject(T[] items, T target) {
        int length = items != null ? items.length : 0;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            }
            // Objects.equal treats two nulls as equal, so a null target matches a null element.
            if (Objects.equal(items[i], target)) {
                return true;
            }
            i++;
        }
        return false;
    }
}
