package cn.com.albetor.j2me.eric.node;

import cn.com.albetor.j2me.eric.time.TimerQueue;
import cn.com.albetor.j2me.eric.utils.InputEvent;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;
import cn.com.albetor.j2me.eric.utils.GraphicsPainter;
import cn.com.albetor.j2me.eric.utils.RenderState;
import cn.com.albetor.j2me.eric.utils.StringUtil;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full screen {@link Canvas canvas} that maps key and pointer events and
 * passes them to the registered {@link RootNode}, and renders the root node.
 * <p>
 * <b>Note:</b> key-repeated events are ignored; key repeat is done by the
 * root node's key timer.
 * </p>
 */
public final class GameCanvas extends Canvas {

	/** Collection of (String key -> value) pairs. */
	static Hashtable registry = new Hashtable();

	/**
	 * Retrieve the value for <code>key</code> from the registry.
	 * 
	 * @param key identifier
	 * @return the value
	 */
	public static Object getRegistryValue(String key) {
		return registry.get(key);
	}

	/**
	 * Put <code>value</code> in the registry.
	 * 
	 * @param key identifier
	 * @param value the Object to be stored
	 */
	public static void putRegistryValue(String key, Object value) {
		registry.put(key, value);
	}

	/** Parent display instance. */
	Display display;

	/** Parent midlet instance. */
	MIDlet midlet;

	/** Registered application instance. */
	RootNode root;
	
	/** Application rendering state. */
	RenderState renderState;

	/** Abstract event structure, to pass on to application. */
	InputEvent event;

	/** The general-purpose timer for this application. */
	TimerQueue timer;
	 
	/** If <code>true</code> bypass all events and rendering. */
	boolean paused = true;

	/**
	 * Input routing flag: when set, input goes to
	 * {@link RootNode#dispatchEvent}, otherwise to
	 * {@link RootNode#dispatchInput}.
	 */
	boolean keysEnabled = true;

	/**
	 * Used by {@link #runLoop()} to identify termination. Clear this flag to
	 * terminate loop.
	 */
	boolean running = true;
	
	/** The pause between loop cycles, in milliseconds. */
	int frameDelay = 50;
	
	/** Number of key timer ticks before a held key repeats. */
	int keyRepeatDelay = 1;
	
	/** Interval of the key timer. */
	int tickMillis = 100;
	
	/** The last raw key code. */
	int lastKey;

	/**
	 * Key mapping, pairs of raw key code and mapped key code.
	 */
	int keyMap[] = { -5, 1, -1, 2, -2, 4, -3, 8, -4, 16, -6, 32, -7, 64 };

	/**
	 * Construct and configure basic parameters.
	 * 
	 * @param display see {@link #display}
	 * @param midlet see {@link #midlet}
	 */
	public GameCanvas(Display display, MIDlet midlet) {
		setFullScreenMode(true);
		this.display = display;
		this.midlet = midlet;
		this.renderState = new RenderState();
		this.event = new InputEvent();
		this.timer = new TimerQueue();
		this.renderState.painter = new GraphicsPainter(getWidth(), getHeight());
		// "mapKeys" replaces keyMap with a flat list of raw and mapped code pairs; a parse failure
		// keeps the default map.
		String mapKeys = (String) getRegistryValue("mapKeys");
		if (mapKeys == null) {
			// With no "mapKeys" entry the default keyMap stays.
			return;
		}
		String[] codes = StringUtil.split(mapKeys, ",");
		try {
			// user defined keys
			int[] keyMap = new int[codes.length];
			for(int i=0; i<keyMap.length; i++) {
				keyMap[i] = Integer.parseInt(codes[i]);
			}
			this.keyMap = keyMap;
		} catch (Exception e) {
		}
	}

	/**
	 * Retrieve internal display instance.
	 * 
	 * @return internal display instance
	 */
	public final Display getDisplay() {
		return this.display;
	}

	/**
	 * Retrieve internal midlet instance.
	 * 
	 * @return internal midlet instance
	 */
	public final MIDlet getMidlet() {
		return this.midlet;
	}

	/**
	 * Ticks the timer, then renders the root node.
	 * 
	 * @param g reference to the graphics state handler
	 */
	protected final void paint(Graphics g) {
		long stamp;
		if (this.paused) {
			return;
		}
		stamp = System.currentTimeMillis();
		// Timers tick before rendering, so timed changes show in this frame.
		this.timer.tick(stamp);
		this.renderState.origin[0] = 0;
		this.renderState.origin[1] = 0;
		this.renderState.clip[2] = getWidth();
		this.renderState.clip[3] = getHeight();
		this.renderState.node = this.root;
		this.renderState.stamp = stamp;
		this.renderState.frameCount++;
		this.renderState.painter.setGraphics(g);
		this.root.paint(this.renderState);
		// A garbage collection is forced every 400 frames.
		if(this.renderState.frameCount % 400 == 0) {
			System.gc();
		}
	}

