package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.keystores.AOKeyStore;
import es.gob.torlelor.cert.certrequest.ui.AOCancelledOperationException;
import es.gob.torlelor.cert.certrequest.ui.CommonWaitDialog;
import es.gob.torlelor.cert.certrequest.util.AOUtil;
import es.gob.torlelor.cert.certrequest.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.PasswordCallback;
import javax.swing.SwingWorker;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Utilidades para el manejo de tarjetas y DNIe bajo Java.
 * Tiene las operaciones globales de PKCS#11.
 */
abstract sealed class AbstractPkcs11Util permits Pkcs11UtilBit4Id, Pkcs11UtilCeres, Pkcs11UtilGemalto, Pkcs11UtilGyD, Pkcs11UtilOberthur, Pkcs11UtilSoftHsm {

	/**
	 * RSA key size for the throwaway self-signed CA that signs the temporary card certificate.
	 */
	private static final int FAKECA_KEY_SIZE = 1024;

	private static final String FAKECA_SIGNATURE_ALGORITHM = "SHA1withRSA"; //$NON-NLS-1$

	private static final String FAKECA_PRINCIPAL = "cn=temporal"; //$NON-NLS-1$

	final static Logger LOGGER = Logger.getLogger(AbstractPkcs11Util.class.getName());

	private static final SecureRandom RND = new SecureRandom();

	protected abstract String getPkcs11LibPath() throws IOException, DriverNotFoundException;

	/**
	 * Carga la configuracion a partir de un fichero PKCS#11.
	 * @param pwc <code>PasswordCallback</code> para obtener el PIN de la tarjeta.
	 * @param ckaIdHex CKA_ID en hexadecimal de las claves a generar.
	 * @param keyType Tipo de clave que se desea emplear.
	 * @return <code>KeyStore</code> del proveedor para acceso a la tarjeta.
	 * @throws KeyStoreException Cuando hay problemas en la carga del PKCS#11 (normalmente por mal PIN).
	 * @throws IOException Cuando hay problemas leer el fichero de configuracion del PKCS#11.
	 * @throws DriverNotFoundException Cuando no se encuentra el controlador PKCS#11 de acceso a la tarjeta.
	 */
	final KeyStore loadPkcs11(final PasswordCallback pwc, final String ckaIdHex, final KeyType keyType) throws KeyStoreException, IOException, DriverNotFoundException {

		// A null callback falls back to the generic PKCS#11 store PIN prompt, so callers may omit
		// it and the card PIN is still asked for.
		return getKeyStore(
			pwc != null ? pwc : AOKeyStore.PKCS11.getStorePasswordCallback(
				CertRequestMessages.getString("Pkcs11Util.0") //$NON-NLS-1$
			),
			ckaIdHex,
			keyType
		);
	}

