/*
 * Holds tasks and, on each tick, fires every task whose due time has passed; add restarts a task
 * first, so its timing begins when it is inserted.
 */
package cn.com.albetor.j2me.awt;

import java.util.Vector;

public final class Scheduler
{
    private Vector tasks = new Vector();

    public final void add(ScheduledTask task)
    {
        task.restart();
        tasks.addElement(task);
    }

    public final void remove(ScheduledTask task)
    {
        tasks.removeElement(task);
    }

    public final void tick(long curTime)
    {
        int size = tasks.size();
        // Walks from the end so that a task removing itself during fire does not shift the tasks
        // still to be visited. Each task fires at most once per tick, even when several intervals
        // are overdue.
        for (int i = size - 1; i >= 0; --i)
        {
            ScheduledTask task = (ScheduledTask) tasks.elementAt(i);
            if (curTime < task.getNextTime())
                continue;
            task.fire(curTime);
        }
    }
}
