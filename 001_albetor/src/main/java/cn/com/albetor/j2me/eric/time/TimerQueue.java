/*
 * Keeps scheduled TimedEvents in a Vector; schedule() starts each event's clock, and each
 * tick(now) fires every event whose next time has passed.
 */
package cn.com.albetor.j2me.eric.time;

import java.util.Vector;

public final class TimerQueue {

    private Vector list = new Vector();

    public final void schedule(TimedEvent event) {
        event.start();
        list.addElement(event);
    }

    public final void cancel(TimedEvent event) {
        list.removeElement(event);
    }

    public final void tick(long now) {
        // Walking from the end lets a listener cancel its own event during a tick without skipping
        // events not yet visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            TimedEvent timer = (TimedEvent) list.elementAt(i);
            if (now >= timer.getNextTime()) {
                timer.fire(now);
            }
        }
    }

}
