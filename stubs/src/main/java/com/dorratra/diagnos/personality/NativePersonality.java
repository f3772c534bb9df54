// Stand-in for the host compiler's Java personality: parses names with ClassName and MethodName.
package com.dorratra.diagnos.personality;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

public final class NativePersonality implements ICompilerPersonality {

	private static final NativePersonality kInstance = new NativePersonality();

	private static final IClassSchemaPolicy kPolicy = new IClassSchemaPolicy() {
		public IClassName getClassName(String name) throws InvalidClassNameException {
			return ClassName.getClassName(name);
		}

		public IMethodName getMethodName(String name) throws InvalidMethodDescriptorException, InvalidMethodNameException {
			return MethodName.getMethodName(name);
		}
	};

	private NativePersonality() {
	}

	public static ICompilerPersonality getNativePersonality() {
		return kInstance;
	}

	public IClassSchemaPolicy getClassSchemaPolicy() {
		return kPolicy;
	}
}
