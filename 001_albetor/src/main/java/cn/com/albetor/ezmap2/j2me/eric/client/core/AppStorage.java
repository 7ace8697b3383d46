/*
 * Keeps the client's saved state in memory and persists it to the record store named by storeName,
 * one key per item: route history, place-search history, province and city, raw map bytes, the
 * user profile and client settings. Every save and load takes an open flag. When true, the store
 * is opened and closed around that single access; when false, the caller must already have it
 * open, so several accesses share one open. Both history lists run oldest first, cap at 50 entries
 * and move a re-added entry to the end.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.core;

import cn.com.albetor.ezmap2.j2me.eric.client.core.map.PlaceInfo;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.PlaceRecord;
import cn.com.albetor.j2me.eric.utils.DataBuffer;
import cn.com.albetor.j2me.eric.utils.RecordStoreCache;

import java.util.Vector;

/**
 * 应用信息保存
 * 
 */
public final class AppStorage
{
	private RecordStoreCache recordStore;
	private Vector whereList;
	private Vector wayList;

	private String province;
	private String city;
	private byte[] mapData;
	/**
	 * Changing this redirects every later read and write made with the open flag set.
	 */
	public static String storeName = "ezmap2";

	public AppStorage()
	{
		init();
	}

	private void init()
	{
		recordStore = new RecordStoreCache();
		whereList = new Vector();
		wayList = new Vector();
	}

	private void writeRecord(String key, byte[] data, boolean open)
	{
		if(open)
			recordStore.open(storeName);
		recordStore.put(key, data);
		if(open)
			recordStore.close();
	}

	/**
	 * @return 可能为null
	 */
	private byte[] readRecord(String key, boolean open)
	{
		if(open)
			recordStore.open(storeName);
		byte[] data = recordStore.get(key);
		if(open)
			recordStore.close();
		return data;
	}

	/**
	 * Finds an existing copy with equals; a match is removed so the place is appended as newest,
	 * otherwise a full list drops index 0, so a list of 50 stays at 50.
	 */
	public final void addWay(PlaceInfo place)
	{
		int match = -1;
		int size = wayList.size();
		for(int i = 0; i < size; i++)
		{
			PlaceInfo item = (PlaceInfo) wayList.elementAt(i);
			if(item.equals(place))
			{
				match = i;
				break;
			}
		}
		if(match != -1)
		{ // 已存在
			wayList.removeElementAt(match);
		}else if(wayList.size() > 49)
		{
			wayList.removeElementAt(0);
		}
		wayList.addElement(place);
	}

	public final void saveWays(boolean open)
	{
		DataBuffer buf = new DataBuffer();
		int size = wayList.size();
		// Writes a one-byte count, then each place in list order; the 50-entry cap keeps the count
		// in range.
		buf.writeByte(size);
		for(int i = 0; i < size; i++)
		{
			PlaceInfo p = (PlaceInfo) wayList.elementAt(i);
			p.writeTo(buf);
		}
		writeRecord("way", buf.toByteArray(), open);
	}

	/** 加载已有记录，返回是否存在记录 **/
	public final boolean loadWays(boolean open)
	{
		byte[] data = readRecord("way", open);
		if(data == null)
			return false;
		// The list is cleared only once a record exists; a missing record leaves current entries
		// alone and returns false.
		wayList.removeAllElements();
		DataBuffer buf = new DataBuffer(data);
		int count = buf.readByte();
		for(int i = 0; i < count; i++)
		{
			PlaceInfo item = new PlaceInfo();
			item.readFrom(buf);
			// Going through addWay collapses duplicates in the stored data and reapplies the
			// 50-entry cap.
			addWay(item);
		}
		return true;
	}

	/** 添加 **/
	public final void addWhere(PlaceRecord place)
	{
		int match = -1;
		int size = whereList.size();
		for(int i = 0; i < size; i++)
		{
			PlaceRecord item = (PlaceRecord) whereList.elementAt(i);
			if(item.equals(place))
			{
				match = i;
				break;
			}
		}
		if(match != -1)
		{
			whereList.removeElementAt(match);
		}else if(whereList.size() > 49)
		{
			whereList.removeElementAt(0);
		}
		whereList.addElement(place);
	}

	public final String[] getWhereNames()
	{
		// Returns null rather than an empty array when there is no history.
		if(whereList.size() == 0)
		{
			return null;
		}else
		{
			int size = whereList.size();
			String[] items = new String[size];
			// Each name sits at its record's index, oldest first, so a chosen index can go
			// straight to getWhere; city A with keyword B gives 'A,B'.
			for(int i = size - 1; i >= 0; i--)
			{
				PlaceRecord item = (PlaceRecord) whereList.elementAt(i);
				items[i] = new StringBuffer().append(item.getCity())
						.append(",").append(item.getKeyword()).toString();
			}
			return items;
		}
	}

