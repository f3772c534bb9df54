/*
 * Plays the single job named by the first argument in the same process. It starts Awqaf.main,
 * waits for the window, clicks menu items and dialog buttons found by their label text, and prints
 * what the windows then hold. Every look-up and click runs on the event dispatch thread through
 * onEdt, and waitFor polls until a condition holds. The exit and close jobs wait 20 seconds and
 * then end with code 3, so a 0 from them has to come from the program itself; the other jobs shut
 * Derby down and exit with 0.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Started by AwqafTest in a folder beside ../language: runs Awqaf.main and plays one job through
 * the menus and dialogs as a user would, printing what the windows show.
 */
public class AwqafDriver
{
    /**
     * L is read from the same file as Awqaf.labels, so L[1] and L[2] are the yes and no answers. M
     * supplies the text of the add-row button (index 6) and the back button (index 7), and it is
     * used for both add dialogs.
     */
    static final String[] L = Awqaf.StreamConverter("../language/AwqafArabicFixed.txt");
    static final String[] M = Awqaf.StreamConverter("../language/AddMasjedArabicFixed.txt");
    static Awqaf awqaf;

    public static void main(String[] args) throws Exception
    {
        Awqaf.main(args);
        // Awqaf.main only schedules the window, so the frames are polled until a showing Awqaf
        // appears.
        awqaf = waitFor(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof Awqaf && f.isShowing()) return (Awqaf) f;
            return null;
        });
        switch (args[0])
        {
            case "start":
                System.out.println("tables=" + onEdt(() -> all(awqaf.mainPanel, JTable.class).size()));
                break;
            case "masjed":
                // The second row repeats the name B, so its insert is refused; one row remains,
                // and it keeps the first description.
                add(9, AddMasjed.class, new String[][] { { "B", "d1\nd2", "1" }, { "B", "again", "0" } });
                System.out.println("rows=" + onEdt(() -> awqaf.masjedModel.getRowCount()));
                break;
            case "sheekh":
                add(10, AddSheekh.class, new String[][] { { "W", "w", "0" } });
                System.out.println("rows=" + onEdt(() -> awqaf.sheekhModel.getRowCount()));
                break;
            case "list":
                add(10, AddSheekh.class, new String[][] { { "P", "p1\np2", "3" } });
                add(9, AddMasjed.class, new String[][] { { "A", "a", "0" } });
                menu(13);
                waitFor(() -> all(awqaf.mainPanel, JCheckBox.class).size() == 2);
                onEdt(() -> {
                    for (JCheckBox box : all(awqaf.mainPanel, JCheckBox.class))
                        System.out.println("box=" + box.getText() + " " + box.getToolTipText());
                    return null;
                });
                break;
            case "firstclass":
                // The names are added out of order; the printed pairs then show distribute's name
                // sorting, A1(P1), A2(P2), A3(P1).
                add(10, AddSheekh.class, new String[][] { { "P2", "", "3" }, { "P1", "", "3" }, { "W", "", "0" }, { "D", "", "2" } });
                add(9, AddMasjed.class, new String[][] { { "A3", "", "0" }, { "A1", "", "0" }, { "S", "", "1" }, { "A2", "", "0" } });
                menu(14);
                waitFor(() -> !all(awqaf.mainPanel, JLabel.class).isEmpty());
                onEdt(() -> {
                    for (JLabel label : all(awqaf.mainPanel, JLabel.class))
                        System.out.println("label=" + label.getText());
                    return null;
                });
                break;
            case "about":
                menu(16);
                // The two clicks must yield two showing About windows.
                menu(16);
                waitFor(() -> showing(About.class).size() == 2);
                System.out.println("owner=" + (showing(About.class).get(0).getOwner() == awqaf));
                break;
            case "exit":
                menu(11);
                // Answering no (L[2]) must leave the window open; the second exit answers yes.
                System.out.println("asked=" + answer(L[2]));
                System.out.println("open=" + awqaf.isShowing());
                menu(11);
                answer(L[1]);
                break;
            case "close":
                // The closing event is dispatched on the event thread, as a click on the close box
                // would be, and the question it raises is answered yes.
                SwingUtilities.invokeLater(() -> awqaf.dispatchEvent(new WindowEvent(awqaf, WindowEvent.WINDOW_CLOSING)));
                answer(L[1]);
                break;
        }
        if (args[0].equals("exit") || args[0].equals("close"))
        {
            Thread.sleep(20000);
            System.exit(3);
        }
        // The shutdown releases the database lock before the test opens the folder itself.
        Awqaf.shutdownDB();
        System.exit(0);
    }

    /** Opens an add dialog from the menu, adds each row (name, description, radio button index), then goes back. */
    static void add(int item, Class<? extends JDialog> type, String[][] rows) throws Exception
    {
        menu(item);
        JDialog dialog = waitFor(() -> showing(type).isEmpty() ? null : showing(type).get(0));
        for (String[] row : rows)
        {
            onEdt(() -> {
                all(dialog, JTextField.class).get(0).setText(row[0]);
                all(dialog, JTextArea.class).get(0).setText(row[1]);
                all(dialog, JRadioButton.class).get(Integer.parseInt(row[2])).doClick();
                return null;
            });
            button(dialog, M[6]);
            if (row[1].equals("again"))
            {
                // A duplicate name brings up an option pane. Continue closes it, and its message
                // is printed.
                System.out.println("refused=" + answer("Continue"));
            }
            // The next row is typed only after the name field is empty again.
            waitFor(() -> all(dialog, JTextField.class).get(0).getText().isEmpty());
        }
        button(dialog, M[7]);
        waitFor(() -> !dialog.isShowing());
    }

    static void menu(int label) throws Exception
    {
        JMenuItem item = onEdt(() -> {
            for (JMenuItem i : all(awqaf.getJMenuBar(), JMenuItem.class))
                if (i.getText().equals(L[label])) return i;
            return null;
        });
        // The click is queued instead of run inside invokeAndWait, so a modal dialog it opens
        // cannot block this thread.
        SwingUtilities.invokeLater(item::doClick);
    }

    static void button(Container c, String text) throws Exception
    {
        AbstractButton b = onEdt(() -> {
            for (AbstractButton i : all(c, AbstractButton.class))
                if (text.equals(i.getText())) return i;
            return null;
        });
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Waits for an option pane, presses the given button and returns the pane's message. */
    static String answer(String text) throws Exception
    {
        JOptionPane pane = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && !all(w, JOptionPane.class).isEmpty()) return all(w, JOptionPane.class).get(0);
            return null;
        });
        String message = onEdt(() -> String.valueOf(pane.getMessage()));
        button(pane, text);
        return message;
    }

    static <T> List<T> showing(Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isShowing()) found.add(type.cast(w));
        return found;
    }

    static <T> List<T> all(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        // A JMenu keeps its items in a popup rather than as children, so getMenuComponents reaches
        // them; the search is depth first.
        for (Component child : c instanceof JMenu m ? m.getMenuComponents() : c.getComponents())
        {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container sub) found.addAll(all(sub, type));
        }
        return found;
    }

    static <T> T onEdt(Callable<T> call) throws Exception
    {
        List<T> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // Runnable cannot throw checked exceptions, so they are wrapped; invokeAndWait then
            // rethrows them as InvocationTargetException.
            try { result.add(call.call()); } catch (Exception e) { throw new RuntimeException(e); }
        });
        return result.get(0);
    }

    static <T> T waitFor(Callable<T> call) throws Exception
    {
        // 300 tries 50 ms apart allow about 15 seconds.
        for (int i = 0; i < 300; i++)
        {
            T t = onEdt(call);
            // Both null and Boolean.FALSE mean not ready, so a condition may return either an
            // object or a boolean.
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        throw new IllegalStateException("timed out");
    }
}
