/*
 * Shared fixtures for the GUI tests. initDatabase points the program at a new temporary directory,
 * stores hospital TST and staff member S1 there, and mainWindow builds one main window against
 * that database. Tests drive Swing through private fields that get finds by name; click, select
 * and fill act on those fields, and idle then waits for the window to settle. onDialog and the
 * helpers built on it start a background watcher, so they must be called before the action that
 * opens the modal dialog. query and update run SQL with positional parameters through
 * EcdbcDataSource.
 */
package pl.jaldano.ecdbc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import pl.jaldano.ecdbc.forms.MainWindowForm;
import pl.jaldano.ecdbc.forms.PatientsForm;
import pl.jaldano.ecdbc.forms.hospital.HospitalModel;

/** One temporary settings file and database (hospital TST) for all tests of this part, and GUI helpers. */
public final class EcdbcTestSupport {
    /**
     * Null until initDatabase runs; after that it is the export directory, the database's parent
     * and the working directory of runJava.
     */
    public static File dir;
    /**
     * Built once and reused by every test in the JVM; idle reads it to wait on its GUI lock.
     */
    private static MainWindowForm mainWindow;

    private EcdbcTestSupport() {
    }

    /**
     * Synchronized and guarded by dir, so the setup runs once per JVM even when several test
     * classes call it; later calls return at once.
     */
    public static synchronized void initDatabase() throws Exception {
        if (dir != null)
            return;
        dir = Files.createTempDirectory("ecdbc").toFile();
        File props = new File(dir, "ecdbc.properties");
        try (FileWriter w = new FileWriter(props)) {
            // The database path is written with forward slashes, and export_dir sends exports into
            // the same temporary directory.
            w.write("dbname=" + new File(dir, "db").getAbsolutePath().replace("\\", "/") + "\nexport_dir=" + dir + "\n");
        }
        // Must come before any database access, so that HospitalModel.store and the staff insert
        // go to this database.
        EcdbcProperties.setPropertiesFile(props);
        HospitalModel hospital = new HospitalModel();
        hospital.setHospitalCode("TST");
        hospital.setCountryName("Poland");
        hospital.store();
        // openPatient's operation uses S1 as its surgeon_code, and the print test expects the name
        // "Anna Cutter".
        update("insert into staff (hospital_code, staff_code, first_name, last_name, staff_role_name) values ('TST', 'S1', 'Anna', 'Cutter', 'Surgeon')");
    }

    public static synchronized MainWindowForm mainWindow() throws Exception {
        initDatabase();
        if (mainWindow == null) {
            // The window is built, shown and given its patient list on the event thread;
            // invokeAndWait blocks until all of that is done.
            SwingUtilities.invokeAndWait(() -> {
                mainWindow = new MainWindowForm();
                EcdbcMsg.setDefaultParent(mainWindow);
                mainWindow.setVisible(true);
                mainWindow.getPatientsForm().refresh();
            });
            // Waits for background work started by the first refresh before any test touches the
            // window.
            idle();
        }
        return mainWindow;
    }

    /** Adds a patient with one admission and one operation in the database and selects them in the window. */
    public static PatientsForm openPatient(String lastName) throws Exception {
        PatientsForm form = mainWindow().getPatientsForm();
        // Each lookup below matches on last name and keeps only the first row, so every caller
        // should pass a last name not used before.
        update("insert into patient (hospital_code, first_name, last_name, patient_local_id, gender_name, date_of_birth) "
            + "values ('TST', 'Eve', ?, ?, 'Female', '2018-03-04')", lastName, "ID-" + lastName);
        String patientNo = query("select patient_no from patient where last_name = ?", lastName);
        update("insert into admission (hospital_code, patient_no, date_of_admission) values ('TST', ?, '2020-01-02')",
            Integer.valueOf(patientNo));
        String admissionNo = query("select admission_no from admission where patient_no = ?", Integer.valueOf(patientNo));
        update("insert into operation (hospital_code, admission_no, casecategory_name, date_of_surgery, surgeon_code, weight, "
            + "status_at_30_days) values ('TST', ?, 'Other', '2020-01-03', 'S1', 4.5, 'Alive')", Integer.valueOf(admissionNo));
        // Reloads the list on the event thread so that the new patient shows up.
        SwingUtilities.invokeAndWait(() -> form.refresh());
        idle();
        JTable list = get(form, "tblPatientList");
        // Every row whose first column starts with lastName is selected in turn, so the last match
        // stays selected.
        for (int row = 0; row < list.getRowCount(); row++)
            if (list.getValueAt(row, 0).toString().startsWith(lastName))
                select(form, "tblPatientList", row);
        // Each select waits in idle, so the admission and operation tables are filled before their
        // first row is picked.
        select(form, "tblAdmissionList", 0);
        select(form, "tblOperationList", 0);
        return form;
    }

