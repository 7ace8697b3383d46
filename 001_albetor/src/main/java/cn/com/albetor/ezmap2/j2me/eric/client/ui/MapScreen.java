/*
 * Shows the downloaded map as a panel the user can move around in, with a cursor, marker nodes,
 * zoom buttons and a scale bar. It turns key and pointer input into cursor moves, zooms, new-map
 * requests and menu commands. layout() must run first, because it builds the cursor, point layer,
 * scale bar and menus that the other methods read, then centres the cursor and schedules a
 * TimedEvent. Each onExpired tick counts idle ticks in tickCount, which input and several commands
 * reset, to show and later hide a callout bubble over a marker. Map state is read and changed only
 * through the shared MapController.instance, and onCommand(int) with id 11012 reloads the title,
 * scale bar, cursor and markers from it.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.ezmap2.j2me.eric.client.core.MessageSender;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.DistanceLabel;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.MapPoint;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.MapView;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.node.EmailSendForm;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.node.PhoneInputForm;
import cn.com.albetor.j2me.eric.draw.Drawable;
import cn.com.albetor.j2me.eric.draw.Icon;
import cn.com.albetor.j2me.eric.draw.TextLabel;
import cn.com.albetor.j2me.eric.node.CalloutNode;
import cn.com.albetor.j2me.eric.node.IconText;
import cn.com.albetor.j2me.eric.node.Node;
import cn.com.albetor.j2me.eric.node.SelectorNode;
import cn.com.albetor.j2me.eric.node.StyledNode;
import cn.com.albetor.j2me.eric.time.TimedEvent;
import cn.com.albetor.j2me.eric.time.TimerListener;
import cn.com.albetor.j2me.eric.utils.InputEvent;
import cn.com.albetor.j2me.eric.utils.LookupTable;
import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.NodeOrderComparator;
import cn.com.albetor.j2me.eric.utils.Sorter;
import cn.com.albetor.j2me.eric.utils.StringUtil;

/**
 * Reads and writes dialog, focusedNode, optionsMenu, listPanel, contentPanel, contentSlider and
 * titleLabel, which are not declared in this class, and is its own TimerListener for the timer it
 * schedules.
 */
public final class MapScreen extends BasePage implements TimerListener
{
	/**
	 * The cursor's tip is its bottom-centre, (x + width/2, y + height). That tip is the map point
	 * passed to setTouchPoint and used for every distance and direction test.
	 */
	StyledNode	cursor;
	/**
	 * Created on the first tick that finds labels and reused after that; it stays null until then,
	 * so every use checks for null first.
	 */
	CalloutNode	bubble;
	TimedEvent	timer;
	/**
	 * Idle timer ticks since the last input. handleEvent, "near" and "myaround" reset it to 0, and
	 * "seeMapPoint:" sets it to 1 so the bubble appears on the very next tick.
	 */
	int			tickCount;
	/**
	 * Holds one node per marker, in reverse marker order: pointNodes[0] is the last entry of
	 * getMarkerArray().
	 */
	Node[]		pointNodes;

	// layer holding the map point markers
	Node		pointLayer;
	// scale bar
	DistanceLabel	scaleBar;
	/**
	 * Wraps scaleBar so it can be measured and placed in listPanel.
	 */
	IconText	scaleBarNode;
	/**
	 * Opened as a dialog by the cursor's "move" command. Its entries carry the same commands as
	 * the shortcut keys in handleEvent.
	 */
	SelectorNode	mapMenu;

	/**
	 * Zoom buttons live in listPanel, not on the map, so pointer presses are hit-tested against
	 * them by hand in handleEvent.
	 */
	StyledNode	zoomInNode;
	StyledNode	zoomOutNode;

	/**
	 * Projects the map centre into buffer pixels, then shifts left by half the cursor width and up
	 * by its full height so the tip lands on the centre. Example: centre at (120,160) and a cursor
	 * of 11x24 gives (115,136), since 11/2 is 5.
	 */
	private void centerOnPosition()
	{
	  int cx = MapView.projectX(MapController.instance.map.getCenterX());
	  int cy = MapView.projectY(MapController.instance.map.getCenterY());
	  moveCursorTo(cx - cursor.getWidth() / 2, cy - cursor.getHeight());
	}

	/**
	 * Returns early when the position is unchanged, so repeated calls do not refocus the cursor or
	 * resend the touch point. Otherwise it moves and focuses the cursor, reports the tip to the
	 * map and scrolls the parent to keep it visible.
	 */
	private void moveCursorTo(int x, int y)
	{
		if (x == cursor.getX() && y == cursor.getY())
			return;

		cursor.setPosition(x, y);
		setFocusedNode(cursor);

		// update
		MapController.instance.map.setTouchPoint(x + cursor.getWidth() / 2, y + cursor.getHeight());
		NodeLayout.keepInView(cursor.getParent(), cursor.getX() - cursor.getWidth() / 2, cursor.getY()
				- cursor.getHeight() / 2);

	}

