package cn.com.albetor.j2me.eric.utils;

/**
 * InputEvent stores the type, key code and pointer position of one key or pointer event.
 */
public final class InputEvent {
	/**
	 * Event type, mapped key code and pointer position in pixels.
	 */
	public int eventType;

	public int keyCode;

	public int x;

	public int y;

	/**
	 * Every new event starts active; nothing in this class clears it.
	 */
	public boolean active = true;
}
