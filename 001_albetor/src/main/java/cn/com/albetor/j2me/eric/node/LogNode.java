/*
 * Keeps a fixed ring buffer of recent log lines and paints them oldest first, one row per
 * lineSpacing step. The static log method writes into whatever node is stored in instance and does
 * nothing while it is null.
 */
package cn.com.albetor.j2me.eric.node;

import cn.com.albetor.j2me.eric.utils.RenderState;

import javax.microedition.lcdui.Graphics;

/**
 * 日志节点
 */
public final class LogNode extends Node
{
	public static LogNode instance;

	protected String[] lines;
	protected int writeIndex;
	protected int color;
	public int lineSpacing;

	public static void log(String message)
	{
		if (instance != null)
		{
			instance.append(message);
		}
	}

	private void append(String message) {
		// Once the buffer is full this overwrites the oldest slot; lines must already be a
		// non-empty array.
		lines[writeIndex++] = message;
		if (writeIndex >= lines.length) {
			writeIndex = 0;
		}
	}

	public final void paint(RenderState d) {
		d.painter.setColor(this.color);
		int offset = 0;
		// After the buffer wraps, writeIndex marks the oldest entry, so the two loops run from it
		// to the end and then from the start up to it. Null slots take no row; empty strings take
		// a row but draw nothing.
		int read = this.writeIndex;
		for (int i = read; i < this.lines.length; i++) {
			if (this.lines[i] != null) {
				if (this.lines[i].length() > 0) {
					d.painter.drawString(this.lines[i], 0, offset, Graphics.TOP | Graphics.LEFT);
				}
				offset += this.lineSpacing;
			}
		}
		for (int i = 0; i < read; i++) {
			if (this.lines[i] != null) {
				if (this.lines[i].length() > 0) {
					d.painter.drawString(this.lines[i], 0, offset, Graphics.TOP | Graphics.LEFT);
				}
				offset += this.lineSpacing;
			}
		}
	}
}
