package cn.com.albetor.j2me.eric.node;

import cn.com.albetor.j2me.eric.draw.Icon;
import cn.com.albetor.j2me.eric.loc.BaseAlert;
import cn.com.albetor.j2me.eric.loc.BaseForm;
import cn.com.albetor.j2me.eric.loc.BaseTextBox;
import cn.com.albetor.j2me.eric.time.TimedEvent;
import cn.com.albetor.j2me.eric.time.TimerListener;
import cn.com.albetor.j2me.eric.time.TimerQueue;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;
import cn.com.albetor.j2me.eric.utils.InputEvent;
import cn.com.albetor.j2me.eric.utils.StringUtil;

import javax.microedition.lcdui.Screen;

/**
 * The top-most node of the canvas, holding a title bar, a menu bar, left and
 * right soft-keys, the main display area (forelet) and an overlay node.
 * <p>
 * <b>Note:</b> This node fills the canvas, it calls
 * {@link Node#setSize(int, int) setSize} on construction.
 * </p>
 */
public final class RootNode extends Node implements TimerListener {

	/** If set to <code>false</code> will disable key repeat function. */
	public static boolean keyRepeatEnabled = true;

	/** This flag is raised while a key is held down on the canvas. */
	public boolean keyHeld;

	/** Reference to parent canvas. */
	GameCanvas canvas;

	/** See {@link #getTitleBar()}. */
	IconText titleBar;

	/** See {@link #getMenuBar()}. */
	IconText menuBar;

	/** See {@link #getLeftSoftKey()}. */
	IconText leftSoftKey;

	/** See {@link #getRightSoftKey()}. */
	IconText rightSoftKey;

	/** Overlay node, added as a child on construction. */
	Node overlay;

	/**
	 * The width of full size application to be rendered, pickup from registry
	 * with key "mainSize".
	 */
	int mainWidth;

	/**
	 * The height of full size application to be rendered, pickup from registry
	 * with key "mainSize".
	 */
	int mainHeight;

	/** The node hosting the application client area. */
	Screen2 forelet;

	/** Internal stuff for key repeat support. */
	TimedEvent keyTimer;
	
	/** Internal stuff for key repeat support. */
	int keyRepeatCount;

	/** Cleared while a request is busy, see {@link #setActive(boolean)}. */
	boolean active = true;

	/**
	 * Construct with parent canvas. This also call
	 * {@link Node#setSize(int, int)} using the actual size of the canvas
	 * screen.
	 * 
	 * @param canvas parent canvas
	 */
	public RootNode(GameCanvas canvas) {
		// Every child is created before the canvas link and the size are set, so the panels exist
		// when the root is added to the canvas.
		this.titleBar = new IconText();
		this.menuBar = new IconText();
		this.leftSoftKey = new IconText();
		this.rightSoftKey = new IconText();
		this.overlay = new Node();
		
		this.canvas = canvas;
		// The canvas routes key and pointer events and paints through this back reference, so it
		// must be set before any event can arrive.
		this.canvas.root = this;
		// The root always fills the canvas; soft-key positions fall back to this width and height
		// when no forelet is set.
		setSize(this.canvas.getWidth(), this.canvas.getHeight());
		this.titleBar.setVisible(false);
		this.menuBar.setVisible(false);
		this.leftSoftKey.setVisible(false);
		this.rightSoftKey.setVisible(false);
		this.overlay.setVisible(false);
		// Children are added in this order, with the overlay last; the forelet is added later by
		// setForelet or changeForelet.
		addChild(this.titleBar);
		addChild(this.menuBar);
		addChild(this.leftSoftKey);
		addChild(this.rightSoftKey);
		addChild(this.overlay);
		// These static host links make this root the single application host; building a second
		// RootNode replaces them.
		Screen2.app = this;
		BaseForm.appHost = this;
		BaseTextBox.appHost = this;
		BaseAlert.appHost = this;
		
		// "mainSize" is read as "width,height"; when absent, the canvas size is used.
		String size = (String) GameCanvas.getRegistryValue("mainSize");
		if (size == null) {
			this.mainWidth = canvas.getWidth();
			this.mainHeight = canvas.getHeight();
		} else {
			String[] pair = StringUtil.split(size, ",");
			// A value that is not two numbers keeps the canvas size.
			if (pair.length != 2) {
				pair = new String[] { "", "" };
			}
			try {
				this.mainWidth = Integer.parseInt(pair[0]);
				this.mainHeight = Integer.parseInt(pair[1]);
			} catch (Exception e) {
				this.mainWidth = canvas.getWidth();
				this.mainHeight = canvas.getHeight();
			}
		}

		// The key timer fires every tickMillis (100 ms by default) and drives both menu bar
		// scrolling and key repeat in onExpired.
		this.keyTimer = new TimedEvent(this, "key", this.canvas.tickMillis);
		this.canvas.timer.schedule(this.keyTimer);
	}

