// Stand-in for the host compiler's method matcher: a name alone matches every overload, a name
// with descriptor only that method.
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.util.classfile.IMethodName;

public class NamedMethodMatcher {

	private final String fText;

	public NamedMethodMatcher(IMethodName methodName) {
		fText = methodName.getNameAndSignatureString();
	}

	public boolean matches(IMethodName methodName) {
		String other = methodName.getNameAndSignatureString();
		if (fText.indexOf('(') >= 0) {
			return fText.equals(other);
		}
		int paren = other.indexOf('(');
		return fText.equals(paren < 0 ? other : other.substring(0, paren));
	}
}