	private void rebuildPointNodes()
	{
		// Clears the old markers first, so each call rebuilds the layer from the current marker
		// array instead of adding to it.
		pointLayer.removeAllChildren();

		MapPoint[] points = MapController.instance.map.getMarkerArray();

		pointNodes = new Node[points.length];
		int j = pointNodes.length - 1;
		int i;

		// i runs forward while j runs backward, filling the nodes in reverse marker order.
		for (i = 0; i < pointNodes.length; i++, j--)
		{
			pointNodes[i] = new Node();
			pointNodes[i].setName(points[j].label);

			int offsetX = 0;
			int offsetY = 0;
			Icon icon = MapView.iconFor(points[j].label);

			// offsetX and offsetY are still 0 here, so this is posX - 3, which centres the 6x6
			// default marker on the point.
			offsetX = points[j].getPosX() - 3 - offsetX;
			offsetY = points[j].getPosY() - 3 - offsetY;

			if (icon != null)
			{
				// With an icon the -3 is undone and half the icon size is taken off instead,
				// centring the icon. Example: posX 50 and an icon 16 wide give 47, then 47 + 3 - 8
				// = 42.
				offsetX = offsetX + 3 - (icon.getWidth() / 2);
				offsetY = offsetY + 3 - (icon.getHeight() / 2);
			}

			pointNodes[i].setPosition(offsetX, offsetY);

			if (icon != null)
			{
				pointNodes[i].setBackground(icon);
				pointNodes[i].setSize(icon.getWidth(), icon.getHeight());
			}
			else
			{
				// Without an icon the MapPoint itself is drawn as the node background at 6x6.
				pointNodes[i].setBackground(points[j]);
				pointNodes[i].setSize(6, 6);
			}
		}

		pointLayer.addChildren(pointNodes);
	}

	public final void layout()
	{
		// label the menus
	    super.layout();
		setLeftSoftKey("\u64cd \u4f5c");
		setRightSoftKey("\u83dc \u5355");
		// The title is "city,province". backOK later splits it on the comma to detect a city
		// change, so neither part should contain a comma.
		initLayout(MapController.instance.getStore().getCity()+","+MapController.instance.getStore().getProvince());
		// createMenuList takes pairs of entries: a label followed by the command it sends.
		optionsMenu = createMenuList(new String[] { "\u4f4d\u7f6e\u77ed\u4fe1"/*"Send Position"*/, "sms", "Email\u5730\u56fe"/*"Email Map"*/, "emailMap", "\u67e5\u5468\u8fb9"/*"Search Nearby Places"*/, "findAround", "\u53d8\u66f4\u57ce\u5e02"/*"Change City"*/, "changeCity",
				"\u67e5\u627e\u5730\u540d"/*"Search By Place Name"*/, "findWhere", "\u5e2e \u52a9"/*"Help"*/, "help", "\u4e3b\u83dc\u5355"/*"Main Menu"*/, "backMenu" });

			mapMenu = createMenuList(new String[] { "\u653e\u5927\u5730\u56fe(*)"/*"Zoom In(*)"*/, "zoomIn", "\u7f29\u5c0f\u5730\u56fe(#)"/*"Zoom Out(#)"*/, "zoomOut", "\u8be6\u7ec6\u4fe1\u606f(0)"/*"Detail Info(0)"*/, "detail",
				"\u6211\u5728\u4ec0\u4e48\u5730\u65b9(7)"/*"What's Nearest(7)"*/, "near", "\u6211\u5468\u56f4\u6709\u4ec0\u4e48(9)"/*"What's Nearby(9)"*/, "myaround" });
		// build children
		listPanel.setPosition(0, 0);
		listPanel.setSize(contentPanel.getWidth(), contentPanel.getHeight());
		listPanel.setChildOrder(NodeOrderComparator.getInstance());

		int w, h;
		w = MapController.instance.map.getBufferWidth();
		h = MapController.instance.map.getBufferHeight();
		
		contentSlider.setSize(w, h);
		// Centres the map buffer in contentPanel. A buffer wider than the panel gets a negative
		// offset; for example, panel width 240 and buffer width 320 give x = 120 - 160 = -40.
		contentSlider.setPosition((contentPanel.getWidth()/2) -(w/2), (contentPanel.getHeight()/2) -(h/2));

		// add map view into contentSlider
		contentSlider.setBackground(MapController.instance.map);
		
		contentSlider.setChildOrder(NodeOrderComparator.getInstance());

		// create the map points layer
		pointLayer = new Node();
		pointLayer.setSize(contentSlider.getWidth(), contentSlider.getHeight());
		contentSlider.addChild(pointLayer);

		// Both buttons cut 20x12 frames from the "/zoom" image, rows 0 and 12, but take a 40x40
		// touch area. Z 255 puts them above the scale bar's 100.
		zoomInNode = new StyledNode(createSprite("/zoom", 0, 0, 20, 12));
		zoomInNode.setIndex(1);
		zoomInNode.setSize(40, 40);
		zoomInNode.setPosition(0, 0);
		zoomInNode.setZ(255);
		zoomInNode.setCommand("zoomIn");
		zoomInNode.setEnabled(false);
		listPanel.addChild(zoomInNode);
		

		zoomOutNode = new StyledNode(createSprite("/zoom", 0, 12, 20, 12));
		zoomOutNode.setIndex(1);
		zoomOutNode.setSize(40, 40);
		// Placed flush with the right edge at getWidth() - 40, mirroring the zoom-in button at the
		// left.
		zoomOutNode.setPosition(getWidth()-40, 0);
		zoomOutNode.setZ(255);
		zoomOutNode.setCommand("zoomOut");
		zoomOutNode.setEnabled(false);
		listPanel.addChild(zoomOutNode);
		

		// create the cursor
		cursor = new StyledNode();
		cursor.setCommand("move");
		// Size 11x24 sets the tip offsets used everywhere; z 1000 keeps the cursor above the point
		// layer.
		cursor.setSize(11, 24);
		cursor.setZ(1000);
		contentSlider.addChild(cursor);
		cursor.setBackground(personIcon);

		// make the scale bar
		scaleBar = new DistanceLabel();
		// The bar spans a third of the panel width, and formatDistance turns that many pixels at
		// the current zoom into its label text.
		scaleBar.setWidth(contentPanel.getWidth() / 3);
		scaleBar.setHeight(TextLabel.defaultFont.getHeight() + 10);
		scaleBar.setText(DistanceLabel.formatDistance(scaleBar.getWidth(), MapController.instance.map.getZoomMeters()));
		scaleBarNode = new IconText(scaleBar);
		scaleBarNode.measure();
		// Bottom-right corner of listPanel, 2 pixels in from the right. measure() above must run
		// first so getWidth and getHeight are set.
		scaleBarNode.setPosition(listPanel.getWidth() - scaleBarNode.getWidth() - 2, listPanel.getHeight()
				- scaleBarNode.getHeight());
		scaleBarNode.setZ(100);
		listPanel.addChild(scaleBarNode);
		listPanel.setChildOrder(NodeOrderComparator.getInstance());

		// move the cursor to the position
		centerOnPosition();

		// add in the points
		rebuildPointNodes();

		// begin timer
		timer = new TimedEvent(this, "showInfo", 1000);
		app.getScheduler().schedule(timer);
	}

