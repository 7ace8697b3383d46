/*
 * Abstract form base that adds at most one OK and one cancel command and routes their events to
 * the subclass's commandAction. A static appHost shared by all forms supplies the display for
 * modal alerts. init is an empty hook for subclasses.
 */
package cn.com.albetor.j2me.eric.loc;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

public abstract class BaseForm extends Form implements CommandListener {
	public static cn.com.albetor.j2me.eric.node.RootNode appHost;
	public Command ok, back;

	public BaseForm(String title) {
		super(title);
	}

	public void init() {
	}

	public final void clearCommands() {
		if (ok != null) {
			removeCommand(ok);
		}
		if (back != null) {
			removeCommand(back);
		}
		ok = null;
		back = null;
	}

	/**
	 * A null label skips that command. Call clearCommands before relabelling, because the old
	 * Command objects are not removed here and would stay on the form.
	 */
	public final void setCommands(String okString, String backString) {
		if (okString != null) {
			ok = new Command(okString, Command.OK, 1);
			addCommand(ok);
		}
		if (backString != null) {
			back = new Command(backString, Command.CANCEL, 1);
			addCommand(back);
		}
		setCommandListener(this);
	}

	public static void showAlert(String title, String text) {
		Alert alert = new Alert(title);
		alert.setString(text);
		alert.setTimeout(Alert.FOREVER);
		// Fails unless appHost was assigned before the first alert; Alert.FOREVER keeps it up until
		// dismissed.
		appHost.getCanvas().getDisplay().setCurrent(alert);
	}

}
