package com.obvilor.CuteSerials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the whole body of a URL over HTTP.
 */
public class BytesDownloader {
	private URL url;

	public BytesDownloader(URL url) {
		this.url = url;
	}

	/**
	 * Returns the body, or null when the download fails.
	 */
	public byte[] connectAndGetBytes() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			// An HTTP error status makes getInputStream throw, so that case also ends up as null.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// An empty body gives an empty array, not null.
			for (int count; (count = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, count);
			}
			in.close();
			return body.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
