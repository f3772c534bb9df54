package es.gob.torlelor.cert.certrequest.ui;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.security.auth.callback.PasswordCallback;

import java.awt.GridLayout;

/** <code>PasswordCallback</code> que pide la contrase&ntilde;a al usuario en un di&aacute;logo. */
public class UIPasswordCallback extends PasswordCallback {

	private static final long serialVersionUID = -3307545651391442532L;

	/** Crea el <i>callback</i>.
	 * @param prompt Texto que se muestra al usuario. */
	public UIPasswordCallback(final String prompt) {
		super(prompt, false);
	}

	/** Pide la contrase&ntilde;a.
	 * @return Contrase&ntilde;a introducida.
	 * @throws AOCancelledOperationException Si el usuario cancela el di&aacute;logo. */
	@Override
	public char[] getPassword() {
		return AOUIFactory.onEdt(() -> {
			final JPasswordField field = new JPasswordField(20);
			final JPanel panel = new JPanel(new GridLayout(0, 1));
			panel.add(new JLabel(getPrompt()));
			panel.add(field);
			if (JOptionPane.showConfirmDialog(null, panel, getPrompt(), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
				throw new AOCancelledOperationException("Se cancelo la introduccion de la contrasena"); //$NON-NLS-1$
			}
			return field.getPassword();
		});
	}
}
