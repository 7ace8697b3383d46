/*
 * Declares drawing primitives: color, font and clip setters; lines, polylines given as parallel x
 * and y arrays, rectangles, rounded rectangles, arcs, polygons and triangles; images, strings and
 * single chars. The image, font and graphics target are typed as Object, so code calling this
 * interface names no concrete graphics class.
 */
package cn.com.albetor.j2me.eric.utils;

/**
 * Drawing operations against the Graphics set through setGraphics; the anchor arguments follow the lcdui
 * anchor flags.
 */
public interface Painter {
   void setColor(int color);

   void drawLine(int x1, int y1, int x2, int y2);

   void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

   void fillRect(int x, int y, int width, int height);

   void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);

   void drawRect(int x, int y, int width, int height);

   void drawThickPolyline(int[] xs, int[] ys, int thickness);

   void drawWidePolyline(int[] xs, int[] ys, int color);

   void fillPolygon(int[] xs, int[] ys);

   void setClip(int x, int y, int width, int height);

   void drawImage(Object image, int x, int y, int anchor);

   void drawString(String text, int x, int y, int anchor);

   void drawChar(char ch, int x, int y, int anchor);

   void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);

   void setFont(Object font);

   Object getImage();

   void setGraphics(Object graphics);
}
