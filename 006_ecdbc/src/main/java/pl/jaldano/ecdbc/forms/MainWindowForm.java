/*
 * Builds the main frame with two tabs, patients and staff, and three menus whose items each call
 * one package method here. Import, a changed hospital record and validation requery the tabs
 * afterwards. Every way of closing the window goes through exit, which saves the window size in
 * the settings that initComponents reads at startup. lockGUI keeps a count of nested locks from
 * any thread and shows the WaitForm glass pane while the count is above zero.
 */
package pl.jaldano.ecdbc.forms;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.EcdbcProperties;
import pl.jaldano.ecdbc.export.AnonymousExporterGUI;
import pl.jaldano.ecdbc.export.FullExporterGUI;
import pl.jaldano.ecdbc.export.Importer;
import pl.jaldano.ecdbc.export.NetExporterGui;
import pl.jaldano.ecdbc.forms.hospital.HospitalEditForm;
import pl.jaldano.ecdbc.forms.messages.WaitForm;
import pl.jaldano.ecdbc.forms.operation.OperationID;
import pl.jaldano.ecdbc.forms.staff.StaffManagementForm;
import pl.jaldano.ecdbc.print.EmptyFormPrinter;
import pl.jaldano.ecdbc.print.PrintOperation;
import pl.jaldano.ecdbc.validation.ValidateAllData;

/**
 * The program's main window: the patients and the staff as tabs, and a menu for the hospital data,
 * import, export, validation and printing. Its size is kept in the settings.
 */
@SuppressWarnings("serial")
public class MainWindowForm extends javax.swing.JFrame {
    private ResourceBundle bundle = ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang");
    private PatientsForm patientsForm;
    private StaffManagementForm staffForm;
    private JTabbedPane jTabbedPane;
    private int lockCount = 0;

    public MainWindowForm() {
        // The glass pane is installed first so that lockGUI always has the wait pane to show.
        setGlassPane(new WaitForm());
        initComponents();
    }

