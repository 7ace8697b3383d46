/*
 * A page component that loads icons through the shared image cache, centres itself in the shared
 * desktop, and turns input events into focus changes and onCommand calls. While a popup menu is
 * shown, key and pointer input moves or fires the popup's selection instead of the page focus. The
 * static desktop and imageLoader must be set before layout, loading or event handling runs.
 * Subclasses receive commands by overriding onCommand.
 */
package cn.com.albetor.j2me.awt;

import javax.microedition.lcdui.Image;

public class Screen
        extends Component {
    public static DesktopPane desktop;
    public static ImageCache imageLoader;
    protected Menu popup;
    protected Component focused;

    /**
     * A missing image yields an empty Icon, so callers always get an object to lay out.
     */
    public static Icon loadIcon(String resName) {
        Image img = imageLoader.getImage(resName);
        if (img == null) {
            return new Icon();
        }
        return new ImageComponent(img);
    }

    public static Icon loadSprite(String resName, int x, int y, int width, int height) {
        Image img = imageLoader.getImage(resName);
        if (img == null) {
            return new Icon();
        }
        return new ImageNode(img, x, y, width, height);
    }

    /**
     * Frames are cut from one row moving right from x; with x 0 and frameWidth 16, frame 2 starts
     * at 32.
     */
    public static AnimatedIcon loadSpriteSheet(String resName, int x, int y, int frameWidth, int frameHeight, int frameCount, int interval) {
        Image img = imageLoader.getImage(resName);
        if (img == null) {
            return new AnimatedIcon();
        }
        ImageNode[] frames = new ImageNode[frameCount];
        int i = 0;
        while (i < frames.length) {
            frames[i] = new ImageNode(img, i * frameWidth + x, y, frameWidth, frameHeight);
            ++i;
        }
        return new AnimatedIcon(frames, interval);
    }

    /**
     * The screen is centred in the desktop's full area using the desktop's main size.
     */
    public void initLayout() {
        this.setSize(desktop.mainWidth, desktop.mainHeight);
        this.setPosition((desktop.width - desktop.mainWidth) / 2, (desktop.height - desktop.mainHeight) / 2);
        this.setComparator(DepthComparator.getInstance());
    }

    public String[] getImageKeys() {
        return null;
    }

    /**
     * Inactive events are ignored. For event type 11, key codes 2 to 16 move the selection or
     * focus, 1 and 32 fire it, and 64 sends softRightKey; event type 21 picks the component under
     * evt.x and evt.y.
     */
    public void onKeyEvent(InputEvent evt) {
        if (!evt.active) {
            return;
        }
        if (evt.eventType == 11 && evt.keyCode > 1 && evt.keyCode <= 16) {
            if (this.popup != null) {
                Component comp = UiUtils.findNearestComponent(this.popup.items, this.popup.selected, evt.keyCode);
                if (comp instanceof ToggleView) {
                    this.popup.setSelected((ToggleView) comp);
                }
            } else if (this.focused == null) {
                // With no focus yet, the first move focuses the component found from a null start
                // instead of moving from one.
                this.setFocused(UiUtils.findNextComponent(this, null));
            } else {
                this.setFocused(UiUtils.findNearestComponent(this, this.focused, evt.keyCode));
            }
        } else if (evt.eventType == 11 && (evt.keyCode == 1 || evt.keyCode == 32)) {
            if (this.popup != null) {
                // desktop.releaseKey is called before every command dispatch in this method.
                desktop.releaseKey();
                this.onCommand(this.popup.selected, this.popup.selected.commandName);
            } else if (this.focused != null) {
                desktop.releaseKey();
                this.onCommand(this.focused, this.focused.commandName);
            }
        } else if (evt.eventType == 11 && evt.keyCode == 64) {
            desktop.releaseKey();
            this.onCommand(this, "softRightKey");
        }
        if (evt.eventType == 21) {
            if (this.popup != null) {
                // The event point is made relative to the popup by subtracting the popup's
                // position.
                Component pickComp = UiUtils.findComponentAt(this.popup, evt.x - this.popup.x, evt.y - this.popup.y, true);
                if (pickComp == null) {
                    return;
                }
                // The first tap on an item selects it and a tap on the already selected item fires
                // its command; the page below behaves the same with focus.
                if (pickComp != this.popup.selected) {
                    if (pickComp instanceof ToggleView) {
                        this.popup.setSelected((ToggleView) pickComp);
                    }
                } else {
                    desktop.releaseKey();
                    this.onCommand(this.popup.selected, this.popup.selected.commandName);
                }
            } else {
                Component pickComp = UiUtils.findComponentAt(this, evt.x, evt.y, true);
                if (pickComp == null) {
                    return;
                }
                if (pickComp == this.focused) {
                    desktop.releaseKey();
                    this.onCommand(this.focused, this.focused.commandName);
                } else {
                    this.setFocused(pickComp);
                }
            }
        }
    }

    public void onCommand(Object source, String command) {
    }

    /**
     * Any previous popup is hidden first, and null only hides it. Position 2 puts the menu
     * bottom-right above the side panel, 1 centres it over the area above the bottom bar, 0 puts
     * it bottom-left above the bottom bar, and other values keep its current position.
     */
    public void showPopup(Menu menu, int position) {
        if (this.popup != null) {
            this.popup.setVisible(false);
        }
        this.popup = menu;
        if (menu == null) {
            return;
        }
        this.popup.layoutItems();
        if (position == 2) {
            this.popup.setPosition(this.width - this.popup.width, this.height - desktop.sidePanel.height - this.popup.height);
        } else if (position == 1) {
            this.popup.setPosition((this.width - this.popup.width) / 2, (this.height - desktop.bottomBar.height - this.popup.height) / 2);
        } else if (position == 0) {
            this.popup.setPosition(0, this.height - desktop.bottomBar.height - this.popup.height);
        }
        this.popup.setVisible(true);
        // The shown menu lies above the page's panels, also when it is added after them.
        this.popup.setDepth(0xffff);
        // A menu shown again is already a child, so it is only added the first time.
        if (this.popup.getParent() == null) {
            this.add(this.popup);
        }
    }

    /**
     * Selection follows focus only for ToggleView components; any other component is stored as
     * focused without a selected flag.
     */
    public void setFocused(Component comp) {
        if (this.focused != null && this.focused instanceof ToggleView) {
            ((ToggleView) this.focused).setSelected(false);
        }
        this.focused = comp;
        if (comp != null && comp instanceof ToggleView) {
            ((ToggleView) comp).setSelected(true);
        }
    }
}
