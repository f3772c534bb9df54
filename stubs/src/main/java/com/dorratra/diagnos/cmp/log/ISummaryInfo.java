// Stand-in for the host compiler's summary of a run; only a return type here.
package com.dorratra.diagnos.cmp.log;

public interface ISummaryInfo {
}
