package ecdbc.uploadserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the central upload server of 006_ecdbc (NetExporter), which can't be had: an HTTPS
 * server on 127.0.0.1 that takes the multipart POST of /ecdb-upload/upload.py, stores the part
 * "file_1" under <dir>/uploads and answers with the sentence the client looks for.
 *
 * On start it makes in <dir>, if absent: server.p12 (a self-signed key for uploads.example, made
 * with the JDK's keytool), truststore.p12 (that certificate, password "changeit") and hosts (the
 * line "127.0.0.1 uploads.example"). A client JVM started with
 * -Djdk.net.hosts.file=<dir>/hosts -Djavax.net.ssl.trustStore=<dir>/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit reaches it under the name the client uses.
 *
 * Usage: java ecdbc.uploadserver.UploadServer <dir> [port, default 443]
 */
public class UploadServer {
    public static final String HOST = "uploads.example";
    public static final String PASSWORD = "changeit";
    static final String PATH = "/ecdb-upload/upload.py";
    static final String THANKS = "Thank you, the file has been uploaded.";

    private final File dir;
    private final File uploads;
    private HttpsServer server;
    private int count = 0;

    public UploadServer(File dir) throws Exception {
        this.dir = dir;
        this.uploads = new File(dir, "uploads");
        uploads.mkdirs();
        makeKeys(dir);
    }

    /** Makes server.p12, truststore.p12 and hosts in dir, unless they are there. */
    public static void makeKeys(File dir) throws Exception {
        dir.mkdirs();
        File keystore = new File(dir, "server.p12");
        File truststore = new File(dir, "truststore.p12");
        File cert = new File(dir, "server.cer");
        if (!keystore.exists()) {
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST, "-keystore", keystore.getPath(),
                "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "server", "-keystore", keystore.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
            truststore.delete();
        }
        if (!truststore.exists())
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(), "-keystore",
                truststore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        try (Writer w = new java.io.FileWriter(new File(dir, "hosts"))) {
            w.write("127.0.0.1 " + HOST + "\n127.0.0.1 localhost\n");
        }
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new IOException("keytool failed: " + out);
    }

    public void start(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The folder where the received files are stored (upload-1, upload-2, ...). */
    public File getUploads() {
        return uploads;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        String answer = "Bad request";
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
            byte[] content = part(body, boundary, "file_1");
            if (content != null) {
                File target;
                synchronized (this) {
                    target = new File(uploads, "upload-" + (++count));
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    out.write(content);
                }
                status = 200;
                answer = "<html><body>" + THANKS + "</body></html>";
            } else {
                answer = "No file_1 in the request";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The content of the multipart part with the given field name, or null. */
    static byte[] part(byte[] body, String boundary, String name) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0)
                return null;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\""))
                return Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: UploadServer <dir> [port]");
            System.exit(1);
        }
        UploadServer server = new UploadServer(new File(args[0]));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("Upload server on https://" + HOST + ":" + server.getPort() + PATH + ", files in " + server.getUploads());
    }
}
