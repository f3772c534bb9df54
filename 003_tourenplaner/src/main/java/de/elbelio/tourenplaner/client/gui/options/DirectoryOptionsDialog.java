/*
 * Lets the user pick external programs and the tour folder and stores each choice in the settings.
 * The constructor builds one row per setting: browser path and tour folder always, a
 * use-default-browser checkbox only on Windows, Google Earth and PDF viewer paths only on Linux
 * and macOS. Each row's "..." button runs a select method that writes its setting at once. onOK
 * only stores the checkbox state and then closes.
 */
package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.util.OS;

public class DirectoryOptionsDialog extends TPOptionsDialog {

	private static final long serialVersionUID = -1L;
	final JLabel pathBrowser;
	/**
	 * Stays null unless the Linux or macOS rows are built; only their buttons reach the method
	 * that uses it.
	 */
	JLabel pathGE = null;
	final JLabel pathTouren;
	JLabel pathPdfViewer = null;
	/**
	 * Each of these path strings holds the current choice and is passed as the start location to
	 * the next chooser.
	 */
	String sBrowserPath;
	String sGEPath = null;
	String pdfViewerPath = null;
	String sTourenPath;
	/**
	 * Created only on Windows; selectBrowserDir checks it for null, and onOK reaches it only under
	 * the same OS test that created it.
	 */
	JCheckBox chkUseStandardBrowser = null;

	public DirectoryOptionsDialog(Frame owner) {
		super(owner);
		setTitle(TPStrings.get("DLG_PATHS_TITLE"));
		setSize(700, 200);

		JPanel panelCenter = new JPanel();

		// internet browser-pfad
		JPanel row1 = new JPanel();
		row1.setLayout(new BorderLayout());
		JLabel lblBrowser = new JLabel(TPStrings.get("DLG_PATHS_BROWSER") + ": ");
		lblBrowser.setPreferredSize(new Dimension(230, 20));
		pathBrowser = new JLabel("");
		pathBrowser.setPreferredSize(new Dimension(430, 20));
		sBrowserPath = settings.key_PATH_BROWSER.get();
		// A missing or empty setting shows the no-selection text in angle brackets instead of a
		// blank label.
		if ((sBrowserPath == null) || (sBrowserPath.length() <= 0))
			pathBrowser.setText("<" + TPStrings.get("DLG_PATHS_NOSELECTION") + ">");
		else
			pathBrowser.setText(sBrowserPath);
		JButton btnSelectBrowserPath = new JButton("...");
		btnSelectBrowserPath.setPreferredSize(new Dimension(20, 20));
		row1.add(lblBrowser, BorderLayout.WEST);
		row1.add(pathBrowser, BorderLayout.CENTER);
		row1.add(btnSelectBrowserPath, BorderLayout.EAST);
		btnSelectBrowserPath.addActionListener(e -> selectBrowserDir());

		panelCenter.add(row1);

		if (OS.isWindows() || OS.isWindowsXP() || OS.isWindows2003()) {
			// Windows: Checkbox "Std.-Internetbrowser verwenden"
			JPanel row2 = new JPanel();
			row2.setLayout(new BorderLayout());
			chkUseStandardBrowser = new JCheckBox(TPStrings.get("DLG_PATHS_USESTANDARDBROWSER"),
					settings.key_PATH_USESTANDARDBROWSER.getBoolean());
			row2.add(chkUseStandardBrowser, BorderLayout.WEST);
			JLabel dummy = new JLabel("");
			dummy.setPreferredSize(new Dimension(350, 20));
			row2.add(dummy, BorderLayout.CENTER);
			panelCenter.add(row2);
		}

		if (OS.isLinux() || OS.isMacOSX()) {
			// Googleearth-path
			JPanel row3 = new JPanel();
			row3.setLayout(new BorderLayout());
			JLabel lblGoogleEarth = new JLabel(TPStrings.get("DLG_PATHS_GOOGLEEARTH") + ": ");
			lblGoogleEarth.setPreferredSize(new Dimension(230, 20));
			pathGE = new JLabel("");
			pathGE.setPreferredSize(new Dimension(430, 20));
			sGEPath = settings.key_PATH_GOOGLEEARTH.get();
			if ((sGEPath == null) || (sGEPath.length() <= 0))
				pathGE.setText("<" + TPStrings.get("DLG_PATHS_NOSELECTION") + ">");
			else
				pathGE.setText(sGEPath);
			JButton btnSelectGEPath = new JButton("...");
			btnSelectGEPath.setPreferredSize(new Dimension(20, 20));
			row3.add(lblGoogleEarth, BorderLayout.WEST);
			row3.add(pathGE, BorderLayout.CENTER);
			row3.add(btnSelectGEPath, BorderLayout.EAST);
			btnSelectGEPath.addActionListener(e -> selectGoogleEarth());
			panelCenter.add(row3);
		}

		if (OS.isLinux() || OS.isMacOSX()) {
			// PDF-Viewer-path
			JPanel rowPdfViewer = new JPanel();
			rowPdfViewer.setLayout(new BorderLayout());
			JLabel lblPdfViewer = new JLabel("PDF-Viewer: ");
			lblPdfViewer.setPreferredSize(new Dimension(230, 20));
			pathPdfViewer = new JLabel("");
			pathPdfViewer.setPreferredSize(new Dimension(430, 20));
			pdfViewerPath = settings.key_PATH_PDFVIEWER.get();
			// Here the empty test goes through OtherUtils.isValid instead of the explicit null and
			// length check used for the browser and Google Earth rows.
			if (OtherUtils.isValid(pdfViewerPath))
				pathPdfViewer.setText(pdfViewerPath);
			else
				pathPdfViewer.setText("<" + TPStrings.get("DLG_PATHS_NOSELECTION") + ">");
			JButton btnSelectPdfViewerPath = new JButton("...");
			btnSelectPdfViewerPath.setPreferredSize(new Dimension(20, 20));
			rowPdfViewer.add(lblPdfViewer, BorderLayout.WEST);
			rowPdfViewer.add(pathPdfViewer, BorderLayout.CENTER);
			rowPdfViewer.add(btnSelectPdfViewerPath, BorderLayout.EAST);
			btnSelectPdfViewerPath.addActionListener(e -> selectPdfViewer());
			panelCenter.add(rowPdfViewer);
		}

		// Touren-Pfad
		JPanel row4 = new JPanel();
		row4.setLayout(new BorderLayout());
		JLabel lblTouren = new JLabel(TPStrings.get("DLG_PATHS_TOURPATH") + ": ");
		lblTouren.setPreferredSize(new Dimension(230, 20));
		pathTouren = new JLabel("");
		pathTouren.setPreferredSize(new Dimension(430, 20));
		sTourenPath = settings.key_PATH_TOURENDIR.get();
		if (OtherUtils.isValid(sTourenPath))
			pathTouren.setText(sTourenPath);
		else
			pathTouren.setText("<" + TPStrings.get("DLG_PATHS_NOSELECTION") + ">");
		JButton btnSelectTourenPath = new JButton("...");
		btnSelectTourenPath.setPreferredSize(new Dimension(20, 20));
		row4.add(lblTouren, BorderLayout.WEST);
		row4.add(pathTouren, BorderLayout.CENTER);
		row4.add(btnSelectTourenPath, BorderLayout.EAST);
		btnSelectTourenPath.addActionListener(e -> selectTourenPath());

		panelCenter.add(row4);

		// All rows share one panel placed in the centre of the content pane.
		getContentPane().add(panelCenter, BorderLayout.CENTER);
	}

