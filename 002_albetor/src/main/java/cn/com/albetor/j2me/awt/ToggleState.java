package cn.com.albetor.j2me.awt;

/**
 * Callback that swaps a ToggleView's background skin, and optionally its text colour, to match its
 * selected state; the view keeps its own icon.
 */
public final class ToggleState implements Callback {

	boolean activeState;
	Painter stateOn;
	Painter stateOff;

	int firstValue;
	int secondValue;
	boolean valuesSet;

	public ToggleState(boolean activeState, Painter on, Painter off) {
		this.activeState = activeState;
		this.stateOn = on;
		this.stateOff = off;
	}

	public final void setValues(int first, int second) {
		valuesSet = true;
		firstValue = first;
		secondValue = second;
	}

	public final void onUpdate(Object source) {
		ToggleView select = (ToggleView) source;
		select.setBackground(select.selected ? stateOff : stateOn);
		// Values apply only after setValues; selected maps to second, unselected to first.
		if (valuesSet) {
			select.setTextColor(select.selected ? secondValue : firstValue);
		}
	}

	public final void onIndexChange(Object obj, int code) {
	}

	public final void onSelect(Object obj, int code, Object obj2) {
	}

	public final void onAction(Object obj, int code, Object obj2, Object obj3, Object obj4) {
	}
}