    /** Waits until the event queue and the window's background workers are done. */
    public static void idle() throws Exception {
        // Three rounds, each of which sleeps, flushes the event queue and then polls isGUILocked
        // for up to ten seconds; later rounds catch work started by events of the earlier ones.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(150);
            SwingUtilities.invokeAndWait(() -> { });
            long end = System.currentTimeMillis() + 10000;
            while (mainWindow != null && mainWindow.isGUILocked() && System.currentTimeMillis() < end)
                Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Waits up to ten seconds for the condition (read on the event thread). */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // A one-element array lets the lambda pass the result out; invokeAndWait has returned
        // before it is read.
        boolean[] result = new boolean[1];
        // Checks every 100 ms and returns false after ten seconds without a true result.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            SwingUtilities.invokeAndWait(() -> result[0] = condition.getAsBoolean());
            if (result[0])
                return true;
        }
        return false;
    }

    /**
     * If o is a Class, the static field of that name is read (f.get(null)); otherwise the instance
     * field. Superclasses are searched upward, and IllegalArgumentException carrying the name is
     * thrown when no class declares it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) {
        try {
            for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(o instanceof Class ? null : o);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    /** Clicks the named button of o on the event thread and waits for its handler (and any modal dialog) to end. */
    public static void click(Object o, String button) throws Exception {
        AbstractButton b = get(o, button);
        SwingUtilities.invokeAndWait(() -> b.doClick());
        idle();
    }

    /** Selects a row of the named table of o. */
    public static void select(Object o, String table, int row) throws Exception {
        JTable t = get(o, table);
        // Selects exactly that one row; a row out of range makes JTable throw, which reaches the
        // caller through invokeAndWait.
        SwingUtilities.invokeAndWait(() -> t.setRowSelectionInterval(row, row));
        idle();
    }

    /** Runs the action on the event thread with the next modal dialog shown, once it is visible. */
    public static void onDialog(Class<?> content, Consumer<JDialog> action) {
        // A snapshot of the windows already open, so that only a dialog that appears later can
        // match.
        java.util.List<Window> before = java.util.Arrays.asList(Window.getWindows());
        Thread t = new Thread(() -> {
            // The watcher gives up silently after twenty seconds.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal() && !before.contains(w)
                            && find((JDialog) w, content) != null) {
                        try {
                            // The short pause lets the new dialog finish showing before the action
                            // runs.
                            Thread.sleep(200);
                            SwingUtilities.invokeAndWait(() -> action.accept((JDialog) w));
                        } catch (Exception e) {
                            // Errors from the action are only printed; the test notices them
                            // through its own assertions.
                            e.printStackTrace();
                        }
                        // Acts on at most one dialog and then ends.
                        return;
                    }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread, so a watcher that is still waiting does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Sets the named fields of a form: text for text fields, item index for combo boxes, selection for buttons. */
    public static void fill(Object form, Object... nameValues) {
        // nameValues alternates field name and value. Values must be a String, an Integer index or
        // a Boolean to match the component's kind; fill runs on the caller's thread, which is the
        // event thread when saveNext calls it.
        for (int i = 0; i < nameValues.length; i += 2) {
            Object c = get(form, (String) nameValues[i]);
            Object v = nameValues[i + 1];
            if (c instanceof JTextComponent)
                ((JTextComponent) c).setText((String) v);
            else if (c instanceof JComboBox)
                ((JComboBox<?>) c).setSelectedIndex((Integer) v);
            else
                ((AbstractButton) c).setSelected((Boolean) v);
        }
    }

    /**
     * Depth-first over children in component order; root itself is not tested, and null means no
     * match.
     */
    public static <T> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Prints tooltips and combo selections to stderr to help explain a dialog that stayed open.
     */
    static void dumpFields(Container c) {
        for (Component x : c.getComponents()) {
            if (x instanceof javax.swing.JComponent && ((javax.swing.JComponent) x).getToolTipText() != null)
                System.err.println("  " + x.getClass().getSimpleName() + " tip " + ((javax.swing.JComponent) x).getToolTipText());
            if (x instanceof JComboBox)
                System.err.println("  combo " + ((JComboBox<?>) x).getSelectedIndex() + " of " + ((JComboBox<?>) x).getItemCount());
            if (x instanceof Container) dumpFields((Container) x);
        }
    }

    /**
     * The return ends only the current level: after a match inside a child, the outer loop goes on
     * and can click further buttons with the same text.
     */
    public static void pressButton(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                ((AbstractButton) c).doClick();
                return;
            }
            if (c instanceof Container)
                pressButton((Container) c, text);
        }
    }

    /** Picks a file (null: keep the proposed name) with the filter of that description (null: keep) in the next file chooser. */
    public static void chooseNext(String filter, File file) {
        onDialog(javax.swing.JFileChooser.class, d -> {
            javax.swing.JFileChooser chooser = find(d, javax.swing.JFileChooser.class);
            // The description must match exactly; with a null filter none match, so the current
            // filter stays.
            for (javax.swing.filechooser.FileFilter f : chooser.getChoosableFileFilters())
                if (f.getDescription().equals(filter))
                    chooser.setFileFilter(f);
            if (file != null)
                chooser.setSelectedFile(file);
            ((javax.swing.plaf.basic.BasicFileChooserUI) chooser.getUI()).getApproveSelectionAction()
                .actionPerformed(new java.awt.event.ActionEvent(chooser, java.awt.event.ActionEvent.ACTION_PERFORMED, "approve"));
        });
    }

    /** Closes the next message box with OK. */
    public static void okNext() {
        // The label is read from UIManager so that it matches the current look and feel and
        // locale.
        onDialog(javax.swing.JOptionPane.class, d -> pressButton(d, javax.swing.UIManager.getString("OptionPane.okButtonText")));
    }

    /** Runs a main class in a new JVM with the test class path; returns its output. */
    public static String runJava(String mainClass, String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>();
        // Starts the same Java installation that runs the tests.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // Arguments starting with -D go before the main class as JVM options, and the rest go
        // after it as program arguments, each group in its given order.
        for (String a : args)
            if (a.startsWith("-D"))
                command.add(a);
        command.add(mainClass);
        for (String a : args)
            if (!a.startsWith("-D"))
                command.add(a);
        // Output and errors are merged, and the child runs in dir, so initDatabase must have run
        // first.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).directory(dir).start();
        // All output is read before waitFor, so a child that writes a lot cannot block on a full
        // pipe; it is decoded with the default charset.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /** Answers the next confirmation with Yes. */
    public static void confirmNext() {
        onDialog(javax.swing.JOptionPane.class, d -> pressButton(d, javax.swing.UIManager.getString("OptionPane.yesButtonText")));
    }

    /** Fills the edit form of the next edit dialog and presses Save. */
    public static <T extends Container> void saveNext(Class<T> formType, Object... nameValues) {
        onDialog(formType, d -> {
            fill(find(d, formType), nameValues);
            pressButton(d, "Save data");
            // If the dialog is still showing four seconds after Save, the save did not close it:
            // its fields are dumped and it is disposed so that the test can go on.
            Thread watch = new Thread(() -> {
                try {
                    Thread.sleep(4000);
                    if (d.isShowing()) {
                        System.err.println("not saved: " + d.getTitle());
                        dumpFields(d);
                        SwingUtilities.invokeLater(() -> d.dispose());
                    }
                } catch (InterruptedException e) {
                    // ends
                }
            });
            watch.setDaemon(true);
            watch.start();
        });
    }

    /**
     * Returns the first column of the first row as a string, or null when there is no row; each
     * call opens and closes its own connection.
     */
    public static String query(String sql, Object... params) throws Exception {
        try (Connection conn = EcdbcDataSource.getInstance().getConnection();
             PreparedStatement stat = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                stat.setObject(i + 1, params[i]);
            ResultSet rs = stat.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static void update(String sql, Object... params) throws Exception {
        try (Connection conn = EcdbcDataSource.getInstance().getConnection();
             PreparedStatement stat = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                stat.setObject(i + 1, params[i]);
            stat.executeUpdate();
        }
    }
}
