// Stand-in for the host's reader of a loaded class's bytes: reads the .class resource through the class's loader.
package com.dorratra.introscope.agent.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;
import java.io.InputStream;

public final class ByteClassUtil {

	private ByteClassUtil() {
	}

	public static byte[] getBytesForClass(Class cls, int maxSize, IModuleFeedbackChannel feedback) throws IOException {
		String resource = cls.getName().replace('.', '/') + ".class";
		ClassLoader loader = cls.getClassLoader() == null ? ClassLoader.getSystemClassLoader() : cls.getClassLoader();
		InputStream in = loader.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException("No class file for " + cls.getName());
		}
		try (InputStream stream = in) {
			byte[] bytes = stream.readAllBytes();
			if (bytes.length > maxSize) {
				throw new IOException("Class file of " + cls.getName() + " is larger than " + maxSize + " bytes");
			}
			return bytes;
		}
	}
}
