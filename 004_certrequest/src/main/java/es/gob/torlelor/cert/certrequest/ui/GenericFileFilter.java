/*
 * Accepts directories and files whose name ends in a dot plus one of the given extensions,
 * ignoring case, so a Swing file chooser lists only those files.
 */
package es.gob.torlelor.cert.certrequest.ui;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/** Filtro de ficheros por extensi&oacute;n. */
public final class GenericFileFilter extends FileFilter {

	private final String[] extensions;
	private final String description;

	/** Crea el filtro.
	 * @param extensions Extensiones aceptadas, sin punto.
	 * @param description Descripci&oacute;n. */
	public GenericFileFilter(final String[] extensions, final String description) {
		// Cloned so later changes to the caller's array do not change the filter.
		this.extensions = extensions.clone();
		this.description = description;
	}

	@Override
	public boolean accept(final File f) {
		if (f.isDirectory()) {
			return true;
		}
		final String name = f.getName().toLowerCase(Locale.ROOT);
		for (final String ext : this.extensions) {
			// Both sides are lowercased: "CSR" matches "a.csr" but not "acsr", which lacks the
			// dot.
			if (name.endsWith('.' + ext.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return this.description;
	}
}
