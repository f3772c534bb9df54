/*
 * Shows one tour as a four-part tab: the route map top left, the elevation or gradient profile
 * bottom left, statistics with title and description top right, and the waypoint list bottom
 * right. These sit in a horizontal split pane that holds two vertical split panes, and a component
 * listener keeps the two vertical dividers at the same height. Every button and menu item reports
 * to this panel's actionPerformed, which looks up the source in a map and calls an on* handler
 * with a string argument. Each repaint reloads the statistics, the list and the profile from the
 * current Tour. The export handlers share one chooser loop, then write a JPEG, GIF or CSV file.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.dialog.ProfileZoomDialog;
import de.elbelio.tourenplaner.client.gui.dialog.TourRouteZoomDialog;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.GIFEncoder;
import de.elbelio.tourenplaner.common.util.ImageUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import nl.loremipsum.gif.filters.NeuQuantQuantizerOP;

/**
 * The panel is its own ActionListener, and menuitems decides which handler a click reaches.
 */
public class TourPanel extends JSplitPane implements ActionListener {

	private static final long serialVersionUID = -1l;

	/**
	 * The four quadrant containers. lefttop and righttop also carry the resize listener that
	 * aligns the two vertical dividers.
	 */
	private final JPanel lefttop = new JPanel();
	private final JPanel leftbottom = new JPanel();
	private final JPanel righttop = new JPanel();
	private final JPanel rightbottom = new JPanel();

	/**
	 * Refers to this panel. The anonymous listener compares event sources against it to spot
	 * events from the outer split pane.
	 */
	private final JSplitPane mainPane;
	private final JSplitPane leftSplitPane;
	private final JSplitPane rightSplitPane;

	private final JLabel lblRoute = new JLabel(TPStrings.get("LABEL_DAYTRIP") + ":");
	private final TourRoutePanel routepanel;
	private final JLabel lblProfile = new JLabel(TPStrings.get("LABEL_PROFILE") + ":");
	private final ProfilePanel profilepanel;
	private final JCheckBox chkShowMap = new JCheckBox(TPStrings.get("LABEL_SHOWMAP"), true);
	private final JCheckBox chkShowRelief = new JCheckBox(TPStrings.get("LABEL_SHOWRELIEF"), true);

	private JButton buttonSaveProfile;
	private JButton buttonCopyProfile;
	private JButton buttonZoomProfile;
	private JButton buttonShowProfileLegend;
	private JButton buttonSaveMap;
	private JButton buttonCopyMap;
	private JButton buttonZoomMap;

	private JButton buttonCopyList;
	private JButton buttonSaveList;

	private final JLabel lblTotalLength = new JLabel(TPStrings.get("LABEL_TOTAL_LENGTH") + ":");
	private final JLabel lblMaxHeight = new JLabel(TPStrings.get("LABEL_MAX_ALTITUDE") + ":");
	private final JLabel lblMinHeight = new JLabel(TPStrings.get("LABEL_MIN_ALTITUDE") + ":");
	private final JLabel lblTotalClimb = new JLabel(TPStrings.get("LABEL_CLIMB") + ":");
	private final JLabel lblMaxGradient = new JLabel(TPStrings.get("LABEL_MAXGRADIENT") + ":");
	private final JLabel lblMinGradient = new JLabel(TPStrings.get("LABEL_MINGRADIENT") + ":");
	private final JLabel lblSQZ = new JLabel(TPStrings.get("LABEL_SQZ") + ":");

	/**
	 * Value labels paired with the lbl* captions above them. Their text is rewritten by
	 * paintComponent on every repaint.
	 */
	private final JLabel txtTotalLength = new JLabel();
	private final JLabel txtMaxHeight = new JLabel();
	private final JLabel txtMinHeight = new JLabel();
	private final JLabel txtTotalClimb = new JLabel();
	private final JLabel txtMaxGradient = new JLabel();
	private final JLabel txtMinGradient = new JLabel();
	private final JLabel txtSQZ = new JLabel();

	private final JLabel lblBeschreibung = new JLabel(TPStrings.get("LABEL_DESCRIPTION") + ":");
	public final JTextArea txtBeschreibung = new JTextArea();
	private final JLabel lblName = new JLabel(TPStrings.get("LABEL_TITLE") + ":");
	public final JTextField txtName	= new JTextField();

