package es.gob.torlelor.cert.certrequest.ui;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.security.auth.callback.PasswordCallback;

import java.awt.Dialog;
import java.awt.GridLayout;
import java.util.concurrent.CompletableFuture;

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
		final JPasswordField field = new JPasswordField(20);
		final JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(new JLabel(getPrompt()));
		panel.add(field);
		final JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		// The caller waits for the answer, not for the dialog's modal loop to end: a modal dialog
		// opened meanwhile (the wait dialog of the card key generation) nests its loop in this one,
		// which then returns only after that dialog closes. Toolkit-modal, so that such an
		// application-modal dialog opened after it does not block it either.
		final CompletableFuture<Object> answer = new CompletableFuture<>();
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
			if (e.getNewValue() != JOptionPane.UNINITIALIZED_VALUE) {
				answer.complete(e.getNewValue());
			}
		});
		final Runnable show = () -> {
			final JDialog dialog = pane.createDialog(getPrompt());
			dialog.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
			dialog.setVisible(true);
			dialog.dispose();
			answer.complete(pane.getValue());
		};
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		}
		else {
			SwingUtilities.invokeLater(show);
		}
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(answer.join())) {
			throw new AOCancelledOperationException("Se cancelo la introduccion de la contrasena"); //$NON-NLS-1$
		}
		return field.getPassword();
	}
}
