package de.elbelio.tourenplaner.client;
import com.waldura.tw.DijkstraEngine;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JMenu;

public class TourenplanerApp extends JApplet implements ActionListener {
    private static final String[] LANGUAGES;
	public boolean isAdminMode=false;
	public boolean isGuideMode=false;
	
	
	/**
	 * Builds the options menu; when addtoNonPopupMenus is false, the routing-mode, language and
	 * tooltip submenus are left out and only the start, paths, speed and accepted-roads entries
	 * remain.
	 */
	private JMenu buildOptionMenu(MenuCreationHelper mch, UserSettings settings, boolean addtoNonPopupMenus) {
		JMenu menu = new JMenu(TPStrings.get("MENU_OPTION"));
		mch.insertMenuItem(menu, "MENU_OPTION_START", this::onOptionsStart);
		mch.insertMenuItem(menu, "MENU_OPTION_PATHS", this::onOptionsDirectories);
		mch.insertMenuItem(menu, "MENU_OPTION_SPEED", this::onOptionsSpeed);

		// Menü Planungsmodus
		if (addtoNonPopupMenus) {

			JMenu submenu = new JMenu(TPStrings.get("MENU_OPTION_ROUTING_MODE"));
			ButtonGroup groupRoutingmode = new ButtonGroup();
			// The selected radio item is the one whose modeNum equals the stored routing mode; if
			// the stored value matches no listed mode, no item starts selected. The action command
			// carries modeNum as text so onOptionsPlanningMode can read it back.
			mch.insertRadioButtonMenuItem(submenu, groupRoutingmode,
					settings.key_ROUTING_MODE.get() == DijkstraEngine.MODE_SHORTEST.modeNum,
					"MENU_OPTION_ROUTING_SHORTEST", "" + DijkstraEngine.MODE_SHORTEST.modeNum,
					this::onOptionsPlanningMode);
			// Schnellster Weg nur im Admin-Modus
			if (this.isAdminMode)
				mch.insertRadioButtonMenuItem(submenu, groupRoutingmode,
						settings.key_ROUTING_MODE.get() == DijkstraEngine.MODE_FASTEST.modeNum,
						"MENU_OPTION_ROUTING_FASTEST", "" + DijkstraEngine.MODE_FASTEST.modeNum,
						this::onOptionsPlanningMode);
			// The fastest-route item is added only in admin mode, so outside it a stored fastest
			// mode leaves the group with no selection.
			mch.insertRadioButtonMenuItem(submenu, groupRoutingmode,
					settings.key_ROUTING_MODE.get() == DijkstraEngine.MODE_MINIMAL_CLIMB.modeNum,
					"MENU_OPTION_ROUTING_MINIMALCLIMB", "" + DijkstraEngine.MODE_MINIMAL_CLIMB.modeNum,
					this::onOptionsPlanningMode);
			menu.add(submenu);
		}

		// Nutzbare Wege
		// Menü Zustand der Wege
		JMenu submenu = new JMenu(TPStrings.get("MENU_OPTION_ACCEPTED_ROADS"));

		submenu.add(buildAcceptedRoadsSubMenu(mch, settings));

		mch.insertCheckBoxMenuItem(submenu, settings.key_PATH_ACCEPTFERRY.getBoolean(), "MENU_OPTION_ACCEPTFERRY",
				this::onOptionSetAcceptFerry);
		// The checkbox shows the inverse of the stored flag: checked means forbidden paths are
		// respected, i.e. key_PATH_ACCEPTFORBIDDEN is false.
		mch.insertCheckBoxMenuItem(submenu, !settings.key_PATH_ACCEPTFORBIDDEN.getBoolean(),
				"MENU_OPTION_RESPECT_FORBIDDEN", this::onOptionSetRespectForbidden);
		submenu.addSeparator();
		// This overload receives an already translated label from TPStrings.get, unlike the
		// neighbouring calls that pass a key.
		mch.insertCheckBoxMenuItem(submenu, settings.key_VIEW_SHOW_NOT_ACCEPTED_ROADS.getBoolean(),
				TPStrings.get("MENU_VIEW_SHOWNOTACCEPTEDROADS"), null, -1, 0, -1, this::onShowNotAcceptedRoads);
		menu.add(submenu);

		// Menü Sprache
		if (addtoNonPopupMenus) {
			// The variable is reused here, so the accepted-roads submenu must already be added to
			// menu before this assignment.
			submenu = new JMenu(TPStrings.get("MENU_OPTION_LANG"));

			ButtonGroup groupLang = new ButtonGroup();
			// "System" is both label and action command; it is compared with equals, so a null
			// stored language would throw here.
			mch.insertRadioButtonMenuItem(submenu, groupLang, settings.key_LANGUAGE.get().equals("System"), "System",
					"System", this::onOptionSetLangauge);
			submenu.addSeparator();
			// Each language's label key is built from its upper-cased code, e.g. "de" gives
			// MENU_OPTION_LANG_DE, while the plain code is the action command.
			for (String lang : LANGUAGES) {
				mch.insertRadioButtonMenuItem(submenu, groupLang, settings.key_LANGUAGE.get().equals(lang),
						"MENU_OPTION_LANG_" + lang.toUpperCase(), lang, this::onOptionSetLangauge);
			}
			menu.add(submenu);

			// Tooltip debug options appear only for guide or admin mode; their labels are fixed
			// text, not looked up through TPStrings.
			if (this.isGuideMode||this.isAdminMode) {
				menu.addSeparator();
				submenu = new JMenu( "Tooltips");
				mch.insertCheckBoxMenuItem(submenu, settings.key_TOOLTIP_SHOW_ID.getBoolean(), "IDs anzeigen",
						this::onOptionTooltipShowIds);
				mch.insertCheckBoxMenuItem(submenu, settings.key_TOOLTIP_SHOW_LANDMARKSIZE.getBoolean(), "Ortgröße anzeigen",
						this::onOptionTooltipShowLandmarkSize);
				menu.add(submenu);
			}
		}

		return menu;
	}

