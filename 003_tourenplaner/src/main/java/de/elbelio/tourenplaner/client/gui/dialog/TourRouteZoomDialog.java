/*
 * Opens a non-modal 1024 x 768 window over the main window that shows the whole tour's route in a
 * TourRoutePanel, with a single close button that disposes the dialog.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.gui.DialogParts;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.TourRoutePanel;
import de.elbelio.tourenplaner.common.tour.Tour;


import javax.swing.JDialog;

/**
 * Enlarged view of the route map of the whole tour.
 */
public class TourRouteZoomDialog extends JDialog {
    private static final long serialVersionUID = -1L;

    public TourRouteZoomDialog(TourenplanerApp tpa, Tour tour) {
        // false makes the dialog non-modal, so the main window stays usable while it is open.
        super(TourenplanerApp.getMainWnd(), false);
        DialogParts.layout(this, new TourRoutePanel(tpa, tour), DialogParts.button("BUTTON_CLOSE", e -> dispose()));

        setSize(1024, 768);
        setLocationRelativeTo(TourenplanerApp.getMainWnd());
    }
}
