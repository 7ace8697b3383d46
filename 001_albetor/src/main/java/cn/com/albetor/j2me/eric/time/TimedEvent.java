package cn.com.albetor.j2me.eric.time;

/**
 * A timer event scheduled by TimerQueue.
 */
public final class TimedEvent {

    /**
     * remaining only counts down here and never stops the event. With -1 from the public
     * constructor the count just goes more negative.
     */
    private TimerListener listener;
    private Object        data;
    private int           period;
    private int           remaining;
    private int           delay;
    private boolean       fixedRate;

    private long          startTime;
    private long          nextTime;

    /**
     * Creates a timer object
     * 
     * @param listener Listener which will be notified on a timeout
     * @param data Application-defined data
     * @param period Timeout in msec between consecutive timeouts
     */
    public TimedEvent(TimerListener listener, Object data, int period) {
        // A periodic event with no delay, so its first timeout comes one tick after start().
        this(listener, data, period, -1, 0, false);
    }

    /**
     * Creates a timer.
     * 
     * @param listener Listener which will be notified on a timeout
     * @param data Application-defined data
     * @param period Timeout in msec between consecutive timeouts
     * @param instances initial remaining count, decremented on each timeout
     * @param delay Time in msec before first timeout.
     * @param fixedRate if true, the next timeout follows the previous scheduled time; if false,
     *            it follows the time the timeout was handled.
     */
    private TimedEvent(TimerListener listener, Object data, int period, int instances, int delay,
            boolean fixedRate) {
        this.listener = listener;
        this.data = data;
        this.period = period;
        this.remaining = instances;
        this.delay = delay;
        this.fixedRate = fixedRate;
    }

    public final Object getData() {
        return data;
    }

    public final long getNextTime() {
        return nextTime;
    }

    /**
     * The schedule is based on the wall clock, so the now given to TimerQueue.tick must use the
     * same System.currentTimeMillis base.
     */
    public final void start() {
        startTime = System.currentTimeMillis();
        nextTime = startTime + delay;
    }

    final void fire(long at) {
        remaining--;
        try {
            // The listener's exceptions are swallowed, so a failing listener still gets its next
            // time moved forward and is not fired again at once.
            listener.onExpired(this);
        } catch (Throwable ex) {
        }
        // Fixed rate adds period to the scheduled time, so late ticks catch up over the next
        // ticks. Otherwise the period is counted from the tick time at.
        nextTime = (fixedRate ? nextTime : at) + period;
    }
}
