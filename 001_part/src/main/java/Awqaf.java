/*
 * Runs the main window over an embedded Derby database of masjeds and sheekhs. The constructor
 * first makes sure the tables exist, then reads its labels, builds the menus whose listeners do
 * each job, and loads both tables into the two shared models shown in mainPanel. loadTable
 * rebuilds mainPanel after every refill. distribute fills three vectors that readers use together
 * by position. The static helpers for label reading, centering and shutdown are also called by
 * About and by the test driver.
 */
import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Main window: a menu for every job and a mainPanel that shows the Sheekh and Masjed tables until
 * one of the "show" listeners fills it with its own view.
 */
class Awqaf extends JFrame
{
    private static final long      serialVersionUID   = 3L;

    static String                  fileSeparator      = System.getProperty("file.separator");
    /**
     * Like the label and image paths, the database folder is resolved against the working folder's
     * parent. The program must therefore start from a folder that sits beside language, images and
     * the database.
     */
    static final String            databaseURL        = "jdbc:derby:.." + fileSeparator + "awqafDatabase";

    /**
     * Lines of the main label file: 0 sheekh list, 1 yes, 2 no, 3 exit question, 4 exit title,
     * 5 masjed list, 6 first-class list, then window title, menus and table columns.
     */
    final String[]                 labels;
    JPanel                         mainPanel          = new JPanel();
    /**
     * Both models share the same three column titles and live as long as the window. Loading only
     * replaces their rows, so tables built on them show the new rows.
     */
    final DefaultTableModel        sheekhModel;
    final DefaultTableModel        masjedModel;

    /** Filled by distribute: first-class masjed names, the sheekhs they get, and per masjed an index into daerahNonPaidSheekh. */
    Vector<String>                 firstClassMasjed          = new Vector<String>();
    Vector<String>                 daerahNonPaidSheekh       = new Vector<String>();
    Vector<Integer>                firstClassMasjedIndicator = new Vector<Integer>();

