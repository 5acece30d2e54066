// Stand-in for the ad SDK's AdSize: an ad service is not rebuilt here. See README.
package com.google.ads;

public class AdSize {
	/**
	 * Only BANNER exists here; the SDK has more sizes.
	 */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width, height; // in dip

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
