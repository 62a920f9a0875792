/*
 * Manages certificate and private-key files on device storage. It locates the native core library,
 * deletes, reads and saves sign and km certificate/key pairs, and passes password and identity
 * checks to KSPkcs8Util. It also runs a CRL check over an encrypted socket session. Path-based
 * overloads derive file names through KSUtil.makeCertFilePath and makeKeyFilePath, while
 * KSCertificate overloads use the object's stored paths. Save methods build a directory from the
 * certificate subject, confine it under a base with isWithin, create it and write the files.
 * crlVerify must finish the key exchange on a KSClient before that client encrypts or decrypts.
 */
package com.selvetra.bignum;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSUtil;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class KSCertificateManager implements KSStorageConstants
{
	/* Native library detection */
	static public String libPath = null;

	/**
	 * Looks for the library in the app's private lib folder; for package p.q that is
	 * /data/data/p.q/lib/libKeySharp_Android_Core.so. libPath is assigned even when the file is
	 * absent and -601 is returned.
	 */
	static public int libInitialize(Context context)
	{
		libPath = "/data/data/" + context.getPackageName() + "/lib" + "/libKeySharp_Android_Core.so";
		File libCoreSO = new File(libPath);
		if (!libCoreSO.exists()) {
			return -601;
		}
		else {
			KSNative.getInstance();
			return 700;
		}
	}

	/**
	 * Does no file check and always returns 701, leaving libPath null.
	 */
	static public int libInitialize()
	{
		libPath = null;		/* default path */
		KSNative.getInstance();
		return 701;
	}

	/**
	 * The caller passes a directory, and the file name is appended to it. Unlike the Context
	 * overload, libPath changes only when the file exists, in which case 702 is returned.
	 */
	static public int libInitialize(String path)
	{
		path += "/libKeySharp_Android_Core.so";
		File libCoreSO = new File(path);
		if (!libCoreSO.exists()) {
			return -601;
		}
		else {
			libPath = path;
			KSNative.getInstance();
			return 702;
		}
	}

	/* Certificate and key management */
	static public int deleteCert(KSCertificate cert)
	{
		String certPath = cert.getPath();

		// GPKI pairs are removed by deleting only the certificate and key files from the object's
		// own paths. No km files or directory are touched. The key is deleted only after the
		// certificate delete succeeds, so a -303 result leaves the certificate already gone.
		if (certPath.contains("GPKI")) {
			String certFilePath = KSUtil.makeCertFilePath(cert.getCertPath());
			String keyFilePath = KSUtil.makeKeyFilePath(cert.getKeyPath());

			File certFile = new File(certFilePath);
			if (certFile.delete() == false) {
				return -302;
			}
			File keyFile = new File(keyFilePath);
			if (keyFile.delete() == false) {
				return -303;
			}
			return 0;
		}
		else {
			return deleteCert(certPath);
		}
	}

	static public int deleteCert(String certPath)
	{

		if (certPath == null || certPath.equals("")) {
			return -302;		/* parameter error */
		}
		String directoryPath = certPath;
		// The folder is recovered by stripping the sign file name; for example,
		// .../USER/cn=x/signCert.der becomes .../USER/cn=x. Any other input is treated as the
		// folder itself.
		if (certPath.contains("/signCert.der")) {
			directoryPath = certPath.replace("/signCert.der", "");
		}
		else if (certPath.contains("/signPri.key")) {
			directoryPath = certPath.replace("/signPri.key",  "");
		}
		String certFilePath = KSUtil.makeCertFilePath(certPath);
		String keyFilePath = KSUtil.makeKeyFilePath(certPath);

		// Deletion stops at the first failure. If the key file fails (-303), the certificate file
		// is already gone and the km files remain. A missing file (null path) counts as a failure.
		if (certFilePath == null || new File(certFilePath).delete() == false) {
			return -302;
		}
		if (keyFilePath == null || new File(keyFilePath).delete() == false) {
			return -303;
		}
		// The km pair is optional, so a missing or undeletable km file does not change the result.
		File kmCertFile = new File(directoryPath + "/kmCert.der");	/* delete kmCert.der */
		if (kmCertFile.exists() == true) {
			kmCertFile.delete();
		}
		File kmKeyFile = new File(directoryPath + "/kmPri.key");		/* delete kmPri.key */
		if (kmKeyFile.exists() == true) {
			kmKeyFile.delete();
		}
		// Only non-GPKI folders are removed. File.delete fails on a folder that still holds files,
		// and that outcome is ignored.
		if (certPath.contains("GPKI") == false) {
			File directory = new File(directoryPath);
			if (directory.exists() == true) {
				directory.delete();
			}
		}
		return 0;
	}

	static public int changePwd(String certPath, String oldPwd, String newPwd)
	{
		// The String overload derives the key path through makeKeyFilePath, and the KSCertificate
		// overload uses getKeyPath as is. Both return KSPkcs8Util.signFile's code unchanged.
		String keyFilePath = KSUtil.makeKeyFilePath(certPath);

		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.signFile(keyFilePath, oldPwd, newPwd);
	}

	static public int changePwd(KSCertificate cert, String oldPwd, String newPwd)
	{
		String keyFilePath = cert.getKeyPath();

		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.signFile(keyFilePath, oldPwd, newPwd);
	}

	static public int changeBytePwd(KSCertificate cert, byte[] oldPwd, byte[] newPwd)
	{
		String keyFilePath = cert.getKeyPath();

		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		// Same as changePwd but takes the passwords as byte arrays through signFileBytes.
		return pkcs8.signFileBytes(keyFilePath, oldPwd, newPwd);
	}

	static public boolean checkPwd(String certPath, String pwd)
	{
		String keyFilePath = KSUtil.makeKeyFilePath(certPath);

		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.checkPwdFromFile(keyFilePath, pwd);
	}

	static public boolean checkPwd(KSCertificate cert, String pwd)
	{
		String keyFilePath = cert.getKeyPath();

		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.checkPwdFromFile(keyFilePath, pwd);
	}

	static public boolean checkBytePwd(KSCertificate cert, byte[] pwd)
	{
		String keyFilePath = cert.getKeyPath();

		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		// The byte form calls checkKeyFromFile, not checkPwdFromFile as the String forms do.
		return pkcs8.checkKeyFromFile(keyFilePath, pwd);
	}


	static public int userVerify(String certPath, String password, String vid)
	{

		String certFilePath = KSUtil.makeCertFilePath(certPath);
		String keyFilePath = KSUtil.makeKeyFilePath(certPath);

		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		// verifyVid takes vid before password, the reverse of this method's parameter order.
		return pkcs8.verifyVid(certFilePath, keyFilePath, vid, password);
	}

	static public int userVerify(KSCertificate cert, String password, String vid)
	{

		String certFilePath = cert.getCertPath();
		String keyFilePath = cert.getKeyPath();

		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.verifyVid(certFilePath, keyFilePath, vid, password);
	}

	static public int userByteVerify(KSCertificate cert, byte[] password, byte[] vid)
	{
		String certFilePath = cert.getCertPath();
		String keyFilePath = cert.getKeyPath();

		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		// The byte form calls verifyVidWithKey with the same argument order as verifyVid.
		return pkcs8.verifyVidWithKey(certFilePath, keyFilePath, vid, password);
	}


	/* Get random number */
	static public byte[] getRandom(String certPath, String password)
	{
		String keyFilePath = KSUtil.makeKeyFilePath(certPath);

		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		// Returns whatever KSPkcs8Util.getRandom yields for the key file and password.
		return pkcs8.getRandom(keyFilePath, password);
	}

	static public byte[] getRandom(KSCertificate cert, String password)
	{
		String keyFilePath = cert.getKeyPath();

		KSPkcs8Util pkcs8 = new KSPkcs8Util();
		return pkcs8.getRandom(keyFilePath, password);
	}

	/* CRL verification */
	static public String crlVerify(String certPath, String host, int port)
	{
		/* Load the certificate */
		KSClient client = new KSClient();
		// Each failing step returns its own message string instead of throwing. The steps are:
		// read the certificate, connect, exchange keys, send, receive.
		byte[] signCert = null;
		String certFilePath = KSUtil.makeCertFilePath(certPath);
		try {
			signCert = KSUtil.readFile(certFilePath);
		} catch (IOException e1) {
			return "인증서를 로드할 수 없습니다.";
		}

		/* Connect to the key exchange server */
		SocketConnection conn = null;
		try {
			conn = new SocketConnection(host, port);
		} catch (SocketConnectionException e) {
			return "CRL 검증 서버와 연결할 수 없습니다.";
		}

		/* Key exchange */
		try {
			// A result of -100 triggers exactly one retry on the same connection and client. Any
			// other negative result, or a negative retry, ends the check with the code in
			// brackets.
			int exchangeReturn = performKeyExchange(conn, client);
			if (exchangeReturn < 0) {
				if (exchangeReturn == -100) {
					exchangeReturn = performKeyExchange(conn, client);		/* retry key exchange when returned -100 */
					if (exchangeReturn < 0) {
						return "CRL 검증 서버와 키교환을 실패하였습니다." + "[" + exchangeReturn + "]";
					}
				}
				else {
					return "CRL 검증 서버와 키교환을 실패하였습니다." + "[" + exchangeReturn + "]";
				}
			}
		} catch (Exception e) {
			return "CRL 검증 서버와 키교환을 실패하였습니다.";
		}

		/* CRL verification */
		try {
			// The certificate is framed with a two-byte big-endian length. A length of 1234
			// (0x04D2) is sent as 0x04, 0xD2, and only the low 16 bits of the length are kept. The
			// frame is encrypted with the session keys and sent with token type -16.
			byte[] msgBuffer = new byte[signCert.length + 2];
			msgBuffer[0] = (byte) ((signCert.length >>> 8) & 0xFF);
			msgBuffer[1] = (byte) ((signCert.length) & 0xFF);
			System.arraycopy(signCert, 0, msgBuffer, 2, signCert.length);
			conn.writeToken(client.encrypt(msgBuffer), (byte) -16);
		} catch (Exception e) {
			return "CRL 검증 서버로 메시지를 전송할 수 없습니다.";
		}

		try {
			byte[] msgBuffer = conn.readToken();
			// A non-empty reply is opened with the session keys and its first byte is the status:
			// only 0 is valid. An empty token or another status means the certificate is invalid; a
			// reply that does not open is a receive failure.
			if (msgBuffer != null && client.decrypt(msgBuffer)[0] == 0)
			{
				return "해당 인증서는 유효한 인증서입니다.";
			}
			else
			{
				return "해당 인증서는 유효하지 않은 인증서입니다.";
			}
		} catch (Exception e2) {
			return "CRL 검증 서버로부터 메시지를 수신할 수 없습니다.";
		}
	}

	/**
	 * Checks the file at the object's certificate path by passing it to the String overload. That
	 * overload then passes it through makeCertFilePath.
	 */
	static public String crlVerify(KSCertificate cert, String host, int port)
	{
		String signCertPath = cert.getCertPath();

		return crlVerify(signCertPath, host, port);
	}

	/**
	 * Sends keyInit's output as token type 1, then passes the server's reply to keyFinal.
	 * keyFinal's result, negative on failure, is returned unchanged. An exception from the socket
	 * propagates to the caller.
	 */
	private static int performKeyExchange(SocketConnection conn, KSClient client) throws Exception
	{
		byte[] msgBuffer = client.keyInit();
		conn.writeToken(msgBuffer, (byte) 1);
		byte[] resBuffer = conn.readToken();
		return client.keyFinal(resBuffer);
	}

	/* Certificate and key retrieval */
	static public byte[] getKmCert(String dirPath)
	{
		byte[] kmCert = null;
		try {
			// The km certificate sits beside the sign pair in the same folder. A read error gives
			// null.
			kmCert = KSUtil.readFile(dirPath + "/kmCert.der");
		} catch (IOException e) {
			kmCert = null;
		}

		if (kmCert == null) {
			return null;
		}
		return kmCert;
	}

	static public byte[] getKmCert(KSCertificate cert)
	{
		byte[] kmCert = null;

		String dirPath = cert.getDirPath();
		try {
			kmCert = KSUtil.readFile(dirPath + "/kmCert.der");
		} catch (IOException e) {
			kmCert = null;
		}

		if (kmCert == null) {
			return null;
		}
		return kmCert;
	}

	static public byte[] getKmPri(String dirPath)
	{
		byte[] kmPri = null;
		try {
			// Returns null when kmPri.key cannot be read.
			kmPri = KSUtil.readFile(dirPath + "/kmPri.key");
		} catch (IOException e) {
			kmPri = null;
		}
		return kmPri;
	}

	static public byte[] getKmPri(KSCertificate cert)
	{
		byte[] kmPri = null;

		String dirPath = cert.getDirPath();
		try {
			kmPri = KSUtil.readFile(dirPath + "/kmPri.key");
		} catch (IOException e) {
			kmPri = null;
		}
		return kmPri;
	}

	static public byte[] getCert(String certPath)
	{
		// Unlike getCert(KSCertificate), the path is first passed through makeCertFilePath. Read
		// errors give null.
		String certFilePath = KSUtil.makeCertFilePath(certPath);

		byte[] cert = null;
		try {
			cert = KSUtil.readFile(certFilePath);
		} catch (IOException e) {
			cert = null;
		}
		return cert;
	}

	static public byte[] getCert(KSCertificate cert)
	{
		String certFilePath = cert.getCertPath();

		byte[] signCert = null;
		try {
			signCert = KSUtil.readFile(certFilePath);
		} catch (IOException e) {
			signCert = null;
		}
		return signCert;
	}

	static public byte[] getPri(String certPath)
	{
		// Reads the key file named by makeKeyFilePath, or null on a read error.
		String keyFilePath = KSUtil.makeKeyFilePath(certPath);
		byte[] keyBuffer = null;

		try {
			keyBuffer = KSUtil.readFile(keyFilePath);
		} catch (IOException e) {
			keyBuffer = null;
		}
		return keyBuffer;
	}

	static public byte[] getPri(KSCertificate cert)
	{
		String keyFilePath = cert.getKeyPath();
		byte[] keyBuffer = null;

		try {
			keyBuffer = KSUtil.readFile(keyFilePath);
		} catch (IOException e1) {
			keyBuffer = null;
		}
		return keyBuffer;
	}

	/* Certificate and key save */
	static public boolean saveCertAndKey(String certPath, byte[] cert, byte[] key, Context context) throws IOException
	{
		try{
			// Every failure below, including thrown exceptions, becomes false, so the declared
			// IOException is never raised from this body.
			if(certPath == null) {
				return false;
			}

			// certPath is the NPKI folder; the user path of the NPKI branch is appended to it.
			if (certPath.endsWith("/") == false) {
				certPath += "/";
			}

			KSX509Util x509U = new KSX509Util(cert);
			// For a Korean certificate, the file names come from the subject CN as <cn>_sig.cer
			// and <cn>_sig.key. With certPath /sdcard/NPKI/, getParent() gives /sdcard, so the
			// folder is /sdcard/GPKI/Certificate/class2.
			if(x509U.isKoreanCertificate()) {
				String cn = new String(x509U.subject.getCommonName());
				// The pair goes to GPKI/Certificate/class2 beside the NPKI folder, where the lists read it.
				String gpkiDir = new File(certPath).getParent() + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2";
				String signCertPath = gpkiDir + "/" + cn + "_sig.cer";
				String signKeyPath = gpkiDir + "/" + cn + "_sig.key";
				// A CN that resolves outside the class2 folder, for instance one holding "../",
				// makes the save fail before any folder or file is written.
				if (!isWithin(gpkiDir, signCertPath) || !isWithin(gpkiDir, signKeyPath)) {
					return false;
				}
				new File(gpkiDir).mkdirs();
				KSUtil.saveFileAppend(signCertPath, cert, false);
				KSUtil.saveFileAppend(signKeyPath, key, false);
			}
			else {
				String org = new String(x509U.subject.getOrganization());
				String subjectDn = x509U.getSubjectDn();
				//OK now Create folders and save
				KSCertificateLoader.initDir(certPath,context);
				// The folder is certPath/<org>/USER/<subjectDn>. isWithin turns down an
				// organization or DN that would resolve outside certPath.
				String userPath = certPath + buildUserPath(org,subjectDn);
				if (!isWithin(certPath, userPath)) {
					return false;
				}
				File dir = new File(userPath);
				dir.mkdirs();

				// The certificate is written before the key, so a key write failure leaves the
				// certificate file in place.
				KSUtil.saveFileAppend(userPath + "/signCert.der", cert, false);
				KSUtil.saveFileAppend(userPath + "/signPri.key", key, false);
			}
		}catch(Exception e)
		{
			return false;
		}
		return true;
	}

	static public boolean saveCertAndKey(byte[] cert, byte[] key, Context context)
			throws IOException {
		// The NPKI folder is resolved from the current external storage state and "/NPKI/" by
		// KSCertificateLoader.getAbsolutePath.
		return saveCertAndKey(KSCertificateLoader.getAbsolutePath(Environment.getExternalStorageState(),
										"/NPKI/", context),
										cert, key, context);
	}


	/* Certificate save (KmCert & KmPri)*/

	static public boolean saveCertAndKey_Km(byte[] kmCert, byte[] kmPri, Context context)  throws IOException {
		// The folder is derived from the km certificate's own subject organization and DN. A
		// certificate that fails to parse gives false, and nothing is written.
		KSX509Util X509U = null;
		try {
			X509U = new KSX509Util(kmCert);
		} catch (KSException e) {
			e.printStackTrace();
			return false;
		}
		String org = new String(X509U.subject.getOrganization());
		String subjectDn = X509U.getSubjectDn();
		// When external storage is not mounted, the pair goes under the app's private data folder.
		// Otherwise it goes under EXTERNAL_ROOT_PATH.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				String absolutePath = "/data/data/" + context.getPackageName();
				KSCertificateLoader.initDir(absolutePath, context);
				String userPath = null;
				userPath = buildDataNpkiPath(org, subjectDn, context);
				KSUtil.saveFileAppend(userPath + "/kmCert.der", kmCert, false);
				KSUtil.saveFileAppend(userPath + "/kmPri.key", kmPri, false);
			}catch(Exception e)
			{
				e.printStackTrace();
				// Any failure, including a path turned down by the builders, is rethrown as a
				// plain IOException with no cause attached.
				throw new IOException();
			}
		} else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				//OK now Create folders and save
				KSCertificateLoader.initDir(EXTERNAL_ROOT_PATH,context);
				String userPath = null;
				userPath = buildNpkiPath(org, subjectDn, context);
				KSUtil.saveFileAppend(userPath + "/kmCert.der", kmCert, false);
				KSUtil.saveFileAppend(userPath + "/kmPri.key", kmPri, false);
			}catch(Exception e) {
				e.printStackTrace();
				throw new IOException();
			}
		}
		return true;
	}

	static public boolean saveCertAndKey_Sign_Km(byte[] signCert, byte[] signKey, byte[] kmCert, byte[] kmPri, Context context)  throws IOException {
		KSX509Util X509U = null;
		try {
			// All four files go into the folder derived from the sign certificate's subject. They
			// are written in order, and a failure partway leaves the earlier files in place.
			X509U = new KSX509Util(signCert);
		} catch (KSException e) {
			e.printStackTrace();
			return false;
		}
		String org = new String(X509U.subject.getOrganization());
		String subjectDn = X509U.getSubjectDn();
		//OK now Create folders and save
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				String absolutePath = "/data/data/" + context.getPackageName();
				KSCertificateLoader.initDir(absolutePath, context);
				String userPath = null;
				userPath = buildDataNpkiPath(org, subjectDn, context);
				KSUtil.saveFileAppend(userPath + "/signCert.der", signCert, false);
				KSUtil.saveFileAppend(userPath + "/signPri.key", signKey, false);
				KSUtil.saveFileAppend(userPath + "/kmCert.der", kmCert, false);
				KSUtil.saveFileAppend(userPath + "/kmPri.key", kmPri, false);
			}catch(Exception e)
			{
				e.printStackTrace();
				throw new IOException();
			}
		} else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				//OK now Create folders and save
				KSCertificateLoader.initDir(EXTERNAL_ROOT_PATH,context);
				String userPath = null;
				userPath = buildNpkiPath(org, subjectDn, context);
				KSUtil.saveFileAppend(userPath + "/signCert.der", signCert, false);
				KSUtil.saveFileAppend(userPath + "/signPri.key", signKey, false);
				KSUtil.saveFileAppend(userPath + "/kmCert.der", kmCert, false);
				KSUtil.saveFileAppend(userPath + "/kmPri.key", kmPri, false);
			}catch(Exception e) {
				e.printStackTrace();
				throw new IOException();
			}
		}
		return true;
	}

	/* Relative user directory: <org>/USER/<subjectDn> */
	static private String buildUserPath(String org, String subjectDn) {
		return org + "/" + "USER" + "/" + subjectDn;
	}

	/**
	 * Builds NPKI/<org>/USER/<subjectDn> under EXTERNAL_ROOT_PATH and creates it. The named
	 * issuers produce the same form as the default branch. Government organizations map to the
	 * shared GPKI/Certificate/class2 folder with no DN part.
	 */
	static private String buildNpkiPath(String org, String subjectDn, Context context) {
		String path = null;
		String base = EXTERNAL_ROOT_PATH + "/" + "NPKI";
		if (org.equals("yessign")) {
			path = EXTERNAL_ROOT_PATH + "/" + "NPKI" + "/" + "yessign" + "/" + "USER" + "/" + subjectDn;
		} else if (org.equals("SignKorea")) {
			path = EXTERNAL_ROOT_PATH + "/" + "NPKI" + "/" + "SignKorea" + "/" + "USER" + "/" + subjectDn;
		} else if (org.equals("KICA")) {
			path = EXTERNAL_ROOT_PATH + "/" + "NPKI" + "/" + "KICA" + "/" + "USER" + "/" + subjectDn;
		} else if (org.equals("CrossCert")) {
			path = EXTERNAL_ROOT_PATH + "/" + "NPKI" + "/" + "CrossCert" + "/" + "USER" + "/" + subjectDn;
		} else if (org.equals("TradeSign")) {
			path = EXTERNAL_ROOT_PATH + "/" + "NPKI" + "/" + "TradeSign" + "/" + "USER" + "/" + subjectDn;
		} else if (org.equals("NCASign")) {
			path = EXTERNAL_ROOT_PATH + "/" + "NPKI" + "/" + "NCASign" + "/" + "USER" + "/" + subjectDn;
		} else if (org.equals("Government of Korea") || "Republic of Korea".equals(org) || "Public of Korea".equals(org) || "Private of Korea".equals(org)) {
			path = EXTERNAL_ROOT_PATH + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2";
			// The GPKI folder becomes its own base, so the containment check below always passes
			// for it.
			base = path;
		} else {
			path = EXTERNAL_ROOT_PATH + "/" + "NPKI" + "/" + org + "/" + "USER" + "/" + subjectDn;
		}
		// Only org and subjectDn come from the certificate, so they alone can push the path
		// outside NPKI. Such a path throws before any folder is created.
		if (!isWithin(base, path)) {
			throw new IllegalArgumentException("invalid certificate path");
		}
		File dir = new File(path);
		dir.mkdirs();
		return path;
	}

	/**
	 * Mirrors buildNpkiPath but roots both the NPKI and GPKI trees in /data/data/<package>, used
	 * when external storage is not mounted.
	 */
	static private String buildDataNpkiPath(String org, String subjectDn, Context context) {
		String path = null;
		String base = "/data/data/" + context.getPackageName() + "/" + "NPKI";
		if (org.equals("yessign")) {
			path = "/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "yessign" + "/" + "USER" + "/" + subjectDn;
		} else if (org.equals("SignKorea")) {
			path = "/data/data/" + context.getPackageName()
					+ "/" + "NPKI" + "/" + "SignKorea" + "/" + "USER" + "/" + subjectDn;
		} else if (org.equals("KICA")) {
			path = "/data/data/" + context.getPackageName()
					+ "/" + "NPKI" + "/" + "KICA" + "/" + "USER" + "/" + subjectDn;
		} else if (org.equals("CrossCert")) {
			path = "/data/data/" + context.getPackageName()
					+ "/" + "NPKI" + "/" + "CrossCert" + "/" + "USER" + "/" + subjectDn ;
		} else if (org.equals("TradeSign")) {
			path = "/data/data/" + context.getPackageName()
					+ "/" + "NPKI" + "/" + "TradeSign" + "/" + "USER" + "/" + subjectDn;
		} else if (org.equals("NCASign")) {
			path = "/data/data/" + context.getPackageName()
					+ "/" + "NPKI" + "/" + "NCASign" + "/" + "USER" + "/" + subjectDn;
		} else if (org.equals("Government of Korea") || "Republic of Korea".equals(org) || "Public of Korea".equals(org) || "Private of Korea".equals(org)) {
			path = "/data/data/" + context.getPackageName() + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2";
			base = path;
		} else {
			path = "/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + org + "/" + "USER" + "/" + subjectDn;
		}
		if (!isWithin(base, path)) {
			throw new IllegalArgumentException("invalid certificate path");
		}
		File dir = new File(path);
		dir.mkdirs();
		return path;
	}

	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links, before comparing.
	 * Appending the separator keeps a sibling such as /x/NPKI2 from counting as inside /x/NPKI. An
	 * IOException while resolving counts as outside.
	 */
	static private boolean isWithin(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
