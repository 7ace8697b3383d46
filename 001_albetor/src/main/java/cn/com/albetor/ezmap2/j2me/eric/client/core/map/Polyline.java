package cn.com.albetor.ezmap2.j2me.eric.client.core.map;

/**
 * A stroke queued by drawPolylineWithLabel and drawn again in render; width holds the line width
 * passed to drawThickPolyline.
 */
public final class Polyline {
    int[] xs;
    int[] ys;
    int color;
    int width;
}
