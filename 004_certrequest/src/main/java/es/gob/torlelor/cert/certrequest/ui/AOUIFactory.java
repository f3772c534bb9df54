package es.gob.torlelor.cert.certrequest.ui;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/** Di&aacute;logos de la aplicaci&oacute;n (Swing). */
public final class AOUIFactory {

	private AOUIFactory() {
		// No instanciable
	}

	private static Component asComponent(final Object parent) {
		return parent instanceof Component ? (Component) parent : null;
	}

	/** Muestra un di&aacute;logo de confirmaci&oacute;n.
	 * @return Opci&oacute;n elegida (constantes de {@link JOptionPane}). */
	public static int showConfirmDialog(final Object parent, final Object message, final String title,
			final int optionType, final int messageType) {
		return JOptionPane.showConfirmDialog(asComponent(parent), message, title, optionType, messageType);
	}

	/** Muestra un mensaje de error. */
	public static void showErrorMessage(final Object parent, final Object message, final String title, final int messageType) {
		JOptionPane.showMessageDialog(asComponent(parent), message, title, messageType);
	}

	/** Muestra un mensaje. */
	public static void showMessageDialog(final Object parent, final Object message, final String title, final int messageType) {
		JOptionPane.showMessageDialog(asComponent(parent), message, title, messageType);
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
		final File file = fc.getSelectedFile();
		Files.write(file.toPath(), data);
		return file;
	}
}