	/**
	 * Return reference to the parent canvas instance.
	 * 
	 * @return parent canvas instance
	 */
	public final GameCanvas getCanvas() {
		return this.canvas;
	}

	/**
	 * Return the pickup width (from registry) of full size application to be
	 * rendered.
	 * 
	 * @return the width of full size application, or device screen width if no
	 *         registry value exists.
	 */
	public final int getMainWidth() {
		return this.mainWidth;
	}

	/**
	 * Return reference to node displaying in the customizable title bar.
	 * 
	 * @return reference to node in title bar
	 */
	public final IconText getTitleBar() {
		return this.titleBar;
	}

	/**
	 * Return reference to node displaying in the customizable menu bar.
	 * 
	 * @return reference to node in menu bar
	 */
	public final IconText getMenuBar() {
		return this.menuBar;
	}

	/**
	 * Return reference to node displaying in the customizable left soft-key
	 * area.
	 * 
	 * @return reference to node in left soft-key area
	 */
	public final IconText getLeftSoftKey() {
		return this.leftSoftKey;
	}

	/**
	 * Return reference to node displaying in the customizable right soft-key
	 * area.
	 * 
	 * @return reference to node in right soft-key area
	 */
	public final IconText getRightSoftKey() {
		return this.rightSoftKey;
	}

	/**
	 * Return reference to node displaying in the customizable main display
	 * area.
	 * 
	 * @return reference to node in main display area
	 */
	public final Screen2 getForelet() {
		return this.forelet;
	}

	/**
	 * Return reference to the scheduler that handles all types of timed
	 * events.
	 * 
	 * @return reference to the scheduler
	 */
	public final TimerQueue getScheduler() {
		return this.canvas.timer;
	}

	/**
	 * Set title bar icon and/or text label.
	 * 
	 * @param icon title icon
	 * @param label title text
	 */
	public final void setTitle(Icon icon, String label) {
		this.titleBar.setBackground(icon);
		this.titleBar.setText(label);
		// The title bar is hidden only when both icon and label are null; otherwise it is packed
		// to fit its new content.
		if (icon == null && label == null) {
			this.titleBar.setVisible(false);
		} else {
			this.titleBar.measure();
			this.titleBar.setVisible(true);
		}
	}

	/**
	 * Changes the text on left soft key.
	 * 
	 * @param icon left soft-key icon
	 * @param label left soft-key text
	 */
	public final void setLeftSoftKey(Icon icon, String label) {
		this.leftSoftKey.setBackground(icon);
		this.leftSoftKey.setText(label);
		if (icon == null && label == null) {
			this.leftSoftKey.setVisible(false);
		} else {
			// The left soft key sits at the bottom-left of the forelet, or of the whole root when
			// no forelet is set.
			int left = 0;
			int bottom = this.height;
			if (this.forelet != null) {
				left = this.forelet.x;
				bottom = this.forelet.y + this.forelet.height;
			}
			// The soft key's height is used as it stands, since this method does not pack it.
			this.leftSoftKey.setPosition(left, bottom - this.leftSoftKey.height);
			this.leftSoftKey.setVisible(true);
		}
	}

	/**
	 * Changes the text on right soft key.
	 * 
	 * @param icon right soft-key icon
	 * @param label right soft-key text
	 */
	public final void setRightSoftKey(Icon icon, String label) {
		this.rightSoftKey.setBackground(icon);
		this.rightSoftKey.setText(label);
		if (icon == null && label == null) {
			this.rightSoftKey.setVisible(false);
		} else {
			// The right soft key sits at the bottom-right of the forelet, or of the root when no
			// forelet is set.
			int right = this.width;
			int bottom = this.height;
			if (this.forelet != null) {
				right = this.forelet.x + this.forelet.width;
				bottom = this.forelet.y + this.forelet.height;
			}
			this.rightSoftKey.setPosition(right - this.rightSoftKey.width,
					bottom - this.rightSoftKey.height);
			this.rightSoftKey.setVisible(true);
		}
	}

