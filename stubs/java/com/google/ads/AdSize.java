// Stand-in for the ad SDK's banner sizes.
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize(50);
	final int height;

	AdSize(int height) {
		this.height = height;
	}
}
