/*
 * Orders objects by ascending Component depth and treats any non-Component object as depth 0. The
 * comparator keeps no state, so a single shared instance serves every caller.
 */
package cn.com.albetor.j2me.awt;

import cn.com.albetor.j2me.eric.utils.ObjectComparator;

public final class DepthComparator implements ObjectComparator
{
    private final static DepthComparator instance = new DepthComparator();

    public static DepthComparator getInstance()
    {
        return instance;
    }

    public final int compare(Object a, Object b)
    {
        int depthA = 0;
        int depthB = 0;
        if (a instanceof Component)
            depthA = ((Component) a).depth;
        if (b instanceof Component)
            depthB = ((Component) b).depth;

        if (depthA > depthB)
            return 1;
        else if (depthA < depthB)
            return -1;
        else
            return 0;
    }
}
