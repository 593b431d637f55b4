/*
 * Provides shared empty arrays, binary search over the sorted prefix of int and long arrays,
 * null-tolerant equality, and helpers that round a wanted capacity up to a size built from 2^k -
 * 12 bytes.
 */
package collections;

import kotlin.jvm.internal.Intrinsics;

public final class ArrayUtilsKt {

    public static final Object[] EMPTY_OBJECTS = new Object[0];
    public static final long[] EMPTY_LONGS = new long[0];
    public static final int[] EMPTY_INTS = new int[0];

    /**
     * Only indices 0..size-1 are searched, and they must be sorted ascending. Returns a match's
     * index, or ~insertionPoint when the value is absent: in [2,5,9] with size 3, searching 6 ends
     * with low 2 and returns ~2 = -3.
     */
    public static final int binarySearchInts(int[] array, int size, int value) {
        Intrinsics.checkNotNullParameter(array, "array");
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even when low + high overflows int.
            int mid = (low + high) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue <= value) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        return ~low;
    }

    public static final int binarySearchLongs(long[] array, int size, long value) {
        Intrinsics.checkNotNullParameter(array, "array");
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue <= value) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        return ~low;
    }

    public static final boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /**
     * Returns the smallest 2^shift - 12 that is at least need, for shift 4..31: need 20 gives 20,
     * and need 21 gives 52. Any need of 4 or less gives 4, and a need beyond the largest size is
     * returned unchanged.
     */
    public static final int idealByteArraySize(int need) {
        for (int shift = 4; shift < 32; shift++) {
            int size = (1 << shift) - 12;
            if (need <= size) {
                return size;
            }
        }
        return need;
    }

    public static final int idealIntArraySize(int need) {
        // Example: need 10 gives 40 bytes, rounded up to 52, which is 13 ints.
        return idealByteArraySize(need * 4) / 4;
    }

    public static final int idealLongArraySize(int need) {
        // Example: need 10 gives 80 bytes, rounded up to 116, which is 14 longs.
        return idealByteArraySize(need * 8) / 8;
    }
}
