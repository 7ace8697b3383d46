/*
 * Draws a speech-bubble callout whose tail points at an anchor point. positionAt measures the
 * child IconText, sizes and places this node so the tail tip lands on the anchor, and pulls it
 * back inside the parent's edges. paint then draws the bubble and tail before the usual Node paint
 * sequence, which paints the label as a child on top. positionAt must run before paint for the
 * bubble to appear, and again after any label change, because the tail points live in fields only
 * it computes.
 */
package cn.com.albetor.j2me.eric.node;

import cn.com.albetor.j2me.eric.utils.RenderState;

/**
 * 文字气泡节点，位置由positionAt()设置，其中包括了一个IconText
 */
public final class CalloutNode extends Node
{
	/**
	 * Added as a child in the constructor; getLabel hands it out so callers can set its text and
	 * then call positionAt.
	 */
	private IconText label = new IconText();
	
	/**
	 * Tail triangle corners in this node's own coordinates; paint adds the render origin to each.
	 */
	private int arrowTipX, arrowTipY, arrowBaseLeftX, arrowBaseLeftY, arrowBaseRightX, arrowBaseRightY;
	
	public CalloutNode()
	{
		addChild(label);
	}
	
	public final IconText getLabel()
	{
		return label;
	}
	
	public final void positionAt(int x, int y)
	{
		label.measure();
		// The extra half label height below the label leaves room for the tail. Example: an 80 by
		// 20 label gives a node 80 by 30.
		setSize(label.width, label.height + label.height / 2);
		// Puts the anchor three quarters of the width from the left edge, on the bottom edge. With
		// the 80 by 30 example and anchor (100, 50), the node goes to (40, 20) and the tip is at
		// local (60, 30).
		setPosition(x - width / 2 - width / 4, y - height);
		arrowTipX = (width / 2) + (width / 4);
		arrowTipY = height;
		// The tail base runs along the label's bottom edge, from its horizontal centre to a fifth
		// of its width further right.
		arrowBaseLeftX = label.x + (label.width / 2);
		arrowBaseLeftY = label.y + label.height;
		arrowBaseRightX = arrowBaseLeftX + label.width / 5;
		arrowBaseRightY = arrowBaseLeftY;
		int shiftX = 0;
		int shiftY = 0;
		// Keeps 5 pixels from the edges; the arrow points move against the shift so they stay on
		// the anchor.
		if (this.x < 5) {
			shiftX = 5 - this.x;
			this.x = 5;
		}
		// Reads parent.width, so the callout must already be added to a parent before positionAt
		// runs, or this throws NullPointerException.
		if (this.x + this.width > this.parent.width - 5) {
			shiftX = this.parent.width - this.width - 5 - this.x;
			this.x = this.parent.width - this.width - 5;
		}
		// Worked example: anchor x 10 with width 80 puts x at -50, so shiftX is 55 and x becomes
		// 5. arrowTipX drops from 60 to 5, which keeps the tip at parent x 10.
		arrowTipX -= shiftX;
		arrowBaseLeftX -= shiftX;
		arrowBaseRightX -= shiftX;
		// Only the top edge is clamped vertically; a callout near the bottom is not moved up.
		if (this.y < 5) {
			shiftY = 5 - this.y;
			this.y = 5;
		}
		arrowTipY -= shiftY;
		arrowBaseLeftY -= shiftY;
		arrowBaseRightY -= shiftY;
	}
	
	public final void paint(RenderState d)
	{
		// Applies the clip from the RenderState, which the parent's paintChildren has already
		// narrowed to this node.
		d.painter.setClip(d.clip[0], d.clip[1], d.clip[2], d.clip[3]);
		// A callout never positioned has arrowTipX 0 and draws no bubble.
		if (this.arrowTipX > 0) {
			d.painter.setColor(-16777216);
			// The full rounded rectangle is filled first and then refilled one pixel smaller in a
			// second colour, which leaves a one-pixel outline; the 12 by 12 arc sets how round the
			// corners are.
			d.painter.fillRoundRect(
						this.label.x + d.origin[0], 
						this.label.y + d.origin[1], 
						this.label.width, 
						this.label.height, 
						12, 
						12
			);
			d.painter.setColor(-1);
			d.painter.fillRoundRect(
						this.label.x + d.origin[0] + 1,
						this.label.y + d.origin[1] + 1, 
						this.label.width - 2, 
						this.label.height - 2, 
						12, 
						12
			);
			// The tail is filled in the inner colour with its base one pixel above the label's
			// bottom. It therefore covers the bubble's outline between the base points and joins
			// the bubble's inside.
			d.painter.fillTriangle(d.origin[0] + this.arrowTipX, 
						d.origin[1] + this.arrowTipY, 
						d.origin[0] + this.arrowBaseLeftX, 
						d.origin[1] + this.arrowBaseLeftY - 1, 
						d.origin[0] + this.arrowBaseRightX, 
						d.origin[1] + this.arrowBaseRightY - 1
			);
			d.painter.setColor(-16777216);
			// Only the two slanted sides get outline strokes; the base stays open into the bubble.
			d.painter.drawLine(d.origin[0] + this.arrowTipX, 
						d.origin[1] + this.arrowTipY, 
						d.origin[0] + this.arrowBaseLeftX, 
						d.origin[1] + this.arrowBaseLeftY
			);
			d.painter.drawLine(d.origin[0] + this.arrowTipX, 
						d.origin[1] + this.arrowTipY, 
						d.origin[0] + this.arrowBaseRightX, 
						d.origin[1] + this.arrowBaseRightY
			);
		}
		if (backColor != 0) {
            d.painter.setColor(backColor);
            d.painter.fillRect(d.origin[0], d.origin[1], width, height);
        }
		 if (background != null) {
	            background.paint(d);
	        }
		 paintSelf(d);
	        // The label is painted here as a child, after the bubble, so its icon and text appear
	        // on top of it.
	        if (this.getChildren().length > 0) {
	            super.paintChildren(d);
	        }
	        if (border != null) {
	            border.paint(d);
	        }
	        if (foreground != null) {
	            foreground.paint(d);
	        }
	 }
}
