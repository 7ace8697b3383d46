/*
 * Acts as the root component filling the GameCanvas, holding one current Screen page plus seven
 * IconText overlays: a centred popup, a bottom bar, a side panel and four directional panels.
 * Building it stores it in canvas.scene, Screen.desktop and DialogForm.rootPanel, so later code
 * reaches it statically. Events passed to dispatchEvent have taps on visible panels mapped to key
 * codes and pointer coordinates shifted into page space, then go to the page. Page swaps, form
 * display and shutdown set canvas.paused around their work, and a scheduled task targeting "key"
 * drives key repeat through onEvent.
 */
package cn.com.albetor.j2me.awt;

import cn.com.albetor.ezmap.ui.CountdownPopup;

public final class DesktopPane extends Component implements EventListener {

	GameCanvas canvas;

	/**
	 * Starts as a CountdownPopup; showCenterPopup also copies its text into
	 * CountdownPopup.promptText.
	 */
	IconText centerPopup = new CountdownPopup();
	IconText bottomBar = new IconText();
	IconText sidePanel = new IconText();
	IconText upPanel = new IconText();
	IconText downPanel = new IconText();
	IconText leftPanel = new IconText();
	IconText rightPanel = new IconText();

	/**
	 * Main area size, parsed from the "mainSize" setting as "width,height", or copied from
	 * canvas.canvasWidth and canvas.canvasHeight when the setting is absent.
	 */
	int mainWidth;
	int mainHeight;

	Screen currentPage;
	/**
	 * While true, each key tick counts toward re-sending canvas.lastKey; releaseKey clears it, and
	 * the next tick resets keyRepeatCount to 0.
	 */
	boolean keyLatched;
	ScheduledTask keyRepeater;
	int keyRepeatCount;

	public DesktopPane(GameCanvas canvas) {
		this.canvas = canvas;
		canvas.scene = this;

		setSize(canvas.getWidth(), canvas.getHeight());

		// Only these three overlays are hidden here; the four directional panels keep the
		// visibility IconText gives them.
		centerPopup.setVisible(false);
		bottomBar.setVisible(false);
		sidePanel.setVisible(false);

		add(centerPopup);
		add(bottomBar);
		add(sidePanel);
		add(upPanel);
		add(downPanel);
		add(leftPanel);
		add(rightPanel);

		// Registers this pane as the shared static root, so only the most recently built
		// DesktopPane receives dialogs and desktop lookups.
		Screen.desktop = this;
		DialogForm.rootPanel = this;

		// For example "240,320" gives mainWidth 240 and mainHeight 320; if a number fails to
		// parse, the exception is swallowed and that field stays 0, while a width parsed before a
		// failing height is kept.
		String size = (String) GameCanvas.getSetting("mainSize");
		if (size == null) {
			mainWidth = canvas.canvasWidth;
			mainHeight = canvas.canvasHeight;
		} else {
			String[] sizeStr = StringUtil.split(size, ",");
			if (sizeStr.length != 2) {
				return;
			}
			try {
				mainWidth = Integer.parseInt(sizeStr[0]);
				mainHeight = Integer.parseInt(sizeStr[1]);
			} catch (Exception e) {
			}
		}

		// The scheduler delivers this task to onEvent, which ignores any task whose target is not
		// "key".
		keyRepeater = new ScheduledTask(this, "key", 250);
		canvas.scheduler.add(keyRepeater);
	}

	public final GameCanvas getCanvas() {
		return canvas;
	}

	public final IconText getCenterPopup() {
		return centerPopup;
	}

	public final IconText getBottomBar() {
		return bottomBar;
	}

	public final IconText getSidePanel() {
		return sidePanel;
	}

	public final IconText getUpPanel() {
		return upPanel;
	}

	public final IconText getDownPanel() {
		return downPanel;
	}

	public final IconText getLeftPanel() {
		return leftPanel;
	}

	public final IconText getRightPanel() {
		return rightPanel;
	}

	public final Screen getCurrentPage() {
		return currentPage;
	}

	public final Scheduler getScheduler() {
		return canvas.scheduler;
	}

	public final void showCenterPopup(Icon icon, String text) {
		centerPopup.setIcon(icon);
		centerPopup.setText(text);
		CountdownPopup.promptText = text;
		// Both null hides the popup; otherwise it is measured first so its new size is used to
		// centre it, e.g. a 100x40 popup on a 240x320 pane lands at (70, 140).
		if (icon == null && text == null) {
			centerPopup.setVisible(false);
		} else {
			centerPopup.measure();
			centerPopup.setPosition((width - centerPopup.getWidth()) / 2, (height - centerPopup.getHeight()) / 2);
			centerPopup.setVisible(true);
		}
	}

	public final void showBottomPopup(Icon icon, String text) {
		bottomBar.setIcon(icon);
		bottomBar.setText(text);
		if (icon == null && text == null) {
			bottomBar.setVisible(false);
		} else {
			// Anchors the bar's bottom-left corner to the page's left and bottom edges, or to x 0
			// and the pane's bottom with no page; the bar is not measured here, so its current
			// height is used.
			int refWidth = 0, refHeight = height;
			if (currentPage != null) {
				refWidth = currentPage.x;
				refHeight = currentPage.y + currentPage.height;
			}
			bottomBar.setPosition(refWidth, refHeight - bottomBar.height);
			bottomBar.setVisible(true);
		}
	}

