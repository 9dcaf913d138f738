/*
 * Builds image cache keys of the form url_WIDTHxHEIGHT and offers a comparator that orders keys by
 * the text before their last underscore, so keys for one URL at different sizes compare as equal.
 */
package com.io.cache;

import java.util.Comparator;

public final class CacheKeys {
	
    public static String buildKey(String url, com.nostra13.universalimageloader.core.assist.ImageSize targetSize) {
        // For example, url "u" with getWidth() = 100 and getHeight() = 80 gives "u_100x80".
        return new StringBuilder(url).append("_").append(targetSize.getWidth()).append("x").append(targetSize.getHeight()).toString();
	}
	
    public static Comparator comparator() {
	return new Comparator() {

	    @Override
	    public int compare(Object o1, Object o2) {
			return compareKeys((String) o1, (String) o2);
	    }
		
	    public int compareKeys(String key1, String key2) {
			// A key with no underscore makes lastIndexOf return -1 and substring throw.
			String url1 = key1.substring(0, key1.lastIndexOf("_"));
			String url2 = key2.substring(0, key2.lastIndexOf("_"));
			return url1.compareTo(url2);
	    }
	};
    }
}
