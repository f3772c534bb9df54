// Stand-in for the host compiler's directive (PBD) parser, for the lines the plug-in exports:
// TraceOneMethodWithlabelOfClass / ...IfInherits (and their Conditionally... forms), SetFlag,
// TurnOn and TurnOff. Each directive read is handed to an IExportDirectiveCallback.
package com.dorratra.standin;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IExportDirectiveCallback;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PbdLineReader {

	private static final Pattern kTrace = Pattern.compile(
			"(Conditionally)?TraceOneMethodWithlabel(?:OfClass|IfInherits): (\\S+) (\\S+) \"([^\"]*)\" (\\S+) (\\S+) \"([^\"]*)\"(?: (\\S+) (\\S+))?\\s*");
	private static final Pattern kFlag = Pattern.compile("(TurnOn|TurnOff): (\\S+)\\s*");

	private PbdLineReader() {
	}

	/**
	 * Reads one line; returns false for a line it does not know (SetFlag lines only declare the
	 * flag and are skipped). Throws IllegalArgumentException for invalid names.
	 */
	public static boolean read(String source, String line, IExportDirectiveCallback callback) {
		try {
			Matcher m = kTrace.matcher(line);
			if (m.matches()) {
				boolean conditional = m.group(1) != null && m.group(8) != null;
				callback.export(source, FlagName.getFlagName(m.group(5)), ClassName.getClassName(m.group(2)), MethodName.getMethodName(m.group(3)),
						TracerName.getTracerName(m.group(6)), m.group(7), m.group(4), true,
						conditional ? ClassName.getClassName(m.group(8)) : null, conditional ? MethodName.getMethodName(m.group(9)) : null);
				return true;
			}
			m = kFlag.matcher(line);
			if (m.matches()) {
				callback.export(source, FlagName.getFlagName(m.group(2)), null, null, null, null, null, m.group(1).equals("TurnOn"), null, null);
				return true;
			}
			return false;
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid directive: " + line, e);
		}
	}
}
