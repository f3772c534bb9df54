package de.elbelio.tourenplaner.common.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers for dates and folders.
 */
public class CommonUtils {

	/**
	 * The current time as {@code yyyy-MM-dd HH:mm:ss}, or only the date with {@code withTime}
	 * false.
	 */
	public static String getNowAsShortString(boolean withTime) {
		return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(new Date());
	}

	public static void makeSureDirExists(String dir) {
		new File(dir).mkdirs();
	}

	public static String makeSureDirEndsWithSepchar(String dir) {
		if (dir.endsWith("/") || dir.endsWith(File.separator))
			return dir;
		return dir + File.separator;
	}
}
