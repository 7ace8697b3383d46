/*
 * Notifications a component sends to its listener: updates, index changes, selections and actions,
 * each carrying the source object.
 */
package cn.com.albetor.j2me.awt;

public interface Callback {

	public void onUpdate(Object source);

	public void onIndexChange(Object source, int type);

	public void onSelect(Object source, int type, Object data);

	public void onAction(Object source, int type, Object text, Object entries, Object extra);
}
