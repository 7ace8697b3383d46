/*
 * MIDP canvas that drives the game loop. run() calls repaint while unpaused and ticks the
 * scheduler directly while paused. paint ticks the scheduler, resets the shared PaintContext and
 * paints the scene. Key and pointer callbacks fill one reused InputEvent, translate key codes
 * through keyMap pairs and dispatch the event to the scene. The static settings table supplies the
 * window size and key map, which are read once in the constructor.
 */
package cn.com.albetor.j2me.awt;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Shared by every canvas and read only in the constructor, so winSize and mapKeys must be set
     * before a GameCanvas is built.
     */
    static Hashtable settings = new Hashtable();

    public static Object getSetting(String key)
    {
        return settings.get(key);
    }

    public static void setSetting(String key, Object value)
    {
        settings.put(key, value);
    }

    Display display;

    MIDlet midlet;

    DesktopPane scene;

    PaintContext paintContext;

    InputEvent inputEvent;

    Scheduler scheduler;

    /**
     * Positive values override the canvas size that getWidth and getHeight report.
     */
    int winWidth;

    int winHeight;

    int canvasWidth;

    int canvasHeight;

    /**
     * Starts true, so paint and all input handlers do nothing until it is cleared; until then the
     * run loop only ticks the scheduler.
     */
    boolean paused = true;

    boolean inputEnabled = true;

    boolean running = true;

    /**
     * Milliseconds slept after each loop pass; 50 allows at most about 20 passes a second.
     */
    int frameDelay = 50;

    /**
     * Raw device code of the last key seen by dispatchKey, stored even when the code has no
     * mapping.
     */
    int lastKey;

    // pairs of (device key code, mapped key code)
    int[] keyMap = { -5, 1, -1, 2, -2, 4, -3, 8, -4, 16, -6, 32, -7, 64 };

    public GameCanvas(Display display, MIDlet midlet)
    {
        this.display = display;
        this.midlet = midlet;
        paintContext = new PaintContext();
        inputEvent = new InputEvent();
        scheduler = new Scheduler();

        // winSize has the form "width,height". A malformed number throws NumberFormatException out
        // of the constructor, while the wrong number of parts is ignored.
        String winSize = (String) GameCanvas.getSetting("winSize");
        if (winSize != null)
        {
            String[] array = StringUtil.split(winSize, ",");
            if (array.length == 2)
            {
                winWidth = Integer.parseInt(array[0]);
                winHeight = Integer.parseInt(array[1]);
            }
        }
        // These call the overridden getters, so they hold winWidth and winHeight when those are
        // set.
        canvasWidth = getWidth();
        canvasHeight = getHeight();

        String mapKeys = (String) GameCanvas.getSetting("mapKeys");
        if (mapKeys == null)
            return;

        // mapKeys is a flat comma-separated list of device code and mapped code pairs; any
        // unparsable entry leaves the default map in place.
        String[] array = StringUtil.split(mapKeys, ",");
        try
        {
            int[] map = new int[array.length];
            for (int i = 0; i < map.length; ++i)
            {
                map[i] = Integer.parseInt(array[i]);
            }
            keyMap = map;
        }
        catch (Exception e)
        {
        }
    }

    public final Display getDisplay()
    {
        return display;
    }

    public final int getWidth()
    {
        if (winWidth > 0)
            return winWidth;

        return super.getWidth();
    }

    public final int getHeight()
    {
        if (winHeight > 0)
            return winHeight;

        return super.getHeight();
    }

    protected final void paint(Graphics g)
    {
        if (paused)
            return;

        long now = System.currentTimeMillis();
        // Ticking here ties scheduled tasks to the repaint rate while unpaused, and painters
        // receive the same timestamp as pc.time.
        scheduler.tick(now);

        paintContext.graphics = g;
        // The context is reused every frame, so the origin and the clip size are reset before each
        // pass.
        paintContext.offset[0] = 0;
        paintContext.offset[1] = 0;
        paintContext.clip[2] = getWidth();
        paintContext.clip[3] = getHeight();
        paintContext.component = scene;
        paintContext.time = now;
        scene.paint(paintContext);
    }

    protected final void keyPressed(int keyCode)
    {
        if (paused || !inputEnabled)
            return;

        // Latched on press and cleared on release. The release clears it even while paused or with
        // input off, so a key held across a pause is not left latched.
        scene.keyLatched = true;
        // Event types used here are 11 for press, 12 for release and 13 for repeat; pointer events
        // use 21 and 22.
        dispatchKey(keyCode, 11);
    }

    protected final void keyReleased(int keyCode)
    {
        scene.keyLatched = false;
        if (paused || !inputEnabled)
            return;

        dispatchKey(keyCode, 12);
    }

    protected final void keyRepeated(int keyCode)
    {
        if (paused || !inputEnabled)
            return;

        dispatchKey(keyCode, 13);
    }

    protected final void pointerPressed(int x, int y)
    {
        if (paused || !inputEnabled)
            return;

        // The single shared InputEvent is overwritten for each event, and active is set back to
        // true before every dispatch.
        inputEvent.eventType = 21;
        inputEvent.keyCode = 0;
        inputEvent.x = x;
        inputEvent.y = y;
        inputEvent.active = true;
        scene.dispatchEvent(inputEvent);
    }

    protected final void pointerReleased(int x, int y)
    {
        if (paused || !inputEnabled)
            return;

        inputEvent.eventType = 22;
        inputEvent.keyCode = 0;
        inputEvent.x = x;
        inputEvent.y = y;
        inputEvent.active = true;
        scene.dispatchEvent(inputEvent);
    }

    private void dispatchKey(int keyCode, int eventType)
    {
        lastKey = keyCode;
        inputEvent.eventType = eventType;

        int[] map = keyMap;
        int i = 0;
        // Scans device codes at even indexes. Example with the default map: -3 stops at i = 6 and
        // maps to 8.
        while (i < map.length && keyCode != map[i])
        {
            i += 2;
        }
        // An unmapped code ends with i at map.length. The extra -1 also rejects a final code that
        // has no partner in an odd-length map. eventType and lastKey are already updated by this
        // point.
        if (i >= map.length - 1)
            return;

        keyCode = map[i + 1];
        inputEvent.keyCode = keyCode;
        inputEvent.active = true;
        scene.dispatchEvent(inputEvent);
    }

    public final void run()
    {
        while (running)
        {
            if (!paused)
            {
                // repaint only queues a paint, and paint ticks the scheduler itself, so while
                // unpaused the tick happens there.
                repaint();
            }
            else
            {
                scheduler.tick(System.currentTimeMillis());
            }
            StringUtil.sleep(frameDelay);
        }
    }
}
