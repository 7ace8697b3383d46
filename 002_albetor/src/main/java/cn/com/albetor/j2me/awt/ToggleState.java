package cn.com.albetor.j2me.awt;

/**
 * Callback that swaps a ToggleView's background skin, and optionally its text colour, to match its
 * selected state; the view keeps its own icon.
 */
public final class ToggleState implements Callback {

	boolean activeState;
	Painter normalBackground;
	Painter selectedBackground;

	int normalTextColor;
	int selectedTextColor;
	boolean textColorsSet;

	public ToggleState(boolean activeState, Painter normal, Painter selected) {
		this.activeState = activeState;
		this.normalBackground = normal;
		this.selectedBackground = selected;
	}

	public final void setTextColors(int normal, int selected) {
		textColorsSet = true;
		normalTextColor = normal;
		selectedTextColor = selected;
	}

	public final void onUpdate(Object source) {
		ToggleView select = (ToggleView) source;
		select.setBackground(select.selected ? selectedBackground : normalBackground);
		// Colours apply only after setTextColors.
		if (textColorsSet) {
			select.setTextColor(select.selected ? selectedTextColor : normalTextColor);
		}
	}

	public final void onIndexChange(Object source, int type) {
	}

	public final void onSelect(Object source, int type, Object data) {
	}

	public final void onAction(Object source, int type, Object text, Object entries, Object extra) {
	}
}
