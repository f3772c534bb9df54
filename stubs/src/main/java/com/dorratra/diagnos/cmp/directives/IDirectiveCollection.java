// Stand-in for the host compiler's collection of directives.
package com.dorratra.diagnos.cmp.directives;

import java.util.Iterator;

public interface IDirectiveCollection {

	Iterator getDirectives();

	String getName();
}