	public final void handleEvent(InputEvent evt)
	{
		// Any input brings back a cursor that onExpired hid while the bubble was shown.
		if (!cursor.isVisible())
		{
			cursor.setVisible(true);
		}

		// Captured before super.handleEvent runs, because that call may open or close a dialog;
		// the pointer branches below act on the state before this event.
		boolean hasDialog = dialog != null;
		super.handleEvent(evt);
		tickCount = 0;

		// A key press or a pointer press hides the bubble at once.
		if (bubble != null && bubble.isVisible() && (evt.eventType == 11 || evt.eventType == 21))
		{
			bubble.setVisible(false);
		}

		// While a dialog is open, arrow keys move nothing here; only the shortcut keys below act.
		if (dialog != null)
		{
			// while a dialog is shown only the shortcut keys are handled
			if (evt.eventType == 11)
			{
				if (evt.keyCode == 128)
				{
					// *
					showDialog(null, 1);
				    // While a dialog is open, * zooms in and # zooms out, as the map keys below.
				    // Both close the dialog first through showDialog(null, 1).
				    MapController.instance.map.zoomIn();
				}
				else if (evt.keyCode == 256)
				{
					// #
					showDialog(null, 1);
				    MapController.instance.map.zoomOut();
				}
				else if (evt.keyCode == 1024)
				{
					// 0
					MapController.instance.requestMapDetail();
				}
				else if (evt.keyCode == 131072)
				{
					// 7
					onCommand(null, "near");
				}
				else if (evt.keyCode == 524288)
				{
					// 9
					onCommand(null, "myaround");
				}
			}
		}
		else
		{

			// key event
			if (evt.eventType == 11)
			{
				// Arrow keys step the cursor 10 pixels; the shortcut keys return at once without
				// reaching the edge test.
				int x = cursor.getX();
				int y = cursor.getY();

				if (evt.keyCode == 2)
				{
					y -= 10;
				}
				else if (evt.keyCode == 4)
				{
					y += 10;
				}

				else if (evt.keyCode == 8)
				{
					x -= 10;
				}
				else if (evt.keyCode == 16)
				{
					x += 10;
				}
				else if (evt.keyCode == 128)
				{
					MapController.instance.map.zoomIn();
					return;
				}
				else if (evt.keyCode == 256)
				{
					MapController.instance.map.zoomOut();
					return;
				}
				else if (evt.keyCode == 1024)
				{
					MapController.instance.requestMapDetail();
					return;
				}
				else if (evt.keyCode == 131072)
				{
					// 7
					onCommand(null, "near");
					return;
				}
				else if (evt.keyCode == 524288)
				{
					// 9
					onCommand(null, "myaround");
					return;
				}

				// we want to keep the user ten pixels from the edge of the
				// contentSlider
				if (x < 10 || x >= contentSlider.getWidth() - 10 - 10 || y <= 10
						|| y >= contentSlider.getHeight() - 10 - 10)
				{
					MapController.instance.requestMapNew(MapController.instance.map.getZoomMeters());
				}
				else
				{
					moveCursorTo(x, y);
				}
			}
			// pointer pressed
			else if (evt.eventType == 21)
			{
				// make sure we are hitting the zoom in
				if (hasDialog)
				{
					return;
				}
				else if (NodeLayout.contains(zoomInNode.getX(), zoomInNode.getY(), zoomInNode.getWidth(), zoomInNode.getHeight(), evt.x, evt.y-titleLabel.getHeight()))
				{
					onCommand(zoomInNode, zoomInNode.getCommand());
				}
				else if (NodeLayout.contains(zoomOutNode.getX(), zoomOutNode.getY(), zoomOutNode.getWidth(), zoomOutNode.getHeight(), evt.x, evt.y-titleLabel.getHeight()))
				{
					onCommand(zoomOutNode, zoomOutNode.getCommand());
				}
				else
				{

					// Converts screen coordinates to slider coordinates by removing the slider
					// origin and title height, then half the cursor size so the cursor centres on
					// the tap. Example: a tap at (100,150) with slider at (-40,-20) and title
					// height 20 gives x = 100 + 40 - 5 = 135 and y = 150 + 20 - 20 - 12 = 138.
					int x = evt.x - contentSlider.getX() - (cursor.getWidth() / 2);
					int y = evt.y - contentSlider.getY() - titleLabel.getHeight() - (cursor.getHeight() / 2);

					// we want to keep the user ten pixels from the edge of the
					// contentSlider
					if (x < 10 || x >= contentSlider.getWidth() - 10 - 10 || y <= 10
							|| y >= contentSlider.getHeight() - 10 - 10)
					{
						MapController.instance.requestMapNew(MapController.instance.map.getZoomMeters());
					}
					else
					{
						moveCursorTo(x, y);
					}
				}
			}
			// pointer released
			else if (evt.eventType == 23)
			{
				if (hasDialog)
				{
					return;
				}

				// only handle releases inside the contentPanel
				if (NodeLayout.contains(contentPanel.getX(), contentPanel.getY(), contentPanel.getWidth(), contentPanel.getHeight(), evt.x, evt.y))
				{

					int x = evt.x - contentSlider.getX() - (cursor.getWidth() / 2);
					int y = evt.y - contentSlider.getY() - titleLabel.getHeight() - (cursor.getHeight() / 2);

					// we want to keep the user ten pixels from the edge of the
					// contentSlider
					if (x < 10 || x >= contentSlider.getWidth() - 10 - 10 || y <= 10
							|| y >= contentSlider.getHeight() - 10 - 10)
					{
						MapController.instance.requestMapNew(MapController.instance.map.getZoomMeters());
					}
					else
					{
						moveCursorTo(x, y);
					}
				}
			}
		}
	}

