package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.TourRoutePanel;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Enlarged view of the route map of the whole tour.
 */
public class TourRouteZoomDialog extends JDialog {
    private static final long serialVersionUID = -1L;

    public TourRouteZoomDialog(TourenplanerApp tpa, Tour tour) {
        super(TourenplanerApp.getMainWnd(), false);
        getContentPane().setLayout(new BorderLayout());
        TourRoutePanel routepanel = new TourRoutePanel(tpa, tour);
        getContentPane().add(routepanel, BorderLayout.CENTER);

        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closebutton = new JButton(TPStrings.get("BUTTON_CLOSE"));
        closebutton.addActionListener(e -> dispose());
        buttonPane.add(closebutton);
        getContentPane().add(buttonPane, BorderLayout.SOUTH);
        setSize(1024, 768);
        setLocationRelativeTo(TourenplanerApp.getMainWnd());
    }
}
