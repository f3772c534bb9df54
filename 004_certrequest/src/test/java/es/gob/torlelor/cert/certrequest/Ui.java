package es.gob.torlelor.cert.certrequest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/** Plays the user: waits for each expected dialog in turn (by title) and answers it. */
final class Ui extends Thread {

	record Step(String title, Consumer<Dialog> action) { }

	private final Step[] steps;
	private volatile String failure;

	private Ui(final Step[] steps) {
		this.steps = steps;
		setDaemon(true);
	}

	static Ui play(final Step... steps) {
		final Ui ui = new Ui(steps);
		ui.start();
		return ui;
	}

	/** Waits for the script to finish; returns null or what went wrong. */
	String finish() throws InterruptedException {
		join(60000);
		return isAlive() ? "dialogs still expected" : this.failure;
	}

	@Override
	public void run() {
		for (final Step s : this.steps) {
			final Dialog d = waitFor(s.title());
			if (d == null) {
				this.failure = "no dialog '" + s.title() + "'";
				return;
			}
			try {
				SwingUtilities.invokeAndWait(() -> s.action().accept(d));
				while (d.isShowing()) {
					Thread.sleep(50);
				}
			}
			catch (final Exception e) {
				this.failure = s.title() + ": " + e;
				return;
			}
		}
	}

	private static Dialog waitFor(final String title) {
		for (int i = 0; i < 600; i++) {
			for (final Window w : Window.getWindows()) {
				if (w instanceof final Dialog d && d.isShowing() && d.getTitle() != null && d.getTitle().contains(title)) {
					return d;
				}
			}
			try {
				Thread.sleep(100);
			}
			catch (final InterruptedException e) {
				return null;
			}
		}
		return null;
	}

	private static <T> List<T> find(final Component c, final Class<T> type, final List<T> out) {
		if (type.isInstance(c)) {
			out.add(type.cast(c));
		}
		if (c instanceof final Container ct) {
			for (final Component child : ct.getComponents()) {
				find(child, type, out);
			}
		}
		return out;
	}

	/** Types the password in every field of the dialog and presses OK. */
	static Step password(final String title, final String pwd) {
		return new Step(title, d -> {
			for (final JPasswordField f : find(d, JPasswordField.class, new ArrayList<>())) {
				f.setText(pwd);
			}
			answer(d, JOptionPane.OK_OPTION);
		});
	}

	/** Presses the button of the given option (JOptionPane.YES_OPTION, OK_OPTION, CANCEL_OPTION...). */
	static Step press(final String title, final int option) {
		return new Step(title, d -> answer(d, option));
	}

	/** Chooses the file in a file chooser. */
	static Step file(final String title, final File f) {
		return new Step(title, d -> {
			final JFileChooser fc = find(d, JFileChooser.class, new ArrayList<>()).get(0);
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	private static void answer(final Dialog d, final int option) {
		find(d, JOptionPane.class, new ArrayList<>()).get(0).setValue(Integer.valueOf(option));
	}
}
