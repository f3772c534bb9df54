/*
 * Static helpers for file names, string emptiness checks, Swing file filters and dialog placement.
 * Both filter factories return anonymous FileFilter objects whose description comes from
 * getTpString, which looks the key up in TPStrings and falls back to the key itself when the
 * lookup gives null or empty. centerDialog positions a dialog relative to the main window obtained
 * from TourenplanerApp and does nothing if either is null.
 */
package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.filechooser.FileFilter;

/**
 * 
 * Eine Ablage für diverse statische Methoden
 * 
 */
public class OtherUtils {

    /**
     * Returns the name of the file without its extension.
     *
     * @return the name of the file without its extension.
     */
    public static String removeFileExtension(String filename) {
        // Cuts at the last dot, so "a.tar.gz" gives "a.tar"; a name without a dot, or null, comes
        // back unchanged.
        int idx = filename != null ? filename.lastIndexOf('.') : -1;
        return (idx != -1) ? filename.substring(0, idx) : filename;
    }

    /**
     * check non-emptiness
     *
     * @return true if the value is neither null nor empty
     */
    public static boolean isValid(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * check emptiness
     *
     * @return emptiness
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static FileFilter getFileFilter(final String type, final String descriptionKey, final boolean acceptAll) {
        return new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories always pass, and with acceptAll every file does; otherwise the
                // lowercased name must end with type, so type must be lowercase, e.g. ".gpx".
                return acceptAll || f.isDirectory() || (type != null && f.getName().toLowerCase().endsWith(type));
            }

            @Override
            public String getDescription() {
                return getTpString(descriptionKey);
            }
        };
    }

    public static FileFilter getFileFilter(final String type, final String description) {
        return getFileFilter(type, description, false);
    }

    public static FileFilter getFileFilter(String[] types, final String descriptionKey) {
        return new FileFilter() {
            // Built once per filter; entries must be lowercase and include the dot, because the
            // suffix compared starts at the last dot, e.g. "Tour.GPX" gives ".gpx".
            final Set<String> typeSet = new HashSet<>(Arrays.asList(types));

            @Override
            public boolean accept(File f) {
                int idx = f.getName().lastIndexOf(".");
                // Without a dot substring(0) yields the whole name, but the idx >= 0 check below
                // rejects that case anyway.
                String type = f.getName().substring(idx >= 0 ? idx : 0).toLowerCase();
                return f.isDirectory() || (idx >= 0 && typeSet.contains(type));
            }

            @Override
            public String getDescription() {
                return getTpString(descriptionKey);
            }
        };
    }

    /**
     * Centers the dialog over the main window.
     *
     * @param dialog dialog
     */
    public static void centerDialog(JDialog dialog) {
        Frame mainwnd = TourenplanerApp.getMainWnd();
        if (mainwnd != null && dialog != null) {
            Dimension dim = mainwnd.getSize();
            Point p = mainwnd.getLocation();

            Dimension dlgDim = dialog.getSize();

            // Offsets are half the size difference: a window at (100,50) of 800x600 and a 400x300
            // dialog give (300,200); a dialog larger than the window gets a negative offset.
            Point newpos = new Point(p.x + (int)(dim.getWidth() - dlgDim.getWidth()) / 2,
                                     p.y + (int)(dim.getHeight() - dlgDim.getHeight()) / 2);
            dialog.setLocation(newpos);
        }
    }

    private static String getTpString(String descriptionKey) {
        String description = TPStrings.get(descriptionKey);
        // Falls back to the key when TPStrings has no non-empty text for it.
        return isValid(description) ? description : descriptionKey;
    }
}
