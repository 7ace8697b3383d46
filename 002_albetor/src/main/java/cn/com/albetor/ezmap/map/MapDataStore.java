/*
 * Keeps the map application's persistent state in one MIDP record store of eleven records and
 * mirrors it in memory fields. getInstance creates the singleton, opens the store once to count
 * records, then either writes default records when the store is empty or reads all eleven into
 * fields when it holds exactly eleven. Callers change the in-memory copy through setters and then
 * call a save method or saveAll; each save opens the store, overwrites one record at its fixed ID
 * and closes it again. The TCP and gateway settings are copied into the global Flags on load, and
 * saveSettings writes them from Flags.
 */
package cn.com.albetor.ezmap.map;

import cn.com.albetor.ezmap.conf.Flags;
import cn.com.albetor.ezmap.ui.MapBaseScreen;
import cn.com.albetor.j2me.awt.DataStream;
import cn.com.albetor.j2me.awt.GameCanvas;
import cn.com.albetor.j2me.awt.StringUtil;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * 本地存储
 */
public final class MapDataStore {

	/** 单例 */
	private static MapDataStore instance;

	/** 存储系统名字 */
	private String storeName;

	/** 存储系统结构 */
	private RecordStore recordStore;

	/** 记录数 */
	private int recordCount;

	/* 内存映像数据 */

	/** 设备信息 */
	private String deviceName;
	/**
	 * Record 8 holds this value. verifyDeviceId compares it with the running device's id on every
	 * load, and a mismatch sends an exit command to the current page.
	 */
	private String deviceId;
	/**
	 * Record 10 holds this value. It is set to 0 on first run and otherwise only read and written
	 * here, so any counting is up to callers of setLaunchCount.
	 */
	private int launchCount;

	/** 当前城市名 */
	private String cityName;

	/** 副标题 */
	private String subtitle;

	/** 最近使用的搜索字符串 */
	private String[] recentNames;

	/** 最大历史记录数 */
	public static int maxHistory;

	/** 待加入历史记录的名称 */
	private String latestName;

	/** 收藏夹 */
	private DataStream favorite;

	/** 城市标记或用户自定义的标记 */
	private int[] flags;

	/** 标签 */
	private String[] labels;

	/** 本地存储的数据 */
	private DataStream extraData;

	/** 设置项 */
	private boolean tcpEnabled = Flags.tcpEnabled;
	private boolean gatewayEnabled = Flags.gatewayEnabled;

	private MapDataStore() {
	}

	/** 获取实例 */
	public static MapDataStore getInstance() {
		if (instance == null) {
            instance = new MapDataStore();

			// 打开存储系统以读取记录数, 随后关闭
            instance.storeName = (String) GameCanvas.getSetting("store");
            // The store is opened only to read getNumRecords and is closed straight after.
            // initStore and loadStore then open it again, because openStore does nothing while a
            // handle is already held.
            instance.openStore();
            instance.closeStore();

			// 首次运行时初始化, 否则读取全部记录
			if (instance.recordCount == 0) {
                instance.initStore();
			} else if (instance.recordCount == 11) {
                instance.loadStore();
			}
		}
		return instance;
	}

	/**
	 * 删除数据库
	 */
	public boolean deleteStore() {
		try {
			if (storeName == null)
				return false;
			if (recordStore != null)
				closeStore();
			// The store is closed first because the MIDP API refuses to delete a record store that
			// is still open. The in-memory fields and the singleton are left as they were.
			RecordStore.deleteRecordStore(storeName);
			return true;
		} catch (Exception e) {
			MapBaseScreen.desktop.getCurrentPage().onCommand(this, "error:数据库删除错误");
		}
		return false;
	}

