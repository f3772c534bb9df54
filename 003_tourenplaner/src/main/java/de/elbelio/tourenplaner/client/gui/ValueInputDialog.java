package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.FlowLayout;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog asking for one value. After it closed, pressedOK tells whether OK was pressed and
 * val holds the entered text.
 */
public class ValueInputDialog extends JDialog {

	private static final long serialVersionUID = -1L;

	/** kind of input: a text */
	public static final int TYPE_TEXT = 1;
	/** kind of input: a number */
	public static final int TYPE_NUMBER = 2;

	public boolean pressedOK = false;
	public String val;

	private final JTextField txtValue = new JTextField(15);

	/**
	 * @param headerKey Strings key of the title
	 * @param labelKey Strings key of the label before the field
	 * @param unit unit shown behind the field, or null
	 * @param type TYPE_TEXT or TYPE_NUMBER
	 * @param initial value shown at first
	 */
	public ValueInputDialog(JFrame owner, String headerKey, String labelKey, String unit, int type, String initial) {
		super(owner, TPStrings.get(headerKey), true);
		this.val = initial;
		txtValue.setText(initial == null ? "" : initial);
		if (type == TYPE_NUMBER)
			txtValue.setHorizontalAlignment(JTextField.RIGHT);

		JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT));
		center.add(new JLabel(TPStrings.get(labelKey) + ":"));
		center.add(txtValue);
		if (unit != null && unit.length() > 0)
			center.add(new JLabel(unit));

		JButton btnOK = DialogParts.button("BUTTON_OK", e -> {
			val = txtValue.getText();
			pressedOK = true;
			dispose();
		});
		JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

		DialogParts.layout(this, center, btnOK, btnCancel);
		pack();
		setLocationRelativeTo(owner);
		txtValue.selectAll();
	}

	public ValueInputDialog(JFrame owner, String headerKey, String labelKey, String unit, int type, double initial) {
		this(owner, headerKey, labelKey, unit, type, new DecimalFormat("0.###", DecimalFormatSymbols.getInstance()).format(initial));
	}
}
