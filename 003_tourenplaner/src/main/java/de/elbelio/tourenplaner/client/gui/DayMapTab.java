/*
 * Shows one tour day as a vertical split: a map panel with map toggle buttons above, and the day's
 * elevation profile with profile export buttons below. Every button is made by buildButton, which
 * registers this tab as its listener and stores the button's handler in menuitems; actionPerformed
 * looks the handler up by event source and runs it under an hourglass cursor. As a DayListener,
 * onDayChange passes the day's mouse-over marker distance and alternative-route highlight to the
 * profile panel and repaints both panels. The map buttons flip shared UserSettings flags, while
 * the profile buttons zoom, copy or save the profile as a GIF.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.dialog.ProfileZoomDialog;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.DayListener;
import de.elbelio.tourenplaner.common.util.GIFEncoder;
import de.elbelio.tourenplaner.common.util.ImageUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import nl.loremipsum.gif.filters.NeuQuantQuantizerOP;

public class DayMapTab extends JSplitPane implements DayListener, ActionListener {

	private static final long serialVersionUID = -1L;
	/**
	 * Day read by the stage zoom, the profile dialog title and the default save file name; setDay
	 * replaces it.
	 */
	private Day day;
	private final GMMapPanel mappanel;
	private final ProfilePanel profilepanel;
	private final JButton buttonZoomMap;
	private final JButton buttonHill;
	private final JButton buttonTpTiles;
	private final JButton buttonSymbols;
	private final JButton buttonHideStage;
	private final JButton buttonSaveProfile;
	private final JButton buttonCopyProfile;
	private final JButton buttonZoomProfile;
	private final JButton buttonShowProfileLegend;
	/**
	 * Maps each button made by buildButton to its handler, keyed by the button so actionPerformed
	 * can dispatch on the event source.
	 */
	private final HashMap<JButton,UiClick.WithArg> menuitems=new HashMap<>();

	//Work around divider location setting not beeing effective until component is drawn for the first time.
	Double unconsumedDefaultDividerLocation = 0.6666666666666666;

	/**
	 * The buttons must be built before they are added to their panels; the profile panel gets its
	 * day and profile once, here.
	 */
	public DayMapTab(final Day day,final TourenplanerApp tpa) {
		super(JSplitPane.VERTICAL_SPLIT);
		this.day=day;
		//Top part
		JPanel toppanel=new JPanel();
		toppanel.setLayout(new BorderLayout());

		mappanel = new GMMapPanel.ForUi(tpa);
		mappanel.updateTileProvider(null);
		mappanel.bForceOnlyCurrentStage=true;
		toppanel.add(mappanel,BorderLayout.CENTER);

		buttonZoomMap=buildButton("view_stage2.png", this::onMapZoomToStage, TPStrings.get("BUTTON_ZOOM_MAP_STAGE"));
		buttonHill=buildButton("hill01.png", this::onMapSwitchHill, TPStrings.get("BUTTON_SWITCH_HILL"));
		buttonTpTiles=buildButton("wegenetz.png", this::onMapSwitchTPMap, TPStrings.get("BUTTON_SWITCH_TPTILES"));
		buttonSymbols=buildButton("stop_16.png", this::onMapShowSymbols, TPStrings.get("BUTTON_SWITCH_SYMBOLS"));
		buttonHideStage=buildButton("stage.png", this::onMapSwitchStageVisibility, TPStrings.get("BUTTON_SWITCH_STAGE"));
		buttonSaveProfile=buildButton("disk_blue.gif", this::onProfileSave, TPStrings.get("BUTTON_SAVE_PROFILE"));
		buttonZoomProfile=buildButton("view.png", this::onProfileZoom, TPStrings.get("BUTTON_ZOOM_PROFILE"));
		buttonCopyProfile=buildButton("copy.png", this::onProfileCopy, TPStrings.get("BUTTON_COPY_PROFILE"));		
		buttonShowProfileLegend=buildButton("profile_legend.gif", this::onProfileShowLegend, TPStrings.get("BUTTON_SHOW_PROFILELEGEND"));

		final JPanel buttonPanel=new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.Y_AXIS));
		buttonPanel.add(buttonZoomMap);
		buttonPanel.add(buttonHill);
		buttonPanel.add(buttonTpTiles);
		buttonPanel.add(buttonSymbols);
		buttonPanel.add(buttonHideStage);
		toppanel.add(buttonPanel,BorderLayout.EAST);

		setTopComponent(toppanel);
		//Bottom part
		JPanel bottompanel=new JPanel();
		bottompanel.setLayout(new BorderLayout());
		profilepanel=new ProfilePanel();
		profilepanel.setDay(day);
		profilepanel.setProfile(day.getProfile());
		profilepanel.setBorder(BorderFactory.createLineBorder(Color.black));
		// Links the profile panel to this tab's own map panel.
		profilepanel.associatedMappanel=mappanel;
		bottompanel.add(profilepanel,BorderLayout.CENTER);

		final JPanel buttonPanel2=new JPanel();
		buttonPanel2.setLayout(new BoxLayout(buttonPanel2,BoxLayout.Y_AXIS));
		buttonPanel2.add(buttonSaveProfile);
		buttonPanel2.add(buttonZoomProfile);
		buttonPanel2.add(buttonCopyProfile);
		buttonPanel2.add(buttonShowProfileLegend);
		bottompanel.add(buttonPanel2,BorderLayout.EAST);
		setBottomComponent(bottompanel);
	}

	/**
	 * After the new size is set, the pending two-thirds share held in
	 * unconsumedDefaultDividerLocation is applied; since setDividerLocation clears that field,
	 * this happens on the first setBounds only.
	 */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		//Work around divider location setting not beeing effective until drawn one time.
		if (unconsumedDefaultDividerLocation!=null)
			setDividerLocation(unconsumedDefaultDividerLocation);
	}
	
	/**
	 * Any call of this double overload, from setBounds or elsewhere, cancels the pending default,
	 * so a later resize will not move the divider back.
	 */
	@Override
	public void setDividerLocation(double proportionalLocation) {
		super.setDividerLocation(proportionalLocation);
		unconsumedDefaultDividerLocation=null;
	}

	public GMMapPanel getMappanel() {
		return mappanel;
	}
	@Override
	public void actionPerformed(ActionEvent event) {
		// Sources not made through buildButton give null and are ignored.
		final UiClick.WithArg item=menuitems.get(event.getSource());
		if (item!=null) {
			setCursor(TourenplanerApp.hourglassCursor);
			// A failing handler is only printed; finally restores the default cursor either way,
			// so the hourglass never stays.
			try {
				item.click.onClick(event,item.arg,item.getUuid());
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				setCursor(TourenplanerApp.defaultCursor); 
			}
		}
	}

	/**
	 * The handler is stored with a null argument, which actionPerformed later passes to it as
	 * param; each handler here has the (event, param, uuid) form that call uses.
	 */
	public JButton buildButton(String iconname, UiClick action, String tooltip) {
		JButton button=new JButton(TourenplanerApp.getImageIcon(iconname));
		button.addActionListener(this);
		button.setToolTipText(tooltip);
		menuitems.put(button,action.withArg(null));
		return button;
	}

	/**
	 * Only the field is replaced; nothing is repainted or reloaded here.
	 */
	public void setDay(Day day) {
		this.day=day;
	}

	@Override
	public void onDayChange(Day day) {
		Landmark mouseOverMarker = day.getMouseOverMarker();
		// -1 tells the profile panel there is no marker; otherwise the marker's distance is
		// passed.
		profilepanel.distMouseOverMarker = (mouseOverMarker==null)?-1:day.getMouseOverMarkerDistance();
		// A highlight needs an alternative and both bounding items, e.g. items at distances 12 and
		// 20 highlight 12 to 20 with the alternative profile; no alternative or a missing item
		// clears it.
		if (day.hasAlternative())
			if (day.alternativeItemBefore!=null && day.alternativeItemAfter!=null)
				profilepanel.setHighlightRegion(day.alternativeItemBefore.getDistance(), day.alternativeItemAfter.getDistance(),day.alternativeProfile);
			else 
				profilepanel.resetHighlightRegion();
		else 
			profilepanel.resetHighlightRegion();
		profilepanel.repaint();
		mappanel.repaint();
	}

	public void onMapZoomToStage(ActionEvent event, String param, String uuid) {
		// An invalid extent leaves the map view unchanged.
		Extent extent = day.getExtent();
		if (extent.isValid())
			mappanel.zoomTo(extent);
	}

	public void onMapSwitchHill(ActionEvent event, String param, String uuid) {
		// The flag lives in the UserSettings singleton, so the toggle applies wherever that
		// setting is read, not only in this tab; the repaint shows the new state.
		UserSettings.getInstance().key_VIEW_MAPSHADING.invert();
		mappanel.repaint();
	}

	public void onMapSwitchTPMap(ActionEvent event, String param, String uuid) {
		UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.invert();
		mappanel.repaint();
	}

	public void onMapShowSymbols(ActionEvent event, String param, String uuid) {
		UserSettings.getInstance().key_VIEW_SUPPRESSSYMBOLS.invert();
		mappanel.repaint();
	}

	public void onMapSwitchStageVisibility(ActionEvent event, String param, String uuid) {
		UserSettings.getInstance().key_VIEW_SUPPRESSSTAGE.invert();
		mappanel.repaint();
	}

	public void onProfileZoom(ActionEvent event, String param, String uuid)
	{
		// Same guard as copy and save: without a valid profile only a warning is shown.
		if (!profilepanel.hasValidProfile())
		{
			@SuppressWarnings("MagicConstant")
			int type=JOptionPane.WARNING_MESSAGE;
			JOptionPane.showMessageDialog(this, 
					TPStrings.get("MSG_NOVALIDPROFILE"), 
					TPStrings.get("COMMON_MSGBOX_TITLE"), 
					type,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
		else
		{		
			ProfileZoomDialog zoomdialog = new ProfileZoomDialog(TourenplanerApp.getApplicationInstance(), profilepanel.getProfile(), profilepanel,true);
			zoomdialog.setTitle(TPStrings.get("LABEL_PROFILE_OF_DAY")+day.getDayInTour());
			zoomdialog.setVisible(true);
		}		
	}

	public void onProfileCopy(ActionEvent event, String param, String uuid)
	{
		if (!profilepanel.hasValidProfile())
		{
			@SuppressWarnings("MagicConstant")
			int type=JOptionPane.WARNING_MESSAGE;
			JOptionPane.showMessageDialog(this, 
					TPStrings.get("MSG_NOVALIDPROFILE"), 
					TPStrings.get("COMMON_MSGBOX_TITLE"), 
					type,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
		else
		{				
			try
			{
				// Copy always renders at a fixed 1024 x 768, unlike save, which uses the export
				// size from the settings.
				final BufferedImage img = profilepanel.getImage(1024, 768);
				ImageUtils.setClipboard(img);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, 
						TPStrings.get("ERROR_COPY_PROFILE"), 
						TPStrings.get("COMMON_MSGBOX_TITLE"), // Message title
						JOptionPane.WARNING_MESSAGE,
						TourenplanerApp.getImageIcon("information2_48.png"));
			}		
		}		
	}
	public void onProfileShowLegend(ActionEvent event, String param, String uuid)
	{
		// Delegates to the application instance; no profile check is made here.
		TourenplanerApp.getApplicationInstance().onShowProfileLegend();
	}

	public void onProfileSave(ActionEvent event, String param, String uuid)
	{
		if (!profilepanel.hasValidProfile())
		{
			@SuppressWarnings("MagicConstant")
			int type=JOptionPane.WARNING_MESSAGE;
			JOptionPane.showMessageDialog(this, 
					TPStrings.get("MSG_NOVALIDPROFILE"), 
					TPStrings.get("COMMON_MSGBOX_TITLE"), 
					type,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
		else
		{
			// For day 3 the default name is the label text, a space and "3.gif".
			String filename = TPStrings.get("LABEL_PROFILE_OF_DAY")+" "+day.getDayInTour()+".gif";
			// The loop runs until a file is chosen and, if that file exists, replacing it is
			// confirmed.
			boolean bHabeFile=false;
			do
			{
				File filestart=new File(filename);
				JFileChooser fc = new JFileChooser();
				fc.setSelectedFile(filestart);
				// A missing tour directory is skipped, leaving the chooser at its own default
				// folder.
				File startdir = new File(UserSettings.getInstance().key_PATH_TOURENDIR.get());
				if (startdir.exists())
					fc.setCurrentDirectory(startdir);

				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);				
				fc.setFileFilter(OtherUtils.getFileFilter(".gif", "GIF "+TPStrings.get("LABEL_FILES")+" (*.gif)"));

				int state = fc.showSaveDialog(TourenplanerApp.getMainWnd());
				// Cancel or closing the chooser ends the whole save without writing anything.
				if (state!=JFileChooser.APPROVE_OPTION)
					return;

				final File file = fc.getSelectedFile();
				// Kept as the preselected file if the chooser is shown again, and used as the
				// write target.
				filename=file.getAbsolutePath();

				if (file.exists())
				{
					int rc = JOptionPane.showOptionDialog(this, TPStrings.get("QUESTION_REPLACEFILE"), 
							TPStrings.get("COMMON_MSGBOX_TITLE"), // Message title
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
							TourenplanerApp.getImageIcon("help2_48.png"), null, null);
					// JOptionPane.OK_OPTION equals YES_OPTION, so Yes passes; No or closing the
					// dialog loops back to the chooser, which opens on the file just picked.
					if (!(rc == JOptionPane.OK_OPTION))
						continue;
				}
				bHabeFile=true;
			}
			while (!bHabeFile);

			try
			{				
				// The export size comes from user settings, cast from long to int.
				BufferedImage img = profilepanel.getImageNew((int)UserSettings.getInstance().key_PROFILE_EXPORTSIZE_WIDTH.getLong(), (int)UserSettings.getInstance().key_PROFILE_EXPORTSIZE_HEIGHT.getLong());
				// Source and destination are the same image, so colors are reduced in place before
				// encoding, as a GIF holds at most 256 colors.
				new NeuQuantQuantizerOP().filter(img, img);
				GIFEncoder encode = new GIFEncoder(img);//convert image into GIF format

				// The stream is closed on every path, also when Write throws.
				try (OutputStream output = new BufferedOutputStream(new FileOutputStream(filename))) {
					encode.Write(output);
				}

			} catch (Exception e) {
				// Any failure in rendering, quantizing, encoding or writing ends here; it is
				// printed and reported to the user with a warning.
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, 
						TPStrings.get("ERROR_SAVE_PROFILE"), 
						TPStrings.get("COMMON_MSGBOX_TITLE"), // Message title
						JOptionPane.WARNING_MESSAGE,
						TourenplanerApp.getImageIcon("information2_48.png"));
			}
		}		
	}


}