	public final String[] getWayNames()
	{
		if(wayList.size() == 0)
		{
			return null;
		}else
		{
			int size = wayList.size();
			String[] routes = new String[size];
			// Same layout as getWhereNames, giving 'from -> to' per route at the index getWay
			// expects.
			for(int i = size - 1; i >= 0; i--)
			{
				PlaceInfo place = (PlaceInfo) wayList.elementAt(i);
				routes[i] = new StringBuffer().append(place.getFrom())
						.append(" -> ").append(place.getTo()).toString();
			}
			return routes;
		}
	}

	public final void saveWhereList(boolean open)
	{
		DataBuffer buf = new DataBuffer();
		int size = whereList.size();
		// Same format as saveWays: a count byte, then each record's own serialised form.
		buf.writeByte(size);
		for(int i = 0; i < size; i++)
		{
			PlaceRecord r = (PlaceRecord) whereList.elementAt(i);
			r.writeTo(buf);
		}
		writeRecord("where", buf.toByteArray(), open);
	}

	/** 加载已有记录，返回是否存在记录 **/
	public final boolean loadWhereList(boolean open)
	{
		byte[] data = readRecord("where", open);
		if(data == null)
			return false;
		whereList.removeAllElements();
		DataBuffer buf = new DataBuffer(data);
		int count = buf.readByte();
		for(int i = 0; i < count; i++)
		{
			PlaceRecord item = new PlaceRecord();
			item.readFrom(buf);
			addWhere(item);
		}
		return true;
	}

	/** 返回是否存在记录 **/
	public final boolean loadCity(boolean open)
	{
		byte[] data = readRecord("cityName", open);
		if(data == null)
			return false;
		DataBuffer buf = new DataBuffer(data);
		// Province and city are read in the order saveCity writes them.
		province = buf.readString();
		city = buf.readString();
		return true;
	}

	public final void saveCity(boolean open)
	{
		DataBuffer buf = new DataBuffer();
		buf.writeString(province);
		buf.writeString(city);
		writeRecord("cityName", buf.toByteArray(), open);
	}

	/** 返回是否存在记录 **/
	public final boolean loadMap(boolean open)
	{
		byte[] data = readRecord("map", open);
		if(data == null)
			return false;
		// The bytes are kept as loaded, without parsing, and saveMap writes the same array back.
		mapData = data;
		return true;
	}

	public final void saveMap(boolean open)
	{
		// With no map data nothing is written, so a map stored earlier stays in the record store.
		if(mapData == null)
			return;
		writeRecord("map", mapData, open);
	}

	public final boolean saveUser(UserProfile user, boolean open)
	{
		// A null profile writes nothing and returns false; otherwise the record holds whatever
		// UserProfile.writeTo emits.
		if(user == null)
			return false;
		DataBuffer buf = new DataBuffer();
		user.writeTo(buf);
		writeRecord("user", buf.toByteArray(), open);
		return true;
	}

	public final UserProfile loadUser(boolean open)
	{
		byte[] data = readRecord("user", open);
		// A missing record yields null, not a default profile.
		if(data == null)
			return null;
		DataBuffer buf = new DataBuffer(data);
		UserProfile user = new UserProfile();
		user.readFrom(buf);
		return user;
	}

	public final boolean saveConfig(ClientSettings config, boolean open)
	{
		if(config == null)
			return false;
		DataBuffer buf = new DataBuffer();
		config.writeTo(buf);
		writeRecord("config", buf.toByteArray(), open);
		return true;
	}

	public final ClientSettings loadConfig(boolean open)
	{
		byte[] data = readRecord("config", open);
		if(data == null)
			return null;
		DataBuffer buf = new DataBuffer(data);
		ClientSettings settings = new ClientSettings();
		settings.readFrom(buf);
		return settings;
	}

	public final PlaceRecord getWhere(int pos)
	{
		// Out-of-range positions, negatives included, return null instead of throwing.
		if(pos < 0 || pos >= whereList.size())
			return null;
		return (PlaceRecord) whereList.elementAt(pos);
	}

	public final PlaceInfo getWay(int pos)
	{
		if(pos < 0 || pos >= wayList.size())
			return null;
		return (PlaceInfo) wayList.elementAt(pos);
	}

	public final PlaceInfo getWayAt(int pos)
	{
		if(pos < 0 || pos >= wayList.size())
			return null;
		return (PlaceInfo) wayList.elementAt(pos);
	}

	public final String getCity()
	{
		return city;
	}

	public final void setCity(String city)
	{
		this.city = city;
	}

	public final String getProvince()
	{
		return province;
	}

	public final void setProvince(String province)
	{
		this.province = province;
	}

	public final byte[] getMapData()
	{
		// Returns the stored array itself, so changes made by the caller show up in the next
		// saveMap.
		return mapData;
	}

	public final void setMapData(byte[] mapData)
	{
		this.mapData = mapData;
	}

	public final RecordStoreCache getRecordStore()
	{
		return recordStore;
	}
}
