package de.elbelio.tourenplaner.common.util;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.util.Locale;

/**
 * Differences between the operating systems: the menu shortcut key (Ctrl, Cmd on macOS) and file
 * name case.
 */
public class OsCompatibility {

	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	public static final boolean IS_MAC = OS.startsWith("mac");
	private static final boolean IS_WINDOWS = OS.startsWith("windows");

	/** ActionEvent modifier mask of the shortcut key */
	public static final int AE_CTRLMETA_MASK = IS_MAC ? ActionEvent.META_MASK : ActionEvent.CTRL_MASK;
	/** InputEvent extended (down) modifier mask of the shortcut key */
	public static final int KE_CTRLMETA_DOWN_MASK = IS_MAC ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
	/** InputEvent extended modifier mask of the shortcut key */
	public static final int IE_CTRLMETA_MASK = KE_CTRLMETA_DOWN_MASK;

	/**
	 * On macOS the shortcut key is named Cmd instead of Ctrl/Strg in texts.
	 */
	public static String macString(String s, Object... args) {
		if (!IS_MAC || s == null)
			return s;
		return s.replace("Ctrl", "Cmd").replace("Strg", "Cmd");
	}

	/**
	 * File names are compared in lower case on systems whose file names ignore case.
	 */
	public static String toLowerCaseIfCaseInsensitiveSystem(String name) {
		if (name != null && (IS_WINDOWS || IS_MAC))
			return name.toLowerCase(Locale.ROOT);
		return name;
	}
}