	public final void onExpired(TimedEvent evt)
	{

		// Ticks count only while the map is ready and the application is active, so the bubble
		// never appears over a map that is still loading.
		if (MapController.instance.map.isReady() && app.isActive())
		{
			tickCount++;

			// show the label bubble after two idle ticks
		    if (tickCount == 2)
			{
			    // The result has the form "label$index", where index points into getMarkerArray();
			    // null or empty means nothing to show.
			    String labels = MapController.instance.map.findLabelsAt(10, 10);

				if (labels != null && labels.length() != 0 && dialog == null 
						&& !optionsMenu.isVisible())
				{
				    if (bubble == null)
					{
				    	//\u6ca1\u6709\u5bf9\u8c61\u624d\u65b0\u5efa
						bubble = new CalloutNode();
						bubble.setZ(65535);
						bubble.getLabel().setMargin(alignOrder);
					    // Wrap width is the panel width less two font heights.
					    bubble.getLabel().getTextComponent().setWrapWidth(contentPanel.getWidth() - 
							TextLabel.defaultFont.getHeight()*2);
						contentPanel.setChildOrder(NodeOrderComparator.getInstance());
						contentPanel.addChild(bubble);
					}

					// label text and marker index
					String parts[] = StringUtil.split(labels, "$");
					String label = parts[0];
					int index = Integer.parseInt(parts[1]);

					// parts[1] must be a valid index into the current marker array, or this
					// throws.
					MapPoint point = MapController.instance.map.getMarkerArray()[index];
					bubble.getLabel().setText(label);
					// Marker positions are in slider coordinates; adding the slider offset
					// converts them to contentPanel coordinates where the bubble lives.
					bubble.positionAt(point.getPosX() + contentSlider.getX(), point.getPosY() + contentSlider.getY());
					bubble.setVisible(true);

					cursor.setVisible(false);
				}

			}
			// Counts on from 2, so the bubble shown at tick 2 is hidden, and the cursor restored,
			// at tick 5 if no input came in between.
			if (tickCount == 5 && bubble != null && bubble.isVisible())
			{
				// clean
				bubble.setVisible(false);

				cursor.setVisible(true);
			}
		}
	}

