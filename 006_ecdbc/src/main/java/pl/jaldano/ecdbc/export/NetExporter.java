package pl.jaldano.ecdbc.export;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.protocol.Protocol;

/** Handles all the networking stuff for net-exporter.
 *
 */
public class NetExporter {
    private static String SERVER = "uploads.example";
    private static String SCRIPT = "/ecdb-upload/upload.py";
    private HttpClient httpClient_ = new HttpClient();

    /** Exception thrown when sending data fails.
     */
    public static class ExportException extends Exception {
        /** Creates exception with explanation derived from
         * the given one.
         *
         * @param t
         */
        public ExportException(Throwable t) {
            super(t);
        }

        /** Creates exception with given explanation.
         *
         * @param str
         */
        public ExportException(String str) {
            super(str);
        }
    }


    /** Creates an exporter instance.
     */
    public NetExporter() {
        Protocol https = Protocol.getProtocol("https");
        // Every request goes to this fixed host over HTTPS on port 443; SCRIPT is resolved against
        // it.
        httpClient_.getHostConfiguration().setHost(SERVER, 443, https);

    }

    /** Exports the given file information to the ECDB server.
     *
     * @param file Specifies file where client data was saved.
     *
     * @exception ExportException is thrown when data transfer fail
     *
     * @return whether export succeeded
     */
    public boolean export(File file) throws ExportException, NoClassDefFoundError {
        // A new PostMethod per call; the connection is always released in finally, even after a
        // failure.
        PostMethod post = new PostMethod(SCRIPT);
        post.setDoAuthentication( true );

        try {
            /* Build request */
            Part[] parts = {
                new FilePart("file_1", "foofile", file),
            };
            post.setRequestEntity(new MultipartRequestEntity(parts,
                post.getParams()));

            /* Execute export */
            int status = httpClient_.executeMethod(post);
            // A non-200 status is reported as an exception rather than a false return, so callers
            // never see false from this method.
            if (status != HttpStatus.SC_OK) {
                throw new ExportException("Export failed: " +
                    post.getStatusLine());
            } else {
                /* Interpret reply */
                String responseBody = post.getResponseBodyAsString();
                // A 200 reply is not enough: success also needs this exact sentence in the body,
                // so a change of wording on the server would make every upload fail.
                boolean succeeded = responseBody.contains(
                    "Thank you, the file has been uploaded.");
                if (!succeeded) {
                    throw new ExportException("Server response: " +
                        responseBody);
                }
                return true;
            }
        } catch (IOException e) {
            // I/O errors are wrapped so callers handle a single checked exception type.
            throw new ExportException(e);
        } finally {
            post.releaseConnection();
        }
    }
}
