/*
 * Static helpers for a certificate request flow that generate RSA or EC key pairs, build a signed
 * PKCS#10 request from them, and encode private keys as password-encrypted PKCS#8 or as PKCS#12
 * through Pkcs12Maker. On the return path, decodeSignedData reads certificates from a CMS
 * SignedData or from a single X.509 encoding, and decodePkcs8 decrypts a key written by
 * encodePkcs8. getSignature picks a SHA-256 algorithm from the public key type, and SIGN_OIDS must
 * hold an entry for every name it can return. The shared X.509 CertificateFactory is created once
 * at class load, and the gzip helpers are independent of the rest.
 */
package es.gob.torlelor.cert.certrequest.crypto;

import es.gob.torlelor.cert.certrequest.KeyType;
import es.gob.torlelor.cert.certrequest.util.AOUtil;
import es.gob.torlelor.cert.certrequest.util.CertPathUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Store;

public final class CryptoUtil {

	private static final Logger LOGGER = Logger.getLogger(CryptoUtil.class.getName());

	/**
	 * Tried first for both the cipher and the key factory in encodePkcs8, with PKCS8_PBE_ALG_ALT
	 * as the fallback name.
	 */
	private static final String PKCS8_PBE_ALG = "PBEWithSHA1AndDESede";

	private static final String PKCS8_PBE_ALG_ALT = "PBEWITHSHAAND3-KEYTRIPLEDES-CBC";

	private static final int PKCS8_PBE_HASH_COUNT = 10000;

	private static final int PKCS8_PBE_SALT_SIZE = 8;

	private static final String X509 = "X.509";

	/**
	 * Shared by every certificate decode; if no X.509 factory exists, the static block throws and
	 * the class cannot be initialised.
	 */
	private static final CertificateFactory CF;
	static {
		try {
			CF = CertificateFactory.getInstance(X509);
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Error instanciando la factoria de certificados", e);
			throw new IllegalStateException("Error obteniendo la factoria de certificados");
		}
	}

	private static final String OID_SHA256_RSA = "1.2.840.113549.1.1.11";

	private static final String OID_SHA256_ECDSA = "1.2.840.10045.4.3.2";

	/**
	 * Looked up by the Signature algorithm name in the PKCS#10 ContentSigner, so each name
	 * getSignature can return needs a key here.
	 */
	private static final Map<String, String> SIGN_OIDS =
			Map.of("SHA256withECDSA", OID_SHA256_ECDSA,
					"SHA256withRSA", OID_SHA256_RSA);

	private CryptoUtil() {
	}

	public static X509Certificate generateCertificate(final InputStream is) throws CertificateException {
		return (X509Certificate) CF.generateCertificate(is);
	}

	public static PrivateKey decodePkcs8(final byte[] pkcs8EncodedPrivateKey,
			final char[] password) throws IOException,
	InvalidKeySpecException,
	NoSuchAlgorithmException, InvalidKeyException {

		if (pkcs8EncodedPrivateKey == null) {
			throw new IllegalArgumentException(
					"El PKCS#8 a decodificar no puede ser nulo");
		}

		if (password == null || password.length < 1) {
			throw new IllegalArgumentException(
					"Es obligatorio proporcionar una contrasena de descifrado");
		}

		// The password-based key is derived with the algorithm recorded in the structure itself,
		// so keys from encodePkcs8 decode under either algorithm name it used.
		final EncryptedPrivateKeyInfo pkInfo =
				new EncryptedPrivateKeyInfo(pkcs8EncodedPrivateKey);

		final Key key =
				SecretKeyFactory.getInstance(pkInfo.getAlgName()).
				generateSecret(new PBEKeySpec(password));

		final PKCS8EncodedKeySpec c = pkInfo.getKeySpec(key);
		// The key algorithm comes from the decrypted PKCS#8 content, so RSA and EC keys both
		// decode without the caller naming a type.
		final KeyFactory kf = KeyFactory.getInstance(c.getAlgorithm());
		return kf.generatePrivate(c);

	}

