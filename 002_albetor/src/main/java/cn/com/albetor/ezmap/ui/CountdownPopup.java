package cn.com.albetor.ezmap.ui;

import cn.com.albetor.j2me.awt.EventListener;
import cn.com.albetor.j2me.awt.Callback;
import cn.com.albetor.j2me.awt.Icon;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.ScheduledTask;
import cn.com.albetor.j2me.net.NetworkConnector;

/**
 * 带计时器的弹出框,用于显示等待文本
 * <p/>
 * <b>必须要将setListener(Callback)函数输入一个能转到主菜单页的Callback对象,
 * 否则产生超时后程序将无法转页</b>
 */
public final class CountdownPopup extends IconText implements
        EventListener {
    /**
     * 倒计时任务,每秒运行一次,秒数为0时通知监听者
     */
    ScheduledTask timer;
    /**
     * 剩余等待秒数
     */
    private int secondsLeft = NetworkConnector.maxRetries;
    /**
     * 是否正在显示的时候
     */
    boolean shown = false;

    /**
     * 用于接收超时转页通知
     */
    Callback listener;

    /**
     * 定义等待提示文字
     */
    public static String promptText;

    /**
     * 开始倒计时标志,用于判断系统是否正在倒计时
     */
    private boolean countdownActive = false;

    public CountdownPopup() {
        this(null, null);
    }

    /**
     * The countdown starts at NetworkConnector.maxRetries seconds, and the task fires every 1000
     * ms.
     */
    private CountdownPopup(String text, Icon icon) {
        super(text, icon);
        secondsLeft = NetworkConnector.maxRetries;
        shown = false;

        timer = new ScheduledTask(this, "time", 1000);
    }

    /**
     * The flag means the task is scheduled only the first time this popup becomes visible, or
     * the first time after stopCountdown. Later shows reuse the running timer. Hiding the popup
     * resets the remaining seconds.
     */
    public final void setVisible(boolean visible) {
        if ((visible == true) && (countdownActive == false)) {
            countdownActive = true;
            MapBaseScreen.desktop.getScheduler().add(timer);
        }

        super.setVisible(visible);
        shown = visible;
        if (visible == false)
            secondsLeft = NetworkConnector.maxRetries;
    }

    /**
     * The task is removed from the shared timer; the next show schedules it again.
     */
    public final void stopCountdown() {
        MapBaseScreen.desktop.getScheduler().remove(timer);
        countdownActive = false;
    }

    /**
     * Ticks are ignored while hidden. When the count reaches zero, the listener gets index 17, the
     * popup is marked hidden and the count is reset. Otherwise the text is redrawn and centred
     * again; for example, starting from 30 the first tick shows "请等待(29秒)".
     */
    public final void onEvent(ScheduledTask task) {
        if (!shown)
            return;

        secondsLeft--;
        if (secondsLeft == 0) {
            // 超时,通知监听者
            if (listener != null) {
                listener.onIndexChange(null, 17);
            }
            shown = false;
            secondsLeft = NetworkConnector.maxRetries;
        } else {
            // A null promptText falls back to the default wait text.
            String head = promptText;
            if (head == null)
                head = "请等待";
            this.setText(head + "(" + secondsLeft + "秒" + ")");
            measure();
            setPosition(
                    (MapBaseScreen.desktop.getWidth() - getWidth()) / 2,
                    (MapBaseScreen.desktop.getHeight() - getHeight()) / 2);
        }
    }

    public final void setListener(Callback listener) {
        this.listener = listener;
    }
}
