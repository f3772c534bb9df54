package es.gob.torlelor.cert.certrequest.ui;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/** Di&aacute;logos de la aplicaci&oacute;n (Swing). */
public final class AOUIFactory {

	private AOUIFactory() {
		// No instanciable
	}

	/** Ejecuta en el hilo de eventos de Swing (esperando a que termine) el c&oacute;digo que crea y
	 * muestra un di&aacute;logo, y devuelve su resultado o relanza su excepci&oacute;n.
	 * @param dialog C&oacute;digo del di&aacute;logo.
	 * @return Resultado del di&aacute;logo. */
	static <T> T onEdt(final Callable<T> dialog) {
		if (SwingUtilities.isEventDispatchThread()) {
			try {
				return dialog.call();
			}
			catch (final RuntimeException e) {
				throw e;
			}
			catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		}
		final FutureTask<T> task = new FutureTask<>(dialog);
		try {
			SwingUtilities.invokeAndWait(task);
			return task.get();
		}
		catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new AOCancelledOperationException("Interrumpido el dialogo"); //$NON-NLS-1$
		}
		catch (final InvocationTargetException | ExecutionException e) {
			if (e.getCause() instanceof final RuntimeException re) {
				throw re;
			}
			throw new IllegalStateException(e.getCause());
		}
	}

	private static Component asComponent(final Object parent) {
		return parent instanceof Component ? (Component) parent : null;
	}

	/** Muestra un di&aacute;logo de confirmaci&oacute;n.
	 * @return Opci&oacute;n elegida (constantes de {@link JOptionPane}). */
	public static int showConfirmDialog(final Object parent, final Object message, final String title,
			final int optionType, final int messageType) {
		return onEdt(() -> Integer.valueOf(JOptionPane.showConfirmDialog(asComponent(parent), message, title, optionType, messageType))).intValue();
	}

	/** Muestra un mensaje de error. */
	public static void showErrorMessage(final Object parent, final Object message, final String title, final int messageType) {
		showMessageDialog(parent, message, title, messageType);
	}

	/** Muestra un mensaje. */
	public static void showMessageDialog(final Object parent, final Object message, final String title, final int messageType) {
		onEdt(() -> {
			JOptionPane.showMessageDialog(asComponent(parent), message, title, messageType);
			return null;
		});
	}

	/** Pide al usuario un fichero y guarda en &eacute;l los datos.
	 * @param data Datos a guardar.
	 * @param title T&iacute;tulo del di&aacute;logo.
	 * @param currentDir Directorio inicial ({@code null} para el del usuario).
	 * @param selectedFileName Nombre propuesto.
	 * @param filters Filtros de fichero.
	 * @return Fichero guardado.
	 * @throws IOException Si no se pueden guardar los datos.
	 * @throws AOCancelledOperationException Si el usuario cancela el di&aacute;logo. */
	public static File getSaveDataToFile(final byte[] data, final String title, final String currentDir,
			final String selectedFileName, final List<? extends FileFilter> filters) throws IOException {
		final File file = onEdt(() -> {
			final JFileChooser fc = new JFileChooser(currentDir);
			fc.setDialogTitle(title);
			if (filters != null && !filters.isEmpty()) {
				for (final FileFilter f : filters) {
					fc.addChoosableFileFilter(f);
				}
				fc.setFileFilter(filters.get(0));
			}
			if (selectedFileName != null) {
				fc.setSelectedFile(new File(fc.getCurrentDirectory(), selectedFileName));
			}
			if (fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null) {
				throw new AOCancelledOperationException("Se cancelo el guardado de datos"); //$NON-NLS-1$
			}
			return fc.getSelectedFile();
		});
		Files.write(file.toPath(), data);
		return file;
	}
}
