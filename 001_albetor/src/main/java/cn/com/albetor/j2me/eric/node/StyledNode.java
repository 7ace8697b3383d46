package cn.com.albetor.j2me.eric.node;

import cn.com.albetor.j2me.eric.draw.Border;
import cn.com.albetor.j2me.eric.draw.Drawable;
import cn.com.albetor.j2me.eric.draw.Icon;

/**
 * A node with separate normal and focused styles.
 */
public class StyledNode extends MapPanel {

	/** See {@link #setBackground(Icon)}. */
	Icon normalBackground;

	/** Background icon in focused state. */
	Icon focusBackground;

	/** See {@link #setTextColor(int)}. */
	int normalTextColor;

	/** See {@link #setFocusTextColor(int)}. */
	int focusTextColor;

	/** See {@link #setBorderWidth(int)}. */
	int normalBorderWidth;

	/** See {@link #setFocusBorderWidth(int)}. */
	int focusBorderWidth;

	/** See {@link #setBackgroundImage(Border)}. */
	Border normalBackgroundImage;

	/** See {@link #setFocusBackgroundImage(Border)}. */
	Border focusBackgroundImage;

	/** See {@link #setFont(Drawable)}. */
	Drawable normalFont;

	/** Font in focused state. */
	Drawable focusFont;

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
		Border imageRef = this.normalBackgroundImage;
		if (flag && this.focusBackgroundImage != null) {
			imageRef = this.focusBackgroundImage;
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
		int widthRef = this.normalBorderWidth;
		// A focus border width of 0 falls back to the normal width, so a zero focus border cannot
		// be set.
		if (flag && this.focusBorderWidth != 0) {
			widthRef = this.focusBorderWidth;
		}
		Drawable fontRef = normalFont;
		if (flag && focusFont != null) {
			fontRef = this.focusFont;
		}
		this.setBaseBackground(backRef);
		this.setBaseBackgroundImage(imageRef);
		this.setBaseTextColor(colorRef);
		this.setBaseBorderWidth(widthRef);
		this.setBaseFont(fontRef);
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
	 * Set focus backgound image.
	 * 
	 * @param focusBg focus background image
	 */
	public final void setFocusBackgroundImage(Border focusBg) {
		this.focusBackgroundImage = focusBg;
		if (focused) {
			super.setBorder(focusBg);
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
	 * Set item border width.
	 * 
	 * @param width border width
	 */
	public final void setBorderWidth(int width) {
		this.normalBorderWidth = width;
		// Unlike the other setters, this one applies even while focused, replacing the focus
		// border until focus changes.
		super.setBackColor(width);
	}

	/**
	 * Set the background image.
	 * 
	 * @param image background image
	 */
	public final void setBackgroundImage(Border image) {
		this.normalBackgroundImage = image;
		if (!focused) {
			super.setBorder(image);
		}
	}

	/**
	 * Set the font characteristics.
	 * 
	 * @param font font face
	 */
	public final void setFont(Drawable font) {
		this.normalFont = font;
		if (!focused) {
			super.setForeground(font);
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
	 * Set the background image of base node.
	 * 
	 * @param bgImg background image
	 */
	protected final void setBaseBackgroundImage(Border bgImg) {
		super.setBorder(bgImg);
	}

	/**
	 * Set the font of base node.
	 * 
	 * @param font font
	 */
	protected final void setBaseFont(Drawable font) {
		super.setForeground(font);
	}

	/**
	 * Set the border width of base node.
	 * 
	 * @param width border width
	 */
	protected final void setBaseBorderWidth(int width) {
		super.setBackColor(width);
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
	 * Set the border width in focused state.
	 * 
	 * @param width border width
	 */
	public final void setFocusBorderWidth(int width) {
		this.focusBorderWidth = width;
		if (this.focused) {
			super.setBackColor(width);
		}
	}
}
