package cn.com.albetor.j2me.eric.node;

import cn.com.albetor.j2me.eric.draw.Border;
import cn.com.albetor.j2me.eric.draw.Drawable;
import cn.com.albetor.j2me.eric.draw.Icon;

/**
 * A node with separate normal and focused styles.
 */
public class StyledNode extends IconText {

	/** See {@link #setBackground(Icon)}. */
	Icon normalBackground;

	/** Background icon in focused state. */
	Icon focusBackground;

	/** See {@link #setTextColor(int)}. */
	int normalTextColor;

	/** See {@link #setFocusTextColor(int)}. */
	int focusTextColor;

	/** See {@link #setNormalBackColor(int)}. */
	int normalBackColor;

	/** See {@link #setFocusBackColor(int)}. */
	int focusBackColor;

	/** See {@link #setNormalBorder(Border)}. */
	Border normalBorder;

	/** See {@link #setFocusBorder(Border)}. */
	Border focusBorder;

	/** See {@link #setNormalForeground(Drawable)}. */
	Drawable normalForeground;

	/** Foreground in focused state. */
	Drawable focusForeground;

	/** Focus flag. */
	boolean focused;

	/**
	 * Construct a new node with anchor 8.
	 */
	public StyledNode() {
		this(null, null, 8);
	}

	/**
	 * Construct a new item with text and anchor 8.
	 * 
	 * @param text item text
	 */
	public StyledNode(String text) {
		this(text, null, 8);
	}

	/**
	 * Construct a new item with background icon and anchor 8.
	 * 
	 * @param icon background icon
	 */
	public StyledNode(Icon icon) {
		this(null, icon, 8);
	}

	/**
	 * Construct a new item with text, background icon and anchor 8.
	 * 
	 * @param text item text
	 * @param icon background icon
	 */
	public StyledNode(String text, Icon icon) {
		this(text, icon, 8);
	}

	/**
	 * Construct a new item wth text, background icon, and anchor point.
	 * 
	 * @param text item text
	 * @param icon background icon
	 * @param anchor anchor point
	 */
	public StyledNode(String text, Icon icon, int anchor) {
		super(text, icon, anchor);
		this.normalBackground = icon;
	}

	/**
	 * Set the focus state and reset display settings.
	 * 
	 * @param flag focus flag
	 */
	public void setFocused(boolean flag) {
		// Repeated calls with the same state do nothing, so styles are not re-applied.
		if (this.focused == flag) {
			return;
		}
		this.focused = flag;

		Icon backRef = normalBackground;
		if (flag && this.focusBackground != null) {
			backRef = this.focusBackground;
		}
		Border borderRef = this.normalBorder;
		if (flag && this.focusBorder != null) {
			borderRef = this.focusBorder;
		}
		int colorRef = this.normalTextColor;
		// A color value of 0 means "unset", so a focus color falls back to the normal one, and
		// both fall back to opaque black 0xff000000.
		if (flag && this.focusTextColor != 0) {
			colorRef = this.focusTextColor;
		}
		if (colorRef == 0) {
			colorRef = 0xff000000;
		}
		int backColorRef = this.normalBackColor;
		// A focus back color of 0 falls back to the normal one, so a focus state without a fill
		// cannot be set.
		if (flag && this.focusBackColor != 0) {
			backColorRef = this.focusBackColor;
		}
		Drawable foregroundRef = normalForeground;
		if (flag && focusForeground != null) {
			foregroundRef = this.focusForeground;
		}
		this.setBaseBackground(backRef);
		this.setBaseBorder(borderRef);
		this.setBaseTextColor(colorRef);
		this.setBaseBackColor(backColorRef);
		this.setBaseForeground(foregroundRef);
	}

	/**
	 * Set normal backgound icon.
	 * 
	 * @param background normal icon
	 */
	public final void setBackground(Icon background) {
		normalBackground = background;
		// Normal-state setters store the value but apply it only while unfocused, so the focus
		// styling is not overwritten.
		if (!focused) {
			super.setBackground(background);
		}
	}

	/**
	 * Set focus border.
	 * 
	 * @param focusBorder focus border
	 */
	public final void setFocusBorder(Border focusBorder) {
		this.focusBorder = focusBorder;
		if (focused) {
			super.setBorder(focusBorder);
		}
	}

	/**
	 * Set normal item text color.
	 * 
	 * @param color text color
	 */
	public final void setTextColor(int color) {
		this.normalTextColor = color;
		if (!focused) {
			super.setTextStyle(color);
		}
	}

	/**
	 * Set item back color.
	 * 
	 * @param color back color
	 */
	public final void setNormalBackColor(int color) {
		this.normalBackColor = color;
		// Unlike the other setters, this one applies even while focused, replacing the focus
		// back color until focus changes.
		super.setBackColor(color);
	}

	/**
	 * Set the border.
	 * 
	 * @param border border
	 */
	public final void setNormalBorder(Border border) {
		this.normalBorder = border;
		if (!focused) {
			super.setBorder(border);
		}
	}

	/**
	 * Set the foreground.
	 * 
	 * @param foreground foreground
	 */
	public final void setNormalForeground(Drawable foreground) {
		this.normalForeground = foreground;
		if (!focused) {
			super.setForeground(foreground);
		}
	}

	/**
	 * Set the background of base node.
	 * 
	 * @param bg background icon
	 */
	protected final void setBaseBackground(Icon bg) {
		super.setBackground(bg);
	}

	/**
	 * Set the border of base node.
	 * 
	 * @param border border
	 */
	protected final void setBaseBorder(Border border) {
		super.setBorder(border);
	}

	/**
	 * Set the foreground of base node.
	 * 
	 * @param foreground foreground
	 */
	protected final void setBaseForeground(Drawable foreground) {
		super.setForeground(foreground);
	}

	/**
	 * Set the back color of base node.
	 * 
	 * @param color back color
	 */
	protected final void setBaseBackColor(int color) {
		super.setBackColor(color);
	}

	/**
	 * Set the text color of base node.
	 * 
	 * @param color text color
	 */
	protected final void setBaseTextColor(int color) {
		super.setTextStyle(color);
	}

	/**
	 * Set the text color in focused state.
	 * 
	 * @param color text color
	 */
	public final void setFocusTextColor(int color) {
		this.focusTextColor = color;
		if (this.focused) {
			super.setTextStyle(color);
		}
	}

	/**
	 * Set the back color in focused state.
	 * 
	 * @param color back color
	 */
	public final void setFocusBackColor(int color) {
		this.focusBackColor = color;
		if (this.focused) {
			super.setBackColor(color);
		}
	}
}
