/*
 * Builds a city guide page from raw image bytes, a caption, coordinates and label/command pairs.
 * The constructor decodes the picture and adds a map entry when a position is given. layout()
 * places an icon-and-caption panel above the text items inside contentSlider and grows the slider
 * when the content is taller. handleEvent scrolls the slider by gapSize within its bounds.
 * onCommand sends "seeLoc" to MapController with the stored coordinates and passes every other
 * command to handleCommand; setFocusedNode moves the focus highlight and keeps the scroll bar
 * offset in step with the slider.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.j2me.eric.draw.Icon;
import cn.com.albetor.j2me.eric.draw.ImageIcon;
import cn.com.albetor.j2me.eric.node.IconText;
import cn.com.albetor.j2me.eric.node.Node;
import cn.com.albetor.j2me.eric.node.StyledNode;
import cn.com.albetor.j2me.eric.utils.InputEvent;

import javax.microedition.lcdui.Image;

/**
 * 城市指南页面
 */
public final class CityGuideForm extends BasePage {

    /**
     * Stays null when no bytes were given or decoding threw, so the panel is built with a null
     * icon.
     */
    Icon image;
    String caption;
    int lng;
    int lat;
    /**
     * Label/command pairs, label at even index and command at the next odd index.
     */
    String menuItems[];

    public CityGuideForm(byte[] cityImage, String caption, int lng, int lat, String[] menuItems) {
        // The "浏览地图" entry is put in front only when both coordinates are positive, so an entry
        // without a position gets no map option.
        if (lng > 0 && lat > 0) {
            // Two extra slots hold the map label and its command; for example 4 entries become 6,
            // with the originals copied to indices 2 to 5.
            String[] items = new String[menuItems.length + 2];
            items[0] = "浏览地图";
            items[1] = "seeLoc";
            System.arraycopy(menuItems, 0, items, 2, menuItems.length);
            menuItems = items;
        }

        if (cityImage != null) {
            try {
                // Any decoding exception is caught and ignored, leaving image null so the page
                // still opens.
                Image img = Image.createImage(cityImage, 0, cityImage.length);
                image = new ImageIcon(img);
            } catch (Exception e) {
            }
        }

        // caption must be non-null because trim() is called on it.
        this.caption = caption.trim();
        this.lng = lng;
        this.lat = lat;
        this.menuItems = menuItems;
    }

    public final void layout() {
        super.layout();
        setLeftSoftKey("确 定");
        setRightSoftKey("菜 单");
        initLayout("城市指南");

        optionsMenu = createMenuList(new String[]{"返 回", "backForelet", "主菜单", "backMenu"});

        IconText panel = new IconText(caption, image);
        panel.getTextComponent().setWrapWidth(contentSlider.getWidth() - titleLabel.getHeight());
        panel.setGap(2);
        panel.setContentAlign(4);
        panel.setMargin(alignOrder);
        panel.setTextStyle(borderColor);
        panel.measure();
        contentSlider.addChild(panel);
        // The list starts 5 pixels below the caption panel.
        int bottom = 5 + panel.getHeight();

        StyledNode firstItem = null;
        StyledNode displayedItems[] = null;
        if (menuItems != null && menuItems.length > 0) {
            // Items come back placed from the top of the slider, so the loop below shifts each one
            // down by bottom to clear the panel.
            displayedItems = createTextItems(menuItems, contentSlider, 8);
            for (int i = 0; i < displayedItems.length; i++) {
                displayedItems[i].setPosition(displayedItems[i].getX(), displayedItems[i].getY() + bottom);
            }
            firstItem = displayedItems[0];
            // bottom ends up at the lower edge of the last item, or just below the caption when there
            // are no items.
            bottom = displayedItems[displayedItems.length - 1].getHeight() + displayedItems[displayedItems.length - 1].getY();
        }

        // The slider only ever grows here, giving the scroll keys a range when the content is
        // taller than the visible area.
        if (bottom > contentSlider.getHeight()) {
            contentSlider.setSize(contentSlider.getWidth(), bottom);
        }

        // 留出滚动条的宽度
        if (enableScrollBar() && displayedItems != null) {
            for (int i = 0; i < displayedItems.length; i++) {
                displayedItems[i].setSize(displayedItems[i].getWidth() - 10, displayedItems[i].getHeight());
            }
        }

        // firstItem is null when there are no items, which just clears the focus.
        setFocusedNode(firstItem);
    }

    public final void onCommand(Object result, String command) {
        if (command.equals("seeLoc")) {
            MapController.instance.requestMapGps(lng, lat);
        } else {
            handleCommand(result, command);
        }
    }

    public final void handleEvent(InputEvent event) {
        super.handleEvent(event);
        // While a dialog is open, keys reach only the base handler and the content does not
        // scroll.
        if (dialog != null) {
            return;
        }

        // Only type 11 events with key codes 2 to 16 are handled; code 4 moves the slider up, code
        // 2 moves it back down, and other codes do nothing.
        if (event.eventType == 11 && event.keyCode > 1 && event.keyCode <= 16) {
            if (contentSlider.getHeight() <= listPanel.getHeight()) {
                return;
            }
            if (event.keyCode == 4) {
                // diff is how far the slider's bottom hangs below listPanel, and the step is
                // gapSize capped at diff; e.g. Y 0, height 300, panel 200, gap 40 gives diff 100
                // and Y -40, and at Y -80 diff is 20 so Y becomes -100.
                int diff = contentSlider.getY() + contentSlider.getHeight() - listPanel.getHeight();
                if (diff > 0) {
                    if (diff - gapSize <= 0) {
                        contentSlider.setPosition(contentSlider.getX(), contentSlider.getY() - diff);
                    } else {
                        contentSlider.setPosition(contentSlider.getX(), contentSlider.getY() - gapSize);
                    }
                }
            } else if (event.keyCode == 2) {
                // A negative Y means the content is scrolled; the step back is gapSize but clamps
                // at 0, e.g. Y -30 with gap 40 goes to 0.
                int diff = contentSlider.getY();
                if (diff < 0) {
                    if (diff + gapSize >= 0) {
                        contentSlider.setPosition(contentSlider.getX(), 0);
                    } else {
                        contentSlider.setPosition(contentSlider.getX(), contentSlider.getY() + gapSize);
                    }
                }
            }
        }
    }

    public final void setFocusedNode(Node selectedItem) {
        // The old node loses its highlight before focusedNode is replaced, so at most one
        // StyledNode shows as focused.
        if (focusedNode != null) {
            if (focusedNode instanceof StyledNode) {
                ((StyledNode) focusedNode).setFocused(false);
            }
        }

        focusedNode = selectedItem;

        if (selectedItem != null) {
            if (selectedItem instanceof StyledNode) {
                ((StyledNode) selectedItem).setFocused(true);
            }
        }

        // The scroll bar offset follows the slider's Y, which handleEvent changes.
        if (scrollBar != null) {
            scrollBar.setOffset(contentSlider.getY());
        }
    }
}
