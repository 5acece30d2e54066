/*
 * Wraps a link string in an ACTION_VIEW intent whose data is the parsed Uri, for callers to start.
 */
package com.obvilor.CuteSerials;

import android.content.Intent;
import android.net.Uri;

public class MarketCaller {
	static public Intent getMarketIntent(String marketLink)
	{
		Uri marketUri = Uri.parse(marketLink);
    	Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(marketUri);
		return intent;
	}
}
