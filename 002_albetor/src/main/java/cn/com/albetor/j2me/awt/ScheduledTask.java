/*
 * Repeating callback. restart sets the first due time to now plus delay, and fire decrements
 * remaining, calls the handler and sets the next due time. The public constructor uses remaining
 * -1, no delay and fixedRate false; fire only ever decrements remaining.
 */
package cn.com.albetor.j2me.awt;

public final class ScheduledTask
{
    private EventListener handler;

    private Object target;

    private int interval;

    private int remaining;

    private int delay;

    private boolean fixedRate;

    private long startTime;

    private long nextTime;

    public ScheduledTask(EventListener handler, Object target, int interval)
    {
        this(handler, target, interval, -1, 0, false);
    }

    private ScheduledTask(EventListener handler, Object target,
            int interval, int remaining, int delay, boolean fixedRate)
    {
        this.handler = handler;
        this.target = target;
        this.interval = interval;
        this.remaining = remaining;
        this.delay = delay;
        this.fixedRate = fixedRate;
    }

    public final Object getTarget()
    {
        return target;
    }

    public final int getRemaining()
    {
        return remaining;
    }

    public final long getNextTime()
    {
        return nextTime;
    }

    public final void restart()
    {
        startTime = System.currentTimeMillis();
        nextTime = startTime + delay;
    }

    final void fire(long curTime)
    {
        remaining--;
        try
        {
            handler.onEvent(this);
        }
        catch (Throwable e)
        {
            // Handler exceptions are printed and swallowed, so the task is still rescheduled and
            // the caller continues with other tasks.
            System.err.println(handler.toString() + e.toString());
        }
        // With fixedRate, the next due time follows the previous one, so lateness does not
        // accumulate; otherwise it counts from the actual fire time. Example: due at 1000, fired
        // at 1030, interval 100 gives 1100 with fixedRate and 1130 without.
        nextTime = (fixedRate ? nextTime : curTime) + interval;
    }
}
