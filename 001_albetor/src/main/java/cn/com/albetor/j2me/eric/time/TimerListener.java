package cn.com.albetor.j2me.eric.time;

/**
 * Receives timer notifications.
 */
public interface TimerListener {

    /**
     * Notifies that a timeout has occured.
     * 
     * @param event Data structure for the timeout
     */
    void onExpired(TimedEvent event);
}