	/**
	 * Routes a key press to the root node, ignored when {@link #paused}.
	 * 
	 * @param code raw key code
	 */
	protected final void keyPressed(int code) {
		if (this.paused) {
			return;
		}
		if (!this.keysEnabled) {
			// keyHeld is set only on the keysEnabled route, since key repeat works only there.
			this.root.keyHeld = false;
			this.routeKeyInput(code, 0x0b);
			return;
		}
		this.root.keyHeld = true;
		this.routeKey(code, 0x0b);
	}

	/**
	 * Routes a key release to the root node, ignored when {@link #paused}.
	 * 
	 * @param code raw key code
	 */
	protected final void keyReleased(int code) {
		// keyHeld is cleared even while paused, so a key released during a pause never keeps
		// repeating.
		this.root.keyHeld = false;
		if (this.paused) {
			return;
		}
		if (!this.keysEnabled) {
			this.routeKeyInput(code, 0x0c);
			return;
		}
		this.routeKey(code, 0x0c);
	}

	/**
	 * Repeated keys are ignored.
	 * 
	 * @param code raw key code identifying the key repeated
	 */
	protected final void keyRepeated(int code) {
	}

	/**
	 * Nothing is responded when paused or touch input is off.
	 * 
	 * @param x horizontal coordinate
	 * @param y vertical coordinate
	 */
	protected final void pointerDragged(int x, int y) {
		if (!DeviceUtils.touchEnabled || this.paused) {
			return;
		}
		if (!this.keysEnabled) {
			this.routePointerInput(x, y, 0x17);
			return;
		}
		this.routePointer(x, y, 0x17);
	}

	/**
	 * Nothing is responded when paused or touch input is off.
	 * 
	 * @param x horizontal coordinate
	 * @param y vertical coordinate
	 */
	protected final void pointerPressed(int x, int y) {
		if (!DeviceUtils.touchEnabled || this.paused) {
			return;
		}
		if (!this.keysEnabled) {
			this.routePointerInput(x, y, 0x15);
			return;
		}
		this.routePointer(x, y, 0x15);
	}

	/**
	 * Nothing is responded when paused or touch input is off.
	 * 
	 * @param x horizontal coordinate
	 * @param y vertical coordinate
	 */
	protected final void pointerReleased(int x, int y) {
		if (!DeviceUtils.touchEnabled || this.paused) {
			return;
		}
		if (!keysEnabled) {
			this.routePointerInput(x, y, 0x16);
			return;
		}
		this.routePointer(x, y, 0x16);
	}

	/*
	 * Map the key and pass it to dispatchEvent.
	 */
	private void routeKey(int code, int kind) {
		int i;
		int[] map;
		this.lastKey = code;
		this.event.eventType = kind;

		map = this.keyMap;
		for (i = 0; i < map.length; i += 2) {
			if (code == map[i]) {
				break;
			}
		}
		// Unmapped keys, or a match on the last entry of an odd-length map, produce no event.
		if (i >= map.length - 1) {
			return;
		}
		code = map[i + 1];

		this.event.keyCode = code;
		System.currentTimeMillis();
		this.event.active = true;
		// The one shared event object is reused for every input, so handlers must not keep it.
		this.root.dispatchEvent(this.event);
	}

	/*
	 * Map the key and pass it to dispatchInput.
	 */
	private void routeKeyInput(int code, int kind) {
		int i;
		int[] map;
		this.lastKey = code;
		this.event.eventType = kind;

		map = this.keyMap;
		for (i = 0; i < map.length; i += 2) {
			if (code == map[i]) {
				break;
			}
		}
		if (i >= map.length - 1) {
			return;
		}
		code = map[i + 1];

		this.event.keyCode = code;
		System.currentTimeMillis();
		this.event.active = true;
		this.root.dispatchInput(this.event);
	}

	/*
	 * Fill in the pointer event and pass it to dispatchEvent.
	 */
	private void routePointer(int x, int y, int kind) {
		this.event.eventType = kind;
		this.event.keyCode = 0;
		this.event.x = x;
		this.event.y = y;
		System.currentTimeMillis();
		this.event.active = true;
		this.root.dispatchEvent(this.event);
	}

	/*
	 * Fill in the pointer event and pass it to dispatchInput.
	 */
	private void routePointerInput(int x, int y, int kind) {
		this.event.eventType = kind;
		this.event.keyCode = 0;
		this.event.x = x;
		this.event.y = y;
		System.currentTimeMillis();
		this.event.active = true;
		this.root.dispatchInput(this.event);
	}

	/*
	 * Main loop: requests repaints while running, or only ticks the timer
	 * while paused.
	 */
	public final void runLoop() {
		while (this.running) {
			if (!this.paused) {
				repaint(this.root.x, this.root.y, this.root.width,
						this.root.height);
			} else {
				// While paused, timers still tick here, because paint returns early and does not
				// tick them.
				this.timer.tick(System.currentTimeMillis());
			}
			DeviceUtils.pause(this.frameDelay);
		}
	}
}
