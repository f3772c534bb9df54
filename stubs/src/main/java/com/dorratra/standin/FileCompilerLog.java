// Stand-in for the host compiler's file log (AutoProbe log): has a real path and appends the
// messages logged to it; the plug-in puts its database next to this file.
package com.dorratra.standin;

import com.dorratra.diagnos.cmp.log.NullCompilerLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class FileCompilerLog extends NullCompilerLog {

	private final File fFile;

	public FileCompilerLog(File file) throws IOException {
		fFile = file;
		file.getParentFile().mkdirs();
		append("Compiler log started");
	}

	public String ICompilerLog_getPath() {
		return fFile.getAbsolutePath();
	}

	public void ICompilerLog_logMessage(String msg) {
		append(msg);
	}

	public void ICompilerLog_logErrorMessage(String msg) {
		append("ERROR " + msg);
	}

	private synchronized void append(String line) {
		try (Writer out = new FileWriter(fFile, true)) {
			out.write(line + System.lineSeparator());
		} catch (IOException e) {
			System.err.println("Cannot write compiler log " + fFile + ": " + e);
		}
	}
}
