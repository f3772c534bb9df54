package de.elbelio.tourenplaner.client;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.elbelio.tourenplaner.common.util.OsCompatibility;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Entält alle Strings der aktuellen Sprache.
 * 
 * Es wird immer geschaut, ob die Strings in der gewünschten Sprache existieren.
 * Falls nicht, wird auf die Standardsprache, dann Englisch und zuletzt Deutsch
 * zurückgegriffen (falls existent).
 */
public class TPStrings {

	private static ImmutableMap<String, ResourceBundle> ascendingPreference = loadForced(Locale.getDefault()
			.getLanguage());

	private static String forceLanguage = null;

	private static ImmutableMap<String, ResourceBundle> loadForced(String language) {
		LinkedHashSet<String> descendingPrecedence = new LinkedHashSet<>();
		descendingPrecedence.add(language);
		descendingPrecedence.add(Locale.getDefault().getLanguage());
		descendingPrecedence.add(Locale.ENGLISH.getLanguage());
		descendingPrecedence.add(Locale.GERMAN.getLanguage());

		ImmutableMap.Builder<String, ResourceBundle> builder = ImmutableMap.builder();
		for (String preferredFirst : ImmutableList.copyOf(descendingPrecedence)) {
			ResourceBundle resourceBundle = reuseOrLoad(preferredFirst);
			if (resourceBundle != null) {
				builder.put(preferredFirst, resourceBundle);
			}
		}
		return builder.build();
	}

	private static ResourceBundle reuseOrLoad(String lang) {
		ResourceBundle existing = ascendingPreference == null ? null : ascendingPreference.get(lang);
		if (existing != null) {
			return existing;
		}
		try {
			return ResourceBundle.getBundle("Strings", new Locale(lang));
		} catch (Exception e) {
			// Treat every exception the same way
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Erzwingt die Verwendung einer bestimmten Sprache.
	 * 
	 * @param language
	 *            Sprache, die verwendet werden soll.
	 */
	public static void forceLanguage(String language) {
		if (language == null || language.equals(forceLanguage)) {
			return;
		}
		forceLanguage = language;
		ascendingPreference = loadForced(language);
	}

	/**
	 * der erzwungene Sprach, darf null sein.
	 * 
	 * @return Liefert die erzwungende Sprache.
	 */
	public static String getForceLanguage() {
		return forceLanguage;
	}

	public static String getOrNull(String key, Object... args) {
		for (ResourceBundle bundle : ascendingPreference.values()) {
			String found = getWithAppliedArgs(bundle, key, args);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/****
	 * Liefert den zu key passenden Text in der aktuell eingestellten Sprache
	 * inkl. Ersetzung von Macros.
	 * 
	 * @param key
	 *            String-Schlüssel
	 * @return jeweilige Übersetzung der key
	 */
	public static String get(String key, Object... args) {
		String orNull = getOrNull(key, args);
		if (orNull != null) {
			return OsCompatibility.macString(orNull, args);
		}
		if (args == null || args.length == 0) {
			return key;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(key);
		String sep = "[";
		for (Object o : args) {
			sb.append(sep).append(o);
			sep = ", ";
		}
		sb.append("]");
		return sb.toString();
	}

	// Replace %1, %2, etc. by the given values in the String
	private static String getWithAppliedArgs(ResourceBundle bundle, String key, Object... args) {

		if (!bundle.containsKey(key)) {
			return null;
		}

		String value = bundle.getString(key);
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				value = value.replace("%" + (i + 1), "" + args[i]);
			}
		}
		return value;
	}

}
