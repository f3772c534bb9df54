/*
 * A modal dialog with three radio buttons, labelled with the path's start and end names. The
 * buttons share one ButtonGroup, and each button's array index equals the stored value, so OK
 * writes the selected index into newVal.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.gui.DialogParts;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path2;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Modal choice of the one-way direction of a path: 0 both directions, 1 only from start to end,
 * 2 only from end to start. After OK, bOK is true and newVal holds the choice.
 */
public class OneWaySelectDialog extends JDialog {
    private static final long serialVersionUID = -1L;

    public boolean bOK = false;
    public short newVal;

    public OneWaySelectDialog(TourenplanerApp tpa, Path2 path) {
        super(TourenplanerApp.getMainWnd(), TPStrings.get("DLG_ONEWAY_TITLE"), true);
        // Preloaded with the path's value, so newVal still holds it after Cancel; callers check
        // bOK.
        newVal = path.getOneWay();
        String start = name(path.getStartPoint());
        String end = name(path.getEndPoint());
        final JRadioButton[] radios = { new JRadioButton(TPStrings.get("DLG_ONEWAY_BOTH")),
                new JRadioButton(start + " → " + end), new JRadioButton(end + " → " + start) };
        ButtonGroup group = new ButtonGroup();
        JPanel choice = new JPanel(new GridLayout(0, 1, 5, 5));
        choice.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        choice.add(new JLabel(TPStrings.get("DLG_ONEWAY_TEXT") + " (ID " + path.getId() + ")"));
        for (JRadioButton radio : radios) {
            group.add(radio);
            choice.add(radio);
        }
        // A stored value outside 0..2, such as -1 or 5, preselects both directions, so exactly one
        // button is always selected.
        radios[newVal >= 0 && newVal < radios.length ? newVal : 0].setSelected(true);

        JButton btnOK = DialogParts.button("BUTTON_OK", e -> {
            // The loop counter is a short, so it can be assigned to newVal without a cast.
            for (short i = 0; i < radios.length; i++) {
                if (radios[i].isSelected())
                    newVal = i;
            }
            bOK = true;
            dispose();
        });
        JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

        DialogParts.layout(this, choice, btnOK, btnCancel);
    }

    private static String name(Landmark mark) {
        // A missing endpoint is shown as ?.
        return mark == null ? "?" : mark.getNameOrID();
    }

    public void center() {
        // Centres using the current size, so it only gives the right place after the dialog has
        // been sized.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
    }
}
