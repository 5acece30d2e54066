/*
 * Lists the series from the configured XML and opens the link of a tapped one. onCreate starts a
 * background download, onPostExecute stores the parsed data and shows its names as rows, and a tap
 * reads the link at the same position.
 */
package com.obvilor.CuteSerials;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The "get more" screen: one row per series of the list at xmlConfigureUrl; a tap opens the
 * series' market link.
 */
public class SeriesList extends ListActivity {
	private SeriesListData seriesListData = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AsyncLoadSeriesList().execute(new String[] { getResources().getString(R.string.xmlConfigureUrl) });
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The parser appends names and links in pairs, so a row's position picks its own link;
		// seriesListData is set only in onPostExecute.
		startActivity(MarketCaller.getMarketIntent(seriesListData.links.get(position)));
	}

	private class AsyncLoadSeriesList extends AsyncTask<String, Void, SeriesListData>
	{
		@Override
		protected SeriesListData doInBackground(String... params) {
			byte[] xmlBytes = null;
			try {
				xmlBytes = new BytesDownloader(new URL(params[0])).connectAndGetBytes();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			// A bad URL or a failed download leaves xmlBytes null, and the parser then returns an
			// empty list rather than null.
			return SeriesListData.getSeriesListFromXml((xmlBytes == null)?null:new ByteArrayInputStream(xmlBytes));
		}

		@Override
		protected void onPostExecute(SeriesListData result) {
			seriesListData = result;
			setListAdapter(new ArrayAdapter<String>(SeriesList.this, android.R.layout.simple_list_item_1, result.names));
		}
	}
}
