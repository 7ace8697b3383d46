/*
 * Orders objects by MapPoint.sortKey, ascending; an object that is not a MapPoint counts as key 0,
 * and equal keys return 0.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.core.map;

import cn.com.albetor.j2me.eric.utils.ObjectComparator;

public final class MapPointComparator implements ObjectComparator {
    public final int compare(Object a, Object b) {
        int keyA = 0;
        int keyB = 0;

        if (a instanceof MapPoint) {
            keyA = ((MapPoint) a).sortKey;
        }
        if (b instanceof MapPoint) {
            keyB = ((MapPoint) b).sortKey;
        }

        // Compares instead of subtracting, so keys far apart in value cannot overflow the result.
        if (keyA > keyB) {
            return 1;
        } else if (keyA < keyB) {
            return -1;
        }
        return 0;
    }
}
