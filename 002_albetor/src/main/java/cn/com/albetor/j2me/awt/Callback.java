package cn.com.albetor.j2me.awt;

/**
 * Notifications a component sends to its listener.
 */
public interface Callback {

	public void onUpdate(Object source);

	public void onIndexChange(Object source, int prev);

	public void onSelect(Object source, int index, Object value);

	public void onAction(Object source, int code, Object current, Object key, Object arg);
}
