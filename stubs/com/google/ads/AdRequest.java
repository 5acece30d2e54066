// Stand-in for the ad SDK's AdRequest: an ad service is not rebuilt here. See README.
package com.google.ads;

public class AdRequest {
	/** Why no ad came; the stand-in never fails, so it names no reason. */
	public enum ErrorCode {
	}
}
