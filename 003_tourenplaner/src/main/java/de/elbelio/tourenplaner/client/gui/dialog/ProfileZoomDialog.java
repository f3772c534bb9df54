/*
 * Shows a profile in a separate, larger chart window whose width grows or shrinks by a factor of
 * 1.25 per click, scrolling horizontally when wider than the view. The constructor assigns several
 * static ProfilePanel fields (font, text offsets, minimum text distance and name hiding), so these
 * apply to every ProfilePanel, not just this one. When a master panel is passed, its gradient
 * scale and mode are copied so that the zoomed chart matches it.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.common.tour.Profile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ProfileZoomDialog extends JDialog {
    private static final long serialVersionUID = -1L;
    final JPanel buttonPane = new JPanel();
    final JButton zoomInbutton;
    final JButton zoomOutbutton;
    final JButton closebutton;
    final JScrollPane scrollPane;
    final ProfilePanel profilepanel;

    public ProfileZoomDialog(TourenplanerApp tpa, Profile profile,
                             ProfilePanel master, boolean bModal) {
        super(TourenplanerApp.getMainWnd(), bModal);
        getContentPane().setLayout(new BorderLayout());
        setSize(1024, 768);

        // Höhenprofilzeichner
        profilepanel = new ProfilePanel();
        profilepanel.setProfile(profile);
        profilepanel.setbHighResolution(true);
        ProfilePanel.profileFont = new Font("SansSerif", Font.PLAIN, 16);
        ProfilePanel.textOffsetLeft = 12;
        ProfilePanel.textOffsetRight = 6;
        ProfilePanel.textMinDistance = 12;

        if (master != null) {
            profilepanel.setGradientScale(master.getGradientScale());
            profilepanel.setMode(master.getMode());
        }

        ProfilePanel.globallyNoNames = true;

        scrollPane = new JScrollPane(profilepanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        // Buttons zum Zoomen und Schließen
        zoomInbutton = new JButton("Zoom in");
        zoomInbutton.addActionListener(e -> zoomIn());
        buttonPane.add(zoomInbutton);

        zoomOutbutton = new JButton("Zoom out");
        zoomOutbutton.addActionListener(e -> zoomOut());
        buttonPane.add(zoomOutbutton);

        closebutton = new JButton("Fenster schließen");
        // Walks up from the clicked button to the nearest JDialog ancestor and hides it with
        // setVisible(false) instead of disposing it.
        closebutton.addActionListener(e -> {
			if(e.getSource() instanceof Component) {
				Component parent = (Component)e.getSource();
				do {
					parent = parent.getParent();
				} while (parent !=null && !(parent instanceof JDialog));
				if(parent != null) parent.setVisible(false);
			}
		});
        buttonPane.add(closebutton);

        getContentPane().add(buttonPane, BorderLayout.SOUTH);
    }

    /**
     * Width grows by 1.25 from the panel's current size, while height is fitted to the scroll pane
     * minus 3. It loses 15 more when the new width exceeds the view, since a horizontal scrollbar
     * will then appear. Example: a panel 1000 wide in a 1010x700 pane becomes 1250x682.
     */
    private void zoomIn() {
        Dimension dim = profilepanel.getSize();
        Dimension dimScroll = scrollPane.getSize();
        double newwidth = (dim.getWidth() * 1.25);
        double newheight = (dimScroll.getHeight() - 3);
        if (newwidth > dimScroll.getWidth())
            newheight -= 15;
        Dimension newdim = new Dimension();
        newdim.setSize(newwidth, newheight);
        profilepanel.setPreferredSize(newdim);
        profilepanel.revalidate();
    }

    /**
     * Shrinks only the width, for example from 1250 back to 1000, and keeps the current height;
     * revalidate makes the scroll pane lay out again with the new preferred size.
     */
    private void zoomOut() {
        Dimension dim = profilepanel.getSize();
        Dimension newdim = new Dimension();
        newdim.setSize(dim.getWidth() / 1.25, dim.getHeight());
        profilepanel.setPreferredSize(newdim);
        profilepanel.revalidate();
    }

}