    public Awqaf()
    {
        // The tables must exist before loadSheekhTable and loadMasjedTable query them below.
        createDatabase();
        labels = StreamConverter(".." + fileSeparator + "language" + fileSeparator + "AwqafArabicFixed.txt");

        int ref = 7;
        setTitle(labels[ref++]);

        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu(labels[ref++]);
        JMenuItem addMasjed = new JMenuItem(labels[ref++]);
        addMasjed.addActionListener(new OpenAddMasjedListener(this));
        fileMenu.add(addMasjed);
        JMenuItem addSheekh = new JMenuItem(labels[ref++]);
        addSheekh.addActionListener(new OpenAddSheekhListener(this));
        fileMenu.add(addSheekh);
        fileMenu.addSeparator();
        JMenuItem exit = new JMenuItem(labels[ref++]);
        exit.addActionListener(new ExitListener(this, labels));
        fileMenu.add(exit);
        menuBar.add(fileMenu);

        JMenu showMenu = new JMenu(labels[ref++]);
        JMenuItem showSheekhMasjed = new JMenuItem(labels[ref++]);
        showSheekhMasjed.addActionListener(new ShowSheekhMasjedListener(this, labels));
        showMenu.add(showSheekhMasjed);
        JMenuItem showFirstClass = new JMenuItem(labels[ref++]);
        showFirstClass.addActionListener(new ShowFirstClassListener(this, labels));
        showMenu.add(showFirstClass);
        menuBar.add(showMenu);

        JMenu helpMenu = new JMenu(labels[ref++]);
        JMenuItem about = new JMenuItem(labels[ref++]);
        about.addActionListener(new OpenAboutListener(this));
        helpMenu.add(about);
        menuBar.add(helpMenu);
        menuBar.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        setJMenuBar(menuBar);

        String[] columns = { labels[ref++], labels[ref++], labels[ref++] };
        sheekhModel = new DefaultTableModel(columns, 0);
        masjedModel = new DefaultTableModel(columns, 0);

        mainPanel.setPreferredSize(new Dimension(700,450));
        add(mainPanel,BorderLayout.CENTER);
        // Each load rebuilds mainPanel, so the masjed load after this one builds the final pair of
        // tables.
        loadSheekhTable();
        loadMasjedTable();

        // ExitConfirmListener reads its buttons from index 0, ExitListener from index 1.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new ExitConfirmListener(this, Arrays.copyOfRange(labels, 1, 5)));
        getContentPane().applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        pack();
        centerInScreen(this);
        setVisible(true);
    }

    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(new Runnable(){
            public void run()
            {
                new Awqaf();
            }
        });
    }

    /**
     * Creates the database and its two tables on the first start; the inserts are positional, so
     * the columns stay in the order name, class, description.
     */
    static void createDatabase()
    {
        // With create=true, Derby creates the database folder when it is missing and simply opens
        // it otherwise.
        try (Connection conn = DriverManager.getConnection(databaseURL + ";create=true","root","secret"))
        {
            // Derby stores unquoted names in upper case, hence MASJED. Only this table is looked
            // up; when it exists, both tables are taken to exist.
            ResultSet rs = conn.getMetaData().getTables(null, null, "MASJED", null);
            boolean exists = rs.next();
            rs.close();
            if (!exists)
            {
                Statement sta = conn.createStatement();
                // Because of UNIQUE, inserting a name that is already stored fails with an
                // SQLException.
                sta.execute("CREATE TABLE Masjed (masjedName VARCHAR(200) NOT NULL UNIQUE, class VARCHAR(20), description LONG VARCHAR)");
                sta.execute("CREATE TABLE Sheekh (sheekhName VARCHAR(200) NOT NULL UNIQUE, class VARCHAR(20), description LONG VARCHAR)");
                sta.close();
            }
        }
        catch (SQLException f)
        {
            System.err.println("SQLException: " + f.getMessage());
        }
    }

    /**
     * Reads a label file (UTF-8), one label a line, in file order.
     */
    static String[] StreamConverter(String path)
    {
        // Lines read before an IOException are still returned, so a missing file gives an empty
        // array.
        Vector<String> lines = new Vector<String>();
        try
        {
            // The charset is fixed to UTF-8, so the labels read the same whatever the platform
            // default is.
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null)
            {
                lines.add(line);
            }
            in.close();
        }
        catch (IOException f)
        {
            System.err.println("IOException: " + f.getMessage());
        }
        return lines.toArray(new String[0]);
    }

    static void centerInScreen(Window window)
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The offsets use integer division. For example, a 1920x1080 screen and a 700x500 window
        // give the location (610, 290); a window larger than the screen gets a negative offset.
        window.setLocation((screen.width - window.getWidth()) / 2, (screen.height - window.getHeight()) / 2);
    }

    /**
     * Derby reports a clean shutdown of a database by the SQL state 08006.
     */
    static void shutdownDB()
    {
        try
        {
            // The shutdown=true URL closes the database and releases its lock file, so another
            // process can open the folder afterwards. Success comes back as an exception.
            DriverManager.getConnection(databaseURL + ";shutdown=true","root","secret");
        }
        catch (SQLException f)
        {
            if (!"08006".equals(f.getSQLState()))
            {
                System.err.println("SQLException: " + f.getMessage());
            }
        }
    }

    void loadMasjedTable()
    {
        loadTable(masjedModel, "SELECT * FROM Masjed");
    }

    void loadSheekhTable()
    {
        loadTable(sheekhModel, "SELECT * FROM Sheekh");
    }

    /**
     * Refills a model with the rows of its table, then puts both tables back into mainPanel.
     */
    private void loadTable(DefaultTableModel model, String query)
    {
        // The rows are cleared first, so a reload never duplicates them; if the query then fails,
        // the model stays empty.
        model.setRowCount(0);
        try (Connection conn = DriverManager.getConnection(databaseURL,"root","secret"))
        {
            Statement sta = conn.createStatement();
            ResultSet rs = sta.executeQuery(query);
            while (rs.next())
            {
                model.addRow(new Object[] { rs.getString(1), rs.getString(2), rs.getString(3) });
            }
            rs.close();
            sta.close();
        }
        catch (SQLException f)
        {
            System.err.println("SQLException: " + f.getMessage());
        }

        // The panel is rebuilt even after a failed query. This also removes any view a show
        // listener placed there and restores the two-row grid.
        mainPanel.removeAll();
        mainPanel.setLayout(new GridLayout(2,1));
        mainPanel.add(new JScrollPane(new JTable(sheekhModel)));
        mainPanel.add(new JScrollPane(new JTable(masjedModel)));
        mainPanel.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        // updateComponentTreeUI updates the new components' UI and then validates and repaints the
        // panel, so the rebuilt tables appear.
        SwingUtilities.updateComponentTreeUI(mainPanel);
    }

    /**
     * Gives each FIRST_CLASS masjed one DAERAH_NON_PAID sheekh, taking the sheekhs in turn (by
     * name) so they share the masjeds evenly; with no such sheekh no masjed can be served.
     */
    void distribute()
    {
        firstClassMasjed.clear();
        daerahNonPaidSheekh.clear();
        firstClassMasjedIndicator.clear();
        try (Connection conn = DriverManager.getConnection(databaseURL,"root","secret"))
        {
            PreparedStatement sta = conn.prepareStatement("SELECT sheekhName FROM Sheekh WHERE class = ? ORDER BY sheekhName");
            sta.setString(1, String.valueOf(sheekhCategory.DAERAH_NON_PAID));
            ResultSet rs = sta.executeQuery();
            while (rs.next())
            {
                daerahNonPaidSheekh.add(rs.getString(1));
            }
            rs.close();
            sta.close();

            sta = conn.prepareStatement("SELECT masjedName FROM Masjed WHERE class = ? ORDER BY masjedName");
            sta.setString(1, String.valueOf(masjedCategory.FIRST_CLASS));
            rs = sta.executeQuery();
            // The sheekhs are read first because the modulo below needs their count. With no
            // sheekhs, the loop stops at once and firstClassMasjed stays empty.
            while (rs.next() && !daerahNonPaidSheekh.isEmpty())
            {
                // The index is taken before the masjed is added, so masjed i gets sheekh i mod n.
                // With sheekhs P1, P2 and masjeds A1, A2, A3, the indices are 0, 1, 0, giving
                // A1-P1, A2-P2 and A3-P1.
                firstClassMasjedIndicator.add(firstClassMasjed.size() % daerahNonPaidSheekh.size());
                firstClassMasjed.add(rs.getString(1));
            }
            rs.close();
            sta.close();
        }
        catch (SQLException f)
        {
            System.err.println("SQLException: " + f.getMessage());
        }
    }
}
