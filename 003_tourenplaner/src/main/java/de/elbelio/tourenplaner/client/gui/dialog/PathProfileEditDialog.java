/*
 * Lets the user clean up the altitude profile of a path in a modal dialog, and writes changed
 * heights back only after a confirmed OK. The constructor copies the path's points into a working
 * path and builds a Profile from it. It shows that profile as a chart in a ProfilePanel and as a
 * table through ProfileTableModel. Both views read the same Profile, so each edit changes the
 * profile and then calls updateView to repaint both. Selecting a row moves the chart's current
 * item to that point's distance. Point deletion, step clearing and short-segment removal all go
 * through removeProfilPoint and mark the table model changed, which onOK checks before copying Z
 * values back to the original path.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.client.gui.ProfileTableModel;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.ProfilePoint;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathProfileEditDialog extends JDialog {
    private static final long serialVersionUID = -1L;
    private static final Logger LOG = LoggerFactory.getLogger(PathProfileEditDialog.class);
    private final JButton buttonOK, buttonCancel, buttonClearSteps, buttonNextRed, buttonRemoveMinDistPts;
    private final JTable table1 = new JTable();
    private final JScrollPane scrollPane, scrollPaneTable;
    private final ProfilePanel profilePanel;


    final JPanel buttonPane = new JPanel();
    JPanel actionPane = new JPanel();

    /**
     * Working path that all edits act on; originalPath is written only in onOK, after the user
     * answers Yes.
     */
    private final Path editedPath;
    private final Path originalPath;
    private final Profile profile;
    /**
     * Cleared after the first confirmed delete, so later Delete presses remove points without
     * asking for the rest of this dialog's life.
     */
    public boolean bAskForDelete = true;
    /**
     * Read by the caller after the modal dialog returns; set to true only when the user confirmed
     * OK on a changed profile.
     */
    public boolean pathWasChanged = false;
    private final ProfileTableModel tablemodel;

    public PathProfileEditDialog(Frame owner, Path path) {
        super(owner);
        getContentPane().setLayout(new BorderLayout());


        setSize(1024, 768);

        this.originalPath = path;
        this.editedPath = new Path();
        this.editedPath.setStartPoint(path.getStartPoint());
        this.editedPath.setEndPoint(path.getEndPoint());
        // Set copy of points as temporary working copy.
        List<Position3D> points = editedPath.getPoints();
        for (int i = 0; i < path.getPoints().size(); i++) {
            points.add(new Position3D(path.getPoints().get(i)));
        }
        // ensure path has at least start and end points
        Landmark profileStart = editedPath.getStartPoint();
        // The fallback reads from the copied points, so it must run after the copy loop, and it
        // needs at least one point when a landmark is missing.
        if (profileStart == null) {
            Position3D pos = editedPath.getPoints().get(0);
            profileStart = new Ort(pos.getX(), pos.getY(), pos.getZ());
            profileStart.setName("Start");
            editedPath.setStartPoint(profileStart);
        }
        Landmark profileEnd = editedPath.getEndPoint();
        if (profileEnd == null) {
            Position3D pos = editedPath.getPoints().get(editedPath.getPoints().size() - 1);
            profileEnd = new Ort(pos.getX(), pos.getY(), pos.getZ());
            profileEnd.setName("Ende");
            editedPath.setEndPoint(profileEnd);
        }
        // Create a profile from the path
        this.profile = new Profile();
        this.profile.addPathDirect(this.editedPath);
        // Create the GUI
        TourItem dummyitem = new TourItem(
                new Ort(0, 0, 0), null, TourItem.TYPE.GENERATED,
                UserSettings.getInstance().key_ROUTING_MODE.getMode());
        // The panel is given this item as its current item at distance 0; row selection and
        // updateView move it by setting its distance.
        dummyitem.setDistance(0);
        profilePanel = new ProfilePanel();
        profilePanel.setProfile(this.profile);
        profilePanel.setMode(2);
        profilePanel.forceShowNoNames();
        profilePanel.forceStartAtZero();

        profilePanel.setPreferredSize(new Dimension(800, 600));

        profilePanel.setCurrentItem(dummyitem);
        scrollPane = new JScrollPane(profilePanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        // The table model gets the same Profile as the chart panel, so removals show in both views
        // after a repaint; it also holds the changed flag that onOK tests.
        this.tablemodel = new ProfileTableModel(profile, this);
        table1.setModel(this.tablemodel);
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        table1.setDefaultRenderer(String.class, renderer);

        // width is indexed by model column, so it needs an entry for every column the model
        // reports; each value is used as both the preferred and the maximum width.
        int[] width = new int[]{50, 80, 50, 60, 50, 50};
        for (int i = 0; i < this.tablemodel.getColumnCount(); i++) {
            table1.getColumnModel().getColumn(i).setPreferredWidth(width[i]);
            table1.getColumnModel().getColumn(i).setMaxWidth(width[i]);
        }

        // These per-column renderers replace the right-aligned String renderer for columns 2, 4
        // and 5 and colour cells by their value.
        table1.getColumnModel().getColumn(2).setCellRenderer(new ColoredTableCellRenderer(2));
        table1.getColumnModel().getColumn(4).setCellRenderer(new ColoredTableCellRenderer(4));
        table1.getColumnModel().getColumn(5).setCellRenderer(new ColoredTableCellRenderer(5));


        // in der col der table gibt es noch ein registrier CellSelectionListner
        SelectionListener listener = new SelectionListener(table1, this.profile, this.profilePanel);
        // Registered on both selection models, but valueChanged acts only on events from the row
        // model, so a change of column alone does not move the marker.
        table1.getSelectionModel().addListSelectionListener(listener);
        table1.getColumnModel().getSelectionModel().addListSelectionListener(listener);

		scrollPaneTable = new JScrollPane(table1, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPaneTable.setPreferredSize(new Dimension(280, -1));
		getContentPane().add(scrollPaneTable, BorderLayout.EAST);
		buttonNextRed = new JButton("Rot finden (F1)");
        buttonClearSteps = new JButton("Stufen entfernen");
        buttonRemoveMinDistPts = new JButton("kurze Strecken entfernen");

        buttonOK = new JButton("OK");
        buttonCancel = new JButton("Abbrechen");

        buttonPane.add(buttonNextRed);
        buttonPane.add(buttonClearSteps);
        buttonPane.add(buttonRemoveMinDistPts);
        buttonPane.add(buttonOK);
        buttonPane.add(buttonCancel);

        getContentPane().add(buttonPane, BorderLayout.SOUTH);
        // pack sizes the window from the preferred sizes set above, so the earlier 1024x768 from
        // setSize does not survive.
        this.pack();

        // Because the dialog is modal, setVisible(true) blocks the caller until dispose, after
        // which the caller can read pathWasChanged.
        setModal(true);
        getRootPane().setDefaultButton(buttonOK);

        // Aktionen definieren
        getRootPane().registerKeyboardAction(
                (e) -> deleteCurrentHeight(null, null),
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so F1, like Delete
        // above, works wherever the focus is inside the dialog.
        getRootPane().registerKeyboardAction(
                (e) -> scrollToNextRedItem(),
                KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        buttonOK.addActionListener(e -> onOK());

        buttonCancel.addActionListener(e -> onCancel());

        // call onCancel() when cross is clicked
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

        buttonClearSteps.addActionListener(e -> onClearSteps());

        buttonNextRed.addActionListener(e -> scrollToNextRedItem());

        buttonRemoveMinDistPts.addActionListener(e -> onRemoveMinDistPoints());

    }

    // onOK() wird aufgerufen wenn auf OK geklickt wird.
    private void onOK() {
        // Closing with OK when nothing changed just closes the dialog, and pathWasChanged
        // stays false.
        if (this.tablemodel.isChanged()) {
            // Answering No keeps the dialog open with the edits intact; only Yes copies the
            // heights back and closes it.
            int rc = JOptionPane.showOptionDialog(this,
                    "Das Profil wurde geändert. Sollen die Änderungen wirklich übernommen werden?",
                    "Änderungen übernehmen?", JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    TourenplanerApp.getImageIcon("help2_48.png"), null, null);
            if (rc == JOptionPane.YES_OPTION) {

                // copy each point data back to original path
                for (int i = 0; i < this.originalPath.getPoints().size(); i++) {
                    // Only altitudes are copied, matched by index over the original's size, so the
                    // working path must hold at least as many points; the constructor gives it the
                    // same count.
                    Position3D newPos = this.editedPath.getPoints().get(i);
                    Position3D oldPos = this.originalPath.getPoints().get(i);
                    if (newPos.getZ() != oldPos.getZ()) {
                        LOG.debug("Höhe geändert bei {} von {} auf {}", i, oldPos.getZ(), newPos.getZ());
                        oldPos.setZ(newPos.getZ());
                    }
                }
                this.pathWasChanged = true;
                dispose();
            }
        } else {
            dispose();
        }
    }

    public class SelectionListener implements ListSelectionListener {
        final JTable table;
        final Profile profile;
        final ProfilePanel profilepanel;

        SelectionListener(JTable table, Profile profile, ProfilePanel profilepanel) {
            this.table = table;
            this.profile = profile;
            this.profilepanel = profilepanel;
        }

        public void valueChanged(ListSelectionEvent e) {
            // If cell selection is enabled, both row and column change events are fired
            if (e.getSource() == table.getSelectionModel()
                    && table.getRowSelectionAllowed()) {
                int row = table.getSelectedRow();
                ProfilePoint point = profile.get(row);
                if (point != null) {
                    LOG.debug("Selected row: {}", point.getDistance());
                    if (profilePanel != null) {
                        profilePanel.getCurrentItem().setDistance(point.getDistance());
                        profilePanel.repaint();
                    }
                }
            }
        }
    }

    /**
     * Removes the selected profile point, asking first only while bAskForDelete is true; with no
     * row selected it shows a message and changes nothing.
     */
    public void deleteCurrentHeight(ActionEvent event, String param) {
        int row = table1.getSelectedRow();
        if (row == -1) {
            JOptionPane.showMessageDialog(this, "Keine Zeile ausgewählt");
            return;
        }
        if (bAskForDelete) {
            int rc = JOptionPane.showOptionDialog(this,
                    "<Entf> löscht den ausgewählten Punkt aus dem Höhenprofil. Willst du fortfahren?",
                    "Höhe löschen?",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    TourenplanerApp.getImageIcon("help2_48.png"), null, null);
            if (rc != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // Reached only after Yes or when no prompt was needed, so answering No keeps the prompt
        // for the next press.
        this.bAskForDelete = false;
        ProfilePoint point = profile.get(row);
        if (point != null) {
            // The altitude is zeroed before removal, and removeProfilPoint then also zeroes the
            // source point's Z.
            point.setAltitude(0);
            this.removeProfilPoint(row, point);
        }
        this.updateView();
        // The flag is set even when profile.get returned null, so onOK will still ask.
        this.tablemodel.setIsChanged(true);
    }

    /**
     * Removes plateau points. It walks backward from the second-to-last point down to index 4 and
     * removes each point whose altitude exactly equals its predecessor's. Going backward keeps the
     * lower, unvisited indices valid after a removal. Example: equal altitudes at indices 5, 6 and
     * 7 lose 7 and then 6, leaving 5. The last point and indices 0 to 3 are never removed.
     */
    public void onClearSteps() {
        for (int i = profile.getSize() - 2; i > 3; i--) {
            ProfilePoint current = profile.get(i);
            ProfilePoint before = profile.get(i - 1);
            if (before.getAltitude() == current.getAltitude()) {
                this.removeProfilPoint(i, current);
            }
        }
        this.updateView();
        // Marks the profile changed even when no point matched.
        this.tablemodel.setIsChanged(true);
    }

    /**
     * Removes ProfilPoints which lie too close together.
     */
    public void onRemoveMinDistPoints() {
        // lastDist is the distance of the last kept point, and each gap d is measured from it.
        // Below 0.005 the point is dropped. From 0.005 to below 0.010 it absorbs following points
        // while they stay within 0.020 of lastDist. Any larger gap leaves the point as it is.
        double lastDist = profile.get(0).getDistance();
        for (int i = 1; i < profile.getSize(); i++) {
            ProfilePoint current = profile.get(i);
            double currDist = current.getDistance();
            double d = currDist - lastDist;
            if (d < 0.005) {
                // d1 is the gap before the previous point and d2 the gap after the current one.
                // When d1 < d2, the previous point takes over the current point's distance and
                // altitude; either way the current point is removed. Example: distances 0, 0.5,
                // 0.503, 2.0 give d = 0.003, d1 = 0.5 and d2 = 1.497, so point 1 moves to 0.503
                // and point 2 goes. At the last index d2 is 9999, so the previous point takes the
                // last point's values unless d1 is at least that.
                double d1 = (i > 1) ? (lastDist - profile.get(i - 2).getDistance()) : 9999d;
                double d2 = (i < profile.getSize() - 1) ? (profile.get(i + 1).getDistance() - currDist) : 9999d;
                if (d1 < d2) {
                    profile.get(i - 1).setDistance(current.getDistance());
                    profile.get(i - 1).setAltitude(current.getAltitude());
                }
                this.removeProfilPoint(i, current);
                // currDist becomes the surviving point's distance so that lastDist stays on a kept
                // point, and i-- makes the loop examine the point that slid into index i.
                currDist = profile.get(i - 1).getDistance();
                i--;
            } else {
                // Example: lastDist 1.000 and current 1.007 (d = 0.007) with the next point at
                // 1.015. Since 0.015 < 0.020, current moves to 1.015 and that point is removed; a
                // following point at 1.030 ends the loop. Only the distance moves, and current
                // keeps its altitude.
                boolean cont = (d < 0.010);
                while (cont && (i < profile.getSize() - 1)) {
                    ProfilePoint p = profile.get(i + 1);
                    d = p.getDistance() - lastDist;
                    cont = (d < 0.020);
                    if (cont) {
                        currDist = p.getDistance();
                        current.setDistance(currDist);
                        this.removeProfilPoint(i + 1, p);
                    }
                }
            }
            lastDist = currDist;
        }
        this.updateView();
        this.tablemodel.setIsChanged(true);
    }

    /**
     * Zeroes the Z of the point's source position, when there is one, before dropping the point
     * from the profile; i must be current's index in the profile.
     */
    private void removeProfilPoint(int i, ProfilePoint current) {
        if (current.getSrcPoint() != null) {
            current.getSrcPoint().setZ(0);
        }
        this.profile.remove(i);
    }

    /**
     * Selects the next row after the selection whose column 2 value is below 1 or whose column 5
     * value is above 20 in absolute terms, the cases ColoredTableCellRenderer paints red. With no
     * selection the scan starts at row 0. On the last row, or on an empty table with nothing
     * selected, it only shows a message. If no row matches, nothing changes.
     */
    public void scrollToNextRedItem() {
        int row = table1.getSelectedRow();
        if (row == this.table1.getRowCount() - 1) {
            JOptionPane.showMessageDialog(this, "Letzte Zeile erreicht!");
        } else {

            for (int i = row + 1; i < this.table1.getRowCount(); i++) {
                ProfilePoint point = this.profile.get(i);
                if (point != null) {
                    boolean isRed = false;
                    try {
                        Double val = this.tablemodel.getDouble(i, 2);
                        if (val != null && Math.abs(val) < 1) {
                            isRed = true;
                        }
                        val = this.tablemodel.getDouble(i, 5);
                        if (val != null && Math.abs(val) > 20) {
                            isRed = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (isRed) {
                        table1.setRowSelectionInterval(i, i);
                        // Scrolling to the row eight below the hit, capped at the row count,
                        // brings up to eight following rows into view along with it.
                        table1.scrollRectToVisible(this.getRowBounds(table1, Math.min(table1.getRowCount(), i + 8)));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Moves the chart's current item to the selected row, if any, and repaints chart and table;
     * the edit methods call it after changing the profile.
     */
    public void updateView() {
        int row = table1.getSelectedRow();
        if (row != -1) {
            ProfilePoint point = this.profile.get(row);
            if (point != null) {
                profilePanel.getCurrentItem().setDistance(point.getDistance());
            }
        }

        profilePanel.repaint();
        this.table1.repaint();
    }

    // onCancel() wird sowohl durch den Cancel-Button als auch
    // durch das Schließen-Kreuz ausgelöst
    private void onCancel() {

        // verwerfen alle Änderungen
        dispose();
    }

    /**
     * The cell rectangle supplies the row's y and height; x and width are then replaced by the
     * table's inner width so the whole row becomes the scroll target.
     */
    public Rectangle getRowBounds(JTable table, int row) {
        Rectangle result = table.getCellRect(row, -1, true);
        Insets i = table.getInsets();
        result.x = i.left;
        result.width = table.getWidth() - i.left - i.right;
        return result;
    }

    /**
     * Colours one column's cells by the absolute numeric value of their text. One renderer
     * instance paints every cell of its column, so each handler sets both colours on every call;
     * otherwise a highlighted cell's colours would carry over to the next cell painted.
     */
    private class ColoredTableCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = -1L;
        private final int column;

        public ColoredTableCellRenderer(int column) {
            super();
            this.column = column;
            this.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        }

        @Override
        public void setValue(Object value) {
            // A null value shows "-" only until the column handlers run. They ignore anything that
            // is not a String, so the text stays "-" and the colours are reset to black on white
            // here.
            if (value == null) {
                this.setText("-");
                this.setBackground(Color.white);
                this.setForeground(Color.black);
            }
            if (this.column == 2) {
                this.setValuePartLength(value);
            } else if (this.column == 4) {
                this.setValueClimb(value);
            } else if (this.column == 5) {
                this.setValueGradient(value);
            }
        }

        /**
         * Column 2: below 1 is white on red, below 5 orange and below 10 yellow; anything else, or
         * unparsable text, stays black on white. For example "3,2" turns orange.
         */
        public void setValuePartLength(Object value) {
            if (value instanceof String) {
                Color foreground = Color.black;
                Color background = Color.white;
                Double val = this.getAbsDoubleValue(value);
                if (val != null) {
                    if (val < 1) {
                        foreground = Color.white;
                        background = Color.red;
                    } else if (val < 5) {
                        background = Color.orange;
                    } else if (val < 10) {
                        background = Color.yellow;
                    }
                }
                this.setBackground(background);
                this.setForeground(foreground);
                this.setText((String) value);
            }
        }

        /**
         * Column 4: only an absolute value below 0.001, such as "0,000", is marked yellow.
         */
        public void setValueClimb(Object value) {
            if (value instanceof String) {
                Color foreground = Color.black;
                Color background = Color.white;
                Double val = this.getAbsDoubleValue(value);
                if (val != null) {
                    if (val < 0.001) {
                        background = Color.yellow;
                    }
                }
                this.setBackground(background);
                this.setForeground(foreground);
                this.setText((String) value);
            }
        }

        /**
         * Column 5: above 20 is white on red, above 15 orange and above 10 yellow. For example
         * "-12,5" parses to 12.5 and turns yellow.
         */
        public void setValueGradient(Object value) {
            if (value instanceof String) {
                Color foreground = Color.black;
                Color background = Color.white;

                Double val = this.getAbsDoubleValue(value);
                if (val != null) {
                    if (val > 20) {
                        foreground = Color.white;
                        background = Color.red;
                    } else if (val > 15) {
                        background = Color.orange;
                    } else if (val > 10) {
                        background = Color.yellow;
                    }
                }
                this.setBackground(background);
                this.setForeground(foreground);
                this.setText((String) value);
            }
        }

        /**
         * Commas become dots so decimal-comma text such as "3,5" parses as 3.5; a parse failure
         * prints the stack trace and returns null, which leaves the default colours.
         */
        private Double getAbsDoubleValue(Object value) {
            String s = (String) value;
            s = s.replaceAll(",", ".");
            try {
                return Math.abs(Double.parseDouble(s));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

}
