/*
 * Caches images loaded from application resources under a size prefix chosen once from the "width"
 * registry value, so repeated loads of a name reuse one Image object. retainImages prunes the
 * cache to a given set of names, and getSizeDir exposes the chosen prefix.
 */
package cn.com.albetor.j2me.eric.utils;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import cn.com.albetor.j2me.eric.node.GameCanvas;

public final class ImageCache {

	private Hashtable cache = new Hashtable();

	private String sizeDir;

	/** Creates a new instance of ImageCache */
	public ImageCache() {
		// Widths below 135 give "s", 135 to 179 give "m", and 180 or more give "l"; for example,
		// 176 picks "m".
		final int width = Integer.parseInt((String) GameCanvas.getRegistryValue("width"));
		if (width < 135)
			sizeDir = "s";
		else if (width < 180)
			sizeDir = "m";
		else
			sizeDir = "l";
	}

	public final Image loadImage(final String name) {
		// With prefix "m", the name "logo" becomes key "/mlogo" and is read from "/mlogo.png".
		final String imgName = "/" + this.sizeDir + name;
		Image img = (Image) this.cache.get(imgName);
		if (img != null) {
			return img;
		}
		try {
			img = Image.createImage(imgName + ".png");
			this.cache.put(imgName, img);
			return img;
		} catch (Exception e) {
		}
		// A failed load caches nothing, so the next call for that name tries again.
		return null;
	}

	public final void retainImages(String[] names) {
		if (names == null || names.length == 0) {
			this.cache.clear();
			return;
		}
		Hashtable tmp = new Hashtable();
		for (int i = 0; i < names.length; i++) {
			// Rewrites the caller's array entries in place to their prefixed keys.
			names[i] = "/" + this.sizeDir + names[i];
			Object img = this.cache.get(names[i]);
			if (img != null)
				tmp.put(names[i], img);
		}
		this.cache = tmp;
	}

	public final String getSizeDir() {
		return this.sizeDir;
	}

}
