/*
 * Builds an HttpURLConnection for one download source: it parses the URL via URI, sets the given
 * request method and a 20-second connect and read timeout, and adds each configured header.
 */
package de.elbelio.tourenplaner.downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

/**
 * Oeffnet die Verbindungen der Downloads mit java.net.HttpURLConnection.
 */
public class HttpUrlDownloadFactory {
	private static final int TIMEOUT_MILLIS = 20000;

	public HttpURLConnection open(FolderConfiguration.UrlAndHeaders source, String method) throws IOException {
		HttpURLConnection con = (HttpURLConnection) URI.create(source.getUrl()).toURL().openConnection();
		con.setRequestMethod(method);
		con.setConnectTimeout(TIMEOUT_MILLIS);
		con.setReadTimeout(TIMEOUT_MILLIS);
		// setRequestProperty replaces any earlier value for the same header name.
		for (Map.Entry<String, String> header : source.getHeaders().entrySet()) {
			con.setRequestProperty(header.getKey(), header.getValue());
		}
		return con;
	}
}