	/**
	 * A null result means nothing was chosen and leaves label and setting unchanged. A chosen file
	 * is saved at once, not in onOK. It also unchecks the default-browser box, so onOK does not
	 * clear the path just chosen unless the box is checked again.
	 */
	private void selectBrowserDir() {
		File dir = TourenplanerApp.selectFile(TPStrings.get("DLG_PATHS_SELECTBROWSER") + ": ", sBrowserPath);
		if (dir != null) {
			sBrowserPath = dir.getAbsolutePath();
			pathBrowser.setText(sBrowserPath);
			settings.key_PATH_BROWSER.set(sBrowserPath);
			if (chkUseStandardBrowser != null)
				chkUseStandardBrowser.setSelected(false);
		}
	}

	/**
	 * Same pattern as selectBrowserDir: null leaves everything as it was, otherwise label and
	 * setting are updated at once.
	 */
	private void selectGoogleEarth() {
		File dir = TourenplanerApp.selectFile(TPStrings.get("DLG_PATHS_SELECTGOOGLEEARTH") + ": ", sGEPath);
		if (dir != null) {
			sGEPath = dir.getAbsolutePath();
			pathGE.setText(sGEPath);
			settings.key_PATH_GOOGLEEARTH.set(sGEPath);
		}
	}
	
	private void selectPdfViewer() {
		File dir = TourenplanerApp.selectFile(TPStrings.get("DLG_PATHS_SELECTGOOGLEEARTH") + ": ", pdfViewerPath);
		if (dir != null) {
			pdfViewerPath = dir.getAbsolutePath();
			pathPdfViewer.setText(pdfViewerPath);
			settings.key_PATH_PDFVIEWER.set(pdfViewerPath);
		}
	}

	private void selectTourenPath() {
		// Chooses through getOutputDirectory instead of selectFile; the result is stored the same
		// way as the other paths.
		File dir = TourenplanerApp.getOutputDirectory(TPStrings.get("DLG_PATHS_SELECTTOURPATH") + ": ", sTourenPath);
		if (dir != null) {
			sTourenPath = dir.getAbsolutePath();
			pathTouren.setText(sTourenPath);
			settings.key_PATH_TOURENDIR.set(sTourenPath);
		}
	}

	@Override
	void onOK() {
		// Same OS test as the constructor, so the checkbox exists here. When it is checked the
		// stored browser path is cleared. The path settings need no saving here because the select
		// methods already wrote them.
		if (OS.isWindows() || OS.isWindowsXP() || OS.isWindows2003()) {
			settings.key_PATH_USESTANDARDBROWSER.set(chkUseStandardBrowser.isSelected());
			if (chkUseStandardBrowser.isSelected())
				settings.key_PATH_BROWSER.set("");
		}

		dispose();
	}
}
