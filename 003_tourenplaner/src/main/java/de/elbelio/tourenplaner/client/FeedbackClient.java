package de.elbelio.tourenplaner.client;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.Progress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login at the portal (user account for feedback, cloud and upload) and the HTTP client used for
 * it.
 * <p>
 * Login: POST of the form fields {@code user} and {@code password} to the URL of the application
 * property {@code feedback.login.url}. An accepted login answers 200 with a JSON object
 * {@code {"userId": <long>, "name": "<display name>"}} (optional {@code "expiresAtMillis"}) and
 * sets the session cookie; 401 or 403 means the login was rejected.
 * <p>
 * A stored login is kept in {@code <appdir>/qdlogin.properties}.
 */
public class FeedbackClient {
    private static final Logger LOG = LoggerFactory.getLogger(FeedbackClient.class);

    public static final String DEFAULT_LOGIN_URL = "https://www.tourportal.example/tourenplaner/login";
    static final String LOGIN_FILE = "qdlogin.properties";
    /** how long a login without an expiry from the server counts */
    static final long DEFAULT_LOGIN_VALIDITY = 30L * 24 * 60 * 60 * 1000;

    /**
     * A successful login.
     */
    public static class LoginData {
        public long userId;
        public String cookie;
        public long expiresAtMillis;
        public String elbelioUser;
    }

    private final TourenplanerApp tpa;

    /** HTTP client for the portal, built on first use (the proxy comes from the user settings) */
    public final Supplier<OkHttpClient> feedbackOkHttp = Suppliers.memoize(FeedbackClient::createClient);

    public FeedbackClient(TourenplanerApp tpa) {
        this.tpa = tpa;
    }

    private static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
        UserSettings settings = UserSettings.getInstance();
        String host = settings.key_HTTPS_PROXY_HOST.get();
        String port = settings.key_HTTPS_PROXY_PORT.get();
        if (!Nullsafe.hasText(host)) {
            host = settings.key_HTTP_PROXY_HOST.get();
            port = settings.key_HTTP_PROXY_PORT.get();
        }
        if (Nullsafe.hasText(host)) {
            try {
                builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port.trim()))));
            } catch (NumberFormatException e) {
                LOG.error("Ungültiger Proxy-Port: {}", port);
            }
        }
        return builder.build();
    }

    /** the login URL (application property feedback.login.url) */
    static String getLoginUrl() {
        return TourenplanerApp.getApplicationPropertyString("feedback.login.url", DEFAULT_LOGIN_URL);
    }

    private File getLoginFile() {
        String dir = tpa != null && tpa.getApplicationDir() != null ? tpa.getApplicationDir()
                : RuntimeConfig.getInstance().applicationDir;
        return new File(dir, LOGIN_FILE);
    }

    /**
     * Checks user name and password at the portal.
     *
     * @return the login, or null if the portal rejected it
     * @throws IOException if the portal could not be reached or answered with an error
     */
    public LoginData checkAccountBlocking(String user, String password) throws IOException {
        Request request = new Request.Builder().url(getLoginUrl())
                .post(new FormBody.Builder().add("user", user).add("password", password).build()).build();
        try (Response response = feedbackOkHttp.get().newCall(request).execute()) {
            if (response.code() == 401 || response.code() == 403) {
                return null;
            }
            if (!response.isSuccessful()) {
                throw new IOException("Login: HTTP " + response.code());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Login: keine Antwort");
            }
            JsonObject json;
            try {
                json = JsonParser.parseString(body.string()).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new IOException("Login: Antwort nicht lesbar", e);
            }
            JsonElement userId = json.get("userId");
            if (userId == null || userId.isJsonNull()) {
                return null;
            }
            LoginData data = new LoginData();
            data.userId = userId.getAsLong();
            data.elbelioUser = json.has("name") ? json.get("name").getAsString() : user;
            data.expiresAtMillis = System.currentTimeMillis() + DEFAULT_LOGIN_VALIDITY;
            HttpUrl url = response.request().url();
            for (Cookie cookie : Cookie.parseAll(url, response.headers())) {
                data.cookie = cookie.name() + "=" + cookie.value();
                if (cookie.persistent()) {
                    data.expiresAtMillis = cookie.expiresAt();
                }
                break;
            }
            if (json.has("expiresAtMillis")) {
                data.expiresAtMillis = json.get("expiresAtMillis").getAsLong();
            }
            return data;
        }
    }

    /** the stored login, or null if there is none */
    public LoginData read() {
        File file = getLoginFile();
        if (!file.exists()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
            LoginData data = new LoginData();
            data.userId = Long.parseLong(props.getProperty("userId"));
            data.cookie = props.getProperty("cookie");
            data.expiresAtMillis = Long.parseLong(props.getProperty("expiresAtMillis"));
            data.elbelioUser = props.getProperty("name");
            return data;
        } catch (IOException | RuntimeException e) {
            LOG.error("Gespeicherter Login nicht lesbar: {}", file, e);
            return null;
        }
    }

    /** stores the login for the next start */
    public void store(LoginData data) {
        Properties props = new Properties();
        props.setProperty("userId", Long.toString(data.userId));
        props.setProperty("cookie", Nullsafe.string(data.cookie));
        props.setProperty("expiresAtMillis", Long.toString(data.expiresAtMillis));
        props.setProperty("name", Nullsafe.string(data.elbelioUser));
        try (OutputStream out = new FileOutputStream(getLoginFile())) {
            props.store(out, "Tourenplaner login");
        } catch (IOException e) {
            LOG.error("Login konnte nicht gespeichert werden", e);
        }
    }

    /** removes the stored login */
    public void unstore() {
        File file = getLoginFile();
        if (file.exists() && !file.delete()) {
            LOG.error("Gespeicherter Login konnte nicht gelöscht werden: {}", file);
        }
    }

    /**
     * With the user setting https.trustall=true the client accepts every server certificate and
     * host name (for test servers with their own certificate).
     */
    public static void trustAllIfConfigured(OkHttpClient.Builder builder) {
        if (!"true".equalsIgnoreCase(UserSettings.getInstance().key_HTTPS_TRUST_ALL.get())) {
            return;
        }
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { trustAll }, new SecureRandom());
            builder.sslSocketFactory(context.getSocketFactory(), trustAll);
            builder.hostnameVerifier((hostname, session) -> true);
        } catch (Exception e) {
            LOG.error("trustall nicht möglich", e);
        }
    }

    /**
     * A cancel state that passes the cancel on to a delegate set later (the running upload).
     */
    public static class CancellableWithStateAndDelegate extends Progress.StateCancellable {
        private volatile Progress.Cancellable delegate;

        public void setDelegate(Progress.Cancellable delegate) {
            this.delegate = delegate;
            if (isCancelled() && delegate != null) {
                delegate.cancel();
            }
        }

        @Override
        public void cancel() {
            super.cancel();
            Progress.Cancellable d = delegate;
            if (d != null) {
                d.cancel();
            }
        }
    }

    /**
     * Request body that reports the share written so far and stops writing once cancelled.
     */
    public static class ProgressCancellableRequestBody extends RequestBody implements Progress.Cancellable {
        private final RequestBody delegate;
        private final Progress progress;
        private volatile boolean cancelled = false;

        public ProgressCancellableRequestBody(RequestBody delegate, Progress progress) {
            this.delegate = delegate;
            this.progress = progress;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    if (cancelled) {
                        throw new IOException("Upload abgebrochen");
                    }
                    super.write(source, byteCount);
                    written += byteCount;
                    if (total > 0) {
                        progress.progress(Math.min(1.0, (double) written / total));
                    }
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }
}
