/*
 * Downloads an image with the shared Ustcbbs.httpClient, so its cookies go along. It decodes the
 * image and keeps the bitmap by URL until clearCache is called.
 */
package bml.android.ustc.bbs.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import bml.android.ustc.bbs.Ustcbbs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Fetches images through the logged-in client and keeps them in memory.
 */
public class ImageManager {
	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public Bitmap getBitmap(String url) throws IOException {
		// The lock covers only cache reads and writes, not the download. Two threads asking for
		// the same uncached URL may both fetch it, and the later put wins.
		synchronized (cache) {
			if (cache.containsKey(url))
				return cache.get(url);
		}
		HttpResponse response = Ustcbbs.httpClient.execute(new HttpGet(url));
		byte[] data = EntityUtils.toByteArray(response.getEntity());
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// Data that cannot be decoded throws instead of being cached as null.
		if (bitmap == null)
			throw new IOException("not an image: " + url);
		synchronized (cache) {
			cache.put(url, bitmap);
		}
		return bitmap;
	}

	public void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}
}
