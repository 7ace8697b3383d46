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
	 * Shared by every label built with the public constructors; it must be set before the first
	 * one is created, because computeLayout measures with it.
	 */
	public static Font defaultFont;
	/**
	 * Passed to wrapText for every label when lines are rewrapped.
	 */
	public static boolean wrapText = false;

	String text;
	int textColor;
	int lineSpacing;
	int align;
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
	 * Four ints per line: x offset, y offset, width, height.
	 */
	int[] lineOffsets;

	boolean cursorEnabled;

	boolean cursorVisible;

	public TextLabel()
	{
		// Color -16777216 is opaque black (0xFF000000); spacing 2, alignment 8 (left), wrapWidth
		// -1 (no wrapping).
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
	 * Arrow scrolling driven by the given bound; type 0 resets both scroll offsets.
	 */
	public final void handleKey(int type, int size)
	{
		if (type == 8)
		{
			this.scrollX -= 1;
			if (this.scrollX < size) {
				this.scrollX = 10;
			}
		}
		else if (type == 16)
		{
			this.scrollX += 1;
			if (this.scrollX > size) {
				this.scrollX = 5;
			}
		}
		else if (type == 2)
		{
			this.scrollY -= 1;
			if (this.scrollY >= size) {
				return;
			}
			this.scrollY = 10;
		}
		else if (type == 4)
		{
			this.scrollY += 1;
			if (this.scrollY <= size) {
				return;
			}
			this.scrollY = 5;
		}
		else
		{
			if (type != 0) {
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

		// Only 8, 1 and 16 are accepted as alignments; any other value falls back to 8.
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

			wrapLine(tmp[0], this.wrapWidth, this.wrapWidth, vector, wrapText);
			for (int i = 1; i < tmp.length; i++) {
				wrapLine(tmp[i], this.wrapWidth, this.wrapWidth, vector, wrapText);
			}
			// Wrapped lines replace the split ones only when wrapping made more lines; otherwise
			// the unwrapped split is kept.
			if (tmp.length < vector.size())
			{
				tmp = new String[vector.size()];
				vector.copyInto(tmp);
			}
		}
		if ((this.maxLines > 0) && (tmp.length > this.maxLines))
		{
			String[] cut = new String[this.maxLines];
			System.arraycopy(tmp, 0, cut, 0, this.maxLines);
			tmp = cut;
		}
		this.lines = tmp;
		computeLayout();
	}

	private void wrapLine(String line, int leftWidth, int newLineWidth, Vector outLines, boolean wrap)
	{
		NodeLayout.wrapText(this.font, line, leftWidth, newLineWidth, outLines, wrap);
	}

	public final void computeLayout()
	{
		// Java zero-fills the array, so the first line's y offset (slot 1) is 0 without an
		// explicit write.
		int[] localIntList = new int[this.lines.length << 2];

		int i = NodeLayout.measureString(this.font, this.lines[0]);
		int k = this.font.getHeight() + this.lineSpacing;

		int i1 = 0;
		localIntList[(i1 + 0)] = 0;
		localIntList[(i1 + 2)] = i;
		localIntList[(i1 + 3)] = k;

		int n = k;
		int i2 = i;
		for (int i3 = 1; i3 < this.lines.length; i3++)
		{
			int i4 = NodeLayout.measureString(this.font, this.lines[i3]);
			int i5 = this.font.getHeight() + this.lineSpacing;

			i1 += 4;
			localIntList[(i1 + 1)] = n;
			localIntList[(i1 + 2)] = i4;
			localIntList[(i1 + 3)] = i5;

			n += i5;
			i2 = i2 > i4 ? i2 : i4;
		}
		// 8 keeps x at 0; 1 centres each line within the widest line; anything else (16)
		// right-aligns it.
		if (this.align != 8)
		{
			if (this.align == 1)
			{
				localIntList[0] = (i2 - localIntList[2]) / 2;
				for (int i3 = 1, i4 = 4; i3 < this.lines.length; i3++, i4 += 4) {
					localIntList[i4] = (i2 - localIntList[(i4 + 2)]) / 2;
				}
			}
			else
			{
				for (int i3 = 0, i4 = 0; i3 < this.lines.length; i3++, i4 += 4) {
					localIntList[i4] = i2 - localIntList[(i4 + 2)];
				}
			}
		}
		this.lineOffsets = localIntList;
		// Width is the widest line; height is the sum of line heights including spacing.
		this.width = i2;
		this.height = n;
	}

	public final void paint(RenderState renderState)
	{
		int x = renderState.origin[0];
		int y = renderState.origin[1];

		String[] lines = this.lines;
		int[] lineOffsets = this.lineOffsets;
		int textColor = this.textColor;
		// Text color 0 suppresses drawing completely, including any shadow and the cursor.
		if (textColor == 0) {
			return;
		}
		Painter g = renderState.painter;

		// Half the line spacing goes above the first line, so the text sits centred in its row.
		y += this.lineSpacing / 2;

		g.setFont(this.font);
		g.setColor(textColor);
		int i = 0;
		for (int i1 = 0; i < lines.length;)
		{
			int i2 = y + this.scrollY + lineOffsets[(i1 + 1)] + 0;
			if (lines[i].length() != 0)
			{
				// The shadow is eight one-pixel offsets around the text, scrolled with it.
				if (this.shadowColor != 0)
				{
					g.setColor(this.shadowColor);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[i1] - 1, i2 - 1, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[i1] - 1, i2 + 1, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[i1] + 1, i2 - 1, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[i1] + 1, i2 + 1, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[i1] - 1, i2, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[i1] + 1, i2, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[i1], i2 - 1, 0);
					g.drawString(lines[i], x + this.scrollX + lineOffsets[i1], i2 + 1, 0);

					g.setColor(textColor);
				}
				g.drawString(lines[i], x + this.scrollX + lineOffsets[i1], i2, 0);
			}
			// The cursor follows the last line and blinks by toggling every fifth frame count.
			if ((i == lines.length - 1) && (this.cursorEnabled))
			{
				if (this.cursorVisible) {
					g.drawString("|", x + this.scrollX + lineOffsets[i1] + NodeLayout.measureString(this.font, lines[i]), i2, 0);
				}
				if (renderState.frameCount % 5 == 0) {
					this.cursorVisible = (!this.cursorVisible);
				}
			}
			i++;
			i1 += 4;
		}
	}
}
