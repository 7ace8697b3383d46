/*
 * Abstract alert base whose command handler ignores which command fired and returns to the canvas
 * through the static appHost, which must be set first.
 */
package cn.com.albetor.j2me.eric.loc;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class BaseAlert extends Alert implements CommandListener {
	public static cn.com.albetor.j2me.eric.node.RootNode appHost;

	public BaseAlert(String title) {
		super(title);
	}

	public void commandAction(Command c, Displayable d) {
		appHost.returnToCanvas();
	}

}
