package de.elbelio.tourenplaner.client;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.AuthorSelectDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.SelectImportVersionDialog;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.client.gui.ValueInputDialog;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.client.qdservice.ListenInfo;
import de.elbelio.tourenplaner.client.qdservice.QdServiceClient;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.ProfileSmoothingHelper;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * Diese Klasse stellt den Programmeinsprungspunkt als Java Applet oder Java
 * Application dar.
 */
public class TourenplanerApp extends JApplet implements ActionListener {

	private static JFrame mainwnd = null;

	private JMenu highlightColsMenu = null;
	private JMenu highlightColsPopupMenu = null;
	private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();
	private final Map<String, JMenuItem> functionMenus = new HashMap<>();

	private MapPanel mappanel = null;
	public final UiState uiState = new UiState();
	public JTabbedPane tabbedPane = null;

	private Tour currentTour = new Tour();

	TourenplanerDataSource datasource = null;

	private FeedbackClient.LoginData elbelioUser;
	private List<ListenInfo> qdListen;

	private SelectImportVersionDialog selectImportVersionDialog;

	public HashSet<Path> hsPathsInRadius;

	/**
	 * Liste der Paesse die mit anderem Hintergrund hervorgehoben werden sollen
	 *
	 */
	private static final Set<Long> highlightCols;
	/** Schon befahrene Paesse des Benutzers
	 */
	private static final Set<Long> myClimbedCols;

	/**
	 * called to redo the last operation. (undo the undo)
	 */
	public void onRedo(
			final ActionEvent evt, final String param, final String uuid) {

		getUndo().redo();
		updateUndoButtons();
	}

	public void onInsertModeBefore(
			final ActionEvent evt, final String param, final String uuid) {

		this.uiState.setInsertmode(UiState.Insertmode.INSERT_BEFORE);
		updateSelmodeButtons();
	}

	public void onInsertModeNone(
			final ActionEvent evt, final String param, final String uuid) {

		this.uiState.setInsertmode(UiState.Insertmode.INSERT_NONE);
		updateSelmodeButtons();
	}

	public void onInsertModeAfter(
			final ActionEvent evt, final String param, final String uuid) {

		this.uiState.setInsertmode(UiState.Insertmode.INSERT_AFTER);
		updateSelmodeButtons();
	}

	/**
	 * called if the insertMode toolbarbar button for path selection has been clicked.
	 */
	public void onInsertModePath(
			final ActionEvent evt, final String param, final String uuid) {

		this.uiState.setInsertmode(UiState.Insertmode.SELECT_PATH);
		updateSelmodeButtons();
	}

	/**
	 * include custom defined landmarks into search result
	 */
	public void onInsertCustomLandmark(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// Turning custom landmarks off also turns brouter off, since brouter needs custom enabled.
		// qdtp is then forced on so that at least one source stays active.
		this.uiState.setInsertCustom(! this.uiState.isInsertCustom());
		this.uiState.setInsertBrouter(this.uiState.isInsertBrouter() && this.uiState.isInsertCustom());
		if (! this.uiState.isInsertCustom()) { this.uiState.setInsertQdtp(true); }
		updateSelmodeButtons();
	}

	public void onInsertBrouter(
			final ActionEvent evt, final String param, final String uuid) {

		// An "enable" request is ignored when brouter is already on; any other param toggles.
		if (this.uiState.isInsertBrouter() && "enable".equals(param)) {
			return;
		}

		final boolean stateAfter = !this.uiState.isInsertBrouter();
		this.uiState.setInsertBrouter(stateAfter);
		// Custom landmarks follow the brouter state. Enabling loads the embedding; disabling
		// forces qdtp on so that some source remains.
		this.uiState.setInsertCustom(stateAfter);
		if (stateAfter) {
			BrouterEmbedding.defaultInstance().checkLoadedFromState(this, TourenplanerEngine.getInstance(), false);
		} else {
			this.uiState.setInsertQdtp(true);
		}
		updateSelmodeButtons();
	}

	public void onInsertQdtp(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.setInsertQdtp(! this.uiState.isInsertQdtp());
		// Switching qdtp off while custom is also off turns on brouter and custom, so insertion
		// never ends up with no source.
		if (! this.uiState.isInsertQdtp()) {
			if (! this.uiState.isInsertQdtp() && ! this.uiState.isInsertCustom()) {
				this.uiState.setInsertBrouter(true);
				this.uiState.setInsertCustom(true);
			}
		}
		updateSelmodeButtons();
	}

