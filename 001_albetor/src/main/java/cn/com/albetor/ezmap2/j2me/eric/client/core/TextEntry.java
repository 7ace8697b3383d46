/*
 * Plain holder of four public string fields with no behaviour.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.core;

public final class TextEntry
{
	public String label;
	public String address;
	public String tag;
	public String extra;
}
