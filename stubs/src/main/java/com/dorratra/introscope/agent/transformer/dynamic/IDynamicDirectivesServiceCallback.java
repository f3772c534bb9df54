// Stand-in for the host's callback that hands over the collection directives are added to.
package com.dorratra.introscope.agent.transformer.dynamic;

import java.util.Collection;

public interface IDynamicDirectivesServiceCallback {

	Collection getCollection();
}
