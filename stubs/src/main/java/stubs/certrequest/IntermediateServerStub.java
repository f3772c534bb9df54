/*
 * STAND-IN for the "intermediate server" (servidor intermedio) of 004_certrequest, which can't be had.
 * A small HTTP server on 127.0.0.1 speaking the form protocol of IntermediateSvrUtil
 * (op=put|get, token, id, dat=Base64 URL). A PKCS#10 that is put is checked and signed by a test CA
 * made here with BouncyCastle FIPS; the certificate and the CA certificate are kept as a certs-only
 * CMS SignedData that op=get hands back for the install. "OK" and "ERR-..." answers are recorded and
 * printed, one line each with the operation id.
 * Start: java -cp ... stubs.certrequest.IntermediateServerStub [port]  (default 8089)
 */
package stubs.certrequest;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class IntermediateServerStub {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final HttpServer server;
	private final PrivateKey caKey;
	private final X509Certificate caCert;
	// Random serial numbers: each run makes a new CA with the same name
	private final AtomicLong serial = new AtomicLong(new SecureRandom().nextLong() >>> 2);
	private final Map<String, byte[]> signedData = new ConcurrentHashMap<>();
	private final Map<String, List<String>> answers = new ConcurrentHashMap<>();
	private volatile String subject = "CN=USUARIO DE PRUEBA - 00000000T, O=Servidor intermedio de pruebas, C=ES";

	/** Starts the server on 127.0.0.1.
	 * @param port Port, 0 for any free one. */
	public IntermediateServerStub(final int port) throws Exception {
		if (Security.getProvider("BCFIPS") == null) {
			Security.addProvider(new BouncyCastleFipsProvider());
		}
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BCFIPS");
		kpg.initialize(2048);
		final KeyPair ca = kpg.generateKeyPair();
		this.caKey = ca.getPrivate();
		final X500Name caName = new X500Name("CN=CA de pruebas, O=Servidor intermedio de pruebas, C=ES");
		final JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(this.serial.incrementAndGet()),
			new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 3650 * DAY), caName, ca.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		this.caCert = sign(b);
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	private X509Certificate sign(final JcaX509v3CertificateBuilder b) throws Exception {
		return new JcaX509CertificateConverter().setProvider("BCFIPS")
			.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BCFIPS").build(this.caKey)));
	}

	/** URL of the service. */
	public URL getUrl() throws IOException {
		return URI.create("http://127.0.0.1:" + this.server.getAddress().getPort() + "/certrequest").toURL();
	}

	/** Subject DN of the certificates issued from now on (the client always asks for CN=foo.bar.com). */
	public void setSubject(final String dn) {
		this.subject = dn;
	}

	/** The "OK" / "ERR-..." answers received for a personal token, in order. */
	public List<String> getAnswers(final String token) {
		return Collections.unmodifiableList(this.answers.getOrDefault(token, List.of()));
	}

	/** The SignedData issued for a personal token, or null. */
	public byte[] getSignedData(final String token) {
		return this.signedData.get(token);
	}

	public X509Certificate getCaCertificate() {
		return this.caCert;
	}

	public void stop() {
		this.server.stop(0);
	}

	private void handle(final HttpExchange ex) throws IOException {
		int code = 200;
		String reply = "OK";
		try {
			final Map<String, String> form = new HashMap<>();
			for (final String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			final String token = form.getOrDefault("token", "");
			if ("get".equals(form.get("op"))) {
				final byte[] sd = this.signedData.get(token);
				if (sd == null) {
					code = 404;
					reply = "No hay certificado para " + token;
				}
				else {
					reply = Base64.getUrlEncoder().encodeToString(sd);
				}
			}
			else if ("put".equals(form.get("op")) && form.containsKey("dat")) {
				final byte[] data = Base64.getUrlDecoder().decode(form.get("dat"));
				final String text = new String(data, StandardCharsets.UTF_8);
				if ("OK".equals(text) || text.startsWith("ERR-")) {
					this.answers.computeIfAbsent(token, k -> Collections.synchronizedList(new ArrayList<>())).add(text);
					System.out.println("Operacion " + form.get("id") + ": " + text);
				}
				else {
					this.signedData.put(token, issue(data));
				}
			}
			else {
				code = 400;
				reply = "Peticion no valida";
			}
		}
		catch (final Exception e) {
			code = 400;
			reply = "Error: " + e;
		}
		final byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Checks the PKCS#10 signature, issues the certificate and wraps it with the CA's in a certs-only CMS. */
	private byte[] issue(final byte[] csrDer) throws Exception {
		final JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(csrDer).setProvider("BCFIPS");
		if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BCFIPS").build(csr.getPublicKey()))) {
			throw new IllegalArgumentException("Firma del PKCS#10 no valida");
		}
		final JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(this.caCert,
			BigInteger.valueOf(this.serial.incrementAndGet()), new Date(System.currentTimeMillis() - DAY),
			new Date(System.currentTimeMillis() + 730 * DAY), new X500Name(this.subject), csr.getPublicKey());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
		final X509Certificate cert = sign(b);
		final CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// The CA certificate goes first, so the client has to put the chain in order itself
		gen.addCertificates(new JcaCertStore(List.of(this.caCert, cert)));
		return gen.generate(new CMSAbsentContent(), false).getEncoded();
	}

	public static void main(final String[] args) throws Exception {
		final IntermediateServerStub s = new IntermediateServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Servidor intermedio (stand-in) en " + s.getUrl());
	}
}