	/**
	 * 添加历史记录
	 */
	public void addRecent() {
		// A name that is already in the list is not moved to the front: the method returns and the
		// list stays unchanged. latestName must be set through setLatestName beforehand, and every
		// element must be non-null for equals to be called.
		for (int i = 0; i < recentNames.length; i++) {
			String s = recentNames[i];
			if (s.equals(latestName)) {
				return;
			}
		}

		// At most maxHistory old names are kept, plus the new one. Example: with maxHistory 5 and
		// 7 stored names, count is 5, the new array holds 6, the new name goes to index 0 and the
		// five most recent old names follow it.
		int count = recentNames.length;
		if (count > maxHistory)
			count = maxHistory;
		String[] newRecentNames = new String[count + 1];
		System.arraycopy(recentNames, 0, newRecentNames, 1, count);
		newRecentNames[0] = latestName;

		this.recentNames = newRecentNames;
	}

	/**
	 * 打开存储系统
	 */
	private void openStore() {
		try {
			if (storeName == null)
				return;
			// An existing handle is reused, so nested calls share it. The true argument creates
			// the store if it is missing, and recordCount is refreshed only when a new handle is
			// opened.
			if (recordStore != null)
				return;
			recordStore = RecordStore.openRecordStore(storeName, true);
			recordCount = recordStore.getNumRecords();
		} catch (Exception e) {
			MapBaseScreen.desktop.getCurrentPage().onCommand(this, "error:打开数据库错误");
		}
	}

	/**
	 * 关闭存储系统
	 */
	private void closeStore() {
		try {
			if (recordStore == null)
				return;
			recordStore.closeRecordStore();
			// Clearing the reference is what lets the next openStore open again. If
			// closeRecordStore throws, the reference stays set and later openStore calls keep
			// reusing that handle.
			recordStore = null;
		} catch (Exception e) {
			MapBaseScreen.desktop.getCurrentPage().onCommand(this, "error:关闭数据库错误");
		}
	}

	/**
	 * 初始化存储系统, 首次运行时执行, 打开并创建记录到内存
	 */
	private void initStore() {
		// Records are appended in a fixed order. A new MIDP store numbers records from 1 upward,
		// so this order defines IDs 1 to 11, which every load and save method addresses directly.
		// Reordering these blocks would break all of them.
		openStore();

		try {
			// 城市名
			DataStream out = new DataStream();
			String cityName = "成都";
			out.writeString(cityName);
			byte[] b = out.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			out.reset();

			// 副标题
			String subtitle = "";
			out.writeString(subtitle);
			b = out.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			out.reset();

			// 最近使用
			out.writeShort(0);
			b = out.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			out.reset();

			// 收藏夹
			out.writeInt(0);
			b = out.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			out.reset();

			// 城市标记和用户自定义标记
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(0);
			b = out.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			out.reset();

			// 标签
			out.writeString("");  // label1
			out.writeString("");  // label2
			b = out.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			out.reset();

			// 本地存储的数据
			out = new DataStream();
			b = out.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			out.reset();

			// 设备信息
			deviceId = StringUtil.getDeviceId();
			deviceName = StringUtil.getDeviceName();
			launchCount = 0;
			out = new DataStream();
			out.writeString(deviceId);
			b = out.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			out.reset();

			out = new DataStream();
			out.writeString(deviceName);
			b = out.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			out.reset();

			out = new DataStream();
			out.writeInt(launchCount);
			b = out.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			out.reset();

			// 设置项
			tcpEnabled = Flags.tcpEnabled;
			gatewayEnabled = Flags.gatewayEnabled;
			out = new DataStream();
			out.writeBoolean(tcpEnabled);
			out.writeBoolean(gatewayEnabled);
			b = out.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			out.reset();

			// 内存映像
			this.cityName = cityName;
			this.subtitle = subtitle;
			this.recentNames = new String[]{};
			this.favorite = null;
			this.flags = new int[4];
			this.labels = new String[]{ "", "" };
			this.extraData = null;
		} catch (Exception e) {
			MapBaseScreen.desktop.getCurrentPage().onCommand(this, "error:初始化数据库错误");
		}

		closeStore();
	}