	/**
	 * An IOException from the CMS parse means the bytes are not a SignedData, and the input is
	 * then decoded as one certificate. A CertificateException raised while converting CMS
	 * certificates propagates without that fallback.
	 */
	public static X509Certificate[] decodeSignedData(final byte[] data) throws CertificateException {
		try {
			return extractCertsFromSignedData(data);
		}
		catch (final IOException e) {
			LOGGER.warning(() -> "No se ha recibido un SignedData de PKCS#7, se intentara tratar como un X.509: " + e);
		}
		return new X509Certificate[] {
			decodeCert(data)
		};
	}

	private static X509Certificate decodeCert(final byte[] certEncoded) throws CertificateException {
		return generateCertificate(new ByteArrayInputStream(certEncoded));
	}

	@SuppressWarnings("unchecked")
	private static X509Certificate[] extractCertsFromSignedData(final byte[] signedDataEncoded) throws IOException,
	CertificateException {

		CMSSignedData csd;
		try {
			csd = new CMSSignedData(signedDataEncoded);
		}
		catch (final CMSException e) {
			throw new IOException(
					"La estructura proporcionada no es un SignedData de CMS", e);
		}

		final Store<X509CertificateHolder> store = csd.getCertificates();
		// A null selector matches every certificate in the store, so all embedded certificates are
		// collected.
		final List<X509CertificateHolder> certs = new ArrayList<>(store.getMatches(null));
		final List<X509Certificate> certsTmp = new ArrayList<>(certs.size());
		for (final X509CertificateHolder holder : certs) {
			certsTmp.add(new JcaX509CertificateConverter().getCertificate(holder));
		}

		// The converted certificates go to CertPathUtil.buildCertPath, and its array is returned
		// as is.
		return CertPathUtil.buildCertPath(
				certsTmp.toArray(new X509Certificate[certsTmp.size()]));
	}

	public static byte[] encodePkcs12(final KeyStore.PrivateKeyEntry pke, final char[] password) throws KeyStoreException,
	NoSuchAlgorithmException, CertificateException, IOException {
		return Pkcs12Maker.encodePkcs12(
				pke,
				password,
				getAlias((X509Certificate) pke.getCertificate()));

	}

	public static byte[] encodePkcs8(final PrivateKey key, final char[] password) throws NoSuchAlgorithmException,
	InvalidKeySpecException,
	NoSuchPaddingException, InvalidKeyException,
	InvalidAlgorithmParameterException, IllegalBlockSizeException,
	BadPaddingException, InvalidParameterSpecException, IOException {
		// The random 8-byte salt and the 10000 iteration count are stored in the output's
		// algorithm parameters, which lets decodePkcs8 rebuild the same key from the password
		// alone.
		final byte[] salt = new byte[PKCS8_PBE_SALT_SIZE];
		new SecureRandom().nextBytes(salt);
		final PBEParameterSpec pbeSpec =
				new PBEParameterSpec(salt,
						PKCS8_PBE_HASH_COUNT);

		Cipher cipher;
		try {
			cipher = Cipher.getInstance(PKCS8_PBE_ALG);
		}
		catch (final Exception e) {
			LOGGER.warning(() -> "No se soporta el algoritmo de cifrado '" +  PKCS8_PBE_ALG + "', se prueba con el nombre alternativo de '" +  PKCS8_PBE_ALG_ALT + "': " + e);
			cipher = Cipher.getInstance(PKCS8_PBE_ALG_ALT);
		}

		// The key factory falls back separately from the cipher, so each one ends up with
		// whichever name its provider accepts.
		SecretKeyFactory factory;
		try {
			factory = SecretKeyFactory.getInstance(PKCS8_PBE_ALG);
		}
		catch (final Exception e) {
			LOGGER.warning(() -> "No se soporta el algoritmo de factoria de claves '" +  PKCS8_PBE_ALG + "', se prueba con el nombre alternativo de '" +  PKCS8_PBE_ALG_ALT + "': " + e);
			factory = SecretKeyFactory.getInstance(PKCS8_PBE_ALG_ALT);
		}

		cipher.init(
				Cipher.ENCRYPT_MODE,
				factory.generateSecret(new PBEKeySpec(password)),
				pbeSpec);

		// These parameters carry the salt and count into the EncryptedPrivateKeyInfo header next
		// to the ciphertext.
		final AlgorithmParameters algParams =
				AlgorithmParameters.getInstance(PKCS8_PBE_ALG);
		algParams.init(pbeSpec);
		return new EncryptedPrivateKeyInfo(
				algParams, cipher.doFinal(key.getEncoded())).getEncoded();

	}