	/**
	 * The foreground node to be displayed in main display area.
	 * 
	 * @param forelet the foreground node
	 */
	public final void setForelet(Screen2 forelet) {
		LogNode.log(
			"setForelet, " + (forelet != null ? forelet.getClass().getName() : null) + 
			" " + Runtime.getRuntime().freeMemory());

		// Rendering is paused while the child list changes, so the paint loop never draws a
		// half-swapped tree.
		canvas.paused = true;
		if (this.forelet != null) {
			removeChild(this.forelet);
		}
		this.forelet = forelet;
		// The old forelet is unlinked before System.gc(), so its memory can be reclaimed before
		// the new one is attached.
		System.gc();

		if (forelet != null) {
			addChild(forelet);
		}
		canvas.paused = false;
	}

	/**
	 * Change the foreground node; the previous one is disposed instead of
	 * being removed from the tree.
	 * 
	 * @param forelet the foreground node
	 */
	public final void changeForelet(Screen2 forelet) {
		LogNode.log(
			"changeForelet, " + (forelet != null ? forelet.getClass().getName() : null) + 
			" " + Runtime.getRuntime().freeMemory());
		
		canvas.paused = true;
		if (this.forelet != null) {
			// The old forelet is disposed rather than removed; the new one is then added, so the
			// tree is not cleared here.
			this.forelet.dispose();
		}
		this.forelet = forelet;
		// Menu item images are requested before layout, so the new forelet can size itself with
		// them; without a forelet none are kept.
		Screen2.imageLoader.retainImages(forelet != null ? forelet.getMenuItems() : null);
		System.gc();

		if (forelet != null) {
			forelet.layout();
			addChild(forelet);
		}
		canvas.paused = false;
	}

	/**
	 * Display the passed screen.
	 * 
	 * @param screen the screen to display
	 */
	public final void showScreen(Screen screen) {
		// The canvas stays paused while a form or text box is shown; returnToCanvas unpauses it.
		canvas.paused = true;
		if (screen instanceof BaseForm) {
			((BaseForm) screen).init();
		}
		if (screen instanceof BaseTextBox) {
			((BaseTextBox) screen).init();
		}
		canvas.display.setCurrent(screen);
	}

	/**
	 * Return back to parent canvas.
	 */
	public final void returnToCanvas() {
		// The cast assumes the current displayable is a Screen or null; any other displayable
		// throws a ClassCastException.
		Screen screen = (Screen) canvas.display.getCurrent();
		if (screen instanceof BaseForm) {
			((BaseForm) screen).clearCommands();
		}
		if (screen instanceof BaseTextBox) {
			((BaseTextBox) screen).clearCommands();
		}
		canvas.display.setCurrent(canvas);
		// Full screen mode is restored on return from the system screen.
		canvas.setFullScreenMode(true);
		canvas.paused = false;
	}

	/**
	 * Pause the entire application by bypassing all rendering operations.
	 * 
	 * @param paused if <code>true</code>, all rendering ops is skipped
	 */
	public final void setPaused(boolean paused) {
		canvas.paused = paused;
	}

	/**
	 * Marks whether the application is active; the map controller clears it while a request is
	 * busy, and timed screen updates check {@link #isActive()}.
	 * 
	 * @param active the new state
	 */
	public final void setActive(boolean active) {
		this.active = active;
	}

	public final boolean isActive() {
		return this.active;
	}

	/**
	 * Returns <code>true</code> while rendering is paused, for example while a
	 * form is shown instead of the canvas.
	 * 
	 * @return the pause flag of the canvas
	 */
	public final boolean isFrozen() {
		return canvas.paused;
	}

	/**
	 * Selects how the canvas routes input: through
	 * {@link #dispatchEvent(InputEvent)} when set, otherwise through
	 * {@link #dispatchInput(InputEvent)}. Key repeat only works when set.
	 * 
	 * @param enabled routing flag
	 */
	public final void setKeysEnabled(boolean enabled) {
		canvas.keysEnabled = enabled;
	}

	/**
	 * Returns the input routing flag, see {@link #setKeysEnabled(boolean)}.
	 * 
	 * @return the routing flag
	 */
	public final boolean isKeysEnabled() {
		return canvas.keysEnabled;
	}

	/**
	 * Stops the key timer and the canvas loop, then exits the MIDlet.
	 */
	public final void exit() {
		// The key timer is cancelled first so no tick calls keyPressed while the canvas shuts
		// down.
		canvas.timer.cancel(keyTimer);
		canvas.running = false;
		canvas.paused = true;
		canvas.midlet.notifyDestroyed();
	}