	public final void showSidePopup(Icon icon, String text) {
		sidePanel.setIcon(icon);
		sidePanel.setText(text);
		if (icon == null && text == null) {
			sidePanel.setVisible(false);
		} else {
			// Anchors the panel's bottom-right corner to the page's bottom-right corner, or to the
			// pane's when no page is set.
			int refWidth = width, refHeight = height;
			if (currentPage != null) {
				refWidth = currentPage.x + currentPage.width;
				refHeight = currentPage.y + currentPage.height;
			}
			sidePanel.setPosition(refWidth - sidePanel.width, refHeight - sidePanel.height);
			sidePanel.setVisible(true);
		}
	}

	/**
	 * The old page is only detached, not disposed, and unlike replacePage no image-cache trimming
	 * or initLayout runs for the new page; a null page leaves the pane with no page.
	 */
	public final void pushPage(Screen page) {
		canvas.paused = true;

		if (currentPage != null) {
			remove(currentPage);
		}

		currentPage = page;
		System.gc();
		if (page != null) {
			add(page);
		}

		canvas.paused = false;
	}

	/**
	 * Disposes the old page, keeps only the images the new page's getImageKeys lists, and runs
	 * initLayout before the page is added.
	 */
	public final void replacePage(Screen page) {
		canvas.paused = true;

		if (currentPage != null) {
			currentPage.dispose();
		}
		currentPage = page;
		// Trims the image cache to the keys the new page lists (none without a page), before the
		// old images are dropped by the collector.
		Screen.imageLoader.retainKeys(page == null ? null : page.getImageKeys());
		System.gc();
		if (page != null) {
			page.initLayout();
			add(page);
		}

		canvas.paused = false;
	}

	/**
	 * Leaves canvas.paused set while the form is on screen; restoreCanvas shows the canvas again
	 * and clears it, so the two calls go in pairs.
	 */
	public final void showForm(DialogForm form) {
		canvas.paused = true;
		form.onOpen();
		canvas.display.setCurrent(form);
	}

	public final void restoreCanvas() {
		canvas.display.getCurrent();
		canvas.display.setCurrent(canvas);
		canvas.paused = false;
	}

	public final void setBusy(boolean b) {
		canvas.paused = b;
	}

	public final boolean isBusy() {
		return canvas.paused;
	}

	public final void setKeyEnabled(boolean b) {
		canvas.inputEnabled = b;
	}

	public final boolean isKeyEnabled() {
		return canvas.inputEnabled;
	}

	/**
	 * Clears running and sets paused before notifyDestroyed, so the canvas flags show the stop
	 * before the MIDlet is destroyed.
	 */
	public final void quit() {
		canvas.running = false;
		canvas.paused = true;
		canvas.midlet.notifyDestroyed();
	}

	public final void dispatchEvent(InputEvent evt) {
		// a tap on one of the visible panels is turned into the matching key press
		if (evt.eventType == 21) {
			// Every panel is tested and each hit overwrites keyCode, so where panels overlap the
			// last one tested wins: a tap inside both the bottom bar and the right panel becomes
			// key code 16.
			if (bottomBar.isVisible() && bottomBar.containsPoint(evt.x - bottomBar.x, evt.y - bottomBar.y)) {
				evt.eventType = 11;
				evt.keyCode = 32;
			}
			if (sidePanel.isVisible() && sidePanel.containsPoint(evt.x - sidePanel.x, evt.y - sidePanel.y)) {
				evt.eventType = 11;
				evt.keyCode = 64;
			}
			if (upPanel.isVisible() && upPanel.containsPoint(evt.x - upPanel.x, evt.y - upPanel.y)) {
				evt.eventType = 11;
				evt.keyCode = 2;
			}
			if (downPanel.isVisible() && downPanel.containsPoint(evt.x - downPanel.x, evt.y - downPanel.y)) {
				evt.eventType = 11;
				evt.keyCode = 4;
			}
			if (leftPanel.isVisible() && leftPanel.containsPoint(evt.x - leftPanel.x, evt.y - leftPanel.y)) {
				evt.eventType = 11;
				evt.keyCode = 8;
			}
			if (rightPanel.isVisible() && rightPanel.containsPoint(evt.x - rightPanel.x, evt.y - rightPanel.y)) {
				evt.eventType = 11;
				evt.keyCode = 16;
			}
		}

		// Moves events of type 21 or above into page coordinates; a tap already turned into type
		// 11 above is not shifted. E.g. a tap at (50, 80) on a page at (0, 20) reaches the page as
		// (50, 60).
		if (evt.eventType >= 21 && currentPage != null) {
			evt.x -= currentPage.x;
			evt.y -= currentPage.y;
		}

		// Key codes 32 and 1 are dropped while the bottom bar is hidden, and 64 while the side
		// panel is hidden, so those keys reach the page only when their panel shows.
		if ((evt.keyCode == 32 || evt.keyCode == 1) && !bottomBar.isVisible()) {
			return;
		} else if (evt.keyCode == 64 && !sidePanel.isVisible()) {
			return;
		}

		if (currentPage != null) {
			currentPage.onKeyEvent(evt);
		}
	}

	public final void releaseKey() {
		keyLatched = false;
	}

	/**
	 * Each latched tick raises the count 0, 1, 2, 3...; canvas.lastKey is re-sent only when the
	 * count is already above 2, so the first repeat comes on the fourth latched tick. While input
	 * is disabled or the canvas is paused, ticks neither raise nor reset the count.
	 */
	public final void onEvent(ScheduledTask task) {
		if (!task.getTarget().equals("key")) {
			return;
		}

		if (!canvas.inputEnabled || canvas.paused) {
			return;
		}

		if (keyLatched) {
			if (keyRepeatCount > 2) {
				canvas.keyPressed(canvas.lastKey);
			}
			keyRepeatCount++;
		} else {
			keyRepeatCount = 0;
		}
	}
}