	public final void onCommand(Object source, String comm)
	{
		if (comm.startsWith("seeMapPoint:"))
		{

			if (bubble != null)
			{
				bubble.setVisible(false);
			}

			// move cursor to the location of this point
			int index = Integer.parseInt(comm.substring("seeMapPoint:".length(), comm.length()));

			MapPoint[] points = MapController.instance.map.getMarkerArray();
			// Places the cursor tip on the marker; tickCount = 1 makes the next tick show its
			// bubble.
			moveCursorTo(points[index].getPosX() - (cursor.getWidth() / 2), points[index].getPosY() - cursor.getHeight());
			tickCount = 1;

		}
		else if (comm.startsWith("changeGps")){
			showDialog(null, 1);
		}
			
		else if (comm.equals("myaround"))//\u663e\u793a\u6240\u6709\u4fe1\u606f\u70b9\u5217\u8868
		{

			tickCount = 0;

			if (bubble != null)
			{
				bubble.setVisible(false);
			}

			MapPoint[] points = MapController.instance.map.getMarkerArray();

			// sort by distance from the cursor
			for (int i = 0; i < points.length; i++)
			{

				// Offset from the cursor tip to the marker. LookupTable.distance turns it into the
				// sort key that distanceText later scales to metres.
				int x = cursor.getX() + cursor.getWidth() / 2 - points[i].getPosX();
				int y = cursor.getY() + cursor.getHeight() - points[i].getPosY();

				int dist = LookupTable.distance(x, y);
				points[i].sortKey = dist;
			}

			// Sorts the marker array with the map's comparator after every sortKey is filled in.
			Sorter.sort(points, MapController.instance.map.comparator);
			
			// build string array
			String[] labels = new String[points.length];
			String[] commands = new String[labels.length];

			for (int i = 0; i < labels.length; i++)
			{
				labels[i] = points[i].label + "  (" + distanceText(points[i], MapController.instance.map.getZoomMeters()) + ")";
				// The command carries the sorted position i, which "seeMapPoint:" reads back.
				commands[i] = "seeMapPoint:" + i;
			}

			ListScreen list = new ListScreen("\u5730\u56fe\u6240\u6709\u4fe1\u606f\u70b9\u5217\u8868"/*"Visible Points"*/, labels, commands, null);
			list.layout();

			app.setForelet(list);

		}
		else if (comm.equals("near"))
		{
			tickCount = 0;

			if (bubble != null)
			{
				bubble.setVisible(false);
			}

			// find the nearest
			String nearestLabel = nearestPointLabel();
			String nearestText;
			if(nearestLabel == null)
				nearestText = "\u6211\u5728"+MapController.instance.getStore().getCity()+","+MapController.instance.getStore().getProvince();
			else
				nearestText = MapController.instance.getStore().getCity()+","+MapController.instance.getStore().getProvince()+","+nearestLabel;

			// show first nearest
			showHiddenPopup(nearestText);

		}
		else if (comm.equals("move"))// open the map menu
		{
			// The cursor's own command, set in layout, opens the map menu as a dialog.
			showDialog(mapMenu, 1);
		}
		else if (comm.equals("changeCity"))// \u53d8\u66f4\u57ce\u5e02
		{
			// "changeCityOK" is handed over as the command to send back when the change completes.
			MapController.instance.requestChangeProvince("changeCityOK");

		}
		else if (comm.equals("findWhere"))// \u67e5\u627e\u5730\u540d
		{
		    PlaceSearchForm form = new PlaceSearchForm();
		    form.layout();
		    app.setForelet(form);
		}
		else if (comm.equals("help"))// help \u5e2e\u52a9
		{
		    InfoPage page = new InfoPage("\u67e5\u627e\u5730\u540d", "&",
					"\u653e\u5927,\u7f29\u5c0f\u5730\u56fe&    \u53ef\u4ee5\u5728\u5730\u56fe\u6d4f\u89c8\u7684\u65f6\u5019\u70b9\u51fb\u5de6\u8f6f\u952e(\u89e6\u6478\u5c4f\u53ef\u4ee5\u70b9\u51fb\u79fb\u52a8\u5149\u6807),\u5f39\u51fa\u64cd\u4f5c\u83dc\u5355,\u5728\u8be5\u83dc\u5355\u4e2d\u9009\u62e9\u653e\u5927,\u7f29\u5c0f\u5730\u56fe\n"
					+ "    \u4e5f\u53ef\u4ee5\u70b9\u51fb\u952e\u76d8*,#\u53f7\u8fdb\u884c\u653e\u5927,\u7f29\u5c0f\u64cd\u4f5c&"
					+ "\u79fb\u52a8\u5730\u56fe&    \u70b9\u51fb\u5341\u5b57\u5bfc\u822a\u952e\u6216\u80052,4,6,8\u6765\u79fb\u52a8\u5730\u56fe,\u89e6\u6478\u5c4f\u53ef\u4ee5\u76f4\u63a5\u70b9\u51fb\u5c4f\u5e55.\u5982\u679c\u79fb\u52a8\u5149\u6807\u8d85\u51fa\u5c4f\u5e55,\u5219\u81ea\u52a8\u4e0b\u8f7d\u65b0\u5730\u56fe&"
					+ "\u67e5\u5468\u8fb9&    \u9009\u62e9\u540e\u4e0b\u8f7d\u5468\u8fb9\u7c7b\u578b\u9009\u62e9\u5217\u8868,\u6bd4\u5982\u9910\u996e,\u9152\u5e97,\u9009\u62e9\u540e\u4ee5\u7ea2\u8272\u7684\u70b9\u5728\u5730\u56fe\u6807\u6ce8\u4f4d\u7f6e,\u5982\u679c\u6ca1\u6709\u7ea2\u8272\u7684\u70b9,\u5219\u8bf4\u660e\u5468\u56f4\u6ca1\u6709\u8be5\u7c7b\u578b\u7684\u5730\u70b9&"
					+ "Email\u5730\u56fe&    \u8f93\u5165\u5bf9\u65b9Email\u5730\u5740,\u60a8\u7684\u540d\u5b57\u548c\u5bf9\u65b9\u7684\u540d\u5b57,\u53d1\u9001\u5f53\u524d\u5730\u56fe\u5230\u5bf9\u65b9\u7684Email.&"
					+ "\u6211\u5728\u4ec0\u4e48\u5730\u65b9&    \u663e\u793a\u8ddd\u79bb\u5f53\u524d\u4f4d\u7f6e\u6700\u8fd1\u7684\u4fe1\u606f\u70b9,\u5e76\u663e\u793a\u8ddd\u79bb.&"
					+ "\u6211\u5468\u56f4\u6709\u4ec0\u4e48&    \u6309\u8ddd\u79bb\u4ece\u8fd1\u5230\u8fdc\u663e\u793a\u5f53\u524d\u5730\u56fe\u6240\u6709\u4fe1\u606f\u70b9,\u5e76\u663e\u793a\u8ddd\u79bb.&"
					+ "\u4f4d\u7f6e\u77ed\u4fe1&    \u8f93\u5165\u624b\u673a\u53f7\u7801\u540e,\u53d1\u9001\u5f53\u524d\u4f4d\u7f6e\u77ed\u4fe1\u5230\u8be5\u624b\u673a.&"
					+ "\u8be6\u7ec6\u4fe1\u606f&    \u67e5\u770b\u5f53\u524d\u79fb\u52a8\u5149\u6807\u4f4d\u7f6e\u7684\u8be6\u7ec6\u4fe1\u606f\n"
					+ "    \u53ef\u4ee5\u5728\u5730\u56fe\u6d4f\u89c8\u7684\u65f6\u5019\u70b9\u51fb\u5de6\u8f6f\u952e(\u89e6\u6478\u5c4f\u53ef\u4ee5\u70b9\u51fb\u79fb\u52a8\u5149\u6807),\u5f39\u51fa\u64cd\u4f5c\u83dc\u5355,\u5728\u8be5\u83dc\u5355\u4e2d\u9009\u62e9\u8be6\u7ec6\u4fe1\u606f\n"
					+ "    \u6216\u8005\u76f4\u63a5\u70b9\u51fb\u952e\u76d80&"
					+ "\u89e6\u6478\u5c4f\u64cd\u4f5c&    \u53ef\u4ee5\u76f4\u63a5\u5728\u5c4f\u5e55\u4e0a\u70b9\u51fb\u79fb\u52a8\u5149\u6807,\u5982\u679c\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u9009\u62e9\u4e86\u663e\u793a\u6548\u679c\u5f00,\u90a3\u4e48\u53ef\u4ee5\u8fdb\u884c\u5730\u56fe\u62d6\u52a8",
					false);
			page.layout();
			app.setForelet(page);
		}
		else if (comm.equals("zoomOut"))
		{
			showDialog(null, 1);
		    MapController.instance.map.zoomOut();
		}
		else if (comm.equals("zoomIn"))
		{
			showDialog(null, 1);
		    MapController.instance.map.zoomIn();
		}
		else if (comm.equals("findAround"))// \u67e5\u5468\u8fb9
		{
			showDialog(null, 1);
			MapController.instance.requestAroundList();

		}
		else if (comm.equals("detail"))// \u8be6\u7ec6\u4fe1\u606f
		{

			showDialog(null, 1);
			MapController.instance.requestMapDetail();

		}
		else if (comm.equals("emailMap"))// \u53d1\u9001email\u5730\u56fe
		{
			showDialog(null, 1);
			String infoPointName = nearestPointLabel();
			// Stays empty when there are no markers, so the form receives no point address.
			String infoAddress = ""; 
			if (infoPointName != null){
				infoAddress = MapController.instance.getStore().getCity()+","+MapController.instance.getStore().getProvince()+","+infoPointName;
			}
			showDialog(null, 1);
			EmailSendForm form = new EmailSendForm(infoAddress);
			app.showScreen(form);
		}
		else if (comm.equals("gps"))
		{
			showDialog(null, 1);

		}
		else if (comm.equals("backOK") )// \u8fd4\u56de
		{

			if (dialog != null)
			{
				showDialog(null, 1);
			}
			else
			{
				setLeftSoftKey("\u64cd \u4f5c");
				setRightSoftKey("\u83dc \u5355");
			}
			// reload the map if the city changed; this also serves a city picked from this page's
			// own 变更城市, whose list goes back here before its changeCityOK, so that needs no
			// second request
			String title = titleLabel.getText();
			// Relies on the "city,province" title form; a title without a comma would leave parts
			// with one entry.
			String[] parts = StringUtil.split(title, ",");
			// The title was set to "city,province" in layout and onCommand. A change in either part
			// reloads the map centre.
			if (!parts[0].equals(MapController.instance.getStore().getCity()) || !parts[1].equals(MapController.instance.getStore().getProvince()))
			{
				MapController.instance.requestMapCenter();
			}
				
		}
		else if ((comm.equals("backForelet")) || (comm.equals("backMenu")))
		{
			// The last map is saved to the store on a separate thread, so the save may not have
			// finished when handleCommand runs.
			new Thread(new Runnable()
			{
				public final void run()
				{
				    MapController.instance.getStore().saveMap(true);
				}
			}).start();

			handleCommand(source, comm);
		}
		else if (comm.equals("sms"))// \u624b\u673a\u77ed\u4fe1
		{
			showDialog(null, 1);
			String infoPointName = nearestPointLabel();
			if (infoPointName == null){
				showHiddenPopup("\u5f53\u524d\u4f4d\u7f6e\u9644\u8fd1\u6ca1\u6709\u627e\u5230\u53c2\u7167\u70b9,\u8bf7\u653e\u5927\u5730\u56fe\u540e\u518d\u6b21\u8fdb\u884c\u64cd\u4f5c"/*"No Nearest Point Found,Try to zoom in map"*/);
				return;
			}
			PhoneInputForm form = new PhoneInputForm("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801", "smsOK:" + infoPointName);
			app.showScreen(form);

		}
		else if (comm.startsWith("smsOK:"))// send
		{
			// The point name is whatever follows the "smsOK:" prefix that the "sms" branch
			// attached.
			String infoPointName = comm.substring("smsOK:".length(), comm.length());
			
			String textContext = "\u6211\u4f7f\u7528<\u8f7b\u677e\u5730\u56fe2>,\u76ee\u524d\u5728"+MapController.instance.getStore().getCity()+MapController.instance.getStore().getProvince()+"\u7684"+infoPointName+"\u9644\u8fd1";
			
			// Here source must be the phone number String passed back by PhoneInputForm, or the
			// cast fails.
			String phone = (String) source;
			// The message joins the city, province and point name; start() begins the send.
			MessageSender sender = new MessageSender(phone, textContext, null);
			sender.start();
		}
		else
		{
			handleCommand(source, comm);
		}
	}
	
