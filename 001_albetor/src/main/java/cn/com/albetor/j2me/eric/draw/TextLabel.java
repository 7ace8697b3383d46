/*
 * Lays out and paints a possibly multi-line string. updateLines splits the text on newlines and,
 * when wrapWidth is positive, wraps each part through NodeLayout.wrapText. It keeps at most
 * maxLines lines, and computeLayout then measures each one into lineOffsets and sets width and
 * height. paint walks lines and lineOffsets together, adding the scroll offsets, an optional
 * eight-way shadow and a blinking cursor after the last line. Setters for text, wrap width and
 * line limit rerun the layout; the color setter does not.
 */
package cn.com.albetor.j2me.eric.draw;

import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.Painter;
import cn.com.albetor.j2me.eric.utils.RenderState;
import cn.com.albetor.j2me.eric.utils.StringUtil;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextLabel
		extends Icon
{
	/**
	 * Used by both public constructors; non-empty text needs it set, because computeLayout calls
	 * this.font.getHeight().
	 */
	public static Font defaultFont;
	/**
	 * Passed as spaceOnly to every wrapText call; a change affects a label only at its next
	 * relayout.
	 */
	public static boolean wrapWords = false;

	String text;
	int textColor;
	int lineSpacing;
	int align;
	/**
	 * Wrapping happens only when this is positive; the constructors pass -1.
	 */
	int wrapWidth;
	/**
	 * At most this many lines are kept after splitting and wrapping; 0 keeps them all.
	 */
	int maxLines;
	Font font;

	int shadowColor;

	int scrollX;
	int scrollY;

	private String[] lines;

	/**
	 * Four ints per line: x offset from alignment, y offset, measured width and line height.
	 */
	int[] lineOffsets;

	boolean cursorEnabled;

	boolean cursorVisible;

	public TextLabel()
	{
		// Defaults are color -16777216, line spacing 2, alignment 8 (no horizontal shift) and no
		// wrapping.
		this("", defaultFont, -16777216, 2, 8, -1);
	}

	public TextLabel(String text)
	{
		this(text, defaultFont, -16777216, 2, 8, -1);
	}

	private TextLabel(String text, Font font, int color, int lineSpacing, int alignment, int wrapWidth)
	{
		init(text, font, color, lineSpacing, alignment, wrapWidth);
	}

	public final String getText()
	{
		return this.text;
	}

	public final void setText(String newtext)
	{
		if (newtext == null) {
			newtext = "";
		}
		// Text starts null, so the first call, even with "", still runs updateLines.
		if (newtext.equals(this.text)) {
			return;
		}
		this.text = newtext;
		updateLines();
	}

	public final void setCursorEnabled(boolean enabled)
	{
		this.cursorEnabled = enabled;
	}

	/**
	 * Color is read only in paint, so no relayout is needed.
	 */
	public final void setTextColor(int color)
	{
		if (this.textColor == color) {
			return;
		}
		this.textColor = color;
	}

	public final void setWrapWidth(int w)
	{
		if (this.wrapWidth == w) {
			return;
		}
		this.wrapWidth = w;
		updateLines();
	}

	public final void setMaxLines(int n)
	{
		if (this.maxLines == n) {
			return;
		}
		this.maxLines = n;
		updateLines();
	}

	/**
	 * Arrow scrolling driven by the given bound; direction 0 resets both scroll offsets.
	 */
	public final void scroll(int direction, int limit)
	{
		// Directions 8 and 16 move scrollX down or up by one, and 2 and 4 do the same for scrollY.
		// Passing the limit resets the offset to 10 or 5; any other value but 0 does nothing.
		if (direction == 8)
		{
			this.scrollX -= 1;
			if (this.scrollX < limit) {
				this.scrollX = 10;
			}
		}
		else if (direction == 16)
		{
			this.scrollX += 1;
			if (this.scrollX > limit) {
				this.scrollX = 5;
			}
		}
		else if (direction == 2)
		{
			this.scrollY -= 1;
			if (this.scrollY >= limit) {
				return;
			}
			this.scrollY = 10;
		}
		else if (direction == 4)
		{
			this.scrollY += 1;
			if (this.scrollY <= limit) {
				return;
			}
			this.scrollY = 5;
		}
		else
		{
			if (direction != 0) {
				return;
			}
			this.scrollX = (this.scrollY = 0);
		}
	}

	private void init(String text, Font font, int color, int lineSpacing, int alignment, int wrapWidth)
	{
		this.font = font;
		this.textColor = color;
		this.lineSpacing = lineSpacing;

		// Alignment 8 keeps x offset 0, 1 centres each line and 16 right-aligns it; any other
		// value becomes 8.
		if ((alignment != 8) && (alignment != 1) && (alignment != 16)) {
			alignment = 8;
		}
		this.align = alignment;
		this.wrapWidth = wrapWidth;

		setText(text);
	}

	private void updateLines()
	{
		// Empty text has no lines and no size.
		if (this.text.length() == 0) {
			this.lines = new String[0];
			this.lineOffsets = new int[0];
			this.width = this.height = 0;
			return;
		}
		String[] tmp = StringUtil.split(this.text, "\n");
		if (this.wrapWidth > 0)
		{
			Vector vector = new Vector();

			wrapLine(tmp[0], this.wrapWidth, this.wrapWidth, vector, wrapWords);
			for (int i = 1; i < tmp.length; i++) {
				wrapLine(tmp[i], this.wrapWidth, this.wrapWidth, vector, wrapWords);
			}
			// The wrapped list replaces the split lines only when it has more entries than they
			// do.
			if (tmp.length < vector.size())
			{
				tmp = new String[vector.size()];
				vector.copyInto(tmp);
			}
		}
		// For example, five lines with maxLines 3 keep the first three.
		if ((this.maxLines > 0) && (tmp.length > this.maxLines))
		{
			String[] cut = new String[this.maxLines];
			System.arraycopy(tmp, 0, cut, 0, this.maxLines);
			tmp = cut;
		}
		this.lines = tmp;
		computeLayout();
	}

	private void wrapLine(String line, int maxWidth, int firstWidth, Vector outLines, boolean spaceOnly)
	{
		NodeLayout.wrapText(this.font, line, maxWidth, firstWidth, outLines, spaceOnly);
	}

	public final void computeLayout()
	{
		// Reads lines[0], so it needs at least one line; updateLines calls it only for non-empty
		// text.
		int[] offsets = new int[this.lines.length << 2];

		int firstWidth = NodeLayout.measureString(this.font, this.lines[0]);
		int firstHeight = this.font.getHeight() + this.lineSpacing;

		int base = 0;
		offsets[base] = 0;
		offsets[(base + 2)] = firstWidth;
		offsets[(base + 3)] = firstHeight;

		int totalHeight = firstHeight;
		int maxWidth = firstWidth;
		for (int line = 1; line < this.lines.length; line++)
		{
			int lineWidth = NodeLayout.measureString(this.font, this.lines[line]);
			int lineHeight = this.font.getHeight() + this.lineSpacing;

			base += 4;
			offsets[(base + 1)] = totalHeight;
			offsets[(base + 2)] = lineWidth;
			offsets[(base + 3)] = lineHeight;

			totalHeight += lineHeight;
			maxWidth = maxWidth > lineWidth ? maxWidth : lineWidth;
		}
		if (this.align != 8)
		{
			if (this.align == 1)
			{
				// Centred, maxWidth 100 and a 60-wide line give offset 20; right-aligned, the same
				// line would get 40.
				offsets[0] = (maxWidth - offsets[2]) / 2;
				for (int line = 1, lineBase = 4; line < this.lines.length; line++, lineBase += 4) {
					offsets[lineBase] = (maxWidth - offsets[(lineBase + 2)]) / 2;
				}
			}
			else
			{
				for (int line = 0, lineBase = 0; line < this.lines.length; line++, lineBase += 4) {
					offsets[lineBase] = maxWidth - offsets[(lineBase + 2)];
				}
			}
		}
		this.lineOffsets = offsets;
		this.width = maxWidth;
		this.height = totalHeight;
	}

	public final void paint(RenderState renderState)
	{
		int x = renderState.origin[0];
		int y = renderState.origin[1];

		String[] lines = this.lines;
		int[] lineOffsets = this.lineOffsets;
		int textColor = this.textColor;
		if (textColor == 0) {
			return;
		}
		Painter g = renderState.painter;

		// Half the spacing goes above the text, since each line height already includes the full
		// spacing.
		y += this.lineSpacing / 2;

		g.setFont(this.font);
		g.setColor(textColor);
		int i = 0;
		// base steps by four, so it stays on line i's entry in lineOffsets.
		for (int base = 0; i < lines.length;)
		{
			int lineY = y + this.scrollY + lineOffsets[(base + 1)];
			if (lines[i].length() != 0)
			{
				// The shadow is eight one-pixel offsets around the text, scrolled with it.
				if (this.shadowColor != 0)
				{
					g.setColor(this.shadowColor);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[base] - 1, lineY - 1, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[base] - 1, lineY + 1, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[base] + 1, lineY - 1, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[base] + 1, lineY + 1, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[base] - 1, lineY, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[base] + 1, lineY, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[base], lineY - 1, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[base], lineY + 1, 0);

					g.setColor(textColor);
				}
				g.drawString(lines[i], x + this.scrollX + lineOffsets[base], lineY, 0);
			}
			// The cursor sits just after the last line's measured width; empty text has no lines,
			// so no cursor is drawn.
			if ((i == lines.length - 1) && (this.cursorEnabled))
			{
				if (this.cursorVisible) {
					g.drawString("|", x + this.scrollX + lineOffsets[base] + NodeLayout.measureString(this.font, lines[i]), lineY, 0);
				}
				// Visibility flips only when a paint runs on a frame whose frameCount is a
				// multiple of 5.
				if (renderState.frameCount % 5 == 0) {
					this.cursorVisible = (!this.cursorVisible);
				}
			}
			i++;
			base += 4;
		}
	}
}
