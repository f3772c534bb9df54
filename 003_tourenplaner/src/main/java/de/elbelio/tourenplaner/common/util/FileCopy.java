package de.elbelio.tourenplaner.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies files.
 */
public class FileCopy {

	/**
	 * Copies src to dest, replacing dest; the folder of dest is created when missing.
	 *
	 * @throws UncheckedIOException when the copy fails
	 */
	public static void copyFile(String src, String dest) {
		File destFile = new File(dest);
		if (destFile.getParentFile() != null)
			destFile.getParentFile().mkdirs();
		try {
			Files.copy(new File(src).toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
