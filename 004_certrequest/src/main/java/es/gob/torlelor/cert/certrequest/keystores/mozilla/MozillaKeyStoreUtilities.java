package es.gob.torlelor.cert.certrequest.keystores.mozilla;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.logging.Logger;

/** Localizaci&oacute;n del perfil de Mozilla Firefox y de su estado. */
public final class MozillaKeyStoreUtilities {

	private static final Logger LOGGER = Logger.getLogger(MozillaKeyStoreUtilities.class.getName());

	private MozillaKeyStoreUtilities() {
		// No instanciable
	}

	/** Indica si Firefox est&aacute; instalado, es decir, si el usuario tiene un perfil de Firefox.
	 * @return {@code true} si hay perfil de Firefox. */
	public static boolean isFirefoxInstalled() {
		return getMozillaUserProfileDirectory() != null;
	}

	/** Indica si hay alg&uacute;n proceso de Firefox en ejecuci&oacute;n.
	 * @return {@code true} si Firefox se est&aacute; ejecutando. */
	public static boolean isFirefoxRunning() {
		return ProcessHandle.allProcesses().anyMatch(
			ph -> ph.info().command()
				.map(c -> new File(c).getName().toLowerCase(Locale.ROOT))
				.filter(n -> n.equals("firefox") || n.equals("firefox-bin") || n.equals("firefox.exe")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.isPresent()
		);
	}

	/** Directorio con el fichero <code>profiles.ini</code> de Firefox del usuario. */
	private static File getProfilesIniDir() {
		final String home = System.getProperty("user.home"); //$NON-NLS-1$
		final String os = System.getProperty("os.name").toLowerCase(Locale.ROOT); //$NON-NLS-1$
		final List<File> candidates;
		if (os.startsWith("windows")) { //$NON-NLS-1$
			final String appData = System.getenv("APPDATA"); //$NON-NLS-1$
			candidates = List.of(new File(appData != null ? appData : home + "\\AppData\\Roaming", "Mozilla\\Firefox")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if (os.startsWith("mac")) { //$NON-NLS-1$
			candidates = List.of(new File(home, "Library/Application Support/Firefox")); //$NON-NLS-1$
		}
		else {
			candidates = List.of(new File(home, ".mozilla/firefox"), new File(home, "snap/firefox/common/.mozilla/firefox")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (final File dir : candidates) {
			if (new File(dir, "profiles.ini").isFile()) { //$NON-NLS-1$
				return dir;
			}
		}
		return null;
	}

	/** Obtiene el directorio del perfil por defecto de Firefox: el de la instalaci&oacute;n, el
	 * marcado con <code>Default=1</code> o el primero de <code>profiles.ini</code>.
	 * @return Directorio del perfil o {@code null} si no hay. */
	public static File getMozillaUserProfileDirectory() {
		final File iniDir = getProfilesIniDir();
		if (iniDir == null) {
			return null;
		}
		final List<Map<String, String>> sections = new ArrayList<>();
		try {
			for (final String raw : Files.readAllLines(new File(iniDir, "profiles.ini").toPath(), StandardCharsets.UTF_8)) { //$NON-NLS-1$
				final String line = raw.trim();
				final int eq = line.indexOf('=');
				if (line.startsWith("[")) { //$NON-NLS-1$
					sections.add(new HashMap<>(Map.of("[", line))); //$NON-NLS-1$
				}
				else if (eq > 0 && !sections.isEmpty()) {
					sections.get(sections.size() - 1).put(line.substring(0, eq), line.substring(eq + 1));
				}
			}
		}
		catch (final IOException e) {
			LOGGER.warning(() -> "No se ha podido leer profiles.ini: " + e); //$NON-NLS-1$
			return null;
		}
		// Por orden: el perfil de la instalacion, el marcado por defecto y el primero
		final List<File> candidates = new ArrayList<>();
		for (final Map<String, String> s : sections) {
			if (s.get("[").startsWith("[Install") && s.containsKey("Default")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				candidates.add(new File(iniDir, s.get("Default"))); //$NON-NLS-1$
			}
		}
		for (final boolean onlyDefault : new boolean[] { true, false }) {
			for (final Map<String, String> s : sections) {
				if (s.get("[").startsWith("[Profile") && s.containsKey("Path") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						&& (!onlyDefault || "1".equals(s.get("Default")))) { //$NON-NLS-1$ //$NON-NLS-2$
					candidates.add("0".equals(s.get("IsRelative")) ? new File(s.get("Path")) : new File(iniDir, s.get("Path"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}
		}
		for (final File f : candidates) {
			if (f.isDirectory()) {
				return f;
			}
		}
		return null;
	}
}