	/** Crea un certificado digital X.509 v3 para utilizar en pruebas.
	 * @param subjectDN DN del titular a incluir en el certificado.
	 * @param pubKey Clave p&uacute;blica a certificar.
	 * @return Un certificado digital X.509 v3 con KeyUsage y EKU.
	 * @throws CertificateException Cuando ocurre un error al generar el certificado.
	 * @throws NoSuchAlgorithmException Cuando no se soporta alguno de los algoritmos necesarios.
	 * @throws IOException  Cuando no se puede recuperar la informaci&oacute; del certificado o del almac&eacute;n.
	 * @throws OperatorCreationException Cuando no se puede crear el firmante del certificado. */
	private static final X509Certificate createDummyCert(final String subjectDN, final PublicKey pubKey) throws CertificateException, NoSuchAlgorithmException, IOException, OperatorCreationException {

		// Only the key is checked; a null or malformed subjectDN fails later inside the X500Name
		// constructor.
		if (pubKey == null) {
			throw new IllegalArgumentException("Es necesario proporcionar el par de claves del certificado"); //$NON-NLS-1$
		}

		// Incluimos el sujeto proporcionado y la validez del certificado sera de 10 anhos
		final KeyStore.PrivateKeyEntry caPrivateKeyEntry = generateCaCert(FAKECA_PRINCIPAL);
		final Date dosFechas = new Date();
		// The long cast keeps the product out of int range: 365*24*60*60*1000 = 31,536,000,000 ms,
		// times 10 = 315,360,000,000 ms. Leap days are ignored, so the span is a few days short of
		// ten calendar years.
		dosFechas.setTime(new Date().getTime() + (((long) 365 * 24 * 60 * 60 * 1000) * 10));
		final X500Name caX500Name = new JcaX509CertificateHolder((X509Certificate) caPrivateKeyEntry.getCertificate()).getSubject();
		final X500Name xn = new X500Name(subjectDN);
		final JcaX509v3CertificateBuilder cg = new JcaX509v3CertificateBuilder(caX500Name,
				BigInteger.valueOf(RND.nextInt()),
				new Date(),
				dosFechas,
				xn,
				pubKey);

		// Anhadimos KeyUsage
		final KeyUsage keyUsage = new KeyUsage(KeyUsage.digitalSignature
				| KeyUsage.nonRepudiation | KeyUsage.keyEncipherment
				| KeyUsage.dataEncipherment
				| KeyUsage.keyCertSign | KeyUsage.cRLSign);

		try {
			cg.addExtension(Extension.keyUsage, false, keyUsage);
		}
		catch (final CertIOException e) {
			throw new CertificateException("Error estableciendo el KeyUsage del certificado", e); //$NON-NLS-1$
		}

		// Y tambin EKU para servidor y cliente SSL
		final ASN1EncodableVector ekuOids = new ASN1EncodableVector();
		ekuOids.add(KeyPurposeId.id_kp_serverAuth);
		ekuOids.add(KeyPurposeId.id_kp_clientAuth);
		ekuOids.add(KeyPurposeId.anyExtendedKeyUsage);

		try {
			cg.addExtension(Extension.extendedKeyUsage, false, new DERSequence(ekuOids));
		}
		catch (final CertIOException e) {
			throw new CertificateException("Error estableciendo el ExtendedKeyUsage del certificado", e); //$NON-NLS-1$
		}

		// Both signing and conversion are pinned to the BCFIPS provider, which must already be
		// registered or build() fails.
		final ContentSigner jcaSigner = new JcaContentSignerBuilder(FAKECA_SIGNATURE_ALGORITHM).setProvider("BCFIPS").build(caPrivateKeyEntry.getPrivateKey()); //$NON-NLS-1$
		final X509Certificate cert = new JcaX509CertificateConverter().setProvider("BCFIPS").getCertificate(cg.build(jcaSigner)); //$NON-NLS-1$

		return cert;
	}

