package cn.com.albetor;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The one test harness: MicroEmulator booted in-process and headless (as its Headless starter
 * wires it), a MIDlet started with JAD properties, keys pressed, the screen painted into an
 * Image. Device key codes: fire -5, arrows -1 up -2 down -3 left -4 right, soft keys -6 and -7.
 */
public final class Emulator {
	/** The URLs handed to platformRequest. */
	public static final List<String> PLATFORM_REQUESTS = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * One emulator serves every test in the VM; boot() creates it on the first call and returns at
	 * once after that.
	 */
	private static Jad emu;

	private Emulator() {
	}

	/**
	 * Subclassed only to reach Common's JAD properties, so each start can replace them.
	 */
	static final class Jad extends Common {
		Jad(EmulatorContext context) {
			super(context);
		}

		void set(String text) throws Exception {
			// Cleared first so no property of an earlier start carries over to the next MIDlet.
			jad.clear();
			jad.read(new ByteArrayInputStream(text.getBytes("UTF-8")));
		}
	}

	public static synchronized void boot() {
		if (emu != null) {
			return;
		}
		// Set before the context below builds its J2SE display and font manager.
		System.setProperty("java.awt.headless", "true");
		emu = new Jad(new EmulatorContext() {
			final NoUiDisplayComponent dc = new NoUiDisplayComponent();
			final InputMethod im = new J2SEInputMethod();
			final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			final FontManager fm = new J2SEFontManager();

			public org.microemu.DisplayComponent getDisplayComponent() {
				return dc;
			}

			public InputMethod getDeviceInputMethod() {
				return im;
			}

			public DeviceDisplay getDeviceDisplay() {
				return dd;
			}

			public FontManager getDeviceFontManager() {
				return fm;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources are looked up on the running MIDlet's own class.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				// Records the URL and opens nothing; tests assert on PLATFORM_REQUESTS.
				PLATFORM_REQUESTS.add(url);
				return false;
			}
		});
		// "--rms memory" keeps record stores in memory, so a run leaves no files behind and wipe()
		// can drop them all.
		emu.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
	}

	/** Forgets every record store: the next start is a first run. */
	public static void wipe() {
		boot();
		emu.setRecordStoreManager(new MemoryRecordStoreManager());
	}

	/** Starts a MIDlet; properties are key, value pairs given to it as its JAD. */
	public static <T extends MIDlet> T start(Class<T> type, String... properties) throws Exception {
		boot();
		StringBuilder text = new StringBuilder("Manifest-Version: 1.0\n");
		// Properties are read in key, value pairs; a last key with no value is dropped.
		for (int i = 0; i + 1 < properties.length; i += 2) {
			text.append(properties[i]).append(": ").append(properties[i + 1]).append('\n');
		}
		emu.set(text.toString());
		// The JAD and the record store manager are set up before the MIDlet is constructed, so its
		// constructor already sees both.
		MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
		T midlet = type.getDeclaredConstructor().newInstance();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		// Unbinds this thread from the MIDlet just started, so the next start binds its own.
		MIDletBridge.setThreadMIDletContext(null);
		return midlet;
	}

	public static void stop(MIDlet midlet) throws Exception {
		try {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		} finally {
			// The context is destroyed even when destroyApp throws.
			MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
		}
	}

	public static DisplayAccess display(MIDlet midlet) {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public static Displayable current(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the events queued before now have run. */
	public static void flush(MIDlet midlet) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued, so the latch opening means those have
		// run; after 10 s the test fails.
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/** Presses and releases a key, then lets the MIDlet handle it. */
	public static void key(MIDlet midlet, int code) throws Exception {
		display(midlet).keyPressed(code);
		display(midlet).keyReleased(code);
		flush(midlet);
	}

	/** Waits until the condition holds, checking it every 50 ms, at most the given time. */
	public static boolean await(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		// One last check after the deadline, so a condition that turned true during the final
		// sleep still counts; a time of 0 checks once.
		return condition.call();
	}

	/** Fires the command of that label on the current LCDUI screen (a form, text box or alert). */
	public static void command(MIDlet midlet, String label) throws Exception {
		flush(midlet);
		Displayable d = current(midlet);
		// Displayable has no public way to list its commands, so its getCommands is called by
		// reflection.
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (java.util.Vector<?>) commands.invoke(d)) {
			javax.microedition.lcdui.Command command = (javax.microedition.lcdui.Command) c;
			// The first command with that label is fired.
			if (label.equals(command.getLabel())) {
				display(midlet).commandAction(command, d);
				flush(midlet);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Types the text into the current text box, or into the text field of that index on a form. */
	public static void type(MIDlet midlet, int field, String text) throws Exception {
		flush(midlet);
		Displayable d = current(midlet);
		if (d instanceof javax.microedition.lcdui.TextBox) {
			((javax.microedition.lcdui.TextBox) d).setString(text);
			return;
		}
		// A current screen that is neither a text box nor a form fails here with a
		// ClassCastException.
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) d;
		int seen = 0;
		for (int i = 0; i < form.size(); i++) {
			// Only text fields are counted: field 0 is the form's first text field, whatever items
			// come before it.
			if (form.get(i) instanceof javax.microedition.lcdui.TextField && seen++ == field) {
				((javax.microedition.lcdui.TextField) form.get(i)).setString(text);
				return;
			}
		}
		throw new AssertionError("no text field " + field + " on " + d);
	}

	/** The screen as the user sees it. */
	public static Image shot(MIDlet midlet) throws Exception {
		flush(midlet);
		Displayable d = current(midlet);
		Image image = Image.createImage(d.getWidth(), d.getHeight());
		display(midlet).paint(image.getGraphics());
		return image;
	}

	public static int pixel(Image image, int x, int y) {
		int[] px = new int[1];
		image.getRGB(px, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off, so compare with 0xRRGGBB values.
		return px[0] & 0xFFFFFF;
	}
}