	public void onTextDisplayOrt(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// Bit 0x10 of the text display mode controls place names; the other bits are kept. For
		// example 0x111 becomes 0x101.
		int iMode = this.uiState.drawsettings.getTextDisplayMode();
		if ((iMode & 0x10) > 0)
		{
			//toggle ort off
			iMode &= ~0x10;
		}
		else
		{
			//toggle ort on
			iMode |= 0x10;
		}
		this.uiState.drawsettings.setTextDisplayMode(iMode);
		updateCheckBoxMenuStatus(uuid, (this.uiState.drawsettings.getTextDisplayMode() & 0x10) != 0);
		UserSettings.getInstance().key_VIEW_TEXTORTE.set((this.uiState.drawsettings.getTextDisplayMode() & 0x10) != 0);
		mappanel.repaintMap();
	}

	public void onTextDisplayPass(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// Bit 1 controls pass names. The other mode bits are left untouched.
		int iMode = this.uiState.drawsettings.getTextDisplayMode();
		if ((iMode & 1) > 0)
		{
			//toggle pass off
			iMode &= ~1;
		}
		else
		{
			//toggle pass on
			iMode |= 1;
		}
		this.uiState.drawsettings.setTextDisplayMode(iMode);
		updateCheckBoxMenuStatus(uuid, (this.uiState.drawsettings.getTextDisplayMode() & 1) != 0);
		UserSettings.getInstance().key_VIEW_TEXTPAESSE.set((uiState.drawsettings.getTextDisplayMode() & 1) != 0);
		mappanel.repaintMap();
	}

	public void onTextDisplayKreuzung(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		handleTextDisplayCrossings();
		updateCheckBoxMenuStatus(uuid, (this.uiState.drawsettings.getTextDisplayMode() & 0x100) != 0);
		UserSettings.getInstance().key_VIEW_KREUZUNGEN.set((this.uiState.drawsettings.getTextDisplayMode() & 0x100) != 0);
	}

	/**
	 * Toggles bit 0x100 for crossings. Unlike the other text toggles this repaints the active
	 * panel rather than only the map.
	 */
	private void handleTextDisplayCrossings() {
		int iMode = this.uiState.drawsettings.getTextDisplayMode();
		if ((iMode & 0x100) > 0)
		{
			// toggle kreuzung off
			iMode &= ~0x100;
		}
		else
		{
			// toggle kreuzung on
			iMode |= 0x100;
		}
		this.uiState.drawsettings.setTextDisplayMode(iMode);
		repaintActivePanel();
	}