	/**
	 * 读取存储系统全部记录到内存
	 */
	private boolean loadStore() {
		// The loaders run in record-ID order and share one try block. An exception in any loader
		// skips all later ones, and the fields they would fill keep their previous values.
		boolean valid = true;   // true=设备校验通过

		openStore();

		try {
			loadCityName();
			loadSubtitle();
			loadRecentNames();
			loadFavorite();
			loadFlags();
			loadLabels();
			loadExtraData();
			loadDeviceName();
			// A device mismatch does not stop loading. The remaining records are still read, and
			// the mismatch only shows in the false return value.
			valid = verifyDeviceId(); // 验证设备号
			loadLaunchCount();
			loadSettings();
		} catch (Exception e) {
			MapBaseScreen.desktop.getCurrentPage().onCommand(this, "error:初始化数据库错误");
		}

		closeStore();

		return valid;
	}

	/* 辅助函数 */

	private void saveRecord(int recordId, DataStream dataStream) {
		try {
			// IDs outside 1 to 11 are rejected before the store is touched. The resulting
			// exception is reported like any other write failure.
			if (recordId <= 0 || recordId > 11)
				throw new InvalidRecordIDException();
			// openStore does nothing if the caller already opened the store, but closeStore below
			// closes that shared handle as well. Each record write therefore ends with the store
			// closed.
			openStore();
			byte[] bytes = dataStream.toByteArray();
			recordStore.setRecord(recordId, bytes, 0, bytes.length);
			closeStore();
		} catch (Exception e) {
			MapBaseScreen.desktop.getCurrentPage().onCommand(this, "error:保存数据错误,请重新安装软件");
		}
	}

	/** 保存所有需要持久保存的数据 */
	public void saveAll() {
		// Saves run in record order. Each helper closes the store, so this outer open covers only
		// the first write and every later write reopens it.
		openStore();

		saveCityName();
		saveSubtitle();
		saveRecentNames();
		saveFavorite();
		saveFlags();
		saveLabels();
		saveExtraData();
		saveDeviceName();
		saveDeviceId();
		saveLaunchCount();
		saveSettings();

		closeStore();
	}

	private void saveDeviceName() {
		openStore();
		DataStream dataStream = new DataStream();
		dataStream.writeString(getDeviceName());
		saveRecord(9, dataStream);
		dataStream.reset();
		closeStore();
	}

	private void saveDeviceId() {
		openStore();
		DataStream dataStream = new DataStream();
		dataStream.writeString(getDeviceId());
		saveRecord(8, dataStream);
		dataStream.reset();
		closeStore();
	}

	private void saveLaunchCount() {
		openStore();
		DataStream dataStream = new DataStream();
		dataStream.writeInt(getLaunchCount());
		saveRecord(10, dataStream);
		dataStream.reset();
		closeStore();
	}

	/** 保存城市名 */
	public void saveCityName() {
		openStore();
		DataStream dataStream = new DataStream();
		dataStream.writeString(getCityName());
		saveRecord(1, dataStream);
		dataStream.reset();
		closeStore();
	}

	/** 保存副标题 */
	public void saveSubtitle() {
		openStore();
		DataStream dataStream = new DataStream();
		dataStream.writeString(getSubtitle());
		saveRecord(2, dataStream);
		dataStream.reset();
		closeStore();
	}

	/** 保存历史记录, 无记录时不保存 */
	public void saveRecentNames() {
		openStore();

		// An empty list is skipped, so record 3 keeps whatever it held before.
		if (recentNames.length == 0) {
			closeStore();
			return;
		}

		DataStream dataStream = new DataStream();
		dataStream.writeShort(recentNames.length);
		for (int i = 0; i < recentNames.length; i++) {
			dataStream.writeString(recentNames[i]);
		}
		saveRecord(3, dataStream);
		dataStream.reset();

		closeStore();
	}