	/*
	 * Pass event to the forelet's onInput, re-position the coordinate with
	 * respect to the foreground.
	 */
	public final void dispatchInput(InputEvent event) {
		if (DeviceUtils.touchEnabled) {
			// Kind 21 is a pointer press; a press inside a visible soft key turns into a key press
			// (kind 11) with that key's mapped code.
			if (event.eventType == 21) {
				// simulate soft-key action
				if (this.leftSoftKey.isVisible()
						&& this.leftSoftKey.contains(event.x
								- this.leftSoftKey.x, event.y
								- this.leftSoftKey.y)) {
					// If both soft keys contain the point, the right soft key wins because it is
					// checked last.
					event.eventType = 11;
					event.keyCode = 32; // left soft-key code
				}
				if (this.rightSoftKey.isVisible()
						&& this.rightSoftKey.contains(event.x
								- this.rightSoftKey.x, event.y
								- this.rightSoftKey.y)) {
					event.eventType = 11;
					event.keyCode = 64; // right soft-key code
				}
			}
			// Pointer kinds (21 and up) are moved into forelet coordinates; for example, with the
			// forelet at (0,20), a press at (50,100) becomes (50,80).
			if (event.eventType >= 21) {
				if (this.forelet != null) {
					event.x -= this.forelet.x;
					event.y -= this.forelet.y;
				}
			}
		}
		// Codes 32 and 1 both need a visible left soft key; code 64 needs a visible right soft
		// key.
		if (event.keyCode == 32 || event.keyCode == 1) {
			if (!this.leftSoftKey.isVisible()) {
				// left soft key hidden, drop it
				return;
			}
		} else if (event.keyCode == 64) {
			if (!this.rightSoftKey.isVisible()) {
				// right soft key hidden, drop it
				return;
			}
		}

		if (this.forelet != null) {
			this.forelet.onInput(event);
		}
	}

	/*
	 * Pass event to the forelet's handleEvent, re-position the coordinate
	 * with respect to the foreground.
	 */
	public final void dispatchEvent(InputEvent event) {
		if (DeviceUtils.touchEnabled) {
			// This is the same mapping as dispatchInput; only the handler called on the forelet
			// differs.
			if (event.eventType == 21) {
				// simulate soft-key action
				if (this.leftSoftKey.isVisible()
						&& this.leftSoftKey.contains(event.x
								- this.leftSoftKey.x, event.y
								- this.leftSoftKey.y)) {
					event.eventType = 11;
					event.keyCode = 32; // left soft-key code
				}
				if (this.rightSoftKey.isVisible()
						&& this.rightSoftKey.contains(event.x
								- this.rightSoftKey.x, event.y
								- this.rightSoftKey.y)) {
					event.eventType = 11;
					event.keyCode = 64; // right soft-key code
				}
			}
			if (event.eventType >= 21) {
				if (this.forelet != null) {
					event.x -= this.forelet.x;
					event.y -= this.forelet.y;
				}
			}
		}
		if (event.keyCode == 32 || event.keyCode == 1) {
			if (!this.leftSoftKey.isVisible()) {
				// left soft key hidden, drop it
				return;
			}
		} else if (event.keyCode == 64) {
			if (!this.rightSoftKey.isVisible()) {
				// right soft key hidden, drop it
				return;
			}
		}

		if (this.forelet != null) {
			this.forelet.handleEvent(event);
		}
	}

	/*
	 * Key timer: scrolls the menu bar and handles key repeat.
	 */
	public final void onExpired(TimedEvent event) {
		// Only the "key" timer is handled here; other events are ignored.
		if (!event.getData().equals("key")) {
			return;
		}
		if (this.menuBar.isVisible()) {
			// The menu bar scrolls 10 px left per tick and wraps to the right edge once fully off
			// screen; a tagged menu bar is hidden at the wrap instead of looping.
			int menuX = this.menuBar.getX() - 10;
			if (menuX + menuBar.getWidth() < 0) {
				if (this.menuBar.getName() != null) {
					this.menuBar.setVisible(false);
				}
				menuX = this.getWidth();
			}
			this.menuBar.setPosition(menuX, this.menuBar.getY());
		}
		// Menu scrolling runs even while paused; key repeat does not.
		if (!canvas.keysEnabled || canvas.paused) {
			return;
		}
		if (DeviceUtils.keyRepeat) {
			if (keyRepeatEnabled) {
				if (this.keyHeld) {
					// With the default keyRepeatDelay of 1, the first repeat fires on the third tick
					// the key is held, which is about 200 ms at the default 100 ms interval.
					if (this.keyRepeatCount > canvas.keyRepeatDelay) {
						this.canvas.keyPressed(canvas.lastKey);
					}
					keyRepeatCount++;
				} else {
					keyRepeatCount = 0;
				}
			}
		}
	}

	/**
	 * Gets the overlay node.
	 * @return overlay node
	 */
	public final Node getOverlay() {
		return this.overlay;
	}
}
