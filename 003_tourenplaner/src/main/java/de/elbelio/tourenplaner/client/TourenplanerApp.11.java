package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.FeedbackInfo;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.FeedbackAgreementDialog;
import de.elbelio.tourenplaner.client.gui.FeedbackDialog;
import de.elbelio.tourenplaner.client.gui.FeedbackImportDialog;
import de.elbelio.tourenplaner.client.gui.LoginDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.dialog.OneWaySelectDialog;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.tour.Tour;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class TourenplanerApp extends JApplet implements ActionListener {

	private static JFrame mainwnd;
	private MapPanel mappanel = null;
	public final UiState uiState = new UiState();
	
	public JTabbedPane tabbedPane = null;
	private Tour currentTour = new Tour();

	TourenplanerDataSource datasource = null;
	/**
	 * Starts as "NONE", so function keys have no effect until an admin sets the mode.
	 */
	private String funktionkeymode = "NONE";

	public final FeedbackClient feedbackClient;

	private static TourenplanerApp app;

	/**
	 * Null means logged out; once set, the value stays until logout even after it expires.
	 */
	private FeedbackClient.LoginData elbelioUser;
	private String sLanguage;

	/**
	 * Works only with a DBDataSource, because its connection is taken through the cast. Another
	 * data source throws ClassCastException. The dialog is non-modal, so this method returns at
	 * once.
	 */
	public void onAdminEditFeedback(ActionEvent e, String param, String commCmdLineUUID) {
		FeedbackImportDialog importdialog = new FeedbackImportDialog(this, mainwnd, ((DBDataSource) this.datasource).con,
				"'N'");
		importdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		importdialog.setResizable(true);
		importdialog.setModal(false);
		importdialog.pack();
		importdialog.setVisible(true);
	}

	/**
	 * Flips the ortsize display and mirrors the new state into the menu checkbox named by
	 * commCmdLineUUID.
	 */
	public void onAdminShowOrtsSize(ActionEvent e, String param, String commCmdLineUUID) {
		uiState.drawsettings.setShowOrtSize(!uiState.drawsettings.getShowOrtSize());
		updateCheckBoxMenuStatus(commCmdLineUUID, uiState.drawsettings.getShowOrtSize());
		repaintActivePanel();
	}

	/**
	 * Sends the function key to the handler chosen by onAdminSetFunctionKeys. Any mode other than
	 * "ORT" and "PATHSTATE", including the initial "NONE", ignores the key.
	 */
	public void onFeedbackFKeyPressed(ActionEvent e, String param, String commCmdLineUUID) {
		if (funktionkeymode.equals("ORT")) {
			onFeedbackSetOrtsSize(e, param, commCmdLineUUID);
		} else if (funktionkeymode.equals("PATHSTATE")) {
			onFeedbackSetPathState(e, param, commCmdLineUUID);
		}
	}

	/**
	 * param is the new size as a decimal string; a non-numeric value throws NumberFormatException
	 * after the checks. The local landmark changes only when the data source reports success.
	 */
	public void onFeedbackSetOrtsSize(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}
		Landmark mark = currentTour.getCurrentday().getCurrentLandmark();
		if (mark == null) {
			// nothing selected
			return;
		}
		// Prüfen ob Ort editiert werden darf => Normaler Ort?
		if (mark.getId() < 2000000) {
			// nicht editierbarer Ort
			return;
		} else {
			boolean rc = setLandmarkSize(mark.getId(), Integer.parseInt(param));
			if (rc) {
				mark.setSize(Integer.parseInt(param));
			}
			repaintActivePanel();
		}
	}

	public void onFeedbackSetOrtsHoehe(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}
		Landmark mark = currentTour.getCurrentday().getCurrentLandmark();
		if (mark == null) {
			// nothing selected
			return;
		} else {
			// Prüfen ob Ort editiert werden darf => Normaler Ort?
			if (mark.getId() < 2000000) {
				// nicht editierbarer Ort
				return;
			}

			// The modal dialog blocks until it is closed, so bOK and newVal are final when they
			// are read below.
			FeedbackDialog dialog = new FeedbackDialog(mainwnd, "ORT", "ORTHOEHE", mark);
			dialog.pack();
			dialog.setModal(true);
			dialog.setVisible(true);

			if (dialog.bOK) {
				// newVal is cut to int by the cast, dropping any fractional part.
				int newHeight = (int) dialog.newVal;
				String comment = dialog.sComment;
				// Höhe setzen:
				boolean rc = setLandmarkHeight(mark.getId(), newHeight, comment);
				if (rc) {
					mark.setAltitude(newHeight);
				}
				repaintActivePanel();
			}
		}
	}

	public void onFeedbackSetOrtsName(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}
		String newName = "Test";
		String comment = "";

		Landmark mark = currentTour.getCurrentday().getCurrentLandmark();
		if (mark == null) {
			// nothing selected
			return;
		} else {
			// Prüfen ob Ort editiert werden darf => Normaler Ort?
			if (mark.getId() < 2000000) {
				// nicht editierbarer Ort
				return;
			} else {
				// The name and comment sent are the fixed values shown; newName and comment are
				// not passed on. On success the local landmark gets its size from param, so param
				// has to be numeric here.
				boolean rc = setLandmarkName(mark.getId(), "Test", "");
				if (rc) {
					mark.setSize(Integer.parseInt(param));
				}
				repaintActivePanel();
			}
		}
	}

	/**
	 * Every selected path is sent on its own. A path whose update fails keeps its old local state
	 * while the others still change. No pane check is made here, unlike most handlers.
	 */
	public void onFeedbackSetPathState(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		List<Path> selectedPaths = uiState.getSelectedPaths();
		if (selectedPaths != null) {
			for (Path path : selectedPaths) {
				int intParam = Integer.parseInt(param);

				if (datasource.setPathState(path.getId(), intParam)) {
					path.setState(intParam);
				}
			}
			repaintActivePanel();
		}
	}

	public void onFeedbackPathSetFerry(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}

		Path2 selectedpath = null;

		// The selected-path list is called size() on without a null check, while
		// onFeedbackSetPathState allows null. Exactly one path must be selected; for none or
		// several a warning is shown and nothing is sent.
		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			// Kein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else if (paths.size() != 1) {
			// Mehr als ein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else {
			// This cast fails with ClassCastException when the selected path is not a Path2.
			selectedpath = (Path2) paths.get(0);
		}

		if (selectedpath == null) {
			return;
		}

		boolean rc = datasource.setPathFerry(selectedpath.getId(), Integer.parseInt(param));
		if (rc) {
			// param is narrowed to short; values outside -32768..32767 wrap around locally while
			// the full int is sent.
			selectedpath.setFerry((short) Integer.parseInt(param));
		}

		repaintActivePanel();
	}
	
	public void onFeedbackSetOneway(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Path2 selectedpath = null;

		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			// Kein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else if (paths.size() != 1) {
			// Mehr als ein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else {
			selectedpath = (Path2) paths.get(0);
		}

		if (selectedpath == null) {
			return;
		}
		
		// Bit 0x100 of the text display mode seems to control crossing display, since the dialog
		// turns it on for its duration. It is toggled only when it was off, and toggled back
		// afterwards, so a mode that was already on is left as it was.
		final boolean adaptTextDisplayModeNecessary = (uiState.drawsettings.getTextDisplayMode() & 0x100) == 0;
		if (adaptTextDisplayModeNecessary) {
			// Kreuzungsanzeige für die Dauer des Dialogs umschalten
			handleTextDisplayCrossings();
		}

		final short oldOneWay = selectedpath.getOneWay();

		OneWaySelectDialog dialog = new OneWaySelectDialog(TourenplanerApp.getApplicationInstance(), selectedpath);
		dialog.pack();
		dialog.center();
		dialog.setVisible(true);

		// Wert wechselt, senden
		if (dialog.bOK && oldOneWay != dialog.newVal) {
			boolean rc = datasource.setPathOneWay(selectedpath.getId(), dialog.newVal);
			if (rc) {
				selectedpath.setOneWay(dialog.newVal);
			}
		}
		
		if (adaptTextDisplayModeNecessary) {
			handleTextDisplayCrossings();
		}
	}

	public void onFeedbackPathSetForbidden(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}

		Path2 selectedpath = null;

		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			// Kein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else if (paths.size() != 1) {
			// Mehr als ein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else {
			selectedpath = (Path2) paths.get(0);
		}

		if (selectedpath == null) {
			return;
		}

		boolean rc = datasource.setPathForbidden(selectedpath.getId(), Integer.parseInt(param));
		if (rc) {
			// param is narrowed to short the same way as for ferries.
			selectedpath.setForbidden((short) Integer.parseInt(param));
		}

		repaintActivePanel();
	}

	public void onFeedbackExcludeFromRouting(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}

		Path2 selectedpath = null;

		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			// Kein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else if (paths.size() != 1) {
			// Mehr als ein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else {
			selectedpath = (Path2) paths.get(0);
		}

		if (selectedpath == null) {
			return;
		}

		boolean rc = datasource.setPathExcludeFromRouting(selectedpath.getId(), Integer.parseInt(param));
		if (rc) {
			// The local path keeps the raw param string under key "EXRT", not the parsed number.
			selectedpath.addAdditionalData("EXRT", param);
		}

		repaintActivePanel();
	}

	public void onFeedbackPathNotSplit(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}

		Path selectedpath = null;
		// Both a single path and a selected landmark are needed. Both warnings can appear before
		// the handler returns.
		Landmark selectedItem = currentTour.getCurrentday().getCurrentLandmark();

		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			// Kein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else if (paths.size() != 1) {
			// Mehr als ein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else {
			selectedpath = paths.get(0);
		}

		if (selectedItem == null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NO_LANDMARK_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}

		if (selectedpath == null || selectedItem == null) {
			return;
		}

		// This feedback goes straight through FileDataSource.sendFeedback whatever the active data
		// source is. Failure only shows an error message.
		FeedbackInfo info = new FeedbackInfo("PFAD"
				, "PATHNOTSPLIT"
				, selectedpath.getId()
				, String.valueOf(selectedItem.getId())
		);
		if (!FileDataSource.sendFeedback(info)) {
			JOptionPane.showMessageDialog(TourenplanerApp.getApplicationInstance().getMappanel(),
					TPStrings.get("ERROR_SENDFEEDBACK"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
		}
	}

	public boolean isDBDataSource() {
		return datasource instanceof DBDataSource;
	}

	public TourenplanerDataSource getDataSource() {
		return datasource;
	}

	public HashMap<String, String> getAuthorNames() {
		return datasource.getAuthorNames();
	}

	public boolean setLandmarkSize(long id, int size) {
		return datasource.setLandmarkSize(id, size);
	}

	public boolean setLandmarkHeight(long id, int height, String comment) {
		return datasource.setLandmarkHeight(id, height, comment);
	}

	public boolean setLandmarkName(long id, String newName, String comment) {
		return datasource.setLandmarkName(id, newName, comment);
	}

	public boolean setPathState(long id, int state) {
		return datasource.setPathState(id, state);
	}

	public boolean setPathFerry(long id, int state) {
		return datasource.setPathFerry(id, state);
	}

	public boolean setPathForbidden(long id, int state) {
		return datasource.setPathForbidden(id, state);
	}

	public boolean setPathExcludeFromRouting(long id, int state) {
		return datasource.setPathExcludeFromRouting(id, state);
	}

	public boolean setPathOneway(long id, int state) {
		return datasource.setPathOneWay(id, state);
	}

	public void saveFeedbackInfo(FeedbackInfo info) {
		datasource.saveFeedbackInfo(info);
	}

	/**
	 * Admin path with no consent or login check. Any landmark id may be resized, without the
	 * 2000000 limit used by the feedback handlers.
	 */
	public void onAdminSetPassSize(ActionEvent e, String param, String commCmdLineUUID) {
		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}
		Landmark mark = currentTour.getCurrentday().getCurrentLandmark();
		if (mark != null) {
			boolean rc = datasource.setLandmarkSize(mark.getId(), Integer.parseInt(param));
			if (rc) {
				mark.setSize(Integer.parseInt(param));
			}
			repaintActivePanel();
		}
	}

	public void onAdminSetPathPriority(ActionEvent e, String param, String commCmdLineUUID) {
		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}

		List<Path> selectedPaths = uiState.getSelectedPaths();
		if (selectedPaths != null) {
			for (Path path : selectedPaths) {
				// param is parsed again for every path, so a non-numeric value throws on the first
				// one before anything is sent.
				boolean rc = datasource.setPathPriority(path.getId(), Integer.parseInt(param));
				if (rc) {
					path.setPriority(Integer.parseInt(param));
				}
			}
			repaintActivePanel();
		}
	}

	/**
	 * Returns false without contacting the server when either credential is null. A connection
	 * error and a rejected login each show their own message.
	 */
	public boolean logIn(String username, String password, boolean storeCookie) {
		if ((username != null) && (password != null)) {
			FeedbackClient.LoginData userId = null;
			try {
				userId = feedbackClient.checkAccountBlocking(username, password);
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(app.mappanel
						, TPStrings.get("ERROR_FEEDBACK_CONNECTION")
						, TPStrings.get("COMMON_MSGBOX_TITLE")
						, JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));

				return false;
			}
			if (userId != null) {
				// The menu and title are rebuilt only on the change from logged out to logged in,
				// not when an existing login is renewed.
				boolean updated = elbelioUser == null;
				elbelioUser = userId;
				if (storeCookie) {
					feedbackClient.store(elbelioUser);
				}
				if (updated) {
					rebuildCloudMenu();
					updateTitle();
				}
			} else {
				JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("ERROR_FEEDBACK_LOGIN"), TPStrings.get("COMMON_MSGBOX_TITLE"),
				JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
			}
			return userId != null;
		} else {
			return false;
		}
	}

	/**
	 * A stored login counts only until expiresAtMillis. After that the user has to log in again,
	 * although elbelioUser stays set.
	 */
	public boolean isLoggedIn() {
		return elbelioUser != null && elbelioUser.expiresAtMillis > System.currentTimeMillis();
	}

	/**
	 * Returns the user id even after the login has expired, since only a null elbelioUser is
	 * checked.
	 */
	public Long getElbelioId() {
		if (elbelioUser == null) {
			return null;
		} else {
			return elbelioUser.userId;
		}
	}

	public String getLoginCookie() {
		if (elbelioUser == null) {
			return null;
		} else {
			return elbelioUser.cookie;
		}
	}

	public void onLogIn(ActionEvent e, String param, String commCmdLineUUID) {
		if (isLoggedIn()) {
			JOptionPane.showMessageDialog(app.mappanel, 
					TPStrings.get("MSG_FEEDBACK_ALREADY_LOGGEDIN"),
							TPStrings.get("COMMON_MSGBOX_TITLE"), 
							JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}

		testLogin();
	}

	/**
	 * Removes the stored cookie and the login. It does nothing when nobody was logged in.
	 */
	public void onLogOut(ActionEvent e, String param, String commCmdLineUUID) {
		if (elbelioUser != null) {
			feedbackClient.unstore();
			elbelioUser = null;
			rebuildCloudMenu();
			updateTitle();
		}
	}

	/**
	 * Only a FileDataSource asks for consent; every other data source returns true. The agreement
	 * is shown again once 28 days have passed since the stored timestamp, and the timestamp is
	 * only refreshed when the user confirms.
	 */
	boolean testFeedbackApproval() {
		if (app.datasource instanceof FileDataSource) {
			boolean rc = true;
			long last = UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.get();
			long elapsed = System.currentTimeMillis() - last;
			// 28 * 24 * 60 * 60 * 1000 = 2,419,200,000 ms. The long suffixes keep the product from
			// overflowing int, whose limit is about 2.1 billion.
			long interval = 28L * 24L * 60L * 60L * 1000L; // 28 Tage
			if (elapsed >= interval) {
				FeedbackAgreementDialog agreementdialog = new FeedbackAgreementDialog(mainwnd);
				agreementdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
				agreementdialog.setResizable(false);
				agreementdialog.setModal(true);
				agreementdialog.pack();
				agreementdialog.setVisible(true);

				rc = agreementdialog.bOK;
				if (rc) {
					UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.set(System.currentTimeMillis());
				}
			}
			return rc;
		}
		return true;
	}

	/**
	 * Only a FileDataSource needs a login; every other data source returns true. The login dialog
	 * keeps reopening while the user confirms with data that is rejected, and cancelling ends the
	 * loop with false.
	 */
	public boolean testLogin() {
		boolean rc = true;
		// Login testen
		if (app.datasource instanceof FileDataSource) {
			if (!isLoggedIn()) {
				rc = false;

				boolean bTryAgain;
				do {
					LoginDialog logindialog = new LoginDialog(mainwnd);
					logindialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));

					UserSettings settings = UserSettings.getInstance();

					logindialog.username = settings.key_FEEDBACK_USER_NAME.get();
					// The store-cookie box starts checked only while a login already exists,
					// because elbelioUser is still set after it expires.
					logindialog.storeCookie = elbelioUser != null;

					logindialog.setResizable(false);
					logindialog.setModal(true);
					logindialog.pack();
					logindialog.setVisible(true);
					if (logindialog.bOK) {
						rc = logIn(
								logindialog.username
								, logindialog.password
								, logindialog.storeCookie
						);
						bTryAgain = !rc;
						// The user name is remembered even when the login failed, so the next
						// dialog is filled in with it.
						settings.key_FEEDBACK_USER_NAME.set(logindialog.username);
					} else {
						bTryAgain = false;
					}
				} while (bTryAgain);
			}
		}
		return rc;
	}

	public void onOptionSetAcceptedPathstate(ActionEvent e, String param, String commCmdLineUUID) {
		UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.set(Long.parseLong(param));
		repaintActivePanel();
	}

	public void onOptionSetAcceptFerry(ActionEvent e, String param, String commCmdLineUUID) {
		// Toggles the stored flag; param is ignored.
		UserSettings.getInstance().key_PATH_ACCEPTFERRY.invert();
		repaintActivePanel();
	}

	public void onOptionSetRespectForbidden(ActionEvent e, String param, String commCmdLineUUID) {
		UserSettings.getInstance().key_PATH_ACCEPTFORBIDDEN.invert();
		repaintActivePanel();
	}

	/**
	 * sLanguage is cleared so the language is read again from the settings on next use.
	 */
	public void onOptionSetLangauge(ActionEvent e, String param, String commCmdLineUUID) {
		UserSettings.getInstance().key_LANGUAGE.set(param);
		sLanguage = null;
	}

	public void onAdminSetAuthor(ActionEvent e, String param, String commCmdLineUUID) {
		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}

		List<Path> selectedPaths = uiState.getSelectedPaths();
		if (selectedPaths != null) {
			for (Path path : selectedPaths) {
				boolean rc = datasource.setPathAuthor(path.getId(), param);

				if (rc) {
					path.setAuthor(param);
				}
			}
			repaintActivePanel();
		}
	}

	/**
	 * Does nothing; the batch command is accepted and ignored.
	 */
	public void onAdminSetAuthorBatch(ActionEvent e, String param, String commCmdLineUUID) {
	}

	/**
	 * The mode string decides what onFeedbackFKeyPressed does; it is not validated here.
	 */
	public void onAdminSetFunctionKeys(ActionEvent e, String param, String commCmdLineUUID) {
		funktionkeymode = param;
	}

}