	public void onTextDisplayRegion(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.setTextDisplayRegion(! this.uiState.drawsettings.isTextDisplayRegion());
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.isTextDisplayRegion());
		UserSettings.getInstance().key_VIEW_REGIONEN.set(uiState.drawsettings.isTextDisplayRegion());
		mappanel.repaintMap();
	}

	/**
	 * toggles the tag of the currently selected landmark
	 */
	public void onTagLandmark(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// get the selected entity (landmark)
		final Landmark currentitem = this.getCurrentTour().getCurrentday().getCurrentLandmark();
		// Without a selected landmark only a warning is shown and the tag list stays unchanged.
		if (currentitem == null)
		{
			// no landmark currently selected, show a warning message.
			JOptionPane.showMessageDialog(this.mappanel, TPStrings
					.get("ERROR_NOLANDMARKSELECTED"), TPStrings
					.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}

		//check if this landmark is already set
		if (this.uiState.taggedLandmarks.indexOf(currentitem) == -1)
		{
			//if not, then add this landmark as a new one
			this.uiState.taggedLandmarks.add(currentitem);
		}
		else
		{
			//otherwise remove it from list (toggle feature)
			this.uiState.taggedLandmarks.remove(currentitem);
		}
		repaintActivePanel();
	}

	/**
	 * Sucht das Element der aktuellen Tour an der übergebenen Bildschirmposition.
	 */
	private TourItem checkValidTourItem(Point screenPos) {

		return getCurrentTour().findTourItem(this.mappanel, screenPos);
	}

	/**Setzt die Liste aller tagged landmarks zurück*/
	public void onUntagAllLandmarks(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		uiState.taggedLandmarks.clear();
		repaintActivePanel();
	}

	public void onShowAllLandmarks(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// verbundene und nicht verbundene Landmarks
		this.uiState.drawsettings.setConnectionStateMode(17);
		updateRadioButtonMenuStatus(uuid);
		repaintActivePanel();
	}

	public void onShowConnectedLandmarks(final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.setConnectionStateMode(1);
		updateRadioButtonMenuStatus(uuid);
		repaintActivePanel();
	}

	public void onShowNotConnectedLandmarks(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.setConnectionStateMode(16);
		updateRadioButtonMenuStatus(uuid);
		repaintActivePanel();
	}

	public void onShowNoAltitudeLandmarks(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.setConnectionStateMode(256);
		updateRadioButtonMenuStatus(uuid);
		repaintActivePanel();
	}

	public void onTextHighlightPath(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// Mode 8 and 9 open the shared import-version dialog; mode 8 passes true to its
		// constructor. The dialog is created once and reused, so the flag chosen on first use
		// stays for later calls.
		final int mode = Integer.parseInt(param);
		// 8 und 9: Markierung nach Importversion
		if (mode == 8 || mode == 9)
		{
			if (this.selectImportVersionDialog == null) {
				this.selectImportVersionDialog = new SelectImportVersionDialog(mainwnd, mode == 8);
			}
			this.selectImportVersionDialog.pack();
			this.selectImportVersionDialog.setModal(false);
			this.selectImportVersionDialog.setVisible(true);
		}
		// Markierung nach Autor
		else if (mode == 6)
		{
			final AuthorSelectDialog dialog = new AuthorSelectDialog(mainwnd, this.uiState.drawsettings.getMarkAuthor(), this.datasource);
			dialog.setVisible(true);
			if (dialog.selectedAuthor != null)
			{
				this.uiState.drawsettings.setMarkAuthor(dialog.selectedAuthor);
				UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS_AUTHOR.set(dialog.selectedAuthor);
			}
		}
		// Markierung im Umkreis des aktuellen Landmarks
		else if (mode == 10)
		{
			//request range from user
			if (this.currentTour.getCurrentday().getCurrentLandmark() != null)
			{
				final ValueInputDialog dialog = new ValueInputDialog(
								mainwnd,
								"DLG_VALUEINPUT_MARKRADIUS_HEADER",
								"DLG_VALUEINPUT_MARKRADIUS",
								"km",
								2,
								20d);
				dialog.setVisible(true);
				double newVal = -1;
				if (dialog.pressedOK)
				{
					try {
						// Both comma and dot are accepted as the decimal separator, e.g. "2,5"
						// becomes 2.5.
						newVal = Double.parseDouble(dialog.val.replace(',', '.'));
					} catch (Exception ign) { newVal = -1;}
				}

				// Only radii strictly between 0 and 100 km are accepted. A cancelled dialog or
				// unparsable text leaves newVal at -1 and shows the warning, and hsPathsInRadius
				// keeps its previous set.
				if (newVal > 0 && newVal < 100) {
					this.hsPathsInRadius =
						TourenplanerEngine.getLoadedMaps().getPathsInRadius(this.currentTour.getCurrentday().getCurrentLandmark(), newVal);
				}
				else {
					JOptionPane.showMessageDialog(
								this.mappanel,
								TPStrings.get("DLG_VALUEINPUT_MARKRADIUS_ERROR"), TPStrings
								.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
				}
			}
			else
			{
				JOptionPane.showMessageDialog(
								this.mappanel,
								TPStrings.get("ERROR_NO_LANDMARK_SELECTED"), TPStrings
								.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));

				// Without a selected landmark the radius set is emptied, so mode 10 then marks no
				// paths.
				this.hsPathsInRadius = new HashSet<Path>();
			}
		}

		// The mode is stored and applied for every value, including 8, 9 and 6 after a cancelled
		// dialog, and for mode 10 after a rejected radius. A non-numeric param throws
		// NumberFormatException before anything is changed.
		UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS.set(mode);
		this.uiState.drawsettings.setMarkPathMode(mode);
		repaintActivePanel();
	}

	public void onHighlightPathSuppressOther(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {


		this.uiState.drawsettings.invertSuppressNonHighlightedPaths();
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.isSuppressNonHighlightedPaths());
		UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS_SUPPRESS.set(this.uiState.drawsettings.isSuppressNonHighlightedPaths());
		repaintActivePanel();
	}

	public void onDisabled(
			final java.awt.event.ActionEvent e, final String param, final String uuid) {

	}

	public void onHighlightCol(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		if (getColsOfList(param)) {
			repaintActivePanel();
		}
	}

	/**
	 * Returns false without changing anything when testLogin() fails. Otherwise highlightCols is
	 * cleared first, so a failed fetch (null) leaves nothing highlighted while still returning
	 * true. A negative list id only clears. myClimbedCols is only added to, never cleared here.
	 */
	private boolean getColsOfList(final String param) {

		if (testLogin()) {
			highlightCols.clear();
			final long listId = Long.parseLong(param);
			if (listId >= 0) {
				// Liste 0 steht für die eigenen Befahrungen
				List<Long> cols = listId > 0 ? QdServiceClient.getPaesse(elbelioUser.userId, listId) : QdServiceClient.getBefahrungen(elbelioUser.userId);
				// The list id is saved only when the fetch succeeded, so onHighlightColsUpdate
				// reloads the last list that actually loaded.
				if (cols != null) {
					highlightCols.addAll(cols);
					UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.set(listId);
				}
				cols = QdServiceClient.getBefahrungen(elbelioUser.userId);
				if (cols != null) {
					myClimbedCols.addAll(cols);
				}
			}
			return true;
		}
		return false;
	}

	public void onHighlightNoCols(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		highlightCols.clear();
		repaintActivePanel();
		UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.set(-1l);
	}

	public void onExcludeDoneCols(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// Toggling drops the cached lists and the highlights, then rebuilds both the menu and the
		// popup so that they reflect the new setting.
		UserSettings.getInstance().key_EXLUDE_COLS_ACTIVE.invert();
		qdListen = null;
		highlightCols.clear();
		rebuildHighlightColsMenu(evt, param, uuid);
		repaintActivePanel();
	}

	public void onHighlightColsActivate(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		UserSettings.getInstance().key_HIGHLIGHT_COLS_ACTIVE.invert();
		qdListen = null;
		highlightCols.clear();

		rebuildHighlightColsMenu(evt, param, uuid);
		repaintActivePanel();
	}

	private void rebuildHighlightColsMenu(final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// The menu and its popup copy are built with separate helpers over the same item maps, so
		// both stay in step.
		buildViewHighlightColsMenu(new MenuCreationHelper(this, menuitems, this.functionMenus), highlightColsMenu);
		buildViewHighlightColsMenu(new MenuCreationHelper(this, menuitems, this.functionMenus), highlightColsPopupMenu);
	}

	public void onHighlightColsLogin(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		if (testLogin()) {
			qdListen = null;
			rebuildHighlightColsMenu(evt, param, uuid);
		}
	}

	public void onHighlightColsUpdate(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		if (testLogin()) {
			qdListen = null;
			// Re-fetches the list stored in the settings; after onHighlightNoCols that id is -1,
			// which only clears the highlights.
			if (getColsOfList("" + UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.getLong())) {
				repaintActivePanel();
			}
		}
	}

	public void onHighlightColsTransparency(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		final double factor = UserSettings.getInstance().key_HIGHLIGHT_COLS_TRANSPARENCY.get();
		final ValueInputDialog dialog = new ValueInputDialog(
				mainwnd,
				"DLG_HIGHLIGHT_COL_TANSPARENCY",
				"DLG_HIGHLIGHT_COL_TANSPARENCY_FACTOR",
				"",
				2,
				factor);
		dialog.setVisible(true);
		if (dialog.pressedOK) {
			try {
				final Double newFactor = Double.parseDouble(dialog.val.replace(",", "."));
				// Only a changed factor is stored and rebuilds the highlight transparency.
				// Unparsable input is silently ignored.
				if (newFactor.doubleValue() != factor) {
					UserSettings.getInstance().key_HIGHLIGHT_COLS_TRANSPARENCY.set(newFactor);
					Landmark.createHightĺightTransparency(newFactor.floatValue());
					repaintActivePanel();
				}
			}
			catch (final NumberFormatException ign) {}
		}
	}

	public void onSmoothingProfileActivate(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		UserSettings.getInstance().key_PROFILE_SMOOTHGRADIENT.invert();
		// The profile settings are initialised only when smoothing was switched on. The tour is
		// recalculated in both directions so that the gradients match the new state.
		if (UserSettings.getInstance().key_PROFILE_SMOOTHGRADIENT.getBoolean()) {
			ProfileSmoothingHelper.initProfileSettings();
		}
		this.currentTour.recalcTour(true);
		repaintActivePanel();
	}

	public void onSmoothingProfileFactor(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		final double factor = UserSettings.getInstance().key_PROFILE_SMOOTHFACTOR.getDouble();
		final ValueInputDialog dialog = new ValueInputDialog(
				mainwnd,
				"DLG_SMOOTHING_PROFILE",
				"DLG_SMOOTHING_FACTOR",
				"",
				2,
				factor);
		dialog.setVisible(true);
		if (dialog.pressedOK) {
			try {
				// Invalid input is ignored and the old factor stays. The tour is still
				// recalculated when smoothing is on, even if the value did not change.
				final double newVal = Double.parseDouble(dialog.val.replace(',', '.'));
				UserSettings.getInstance().key_PROFILE_SMOOTHFACTOR.set(newVal);
			} catch (final Exception ign) {}
			if (UserSettings.getInstance().key_PROFILE_SMOOTHGRADIENT.getBoolean()) {
				ProfileSmoothingHelper.initProfileSettings();
				this.currentTour.recalcTour(true);
				repaintActivePanel();
			}
		}
	}

	public void onSmoothingBrouterActivate(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		UserSettings.getInstance().key_BROUTER_SMOOTHGRADIENT.invert();
		// The brouter smoothing settings are initialised only when switched on. The tour is
		// recalculated either way.
		if (UserSettings.getInstance().key_BROUTER_SMOOTHGRADIENT.getBoolean()) {
			ProfileSmoothingHelper.initBrouterSettings();
		}
		this.currentTour.recalcTour(true);
		repaintActivePanel();
	}

	public void onSmoothingBrouterFactor(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		final double factor = UserSettings.getInstance().key_BROUTER_SMOOTHFACTOR.getDouble();
		final ValueInputDialog dialog = new ValueInputDialog(
				mainwnd,
				"DLG_SMOOTHING_BROUTER",
				"DLG_SMOOTHING_FACTOR",
				"",
				2,
				factor);
		dialog.setVisible(true);
		if (dialog.pressedOK) {
			try {
				final double newVal = Double.parseDouble(dialog.val.replace(',', '.'));
				UserSettings.getInstance().key_BROUTER_SMOOTHFACTOR.set(newVal);
			} catch (final Exception ign) {}
			if (UserSettings.getInstance().key_BROUTER_SMOOTHGRADIENT.getBoolean()) {
				ProfileSmoothingHelper.initBrouterSettings();
				this.currentTour.recalcTour(true);
				repaintActivePanel();
			}
		}
	}

	public void onShowSteepRoads(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		if (UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean()) {
			TourenplanerEngine.getLoadedMaps().resetMarkedProfiles();
		}
		else {
			final double val = UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS_LIMIT.getDouble();
			final ValueInputDialog dialog = new ValueInputDialog(
					mainwnd,
					"DLG_VALUEINPUT_STEEP_HEADER",
					"DLG_VALUEINPUT_STEEP_LIMIT",
					"%", 2,
					val);
			dialog.setVisible(true);

			if (dialog.pressedOK) {
				try {
					final double newVal = Double.parseDouble(dialog.val.replace(',', '.'));
					UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS_LIMIT.set(newVal);
				} catch (final Exception e) {}
			}
		}

		// The flag is flipped after the branch above, because the branch decides on its old value.
		UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.set(! UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean());
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean());
		repaintActivePanel();
	}

	public void onShowOnlyElbelio(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.setShowOnlyElbelio(! this.uiState.drawsettings.getShowOnlyElbelio());
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.getShowOnlyElbelio());
		repaintActivePanel();
	}

	public void onShowRegions(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.invertShowRegionBoundaries();
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.isShowRegionBoundaries());
		UserSettings.getInstance().key_VIEW_BORDER.set(this.uiState.drawsettings.isShowRegionBoundaries());
		repaintActivePanel();
	}

	public void onShowRelief(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.invertShowRelief();
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.isShowRelief());
		UserSettings.getInstance().key_VIEW_RELIEF.set(this.uiState.drawsettings.isShowRelief());
		repaintActivePanel();
	}

	public void onShowNotAcceptedRoads(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.invertShowNotAcceptedRoads();
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.isShowNotAcceptedRoads());
		// The setting is inverted on its own rather than copied from drawsettings, so it stays
		// correct only while both start equal.
		UserSettings.getInstance().key_VIEW_SHOW_NOT_ACCEPTED_ROADS.invert();
		repaintActivePanel();
	}

	public void onShowOnlyCurrentStage(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.invertShowOnlyCurrentStage();
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.isShowOnlyCurrentStage());
		UserSettings.getInstance().key_VIEW_ONLYCURRENTSTAGE.set(uiState.drawsettings.isShowOnlyCurrentStage());
		repaintActivePanel();
	}

	public void onOptionTooltipShowIds(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// invert() returns the new value, and the check box shows that value.
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_TOOLTIP_SHOW_ID.invert());
	}

	public void onOptionTooltipShowLandmarkSize(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_TOOLTIP_SHOW_LANDMARKSIZE.invert());
	}

	public void onProfileShowTransparent(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_PRINTTRANSPARENT.invert());
		// Repaints only the selected tab; this throws if no tab is selected.
		tabbedPane.getSelectedComponent().repaint();
	}

}
