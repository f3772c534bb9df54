// Stand-in for the host's owner of the compiler log.
package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.log.ICompilerLog;

public interface ICompilerLogger {

	ICompilerLog getCompilerLog();
}
