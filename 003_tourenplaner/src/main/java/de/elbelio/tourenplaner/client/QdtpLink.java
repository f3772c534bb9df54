package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JOptionPane;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A *.qdtplink file points at a tour stored in the cloud (the portal). It is a properties text
 * file (UTF-8):
 * <pre>
 * url=&lt;address of the .qdtp; http(s), or a file path relative to the link file&gt;
 * uploadurl=&lt;address the changed tour is uploaded to; optional&gt;
 * key=&lt;key of the tour at the portal; optional&gt;
 * fileset=none|tipp|pass (what is uploaded besides the tour; default none)
 * </pre>
 * Loading it loads the tour and attaches the link, which adds its entries to the cloud menu.
 */
public class QdtpLink {
    private static final Logger LOG = LoggerFactory.getLogger(QdtpLink.class);

    /**
     * The cloud data of a tour loaded through a link.
     */
    public static class TourAttachment {
        public final String url;
        public final String uploadUrl;
        public final String key;
        public final ExportUi.FileSet fileset;

        public TourAttachment(String url, String uploadUrl, String key, ExportUi.FileSet fileset) {
            this.url = url;
            this.uploadUrl = uploadUrl;
            this.key = key;
            this.fileset = fileset;
        }

        /** adds the upload of the changed tour to the cloud menu, if the link has an upload address */
        public void extendCloudMenu(MenuCreationHelper mch, JMenu menu, TourenplanerApp tpa) {
            if (Nullsafe.hasText(uploadUrl)) {
                mch.insertMenuItem(menu, "MENU_QDTPLINK_UPLOAD", (e, p, u) -> tpa.onUploadForType(fileset, uploadUrl, key));
            }
        }
    }

    private QdtpLink() {
    }

    /** reads a link file */
    static TourAttachment read(File linkfile) throws IOException {
        Properties props = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(linkfile), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        String url = props.getProperty("url");
        if (!Nullsafe.hasText(url)) {
            throw new IOException("no url in " + linkfile);
        }
        url = url.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            File local = new File(url);
            if (!local.isAbsolute()) {
                local = new File(linkfile.getAbsoluteFile().getParentFile(), url);
            }
            url = local.getPath();
        }
        ExportUi.FileSet fileset = ExportUi.FileSet.valueOf(Nullsafe.defaultIfEmpty(props.getProperty("fileset"), "none").trim());
        return new TourAttachment(url, Nullsafe.string(props.getProperty("uploadurl")).trim(),
                Nullsafe.hasText(props.getProperty("key")) ? props.getProperty("key").trim() : null, fileset);
    }

    /** the .qdtp of the link as a local file: downloaded into a temp folder if it is remote */
    static File fetch(TourAttachment link, TourenplanerApp tpa) throws IOException {
        if (!link.url.startsWith("http://") && !link.url.startsWith("https://")) {
            return new File(link.url);
        }
        Request.Builder builder = new Request.Builder().url(link.url);
        String cookie = tpa.getLoginCookie();
        HttpUrl portal = HttpUrl.parse(FeedbackClient.getLoginUrl());
        if (cookie != null && portal != null && portal.host().equals(HttpUrl.get(link.url).host())) {
            builder.header("Cookie", cookie);
        }
        try (Response response = tpa.feedbackClient.feedbackOkHttp.get().newCall(builder.build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + link.url);
            }
            String name = new File(response.request().url().pathSegments().get(response.request().url().pathSize() - 1)).getName();
            if (!name.toLowerCase().endsWith(".qdtp")) {
                name = "tour.qdtp";
            }
            File target = new File(Files.createTempDirectory("qdtplink_").toFile(), name);
            try (InputStream in = body.byteStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return target;
        }
    }

    /** loads the tour a link file points at into the application */
    public static void loadIntoUi(String filename, TourenplanerApp tpa) {
        TourAttachment link;
        File qdtp;
        try {
            link = read(new File(filename));
            qdtp = fetch(link, tpa);
        } catch (IOException | RuntimeException e) {
            LOG.error("Link {} nicht ladbar", filename, e);
            JOptionPane.showMessageDialog(TourenplanerApp.getMainWnd(), TPStrings.get("ERROR_LOADING_TOUR") + "\n" + e.getMessage(),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        QdtpFileFormat.loadTourIntoUi(qdtp.getPath(), null, tpa);
        tpa.getCurrentTour().qdtpLinkAttachment = link;
        tpa.rebuildCloudMenu();
    }
}