	/**
	 * Radio items for accepted road states from 70 down to 10 in steps of 10; a stored value
	 * outside these leaves nothing selected. Each action command is the number as text.
	 */
	private JMenu buildAcceptedRoadsSubMenu(MenuCreationHelper mch, UserSettings settings) {
		JMenu submenu;
		submenu = new JMenu(TPStrings.get("MENU_OPTION_ROAD_CONDITION"));
		ButtonGroup groupZustand = new ButtonGroup();
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 70,
				"MENU_OPTION_ROADSTATE_70", "70", this::onOptionSetAcceptedPathstate);
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 60,
				"MENU_OPTION_ROADSTATE_60", "60", this::onOptionSetAcceptedPathstate);
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 50,
				"MENU_OPTION_ROADSTATE_50", "50", this::onOptionSetAcceptedPathstate);
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 40,
				"MENU_OPTION_ROADSTATE_40", "40", this::onOptionSetAcceptedPathstate);
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 30,
				"MENU_OPTION_ROADSTATE_30", "30", this::onOptionSetAcceptedPathstate);
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 20,
				"MENU_OPTION_ROADSTATE_20", "20", this::onOptionSetAcceptedPathstate);
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 10,
				"MENU_OPTION_ROADSTATE_10", "10", this::onOptionSetAcceptedPathstate);
		return submenu;
	}

	/**
	 * dayMenu and regionMenu are built elsewhere; here they only get their titles and are appended
	 * after the zoom entries.
	 */
	private JMenu buildSectionMenu(MenuCreationHelper mch, UserSettings settings, JMenu dayMenu, JMenu regionMenu) {
		JMenu menu = new JMenu(TPStrings.get("MENU_AUSSCHNITT"));
		menu.setMnemonic(KeyEvent.VK_A);
		// The shortcuts add ALT_MASK to the platform control/meta mask, so Z, T and A need both
		// modifiers.
		mch.insertMenuItem(menu, "MENU_AUSSCHNITT_LAST", null, KeyEvent.VK_Z,
				ActionEvent.ALT_MASK + OsCompatibility.AE_CTRLMETA_MASK, -1, this::onZoomLast);
		mch.insertMenuItem(menu, "MENU_AUSSCHNITT_ZOOMIN", null, KeyEvent.VK_PLUS,
				OsCompatibility.AE_CTRLMETA_MASK, -1, this::onZoomPlus);
		mch.insertMenuItem(menu, "MENU_AUSSCHNITT_ZOOMOUT", null, KeyEvent.VK_MINUS,
				OsCompatibility.AE_CTRLMETA_MASK, -1, this::onZoomMinus);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_AUSSCHNITT_TOUR", null, KeyEvent.VK_T,
				ActionEvent.ALT_MASK + OsCompatibility.AE_CTRLMETA_MASK, -1, this::onZoomCurrentTour);
		mch.insertMenuItem(menu, "MENU_AUSSCHNITT_CURRENTDAY", null, KeyEvent.VK_A,
				ActionEvent.ALT_MASK + OsCompatibility.AE_CTRLMETA_MASK, -1, this::onZoomCurrentDay);
		dayMenu.setText(TPStrings.get("MENU_AUSSCHNITT_DAY"));
		menu.add(dayMenu);
		regionMenu.setText(TPStrings.get("MENU_AUSSCHNITT_REGION"));
		menu.add(regionMenu);
		return menu;
	}
}
