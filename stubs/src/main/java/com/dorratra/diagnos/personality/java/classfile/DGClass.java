// Stand-in for the host compiler's model of a class file, read with ASM: the class's name, super
// class, interfaces and methods. While reading, it logs each method's calls to the compiler log.
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.personality.java.classfile.constants.DGFieldMethodRefConstant;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DGClass implements IModeledClass {

	private final class DGMethod implements IModeledMethod {
		private final IMethodName fName;

		DGMethod(IMethodName name) {
			fName = name;
		}

		public IModeledClass getModeledClass() {
			return DGClass.this;
		}

		public IMethodName getMethodName() {
			return fName;
		}

		public String toString() {
			return fClassName + "." + fName;
		}
	}

	private IClassName fClassName;
	private IClassName fSuperClassName;
	private final List<IClassName> fInterfaces = new ArrayList<IClassName>();
	private boolean fInterface;
	private final List<IModeledMethod> fMethods = new ArrayList<IModeledMethod>();

	public DGClass(InputStream stream, final ICompilerLog log) throws DGClassLoadingException, IOException {
		final List<Object[]> calls = new ArrayList<Object[]>();
		try {
			new ClassReader(stream).accept(new ClassVisitor(Opcodes.ASM9) {
				public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
					fClassName = name(name);
					fSuperClassName = superName == null ? null : name(superName);
					for (String i : interfaces) {
						fInterfaces.add(name(i));
					}
					fInterface = (access & Opcodes.ACC_INTERFACE) != 0;
				}

				public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
					final DGMethod method;
					try {
						method = new DGMethod(MethodName.getMethodName(name + descriptor));
					} catch (Exception e) {
						throw new IllegalArgumentException(e);
					}
					fMethods.add(method);
					final List<DGFieldMethodRefConstant> called = new ArrayList<DGFieldMethodRefConstant>();
					calls.add(new Object[] { method, called });
					return new MethodVisitor(Opcodes.ASM9) {
						public void visitMethodInsn(int opcode, String owner, String calledName, String calledDescriptor, boolean isInterface) {
							called.add(new DGFieldMethodRefConstant(owner.replace('/', '.'), calledName, calledDescriptor));
						}
					};
				}
			}, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		} catch (IllegalArgumentException e) {
			throw new DGClassLoadingException("Cannot read class file", e);
		}
		for (Object[] entry : calls) {
			log.ICompilerLog_logMethodCalls((IModeledMethod) entry[0], (List) entry[1]);
		}
	}

	private static IClassName name(String internalName) {
		try {
			return ClassName.getClassName(internalName);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public IClassName getClassName() {
		return fClassName;
	}

	public List<IModeledMethod> getMethods() {
		return fMethods;
	}

	public boolean isInterface() {
		return fInterface;
	}

	/** True for the class itself and, where the classes can be loaded, for everything it extends or implements. */
	public boolean isInstanceOf(IClassName className) {
		if (ClassFileUtilities.looselyMatches(className, fClassName) || ClassFileUtilities.looselyMatches(className, fSuperClassName)
				|| inheritsDirectlyFromInterface(className)) {
			return true;
		}
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class<?> self = Class.forName(fClassName.getReflectionFriendlyQualifiedNameString(), false, loader);
			return Class.forName(className.getReflectionFriendlyQualifiedNameString(), false, loader).isAssignableFrom(self);
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	public boolean hasSuperClass() {
		return fSuperClassName != null;
	}

	public IClassName getSuperClassName() {
		return fSuperClassName;
	}

	public boolean inheritsDirectlyFromInterface(IClassName interfaceName) {
		for (IClassName i : fInterfaces) {
			if (ClassFileUtilities.looselyMatches(i, interfaceName)) {
				return true;
			}
		}
		return false;
	}
}
