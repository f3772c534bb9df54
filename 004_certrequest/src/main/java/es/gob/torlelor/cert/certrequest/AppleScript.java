package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.util.AOUtil;

import java.io.IOException;
import java.util.List;

/** Utilidades para ejecuci&oacute;n de AppleScript.
 */
final class AppleScript {

	private AppleScript() {
		// No permitimos la instanciacion
	}

	/** Ejecuta un comando de shell mediante AppleScript.
	 * @param command Comando a procesar.
	 * @param requiresAdminRights Indica si se deben usar privilegios de administrador a la hora de realizar la operaci&oacute;n.
	 * @return Resultado de la operaci&oacute;n.
	 * @throws IOException Cuando no se pueda realizar la operaci&oacute;n. */
	static String run(final String command, final boolean requiresAdminRights) throws IOException {
		// The command goes verbatim inside the double quotes of "do shell script", so it must not
		// contain unescaped double quotes.
		final StringBuilder sb = new StringBuilder("do shell script \"").append(command).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
		if (requiresAdminRights) {
			sb.append(" with administrator privileges"); //$NON-NLS-1$
		}
		// Runs through osascript with the script passed as a -e argument, and returns what
		// execProcess returns.
		return AOUtil.execProcess(List.of("/usr/bin/osascript", "-e", sb.toString())); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
