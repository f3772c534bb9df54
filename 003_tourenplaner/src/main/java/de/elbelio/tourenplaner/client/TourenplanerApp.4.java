package de.elbelio.tourenplaner.client;

import com.waldura.tw.DijkstraEngine;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.TourItemSelectDialog;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.tools.KMLTool;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JApplet;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import org.slf4j.Logger;

public class TourenplanerApp extends JApplet implements ActionListener {
	private static final Logger LOG;
	private static JFrame mainwnd; // Holds the main window

	// Defines what should happen on certain interactions with the ui items
	private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();
	private final Map<String, JMenuItem> functionMenus = new HashMap<>();
	private MapPanel mappanel = null;

	// Holds flags in the uiState attributes
	public final UiState uiState = new UiState();

	public JTabbedPane tabbedPane = null;
	private Tour currentTour = new Tour(); // Holds the currently open tour

	private JComboBox<Day.SelectorItem> daySelector = null;

	private final HashMap<Integer, DayPanelV2> dayPanels = new HashMap<>();

	///////////////////////// Application-Methods /////////////////

	/** Displays the currently shown tour in Google Earth */
	public void onTourShowGoogleEarth(ActionEvent event, String param, String uuid) {
		final List<Path> paths = currentTour.getPaths();
		if (paths.size() != 0) {
			try {
				final File tempfile = getTempFile("elbelio_", ".kml");
				KMLTool.writeTourKML(currentTour, tempfile);
				startGoogleEarth(tempfile.getAbsolutePath());
			} catch (final Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
			}
		} else {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOTOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
	}

	/** Methode, um einen Tag umzudrehen */
	public void onDayReverse(ActionEvent event, String param, String uuid) {
		Component selectedpane = tabbedPane.getSelectedComponent();

		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel != null) {
			// On a map tab the tour's current day is reversed; on a day tab the day shown in that
			// tab is reversed, which may differ from the current day.
			currentTour.getCurrentday().reverse();
			panel.repaintMap();
			updateDaypanelTitle(currentTour.getCurrentday());
		} else if (selectedpane instanceof DayPanelV2) {
			DayPanelV2 daypanel = (DayPanelV2) selectedpane;
			daypanel.getDay().reverse();
			daypanel.repaint();
			updateDaypanelTitle(daypanel.getDay());
		}
		daySelector.repaint();
	}