	/**
	 * 保存收藏夹, 仅在收藏夹有数据时写入
	 */
	public void saveFavorite() {
		openStore();

		if (favorite == null) {
			closeStore();
			return;
		}

		DataStream dataStream = new DataStream();
		// Record 4 is an int byte count followed by the favorite bytes. With zero bytes available,
		// saveRecord is not called and record 4 stays as it was.
		int n = favorite.available();
		dataStream.writeInt(n);
		if (n > 0) {
			dataStream.writeByteArray(favorite.toByteArray());
			saveRecord(4, dataStream);
		}

		closeStore();
	}

	/**
	 * 保存城市标记
	 */
	public void saveFlags() {
		openStore();

		DataStream dataStream = new DataStream();
		// The layout must match loadFlags, which reads exactly four shorts into a new array.
		for (int i = 0; i < flags.length; i++) {
			dataStream.writeShort(flags[i]);
		}

		saveRecord(5, dataStream);
		closeStore();
	}

	/** 保存标签 */
	public void saveLabels() {
		openStore();

		DataStream dataStream = new DataStream();
		for (int i = 0; i < labels.length; i++) {
			dataStream.writeString(labels[i]);
		}

		saveRecord(6, dataStream);
		closeStore();
	}

	/** 保存用户本地数据 */
	public void saveExtraData() {
		openStore();

		DataStream dataStream;
		// A null extraData is stored as an empty record, which loadExtraData reads back as null.
		if (extraData == null) {
			dataStream = new DataStream();
		} else {
			dataStream = extraData;
		}
		saveRecord(7, dataStream);

		closeStore();
	}

	/** 保存全局设置 */
	private void saveSettings() {
		openStore();

		DataStream dataStream = new DataStream();
		// The global Flags are written here, not tcpEnabled or gatewayEnabled, so values passed
		// to setTcpEnabled or setGatewayEnabled reach storage only through Flags.
		dataStream.writeBoolean(Flags.tcpEnabled);
		dataStream.writeBoolean(Flags.gatewayEnabled);
		saveRecord(11, dataStream);

		closeStore();
	}

	/**
	 * 读取城市名 参见 {@link #saveCityName}
	 */
	private void loadCityName() throws Exception {
		DataStream dataStream = new DataStream(recordStore.getRecord(1));
		cityName = dataStream.readString();
	}

	/**
	 * 读取副标题 参见 {@link #saveSubtitle}
	 */
	private void loadSubtitle() throws Exception {
		DataStream dataStream = new DataStream(recordStore.getRecord(2));
		subtitle = dataStream.readString();
	}

	/**
	 * 读取记录历史 参见 {@link #saveRecentNames}
	 */
	private void loadRecentNames() throws Exception {
		DataStream dataStream = new DataStream(recordStore.getRecord(3));
		// The count is the short written by saveRecentNames. A count of 0 yields an empty array
		// rather than null, so addRecent and saveRecentNames can use length safely.
		short n = dataStream.readShort();

		recentNames = new String[n];
		for (int i = 0; i < n; i++) {
			recentNames[i] = dataStream.readString();
		}
	}

	/**
	 * 读取收藏夹 参见 {@link #saveFavorite}
	 */
	private void loadFavorite() throws Exception {
		DataStream src = new DataStream(recordStore.getRecord(4));
		// A zero length leaves favorite unchanged. Otherwise setFavorite stores a slice of the
		// decoded stream.
		int n = src.readInt();
		if (n > 0) {
			byte[] data = src.readByteArray();
			setFavorite(new DataStream(data));
		}
	}

