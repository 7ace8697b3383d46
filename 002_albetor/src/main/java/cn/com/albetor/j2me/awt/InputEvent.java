/*
 * Mutable input record that GameCanvas reuses for every key and pointer event.
 */
package cn.com.albetor.j2me.awt;

public final class InputEvent
{
    public int eventType;

    public int keyCode;

    public int x;

    public int y;

    public boolean active = true;
}
