package cn.com.albetor.j2me.eric.loc;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public abstract class BaseTextBox extends TextBox
	implements CommandListener {
	public static cn.com.albetor.j2me.eric.node.RootNode appHost;
	public Command ok, back;

	public BaseTextBox(String title) {
		// Starts empty with room for at most 512 characters of any kind of input.
		super(title, "", 512, TextField.ANY);
	}

	public void init() {
	}

	/** MIDP empties the box for null; MicroEmulator 2.0.4's TextField throws on it. */
	public void setString(String text) {
		super.setString(text == null ? "" : text);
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
	 * A null label skips that command, so ok or back stays as it was; the listener is set even
	 * when both are null.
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
		// Needs the static appHost to be set first; the alert stays up until the user dismisses it.
		appHost.getCanvas().getDisplay().setCurrent(alert);
	}

}
