/*
 * Collects the name and start time of a GPS export and, when showSettings is set, the speed and
 * track-point reduction, which OK writes straight into the user settings. cal and txtBezeichnung
 * are public so the caller can read them once the dialog is closed. Cancel only disposes, leaving
 * isCancelled true and cal at the moment of construction.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

/**
 * Options of a GPS export: the name of the track (txtBezeichnung), its start time (cal) and,
 * with showSettings, the speed and the reduction of track points (stored in the user settings on
 * OK). isCancelled is true unless OK was pressed.
 */
public class GPSExportDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public boolean isCancelled = true;
	/**
	 * Holds the construction time until OK replaces it with the spinner value.
	 */
	public GregorianCalendar cal = new GregorianCalendar();
	public final JTextField txtBezeichnung = new JTextField(25);

	public GPSExportDialog(JFrame owner, String tourname, boolean showSettings) {
		super(owner);
		final UserSettings settings = UserSettings.getInstance();
		txtBezeichnung.setText(tourname == null ? "" : tourname);

		// start today at 8:00
		GregorianCalendar start = new GregorianCalendar();
		start.set(Calendar.HOUR_OF_DAY, 8);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// The spinner has no lower or upper bound and steps by one minute.
		final JSpinner spinStart = new JSpinner(new SpinnerDateModel(start.getTime(), null, null, Calendar.MINUTE));
		spinStart.setEditor(new JSpinner.DateEditor(spinStart, "dd.MM.yyyy HH:mm"));

		// The stored speed is clamped to 1..100 because SpinnerNumberModel throws
		// IllegalArgumentException when its start value lies outside its bounds. A stored 250, for
		// example, starts at 100.
		final JSpinner spinSpeed = new JSpinner(new SpinnerNumberModel(
				(int) Math.max(1, Math.min(100, settings.key_GPS_EXPORT_SPEED.getLong())), 1, 100, 1));
		final JCheckBox chkReduce = new JCheckBox(TPStrings.get("DLG_GPSEXPORT_REDUCE"), settings.key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean());
		long count = settings.key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
		// A stored count below 10 falls back to 500, and one above 100000 is cut to 100000,
		// keeping the start value inside the model's range.
		final JSpinner spinCount = new JSpinner(new SpinnerNumberModel((int) (count < 10 ? 500 : Math.min(count, 100000)), 10, 100000, 10));

		JPanel fields = DialogParts.form();
		fields.add(new JLabel(TPStrings.get("DLG_GPSEXPORT_NAME") + ":"));
		fields.add(txtBezeichnung);
		fields.add(new JLabel(TPStrings.get("DLG_GPSEXPORT_START") + ":"));
		fields.add(spinStart);
		if (showSettings) {
			fields.add(new JLabel(TPStrings.get("DLG_GPSEXPORT_SPEED") + " (km/h):"));
			fields.add(spinSpeed);
			fields.add(chkReduce);
			fields.add(spinCount);
		}

		JButton btnOK = DialogParts.button("BUTTON_OK", e -> {
			cal = new GregorianCalendar();
			cal.setTime((Date) spinStart.getValue());
			// Without showSettings the hidden controls are not read, and the settings stay as they
			// were.
			if (showSettings) {
				settings.key_GPS_EXPORT_SPEED.set(((Number) spinSpeed.getValue()).longValue());
				settings.key_GPS_EXPORT_REDUCEWAYPOINTS.set(chkReduce.isSelected());
				settings.key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.set(((Number) spinCount.getValue()).longValue());
			}
			isCancelled = false;
			dispose();
		});
		JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

		DialogParts.layout(this, fields, btnOK, btnCancel);
		setLocationRelativeTo(owner);
	}
}
