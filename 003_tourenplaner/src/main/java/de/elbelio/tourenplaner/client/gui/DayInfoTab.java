/*
 * Panel showing one day's statistics, with its title and description editable. The values are
 * pulled from the day in paintComponent on every paint, since onDayChange does nothing. Edits flow
 * back through listeners: the title when the input verifier runs (also updating the day panel's
 * title through tpa), and the description on focus loss. The shown* fields remember what was last
 * copied into the text fields, so a repaint does not overwrite the user's typing.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.DayListener;
import de.elbelio.tourenplaner.common.util.FormatUtils;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class DayInfoTab extends JPanel implements DayListener {
	private static final long serialVersionUID = -1;
	private final TourenplanerApp tpa;
	/**
	 * Replaceable through setDay; the listeners read this field when they fire, so they write to
	 * whichever day is set at that moment.
	 */
	private Day day;
	/**
	 * Day whose title and description were last copied into the text fields; null until the first
	 * paint.
	 */
	private Day shownDay;
	private String shownTitle;
	private String shownDescription;

	private final JLabel lblTotalLength=new JLabel(TPStrings.get("LABEL_TOTAL_LENGTH")+":");
	private final JLabel lblMaxHeight=new JLabel(TPStrings.get("LABEL_MAX_ALTITUDE")+":");
	private final JLabel lblMinHeight=new JLabel(TPStrings.get("LABEL_MIN_ALTITUDE")+":");
	private final JLabel lblTotalClimb=new JLabel(TPStrings.get("LABEL_CLIMB")+":");
	private final JLabel lblMaxGradient=new JLabel(TPStrings.get("LABEL_MAXGRADIENT")+":");
	private final JLabel lblMinGradient=new JLabel(TPStrings.get("LABEL_MINGRADIENT")+":");
	private final JLabel lblSQZ=new JLabel(TPStrings.get("LABEL_SQZ")+":");
	private final JLabel lblRidetime=new JLabel(TPStrings.get("LABEL_RIDETIME")+":");
	private final JLabel lblAvgSpeed=new JLabel(TPStrings.get("LABEL_AVGSPEED")+":");

	private final JLabel txtTotalLength=new JLabel();
	private final JLabel txtMaxHeight=new JLabel();
	private final JLabel txtMinHeight=new JLabel();
	private final JLabel txtTotalClimb=new JLabel();
	private final JLabel txtMaxGradient=new JLabel();
	private final JLabel txtMinGradient=new JLabel();
	private final JLabel txtSQZ=new JLabel();
	private final JLabel txtRidetime=new JLabel();
	private final JLabel txtAvgSpeed=new JLabel();

	private final JLabel lblBeschreibung=new JLabel(TPStrings.get("LABEL_DESCRIPTION")+":");
	/**
	 * Focus loss writes the whole text back to the day, so a description is saved without any
	 * explicit confirm step.
	 */
	public final JTextArea txtBeschreibung = new JTextArea() {
		private static final long serialVersionUID = -1;
		{
			addFocusListener(new FocusListener() {
				@Override
				public void focusLost(final FocusEvent event) {
					day.setDescription(txtBeschreibung.getText());
				}
				@Override
				public void focusGained(final FocusEvent event) {}
			});
		}
	};

	private final JLabel lblName=new JLabel(TPStrings.get("LABEL_TITLE")+":");
	public final JTextField txtName = new JTextField() {
		{
			setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent input) {
					// Always returns true so focus is never held; the verify call itself serves as
					// the commit point for the title.
					day.setTitle(txtName.getText());
					tpa.updateDaypanelTitle(day);
					return true;
				}
			});

			setToolTipText(TPStrings.get("LABEL_TITLE_TOOLTIP"));
		}
	};
	private static final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
	private static final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");
	
	public DayInfoTab(final TourenplanerApp tpa,final Day day) {

		
		final JPanel obererTeil=new JPanel();
		obererTeil.setLayout(new BoxLayout(obererTeil,BoxLayout.Y_AXIS));

		// Eight label/value pairs fill 4 rows of 4 columns, plus one row of blanks, giving 5 rows;
		// with SQZ a row holding one pair and two blanks makes 6 (24 cells).
		int numberrows=5;
		if (TourenplanerApp.SHOW_SQZ) numberrows++;
		final JPanel kopfzeile=new JPanel(new GridLayout(numberrows,4,10,10));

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
		kopfzeile.add(lblRidetime);
		kopfzeile.add(txtRidetime);
		kopfzeile.add(lblAvgSpeed);
		kopfzeile.add(txtAvgSpeed);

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

		final JPanel titelzeile=new JPanel(new GridLayout(3,1,10,10));
		final Border margin2 = new EmptyBorder(5,0,0,0);
		titelzeile.setBorder(margin2);
		titelzeile.add(lblName);
		titelzeile.add(txtName);
		titelzeile.add(lblBeschreibung);
		
		txtBeschreibung.setLineWrap(true);
		final JScrollPane scrollPane = new JScrollPane(txtBeschreibung);

		obererTeil.add(kopfzeile);
		obererTeil.add(titelzeile);
	

		// tpa and day are assigned after the components are built; the listeners only read them
		// when events fire, which happens after construction.
		this.tpa=tpa;
		this.day=day;

		setLayout(new BorderLayout());
		add(obererTeil, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * No repaint is triggered here; at the next paint shownDay differs, so the title and
	 * description fields are replaced with the new day's values.
	 */
	public void setDay(final Day day) {
		this.day=day;
	}
	
	@Override
	public void paintComponent(final Graphics g) {
		// Fields are set during painting, so they always show the current day's values. Name and
		// description are only set here when the day or its stored value has changed.
		txtTotalLength.setText(fmtDistance.format(day.getLength())+" km");
		txtMaxHeight.setText(fmtAltitude.format(day.getMaxAltitude())+" m");
		txtMinHeight.setText(fmtAltitude.format(day.getMinAltitude())+" m");
		txtTotalClimb.setText(fmtAltitude.format(day.getTotalclimb())+" Hm");

		super.paintComponent(g);
		txtMaxGradient.setText(fmtDistance.format(day.getMaxGradient())+" %");
		txtMinGradient.setText(fmtDistance.format(day.getMinGradient())+" %");

		txtRidetime.setText(FormatUtils.formatTime(day.getRideTime(),false)+" h");
		txtAvgSpeed.setText(fmtDistance.format(day.getAvgSpeed())+ " km/h");
		if (TourenplanerApp.SHOW_SQZ) txtSQZ.setText(fmtDistance.format(day.getSQZ()));

		// For example, while the user types in txtName on the same day with an unchanged stored
		// title, the field is left alone; after a day switch both fields are overwritten even if
		// the texts are equal.
		if (day!=shownDay || !Objects.equals(day.getTitle(),shownTitle)) {
			shownTitle=day.getTitle();
			txtName.setText(shownTitle);
		}
		if (day!=shownDay || !Objects.equals(day.getDescription(),shownDescription)) {
			shownDescription=day.getDescription();
			txtBeschreibung.setText(shownDescription);
		}
		shownDay=day;
	}

	@Override
	public void onDayChange(final Day day) {
	}

	/**
	 * Sets only the field, not the day; the text reaches the day when the verifier runs, and paint
	 * keeps it as long as the day's stored title is unchanged.
	 */
	public void setTxtName(final String name) {
		txtName.setText(name);
	}

	/**
	 * Sets only the text area; the day gets the text when the area loses focus.
	 */
	public void setTxtDescription(final String description) {
		txtBeschreibung.setText(description);
	}
	
	public String getTxtName() {
		return txtName.getText();
	}

	public String getTxtDescription() {
		return txtBeschreibung.getText();
	}
}
