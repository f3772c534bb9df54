/*
 * Queries a fixed HTTPS service for data about one member and turns the JSON array it returns into
 * a Java list. Each public method only builds the URL with its query parameters and hands it, with
 * a per-element converter, to exceuteServerCall. That method first copies any configured proxy
 * host and port from UserSettings into the JVM system properties; getServerResponse then opens the
 * connection, parses the body and applies the converter to each array element in order. A null
 * list means the call failed or the body was not an array, while a null entry inside the list
 * means one element could not be converted.
 */
package de.elbelio.tourenplaner.client.qdservice;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.elbelio.tourenplaner.client.UserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QdServiceClient {
	private static final Logger LOG = LoggerFactory.getLogger(QdServiceClient.class);

	/**
	 * Each array element is a JSON object that Gson maps onto ListenInfo by field name.
	 */
	public static List<ListenInfo> getListen(long mitgliedId) {
		String url = "https://tourservice.example:8757/api/v1/qdlistsandmissions?mid=" + mitgliedId;

		return exceuteServerCall(url, QdServiceClient::getListenInfo);
	}

	/**
	 * Each array element is expected to be a JSON number and is converted by getLong.
	 */
	public static List<Long> getPaesse(long mitgliedId, long listId) {
		String url = "https://tourservice.example:8757/api/v1/qdpaesse?mid=" + mitgliedId + "&lid=" + listId;

		return exceuteServerCall(url, QdServiceClient::getLong);
	}

	public static List<Long> getBefahrungen(long mitgliedId) {
		String url = "https://tourservice.example:8757/api/v1/qdbefahrungen?mid=" + mitgliedId;

		return exceuteServerCall(url, QdServiceClient::getLong);
	}

	/**
	 * Never throws: any exception from the proxy setup, the connection, parsing or a converter is
	 * logged as an error and turned into a null return, so callers must check for null before
	 * iterating.
	 */
	private static <T> List<T> exceuteServerCall(String url, Function<JsonElement, T> setter) {
		try {
			setProxyProperties();
			List<T> r = getServerResponse(url, setter);
			// getServerResponse returns null only when the top-level JSON is not an array, and
			// that case is logged at info level under the timeout message.
			if (r == null) {
				LOG.info("Timeout beim Zugriff auf den QD-Listen-Service: " + url);
			}
			return r;
		} catch (Exception e) {
			LOG.error("Fehler beim Zugriff auf den QD-Listen-Service: " + url, e);
			return null;
		}
	}

	/**
	 * Reads the body as UTF-8 JSON and maps each element of a top-level array through setter,
	 * returning null for any other top-level value such as an object or a bare number.
	 */
	private static <T> List<T> getServerResponse(String url, Function<JsonElement, T> setter)
			throws IOException, SecurityException, IllegalArgumentException, NoSuchAlgorithmException,
			KeyManagementException {
		//accept all certificates, no validation

		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, getNonValidatingTrustManager(), new java.security.SecureRandom());

		URLConnection uc = new URL(url).openConnection();
		if (uc instanceof HttpsURLConnection) {
			((HttpsURLConnection) uc).setSSLSocketFactory(sc.getSocketFactory());
			((HttpsURLConnection) uc).setHostnameVerifier(getAcceptedHostnameVerifier());
		}
		String userpass = String.format("%s:%s", "SERVICE_USER", "SERVICE_PASSWORD");
		String basicAuth = "Basic " + new String(Base64.getEncoder().encode(userpass.getBytes()));
		uc.setRequestProperty("Authorization", basicAuth);

		// try-with-resources closes the response stream both on the normal path and when parsing
		// throws.
		try (InputStream in = uc.getInputStream();) {
			JsonElement parsedLine;
			// With debug logging on, the whole body is read into a string first so it can be
			// logged and then parsed; otherwise the reader is parsed directly as a stream without
			// holding the text.
			if (LOG.isDebugEnabled()) {
				String reader = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
				LOG.debug("read from {}\n{}", url, reader);
				parsedLine = JsonParser.parseString(reader);
			} else {
				parsedLine = JsonParser.parseReader(new InputStreamReader(in, Charsets.UTF_8));
			}
			if (!parsedLine.isJsonArray()) {
				return null;
			}
			JsonArray json = parsedLine.getAsJsonArray();
			List<T> r = new ArrayList<T>();
			// The result keeps the array's order and size; setter may return null, so entries can
			// be null.
			for (JsonElement je : json) {
				r.add(setter.apply(je));
			}
			return r;
		}
	}

	private static HostnameVerifier getAcceptedHostnameVerifier() {
		// this verifier is only set per connection, so the default stays the JVM verifier and delegation does not recurse
		HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		return (String hostname, SSLSession sslSession) -> {
			if (hostname.equals("tourservice.example")) {
				return true;
			}
			return defaultVerifier.verify(hostname, sslSession);
		};
	}

	private static TrustManager[] getNonValidatingTrustManager() {
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		return trustAllCerts;
	}

	/**
	 * Writes JVM-wide system properties, so the proxy applies to every later URL connection in the
	 * process, not just this client's. Nothing is written when the host is null or empty, so
	 * values from an earlier call stay in place; the port is only set together with a non-empty
	 * host.
	 */
	private static void setProxyProperties() {
		String proxyHost = UserSettings.getInstance().key_HTTP_PROXY_HOST.get();
		String proxyPort = UserSettings.getInstance().key_HTTP_PROXY_PORT.get();
		if (proxyHost != null && proxyHost.length() > 0) {
			Properties systemSettings = System.getProperties();
			systemSettings.put("http.proxyHost", proxyHost);
			systemSettings.put("https.proxyHost", proxyHost);
			if(proxyPort != null && proxyPort.length() > 0) {
			systemSettings.put("http.proxyPort", proxyPort);
			systemSettings.put("https.proxyPort", proxyPort);
			}
			System.setProperties(systemSettings);
		}
	}

	/**
	 * One default Gson instance is shared by every getListenInfo call.
	 */
	private static final Gson gsonForReading = new GsonBuilder().create();

	/**
	 * Gson fills name, id and group from matching JSON keys; if it throws one of the two caught
	 * exceptions the element is logged and mapped to null instead of failing the whole list.
	 */
	private static ListenInfo getListenInfo(JsonElement json) {
		try {
			return gsonForReading.fromJson(json, ListenInfo.class);
		} catch (ClassCastException | IllegalStateException e) {
			LOG.warn("json:" + json, e);
			return null;
		}
	}

	/**
	 * A JSON number such as 42 yields 42L; if getAsLong throws one of the two caught exceptions
	 * the element becomes null, while any other exception escapes to exceuteServerCall and makes
	 * the whole result null.
	 */
	private static Long getLong(JsonElement json) {
		try {
			return json.getAsLong();
		} catch (ClassCastException | IllegalStateException e) {
			LOG.warn("json:" + json, e);
			return null;
		}
	}

}
