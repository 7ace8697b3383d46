/*
 * A multi-line text Icon: the text is split on newlines, optionally wrapped to maxWidth, and each
 * line's offset and size are precomputed into lineOffsets so paint only draws. Setters that change
 * line breaks or metrics rerun wrapLines, which calls computeOffsets to refresh width and height;
 * a colour change needs no recomputation. wrapWords is shared by every label and read each time
 * lines are rewrapped.
 */
package cn.com.albetor.j2me.awt;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextLabel extends Icon {
    /**
     * Monospace face, plain style, medium size.
     */
    public static Font defaultFont = Font.getFont(32, 0, 0);
    public static boolean wrapWords = false;
    String text;
    int color;
    int leading;
    int align;
    int maxWidth;
    Font font;
    int[] lineOffsets;
    private String[] lines;

    public TextLabel() {
        // Leading 2, alignment 8 (left) and maxWidth -1, which turns wrapping off.
        this("", defaultFont, -16777216, 2, 8, -1);
    }

    public TextLabel(String str) {
        this(str, defaultFont, -16777216, 2, 8, -1);
    }

    private TextLabel(String str, Font font, int color, int leading, int align, int maxWidth) {
        this.init(str, font, color, leading, align, maxWidth);
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String str) {
        if (str == null) {
            str = "";
        }
        // Null becomes empty and unchanged text skips recomputation; during init the text field is
        // still null, so the first call always builds the lines.
        if (str.equals(this.text)) {
            return;
        }
        this.text = str;
        this.wrapLines();
    }

    public final void setColor(int color) {
        if (this.color == color) {
            return;
        }
        this.color = color;
    }

    public final void setFont(Font font) {
        if (this.font == font) {
            return;
        }
        this.font = font;
        this.wrapLines();
    }

    public final void setMaxWidth(int maxWidth) {
        if (this.maxWidth == maxWidth) {
            return;
        }
        this.maxWidth = maxWidth;
        this.wrapLines();
    }

    private void init(String str, Font font, int color, int leading, int align, int maxWidth) {
        this.font = font;
        this.color = color;
        this.leading = leading;
        // Any alignment other than 8 (left), 1 (centre) or 16 falls back to 8.
        if (align != 8 && align != 1 && align != 16) {
            align = 8;
        }
        this.align = align;
        this.maxWidth = maxWidth;
        this.setText(str);
    }

    private void wrapLines() {
        String[] lines = StringUtil.split(this.text, "\n");
        // A maxWidth of zero or less keeps the lines exactly as split on newlines.
        if (this.maxWidth > 0) {
            Vector vector = new Vector();
            this.appendWrapped(lines[0], this.maxWidth, this.maxWidth, vector, wrapWords);
            int i = 1;
            while (i < lines.length) {
                this.appendWrapped(lines[i], this.maxWidth, this.maxWidth, vector, wrapWords);
                ++i;
            }
            // The wrapped lines replace the split only when wrapping produced more of them; with
            // an equal count the split lines are kept.
            if (lines.length < vector.size()) {
                lines = new String[vector.size()];
                vector.copyInto(lines);
            }
        }
        this.lines = lines;
        this.computeOffsets();
    }

    private void appendWrapped(String line, int lineWidth, int firstLineWidth, Vector out, boolean byWords) {
        UiUtils.wrapText(this.font, line, lineWidth, firstLineWidth, out, byWords);
    }

    private void computeOffsets() {
        String[] lines;
        // Four ints per line: x offset, y offset, width and height.
        int[] offsets = new int[(lines = this.lines).length * 4];
        int lineWidth = UiUtils.stringWidth(this.font, lines[0]);
        int lineHeight = this.font.getHeight() + this.leading;
        offsets[0] = 0;
        offsets[2] = lineWidth;
        offsets[3] = lineHeight;
        int totalHeight = lineHeight;
        int widest = lineWidth;
        int i = 1;
        int base = 4;
        while (i < lines.length) {
            lineWidth = UiUtils.stringWidth(this.font, lines[i]);
            int height = this.font.getHeight() + this.leading;
            offsets[base + 1] = totalHeight;
            offsets[base + 2] = lineWidth;
            offsets[base + 3] = height;
            totalHeight += height;
            widest = widest > lineWidth ? widest : lineWidth;
            ++i;
            base += 4;
        }
        if (this.align != 8) {
            if (this.align == 1) {
                offsets[0] = (widest - offsets[2]) / 2;
                int line = 1;
                int lineBase = 4;
                while (line < lines.length) {
                    offsets[lineBase] = (widest - offsets[lineBase + 2]) / 2;
                    ++line;
                    lineBase += 4;
                }
            } else {
                int line = 0;
                int lineBase = 0;
                while (line < lines.length) {
                    offsets[lineBase] = widest - offsets[lineBase + 2];
                    ++line;
                    lineBase += 4;
                }
            }
        }
        this.lineOffsets = offsets;
        this.width = widest;
        this.height = totalHeight;
    }

    @Override
    public final void paint(PaintContext context) {
        int x = context.offset[0];
        int y = context.offset[1];
        String[] lines = this.lines;
        int[] offsets = this.lineOffsets;
        // A colour of 0 skips drawing, although the label still keeps its size.
        if (this.color == 0) {
            return;
        }
        // Half the leading goes above the text, and each line is drawn 2 pixels lower with anchor
        // 0, which MIDP treats as top-left.
        y += this.leading / 2;
        context.graphics.setFont(this.font);
        context.graphics.setColor(this.color);
        int i = 0;
        int base = 0;
        while (i < lines.length) {
            // Empty lines are not drawn but still take their line height, because their offsets
            // were already counted.
            if (lines[i].length() != 0) {
                context.graphics.drawString(lines[i], x + offsets[base], y + offsets[base + 1] + 2, 0);
            }
            ++i;
            base += 4;
        }
    }
}
