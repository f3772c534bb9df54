/*
 * Builds one altitude Profile from the given paths and shows it in a ProfilePanel with a close
 * button.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.gui.DialogParts;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Profile;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * The altitude profile of the selected path(s), one after the other from each path's start.
 */
public class PathProfileDialog extends JDialog {
    private static final long serialVersionUID = -1L;

    public PathProfileDialog(JFrame owner, List<Path> paths) {
        super(owner);
        Profile profile = new Profile();
        // A single path is added directly. With several paths, each addPath result is added to
        // distance, and distance is passed as the offset for the next path, so each path continues
        // where the previous one ended.
        if (paths.size() == 1) {
            profile.addPathDirect(paths.get(0));
        } else {
            double distance = 0;
            for (Path path : paths)
                distance += profile.addPath(path, path.getStartPoint(), distance, true);
        }
        ProfilePanel profilePanel = new ProfilePanel();
        profilePanel.setProfile(profile);
        profilePanel.forceStartAtZero();
        // A fixed preferred size, which pack uses to size the dialog.
        profilePanel.setPreferredSize(new Dimension(800, 400));

        JButton closebutton = DialogParts.button("BUTTON_CLOSE", e -> dispose());

        DialogParts.layout(this, profilePanel, closebutton);
        pack();
        setLocationRelativeTo(owner);
    }
}
