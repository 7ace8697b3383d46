package cn.com.albetor.j2me.eric.utils;

/**
 * Drawing operations against a target set through setTarget; the anchor arguments follow the lcdui
 * anchor flags.
 */
public interface Painter {
   void setAlpha(int alpha);

   void fillRect(int x, int y, int width, int height);

   void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);

   void strokeRect(int x, int y, int width, int height);

   void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);

   void drawLine(int x1, int y1, int x2, int y2);

   void drawPoints(int[] xs, int[] ys, int count);

   void fillPoints(int[] xs, int[] ys, int count);

   void setPixels(int[] xs, int[] ys);

   void drawImageRegion(int x, int y, int width, int height);

   void drawObject(Object object, int x, int y, int anchor);

   void drawString(String text, int x, int y, int anchor);

   void drawChar(char ch, int x, int y, int anchor);

   void fillPolygon(int x1, int y1, int x2, int y2, int x3, int y3);

   void setTarget(Object target);

   Object getTarget();

   void setSource(Object source);
}
