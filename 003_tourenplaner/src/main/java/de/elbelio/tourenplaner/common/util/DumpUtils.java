package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.util.List;

/**
 * Hilfsfunktionen, um Inhalte auf der Konsole anzuzeigen
 */
public class DumpUtils {

    /**
     * Gibt eine Strecke auf der Konsole aus.
     * @param path Strecke
     */
    public static void dumpPath(Path path) {
        // Any exception, including a null path or null points, is swallowed because the output is
        // only for debugging.
        try {
            System.out.println("Name: " + path.getName());
            if (path.getStartPoint() == null)
                System.out.println("Kein Startpunkt");
            else
                System.out.println("Startpunkt: "
                                   + path.getStartPoint().getNameOrID());

            if (path.getEndPoint() == null)
                System.out.println("Kein Endpunkt");
            else
                System.out.println("Endpunkt: "
                                   + path.getEndPoint().getNameOrID());

            List<Position3D> points = path.getPoints();
            for (Position3D point : points) {
                System.out.println("   " + point);
            }
        }
        catch (Exception e) {
            // Fehler bei der Debug-Ausgabe werden ignoriert
        }
    }
}
