package es.gob.torlelor.cert.certrequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import es.gob.torlelor.cert.certrequest.util.AOUtil;

/** Runs the tests of this part in a temporary user home (application data, Derby, NSS databases)
 * and gives Derby back as it was afterwards: Derby reads its home only when the engine boots. */
final class TestHome {

	static final File HOME;
	static {
		try {
			HOME = Files.createTempDirectory("certrequest-home").toFile();
		}
		catch (final IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("certrequest.home", new File(HOME, ".certrequest").getPath());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (var files = Files.walk(HOME.toPath())) {
				files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
			catch (final IOException e) {
				// left in the temporary folder
			}
		}));
	}

	private static String savedUserHome;
	private static String savedDerbyHome;
	private static String savedDerbyLog;

	private TestHome() {
	}

	static void enter() throws Exception {
		savedUserHome = System.getProperty("user.home");
		savedDerbyHome = System.getProperty("derby.system.home");
		savedDerbyLog = System.getProperty("derby.stream.error.file");
		System.setProperty("user.home", HOME.getPath());
		System.setProperty("derby.system.home", CertRequest.APPLICATION_HOME);
		restartDerby();
	}

	static void leave() throws Exception {
		DerbyPrivateKeyDaoV3.close();
		System.setProperty("user.home", savedUserHome);
		restore("derby.system.home", savedDerbyHome);
		restore("derby.stream.error.file", savedDerbyLog);
		restartDerby();
	}

	private static void restore(final String property, final String value) {
		if (value == null) {
			System.clearProperty(property);
		}
		else {
			System.setProperty(property, value);
		}
	}

	private static void restartDerby() throws Exception {
		try {
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		}
		catch (final SQLException e) {
			// XJ015 = engine shut down; "no suitable driver" = it was not loaded
		}
		Class.forName("org.apache.derby.jdbc.EmbeddedDriver").getDeclaredConstructor().newInstance();
	}

	/** Runs an NSS tool and returns its output. */
	static String nss(final String... cmd) throws IOException {
		return AOUtil.execProcess(List.of(cmd));
	}
}
