/*
 * Shows a list from the server as a menu page. items[0] is the title, and each later entry becomes
 * a focusable row whose action is its own text. The request type given at construction decides
 * what picking a row does: open a local help page, send a map, city or help request through
 * sendRequest, or hand a result string back with "back:backForelet". Commands that are not row
 * picks, such as "html:", "fly&" and "backOK", are handled first. The request type is mutable: a
 * CHANGEAREA_REQ pick switches the screen to CHANGECITY_REQ, and a backOK whose source is neither
 * "ok" nor a "flyInfo:" string switches it back.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.ezmap.map.MapDataStore;
import cn.com.albetor.ezmap.map.MapManager;
import cn.com.albetor.ezmap.map.MapProtocol;
import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.StringUtil;
import cn.com.albetor.j2me.awt.ToggleView;
import cn.com.albetor.j2me.awt.UiUtils;

public final class MapMenuScreen extends MapBaseScreen {
	private IconText		panel;
	private String[]			items;
	private ToggleView[]	menuItems;

	private String requestType;

	/**
	 * OTHERCAN_REQ is folded into HELP_REQ, so both get the same html and row handling in
	 * onCommand.
	 */
	public MapMenuScreen(String[]items,String type) {
		this.items=items;
		requestType=type;
		if(requestType!=null&&requestType.equals("HELP_REQ"))
		{
		}
		if(requestType!=null&&requestType.equals("OTHERCAN_REQ"))
		{
			requestType="HELP_REQ";
		}
	}
	
	public final void initLayout() {
		super.initLayout();
		desktop.showBottomPopup(null,"确 定");
		desktop.showSidePopup(null,"菜 单");
		// Entries alternate between a label and its command.
		String[] cmds={"返回上一步","back:backForelet","返回主菜单","back:menu","退 出","exit"};
		backPanel= createMenu(cmds, 5);
		add(backPanel);
		panel = new IconText(loadIcon("/img/win"));
		// Leaves one lineHeight free above and below the panel.
		panel.setBounds(0, lineHeight, getWidth(), getHeight() - lineHeight * 2);
		add(panel);
    	
    	setTitle(items[0]);
    	setBottomBar();
    	initList();
	}

	public final String[] getImageKeys(){
	    return new String[] { "/img/win", "/img/btm", "/img/top"};
	}

	public final void onCommand(Object source,String command){
	    // With no request type, every command, row picks included, just goes back.
	    if (requestType == null){
			handleCommand(this,"back:backForelet");
			return;
	    }	
			String reqStr=null;
			String cmdStr=null;
			// For "html:" only the second ':'-separated token is sent. Other request types fall
			// through to the row loop without reaching handleCommand.
			if (command.startsWith("html:"))
			{
				if (requestType.equals("LIUNANZINAN_REQ"))
				{
					String[] tokens=StringUtil.split(command, ":");
					requestInfo(tokens[1], requestType, "liulanOK");
					return;
				}else if(requestType.equals("HELP_REQ")){
					String[] tokens=StringUtil.split(command, ":");
					requestInfo(tokens[1], requestType, "helpOnlineOK");
					return;
				}
			}else if(command.startsWith("fly&")){
				//飞行信息请求
				String fly=command.substring("fly&".length(), command.length());
				// The fly payload must hold at least three '&'-separated fields; fields[0..2] are
				// passed straight into the request.
				String[] fields=StringUtil.split(fly, "&");
				// The reply is named "flyInfoTextOK" and the request type sent is BACKINFO, not
				// this screen's own type.
				sendRequest(
						MapProtocol.buildRequest(
								true, getWidth(), getHeight(), true, Integer.parseInt(MapProtocol.netVersion),
								MapProtocol.imageFormat,
								MapDataStore.getInstance().getCityName(), "BACKINFO", -1, -1, -1, -1, 
								-1, null, null, null, null, null, null, null, null, null, null, null, -1, -1, null, 
								null, null, null, null,
								fields[0], 
								fields[1], 
								fields[2], 
								null), "flyInfoTextOK","BACKINFO");
				return;
			} else if (command.equals("backOK")){
				desktop.showBottomPopup(null, "确 定");
				// Only a change-city screen reacts further. An "ok" source goes back with this
				// screen as source, and a "flyInfo:" source is passed on as the source. Anything
				// else returns the screen to area selection, so the next row pick builds a fresh
				// CHANGECITY_REQ.
				if (requestType.equals("CHANGECITY_REQ")) {
					if (source instanceof String) {
						String info = (String) source;
						if (info.equals("ok")) {
							onCommand(this,"back:backForelet");
						} else if (info.startsWith("flyInfo:")) {
							onCommand(source,"back:backForelet");
						} else {
							requestType = "CHANGEAREA_REQ";
						}
					} else {
						requestType = "CHANGEAREA_REQ";
					}
				}
			} else{
				 // Every other command goes to the shared handler and then still reaches the row
				 // loop below.
				 handleCommand(source,command);
			}
			// Rows fire their own text as the command, so a match here is a row pick. items[0],
			// the title, is compared as well.
			for (int i = 0; i < items.length; i++)
			{
				if (command.equals(items[i]))
				{
				    if (requestType.equals("locHelp")){
						String text=getHelpText(items[i]);
						VersionScreen helpView=new VersionScreen(text);
						helpView.initLayout();
						desktop.pushPage(helpView);
						return;
				    }else if (requestType.equals("CHANGECITY_REQ")){
				    	String cmd="ok";	
	    	    		// Example: with pickTarget 1 and row "X" the result is "flyInfo:start:X",
	    	    		// and with 2 it is "flyInfo:to:X". With 0 the row becomes the saved city
	    	    		// name and "ok" is sent.
	    	    		if (RouteScreen.pickTarget > 0){
            				cmd="flyInfo:"+(RouteScreen.pickTarget == 1 ? "start" : "to")+":"+items[i];
	    	    		} else {
	    	    			MapDataStore.getInstance().setCityName(command);
	    	    			MapDataStore.getInstance().saveCityName();
	    	    		}
						// "back:backForelet" matches none of the prefix branches, so this
						// recursive call hands cmd to handleCommand as the source.
						onCommand(cmd,"back:backForelet");	    	    		
	    	    		return;
				    } else if (requestType.equals("CHANGEAREA_REQ"))
				    {
				    	// The chosen area goes into a CHANGECITY_REQ request. The type switch
				    	// makes the rows of the reply count as cities.
				    	reqStr = MapProtocol.buildRequest(true, getWidth(),
								getHeight(), true,Integer.parseInt(MapProtocol.netVersion), 
								MapProtocol.imageFormat,
								MapDataStore.getInstance().getCityName(),"CHANGECITY_REQ", -1, -1, -1,-1,-1, null, 
								null, null, null, null, null, null, null, null, null, null,-1, -1,null, items[i], 
								null, null, null, null, null, null, null);
						cmdStr = "changeCityOK";
						requestType = "CHANGECITY_REQ";
				    }else if (requestType.equals("DOWNSELECTPLACE_REQ")){
						reqStr = MapProtocol.buildRequest(true, getWidth(),
								getHeight(), true, Integer.parseInt(MapProtocol.netVersion), 
								MapProtocol.imageFormat,
								MapDataStore.getInstance().getCityName(),requestType, 0, 0, -1,-1,-1, null, 
								null, items[i], null, null, null, null, null, null, null, null, -1, -1,null, null, 
								null, null, null, null, null, null, null);
						cmdStr = "viewMapOK";    	
				    }
				    else if (requestType.equals("HELP_REQ")){
						reqStr = MapProtocol.buildRequest(true, getWidth(),
								getHeight(), true, Integer.parseInt(MapProtocol.netVersion), 
								MapProtocol.imageFormat,
								MapDataStore.getInstance().getCityName(),requestType, 0, 0, -1,-1,-1, items[i], 
								null, null, null, null, null, null, null, null, null, null,-1, -1,null, null, 
								null, null, null, null, null, null, null);
						cmdStr = "accessCmd";    	
						
				    }
				    else if (requestType.equals("FINDROUTE_REQ")){
				    	onCommand("FINDROUTE_REQ:"+items[i],"back:backForelet");
				    	return ;
				    }else if (requestType.equals("FINDPLACE_REQ")){
				    	// The name is stored before sending. The request itself is
				    	// DOWNSELECTPLACE_REQ, while sendRequest still gets FINDPLACE_REQ as the
				    	// type.
				    	MapDataStore.getInstance().setLatestName(items[i]);
						reqStr = MapProtocol.buildRequest(true, getWidth(),
								getHeight(), true, Integer.parseInt(MapProtocol.netVersion), 
								MapProtocol.imageFormat,
								MapDataStore.getInstance().getCityName(),"DOWNSELECTPLACE_REQ", 0, 0, -1,-1,-1, null,  
								null, items[i], null, null, null, null, null, null, null, null,  -1,-1,null, null, 
								null, null, null, null, null, null, null);
						    	cmdStr = "viewMapOK";    	
				    }else if (requestType.equals("LOOKCITY_REQ")){
				    	// Goes back first, then sends the row text through the map manager.
				    	onCommand(this,"back:backForelet");
				    	MapManager.getInstance().sendText(items[i]);
				    	return ;
				    }
				    else if (requestType.equals("HANGBANXINXI_REQ")){
				    	onCommand("flyInfo:time:"+items[i],"back:backForelet");
				    	return ;
				    }
				    
				    // The request, reply command and current type come from whichever branch above
				    // ran.
				    sendRequest(reqStr, cmdStr, requestType);
					return;
				}
			}
	}
	
	/**
	 * Moves the accent border from the old focus to the new one, then keeps both its top-left and
	 * bottom-right corners inside the parent. A null focus only clears the old border.
	 */
	public final void setFocused(Component comp) {
    	if (focused != null) {
    		focused.setBorder(null);
    	}
		super.setFocused(comp);
		if (focused != null) {
    		focused.setBorder(accentFill);
    	}
		if(focused == null) return;
        UiUtils.keepInside(focused.getParent(), focused.getX(),
        		focused.getY());
        UiUtils.keepInside(focused.getParent(), focused.getX()
                + focused.getWidth(), focused.getY() + focused.getHeight());
    }
	/**
	 * Builds one row per entry after the title. Example: with lineHeight 20 and four items, the
	 * three rows sit at y 5, 25 and 45 in a list 70 high, which leaves 5 pixels above and below. A
	 * single item builds no rows and leaves menuItems null.
	 */
	private void initList() {
		if(items.length==1)return ;
		menuItems=new ToggleView[items.length-1];
		for(int i=0;i<menuItems.length;i++)
		{
			menuItems[i] = new ToggleView(items[i+1]);
			menuItems[i].setSize(panel.getWidth(), lineHeight);
			menuItems[i].setPosition(0, i*lineHeight+5);
			menuItems[i].setListener(MapBaseScreen.primaryButtonSkin);
	        menuItems[i].setAction(items[i+1]);
	        menuItems[i].setTextColor(0xffffffff);
	        menuItems[i].setPadding(largePadding);
		}

		IconText list=new IconText();
		list.setSize(panel.getWidth(), 10+lineHeight*menuItems.length);
		list.setPosition(5, 5);
		panel.add(list);
		list.addAll(menuItems);
		setFocused(menuItems[0]);
	}
	/**
	 * actions[i] becomes the action of the row for items[i+1]. Nothing changes unless rows exist
	 * and the lengths match exactly.
	 */
	public final void updateItems(String[] actions) {
		if(menuItems==null)return ;
		if(actions.length!=menuItems.length)return ;
	
		for(int i=0;i<menuItems.length;i++)
		{
			menuItems[i].setAction(actions[i]);
		}
	}

	/**
	 * Sends a BACKINFO request carrying command in its own slot. replyCommand names the reply, and
	 * req is passed as the request type.
	 */
	private void requestInfo(String command,String req,String replyCommand) {
		String reqStr = MapProtocol.buildRequest(true, getWidth(), getHeight(),
				true, Integer.parseInt(MapProtocol.netVersion),MapProtocol.imageFormat,
				MapDataStore.getInstance().getCityName(),"BACKINFO", -1, -1, -1, 
				-1, -1, null, null, null, null, null, 
				null, null, null, null, null, null, -1,-1, command, 
				null, null, null, null, null, null, null, null);
		sendRequest(reqStr, replyCommand, req);	
	}

	/**
	 * Looks up help text for a topic by exact string match; any other key gets the default no-help
	 * text.
	 */
	private static String getHelpText(String key) {
		String text="无帮助信息";
		if(key.equals("找自己"))
		{
		    text="如果下载的是《轻松地图》蓝牙版本，将会有这个选项。您可以通过蓝牙GPS接收机，比如Navman，进行定位，得到您当前所在位置的地图及文字。具体内容请浏览我们的官方网站。";				
		}else if(key.equals("查找地名"))
		{
		    text="在主界面选择这个选项，并输入地点的具体名称，同时选择对应的城市，再发送消息到我们的服务器，您将会得到该城市包含该地点名称的所有地点列表，这个时候选择一个，再次发送消息，您会看到该地点的地图。";				
		}else if(key.equals("上次地图"))
		{
		    text="在正常退出地图浏览后，即您不能非法退出(强行按挂机键盘或者是退出键)，您就可以通过该选项调阅您最后一次浏览的地图。";				
		}else if(key.equals("地图浏览"))
		{
			text="浏览您选定城市的地图，初次浏览会定位到该城市政府位置。按左建或者5键，会得到地图相关菜单，*键缩小地图，#键放大地图，0键看该地点具体消息，右键弹出菜单。";			    

		}else if(key.equals("查周边"))
		{
			text="在浏览地图的时候，查找当前位置周边的地点，如餐饮、学校等，系统会下发一个菜单让您选择，同时查找到的地点会用闪烁的红色圆点表示。";

		}else if(key.equals("Email地图"))
		{
			text="选择这个选项，同时填写邮件地址，就可以给朋友发送一封包含当前地点的截图的Email。";

		}else if(key.equals("详细信息"))
		{
		 text="在浏览地图的时候，可以得到当前地点的地址、电话、简介等资料。如果没有资料，您可以添加标注，请看“添加标注”帮助。";   		
		}else if(key.equals("添加标注"))
		{
			text="在浏览的地图的时候，填写您当前浏览的地点的信息：地址、电话、简介等资料，并上传，将其添加在地图库中，供您及其他人使用。";

		}else if(key.equals("城市指南"))
		{
			text="在城市指南中，您可以获得当前城市的一些具体服务，比如当前天气，当前航班信息，该城市的医疗、文教、娱乐等场所信息。可能有些地点的信息没有或缺少，请联系我们并帮助我们添加，使我们能更好的为您服务。";
		}else if(key.equals("行程路径"))
		{
			text="当您想知道如何从一地点到另一地点时，在这个选项中填写出发地和目的地，我们会为您算出最短路径，并在地图上用红色路径表示。当您在主界面进行一次新的浏览地图选择的时候，该路径会消失。";

		}else if(key.equals("其他功能"))
		{
			text="服务器会提供一些其他功能，通过网络以列表选项的形式送到您的手机中，比如详细的帮助信息，版本信息等，当您选择的时候，会获得该选项具体信息。";

		}else if(key.equals("基础操作"))
		{
			text="十字导航键控制上下左右，左右软件具体功能请参看当前界面。\n"
				+"小键盘2、4、6、8为上下左右，1、3为左右软件，c键为返回上一步。\n"
				+"*键、#键和0键的功能在地图浏览界面使用";
			//说明要在地图浏览的情况下，点按*键，#键，0键， 的时候会使用

		}else if(key.equals("免费试用"))
		{
			text="软件会有免费试用期限，具体情况请看主界面的其他选项，当试用到期后，服务器会请求用户注册，即在您注册前，本软件为免费试用版本，谢谢您的使用。";

		}
		return text;
	}
}