	private final JLabel lblItems = new JLabel(TPStrings.get("LABEL_SELECTEDPOINTS") + ":");
	private final JCheckBox chkItemIDs = new JCheckBox(TPStrings.get("LABEL_SHOW_POINT_WITHOUT_NAMES"), false);
	private final TourItemList listItems;

	/**
	 * Dispatch table keyed by event source, holding buttons and radio menu items. buildButton and
	 * the two submenu builders fill it, and actionPerformed looks events up in it.
	 */
	private final HashMap<JComponent, UiClick.WithArg> menuitems =
		new HashMap<>();

	/**
	 * Tour being shown. setTour replaces it and passes it to routepanel, while profilepanel
	 * receives its profile again on each paintComponent.
	 */
	private Tour tour;
	private final TourenplanerApp tpa;
	/**
	 * One decimal with digit grouping, using the default locale's symbols. Used for kilometres,
	 * gradients and SQZ, so 42.37 is shown as "42.4".
	 */
	private final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
	private final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");

	/**
	 * Makes the proportional divider placement in paint run only once.
	 */
	private boolean initialPaintDone = false;

	/**
	 * Order matters here: routepanel must exist before setTour, createButtons must run before the
	 * create*Panel methods that add the button fields, and listItems must exist before
	 * createTourListPanel.
	 */
	public TourPanel(TourenplanerApp tpa, Tour tour) {
		super(JSplitPane.HORIZONTAL_SPLIT); // Panes nebeneinander anzeigen
		this.tpa = tpa;
		mainPane = this;
		this.leftSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, lefttop, leftbottom);
		this.rightSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, righttop, rightbottom);
		super.setLeftComponent(leftSplitPane);
		super.setRightComponent(rightSplitPane);

		this.routepanel = new TourRoutePanel(tpa, tour);
		routepanel.setBorder(BorderFactory.createLineBorder(Color.black));

		this.profilepanel = new ProfilePanel();
		// Gives the profile panel its first profile; paintComponent sets it again on every
		// repaint.
		profilepanel.setProfile(tour.getProfile());
		profilepanel.setBorder(BorderFactory.createLineBorder(Color.black));

		this.setTour(tour);
		this.createButtons();

		// Textfelder konfigurieren
		this.txtBeschreibung.setLineWrap(true);
		JScrollPane scrollPane = new JScrollPane(txtBeschreibung);
		// The list is linked to both the profile panel and the map panel.
		this.listItems = new TourItemList(this.profilepanel, this.routepanel, false);

		// One listener serves lefttop, righttop and this pane. A resize of lefttop copies the left
		// divider to the right pane. A resize of righttop, or of this pane, copies the right
		// divider to the left.
		ComponentListener comp = new ComponentListener() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (e.getComponent() == lefttop)
					synchronizeSplitPanes(true);
				else
					synchronizeSplitPanes(false);
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}

			@Override
			public void componentShown(ComponentEvent e) {
				// When this pane is first shown, the right divider is aligned to the left one.
				if (e.getComponent() == mainPane)
					synchronizeSplitPanes(true);
			}
		};
		lefttop.addComponentListener(comp);
		righttop.addComponentListener(comp);
		this.addComponentListener(comp);

		// All three dividers are 2 px wide.
		this.setDividerSize(2);
		leftSplitPane.setDividerSize(2);
		rightSplitPane.setDividerSize(2);

		// A single EmptyBorder instance, 10 px on top and 5 px on the other sides, is shared by
		// all four quadrants.
		Border margin = new EmptyBorder(10, 5, 5, 5);
		leftbottom.setBorder(margin);
		lefttop.setBorder(margin);
		rightbottom.setBorder(margin);
		righttop.setBorder(margin);

		createTourMapPanel();
		createTourProfilePanel();
		createTourInfoPanel(scrollPane);
		createTourListPanel();

		// Clicks on the three checkboxes go through a mouse listener to onMouseClicked rather than
		// through actionPerformed.
		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				onMouseClicked(e);
			}
		};

		this.chkItemIDs.addMouseListener(mouseListener);
		this.chkShowMap.addMouseListener(mouseListener);
		this.chkShowRelief.addMouseListener(mouseListener);
	}

	/**
	 * Header row with the caption and checkbox on the left and the save and copy buttons on the
	 * right. The list fills the rest of the bottom-right quadrant.
	 */
	private void createTourListPanel() {
		// Kopfzeile für Waypoints (Liste)
		JPanel kopfzeile = new JPanel();
		kopfzeile.setLayout(new BorderLayout());
		JPanel panellinks = new JPanel();
		panellinks.add(lblItems);
		panellinks.add(chkItemIDs);
		kopfzeile.add(panellinks, BorderLayout.WEST);
		JPanel panelrechts = new JPanel();
		panelrechts.add(buttonSaveList);
		panelrechts.add(buttonCopyList);
		kopfzeile.add(panelrechts, BorderLayout.EAST);

		// Waypointsliste unten rechts anordnen
		rightbottom.setLayout(new BorderLayout());
		rightbottom.add(kopfzeile, BorderLayout.NORTH);
		rightbottom.add(this.listItems, BorderLayout.CENTER);
		// Sets rightbottom to its current size with one extra pixel of height.
		Dimension dim = rightbottom.getSize();
		dim.setSize(dim.getWidth(), dim.getHeight()+1);
		rightbottom.setSize(dim);
	}

	/**
	 * Statistics grid above the name and description fields. The description area goes in CENTER,
	 * so it takes whatever height is left.
	 */
	private void createTourInfoPanel(JScrollPane scrollPane) {
		// Infogrid rechts oben anordnen
		JPanel obererTeil = new JPanel();
		obererTeil.setLayout(new BoxLayout(obererTeil, BoxLayout.Y_AXIS));

		// GridLayout fills rows left to right, so cells pair up as caption/value per row. The rows
		// are: length and min altitude; climb and max altitude; max and min gradient; SQZ if
		// enabled; then one empty row. That gives 16 or 20 cells, which is 4 or 5 rows of 4.
		int numberrows = TourenplanerApp.SHOW_SQZ ? 5 : 4;

		// Infogrid oben anlegen
		JPanel kopfzeile = new JPanel(new GridLayout(numberrows, 4, 10, 10));

		kopfzeile.add(lblTotalLength);
		kopfzeile.add(txtTotalLength);
		kopfzeile.add(lblMinHeight);
		kopfzeile.add(txtMinHeight);
		kopfzeile.add(lblTotalClimb);
		kopfzeile.add(txtTotalClimb);

		kopfzeile.add(lblMaxHeight);
		kopfzeile.add(txtMaxHeight);
		kopfzeile.add(lblMaxGradient);
		kopfzeile.add(txtMaxGradient);
		kopfzeile.add(lblMinGradient);
		kopfzeile.add(txtMinGradient);
		if (TourenplanerApp.SHOW_SQZ) {
			kopfzeile.add(lblSQZ);
			kopfzeile.add(txtSQZ);
			kopfzeile.add(new JLabel(""));
			kopfzeile.add(new JLabel(""));
		}
		kopfzeile.add(new JLabel(""));
		kopfzeile.add(new JLabel(""));
		kopfzeile.add(new JLabel(""));
		kopfzeile.add(new JLabel(""));

		// Three stacked rows: name caption, name field, description caption.
		JPanel titelzeile = new JPanel(new GridLayout(3, 1, 10, 10));
		Border margin2 = new EmptyBorder(5, 0, 0, 0);
		titelzeile.setBorder(margin2);
		titelzeile.add(lblName);
		titelzeile.add(txtName);
		titelzeile.add(lblBeschreibung);
		obererTeil.add(kopfzeile);
		obererTeil.add(titelzeile);

		righttop.setLayout(new BorderLayout());
		righttop.add(obererTeil, BorderLayout.NORTH);
		righttop.add(scrollPane, BorderLayout.CENTER);
	}

	private void createTourProfilePanel() {
		// Kopfzeile für Profil
		JPanel kopfzeile = new JPanel();
		kopfzeile.setLayout(new BorderLayout());
		JPanel panellinks = new JPanel();
		panellinks.add(lblProfile);

		JMenuBar menubar = new JMenuBar();
		// The menu label is a literal, unlike the other texts, which come from TPStrings.
		JMenu menu = new JMenu("Optionen");
		menu.add(createProfileDiagramSubMenu());
		menu.add(createProfileResolutionSubMenu());
		menubar.add(menu);
		panellinks.add(menubar);

		kopfzeile.add(panellinks, BorderLayout.WEST);
		JPanel panelrechts = new JPanel();
		panelrechts.add(buttonShowProfileLegend);
		panelrechts.add(buttonSaveProfile);
		panelrechts.add(buttonCopyProfile);
		panelrechts.add(buttonZoomProfile);
		kopfzeile.add(panelrechts, BorderLayout.EAST);

		leftbottom.setLayout(new BorderLayout());
		leftbottom.add(kopfzeile, BorderLayout.NORTH);
		leftbottom.add(profilepanel, BorderLayout.CENTER);
	}

	/**
	 * Radio submenu for the profile's gradient step. Distances are in kilometres. Values below 1
	 * are labelled in metres, so 0.05 gives "50 m" and 1.0 gives "1 km".
	 */
	private JMenu createProfileResolutionSubMenu() {

		final double[] distances = {
			0.05, 0.1, 0.2, 0.5, 1.0
		};

		JMenu submenu = new JMenu(TPStrings.get("LABEL_DIAGRAM_RESOLUTION"));
		ButtonGroup groupGradientScale = new ButtonGroup();

		for (double dist : distances) {
			JMenuItem menuitem = new JRadioButtonMenuItem
			(String.format("%.0f %s", dist < 1.0 ? dist * 1000.0 : dist, dist < 1.0 ? "m" : "km"));
			// The argument is formatted with the default locale, so a comma decimal separator is
			// replaced by a dot to keep Double.parseDouble in onSetGradientScale working. For
			// example, "0,20" becomes "0.20".
			menuitems.put(menuitem,
				new UiClick.WithArg(this::onSetGradientScale,
					String.format("%4.2f", dist).replace(",", ".")
				));
			menuitem.addActionListener(this);
			groupGradientScale.add(menuitem);
			submenu.add(menuitem);
		}
		// Marks index 1, the 100 m step, as selected. setSelected fires no action event, so
		// onSetGradientScale is not called here.
		submenu.getItem(1).setSelected(true);
		return submenu;
	}
	/**
	 * Two radio items that pass mode "0" (profile) or "1" (gradient) to onSetProfileMode. The
	 * gradient item starts selected, without firing a handler.
	 */
	private JMenu createProfileDiagramSubMenu() {
		JMenu submenu = new JMenu(TPStrings.get("LABEL_DIAGRAM"));
		ButtonGroup groupProfileMode = new ButtonGroup();
		JRadioButtonMenuItem menuitem = new JRadioButtonMenuItem(TPStrings.get("LABEL_DIAGRAM_PROFILE"));
		menuitems.put(menuitem, new UiClick.WithArg(this::onSetProfileMode, "0"));
		menuitem.addActionListener(this);
		groupProfileMode.add(menuitem);
		submenu.add(menuitem);
		menuitem = new JRadioButtonMenuItem(TPStrings.get("LABEL_DIAGRAM_GRADIENT"));
		menuitem.setSelected(true);
		menuitems.put(menuitem, new UiClick.WithArg(this::onSetProfileMode, "1"));
		menuitem.addActionListener(this);
		groupProfileMode.add(menuitem);
		submenu.add(menuitem);
		return submenu;
	}
	
	/**
	 * Header with the caption and the map and relief checkboxes on the left and the save, copy and
	 * zoom buttons on the right. The route panel fills the top-left quadrant.
	 */
	private void createTourMapPanel() {
		// Kopfzeile für Karte
		JPanel kopfzeile = new JPanel();
		kopfzeile.setLayout(new BorderLayout());
		JPanel panellinks = new JPanel();
		panellinks.add(lblRoute);
		panellinks.add(chkShowMap);
		panellinks.add(chkShowRelief);
		kopfzeile.add(panellinks, BorderLayout.WEST);
		JPanel panelrechts = new JPanel();
		panelrechts.add(buttonSaveMap);
		panelrechts.add(buttonCopyMap);
		panelrechts.add(buttonZoomMap);
		kopfzeile.add(panelrechts, BorderLayout.EAST);

		// Karte oben links anordnen
		lefttop.setLayout(new BorderLayout());
		lefttop.add(kopfzeile, BorderLayout.NORTH);
		lefttop.add(routepanel, BorderLayout.CENTER);
	}

	/**
	 * Every button gets a null argument. The buttons must exist before the create*Panel methods
	 * add them to headers.
	 */
	private void createButtons() {

		//Map
		this.buttonZoomMap		= this.buildButton("view.png",			this::onMapZoom, 		null,	TPStrings.get("BUTTON_ZOOM_MAP"));
		this.buttonSaveMap		= this.buildButton("disk_blue.gif",		this::onMapSave, 		null,	TPStrings.get("BUTTON_SAVE_MAP"));
		this.buttonCopyMap		= this.buildButton("copy.png",			this::onMapCopy, 		null,	TPStrings.get("BUTTON_COPY_MAP"));

		//Profile
		this.buttonZoomProfile	= this.buildButton("view.png",			this::onProfileZoom,		null,	TPStrings.get("BUTTON_ZOOM_PROFILE"));
		this.buttonSaveProfile	= this.buildButton("disk_blue.gif",		this::onProfileSave,	null,	TPStrings.get("BUTTON_SAVE_PROFILE"));
		this.buttonCopyProfile	= this.buildButton("copy.png",			this::onProfileCopy,	null,	TPStrings.get("BUTTON_COPY_PROFILE"));
		this.buttonShowProfileLegend = this.buildButton("profile_legend.gif", this::onProfileShowLegend,	null,	TPStrings.get("BUTTON_SHOW_PROFILELEGEND"));

		//List
		this.buttonSaveList		= this.buildButton("disk_blue.gif",		this::onListSave,		null,	TPStrings.get("BUTTON_SAVE_WAYPOINTS"));
		this.buttonCopyList		= this.buildButton("copy.png",			this::onListCopy,		null,	TPStrings.get("BUTTON_COPY_WAYPOINTS"));
	}

	/**
	 * A proportional divider location only works once the pane has a real size. It is therefore
	 * applied on the first paint rather than in the constructor.
	 */
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (!this.initialPaintDone) {
			this.initialPaintDone = true;
			this.setDividerLocation(0.6);
		}
	}

	/**
	 * True copies the left pane's divider to the right pane; false copies the right to the left.
	 * Moving a divider resizes the other top panel, which fires the listener in the reverse
	 * direction. The two locations are then equal, so the inequality check ends the exchange.
	 */
	public void synchronizeSplitPanes(boolean bDirection) {
		// Positiion des Dividers in der Vertikalen angleichen
		int divSoll, divIst;
		if (bDirection) {
			divSoll = leftSplitPane.getDividerLocation();
			divIst = rightSplitPane.getDividerLocation();
		} else {
			divSoll = rightSplitPane.getDividerLocation();
			divIst = leftSplitPane.getDividerLocation();
		}
		if (divIst != divSoll) {
			if (bDirection)
				rightSplitPane.setDividerLocation(divSoll);
			else
				leftSplitPane.setDividerLocation(divSoll);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Exceptions still count as handled. Only a source missing from menuitems prints the
		// unknown-source message.
		boolean bHandled = false;
		UiClick.WithArg fkt = this.menuitems.get(event.getSource());
		if (fkt != null) {
			// The hourglass cursor is shown while the handler runs. The finally block restores it
			// even if the handler throws.
			this.setCursor(TourenplanerApp.hourglassCursor);
			try {
				fkt.click.onClick(event, fkt.arg, fkt.getUuid());
				bHandled = true;
			} catch (Exception e2) {
				e2.printStackTrace();
				bHandled = true;
			} finally {
				this.setCursor(TourenplanerApp.defaultCursor);
			}
		}
		if (!bHandled)
			System.out.println("Unbekannte event.getSource(): " + event.getSource().getClass());
	}

	public void onSetGradientScale(ActionEvent event, String param, String uuid) {
		// param is the dot-separated string built in createProfileResolutionSubMenu, so "0.10"
		// becomes 0.1 km.
		this.profilepanel.setGradientScale(Double.parseDouble(param));
		this.profilepanel.repaint();
	}
	public void onSetProfileMode(ActionEvent event, String param, String uuid) {
		// param is "0" or "1", as registered in createProfileDiagramSubMenu.
		this.profilepanel.setMode(Integer.parseInt(param));
		this.profilepanel.repaint();
	}
	public void onMapZoom(ActionEvent event, String param, String uuid) {
		// Only the current day's items are checked. With none, a warning is shown and no dialog
		// opens.
		if (this.tour.getCurrentday().getTourItems().size() == 0) {
			JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOROUTESELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		TourRouteZoomDialog zoomdialog = new TourRouteZoomDialog(this.tpa, this.tour);
		zoomdialog.setTitle(TPStrings.get("LABEL_MAP_OF_TOUR"));
		zoomdialog.setVisible(true);
	}

	public void onMapCopy(ActionEvent event, String param, String uuid) {
		if (this.tour.getCurrentday().getTourItems().size() == 0) {
			JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOROUTESELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		try {
			// The clipboard image is rendered at a fixed 1024 x 768 px.
			BufferedImage img = this.routepanel.getImage(1024, 768);
			ImageUtils.setClipboard(img);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_COPY_MAP"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}

	public void onMapSave(ActionEvent event, String param, String uuid) {
		if (this.tour.getCurrentday().getTourItems().size() == 0) {
			JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOROUTESELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		// Suggested file name; after each pass it is replaced by the absolute path the user
		// picked.
		String filename = TPStrings.get("LABEL_MAP_OF_TOUR") + ".jpg";
		boolean bHabeFile = false;
		// A new chooser is shown until the user picks a file that does not exist or confirms the
		// overwrite. Cancelling returns without writing anything.
		do {
			File filestart = new File(filename);
			JFileChooser fc = new JFileChooser();
			fc.setSelectedFile(filestart);
			File startdir = new File(UserSettings.getInstance().key_PATH_TOURENDIR.get());
			if (startdir.exists()) {
				fc.setCurrentDirectory(startdir);
			}
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// The filter only lists .jpg files and hides folders. The chosen name is used as
			// typed, without adding an extension.
			fc.setFileFilter(new FileFilter() {
				@Override
				public boolean accept(File f)
				{
					if (f.isDirectory())
						return false;
					String extension = ".jpg";
					if (f.getName().toLowerCase().endsWith(extension))
						return true;
					return false;
				}

				@Override
				public String getDescription()
				{
					return "JPEG" + TPStrings.get("LABEL_FILES") + "(*.jpg)";
				}
			});
			// The chooser is parented to the main window, while the message dialogs are parented
			// to this panel.
			int state = fc.showSaveDialog(TourenplanerApp.getMainWnd());
			if (state != JFileChooser.APPROVE_OPTION)
				return; // keine Datei
			// ein Button wurde gedrückt
			File file = fc.getSelectedFile();
			filename = file.getAbsolutePath();

			if (file.exists()) {
				int rc = JOptionPane.showOptionDialog(this,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						TourenplanerApp.getImageIcon("help2_48.png"),
						null, null);
				// Any answer other than Yes, including closing the dialog, loops back to the
				// chooser.
				if (rc == JOptionPane.YES_OPTION) // Yes
					bHabeFile = true;
			} else
				bHabeFile = true;
		} while (!bHabeFile);
		try {
			BufferedImage img = this.routepanel.getImage(1024, 768);
			// A null image skips writing without a message.
			if (img != null) {
				// try-with-resources closes the stream even if ImageIO.write throws. The catch
				// below then reports the error.
				try (FileOutputStream out = new FileOutputStream(filename)) {
					ImageIO.write(img, "jpeg", out);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_SAVE_MAP"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}
	public void onProfileZoom(ActionEvent event, String param, String uuid) {
		// Zoom, copy and save of the profile all refuse to act unless hasValidProfile is true.
		if (!this.profilepanel.hasValidProfile()) {
			JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOVALIDPROFILE"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		ProfileZoomDialog zoomdialog = new ProfileZoomDialog(this.tpa,
				this.profilepanel.getProfile(), this.profilepanel, true);
		zoomdialog.setTitle(TPStrings.get("LABEL_PROFILE_OF_TOUR"));
		zoomdialog.setVisible(true);
	}
	public void onProfileCopy(ActionEvent event, String param, String uuid) {
		if (!this.profilepanel.hasValidProfile()) {
			JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOVALIDPROFILE"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		try {
			// Same fixed 1024 x 768 px size as the map copy.
			BufferedImage img = this.profilepanel.getImage(1024, 768);
			ImageUtils.setClipboard(img);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_COPY_PROFILE"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}
	/**
	 * Delegates to the application instance, which is not this panel's tpa field.
	 */
	public void onProfileShowLegend(ActionEvent event, String param, String uuid) {
		TourenplanerApp.getApplicationInstance().onShowProfileLegend();
	}
	
	public void onProfileSave(ActionEvent event, String param, String uuid) {
		if (!this.profilepanel.hasValidProfile()) {
			JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOVALIDPROFILE"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		String filename = TPStrings.get("LABEL_PROFILE_OF_TOUR") + ".gif";
		boolean bHabeFile = false;
		do {
			File filestart = new File(filename);
			JFileChooser fc = new JFileChooser();
			fc.setSelectedFile(filestart);
			File startdir = new File(UserSettings.getInstance().key_PATH_TOURENDIR.get());
			if (startdir.exists()) {
				fc.setCurrentDirectory(startdir);
			}
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setFileFilter(OtherUtils.getFileFilter(".gif", "GIF " + TPStrings.get("LABEL_FILES") + " (*.gif)"));
			int state = fc.showSaveDialog(TourenplanerApp.getMainWnd());
			if (state != JFileChooser.APPROVE_OPTION)
				return; // keine Datei
			// ein Button wurde gedrückt
			File file = fc.getSelectedFile();
			filename = file.getAbsolutePath();

			if (file.exists()) {
				int rc = JOptionPane.showOptionDialog(this,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						TourenplanerApp.getImageIcon("help2_48.png"),
						null, null);
				if (rc == JOptionPane.YES_OPTION) // Yes
					bHabeFile = true;
			} else
				bHabeFile = true;
		} while (!bHabeFile);
		try {
			// The export size comes from user settings, which store longs that are cast to int
			// here.
			BufferedImage img = this.profilepanel.getImage(
				(int) UserSettings.getInstance().key_PROFILE_EXPORTSIZE_WIDTH.getLong(),
				(int) UserSettings.getInstance().key_PROFILE_EXPORTSIZE_HEIGHT.getLong());

			// GIF allows at most 256 colours, so the image is colour-quantized with NeuQuant,
			// writing the result back into the same image before encoding.
			new NeuQuantQuantizerOP().filter(img, img);

			GIFEncoder encode = new GIFEncoder(img);
			// Buffered output, closed and flushed by try-with-resources.
			try (OutputStream output = new BufferedOutputStream(new FileOutputStream(filename))) {
				encode.Write(output);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the map export, this message adds the exception text after the localized
			// error.
			JOptionPane.showMessageDialog(this,
					TPStrings.get("ERROR_SAVE_PROFILE") + ": " + e.getMessage(),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}

	/**
	 * Puts the list content, built with tab and newline as separators, on the system clipboard as
	 * plain text.
	 */
	public void onListCopy(ActionEvent event, String param, String uuid) {
		Toolkit.getDefaultToolkit()
			.getSystemClipboard()
			.setContents(new StringSelection(this.listItems.getContent("\t", "\n")), null);
	}
	
	/**
	 * Uses the same chooser and overwrite loop as the image exports; the filter shows .csv and
	 * .txt files. The file is written with ";" as separator. Any unchecked exception from
	 * saveToFile reaches actionPerformed, which prints it.
	 */
	public void onListSave(ActionEvent event, String param, String uuid) {
		String filename = TPStrings.get("LABEL_WAYPOINTS_OF_TOUR") + ".csv";
		boolean bHabeFile = false;
		do {
			File filestart = new File(filename);
			JFileChooser fc = new JFileChooser();
			fc.setSelectedFile(filestart);
			File startdir = new File(UserSettings.getInstance().key_PATH_TOURENDIR.get());
			if (startdir.exists()) {
				fc.setCurrentDirectory(startdir);
			}
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setFileFilter(new FileFilter() {
				@Override
				public boolean accept(File f) {
					if (f.isDirectory()) {
						return false;
					}
					String name = f.getName().toLowerCase();
					return name.endsWith(".csv") || name.endsWith(".txt");
				}

				@Override
				public String getDescription() {
					return "CSV " + TPStrings.get("LABEL_FILES") + " (*.csv, *.txt)";
				}
			});
			int state = fc.showSaveDialog(TourenplanerApp.getMainWnd());
			if (state != JFileChooser.APPROVE_OPTION)
				return; // keine Datei
			// ein Button wurde gedrückt
			File file = fc.getSelectedFile();
			filename = file.getAbsolutePath();
			if (file.exists()) {
				int rc = JOptionPane.showOptionDialog(this,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						TourenplanerApp.getImageIcon("help2_48.png"),
						null, null);
				if (rc == JOptionPane.YES_OPTION) // Yes
					bHabeFile = true;
			} else
				bHabeFile = true;
		} while (!bHabeFile);
		this.listItems.saveToFile(new File(filename), ";");
	}

	/**
	 * Every repaint recomputes the statistics and reloads the list before the normal painting.
	 * After painting, the profile is pushed again and repainted.
	 */
	@Override
	public void paintComponent(Graphics g) {
		// Example: a length of 42.37 is shown as "42.4 km".
		this.txtTotalLength.setText(this.fmtDistance.format(this.tour.getLength()) + " km");
		this.txtMaxHeight.setText(this.fmtAltitude.format(this.tour.getMaxAltitude()) + " m");
		this.txtMinHeight.setText(this.fmtAltitude.format(this.tour.getMinAltitude()) + " m");
		this.txtTotalClimb.setText(this.fmtAltitude.format(this.tour.getTotalclimb()) + " Hm");
		this.txtMaxGradient.setText(this.fmtDistance.format(this.tour.getMaxGradient()) + " %");
		this.txtMinGradient.setText(this.fmtDistance.format(this.tour.getMinGradient()) + " %");
		if (TourenplanerApp.SHOW_SQZ)
			this.txtSQZ.setText(this.fmtDistance.format(this.tour.getSQZ()));
		this.setListItems();
		super.paintComponent(g);
		this.profilepanel.setProfile(this.tour.getProfile());
		this.profilepanel.repaint();
	}

	public void onMouseClicked(MouseEvent event) {
		// Toggling the ID checkbox only repaints. The repaint reaches paintComponent, whose
		// setListItems reads the new checkbox state.
		if (event.getSource() == this.chkItemIDs)
			this.repaint();
		else if (event.getSource() == this.chkShowMap) {
			// The map and relief toggles go straight to the route panel, which is then repainted.
			this.routepanel.setShowmap(this.chkShowMap.isSelected());
			this.routepanel.repaint();
		} else if (event.getSource() == this.chkShowRelief) {
			this.routepanel.setShowrelief(this.chkShowRelief.isSelected());
			this.routepanel.repaint();
		}
	}

	// sets and gets
	public void setListItems() {
		// Refills the list from the whole tour, passing the state of the ID checkbox.
		this.listItems.setData(this.tour, this.chkItemIDs.isSelected());
	}

	/**
	 * Only the route panel is updated at once. The profile panel gets the new tour's profile on
	 * the next paintComponent.
	 */
	public void setTour(Tour readTour) {
		this.tour = readTour;
		this.routepanel.setTour(this.tour);
	}

	public String getTabTitle() {
		// Builds "<label> (<length> km, <climb> Hm)"; for example, a length of 42.37 and a climb
		// of 812 give "(42.4 km, 812 Hm)".
		StringBuffer rc = new StringBuffer(TPStrings.get("LABEL_COMPLETE_TRIP")).append(" (");
		rc.append(this.fmtDistance.format(this.tour.getLength())).append(" km");
		rc.append(", ");
		rc.append(this.fmtAltitude.format(this.tour.getTotalclimb())).append(" Hm");
		rc.append(")");
		return rc.toString();
	}

	/**
	 * Makes an icon-only button with a tooltip. It registers this panel as listener and stores the
	 * handler with its argument in menuitems, keyed by the button.
	 */
	public JButton buildButton(String iconname, UiClick uiClick, String arg, String tooltip) {
		JButton button = new JButton(TourenplanerApp.getImageIcon(iconname));
		button.addActionListener(this);
		button.setToolTipText(tooltip);
		this.menuitems.put(button, uiClick.withArg(arg));
		return button;
	}

}
