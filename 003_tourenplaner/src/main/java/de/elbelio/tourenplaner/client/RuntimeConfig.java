package de.elbelio.tourenplaner.client;

import java.io.File;

/**
 * Settings of the running program that are fixed at start (from the command line).
 */
public class RuntimeConfig {

    private static final RuntimeConfig instance = new RuntimeConfig();

    /** application directory, always ending with a separator; set by the command line (-appdir:) */
    public String applicationDir = new File("").getAbsolutePath() + File.separatorChar;

    private RuntimeConfig() {
    }

    public static RuntimeConfig getInstance() {
	return instance;
    }
}