	/**
	 * Scales the marker's sortKey to metres by zoom: below 0 gives 0, below 10 divides
	 * sortKey*zoom by 1000, otherwise by 100. Example: sortKey 50 at zoom 20 gives 10 metres;
	 * 25000 metres becomes 25 kilometres by integer division. A direction prefix is then chosen by
	 * comparing the cursor tip with the marker. sortKey must have been set beforehand, as
	 * "myaround" does.
	 */
	private String distanceText(MapPoint point,int mapZoom){
		
		// up to 10000 the distance is shown in metres, above in kilometres
		int metres = 0;
		if(mapZoom < 0)
			metres = 0;
		else if (mapZoom < 10)
			metres = point.sortKey*mapZoom/1000;
		else
			metres = point.sortKey*mapZoom/100;
		
		String text = metres+"\u7c73";

		if(metres > 10000)
			text = metres/1000+"\u516c\u91cc";
		
		if (this.cursor.getX() + this.cursor.getWidth() / 2 > point.getPosX()){
			//\u897f
			if (this.cursor.getY() + this.cursor.getHeight() > point.getPosY())
				//\u5317
				text = "\u897f\u5317\u65b9"+text;
			else
				text = "\u897f\u5357\u65b9"+text;
		}else{
			//\u4e1c
			if (this.cursor.getY() + this.cursor.getHeight() > point.getPosY())
				//\u5317
				text = "\u4e1c\u5317\u65b9"+text;
			else
				text = "\u4e1c\u5357\u65b9"+text;
		}
		
		return text;
	}
	
