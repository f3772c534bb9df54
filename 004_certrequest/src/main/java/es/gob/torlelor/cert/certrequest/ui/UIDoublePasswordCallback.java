package es.gob.torlelor.cert.certrequest.ui;

import java.awt.GridLayout;
import java.util.Arrays;

import javax.security.auth.callback.PasswordCallback;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/** <code>PasswordCallback</code> que pide dos veces una contrase&ntilde;a nueva y comprueba que coincidan. */
public final class UIDoublePasswordCallback extends PasswordCallback {

	private static final long serialVersionUID = 3527358219566573834L;

	private final String confirmPrompt;
	private final String title;
	private final String mismatchMessage;

	/** Crea el <i>callback</i>.
	 * @param prompt Texto para la contrase&ntilde;a.
	 * @param confirmPrompt Texto para la repetici&oacute;n.
	 * @param title T&iacute;tulo del di&aacute;logo.
	 * @param mismatchMessage Mensaje cuando no coinciden. */
	public UIDoublePasswordCallback(final String prompt, final String confirmPrompt, final String title, final String mismatchMessage) {
		super(prompt, false);
		this.confirmPrompt = confirmPrompt;
		this.title = title;
		this.mismatchMessage = mismatchMessage;
	}

	/** Pide la contrase&ntilde;a dos veces, repitiendo hasta que coincidan.
	 * @return Contrase&ntilde;a introducida.
	 * @throws AOCancelledOperationException Si el usuario cancela el di&aacute;logo. */
	@Override
	public char[] getPassword() {
		return AOUIFactory.onEdt(() -> {
			for (;;) {
				final JPasswordField pwd = new JPasswordField(20);
				final JPasswordField pwd2 = new JPasswordField(20);
				final JPanel panel = new JPanel(new GridLayout(0, 1));
				panel.add(new JLabel(getPrompt()));
				panel.add(pwd);
				panel.add(new JLabel(this.confirmPrompt));
				panel.add(pwd2);
				if (JOptionPane.showConfirmDialog(null, panel, this.title, JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
					throw new AOCancelledOperationException("Se cancelo la introduccion de la contrasena"); //$NON-NLS-1$
				}
				if (Arrays.equals(pwd.getPassword(), pwd2.getPassword())) {
					return pwd.getPassword();
				}
				JOptionPane.showMessageDialog(null, this.mismatchMessage, this.title, JOptionPane.WARNING_MESSAGE);
			}
		});
	}
}
