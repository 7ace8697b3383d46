/*
 * Holds a user name, a use count starting at 1 and an imei value. readFrom and writeTo store only
 * name then count through DataBuffer. buildQueryString turns the fields, the platform and the
 * registry version into URL-style parameters, and generateDeviceId builds an id without any
 * instance.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.core;

import java.util.Random;

import javax.bluetooth.LocalDevice;

import cn.com.albetor.j2me.eric.node.GameCanvas;
import cn.com.albetor.j2me.eric.utils.DataBuffer;

/**
 * 用户信息
 */
public final class UserProfile
{
	public String username;
	int count = 1;
	String imei;

	/** 根据蓝牙地址、时间、随机数等得到唯一编号 **/
	public static String generateDeviceId()
	{
		String bluetooth = null;
		try
		{
			// Without the Bluetooth API or an address, the exception is swallowed and a
			// time-and-random id is built instead.
			Class.forName("javax.bluetooth.LocalDevice");
			LocalDevice d = LocalDevice.getLocalDevice();
			bluetooth = d.getBluetoothAddress();
		} catch(Exception e)
		{
		}
		if(bluetooth != null)
			return bluetooth;

		String timePart = Long.toString(System.currentTimeMillis(), 16);
		// Shifting right by one with >>> makes the random value, and so its remainder,
		// non-negative. The id is hex time, then 0 to 126 padded to two digits, then 0 to 32766
		// padded to four; 10 gives '0a' and 255 gives '00ff'.
		int r1 = (new Random().nextInt() >>> 1) % 127;
		String hex = Integer.toHexString(r1);
		if(hex.length() == 1)
			hex = "0" + hex;
		String prefix = timePart + "-" + hex;

		r1 = (new Random().nextInt() >>> 1) % 32767;
		String hex2 = Integer.toHexString(r1);
		if(hex2.length() == 1)
			hex2 = "000" + hex2;
		if(hex2.length() == 2)
			hex2 = "00" + hex2;
		if(hex2.length() == 3)
			hex2 = "0" + hex2;
		hex2 = prefix + "-" + hex2;
		return hex2;
	}

	public final StringBuffer buildQueryString()
	{
		String platform = System.getProperty("microedition.platform");
		if(platform == null)
			platform = "null";
		StringBuffer buf = new StringBuffer();
		buf.append("username=").append(username);
		buf.append("&platform=").append(platform);
		buf.append("&version=").append(
				(String) GameCanvas.getRegistryValue("version"));
		buf.append("&count=").append(count);
		buf.append("&imei=").append(imei);
		return buf;
	}

	public final void incrementCount()
	{
		count++;
	}

	public final void readFrom(DataBuffer buf)
	{
		username = buf.readString();
		count = buf.readInt();
	}

	/** 写入信息 **/
	public final void writeTo(DataBuffer buf)
	{
		buf.writeString(username);
		buf.writeInt(count);
	}
}
