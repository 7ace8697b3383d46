/*
 * Sorts int arrays in place with a three-way quicksort that groups elements equal to the pivot,
 * and sorts Object arrays with a shell sort driven by an ObjectComparator, optionally in reverse.
 * The int sort uses insertion sort for ranges shorter than seven and picks its pivot as a median
 * of three or of nine. It then partitions the range and recurses only on the strictly smaller and
 * strictly larger parts. EMPTY is a shared zero-length int array that RecordStoreCache uses as its
 * default.
 */
package cn.com.albetor.j2me.eric.utils;

public final class Sorter {

    public static final int[]   EMPTY              = new int[0];

    public static void sort(int[] items) {
        sortRange(items, 0, items.length);
    }

    private static void sortRange(int[] items, int offset, int length) {
        // Insertion sort on smallest arrays
        if (length < 7) {
            // The bounds run from offset to offset + length, and each element is shifted left past
            // any larger neighbours.
            for (int i = offset; i < length + offset; i++) {
                for (int j = i; j > offset && items[j - 1] > items[j]; j--) {
                    swap(items, j, j - 1);
                }
            }
            return;
        }

        // Choose a partition element, v
        int m = offset + (length >> 1); // Small arrays, middle element
        // Length 7 uses the middle element alone. Lengths 8 to 40 use the median of the first,
        // middle and last elements. Above 40, each of those three is itself a median of three
        // elements spaced length / 8 apart.
        if (length > 7) {
            int l = offset;
            int n = offset + length - 1;
            if (length > 40) { // Big arrays, pseudomedian of 9
                int s = length / 8;
                l = median(items, l, l + s, l + 2 * s);
                m = median(items, m - s, m, m + s);
                n = median(items, n - 2 * s, n - s, n);
            }
            m = median(items, l, m, n); // Mid-size, med of 3
        }
        int v = items[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = offset;
        int b = a;
        int c = offset + length - 1;
        int d = c;
        // While scanning, values equal to the pivot are parked at the two ends: a marks the end of
        // the left run of equals and d the start of the right run. Meanwhile b and c sweep inward,
        // and each larger item on the left is swapped with a smaller item on the right.
        while (true) {
            while (b <= c && items[b] <= v) {
                if (items[b] == v) {
                    swap(items, a++, b);
                }
                b++;
            }
            while (c >= b && items[c] >= v) {
                if (items[c] == v) {
                    swap(items, c, d--);
                }
                c--;
            }
            if (b > c) {
                break;
            }
            swap(items, b++, c--);
        }

        // Swap partition elements back to middle
        int s;
        int n = offset + length;
        // Moves the parked equal values from both ends into the middle, between the smaller and
        // the larger parts; s is the shorter of the run and the region it is swapped with.
        s = Math.min(a - offset, b - a);
        swapRange(items, offset, b - s, s);
        s = Math.min(d - c, n - d - 1);
        swapRange(items, b, n - s, s);

        // Recursively sort non-partition-elements
        s = b - a;
        // Only ranges of two or more elements need sorting, and the block of equal values is
        // already in its final place.
        if (s > 1) {
            sortRange(items, offset, s);
        }
        s = d - c;
        if (s > 1) {
            sortRange(items, n - s, s);
        }
    }

    private static void swap(int[] items, int a, int b) {
        int t = items[a];
        items[a] = items[b];
        items[b] = t;
    }

    private static void swapRange(int[] items, int a, int b, int n) {
        for (int i = 0; i < n; i++, a++, b++) {
            swap(items, a, b);
        }
    }

    /**
     * Returns the index of the middle value of the three, not the value itself.
     */
    private static int median(int[] items, int a, int b, int c) {
        return (items[a] < items[b] ? (items[b] < items[c] ? b : items[a] < items[c] ? c : a)
                                   : (items[b] > items[c] ? b : items[a] > items[c] ? c : a));
    }

    public static void sort(Object[] items, ObjectComparator comparator) {
        sortRange(items, 0, items.length, comparator, false);
    }

    public static void sort(Object[] items, ObjectComparator comparator, boolean reverse) {
        sortRange(items, 0, items.length, comparator, reverse);
    }

    private static void sortRange(Object[] items, int offset, int length,
            ObjectComparator comparator, boolean reverse) {
        if (items.length == 0) {
            return;
        }

        shellSort(items, offset, length, comparator, reverse);
    }

    private static void shellSort(Object[] items, int offset, int length,
            ObjectComparator comparator, boolean reverse) {
        if (offset < 0 || offset >= items.length) {
            return;
        }

        if (length <= 0 || offset + length > items.length) {
            return;
        }

        // A compare result of this sign moves an element.
        final int positive = reverse ? -1 : 1;

        // largest step of the 3k+1 sequence that is above length / 9
        int k = 1;
        final int n = length;
        final int max = n / 9;
        // Example: length 100 gives max 11, so k goes 1, 4, 13, and the passes use steps 13, 4 and
        // 1.
        while (k <= max) {
            k = 3 * k + 1;
        }

        for (; k > 0; k /= 3) {
            final int range = offset + length;
            // Each pass visits only positions that are multiples of k; the final pass with k = 1
            // is a full insertion sort over the range, which leaves it ordered.
            for (int i = k; i < range; i += k) {
                final Object a = items[i];
                int j = i;
                // With reverse set, the sign flips so larger elements move to the front; elements
                // that compare equal never move past each other.
                while (j >= k && comparator.compare(items[j - k], a) * positive > 0) {
                    items[j] = items[j - k];
                    j = j - k;
                }
                items[j] = a;
            }
        }
    }

}