	/**
	 * Clase para almacenar PKCS#10 generados a partir de un par de claves y la informacion
	 * sobre dicho par de claves generado.
	 * Cuando el par de datos almacenados es el PKCS#10 el error es <code>null</code>.
	 * Cuando el par de datos almacenados es los datos sobre el error, el PKCS#10 es <code>null</code>.
	 */
	record CsrAndKeyPair(
			byte[] csr,
			KeyPair keyPair,
			Provider provider,
			Exception error) {

		/**
		 * Success form: CSR and keys set, error null.
		 */
		private CsrAndKeyPair(final byte[] csr, final KeyPair keyPair, final Provider provider) {
			this(csr, keyPair, provider, null);
		}

		/**
		 * Failure after the card provider was loaded, so the caller still gets the provider and
		 * can close it.
		 */
		private CsrAndKeyPair(final Provider provider, final Exception error) {
			this(null, null, provider, error);
		}

		/**
		 * Failure before any provider existed; provider is null.
		 */
		private CsrAndKeyPair(final Exception error) {
			this(null, null, null, error);
		}

		@Override
		public boolean equals(final Object o) {
			// Equality uses the CSR bytes when present, otherwise the error. A record with neither
			// is never equal to anything, not even itself.
			if (!(o instanceof final CsrAndKeyPair cakp)) return false;
			if (csr != null) {
				return Arrays.equals(cakp.csr(), csr);
			}
			if (error != null) {
				return error.equals(cakp.error());
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Kept consistent with equals: the same field decides both.
			if (csr != null) return Arrays.hashCode(csr);
			if (error != null) return error.hashCode();
			return 0;
		}

		@Override
		public String toString() {
			return "CSR y par de claves" + (keyPair != null ? (" con claves de tipo " + keyPair.getPublic().getAlgorithm()) : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ (error != null ? (" con el error: " + error) : ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Crea un par de claves en el almacen PKCS#11 (tarjeta/DNI electronico).
	 * @param keySize Tama&ntilde;o de la clave.
	 * @param keyType Tipo de clave (<code>RSA</code> o <code>EC</code>).
	 * @param pwc <code>PasswordCallback</code> para obtener el PIN de la tarjeta.
	 * @param ckaId CKA_ID con el que se guardan las claves en la tarjeta.
	 * @return <code>CsrAndKeyPair(byte[] csr, KeyPair keyPair, Provider provider)</code> CSR, par de claves generado y proveedor de seguridad.
	 * @throws InterruptedException  Cuando se interrumpe la generacion de claves.
	 * @throws ExecutionException  Cuando falla la ejecucion de la generacion de claves. */
	protected final CsrAndKeyPair createKeyPairOnCard(final int keySize, final KeyType keyType, final PasswordCallback pwc, final Integer ckaId) throws ExecutionException, InterruptedException {

		// CKA_ID is the hex of the decimal string's bytes in the default charset, not the number's
		// value: ckaId 12 becomes "12", bytes 0x31 0x32, and then "3132". The same value goes into
		// the config so generated keys carry it.
		final String ckaIdHex = String.format("%x", new BigInteger(1, ckaId.toString().getBytes(Charset.defaultCharset()))); //$NON-NLS-1$

		// Creamos el dialogo de espera mientras se realizan las operaciones en segundo plano
		final CommonWaitDialog signWaitDialog = new CommonWaitDialog(
				CertRequestMessages.getString("Pkcs11Util.1"), //$NON-NLS-1$
				CertRequestMessages.getString("Pkcs11Util.2")	 //$NON-NLS-1$
		);

		// All card work runs off the event thread. Each step catches its own exception and returns
		// it inside the record, so later steps run only after the earlier ones succeed.
		final SwingWorker<CsrAndKeyPair, Void> worker = new SwingWorker<>() {
			@Override
			protected CsrAndKeyPair doInBackground() {

				LOGGER.info("Iniciando la carga del PKCS#11 de la tarjeta"); //$NON-NLS-1$

				// Cargamos la configuracion PKCS#11 de la tarjeta
				final KeyStore ks;
				try {
					ks = loadPkcs11(pwc, ckaIdHex, keyType);
				}
				catch (final Exception e1) {
					LOGGER.log(Level.SEVERE, "Error en la carga del PKCS#11", e1); //$NON-NLS-1$
					return new CsrAndKeyPair(e1);
				}

				LOGGER.info("PKCS#11 de la tarjeta cargado"); //$NON-NLS-1$

				final Provider provider = ks.getProvider();
				// Registration is required for later JCA lookups to find the card provider. Adding
				// an already installed provider has no effect.
				Security.addProvider(provider);

				// Creamos las claves de nuestro futuro certificado y de su peticion
				LOGGER.info("Se va a iniciar la generacion del par de claves"); //$NON-NLS-1$
				final KeyPair keyPair;
				try {
					keyPair = CryptoUtil.generateKeyPair(keySize, keyType, provider);
				}
				catch (final Exception e) {
					LOGGER.log(Level.SEVERE, "Error en la generacion del par de claves en tarjeta", e); //$NON-NLS-1$
					// From here on the record carries the card provider so the caller can log out
					// of it.
					return new CsrAndKeyPair(ks.getProvider(), e);
				}
				LOGGER.info(() -> "Claves generadas en la tarjeta con algoritmo " + keyPair.getPublic().getAlgorithm()); //$NON-NLS-1$

				// Certificado temporal con el que se guarda la clave privada en la tarjeta
				final X509Certificate dummyCert;
				try {
					dummyCert = createDummyCert("cn=TEMPORAL", keyPair.getPublic()); //$NON-NLS-1$
				}
				catch (final Exception e) {
					LOGGER.log(Level.SEVERE, "Error generando el certificado ficticio en tarjeta", e); //$NON-NLS-1$
					return new CsrAndKeyPair(ks.getProvider(), e);
				}
				LOGGER.info(() -> "Generado certificado temporal para la tarjeta: " + dummyCert.getSubjectX500Principal()); //$NON-NLS-1$

				try {
					// The entry is stored under the decimal ckaId string, while the generated
					// key's CKA_ID is the hex form built above. A null password is passed because
					// the login already happened through the callback handler.
					ks.setKeyEntry(
						ckaId.toString(),
						keyPair.getPrivate(),
						null,
						new Certificate[] { dummyCert }
					);
				}
				catch (final Exception e) {
					LOGGER.log(Level.SEVERE, "Error guardando las claves en tarjeta", e); //$NON-NLS-1$
					return new CsrAndKeyPair(ks.getProvider(), e);
				}

				LOGGER.info("Establecida la referencia en tarjeta de clave y certificado temporal"); //$NON-NLS-1$

				// Firmamos el PKCS#10 con las nuevas claves
				final byte[] csr;
				try {
					csr = CryptoUtil.encodePkcs10(keyPair, provider);
				}
				catch (final Exception e) {
					LOGGER.log(Level.SEVERE, "Error generando y firmando el PKCS#10", e); //$NON-NLS-1$
					return new CsrAndKeyPair(ks.getProvider(), e);
				}

				// Guardamos en la base de datos local el ID del almacen en el que esta la clave
				try {
					// The local row is keyed by the shortened public-key hash. It is written last,
					// so it exists only when the keys, the temporary certificate and the CSR were
					// all produced.
					DerbyPrivateKeyDaoV3.storeCkaId(getPublicKeyHash(keyPair.getPublic()), ckaId.toString());
				}
				catch (final Exception e) {
					LOGGER.log(Level.SEVERE, "No se ha podido guardar el CKA_ID en la BBDD local", e); //$NON-NLS-1$
					return new CsrAndKeyPair(ks.getProvider(), e);
				}
				LOGGER.info(() -> "CKA_ID de la clave en tarjeta guardado en BBDD: " + ckaId.toString()); //$NON-NLS-1$
				return new CsrAndKeyPair(csr, keyPair, ks.getProvider());
			}

			@Override
			protected void done() {
				super.done();
				// Closing the dialog here ties its lifetime to the worker's, whether it succeeded
				// or failed.
				signWaitDialog.dispose();
			}
		};

		worker.execute();
		signWaitDialog.setVisible(true);

		// get() blocks until doInBackground ends. Expected failures come back as error records; it
		// throws only for uncaught exceptions or interruption.
		return worker.get();
	}

	/** Calcula el hash de una clave p&uacute;blica. */
	static final String getPublicKeyHash(final PublicKey publicKey) {
		String id;
		try {
			// SHA-256 gives 32 bytes, which is 44 Base64 characters, so the length check below
			// always applies.
			id = Base64.encode(MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded()), true); //$NON-NLS-1$
		}
		catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException("El sistema no soporta el algoritmo de huella SHA-256", e); //$NON-NLS-1$
		}

		// Se acorta la huella para su almacenamiento en la BBDD
		if (id.length() > 20) {
			// Values longer than 20 characters are cut to their first 19; the 44-character hash
			// becomes 19 characters.
			id = id.substring(0, 19);
		}

		return id;
	}

	private final KeyStore getKeyStore(final PasswordCallback pssCallback, final String ckaIdHex, final KeyType keyType) throws IOException, KeyStoreException, DriverNotFoundException {

		if (pssCallback == null) {
			throw new IllegalArgumentException("Es necesario proporcionar un PasswordCallback"); //$NON-NLS-1$
		}

		Provider provider = null;
		// The same bytes are reused for the retry, and each attempt writes its own temporary file.
		final byte[] config = createPKCS11ConfigFile(ckaIdHex, keyType).getBytes();
		try {
			provider = getP11Provider(config);
		}
		catch (final Exception t) {
			LOGGER.log(Level.WARNING, "Ha fallado el primer intento de inicializacion del PKCS#11, se reintentara", t); //$NON-NLS-1$
			try {
				provider = getP11Provider(config);
			}
			catch (final Exception t2) {
				throw new KeyStoreException("No se ha podido instanciar el proveedor PKCS#11", t2); //$NON-NLS-1$
			}
		}

		// KeyStore PKCS#11
		final PasswordCallbackHandler cbHandler = new PasswordCallbackHandler(pssCallback);
		// PIN entry is deferred to getKeyStore(), so cancellation and a bad PIN both show up as a
		// KeyStoreException below.
		final KeyStore.Builder caBuilder = KeyStore.Builder.newInstance(
				"PKCS11", //$NON-NLS-1$
				provider,
				new KeyStore.CallbackHandlerProtection(cbHandler)
				);

		try {
			return caBuilder.getKeyStore();
		}
		catch (final KeyStoreException e) {
			// Cancellation is checked first, so a user abort becomes AOCancelledOperationException
			// instead of a store error.
			if (cbHandler.isCancelled()) {
				LOGGER.warning("Se ha cancelado la insercion del PIN de la tarjeta"); //$NON-NLS-1$
				throw new AOCancelledOperationException("Se cancelo el dialogo de insercion de PIN"); //$NON-NLS-1$
			}
			// When the nested cause reports a missing algorithm, the provider's service keys are
			// listed to help diagnose the driver. The original exception is always rethrown.
			if (e.getCause() != null && e.getCause().getCause() instanceof NoSuchAlgorithmException) {
				final StringBuilder sb = new StringBuilder("El Proveedor PKCS#11 no soporta almacenes 'PKCS11', e internamente declara:"); //$NON-NLS-1$
				final Enumeration<Object> e2 = provider.keys();
				while (e2.hasMoreElements()) {
					sb.append("\n  ").append(e2.nextElement()); //$NON-NLS-1$
				}
				LOGGER.severe(sb.toString());
			}
			throw e;
		}
	}

	/** Crea la configuraci&oacute;n PKCS#11.
	 * @param ckaId CKA_ID de las claves a generar.
	 * @param keyType Tipo de clave que se desea emplear.
	 * @return Configuraci&oacute;n PKCS#11 para SunPKCS#11.
	 * @throws IOException Cuando no se detecte configuraci&oacute;n PKCS#11 para el driver
	 * o el tipo de clave no est&eacute; soportado.
	 * @throws DriverNotFoundException Cuando no se encuentra el controlador de tarjeta. */
	protected String createPKCS11ConfigFile(final String ckaId, final KeyType keyType) throws IOException, DriverNotFoundException {

		final String libPath = getPkcs11LibPath();
		LOGGER.info(() -> "Se va a cargar la bilioteca PKCS#11: " + libPath); //$NON-NLS-1$

		// Dots and spaces become underscores, for example "lib v2.dll" gives "lib_v2_dll". The
		// name is appended to the provider name.
		String nameFromLib = new File(libPath).getName();
		nameFromLib = nameFromLib.replace('.', '_').replace(' ', '_');

		final StringBuilder config = new StringBuilder("library="); //$NON-NLS-1$

		// Paths with parentheses are replaced by their short form before being written to the
		// config.
		if (libPath.contains(")") || libPath.contains("(")) { //$NON-NLS-1$ //$NON-NLS-2$
			config.append(AOUtil.getShort(libPath));
		}
		else {
			config.append(libPath);
		}

		config.append("\r\n") //$NON-NLS-1$
		.append("name=").append(nameFromLib != null ? nameFromLib : "FNMT-PKCS11").append("\r\n") //$NON-NLS-1$ //$NON-NLS-2$
		.append("showInfo=true").append("\r\n") //$NON-NLS-1$ //$NON-NLS-2$
		.append("destroyTokenAfterLogout=true").append("\r\n") //$NON-NLS-1$ //$NON-NLS-2$
		.append("disabledMechanisms={ CKM_SHA1_RSA_PKCS }").append("\r\n") //$NON-NLS-1$ //$NON-NLS-2$
		.append("attributes(*,*,*) = { CKA_TOKEN = true }").append("\r\n") // Guardar siempre en dispositivo //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_PRIVATE = true }").append("\r\n") // Clave privada siempre privada //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_PRIVATE = false }").append("\r\n") // Clave publica siempre publica //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,*,*) = { CKA_MODIFIABLE = true }").append("\r\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_ENCRYPT = false }").append("\r\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_VERIFY = true }").append("\r\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_VERIFY_RECOVER = true }").append("\r\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_WRAP = false }").append("\r\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_LOCAL = true }").append("\r\n") // Clave privada local //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_SENSITIVE = true }").append("\r\n") // Clave privada siempre sensitiva //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_DECRYPT = false }").append("\r\n") // Clave privada no desencriptable //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_SIGN_RECOVER = true }").append("\r\n") // Clave privada con capacidad de firma con recuperacion //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_UNWRAP = false }").append("\r\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_EXTRACTABLE = false }").append("\r\n") // Clave privada no extraible //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_ALWAYS_SENSITIVE = true }").append("\r\n") // Clave privada siempre sensitiva //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_NEVER_EXTRACTABLE = true }").append("\r\n") // Clave privada nunca extraible //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_SIGN = true }").append("\r\n"); // Clave privada con capacidad de firma //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Se establece el CKA_ID en las caracteristicas de las claves a generar.
		if (ckaId != null) {
			// The "0h" prefix marks a hex value, so ckaId must already be hex, as produced by
			// createKeyPairOnCard.
			config.append(String.format("attributes(generate,*,*) = { CKA_ID = 0h%s }\r%n", ckaId)); //$NON-NLS-1$
		}
		else {
			LOGGER.warning("No se usara CKA_ID en la configuracion para el PKCS#11"); //$NON-NLS-1$
		}

		try {
			// Sets both the key type for generated keys and the type applied to certificate
			// objects. An unsupported type surfaces as IOException.
			config.append(String.format("attributes(generate,*,*) = { CKA_KEY_TYPE = %s }\r%n", getCkeKeytype(keyType))) //$NON-NLS-1$
				.append(String.format("attributes(*,CKO_CERTIFICATE,*) = { CKA_KEY_TYPE = %s }\r%n", getCkeKeytype(keyType))); //$NON-NLS-1$
		}
		catch (final NoSuchAlgorithmException e) {
			throw new IOException("Tipo de clave no soportada: " + keyType, e); //$NON-NLS-1$
		}

		LOGGER.info(() -> "Creada configuracion PKCS#11:\n" + config.toString()); //$NON-NLS-1$
		return config.toString();
	}

	private static String getCkeKeytype(final KeyType keyType) throws NoSuchAlgorithmException {
		String ck;
		switch (keyType) {
			case RSA:
				// CKK_RSA in PKCS#11.
				ck = "0"; //$NON-NLS-1$
				break;
			case EC:
				// CKK_EC in PKCS#11.
				ck = "3"; //$NON-NLS-1$
				break;
			default:
				throw new NoSuchAlgorithmException();
		}
		return ck;
	}

	/** Devuelve el proveedor PKCS#11 con la configuraci&oacute;n establecida en un array de bytes.
	 * @param config Configuraci&oacute;n PKCS#11.
	 * @return Proveedor PKCS#11.
	 * @throws IOException Cuando no se soporta la creaci&oacute;n de ficheros temporales */
	private static final Provider getP11Provider(final byte[] config) throws IOException {
		// configure() returns a new provider instance built from the file; the registered
		// SunPKCS11 instance itself is left unchanged.
		final Provider p = Security.getProvider("SunPKCS11"); //$NON-NLS-1$

		final File file = AOUtil.createTempFile("pkcs11_", ".cfg"); //$NON-NLS-1$ //$NON-NLS-2$
		final String path = file.getAbsolutePath();
		try {
			try (OutputStream fos = Files.newOutputStream(file.toPath())) {
				fos.write(config);
			}

			return p.configure(path);
		}
		finally {
			file.delete();
		}
	}

	/** Genera un certificado digital generico v&aacute;lido como CA.
	 * @param subjectDN Nombre distinguido del titular del certificado.
	 * @return Clave privada y certificado.
	 * @throws NoSuchAlgorithmException Cuando no se soporta alguno de los algoritmos necesarios.
	 * @throws CertificateException Cuando ocurre alg&uacute;n error durante la generaci&oacute;n del certificado.
	 * @throws IOException Cuando no se pueden a&ntilde;adir las extensiones al certificado. */
	private static KeyStore.PrivateKeyEntry generateCaCert(final String subjectDN) throws NoSuchAlgorithmException, CertificateException, IOException {

		// Generamos el par de claves del certificado
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");   //$NON-NLS-1$
		// Shares the class-wide SecureRandom with the certificate serial numbers.
		kpg.initialize(FAKECA_KEY_SIZE, RND);
		final KeyPair keyPair = kpg.generateKeyPair();

		// Incluimos el sujeto proporcionado y la validez del certificado sera de 10 anhos
		final Date dosFechas = new Date();
		dosFechas.setTime(new Date().getTime() + (((long) 365 * 24 * 60 * 60 * 1000) * 10));

		final X500Name xn = new X500Name(subjectDN);

		// Issuer and subject are the same name, which makes the certificate self-signed.
		final JcaX509v3CertificateBuilder cg = new JcaX509v3CertificateBuilder(
				xn,
				BigInteger.valueOf(RND.nextInt()),
				new Date(),
				dosFechas,
				xn,
				keyPair.getPublic());

		final DigestCalculator dgCalc = new Sha256DigestCalculator();
		final X509ExtensionUtils x509ExtensionUtils = new X509ExtensionUtils(dgCalc);

		// Anhadimos identificador de clave publica
		final SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(ASN1Sequence.getInstance(keyPair.getPublic().getEncoded()));
		cg.addExtension(Extension.subjectKeyIdentifier, false, x509ExtensionUtils.createSubjectKeyIdentifier(subjectPublicKeyInfo));

		// Anhadimos Basic Constraints
		final BasicConstraints basicConstraints = new BasicConstraints(true);
		// Marked critical and with cA set to true, so this certificate can issue the temporary
		// card certificate.
		cg.addExtension(Extension.basicConstraints, true, basicConstraints);

		// Anhadimos KeyUsage
		// digitalSignature, keyEncipherment, dataEncipherment, keyCertSign, cRLSign
		final KeyUsage keyUsage = new KeyUsage(
				KeyUsage.digitalSignature |
				KeyUsage.keyEncipherment |
				KeyUsage.dataEncipherment |
				KeyUsage.keyCertSign |
				KeyUsage.cRLSign);
		cg.addExtension(Extension.keyUsage, false, keyUsage);

		// Y tambin EKU para servidor y cliente SSL
		final ASN1EncodableVector ekuOids = new ASN1EncodableVector();
		ekuOids.add(KeyPurposeId.id_kp_serverAuth);
		ekuOids.add(KeyPurposeId.id_kp_clientAuth);
		ekuOids.add(KeyPurposeId.anyExtendedKeyUsage);
		cg.addExtension(Extension.extendedKeyUsage, false, new DERSequence(ekuOids));

		final X509Certificate cert;
		try {
			final ContentSigner jcaSigner = new JcaContentSignerBuilder(FAKECA_SIGNATURE_ALGORITHM).setProvider("BCFIPS").build(keyPair.getPrivate()); //$NON-NLS-1$
			cert = new JcaX509CertificateConverter().setProvider("BCFIPS").getCertificate(cg.build(jcaSigner)); //$NON-NLS-1$
		}
		catch (final OperatorCreationException e) {
			throw new CertificateException("Error durante la construccion del certificado CA", e); //$NON-NLS-1$
		}

		return new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new Certificate[] { cert });
	}

	/**
	 * Buffers all written data and hashes it in getDigest(). Used only for the subject key
	 * identifier.
	 */
	private static final class Sha256DigestCalculator implements DigestCalculator {

		private final ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		@Override
		public AlgorithmIdentifier getAlgorithmIdentifier() {
			return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		}

		@Override
		public OutputStream getOutputStream() {
			return this.bOut;
		}

		@Override
		public byte[] getDigest() {
			final byte[] bytesBuffer = this.bOut.toByteArray();
			// The buffer is reset before hashing, so each digest covers only the bytes written
			// since the previous call.
			this.bOut.reset();
			final MessageDigest sha;
			try {
				sha = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
			} catch (final NoSuchAlgorithmException e) {
				// No deberia ocurrir
				throw new IllegalStateException(e);
			}
			return sha.digest(bytesBuffer);

		}
	}

	static final class DriverNotFoundException extends Exception {
		private static final long serialVersionUID = -606424211692092007L;

		private final String driverName;

		DriverNotFoundException(final String driverName, final String folder) {
			// The folder is optional; when it is null the message leaves out the directory part.
			super("No se ha encontrado el controlador de tarjeta de " + driverName + (folder != null ? (" en el directorio " + folder) : "")); //$NON-NLS-2$ //$NON-NLS-1$
			this.driverName = driverName;
		}

		String getDriverName() {
			return this.driverName;
		}
	}

	static void closeProvider(final Provider p) {
		// Only AuthProvider instances can log out; other providers are ignored. A logout failure
		// is logged and never thrown.
		if (p instanceof final AuthProvider authProvider) {
			try {
				authProvider.logout();
				LOGGER.info(() -> "Cerrado correctamente el proveedor de seguridad " + p.getName()); //$NON-NLS-1$
			}
			catch (final Exception e) {
				LOGGER.warning(() -> "No se ha podido cerrar el proveedor de seguridad " + p.getName() +": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	protected static void logDetectedCard(final String driver, final String cardName, final byte[] atr) {
		LOGGER.info(() -> "Detectada tarjeta " + driver + " " + cardName + " con ATR " + AOUtil.hexify(atr, false));  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
	}

}
