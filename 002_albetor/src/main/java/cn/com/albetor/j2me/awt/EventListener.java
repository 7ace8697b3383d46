/*
 * Receives a ScheduledTask through its single onEvent callback.
 */
package cn.com.albetor.j2me.awt;

public interface EventListener {
    public void onEvent(ScheduledTask task);
}