    private void initComponents() {
        setTitle("EACTS Congenital Database");
        // Closing does nothing by itself; the listener below routes it to exit so the size is
        // saved and the program ends.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exit();
            }
        });

        jTabbedPane = new JTabbedPane();
        patientsForm = new PatientsForm(this);
        staffForm = new StaffManagementForm(this);
        // JTabbedPane.add(Component) takes the tab title from the component's name, so the staff
        // tab gets its translated title here.
        staffForm.setName(bundle.getString("Staff_Management"));
        jTabbedPane.add(patientsForm);
        jTabbedPane.add(staffForm);
        getContentPane().add(jTabbedPane, BorderLayout.CENTER);

        JMenuBar menuBar = new JMenuBar();
        JMenu mnuFile = new JMenu(bundle.getString("Menu_File"));
        addItem(mnuFile, "Menu_Import", new ActionListener() {
            public void actionPerformed(ActionEvent evt) { importData(); }
        });
        addItem(mnuFile, "Menu_Export", new ActionListener() {
            public void actionPerformed(ActionEvent evt) { new FullExporterGUI(MainWindowForm.this).export(); }
        });
        addItem(mnuFile, "Menu_Anonymous_Export", new ActionListener() {
            public void actionPerformed(ActionEvent evt) { new AnonymousExporterGUI(MainWindowForm.this).export(); }
        });
        addItem(mnuFile, "Menu_Send_Anonymous_Data", new ActionListener() {
            public void actionPerformed(ActionEvent evt) { new NetExporterGui(MainWindowForm.this).export(); }
        });
        mnuFile.addSeparator();
        addItem(mnuFile, "Menu_Exit", new ActionListener() {
            public void actionPerformed(ActionEvent evt) { exit(); }
        });
        menuBar.add(mnuFile);

        JMenu mnuData = new JMenu(bundle.getString("Menu_Data"));
        addItem(mnuData, "Edit_Hospital_Data", new ActionListener() {
            public void actionPerformed(ActionEvent evt) { editHospitalData(); }
        });
        addItem(mnuData, "Menu_Validate_All", new ActionListener() {
            public void actionPerformed(ActionEvent evt) { validateAll(); }
        });
        menuBar.add(mnuData);

        JMenu mnuPrint = new JMenu(bundle.getString("Menu_Print"));
        addItem(mnuPrint, "Menu_Print_Operation", new ActionListener() {
            public void actionPerformed(ActionEvent evt) { printOperation(); }
        });
        addItem(mnuPrint, "Menu_Print_Blank_Form", new ActionListener() {
            public void actionPerformed(ActionEvent evt) { printBlankForm(); }
        });
        menuBar.add(mnuPrint);
        setJMenuBar(menuBar);

        // Integer.parseInt throws NumberFormatException when mainwidth or mainheight is absent or
        // not a number, so both settings must hold integers before the window is built.
        setSize(Integer.parseInt(EcdbcProperties.getProperty("mainwidth")),
            Integer.parseInt(EcdbcProperties.getProperty("mainheight")));
        // A null reference component centers the window on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * The key is the resource bundle key for the item's text; a key absent from the bundle makes
     * getString throw MissingResourceException.
     */
    private void addItem(JMenu menu, String key, ActionListener listener) {
        JMenuItem item = new JMenuItem(bundle.getString(key));
        item.addActionListener(listener);
        menu.add(item);
    }

    public PatientsForm getPatientsForm() {
        return patientsForm;
    }

    public StaffManagementForm getStaffForm() {
        return staffForm;
    }

    /**
     * Requeries both tabs.
     */
    public void refresh() {
        patientsForm.refresh();
        staffForm.refresh();
    }

    /**
     * Counts nested locks from several threads; the wait pane goes away when every lock has been
     * released.
     */
    public synchronized void lockGUI(boolean lock) {
        // Nested locks are counted, for example two locks give 2, one unlock leaves 1 and the pane
        // stays, and the second unlock gives 0 and hides it. Unlocking at 0 is ignored, so the
        // count never goes negative.
        if (lock)
            lockCount++;
        else if (lockCount > 0)
            lockCount--;
        // The visibility is computed under the lock and captured, so the Swing thread applies the
        // state as it was at this call, even when lockGUI is called from a worker thread.
        final boolean visible = lockCount > 0;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getGlassPane().setVisible(visible);
            }
        });
    }

    public synchronized boolean isGUILocked() {
        return lockCount > 0;
    }

    void importData() {
        new Importer(this).importData();
        // Both tabs are requeried because an import can bring in both patients and staff.
        refresh();
    }

    void editHospitalData() {
        try {
            EditDialog editDialog = new EditDialog(this, true);
            editDialog.setEditForm(new HospitalEditForm());
            editDialog.setVisible(true);
            // The tabs are requeried only when the dialog reports that the data changed.
            if (editDialog.isDataChanged())
                refresh();
        } catch (SQLException e) {
            EcdbcMsg.nonCriticalError(this, "MWF_178", EcdbcMsg.getSQLExceptionMessages(e));
        }
    }

    void validateAll() {
        new ValidateAllData(this).validate();
        // Only the patient list is requeried, which is where validity is shown.
        patientsForm.refresh();
    }

    void printOperation() {
        OperationID id = patientsForm.getSelectedOperationID();
        // With no operation selected, only a message is shown and nothing is printed.
        if (id == null) {
            JOptionPane.showMessageDialog(this, bundle.getString("Select_an_operation_first."));
            return;
        }
        try {
            new PrintOperation(id.getHospitalCode(), id.getOperationNo()).setVisible(true);
        } catch (SQLException e) {
            EcdbcMsg.nonCriticalError(this, "MWF_194", EcdbcMsg.getSQLExceptionMessages(e));
        } catch (IOException e) {
            EcdbcMsg.nonCriticalError(this, "MWF_196", e.getMessage());
        }
    }

    void printBlankForm() {
        try {
            // Without a printer the preview window shows the blank form instead.
            if (PrinterJob.lookupPrintServices().length > 0)
                new EmptyFormPrinter().print();
            else
                new PrintOperation().setVisible(true);
        } catch (IOException e) {
            EcdbcMsg.nonCriticalError(this, "MWF_204", e.getMessage());
        }
    }

    void exit() {
        // The size is stored before dispose so that the next start opens at the same size;
        // System.exit then ends the program even if other windows are open.
        EcdbcProperties.setProperty("mainwidth", String.valueOf(getWidth()));
        EcdbcProperties.setProperty("mainheight", String.valueOf(getHeight()));
        dispose();
        System.exit(0);
    }
}
