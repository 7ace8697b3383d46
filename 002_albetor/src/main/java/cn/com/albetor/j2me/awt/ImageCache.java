/*
 * Caches images by key in a Hashtable: keys starting with a listed prefix are decoded from bytes
 * read through loader, all others are loaded as the resource key + ".png". A failed load returns
 * null and is not cached, so the next call tries again.
 */
package cn.com.albetor.j2me.awt;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {

	Hashtable cache;
	String[] prefixes;
	RecordStoreIndex loader;

	public ImageCache() {
		cache = new Hashtable();
		// With no prefixes, every key loads as a resource and loader is never used.
		prefixes = new String[0];
		loader = null;
	}

	private boolean matchesPrefix(String key) {
		for (int i = prefixes.length - 1; i >= 0; --i) {
			if (key.startsWith(prefixes[i])) {
				return true;
			}
		}
		return false;
	}

	public final Image getImage(String key) {
		Image image = (Image) cache.get(key);
		if (image != null) {
			return image;
		}
		try {
			if (matchesPrefix(key)) {
				byte[] bytes = loader.readRecord(key);
				if (bytes == null) {
					return null;
				}
				image = Image.createImage(bytes, 0, bytes.length);
			} else {
				image = Image.createImage(key + ".png");
			}
			cache.put(key, image);
			return image;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Null or empty keys clear everything; a listed key that is not yet cached is not loaded.
	 */
	public final void retainKeys(String[] keys) {
		if (keys == null || keys.length == 0) {
			cache.clear();
			return;
		}
		Hashtable kept = new Hashtable();
		for (int i = 0; i < keys.length; ++i) {
			Object obj = cache.get(keys[i]);
			if (obj != null) {
				kept.put(keys[i], obj);
			}
		}
		cache = kept;
	}
}
