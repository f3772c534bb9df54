/*
 * Upload tests against an UploadServer started once on port 443 in serverDir, which also holds the
 * hosts file and truststore.p12 that clients use. StandaloneExporter runs in a child JVM whose -D
 * options set name resolution and trust. The NetExporterGui test runs in this JVM, so it registers
 * a commons-httpclient https protocol instead. Each test counts the server's upload files before
 * and after.
 */
package pl.jaldano.ecdbc.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.jaldano.ecdbc.EcdbcTestSupport.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ecdbc.uploadserver.UploadServer;
import pl.jaldano.ecdbc.forms.MainWindowForm;

/** Uploads to the stand-in of the central server, on 127.0.0.1:443 under the client's host name. */
@Timeout(120)
class UploadTest {
    static File serverDir;
    static UploadServer server;

    @BeforeAll
    static void startServer() throws Exception {
        initDatabase();
        serverDir = new File(dir, "uploadserver");
        server = new UploadServer(serverDir);
        // Started once before all tests of the class and stopped in stopServer.
        server.start(443);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * The server keeps one file per upload, so the count rises by one per successful send.
     */
    private File[] uploads() {
        return server.getUploads().listFiles();
    }

    @Test
    void standaloneExporterUploadsTheGivenFile() throws Exception {
        File file = new File(dir, "given.txt");
        Files.writeString(file.toPath(), "some data");
        int before = uploads().length;
        String out = runJava("pl.jaldano.ecdbc.export.StandaloneExporter",
            "-Djdk.net.hosts.file=" + new File(serverDir, "hosts"),
            "-Djavax.net.ssl.trustStore=" + new File(serverDir, "truststore.p12"),
            "-Djavax.net.ssl.trustStorePassword=" + UploadServer.PASSWORD, file.getPath());
        assertEquals(before + 1, uploads().length, out);
        // Success means the child printed nothing at all.
        assertTrue(out.isBlank(), out);
    }

    @Test
    void standaloneExporterReportsAnUnreachableServer() throws Exception {
        File file = new File(dir, "given.txt");
        Files.writeString(file.toPath(), "some data");
        // without the trust store the stand-in's certificate is refused
        String out = runJava("pl.jaldano.ecdbc.export.StandaloneExporter",
            "-Djdk.net.hosts.file=" + new File(serverDir, "hosts"), file.getPath());
        // Failure is reported through output that names ExportException.
        assertTrue(out.contains("ExportException"), out);
    }

    @Test
    void netExporterSendsTheAnonymousExport() throws Exception {
        MainWindowForm main = mainWindow();
        // this JVM's resolver and default trust store are already set: the test gives commons-httpclient
        // a socket factory that does the same as -Djdk.net.hosts.file and the trust store
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(serverDir, "truststore.p12"))) {
            // Opened with the same PASSWORD that the child JVMs pass as trustStorePassword.
            trust.load(in, UploadServer.PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers and the default random source; only the server's trust store is trusted.
        ssl.init(null, tmf.getTrustManagers(), null);
        // Replaces the global https protocol of commons-httpclient; the finally block unregisters
        // it so later code gets the default again.
        Protocol.registerProtocol("https", new Protocol("https", new LocalFactory(ssl), 443));
        try {
            int before = uploads().length;
            okNext();
            SwingUtilities.invokeAndWait(() -> new NetExporterGui(main).export());
            // The window being enabled again shows that the export has finished its GUI work.
            assertTrue(waitFor(() -> uploads().length == before + 1 && main.isEnabled()));
            // The file name is the new count, e.g. 2 uploads before gives upload-3.
            File sent = new File(server.getUploads(), "upload-" + (before + 1));
            String xml = new String(new GZIPInputStream(new FileInputStream(sent)).readAllBytes(), "UTF-8");
            assertTrue(xml.contains("<CardiacDataExchange") && xml.contains("ExportNumber"), xml);
        } finally {
            Protocol.unregisterProtocol("https");
        }
    }

    /** Connects the server's host name to 127.0.0.1 over TLS with the given context. */
    static class LocalFactory implements SecureProtocolSocketFactory {
        final SSLContext ssl;

        LocalFactory(SSLContext ssl) {
            this.ssl = ssl;
        }

        private String map(String host) {
            return UploadServer.HOST.equals(host) ? "127.0.0.1" : host;
        }

        public Socket createSocket(String host, int port) throws IOException {
            return ssl.getSocketFactory().createSocket(map(host), port);
        }

        /**
         * The local address and port are ignored.
         */
        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return createSocket(host, port);
        }

        public Socket createSocket(String host, int port, InetAddress local, int localPort, HttpConnectionParams params)
                throws IOException {
            // An unconnected socket is connected with the timeout from params; 0 means wait
            // without limit.
            Socket socket = ssl.getSocketFactory().createSocket();
            socket.connect(new InetSocketAddress(map(host), port), params.getConnectionTimeout());
            return socket;
        }

        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket.
            return ssl.getSocketFactory().createSocket(socket, map(host), port, autoClose);
        }
    }
}
