package cn.com.albetor.ezmap.conf;

/**
 * Global switches read as static fields; writes are visible to every user of the class.
 */
public final class Flags {
	public static boolean networkEnabled = true;
	public static boolean compressEnabled = true;
}
