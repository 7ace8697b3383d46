package cn.com.albetor.ezmap.ui;

import cn.com.albetor.j2me.awt.DataStream;
import cn.com.albetor.j2me.awt.EventListener;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.ScheduledTask;

public final class FlyAnimation extends IconText implements EventListener {
	private static FlyAnimation instance;
	/**
	 * Only one ticker exists; later calls reload its data and restart it instead of adding another
	 * component, until it is disposed.
	 */
	public static FlyAnimation getInstance(DataStream in) {
		if(instance == null) {
			instance = new FlyAnimation(in);
			instance.setPosition(MapBaseScreen.desktop.getWidth(), 0);
			// A large count keeps the first ticker scrolling until loadData sets the count from
			// the stream.
			instance.setRemaining(99999);
			MapBaseScreen.desktop.add(instance);
		} else {
			instance.loadData(in);
		}
		return instance;
	}
	
	ScheduledTask timer;
	boolean active;
	int remaining;

	public final void setRemaining(int remaining) {
		this.remaining = remaining;
	}

	private FlyAnimation(DataStream in) {
		loadData(in);
		timer = new ScheduledTask(this, "show", 250);
		MapBaseScreen.desktop.getScheduler().add(timer);
	}
	
	/**
	 * The field read order is the wire format. A length of 2 gives one fixed pair, replacing any
	 * earlier cycled pairs; any larger even length gives len/2 pairs that are cycled per tick. Odd
	 * lengths and other values read nothing, and earlier pairs are kept.
	 */
	private void loadData(DataStream in) {
		remaining = in.readByte();
        String text = in.readString();
        byte len = in.readByte();
        if(len == 2) {
        	setBackgroundColor(in.readInt());
        	setTextColor(in.readInt());
        	backgroundColors = null;
        	textColors = null;
        } else if (len % 2 == 0 && len > 2) {
        	backgroundColors = new int[len / 2];
			textColors = new int[len / 2];
			for (int i = 0; i < backgroundColors.length; i++) {
				backgroundColors[i] = in.readInt();
				textColors[i] = in.readInt();
			}
        }
        setText(text);
        active = true;
        measure();
		// Starts off the right edge so the text scrolls in.
		setPosition(MapBaseScreen.desktop.getWidth(), 0);
	}
	
	public final void dispose() {
		if (timer != null) {
			MapBaseScreen.desktop.getScheduler().remove(timer);
		}
		// The next ticker builds a new one, with its own timer, on the pane.
		if (instance == this)
			instance = null;
		super.dispose();
	}

	public final void onEvent(ScheduledTask task) {
        if (active) {
            int x = getX() - 10;
            // Once the text has fully left the left edge it wraps to the right and uses up one
            // pass; it stops after remaining drops below zero.
            if (x + getWidth() <= 0) {
                x = MapBaseScreen.desktop.getWidth();
                remaining--;
            }
            setPosition(x - 1, getY());
            if(backgroundColors != null) {
            	int tick = task.getRemaining();
            	// Math.abs guards against a negative tick count, so the index stays in range.
            	int index = Math.abs(tick % backgroundColors.length);
            	setBackgroundColor(backgroundColors[index]);
            	setTextColor(textColors[index]);
            }
            if (remaining < 0) {
            	setPosition(MapBaseScreen.desktop.getWidth(), 0);
                active = false;
            }
        }
	}
	
	
	  int []backgroundColors;
	    int []textColors;
}