	/**
	 * Uses the same metre scaling as distanceText but tests with < rather than >. It inserts the
	 * direction before the distance, then the label before both, so the text reads label,
	 * direction, distance.
	 */
	private String directionText(MapPoint point,int mapZoom)
	{
		
		// up to 10000 the distance is shown in metres, above in kilometres
		int metres = 0;
		if(mapZoom < 0)
			metres = 0;
		else if (mapZoom < 10)
			metres = point.sortKey*mapZoom/1000;
		else
			metres = point.sortKey*mapZoom/100;
		
		StringBuffer text = new StringBuffer().append(metres).append("\u7c73");

		if(metres > 10000)
			text = new StringBuffer().append(metres/1000).append("\u516c\u91cc");
		
		if (this.cursor.getX() + this.cursor.getWidth() / 2 < point.getPosX()){
			//\u897f
			if (this.cursor.getY() + this.cursor.getHeight() < point.getPosY())
				//\u5317
				text = text.insert(0,"\u7684\u897f\u5317\u65b9");
			else
				text = text.insert(0,"\u7684\u897f\u5357\u65b9");
		}else{
			//\u4e1c
			if (this.cursor.getY() + this.cursor.getHeight() < point.getPosY())
				//\u5317
				text = text.insert(0,"\u7684\u4e1c\u5317\u65b9");
			else
				text = text.insert(0,"\u7684\u4e1c\u5357\u65b9");
		}
		
		text.insert(0, point.label);
		
		return text.toString();
	}

