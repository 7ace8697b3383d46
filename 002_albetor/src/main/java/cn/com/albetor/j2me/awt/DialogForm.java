/*
 * LCDUI Form base for dialogs opened by DesktopPane.showForm, which calls onOpen before showing
 * it; subclasses override onOpen and commandAction.
 */
package cn.com.albetor.j2me.awt;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class DialogForm extends Form implements CommandListener {

	/**
	 * Set by the DesktopPane constructor; showAlert needs it non-null.
	 */
	public static DesktopPane rootPanel;

	public Command okCommand;
	public Command cancelCommand;

	public DialogForm(String title) {
		super(title);
	}

	public void onOpen() {
	}

	public void commandAction(Command c, Displayable disp) {

	}

	/**
	 * Each non-null label adds an OK or CANCEL command at priority 1; the listener is set even
	 * when both labels are null.
	 */
	public final void setCommands(String ok, String cancel) {
		if (ok != null) {
			okCommand = new Command(ok, Command.OK, 1);
			addCommand(okCommand);
		}
		if (cancel != null) {
			cancelCommand = new Command(cancel, Command.CANCEL, 1);
			addCommand(cancelCommand);
		}
		setCommandListener(this);
	}

	public static void showAlert(String title, String msg) {
		Alert alert = new Alert(title);
		alert.setString(msg);
		alert.setTimeout(Alert.FOREVER);
		rootPanel.getCanvas().display.setCurrent(alert);
	}
}