	public static byte[] encodePkcs10(final KeyPair kp, final Provider provider)
			throws NoSuchAlgorithmException, IOException {

		// getSignature throws IllegalArgumentException for any public key that is neither RSA nor
		// EC, before any request is built.
		final Signature sig = getSignature(provider, kp.getPublic());

		// The builder writes the encoded request info into getOutputStream and then calls
		// getSignature, which signs exactly the buffered bytes with the pair's private key.
		final ContentSigner signer = new ContentSigner() {

			// Receives the encoded request info to be signed
			private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

			@Override
			public byte[] getSignature() {
				try {
					sig.initSign(kp.getPrivate());
					sig.update(baos.toByteArray());
					return sig.sign();
				}
				catch (final Exception e) {
					throw new ProviderException("Error firmando el PKCS#10", e);
				}
			}

			@Override
			public OutputStream getOutputStream() {
				return baos;
			}

			@Override
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				// The OID is looked up from the name chosen by getSignature, for example
				// SHA256withRSA gives 1.2.840.113549.1.1.11.
				return new AlgorithmIdentifier(new ASN1ObjectIdentifier(SIGN_OIDS.get(sig.getAlgorithm())));
			}
		};

		final X500Principal subject = new X500Principal("CN=foo.bar.com");

		// The request carries the pair's public key and the fixed subject above, and build
		// triggers the signing.
		final PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(subject, kp.getPublic());
		return p10Builder.build(signer).getEncoded();
	}

	public static final class BadPkcs8PasswordException extends Exception {
		private static final long serialVersionUID = 7531177183095482815L;

		public BadPkcs8PasswordException(final Throwable e) {
			super(e);
		}
	}

	/**
	 * For EC with a curve name the key size is ignored and the named curve sets the key. Every
	 * other case, including EC without a curve, is initialised from keySize. A null provider uses
	 * the default provider lookup.
	 */
	public static KeyPair generateKeyPair(final int keySize, final KeyType type, final Provider provider) throws NoSuchAlgorithmException,
	InvalidAlgorithmParameterException {

		final KeyPairGenerator kpg;

		if (provider == null) {
			kpg = KeyPairGenerator.getInstance(type.toString());
		} else {
			kpg = KeyPairGenerator.getInstance(type.toString(), provider);
		}

		if (KeyType.EC.equals(type) && type.getEcCurveName() != null) {
			kpg.initialize(new ECGenParameterSpec(type.getEcCurveName()));
			LOGGER.info(() -> "Inicializado el generador de claves para curva eliptica de tipo " + type.getEcCurveName());
		}
		else {
			kpg.initialize(keySize);
		}

		return kpg.generateKeyPair();
	}

	/**
	 * The alias is derived from the subject CN: spaces, hyphens, parentheses and commas become
	 * underscores, accented Latin letters lose their accents, and the characters \ / : * ? " < > |
	 * become underscores. For example "José Pérez-García" becomes "Jose_Perez_Garcia". A subject
	 * without a CN gets a random UUID, so the alias then differs on each call.
	 */
	public static String getAlias(final X509Certificate c) {
		final String dn = c.getSubjectX500Principal().toString();
		final String cn = AOUtil.getCN(dn);
		return cn != null
			? cn.replace(" ", "_")
					.replace("-", "_")
					.replace("(", "_")
					.replace(")", "_")
					.replace(",", "_")
					.replace("\u00E1", "a")
					.replace("\u00E9", "e")
					.replace("\u00ED", "i")
					.replace("\u00F3", "o")
					.replace("\u00FA", "u")
					.replace("\u00C1", "A")
					.replace("\u00C9", "E")
					.replace("\u00CD", "I")
					.replace("\u00D3", "O")
					.replace("\u00DA", "U")
					.replace("\u00E7", "c")
					.replace("\u00C7", "C")
					.replace("\u00F1", "n")
					.replace("\u00D1", "N")
					.replace("\u00FB", "u")
					.replace("\u00DB", "U")
					.replace("\u00E0", "a")
					.replace("\u00E8", "e")
					.replace("\u00EC", "i")
					.replace("\u00F2", "o")
					.replace("\u00F9", "u")
					.replace("\u00C0", "A")
					.replace("\u00C8", "E")
					.replace("\u00CC", "I")
					.replace("\u00D2", "O")
					.replace("\u00D9", "U")
					.replace("\u00E4", "a")
					.replace("\u00EB", "e")
					.replace("\u00EF", "i")
					.replace("\u00F6", "o")
					.replace("\u00FC", "u")
					.replace("\u00C4", "A")
					.replace("\u00CB", "E")
					.replace("\u00CF", "I")
					.replace("\u00D6", "O")
					.replace("\u00DC", "U")
					.replaceAll("[\\\\/:*?\"<>|]", "_")
					: UUID.randomUUID().toString();
	}

	/**
	 * Decompresses in 2048-byte chunks and appends each chunk to an in-memory buffer until read
	 * returns -1.
	 */
	public static byte[] gunzipBytes(final byte[] data) throws IOException {
		try (
				ByteArrayInputStream iStream = new ByteArrayInputStream(data);
				ByteArrayOutputStream oStream = new ByteArrayOutputStream();
				GZIPInputStream decompressionStream = new GZIPInputStream(iStream);) {
			final byte b[] = new byte[GUNZIP_BUFFER_SIZE];
			int readed = 0;
			while ((readed = decompressionStream.read(b)) != -1) {
				oStream.write(b, 0, readed);
			}
			return oStream.toByteArray();
		}
	}

	private static final int GUNZIP_BUFFER_SIZE = 2048;

	public static byte[] gzipBytes(final byte[] data) throws IOException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzipStream = new GZIPOutputStream(baos);) {
			gzipStream.write(data);
			gzipStream.flush();
			// Closing before reading the buffer finishes the gzip stream, so the returned bytes
			// include the trailer.
			gzipStream.close();
			return baos.toByteArray();
		}
	}

	private static Signature getSignature(final Provider provider, final PublicKey pubKey) throws NoSuchAlgorithmException {

		final String sigAlgName;
		// The type pattern on the key interface picks the algorithm: RSA keys get SHA256withRSA
		// and EC keys get SHA256withECDSA.
		switch(pubKey) {
		case RSAKey rk -> sigAlgName = "SHA256withRSA";
		case ECKey ek -> sigAlgName = "SHA256withECDSA";
		default -> throw new IllegalArgumentException("Algoritmo de clave no soportado: " + pubKey.getAlgorithm());
		}

		LOGGER.info(
				() -> "Se va a crear un firmador con el algoritmo " +
						sigAlgName +
						(provider != null ? " y el proveedor " + provider.getName() : ""));

		return provider == null ? Signature.getInstance(sigAlgName) : Signature.getInstance(sigAlgName, provider);
	}
}
