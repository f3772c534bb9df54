package es.gob.torlelor.cert.certrequest.ui;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/** Di&aacute;logo modal de espera; <code>setVisible(true)</code> bloquea hasta que se llama a <code>dispose()</code>. */
public final class CommonWaitDialog extends JDialog {

	private static final long serialVersionUID = -2263829426138566738L;

	private volatile boolean closed = false;

	/** Crea el di&aacute;logo.
	 * @param title T&iacute;tulo.
	 * @param message Mensaje. */
	public CommonWaitDialog(final String title, final String message) {
		super((java.awt.Frame) null, title, true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		final JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		panel.add(new JLabel(message), BorderLayout.CENTER);
		final JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		panel.add(bar, BorderLayout.SOUTH);
		setContentPane(panel);
		pack();
		setLocationRelativeTo(null);
		// Si el trabajo termino antes de que el dialogo llegase a mostrarse, se cierra al abrirse
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(final WindowEvent e) {
				if (CommonWaitDialog.this.closed) {
					CommonWaitDialog.super.dispose();
				}
			}
		});
	}

	@Override
	public void setVisible(final boolean b) {
		if (b && this.closed) {
			return;
		}
		super.setVisible(b);
	}

	@Override
	public void dispose() {
		this.closed = true;
		super.dispose();
	}
}
