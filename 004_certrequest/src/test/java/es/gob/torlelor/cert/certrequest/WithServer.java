package es.gob.torlelor.cert.certrequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.certrequest.IntermediateServerStub;

/** Each test class runs in the temporary home against its own intermediate server stand-in. */
abstract class WithServer {

	static IntermediateServerStub server;

	@BeforeAll
	static void start() throws Exception {
		TestHome.enter();
		server = new IntermediateServerStub(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		TestHome.leave();
	}

	static String m(final String key) {
		return CertRequestMessages.getString(key);
	}
}
