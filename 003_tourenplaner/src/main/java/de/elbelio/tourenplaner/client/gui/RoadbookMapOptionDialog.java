package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.layer.MapPanelLayer;
import de.elbelio.tourenplaner.client.gui.layer.PrintSectionsLayer;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Options of the roadbook map export of a day (or the whole tour): into how many parts the route
 * is split (evenly, or by the given part lengths in km), the image size and the page orientation
 * (0 automatic per part, 1 portrait, 2 landscape). The parts are outlined on the tile map while
 * the dialog is open. The image size starts as the printable part of a landscape page (user
 * settings pixelcalc.*: page format or page size in mm, margins in mm, resolution in dpi), the
 * count as splitmappng.splitcount. OK stores the options in the day (or tour) as its split settings
 * ("count;width;height;orientation;length length ...") and keeps the values in the public fields;
 * cancelled stays true otherwise.
 */
public class RoadbookMapOptionDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public boolean cancelled = true;
	public int countSplits = 4;
	public double[] splitLengths = null;
	public int iWidth = 1200;
	public int iHeight = 850;
	public int pageorientation = 0;

	private final Day day;
	private final Tour tour;
	private final JSpinner spinCount = new JSpinner(new SpinnerNumberModel(4, 2, 50, 1));
	private final JTextField txtLengths = new JTextField(20);
	private final JSpinner spinWidth = new JSpinner(new SpinnerNumberModel(1200, 100, 10000, 10));
	private final JSpinner spinHeight = new JSpinner(new SpinnerNumberModel(850, 100, 10000, 10));
	private final JRadioButton[] radioOrientation = { new JRadioButton(TPStrings.get("DLG_ROADBOOK_ORIENTATION_AUTO")),
			new JRadioButton(TPStrings.get("DLG_ROADBOOK_ORIENTATION_PORTRAIT")),
			new JRadioButton(TPStrings.get("DLG_ROADBOOK_ORIENTATION_LANDSCAPE")) };

	public RoadbookMapOptionDialog(JFrame owner, Day day, Tour tour) {
		super(owner, true);
		this.day = day;
		this.tour = tour;
		UserSettings settings = UserSettings.getInstance();
		countSplits = (int) Math.max(2, Math.min(50, settings.key_SPLIT_MAPPNG_SPLITCOUNT.getLong()));
		int[] page = pagePixels(settings);
		iWidth = page[0];
		iHeight = page[1];
		spinCount.setValue(countSplits);
		spinWidth.setValue(iWidth);
		spinHeight.setValue(iHeight);

		JPanel fields = DialogParts.form();
		fields.add(new JLabel(TPStrings.get("DLG_ROADBOOK_COUNT") + ":"));
		fields.add(spinCount);
		fields.add(new JLabel(TPStrings.get("DLG_ROADBOOK_LENGTHS") + ":"));
		fields.add(txtLengths);
		fields.add(new JLabel(TPStrings.get("LABEL_WIDTH") + " (px):"));
		fields.add(spinWidth);
		fields.add(new JLabel(TPStrings.get("LABEL_HEIGHT") + " (px):"));
		fields.add(spinHeight);
		ButtonGroup group = new ButtonGroup();
		JPanel orientation = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (JRadioButton radio : radioOrientation) {
			group.add(radio);
			orientation.add(radio);
		}
		radioOrientation[0].setSelected(true);
		fields.add(new JLabel(TPStrings.get("DLG_ROADBOOK_ORIENTATION") + ":"));
		fields.add(orientation);

		JButton btnPreview = DialogParts.button("BUTTON_PREVIEW", e -> {
			if (readInputs())
				showPreview(true);
		});
		JButton btnOK = DialogParts.button("BUTTON_OK", e -> {
			if (!readInputs())
				return;
			String splitSettings = getSplitSettings();
			if (this.day != null)
				this.day.setSplitSettings(splitSettings);
			else if (this.tour != null)
				this.tour.setSplitSettings(splitSettings);
			UserSettings.getInstance().key_SPLIT_MAPPNG_SPLITCOUNT.set(countSplits);
			cancelled = false;
			dispose();
		});
		JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				showPreview(false);
			}
		});

		DialogParts.layout(this, fields, btnOK, btnPreview, btnCancel);
	}

	/**
	 * Pixels of the printable part of a landscape page: page size (pixelcalc.pagesizex/y in mm, or
	 * the page format A3/A4/A5/Letter) less the margins (pixelcalc.marginx/y in mm, each side) at
	 * pixelcalc.resolution dpi.
	 */
	static int[] pagePixels(UserSettings settings) {
		double[] mm;
		switch (settings.key_PIXELCALC_PAGEFORMAT.get() == null ? "" : settings.key_PIXELCALC_PAGEFORMAT.get().trim().toUpperCase()) {
		case "A3":
			mm = new double[] { 420, 297 };
			break;
		case "A5":
			mm = new double[] { 210, 148 };
			break;
		case "LETTER":
			mm = new double[] { 279.4, 215.9 };
			break;
		default:
			mm = new double[] { 297, 210 };
			break;
		}
		mm[0] = number(settings.key_PIXELCALC_PAGESIZEX.get(), mm[0]) - 2 * number(settings.key_PIXELCALC_MARGINX.get(), 0);
		mm[1] = number(settings.key_PIXELCALC_PAGESIZEY.get(), mm[1]) - 2 * number(settings.key_PIXELCALC_MARGINY.get(), 0);
		double dpi = number(settings.key_PIXELCALC_RESOLUTION.get(), 150);
		int w = (int) Math.round(Math.max(mm[0], mm[1]) / 25.4 * dpi);
		int h = (int) Math.round(Math.min(mm[0], mm[1]) / 25.4 * dpi);
		return new int[] { Math.max(100, Math.min(10000, w)), Math.max(100, Math.min(10000, h)) };
	}

	private static double number(String text, double def) {
		if (text == null || text.trim().isEmpty())
			return def;
		try {
			return Double.parseDouble(text.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** takes over stored split settings (see the class comment); unreadable settings are ignored */
	public void initFromDaySplitSettings(String settings) {
		if (settings == null || settings.trim().isEmpty() || "null".equals(settings.trim()))
			return;
		try {
			String[] parts = settings.trim().split(";", -1);
			int count = Integer.parseInt(parts[0].trim());
			int width = Integer.parseInt(parts[1].trim());
			int height = Integer.parseInt(parts[2].trim());
			int orientation = Integer.parseInt(parts[3].trim());
			double[] lengths = parts.length > 4 ? parseLengths(parts[4]) : null;
			countSplits = count;
			iWidth = width;
			iHeight = height;
			pageorientation = orientation;
			splitLengths = lengths;
		} catch (RuntimeException e) {
			return;
		}
		spinCount.setValue(Math.max(2, countSplits));
		spinWidth.setValue(iWidth);
		spinHeight.setValue(iHeight);
		if (pageorientation >= 0 && pageorientation < radioOrientation.length)
			radioOrientation[pageorientation].setSelected(true);
		txtLengths.setText(splitLengths == null ? "" : formatLengths(splitLengths));
	}

	/** the current values as split settings text */
	public String getSplitSettings() {
		return countSplits + ";" + iWidth + ";" + iHeight + ";" + pageorientation + ";" + (splitLengths == null ? "" : formatLengths(splitLengths));
	}

	private static String formatLengths(double[] lengths) {
		List<String> list = new ArrayList<>();
		for (double l : lengths)
			list.add(Double.toString(l));
		return String.join(" ", list);
	}

	/** part lengths in km, separated by blanks or ';' (decimal point or comma); empty gives null (even parts) */
	static double[] parseLengths(String text) {
		String trimmed = text.trim();
		if (trimmed.isEmpty())
			return null;
		String[] parts = trimmed.split("[\\s;]+");
		List<Double> values = new ArrayList<>();
		for (String p : parts) {
			if (!p.trim().isEmpty())
				values.add(Double.parseDouble(p.trim().replace(',', '.')));
		}
		if (values.isEmpty())
			return null;
		double[] rc = new double[values.size()];
		for (int i = 0; i < rc.length; i++)
			rc[i] = values.get(i);
		return rc;
	}

	private boolean readInputs() {
		double[] lengths;
		try {
			lengths = parseLengths(txtLengths.getText());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_NUMBER_INVALID"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE);
			return false;
		}
		splitLengths = lengths != null && lengths.length >= 2 ? lengths : null;
		countSplits = splitLengths != null ? splitLengths.length : ((Number) spinCount.getValue()).intValue();
		iWidth = ((Number) spinWidth.getValue()).intValue();
		iHeight = ((Number) spinHeight.getValue()).intValue();
		for (int i = 0; i < radioOrientation.length; i++) {
			if (radioOrientation[i].isSelected())
				pageorientation = i;
		}
		return true;
	}

	/** outlines the parts on the tile map, or removes the outline */
	private void showPreview(boolean show) {
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		GMMapPanel panel = tpa == null ? null : tpa.getGMMappanel();
		if (panel == null)
			return;
		MapPanelLayer layer = panel.getLayer("PRINTSECTION");
		if (!(layer instanceof PrintSectionsLayer))
			return;
		if (show)
			((PrintSectionsLayer) layer).setData(tour, day, countSplits, iWidth, iHeight, splitLengths, pageorientation);
		layer.setActive(show);
		panel.repaint();
	}

	public void center() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
	}
}