	/**
	 * Stores each marker's distance from the cursor tip in sortKey, which directionText then
	 * reads, and keeps the first strict minimum, so of two equal distances the earlier marker
	 * wins. Returns null when the marker array is empty.
	 */
	private String nearestPointLabel()
	{
		MapPoint[] points = MapController.instance.map.getMarkerArray();
		int nearestDist = Integer.MAX_VALUE;
		int nearest = -1;

		for (int i = 0; i < points.length; i++)
		{

			int x = cursor.getX() + cursor.getWidth() / 2 - points[i].getPosX();
			int y = cursor.getY() + cursor.getHeight() - points[i].getPosY();

			int dist = LookupTable.distance(x, y);
			points[i].sortKey = dist;

			if (nearestDist > dist)
			{
				// closer
				nearestDist = dist;
				nearest = i;
			}
		}

		if (nearest == -1)
			return null;

		// describe the cursor position relative to the nearest point
		return directionText(points[nearest], MapController.instance.map.getZoomMeters());
	}
	
    /**
     * Clears the focus flag on the old node and sets it on the new one. Only StyledNode instances
     * get the flag, but any node, or null, is stored in focusedNode.
     */
    public final void setFocusedNode(Node e) {
    	if (focusedNode != null){
    		if(focusedNode instanceof StyledNode) 
    			((StyledNode)focusedNode).setFocused(false);
    	}
    	
        focusedNode = e;
        
        if (e != null){
        	if(e instanceof StyledNode) 
        		((StyledNode)e).setFocused(true);
        }
    }

	public final void onCommand(Object source, int id)
	{
		// Refreshes everything derived from the map: title, scale label, cursor and markers. Other
		// ids go to the superclass.
		if (id == 11012)
		{
			// map
			titleLabel.setText(MapController.instance.getStore().getCity()+","+MapController.instance.getStore().getProvince());
			// Recomputed because the zoom, and so the distance the fixed bar width stands for, may
			// have changed.
			scaleBar.setText(DistanceLabel.formatDistance(scaleBar.getWidth(), MapController.instance.map
				  .getZoomMeters()));
			centerOnPosition();
		    rebuildPointNodes();
		}else{
			super.onCommand(source, id); 
		}
	}

}
