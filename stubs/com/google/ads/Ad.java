// Stand-in for the ad SDK's Ad: an ad service is not rebuilt here. See README.
package com.google.ads;

public interface Ad {
}
