/*
 * Holds two public mutable static switches, both on by default.
 */
package cn.com.albetor.ezmap.conf;

public final class Flags {
	public static boolean gatewayEnabled = true;
	public static boolean tcpEnabled = true;
}
