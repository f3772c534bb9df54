// Stand-in for the host compiler's per-file settings; only a parameter type here.
package com.dorratra.diagnos.cmp.batch;

public class DGFileSettings {
}