	public void onDayDeleteCurrentItem(ActionEvent event, String param, String uuid) {

		tabbedPane.getSelectedComponent();
		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel != null) {
			final Day day = currentTour.getCurrentday();
			if (day.getCurrentLandmark() == null) {
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NO_LANDMARK_SELECTED"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			} else {
				// The deletion runs inside observeDelta so the change is recorded for undo; a
				// failed delete reports that the landmark is not part of this day.
				day.undo.observeDelta(() -> {
					if (!day.deleteCurrentItem(uiState)) {
						JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_LANDMARK_NOT_PARTOF_DAY"),
								TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
								getImageIcon("information2_48.png"));
					}
				});
				panel.repaintMap();
				updateDaypanelTitle(day);
			}
		}
		daySelector.repaint();
	}

	/** Teilt einen Tag an einem landmark */
	public void onDaySplit(ActionEvent event, String param, String uuid) {
		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel != null) {

			final Day oldday = currentTour.getCurrentday();
			if (oldday.getCurrentLandmark() == null) { return; }

			// Only occurrences of the selected landmark inside the day can be split points; start
			// and end points are removed because splitting there would leave an empty day. The
			// loop runs backwards so removing by index does not skip entries.
			final List<TourItem> listSelected = oldday.getTouritemsByID(oldday.getCurrentLandmark().getId());
			for (int i = listSelected.size() - 1; i >= 0; i--) {
				TourItem touritem = listSelected.get(i);
				if (oldday.isEndpoint(touritem) || oldday.isStartpoint(touritem)) {
					listSelected.remove(i);
				}
			}
			TourItem splititem = null;
			if (listSelected.size() == 0) {
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOSPLIT_AT_ENDPOINTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
				return;
			} else if (listSelected.size() == 1) {
				splititem = listSelected.get(0);
			} else if (listSelected.size() > 1) {
				final TourItemSelectDialog selectdialog = new TourItemSelectDialog(mainwnd);

				selectdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
				selectdialog.setPossibleLandmarks(listSelected);
				selectdialog.pack();
				selectdialog.centerWindow();
				selectdialog.setResizable(false);
				selectdialog.setModal(true);
				selectdialog.setVisible(true);

				if (selectdialog.isCancelled()) { return; }
				splititem = selectdialog.getSelectedItem();
			}
			// A null result means the day was not split; the map is still repainted and the tour
			// recalculated.
			final Day newday = oldday.split(splititem);
			if (newday != null) {
				final int index = currentTour.insertAfterCurrent(newday);
				LOG.debug("Index: {}", index);
				LOG.debug("tabbedPane.getTabCount(): {}", tabbedPane.getTabCount());
				final DayPanelV2 tagespanel = new DayPanelV2(newday, this);
				// The new day's tab belongs at index + 2 because of the two tabs in front of the
				// day tabs; when that slot lies past the last tab the panel is appended instead.
				if (index <= tabbedPane.getTabCount() - 2) {
					tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, index + 2);
				} else {
					tabbedPane.add(tagespanel.getTabTitle(), tagespanel);
				}
				dayPanels.put(index, tagespanel);
				changeCurrentDay(newday);
			}
			panel.repaintMap();
			currentTour.recalcTour(false);
			resetTabTitles();
		}
	}

	/**
	 * Returns the current routing mode
	 */
	public DijkstraEngine.DjkMode currenRoutingMode() {
		// External routing is used only when the BRouter insert mode is on and the Qdtp mode is
		// off; otherwise the mode comes from user settings.
		if (!uiState.isInsertQdtp() && uiState.isInsertBrouter()) {
			return DijkstraEngine.DjkMode.external;
		} else {
			return UserSettings.getInstance().key_ROUTING_MODE.getMode();
		}

	}

	/** Kopiert einen Tag */
	public void onDayCopy(ActionEvent event, String param, String uuid) {
		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel != null) {
			final Day oldday = currentTour.getCurrentday();
			final Day newday = new Day(currentTour, this);
			final int index = currentTour.insertAfterCurrent(newday);
			// Each item is copied with both numeric arguments set to 0.0 rather than shared, so
			// the two days can be edited independently.
			for (int i = 0; i < oldday.getTourItems().size(); i++) {
				newday.getTourItems().add(new TourItem(oldday.getTourItems().get(i), 0.0, 0.0));
			}
			newday.recalc.nowOrLater();
			currentTour.setCurrentday(newday);
			final DayPanelV2 tagespanel = new DayPanelV2(newday, this);
			if (index <= tabbedPane.getTabCount() - 2) {
				tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, index + 2);
			} else {
				tabbedPane.add(tagespanel.getTabTitle(), tagespanel);
			}
			dayPanels.put(index, tagespanel);
			rebuildDaySelector(index);
			panel.repaintMap();
			currentTour.recalcTour(false);
			resetTabTitles();
		}
	}

	public void rebuildDaySelector(int selectedIndex) {
		final int days = currentTour.getSize();
		// Clamps the requested index into 0..days-1; with 3 days a request of 5 becomes 2 and -1
		// becomes 0. With zero days the result is 0.
		selectedIndex = Math.max(0, Math.min(days - 1, selectedIndex));
		// The listener is detached while items change so that selection events fired by the combo
		// box do not re-enter actionPerformed; it is attached again at the end.
		daySelector.removeActionListener(this);

		boolean needRebuild = false;
		// The list is rebuilt only when the count differs or any slot holds a different
		// SelectorItem instance; identity is compared, not equality.
		if (days == daySelector.getItemCount()) {
			for (int i = 0; i < days; i++) {
				Day day = currentTour.getDay(i);
				if (daySelector.getItemAt(i) != day.selectorItem) {
					needRebuild = true;
					break;
				}
			}
		} else {
			needRebuild = true;
		}

		if (needRebuild) {
			removeAllDaySelectorItems();
			for (int i = 0; i < days; i++) {
				daySelector.addItem(currentTour.getDay(i).selectorItem);
			}
		}
		if (daySelector.getSelectedIndex() != selectedIndex) {
			daySelector.setSelectedIndex(selectedIndex);
		}
		daySelector.addActionListener(this);
	}

	private void removeAllDaySelectorItems() {
		daySelector.removeAllItems();
		// Keeps removing by index until the combo box reports no items, in case removeAllItems
		// left any behind.
		while (daySelector.getItemCount() > 0) {
			for (int i = daySelector.getItemCount() - 1; i >= 0; i--) {
				daySelector.removeItemAt(i);
			}
		}
	}

	public void resetTabTitles() {
		for (int i = 0; i < currentTour.getSize(); i++) {
			final Day day = currentTour.getDay(i);
			updateDaypanelTitle(day);
		}
	}

	/** Vereinigt den aktiven Tag mit dem vorhergehenden */
	public void onDayMergeBefore(ActionEvent event, String param, String uuid) {
		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel == null) { return; }

		final Day currentday = currentTour.getCurrentday();
		final int dayintour = currentday.getDaynumber();
		if (dayintour == 0) { return; }

		final Day previousday = currentTour.getDay(dayintour - 1);
		if (previousday == null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NO_PREVIOUS_DAY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}
		if (currentday.getTourItems().size() == 0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_CURRENT_DAY_EMPTY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}
		if (previousday.getTourItems().size() == 0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_PREVIOUS_DAY_EMPTY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}

		// The names are swapped for this direction: this is the first item of the current day and
		// the next line takes the last item of the previous day; both must be the same landmark
		// for the days to join.
		final TourItem lastOfCurrent = currentday.getTourItems().get(0);
		final TourItem firstOfnext = previousday.getTourItems().get(previousday.getTourItems().size() - 1);
		if (lastOfCurrent.getLandmark().getId() != firstOfnext.getLandmark().getId()) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_ENDPOINT_MUST_FIT"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}

		// Index 0 is the shared junction landmark, already the last item of the previous day, so
		// copying starts at 1 to avoid a duplicate stop.
		for (int i = 1; i < currentday.getTourItems().size(); i++) {
			previousday.getTourItems().add(currentday.getTourItems().get(i));
			previousday.recalc.nowOrLater();
		}
		deleteDay(currentday);
	}

	/** Vereinigt den aktiven Tag mit dem nachfolgenden */
	public void onDayMerge(ActionEvent event, String param, String uuid) {
		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel == null) { return; }

		final Day currentday = currentTour.getCurrentday();
		final int dayintour = currentday.getDaynumber();
		final Day nextday = currentTour.getDay(dayintour + 1);

		if (nextday == null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NO_NEXT_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}
		if (currentday.getTourItems().size() == 0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_CURRENT_DAY_EMPTY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}
		if (nextday.getTourItems().size() == 0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NEXT_DAY_EMPTY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}

		final TourItem lastOfCurrent = currentday.getTourItems().get(currentday.getTourItems().size() - 1);
		final TourItem firstOfnext = nextday.getTourItems().get(0);
		if (lastOfCurrent.getLandmark().getId() != firstOfnext.getLandmark().getId()) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_STARTPOINT_MUST_FIT"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}

		// Index 0 of the next day equals the last item of the current day (checked above), so it
		// is skipped to keep the junction from appearing twice.
		for (int i = 1; i < nextday.getTourItems().size(); i++) {
			currentday.getTourItems().add(nextday.getTourItems().get(i));
			currentday.recalc.nowOrLater();
		}
		deleteDay(nextday);
	}

	public void onDayShiftPrev(ActionEvent event, String param, String uuid) {
		final Day currentday = currentTour.getCurrentday();
		final int dayintour = currentday.getDaynumber();

		if (dayintour != 0) {
			if (currentTour.shiftDayPrev(dayintour)) {
				// Day tabs start at tab index 2, so day n sits in tab n + 2; the same offset is
				// used in changeCurrentDay and when inserting split or copied days.
				int iCurrentDayTabIndex = dayintour + 2;
				int iCurrentSelectedTabIndex = tabbedPane.getSelectedIndex();

				final Component shiftPane = tabbedPane.getComponentAt(iCurrentDayTabIndex);
				final Component prevPane = tabbedPane.getComponentAt(iCurrentDayTabIndex - 1);

				// Both panels are taken out before reinserting so the indices passed to
				// insertDayPanelAt refer to the tab list without either of them.
				tabbedPane.remove(prevPane);
				tabbedPane.remove(shiftPane);
				// insertDayPanelAt builds a fresh DayPanelV2 for the same Day rather than reusing
				// the removed component, and rewrites the dayPanels entry that pointed to the old
				// panel.
				insertDayPanelAt(iCurrentDayTabIndex - 1, (DayPanelV2) shiftPane);
				insertDayPanelAt(iCurrentDayTabIndex, (DayPanelV2) prevPane);

				// The selector index moves with the shifted day, so the same day stays selected
				// after the swap.
				rebuildDaySelector(daySelector.getSelectedIndex() - 1);

				if (iCurrentSelectedTabIndex >= 2) { // user does work on a tab, keep it in focus
					tabbedPane.setSelectedIndex(iCurrentDayTabIndex - 1);
				}
			}
		}
	}

	public void onDayShiftNext(ActionEvent event, String param, String uuid) {
		final Day currentday = currentTour.getCurrentday();
		final int dayintour = currentday.getDaynumber();

		if (dayintour != currentTour.getSize() - 1) {
			if (currentTour.shiftDayNext(dayintour)) {
				int iCurrentDayTabIndex = dayintour + 2;
				int iCurrentSelectedTabIndex = tabbedPane.getSelectedIndex();

				final Component shiftPane = tabbedPane.getComponentAt(iCurrentDayTabIndex);
				final Component nextPane = tabbedPane.getComponentAt(iCurrentDayTabIndex + 1);

				// Same remove-then-reinsert order as onDayShiftPrev; the neighbour goes back first
				// so the shifted day ends one tab further right.
				tabbedPane.remove(nextPane);
				tabbedPane.remove(shiftPane);
				insertDayPanelAt(iCurrentDayTabIndex, (DayPanelV2) nextPane);
				insertDayPanelAt(iCurrentDayTabIndex + 1, (DayPanelV2) shiftPane);

				rebuildDaySelector(daySelector.getSelectedIndex() + 1);

				if (iCurrentSelectedTabIndex >= 2) { // user does work on a tab, keep it in focus
					tabbedPane.setSelectedIndex(iCurrentDayTabIndex + 1);
				}
			}
		}
	}

	private void insertDayPanelAt(int idx, DayPanelV2 pane) {
		final DayPanelV2 tagespanel = new DayPanelV2(pane.getDay(), this);
		tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, idx);
		replaceInDayPanels(dayPanels, pane, tagespanel);
	}

	private void replaceInDayPanels(HashMap<Integer, DayPanelV2> dayPanels, DayPanelV2 oldPanel,
			DayPanelV2 newPanel) {
		// Finds the key whose value is this exact panel instance; if none matches, the map is left
		// unchanged.
		final Integer key = dayPanels.entrySet().stream().filter(entry -> entry.getValue() == oldPanel)
				.map(entry -> entry.getKey()).findFirst().orElse(null);
		if (key != null) {
			dayPanels.put(key, newPanel);
		}
	}

	/** Loescht den aktiven Tag */
	public void onDayDelete(ActionEvent event, String param, String uuid) {
		// Passing "quiet" skips the confirmation, as onDelete does when it falls back to
		// onDayReset; an empty day is also deleted without asking.
		if (!"quiet".equals(param) && currentTour.getCurrentday().getTourItems().size() > 0) {
			final int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("MENU_DAY_RESET_ASK"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					getImageIcon("help2_48.png"), null, null);
			if (rc == JOptionPane.NO_OPTION) { return; }
		}
		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel == null) { return; }
		final Day currentday = currentTour.getCurrentday();
		// A tour always keeps at least one day, so the last one is reset instead of removed.
		if (currentTour.getSize() == 1) {
			// Only one day left: reset it instead of deleting it
			onDayReset(event, "quiet", null);
		} else {
			deleteDay(currentday);
		}

		updateSelmodeButtons();
	}

	/**
	 * The Day is removed from the tour first and the tour recalculated, then any tab showing that
	 * Day is removed.
	 */
	private void deleteDay(Day day) {
		currentTour.removeDay(day);
		currentTour.recalcTour(false);
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			final Component comp = tabbedPane.getComponentAt(i);
			if (comp instanceof DayPanelV2) {
				final DayPanelV2 daypanel = (DayPanelV2) comp;
				if (daypanel.getDay() == day) {
					tabbedPane.remove(daypanel);
				}
			}
		}
		daySelector.removeItem(day);
		// Passing null refreshes the titles of all day tabs, because day numbers after the removed
		// day have changed.
		updateDaypanelTitle(null);
		updateSelmodeButtons();
	}

	/** Setzt den aktiven Tag zurueck */
	public void onDayReset(ActionEvent event, String param, String uuid) {
		if (!"quiet".equals(param) && currentTour.getCurrentday().getTourItems().size() > 0) {
			final int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("MENU_DAY_RESET_ASK"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					getImageIcon("help2_48.png"), null, null);
			if (rc == JOptionPane.NO_OPTION) { return; }
		}
		final Day currentDay = currentTour.getCurrentday();
		currentDay.reset();
		repaintActivePanel();
		currentTour.recalcTour(false);
		updateDaypanelTitle(currentDay);
		updateSelmodeButtons();
	}

	/** Zeigt den aktuellen Tag in Google Earth an */
	public void onDayShwoGoogleEarth(ActionEvent event, String param, String uuid) {
		final Day currentDay = currentTour.getCurrentday();
		final List<Path> paths = new ArrayList<>();
		currentDay.getPaths(paths);
		if (paths.size() != 0) {
			try {
				final File tempfile = getTempFile("elbelio_", ".kml");
				KMLTool.writeDayKML(currentTour, currentDay, tempfile);
				startGoogleEarth(tempfile.getAbsolutePath());

			} catch (final Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
			}
		} else {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOTOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
	}

	public void onChangeDay(ActionEvent event, String param, String uuid) {
		final Day newcurrentDay;
		if ("READ_DAYSELECTOR".equals(param)) {
			// With "READ_DAYSELECTOR" the day comes from the combo box selection, which may be
			// null; otherwise param is parsed as a day index, defaulting to 0.
			newcurrentDay = Nullsafe.mappedOrNull((Day.SelectorItem) daySelector.getSelectedItem(), Day.SelectorItem::day);
		} else {
			final int iDay = intFromStringArg(param, 0);
			newcurrentDay = currentTour.getDay(iDay);
		}

		final IMapPanelInterface activeMapPanel = getActiveMapPanel();
		if (newcurrentDay != null) {
			onChangeDay(activeMapPanel, newcurrentDay);
		}
	}

	private void onChangeDay(IMapPanelInterface activeMapPanel, Day newcurrentDay) {
		changeCurrentDay(newcurrentDay);

		// The view is zoomed to the new day only when its extent is not completely visible on the
		// map.
		if (activeMapPanel != null && newcurrentDay != null
				&& activeMapPanel.isVisible(newcurrentDay.getExtent()) != UiState.MapVisibility.VISIBLE_COMPLETE) {
			onZoomCurrentDay(null, null, null);
		}
		updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
		if (activeMapPanel != null) {
			activeMapPanel.repaintMap();
		}
	}

	private void changeCurrentDay(Day newcurrentDay) {
		// Does nothing when the day is already current, which also stops rebuildDaySelector and
		// this method from retriggering each other.
		if (currentTour.getCurrentday() != newcurrentDay) {
			final int iDay = currentTour.getDays().indexOf(newcurrentDay);
			currentTour.setCurrentday(newcurrentDay);

			final Component comp = tabbedPane.getSelectedComponent();
			if (comp instanceof IMapPanelInterface) {
				onZoomDay(null, Integer.valueOf(iDay).toString(), null);
			}

			// On a day tab the selection follows the new day to its tab; on any other tab that tab
			// is only repainted.
			if (comp instanceof DayPanelV2) {
				tabbedPane.setSelectedIndex(iDay + 2);
			} else {
				comp.repaint();
			}

			updateUndoButtons();
			rebuildDaySelector(iDay);
		}
	}

	/** updates the tab title for the specified daypanel */
	public void updateDaypanelTitle(Day day) {
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			final Component comp = tabbedPane.getComponentAt(i);
			if (comp instanceof DayPanelV2) {
				final DayPanelV2 daypanel = (DayPanelV2) comp;
				// A null day means every day tab is retitled; the tour panel title is always
				// refreshed since it summarises all days.
				if (day == null || daypanel.getDay() == day) {
					tabbedPane.setTitleAt(i, daypanel.getTabTitle());
				}
			} else if (comp instanceof TourPanel) {
				final TourPanel tourpanel = (TourPanel) comp;
				tabbedPane.setTitleAt(i, tourpanel.getTabTitle());
			}
		}
		daySelector.repaint();
	}

	public void onUndo(ActionEvent event, String param, String uuid) {
		getUndo().undo();
		updateUndoButtons();
		// Once the undo history is empty the tour counts as unmodified again.
		if (!getUndo().hasUndo()) {
			getCurrentTour().setModified(false);
		}
	}

}
