// Stand-in for the host's callback after a class was redefined.
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;

import java.io.ByteArrayInputStream;

public interface IClassRedefinitionCallback {

	void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream stream);

	void executeOnUnsupportedOperation(UnsupportedDIOperationException exception, Class candidate, ByteArrayInputStream stream);
}