	/**
	 * 读取城市标记
	 */
	private void loadFlags() throws Exception {
		DataStream dataStream = new DataStream(recordStore.getRecord(5));

		flags = new int[4];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = dataStream.readShort();
		}
	}

	/** 读取标签 */
	private void loadLabels() throws Exception {
		DataStream data = new DataStream(recordStore.getRecord(6));

		labels = new String[2];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = data.readString();
		}
	}

	/**
	 * 读取本地存储的数据
	 */
	private void loadExtraData() throws Exception {
		byte[] bytes = recordStore.getRecord(7);
		if (bytes == null) {
			this.extraData = null;
		} else {
			DataStream dataStream = new DataStream(bytes);
			// An empty record becomes null. getExtraData therefore returns null both before
			// anything is stored and after an empty stream is saved.
			this.extraData = (dataStream.available() > 0) ? dataStream : null;
		}
	}

	/**
	 * 读取设备信息
	 */
	private void loadDeviceName() throws Exception {
		DataStream dataStream = new DataStream(recordStore.getRecord(9));
		deviceName = dataStream.readString();
	}


	/**
	 * 验证设备
	 *
	 * @return 设备号与本机一致时为 true
	 */
	private boolean verifyDeviceId() throws Exception {
		DataStream dataStream = new DataStream(recordStore.getRecord(8));
		deviceId = dataStream.readString();

		// The local variable holds the running device's id and shadows the field just read from
		// record 8, which is why the field is reached through this.
		String deviceId = StringUtil.getDeviceId();
		if (!this.deviceId.equals(deviceId)) {
			MapBaseScreen.desktop.getCurrentPage().onCommand(this, "exit:手机更改，请重新下载软件");
			return false;
		}

		return true;
	}

	/**
	 * 读取启动的次数
	 */
	private void loadLaunchCount() throws Exception {
		DataStream dataStream = new DataStream(recordStore.getRecord(10));
		launchCount = dataStream.readInt();
	}

	/**
	 * 读取设置
	 */
	private void loadSettings() throws Exception {
		DataStream dataStream = new DataStream(recordStore.getRecord(11));
		tcpEnabled = dataStream.readBoolean();
		gatewayEnabled = dataStream.readBoolean();
		// 同步到全局设置
		Flags.tcpEnabled = tcpEnabled;
		Flags.gatewayEnabled = gatewayEnabled;
	}

	/* Getter / Setter */

	public String toString() {
		return deviceName + "\n" + deviceId + "\n" + launchCount;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getCityName() {
		return cityName;
	}

	public String[] getRecentNames() {
		return recentNames;
	}

	/**
	 * An index past the end gives 0 instead of throwing; a negative index still throws.
	 */
	public int getFlag(int i) {
		if (i > flags.length - 1)
			return 0;
		else
			return flags[i];
	}

	public String getRouteFrom() {
		return labels[0];
	}

	public String getRouteTo() {
		return labels[1];
	}

	public DataStream getFavorite() {
		if (favorite == null) {
			return null;
		} else {
			// Callers receive slice() of the stored stream, not the stream itself; the same holds
			// for getExtraData.
			return favorite.slice();
		}
	}

	public DataStream getExtraData() {
		if (extraData == null) {
			return null;
		} else {
			return extraData.slice();
		}
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getLaunchCount() {
		return launchCount;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setCityName(String s) {
		cityName = s;
	}

	public void setFavorite(DataStream stream) {
		// A null argument clears favorite, after which saveFavorite leaves record 4 untouched.
		favorite = (stream == null) ? null : stream.slice();
	}

	public void setExtraData(DataStream stream) {
		extraData = (stream == null) ? null : stream.slice();
	}

	public void setLaunchCount(int launchCount){
		this.launchCount = launchCount;
	}

	public void setTcpEnabled(boolean tcpEnabled) {
		this.tcpEnabled = tcpEnabled;
	}

	public void setGatewayEnabled(boolean gatewayEnabled){
		this.gatewayEnabled = gatewayEnabled;
	}

	public void setRouteFrom(String label) {
		// labels[0] and labels[1] make up record 6. A change reaches storage only through
		// saveLabels or saveAll.
		labels[0] = label;
	}

	public void setRouteTo(String label) {
		labels[1] = label;
	}

	public void setLatestName(String latestName) {
		this.latestName = latestName;
	}

	/**
	 * All four flags are replaced in memory only; saveFlags writes them as record 5.
	 */
	public void setFlags(int first, int second, int third, int fourth) {
		flags[0] = first;
		flags[1] = second;
		flags[2] = third;
		flags[3] = fourth;
	}
}
