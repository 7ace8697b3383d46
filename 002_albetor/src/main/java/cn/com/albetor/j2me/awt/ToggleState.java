package cn.com.albetor.j2me.awt;

/**
 * Callback that swaps a ToggleView's icon, and optionally its value, to match its selected state.
 */
public final class ToggleState implements Callback {

	boolean activeState;
	Icon stateOn;
	Icon stateOff;

	int firstValue;
	int secondValue;
	boolean valuesSet;

	public ToggleState(boolean activeState, Icon on, Icon off) {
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
		if (activeState) {
			// Active toggles replace the icon itself; others change only the icon being shown.
			select.setIcon(select.selected ? stateOff : stateOn);
		} else {
			select.setDisplayedIcon(select.selected ? stateOff : stateOn);
		}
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
