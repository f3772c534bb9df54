package de.elbelio.tourenplaner.client;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JMenu;

public class TourenplanerApp extends JApplet implements ActionListener
{
	private JMenu cloudMenu = new JMenu();
	private JMenu cloudMenuPopup = new JMenu();
	public boolean isAdminMode = false;
	public boolean isGuideMode = false;
	
	/**
	 * Builds the radio group for path highlighting. Each entry carries its numeric mode as the
	 * action command, and all entries share one ButtonGroup so only one mode is shown as selected.
	 */
	private JMenu buildViewHightlightSubMenu(MenuCreationHelper mch, UserSettings settings) {
		// Unterepunkt: Hervorhebungen anzeigen

		JMenu submenu = new JMenu(TPStrings.get("MENU_VIEW_HIGHLIGHT_PATHS"));
		ButtonGroup group = new ButtonGroup();
		// Values 0 and 10 both select "none" on load, so the radius entry added with value "10"
		// never starts selected; a stored 10 falls back to the "none" radio button.
		mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.getLong() == 0 || settings.key_VIEW_HIGHLIGHTPATHS.getLong() == 10, "MENU_VIEW_HIGHLIGHT_PATH_NONE", "0", this::onTextHighlightPath);
		// The remaining entries compare get() with int literals while the first uses getLong();
		// the action command string passed here must match the compared number so the restored
		// selection and the chosen value agree.
		mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 1, "MENU_VIEW_HIGHLIGHT_PATH_HASHEIGHT", "1", this::onTextHighlightPath);
		mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 2, "MENU_VIEW_HIGHLIGHT_PATH_HASNOHEIGHT", "2", this::onTextHighlightPath);
		mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 8, "MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION", "8", this::onTextHighlightPath);
		mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 9, "MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION_TO", "9", this::onTextHighlightPath);
		mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 6, "MENU_VIEW_HIGHLIGHT_PATH_CONTRIBUTED", "6", this::onTextHighlightPath);
		// Always created unselected, so the radius highlight is not restored as the active choice
		// when the menu is rebuilt.
		mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_VIEW_HIGHLIGHT_PATH_RADIUS", "10", this::onTextHighlightPath);
		// nur im Guide Mode anzeigen:
		if (isGuideMode) {
			mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 11, "Vom Routing ausgeschlossen", "11", this::onTextHighlightPath);
			mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 12, "Einbahnstraße", "12", this::onTextHighlightPath);
		}
		return submenu;
	}
	
	/**
	 * Builds the tour menu both for the menu bar and for the popup. Swing lets a component have
	 * only one parent, so each variant keeps its own cloud submenu field.
	 */
	private JMenu buildTourMenu(MenuCreationHelper mch, boolean isNotPopup) {
		// TOUR
		JMenu menu = new JMenu(TPStrings.get("MENU_TOUR"));
		menu.setMnemonic(KeyEvent.VK_T);
		mch.insertMenuItem(menu, "MENU_TOUR_RESET", null, KeyEvent.VK_N, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourReset);
		mch.insertMenuItem(menu, "MENU_TOUR_LOAD", null, KeyEvent.VK_L, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourLoad);
		// Ctrl+S saves with action command "noSelection"; "Save as" below has no command and no
		// accelerator, so the handler has to tell the two apart by the command.
		mch.insertMenuItem(menu, "MENU_TOUR_SAVE", "noSelection", KeyEvent.VK_S, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourSave);
		mch.insertMenuItem(menu, "MENU_TOUR_SAVE_AS", this::onTourSave);
		menu.addSeparator();

		// The setter lambda writes the rebuilt cloud menu back into the field that matches the
		// variant, so later rebuilds of the menu bar don't touch the popup's submenu, and the
		// reverse.
		menu.add(buildCloudMenu(mch, isNotPopup ? cloudMenu : cloudMenuPopup, isNotPopup ? (m -> cloudMenu = m) : (m -> cloudMenuPopup = m)));
		// Export entries appear only in the menu bar variant, not in the popup.
		if (isNotPopup) {
			menu.addSeparator();
			buildExportMenu(menu, mch);
		}
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_MAP_EXIT", this::onExitProgram);
		return menu;
	}
	
	/**
	 * dayMenu is supplied by the caller and only renamed and attached here. Attaching it moves it
	 * out of any menu it was in before.
	 */
	private JMenu buildDayMenu(MenuCreationHelper mch, JMenu dayMenu) {
		JMenu menu = new JMenu(TPStrings.get("MENU_DAY"));
		menu.setMnemonic(KeyEvent.VK_G);
		mch.insertMenuItem(menu, "MENU_DAY_DELETEMARK", this::onDayDeleteCurrentItem);
		dayMenu.setText(TPStrings.get("MENU_DAY_SELECT"));
		menu.add(dayMenu);
		mch.insertMenuItem(menu, "MENU_DAY_ADD_DAY", this::onTourAddDay);
		menu.addSeparator();
		// Same accelerator as "Load" in the tour menu, with command "add", so onTourLoad has to
		// branch on the command. The same key stroke is then bound to two items.
		mch.insertMenuItem(menu, "MENU_TOUR_LOAD_ADD", "add", KeyEvent.VK_L, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourLoad);
		mch.insertMenuItem(menu, "MENU_TOUR_REVERSE", null, KeyEvent.VK_U, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourReverse);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_DAY_REVERSE", this::onDayReverse);
		mch.insertMenuItem(menu, "MENU_DAY_RESET", this::onDayReset);
		mch.insertMenuItem(menu, "MENU_DAY_DELETE", this::onDayDelete);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_DAY_SPLIT", this::onDaySplit);
		mch.insertMenuItem(menu, "MENU_DAY_COPY", this::onDayCopy);
		mch.insertMenuItem(menu, "MENU_DAY_JOIN_PREV", this::onDayMergeBefore);
		mch.insertMenuItem(menu, "MENU_DAY_JOIN_NEXT", this::onDayMerge);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_DAY_SHIFT_PREV", this::onDayShiftPrev);
		mch.insertMenuItem(menu, "MENU_DAY_SHIFT_NEXT", this::onDayShiftNext);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_DAY_GOOGLEEARTH", this::onDayShwoGoogleEarth);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_UNDO", null, KeyEvent.VK_Z, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onUndo);
		// Redo differs from undo only by the added Shift mask on the same Z key.
		mch.insertMenuItem(menu, "MENU_REDO", null, KeyEvent.VK_Z, OsCompatibility.AE_CTRLMETA_MASK | ActionEvent.SHIFT_MASK, -1, this::onRedo);
		return menu;
	}
	
	/**
	 * GPS menu. Both load entries share one handler and are told apart by the command "0" or "1".
	 */
	private JMenu buildGpsMenu(MenuCreationHelper mch, UserSettings settings) {
		// MENU_GPS
		JMenu menu = new JMenu(TPStrings.get("MENU_GPS"));
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_GPS", "0", this::onAdminLoadGPSFile);
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_GPS2", "1", this::onAdminLoadGPSFile);
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_QDTPIMP", this::onAdminLoadQDImport);
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_RESET", this::onAdminResetGPX);
		mch.insertCheckBoxMenuItem(menu, settings.key_GPSDIALOG_SHOW.getBoolean(), "MENU_MAP_SHOW_GPSEDITDIALOG", this::onGPSShowEditDialog);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_SHOW_GE", this::onAdminShowGPX);
		JMenu submenu = new JMenu(TPStrings.get("MENU_MAP_GPS_EXPORT"));
		mch.insertMenuItem(submenu, "MENU_MAP_GPS_EXPORT_CRS", this::onAdminExportGPS2CRS);
		mch.insertMenuItem(submenu, "MENU_MAP_GPS_EXPORT_GPX", this::onAdminExportGPS2GPX);
		mch.insertMenuItem(submenu, "MENU_MAP_GPS_EXPORT_KML", this::onAdminExportGPS2KML);
		menu.add(submenu);
		// The separator goes into the export submenu, but the two admin items are appended to the
		// main GPS menu after it.
		if (isAdminMode) {
			submenu.addSeparator();
			mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_ACCEPT", this::onAdminSaveGPX);
			mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_IMPORT", this::onAdminImportKML);
		}
		return menu;
	}
	
	/**
	 * Feedback menu. Handlers get the numeric level or state as the action command; the Fn labels
	 * next to the entries reflect the function key mapping chosen under "activate function keys".
	 */
	private JMenu buildFeedbackMenu(MenuCreationHelper mch) {
		// PASSMENÜ
		JMenu menu = new JMenu(TPStrings.get("MENU_FEEDBACK"));

		// Untermenü Ortsgröße
		JMenu submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_PLACE_SIZE"));
		mch.insertCheckBoxMenuItem(submenu, false, "MENU_FEEDBACK_PLACE_SIZE_SHOW", this::onAdminShowOrtsSize);
		mch.insertCheckBoxMenuItem(submenu, false, "MENU_FEEDBACK_PLACE_SIZE_MARKNOTSET", this::onAdminMarkNotclassifiedLandmarks);
		submenu.addSeparator();

		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_10", "10", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_9", "9", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_8", "8", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_7", "7", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_6", "6", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_5", "5", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_4", "4", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_3", "3", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_2", "2", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_1", "1", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_0", "0", this::onFeedbackSetOrtsSize);

		menu.add(submenu);

		menu.addSeparator();

		// Untermenü SetPathState
		submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_SETPATH_STATE"));
		// These labels are already localised here and carry a literal key hint, unlike the entries
		// that pass a string key.
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_70") + " (F7)", "70", this::onFeedbackSetPathState);
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_60") + " (F6)", "60", this::onFeedbackSetPathState);
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_50") + " (F5)", "50", this::onFeedbackSetPathState);
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_40") + " (F4)", "40", this::onFeedbackSetPathState);
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_30") + " (F3)", "30", this::onFeedbackSetPathState);
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_20") + " (F2)", "20", this::onFeedbackSetPathState);
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_10") + " (F1)", "10", this::onFeedbackSetPathState);
		menu.add(submenu);

		// Untermenü Weg markieren
		submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_MARKPATH"));
		mch.insertMenuItem(submenu, "PATH_TYPE_FERRY", "1", this::onFeedbackPathSetFerry);
		if (isGuideMode)
			mch.insertMenuItem(submenu, "PATH_MARK_ONEWAY", this::onFeedbackSetOneway);

		mch.insertMenuItem(submenu, "PATH_MARK_FORBIDDEN", "1", -1, 0, -1, this::onFeedbackPathSetForbidden);

		menu.add(submenu);

		// Untermenü
		submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_PATH_ERROR"));
		mch.insertMenuItem(submenu, "PATH_ERROR_NOTSPLIT", null, -1, 0, -1, this::onFeedbackPathNotSplit);
		menu.add(submenu);
		
		if (isGuideMode) {
			menu.addSeparator();
			mch.insertMenuItem(menu, "Weg vom Routing ausschliessen", "1", -1, 0, -1, this::onFeedbackExcludeFromRouting);
			mch.insertMenuItem(menu, "Weg nicht mehr vom Routing ausschliessen", "0", this::onFeedbackExcludeFromRouting);
		}

		// Untermenü
		submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY"));
		menu.addSeparator();
		ButtonGroup group = new ButtonGroup();
		// "NONE" starts selected on each build, so the chosen function key mode is not restored
		// from the settings when the menu is rebuilt.
		mch.insertRadioButtonMenuItem(submenu, group, true, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_NONE", "NONE", this::onAdminSetFunctionKeys);
		mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_ORTSIZE", "ORT", this::onAdminSetFunctionKeys);
		mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PATHSTATE", "PATHSTATE", this::onAdminSetFunctionKeys);
		// The admin-only function key modes share the same ButtonGroup, so only one mode can be
		// active at a time.
		if (isAdminMode) {
			mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PATHSIZE", "PATH", this::onAdminSetFunctionKeys);
			mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PASSSIZE", "COL", this::onAdminSetFunctionKeys);
			mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_SETAUTHOR", "AUTHOR", this::onAdminSetFunctionKeys);
		}
		menu.add(submenu);

		if (isAdminMode) {
			menu.addSeparator();
			mch.insertMenuItem(menu, "MENU_FEEDBACK_LOAD_FILES", this::onAdminImportFeedback);
			mch.insertMenuItem(menu, "MENU_FEEDBACK_EDIT_FILES", this::onAdminEditFeedback);
		}
		return menu;
	}
	
	/**
	 * The admin menu uses literal German labels instead of TPStrings keys. The Fn hints in the
	 * labels only document the key mapping used by the function key modes.
	 */
	private JMenu buildAdminMenu(MenuCreationHelper mch) {
		// ADMIN MENU
		JMenu menu = new JMenu("Administration");
		menu.setMnemonic(KeyEvent.VK_D /* diverses */);

		// Untermenü Größe f. ausgewählten Pass setzen
		JMenu submenu = new JMenu("Größe für ausgewählten Pass setzen");
		mch.insertMenuItem(submenu, "Überregional bedeutender Pass (Stilfser Joch) (F10)", "10", this::onAdminSetPassSize);
		mch.insertMenuItem(submenu, "Grosser, regional bedeutender Pass oder bedeutender Hochpunkt (Col du Glandon, Alpe d'Huez) (F8)", "8", this::onAdminSetPassSize);
		mch.insertMenuItem(submenu, "Normaler Pass (Hofmahd) oder Hochpunkt (F6)", "6", this::onAdminSetPassSize);
		mch.insertMenuItem(submenu, "Kleiner Pass oder Hochpunkt (Passo di Fletta) (F4)", "4", this::onAdminSetPassSize);
		mch.insertMenuItem(submenu, "Übergangspass (Passo di Baremone) (F2)", "2", this::onAdminSetPassSize);
		menu.add(submenu);

		// Untermenü
		submenu = new JMenu("Straßenart für ausgewählte Wege setzen");
		mch.insertCheckBoxMenuItem(submenu, false, "Ortsselektion abschalten", this::onAdminDisableOrtSelection);
		mch.insertCheckBoxMenuItem(submenu, false, "Nicht klassifizierte Wege rot markieren", this::onAdminMarkNotclassifiedPaths);
		submenu.addSeparator();

		mch.insertMenuItem(submenu, "Hauptverkehrsstraße (z. B. 4spurig) (F12)", "60", this::onAdminSetPathPriority);
		mch.insertMenuItem(submenu, "Große Talstraße (Bundesstrasse im Tal) (F10)", "50", this::onAdminSetPathPriority);
		mch.insertMenuItem(submenu, "Große Straße (Bundesstrasse) (F8)", "40", -1, 0, -1, this::onAdminSetPathPriority);
		mch.insertMenuItem(submenu, "Normale Straße (Kreisstrasse) (F6)", "30", -1, 0, -1, this::onAdminSetPathPriority);
		mch.insertMenuItem(submenu, "Kleine Straße (Feldweg) (F4)", "20", this::onAdminSetPathPriority);
		mch.insertMenuItem(submenu, "Sehr kleine Straße (Waldweg) (F2)", "10", -1, 0, -1, this::onAdminSetPathPriority);
		menu.add(submenu);

		menu.addSeparator();

		mch.insertMenuItem(menu, "Wegpunkte umschlüsseln", this::onAdminReplaceLandmarks);
		mch.insertMenuItem(menu, "Wegpunkt finden", this::onFindLandmarkByID);
		mch.insertMenuItem(menu, "Wegpunkt löschen", this::onDeleteLandmarkByID);
		mch.insertMenuItem(menu, "Weg finden", this::onFindPathByID);

		mch.insertMenuItem(menu, "Wegpunkt in Passmarke umwandeln", null, -1, 0, -1, this::onAdminCreateColFromLandmark);
		mch.insertMenuItem(menu, "Nicht verbundene Wegpunkte bearbeiten", null, -1, 0, -1, this::onProcessUnconnectedLandmarks);

		menu.addSeparator();
		
		// Untermenü
		submenu = new JMenu("Pfad");
		mch.insertMenuItem(submenu, "An Wegmarke splitten", this::onAdminSplitPath);
		mch.insertMenuItem(submenu, "Löschen", this::onAdminDeletePath);
		mch.insertMenuItem(submenu, "Normalisieren", this::onAdminNormalisePath);
		submenu.addSeparator();
		mch.insertMenuItem(submenu, "Ausgewählte Pfade editieren", this::onAdminEditPaths);
		mch.insertMenuItem(submenu, "Pfad auf Höhe 0 setzen", this::onAdminSetPathToZero);
		mch.insertMenuItem(submenu, "Profil editieren", this::onAdminPathEditProfile);
		menu.add(submenu);

		menu.addSeparator();

		mch.insertMenuItem(menu, "Höhen aktualisieren", this::onAdminSetHeightForAll);
		mch.insertMenuItem(menu, "Locations abgleichen", this::onAdminLoadLocations);

		menu.addSeparator();

		mch.insertMenuItem(menu, "Datendateien erzeugen", this::onAdminGenerateSerFiles);
		mch.insertMenuItem(menu, "GE-Dateien generieren", this::onAdminGenerateKML);
		mch.insertMenuItem(menu, "ALLE Dateien erzeugen", this::onAdminGenerateAllFiles);
		
		// Untermenü für sonstige Funktionen
		submenu = new JMenu("Sonstiges ...");

		mch.insertCheckBoxMenuItem(submenu, false, "Skalierungsfaktor anzeigen", this::onAdminShowScale);
		mch.insertMenuItem(submenu, "Pfade immer anzeigen", this::onAdminShowAllPaths);
		mch.insertMenuItem(submenu, "Tour: Wegstücke ohne Höhenangaben ausgeben", this::onExportTourPathsWithoutAlitutde);
		mch.insertMenuItem(submenu, "Datenupdate für aktuelle Wegmarke erzwingen", this::onAdminForceDataUpdate);
		
		menu.add(submenu);

		return menu;
	}
	
	/**
	 * Builds the audit menu from the collectors registered at build time; collectors registered
	 * later show up only after a rebuild.
	 */
	private JMenu buildAuditMenu(MenuCreationHelper mch) {
		// audit-related menu entries
		JMenu menu = new JMenu("Audit ...");

		// Dump entry for all currently registered collectors plus an entry for all collectors.
		JMenu submenu = new JMenu("Dump Audit Information ...");
		// "Alle" has no action command, which is how onAuditDump can tell "all collectors" apart
		// from a single named one.
		mch.insertMenuItem(submenu, "Alle", this::onAuditDump);
		submenu.addSeparator();
		// The list is fetched once and reused for both submenus, so both show the same collectors
		// in the same order.
		List<String> auditcollectors = AuditService.getInstance().listCollectors();
		for (String collectorname: auditcollectors) {
			// Concatenating with "" turns a null name into the string "null" instead of passing
			// null as the command.
			mch.insertMenuItem(submenu, collectorname, "" + collectorname, this::onAuditDump);
		}
		menu.add(submenu);
		
		submenu = new JMenu("Add Audit Checkpoint ...");
		// The checkpoint submenu has no "all" entry, so the separator comes first; with no
		// collectors it holds only that separator.
		submenu.addSeparator();
		for (String collectorname: auditcollectors) {
			mch.insertMenuItem(submenu, collectorname, "" + collectorname, this::onAuditSetCheckpoint);
		}
		menu.add(submenu);
		
		mch.insertMenuItem(menu, "Pfadstatistiken ausgeben", this::onAuditShowPathStatistics);

		return menu;
	}

}
