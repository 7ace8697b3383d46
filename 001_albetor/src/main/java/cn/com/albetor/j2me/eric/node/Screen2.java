package cn.com.albetor.j2me.eric.node;

import cn.com.albetor.j2me.eric.draw.ClippedImageIcon;
import cn.com.albetor.j2me.eric.draw.FrameAnimation;
import cn.com.albetor.j2me.eric.draw.Icon;
import cn.com.albetor.j2me.eric.utils.InputEvent;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;
import cn.com.albetor.j2me.eric.utils.ImageCache;
import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.NodeOrderComparator;

import javax.microedition.lcdui.Image;

/**
 * Base screen sized to the root node's main area. Key and touch events move the focus or selection
 * and end in onCommand.
 */
public abstract class Screen2 extends Node {

    /**
     * shared root node instance
     */
    public static RootNode        app;

    /**
     * loads the images used by createSprite() and createAnimation()
     */
    public static ImageCache      imageLoader;

    protected SelectorNode        dialog;

    protected Node                focusedNode;

    public boolean                leftRightByOrder;

    /**
     * creates an icon from a region of an image, or an empty icon if the image cannot be loaded
     */
    public static Icon createSprite(String file, int x, int y, int w, int h) {
        Image image = imageLoader.loadImage(file);
        if (image == null) {
            return new Icon();
        }
        return new ClippedImageIcon(image, x, y, w, h);
    }

    /**
     * load a sprite animation, frames are arranged horizontally
     */
    public static FrameAnimation createAnimation(String file, int x, int y, int w, int h, int count,
            int interval) {
        Image image = imageLoader.loadImage(file);
        if (image == null) {
            return new FrameAnimation();
        }

        ClippedImageIcon[] sprites = new ClippedImageIcon[count];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new ClippedImageIcon(image, i * w + x, y, w, h);
        }

        return new FrameAnimation(sprites, interval);
    }

    /**
     * sizes this screen to the main area and centres it in the root node.
     */
    public void layout() {
        setSize(app.mainWidth, app.mainHeight);
        setPosition((app.width - app.mainWidth) / 2, (app.height - app.mainHeight) / 2);
        setChildOrder(NodeOrderComparator.getInstance());
    }

    /**
     * @return the menu items of this screen, none by default.
     */
    public String[] getMenuItems() {
        return null;
    }

    /**
     * Focus moves use dialog.selected while a dialog is shown and focusedNode otherwise. Touch
     * coordinates come in e.x and e.y.
     */
    public void handleEvent(InputEvent e) {
        if (!e.active) {
            return;
        }

        // The key branches and the touch branch are separate ifs, not an else chain, so one event
        // can reach both when DeviceUtils.touchEnabled is set.
        if (e.eventType == 11 && e.keyCode > 1 && e.keyCode <= 16) {
            // keys moving the focus
            if (dialog != null) {
                // Inside a dialog only StyledNode targets can become the selection. A null or
                // plain Node result leaves the selection unchanged.
                Node next = NodeLayout.nearestNode(dialog.container, dialog.selected, e.keyCode,
                    leftRightByOrder);
                if (next != null && next instanceof StyledNode) {
                    dialog.setSelected((StyledNode) next);
                }
            } else {
                // With no current focus the first node from nextNode is taken, so the first key
                // press focuses something rather than doing nothing.
                Node next = focusedNode == null ? NodeLayout.nextNode(this, null)
                                               : NodeLayout.nearestNode(this, focusedNode, e.keyCode,
                                                   leftRightByOrder);
                setFocusedNode(next);
            }
        } else if (e.eventType == 11 && (e.keyCode == 1 || e.keyCode == 32)) {
            // keys triggering the selected or focused node
            if (dialog != null) {
                // keyHeld is cleared before the command runs, so a handler that opens a dialog or
                // changes the screen does not see the key as still held.
                app.keyHeld = false;
                // This assumes a shown dialog always has a selected node, since
                // dialog.selected.commandName is read without a null check.
                onCommand(dialog.selected, dialog.selected.commandName);
            } else if (focusedNode != null) {
                app.keyHeld = false;
                onCommand(focusedNode, focusedNode.commandName);
            }
        } else if (e.eventType == 11 && e.keyCode == 64) {
            app.keyHeld = false;
            // "softRightKey" comes with this screen as source and is sent even while a dialog is
            // shown.
            onCommand(this, "softRightKey");
        }

        // touch event
        if (DeviceUtils.touchEnabled && e.eventType == 21) {
            Node hit = null;
            if (dialog != null) {
                // The touch point is made relative to the dialog, because hitTest on the dialog
                // works in the dialog's own coordinates.
                hit = NodeLayout.hitTest(dialog, e.x - dialog.x, e.y - dialog.y, true);
                if (hit == null) {
                    return;
                }
                // The first tap on an item only selects it, and a second tap on the same item
                // triggers its command.
                if (hit == dialog.selected) {
                    app.keyHeld = false;
                    onCommand(dialog.selected, dialog.selected.commandName);
                } else {
                    if (hit instanceof StyledNode) {
                        dialog.setSelected((StyledNode) hit);
                    }
                    return;
                }
            } else {
                // A miss leaves the focus as it was. The first tap focuses a node and tapping the
                // focused node again triggers it.
                hit = NodeLayout.hitTest(this, e.x, e.y, true);
                if (hit == null) {
                    return;
                }
                if (hit == focusedNode) {
                    app.keyHeld = false;
                    onCommand(focusedNode, focusedNode.commandName);
                } else {
                    setFocusedNode(hit);
                }
            }
        }
    }

    /**
     * called when a command is triggered.
     * 
     * @param source the node that triggered the command, or this screen
     * @param command the command of the source node, or "softRightKey"
     */
    public void onCommand(Object source, String command) {
    }

    public void onInput(InputEvent e) {
    }

    public void onEnter() {
    }

    /**
     * Only one dialog is shown at a time. The previous one is hidden but stays a child, so it can
     * be shown again without being added twice.
     */
    public void showDialog(SelectorNode d, int align) {
        if (dialog != null) {
            dialog.setVisible(false);
        }
        if (d == null) {
            dialog = null;
            return;
        }

        dialog = d;
        // The dialog is measured first so its width and height are current for the placement
        // below.
        dialog.layout();
        // 2: bottom right, 1: centre, 0: bottom left
        if (align == 2) {
            // The dialog is placed above the soft key bar. With height 320, key height 30 and
            // dialog 100, y = 190. Other align values keep the dialog's current position.
            d.setPosition(this.width - d.width, this.height - app.rightSoftKey.height - d.height);
        } else if (align == 1) {
            d.setPosition((this.width - d.width) / 2,
                (this.height - app.leftSoftKey.height - d.height) / 2);
        } else if (align == 0) {
            d.setPosition(0, this.height - app.leftSoftKey.height - d.height);
        }
        d.setVisible(true);

        // Adding only when there is no parent stops a dialog that is shown again from being added
        // twice.
        if (d.getParent() == null) {
            addChild(d);
        }
    }

    /**
     * Only StyledNode instances show the focus state. Any other node can still hold the focus
     * without being drawn as focused. Null clears the focus.
     */
    public void setFocusedNode(Node next) {
        if (focusedNode != null && focusedNode instanceof StyledNode) {
            ((StyledNode) focusedNode).setFocused(false);
        }
        focusedNode = next;
        if (focusedNode != null && focusedNode instanceof StyledNode) {
            ((StyledNode) focusedNode).setFocused(true);
        }
    }

}
