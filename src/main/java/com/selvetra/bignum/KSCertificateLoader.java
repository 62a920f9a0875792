/*
 * Finds, creates and filters the certificate files the app uses for signing. They sit in an NPKI
 * folder tree, with trust certificates in per-CA folders and user certificates under each CA's
 * USER folder, and in a GPKI/Certificate/class2 folder, on internal app storage and, when mounted,
 * on external storage. Most listing methods first call initDir on a storage root, which builds
 * that tree and copies bundled trust certificates out of the app assets. They then walk the
 * folders through loadCertificate, loadUserCertificates, loadGpkiCertificates or the recursive
 * collectCertificates, each turning signCert.der or *_sig.cer files into KSCertificate objects. No
 * fields are kept, so every call rereads the disk, and the returned raw Vectors can be narrowed
 * with the expiry, issuer CN, issuer DN and policy OID filters.
 */
package com.selvetra.bignum;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSUtil;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

	/**
	 * Holds only static methods; it implements the storage constants interface so
	 * EXTERNAL_STORAGE_PATH can be used unqualified below.
	 */
	public class KSCertificateLoader implements KSStorageConstants {
		
		// 유효시간이 만료된 공인인증서를 걸러낸다
		public static Vector FilterByExpiredTime(Vector certificates) {
			// Builds a fresh Vector, so the caller's list is left untouched and the kept
			// certificates stay in their original order.
			Vector new_certificates = new Vector();
			for (int i=0; i<certificates.size(); i++) {
				if (((KSCertificate)certificates.get(i)).isExpired() == false) new_certificates.add((KSCertificate)certificates.get(i));
			}
			return new_certificates;
		}
		/**
		 * Returns at most one certificate, the signCert.der under NPKI/KISA, or an empty Vector
		 * when that file is missing or cannot be parsed.
		 */
		public static Vector getRootCertificateList(Context context)
		{
			Vector certificateVector = new Vector();
			// Both branches run the same steps, so the storage state does not change the result;
			// initDir runs first so the bundled trust certificate is copied in before it is read.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				initDir("/data/data/" + context.getPackageName(), context);
				KSCertificate certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "KISA");
				if (certificate!=null) certificateVector.addElement(certificate);
			} else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// Trust certificates are read from the app's own folder, which other apps cannot write.
				initDir("/data/data/" + context.getPackageName(), context);
				KSCertificate certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "KISA");
				if (certificate!=null) certificateVector.addElement(certificate);
			}
			return certificateVector;
		}
		/**
		 * Returns up to six CA certificates, one per CA folder under the internal NPKI tree; a
		 * folder whose signCert.der is missing or unparsable is skipped rather than leaving a null
		 * entry.
		 */
		public static Vector getCACertificateList(Context context) {
			Vector certificateVector = new Vector();
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				initDir("/data/data/" + context.getPackageName(), context);
				// The order of these calls fixes the order of the returned Vector, which callers
				// that index into it depend on.
				KSCertificate certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "SignKorea");
				if (certificate!=null) certificateVector.addElement(certificate);
				certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "yessign");
				if (certificate!=null) certificateVector.addElement(certificate);
				certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "KICA");
				if (certificate!=null) certificateVector.addElement(certificate);
				certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "CrossCert");
				if (certificate!=null) certificateVector.addElement(certificate);
				certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "TradeSign");
				if (certificate!=null) certificateVector.addElement(certificate);
				certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "NCASign");
				if (certificate!=null) certificateVector.addElement(certificate);
			} else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// Trust certificates are read from the app's own folder, which other apps cannot write.
				initDir("/data/data/" + context.getPackageName(), context);
				KSCertificate certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "SignKorea");
				if (certificate!=null) certificateVector.addElement(certificate);
				certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "yessign");
				if (certificate!=null) certificateVector.addElement(certificate);
				certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "KICA");
				if (certificate!=null) certificateVector.addElement(certificate);
				certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "CrossCert");
				if (certificate!=null) certificateVector.addElement(certificate);
				certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "TradeSign");
				if (certificate!=null) certificateVector.addElement(certificate);
				certificate = loadCertificate("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + "NCASign");
				if (certificate!=null) certificateVector.addElement(certificate);
			}
			
			return certificateVector;
		}
		
		
		/**
		 * Gathers user certificates from every NPKI/<CA>/USER folder; with storage mounted it
		 * reads the external root first and then the internal one, appending both into one Vector.
		 */
		public static Vector getUserCertificateList(Context context) throws KSException {
			Vector certificateVector = new Vector();
			Vector vCertificateVector = new Vector();
			Vector vCertificateVector2 = new Vector();
			
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				initDir("/data/data/" + context.getPackageName(), context);
				File npki = new File("/data/data/" + context.getPackageName() + "/" + "NPKI");
				// Every entry of NPKI, including the trust-only KISA folder, is probed for a USER
				// subfolder; loadUserCertificates returns an empty Vector when that folder is
				// absent.
				String idn[] = npki.list();
				
				for (int i=0; i<idn.length; i++) {
					try {
						vCertificateVector = loadUserCertificates("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + idn[i] + "/" + "USER");
						for (int j=0; j<vCertificateVector.size(); j++) {
							certificateVector.addElement((KSCertificate)vCertificateVector.elementAt(j));
						}
					} catch(Exception e) {
						// A failure in one CA folder only drops that folder's certificates; those
						// already appended from earlier folders stay in the result.
						vCertificateVector = new Vector();
					}
				}
			} else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// The external root is made ready with the same folder tree and bundled trust
				// certificates as the internal one.
				initDir(EXTERNAL_STORAGE_PATH, context);
				File npki = new File(EXTERNAL_STORAGE_PATH + "/" + "NPKI");
				String idn[] = npki.list();
				
				for (int i=0; i<idn.length; i++) {
					try {
						vCertificateVector = loadUserCertificates(EXTERNAL_STORAGE_PATH + "/" + "NPKI" + "/" + idn[i] + "/" + "USER");
						for (int j=0; j<vCertificateVector.size(); j++) {
							certificateVector.addElement((KSCertificate)vCertificateVector.elementAt(j));
						}
					} catch(Exception e) {
						vCertificateVector = new Vector();
					}
				}
				// The internal tree is appended after the external one, so a certificate present
				// in both places appears twice, external copy first.
				File npki_test = new File("/data/data/" + context.getPackageName() + "/" + "NPKI");
				if (npki_test!=null) {
					initDir("/data/data/" + context.getPackageName(), context);
					idn = npki_test.list();
						
					for (int i=0; i<idn.length; i++) {
						try {
							vCertificateVector = loadUserCertificates("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + idn[i] + "/" + "USER");
							for (int j=0; j<vCertificateVector.size(); j++) {
								certificateVector.addElement((KSCertificate)vCertificateVector.elementAt(j));
							}
						} catch(Exception e) {
							vCertificateVector = new Vector();
						}
					}
				}
			} else {
				throw new KSException("Error : No Certificate Saving Place");
			}
			
			return certificateVector;
		}
		
		/**
		 * Keeps certificates whose issuer CN equals one of the '|' separated names, ignoring case;
		 * a null or empty name string returns the input Vector itself, not a copy.
		 */
		public static Vector cnCertFilter(Vector vCerts, String szCNs) throws KSException
		{
			Vector vRtnCert = new Vector();
			String[] arrayCNList 	= null;
						
			if(szCNs != null && !szCNs.equals("")){
				// Splitting drops trailing empty parts: "A|B" gives two names, while "|" gives an
				// empty array and so an empty result.
				arrayCNList	= szCNs.split("\\|");
				
				if(arrayCNList == null || arrayCNList.length == 0)
					return vRtnCert;
			}
			else{
				return vCerts;
			}
			
			
			for (int iCnt = 0; iCnt < vCerts.size(); iCnt++) {
				KSCertificate cert = (KSCertificate)vCerts.get(iCnt);
				for(int j = 0; j < arrayCNList.length; j++){					
					// Each match is added separately, so a name listed twice, such as "ca|CA",
					// adds the same certificate twice.
					if (cert.getIssuerCn().toLowerCase().equals(arrayCNList[j].toLowerCase())) {
						vRtnCert.add(cert);
					}
				}
			}
			
			return vRtnCert;
		}
		
		
		/**
		 * Works like cnCertFilter but compares the full issuer DN, ignoring case; the DN must
		 * match the entry exactly, with no trimming or reordering of its parts.
		 */
		public static Vector issuerCertFilter(Vector vCerts, String szIssuerDns) throws KSException
		{
			Vector vRtnCert = new Vector();
			String[] arrayIssuerNList 	= null;
						
			if(szIssuerDns != null && !szIssuerDns.equals("")){
				arrayIssuerNList	= szIssuerDns.split("\\|");
				if(arrayIssuerNList == null || arrayIssuerNList.length == 0){
					return vRtnCert;
				}
			}
			else{
				return vCerts;
			}
			
			// A certificate matching two entries of the list is added once per match.
			for (int iCnt = 0; iCnt < vCerts.size(); iCnt++) {
				KSCertificate cert = (KSCertificate)vCerts.get(iCnt);
				for(int j = 0; j < arrayIssuerNList.length; j++){
					
					if (cert.getIssuerDn().toLowerCase().equals(arrayIssuerNList[j].toLowerCase())) {
						vRtnCert.add(cert);
					}
				}
			}
			
			return vRtnCert;
		}
		
		
		/**
		 * Works like cnCertFilter but compares the certificate's policy OID string with each '|'
		 * separated entry, ignoring case.
		 */
		public static Vector policyOidCertFilter(Vector vCerts, String szPolicyOids) throws KSException
		{
			Vector vRtnCert = new Vector();
			String[] arrayPolicyOidList 	= null;
						
			if(szPolicyOids != null && !szPolicyOids.equals("")){
				arrayPolicyOidList	= szPolicyOids.split("\\|");
				if(arrayPolicyOidList == null || arrayPolicyOidList.length == 0){
					return vRtnCert;
				}
			}
			else{
				return vCerts;
			}
			
			for (int iCnt = 0; iCnt < vCerts.size(); iCnt++) {
				KSCertificate cert = (KSCertificate)vCerts.get(iCnt);
				for(int j = 0; j < arrayPolicyOidList.length; j++){
					
					if (cert.getOID().toLowerCase().equals(arrayPolicyOidList[j].toLowerCase())) {
						vRtnCert.add(cert);
					}
				}
			}
			
			return vRtnCert;
		}
		
		
		
		
		
		
		/**
		 * Same as getUserCertificateList, plus the GPKI class2 certificates of each root, appended
		 * after that root's NPKI certificates.
		 */
		public static Vector getUserCertificateListWithGpki(Context context) throws KSException {
			Vector certificateVector = new Vector();
			Vector vCertificateVector = new Vector();
			Vector vCertificateVector2 = new Vector();
			
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				initDir("/data/data/" + context.getPackageName(), context);
				File npki = new File("/data/data/" + context.getPackageName() + "/" + "NPKI");
				String idn[] = npki.list();
				
				for (int i=0; i<idn.length; i++) {
					try {
						vCertificateVector = loadUserCertificates("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + idn[i] + "/" + "USER");
						for (int j=0; j<vCertificateVector.size(); j++) {
							certificateVector.addElement((KSCertificate)vCertificateVector.elementAt(j));
						}
					} catch(Exception e) {
						vCertificateVector = new Vector();
					}
				}
				
				try {
					// GPKI certificates are read only from class2; initDir creates class1 as well,
					// but nothing here reads it.
					vCertificateVector2 = loadGpkiCertificates("/data/data/" + context.getPackageName() + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
					for (int j=0; j<vCertificateVector2.size(); j++) {
						certificateVector.addElement((KSCertificate)vCertificateVector2.elementAt(j));
					}
				} catch(Exception e) {
					vCertificateVector2 = new Vector();
				}
			} else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				initDir(EXTERNAL_STORAGE_PATH, context);
				File npki = new File(EXTERNAL_STORAGE_PATH + "/" + "NPKI");
				String idn[] = npki.list();
				
				for (int i=0; i<idn.length; i++) {
					try {
						vCertificateVector = loadUserCertificates(EXTERNAL_STORAGE_PATH + "/" + "NPKI" + "/" + idn[i] + "/" + "USER");
						for (int j=0; j<vCertificateVector.size(); j++) {
							certificateVector.addElement((KSCertificate)vCertificateVector.elementAt(j));
						}
					} catch(Exception e) {
						vCertificateVector = new Vector();
					}
				}
				
				try {
					vCertificateVector2 = loadGpkiCertificates(EXTERNAL_STORAGE_PATH + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
					for (int j=0; j<vCertificateVector2.size(); j++) {
						certificateVector.addElement((KSCertificate)vCertificateVector2.elementAt(j));
					}
				} catch(Exception e) {
					vCertificateVector2 = new Vector();
				}
				
				// The internal tree is scanned only if its NPKI folder already exists, and its
				// GPKI folder only if class2 exists.
				File npki_test = new File("/data/data/" + context.getPackageName() + "/" + "NPKI");
				if (npki_test.exists()) {
					initDir("/data/data/" + context.getPackageName(), context);
					idn = npki_test.list();
						
					for (int i=0; i<idn.length; i++) {
						// Unlike the external loop above, this call has no try block, so an
						// exception here ends the whole method.
						vCertificateVector = loadUserCertificates("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + idn[i] + "/" + "USER");
						for (int j=0; j<vCertificateVector.size(); j++) {
							certificateVector.addElement((KSCertificate)vCertificateVector.elementAt(j));
						}
					}
				}
				
				File gpki = new File("/data/data/" + context.getPackageName() + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
				if (gpki.exists()) {
					vCertificateVector2 = loadGpkiCertificates("/data/data/" + context.getPackageName() + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
					for (int j=0; j<vCertificateVector2.size(); j++) {
						certificateVector.addElement((KSCertificate)vCertificateVector2.elementAt(j));
					}
				}
			} else {
				throw new KSException("Error : No Certificate Saving Place");
			}
			
			return certificateVector;
		}
		
		/**
		 * Same NPKI then GPKI scan against one caller-given root instead of choosing a root by
		 * storage state; the root is created and seeded by initDir first.
		 */
		public static Vector getUserCertificateListWithGpki(String path, Context context) throws KSException {
			Vector certificateVector = new Vector();
			Vector vCertificateVector = new Vector();
			Vector vCertificateVector2 = new Vector();
			
			initDir(path, context);
			File npki = new File(path + "/" + "NPKI");
			String idn[] = npki.list();
			
			for (int i=0; i<idn.length; i++) {
				try {
					vCertificateVector = loadUserCertificates(path + "/" + "NPKI" + "/" + idn[i] + "/" + "USER");
					for (int j=0; j<vCertificateVector.size(); j++) {
						certificateVector.addElement((KSCertificate)vCertificateVector.elementAt(j));
					}
				} catch(Exception e) {
					vCertificateVector = new Vector();
				}
			}
			
			try {
				vCertificateVector2 = loadGpkiCertificates(path + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
				for (int j=0; j<vCertificateVector2.size(); j++) {
					certificateVector.addElement((KSCertificate)vCertificateVector2.elementAt(j));
				}
			} catch(Exception e) {
				vCertificateVector2 = new Vector();
			}
			
			return certificateVector;
		}
		
		/**
		 * Lists only GPKI class2 certificates; it never calls initDir, so a missing folder yields
		 * an empty Vector rather than being created.
		 */
		public static Vector getGpkiUserCertificateList(Context context) throws KSException {
			Vector certificateVector	= new Vector();
			Vector vCertificateVector	= new Vector();
			
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				try {
					vCertificateVector = loadGpkiCertificates("/data/data/" + context.getPackageName() + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
					for (int j=0; j<vCertificateVector.size(); j++) {
						certificateVector.addElement((KSCertificate)vCertificateVector.elementAt(j));
					}
				} catch(Exception e) {
					vCertificateVector = new Vector();
				}
			} else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
				try {
					vCertificateVector = loadGpkiCertificates(EXTERNAL_STORAGE_PATH + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
					for (int j=0; j<vCertificateVector.size(); j++) {
						certificateVector.addElement((KSCertificate)vCertificateVector.elementAt(j));
					}
				} catch(Exception e) {
					vCertificateVector = new Vector();
				}
				
				// With storage mounted, internal GPKI certificates are appended after the external
				// ones.
				File gpki = new File("/data/data/" + context.getPackageName() + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
				if (gpki.exists() == true) {
					try {
						vCertificateVector = loadGpkiCertificates("/data/data/" + context.getPackageName() + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
						for (int j=0; j<vCertificateVector.size(); j++) {
							certificateVector.addElement((KSCertificate)vCertificateVector.elementAt(j));
						}
					} catch(Exception e) {
						vCertificateVector = new Vector();
					}
				}
			}
			
			return certificateVector;
		}
		
		/**
		 * Returns the position of the first user certificate whose subject DN matches, ignoring
		 * case and surrounding spaces, or -301 when none does or subjectDn is null.
		 */
		public static int getUserCertificate(String subjectDn, Context context) throws UnsupportedEncodingException, KSException {
			if (subjectDn==null) return -301;
			
			// The index refers to this freshly built list, so it is meaningful only against a list
			// built the same way while the folders are unchanged.
			Vector certificateVector = getUserCertificateList(context);
			
			for (int i=0; i<certificateVector.size(); i++) {
				if (((KSCertificate)certificateVector.elementAt(i)).getSubjectDn().toLowerCase().trim().equals(subjectDn.toLowerCase().trim())) return i;
			}
			return -301;
		}
		
		/**
		 * Returns null when signCert.der is absent from the folder or the certificate cannot be
		 * built.
		 */
		private static KSCertificate loadCertificate(String path) {
			byte[] certificate 	= null;
			// The private key path passed below is the text "null", not a null reference.
			String certPath 	= path + "/" + "signCert.der";
			KSCertificate ksCert = null;
			File cert = new File(certPath);
			
			if (cert.exists()) {
				try {
					// If the read fails, certificate stays null and is still handed to the
					// constructor.
					certificate = KSUtil.readFile(certPath);
				} catch(IOException e) {
					e.printStackTrace();
				}

				try {
					ksCert = new KSCertificate(certificate, path, certPath, "null");
				} catch(KSException e) {
					e.printStackTrace();
				}
			}
			
			return ksCert;
		}
		
		/**
		 * Treats each entry of the USER folder as one certificate folder holding signCert.der and
		 * signPri.key.
		 */
		private static Vector loadUserCertificates(String path) {
			File userDir 			= new File(path);
			File[] pathes 			= null;
			Vector certificateVector = new Vector();
			
			if ((userDir.exists()) && (userDir.isDirectory())) {
				String dirNameAsCertificateID[] = userDir.list();
				
				for (int i=0; i<dirNameAsCertificateID.length; i++) {
					String keyPath  	= path + "/" + dirNameAsCertificateID[i];
					try {
						// Only the certificate file is read here; the key path is just stored in
						// the KSCertificate.
						String certPath = keyPath + "/" + "signCert.der";
						String keyPathS = keyPath + "/" + "signPri.key";
						byte[] cert = KSUtil.readFile(certPath);
						
						KSCertificate tempCert = new KSCertificate(cert, keyPath, certPath, keyPathS);
						
						certificateVector.addElement(tempCert);
					} catch(Exception e) {
						// A folder that fails to load is printed and skipped, so one bad folder
						// does not drop the others.
						System.out.println(e);
					}
				}
			}
			return certificateVector;
		}
		
		/**
		 * Picks every file whose name contains "_sig.cer" and pairs it with a key file of the same
		 * stem ending in "_sig.key".
		 */
		private static Vector loadGpkiCertificates(String path) {
			File userDir 			= new File(path);
			Vector certificateVector = new Vector();
			File[] pathes 			= null;
			
			if (userDir.exists()) {
				String dirNameAsCertificateID[] = userDir.list();
				
				for (int i=0; i<dirNameAsCertificateID.length; i++) {
					// The match is a substring test, so a name like "x_sig.cer.bak" also passes.
					if (dirNameAsCertificateID[i].indexOf("_sig.cer")!=-1) {
						try {
							String certPath = path + "/" + dirNameAsCertificateID[i];
							// String.replace changes every occurrence across the whole path, so a
							// folder whose name contains "_sig.cer" is changed as well.
							String keyPathS = certPath.replace("_sig.cer", "_sig.key");
							byte[] cert = KSUtil.readFile(certPath);
							
							// Unlike NPKI certificates, the folder passed here is the shared
							// class2 folder, not a folder of its own.
							KSCertificate tempCert = new KSCertificate(cert, path, certPath, keyPathS);
							
							certificateVector.addElement(tempCert);
						} catch(Exception e) {
							System.out.println(e);
						}
					}
				}
			}
			return certificateVector;
		}
		
		/**
		 * Idempotent: it only creates what is missing and copies a bundled trust certificate only
		 * when signCert.der is absent, so an existing file is never overwritten.
		 */
		public static void initDir(String targetPath, Context context) {

			// NPKI
			File parentDirectory = new File(targetPath + "/" + "NPKI");
			if (parentDirectory.exists()==false) parentDirectory.mkdirs();
			
			// NPKI/KISA
			File certificatePath = new File(targetPath + "/" + "NPKI" + "/" + "KISA");
			// KISA gets no USER subfolder, unlike the other CA folders below.
			if (certificatePath.exists()==false) certificatePath.mkdirs();
			if (new File(targetPath + "/" + "NPKI" + "/" + "KISA" + "/" + "signCert.der").exists()==false) copyAssetCertificate(context, targetPath, "NPKI/KISA");			
			
			// NPKI/yessign
			certificatePath = new File(targetPath + "/" + "NPKI" + "/" + "yessign" + "/" + "USER");
			// mkdirs on the USER path also creates the CA folder itself, so the copy target below
			// exists before copyAssetCertificate writes into it.
			if (certificatePath.exists()==false) certificatePath.mkdirs();
			if (new File(targetPath + "/" + "NPKI" + "/" + "yessign" + "/" + "signCert.der").exists()==false) copyAssetCertificate(context, targetPath, "NPKI/yessign");
			
			// NPKI/SignKorea
			certificatePath = new File(targetPath + "/" + "NPKI" + "/" + "SignKorea" + "/" + "USER");
			if (certificatePath.exists()==false) certificatePath.mkdirs();
			if (new File(targetPath + "/" + "NPKI" + "/" + "SignKorea" + "/" + "signCert.der").exists()==false) copyAssetCertificate(context, targetPath, "NPKI/SignKorea");		

			// NPKI/KICA
			certificatePath = new File(targetPath + "/" + "NPKI" + "/" + "KICA" + "/" + "USER");
			if (certificatePath.exists()==false) certificatePath.mkdirs();
			if (new File(targetPath + "/" + "NPKI" + "/" + "KICA" + "/" + "signCert.der").exists()==false) copyAssetCertificate(context, targetPath, "NPKI/KICA");		

			// NPKI/CrossCert
			certificatePath = new File(targetPath + "/" + "NPKI" + "/" + "CrossCert" + "/" + "USER");
			if (certificatePath.exists()==false) certificatePath.mkdirs();
			if (new File(targetPath + "/" + "NPKI" + "/" + "CrossCert" + "/" + "signCert.der").exists()==false) copyAssetCertificate(context, targetPath, "NPKI/CrossCert");		

			// NPKI/TradeSign
			certificatePath = new File(targetPath + "/" + "NPKI" + "/" + "TradeSign" + "/" + "USER");
			if (certificatePath.exists()==false) certificatePath.mkdirs();
			if (new File(targetPath + "/" + "NPKI" + "/" + "TradeSign" + "/" + "signCert.der").exists()==false) copyAssetCertificate(context, targetPath, "NPKI/TradeSign");		

			// NPKI/NCASign
			certificatePath = new File(targetPath + "/" + "NPKI" + "/" + "NCASign" + "/" + "USER");
			if (certificatePath.exists()==false) certificatePath.mkdirs();
			if (new File(targetPath + "/" + "NPKI" + "/" + "NCASign" + "/" + "signCert.der").exists()==false) copyAssetCertificate(context, targetPath, "NPKI/NCASign");		
			
			// GPKI
			parentDirectory = new File(targetPath + "/" + "GPKI");
			if (parentDirectory.exists()==false) parentDirectory.mkdirs();
			
			// GPKI/Certificate
			certificatePath = new File(targetPath + "/" + "GPKI" + "/" + "Certificate");
			if (certificatePath.exists()==false) certificatePath.mkdirs();
			
			// GPKI/Certificate/class1
			certificatePath = new File(targetPath + "/" + "GPKI" + "/" + "Certificate" + "/" + "class1");
			// Both class folders are created, although only class2 is read in this class.
			if (certificatePath.exists()==false) certificatePath.mkdirs();
			
			// GPKI/Certificate/class2
			certificatePath = new File(targetPath + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
			if (certificatePath.exists()==false) certificatePath.mkdirs();
		}
		
		/**
		 * Copies assets/<target>/signCert.der to <path>/<target>/signCert.der; any I/O failure is
		 * only printed, leaving the certificate absent.
		 */
		private static void copyAssetCertificate(Context context, String path, String target) {
			AssetManager am = context.getResources().getAssets();
			InputStream trustAuthorityCert;
		    
			try {
			    trustAuthorityCert = am.open(target + "/signCert.der");
			    // The buffer is sized by available() and filled by a single read call.
			    byte[] trustAuthorityCertData = new byte[trustAuthorityCert.available()];
			    trustAuthorityCert.read(trustAuthorityCertData);
			    trustAuthorityCert.close();
			    KSUtil.saveFileAppend(path + "/" + target + "/" + "signCert.der", trustAuthorityCertData, false);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		/**
		 * Appends a trailing slash if needed, then roots the path in app storage unless mode is
		 * exactly MEDIA_MOUNTED, in which case it uses the external storage directory.
		 */
		public static String getAbsolutePath(String mode, String relativePath, Context context){
			if(!relativePath.endsWith("/"))
				relativePath = relativePath + "/";
			if(!Environment.MEDIA_MOUNTED.equals(mode)){
				// relativePath must start with '/', since nothing is inserted after the package
				// name: "/NPKI/" gives "/data/data/<package>/NPKI/".
				return "/data/data/" + context.getPackageName() + relativePath;
			}
			else{
				return Environment.getExternalStorageDirectory().getPath() + relativePath;
			}
		}
		public static Iterable getCertificateListfromApp(Context context) throws KSException, IOException{
			// "app" is not MEDIA_MOUNTED, so the internal root is chosen.
			String appRootCertPath = getAbsolutePath("app", "/NPKI/", context); 
			return getCertificateList(context, new String[] {appRootCertPath});
		}
		public static Iterable getCertificateListfromSDCard(Context context) throws KSException, IOException{
			// Passing MEDIA_MOUNTED as the mode picks the external root without checking that
			// storage is actually mounted.
			String sdcardRootCertPath = getAbsolutePath(Environment.MEDIA_MOUNTED, "/NPKI/", context);
			return getCertificateList(context, new String[] {sdcardRootCertPath});
		}
		/**
		 * Lists every loadable user certificate found under each given NPKI root, in root order,
		 * as one List.
		 */
		public static Iterable getCertificateList(Context context, String[] certRoots) throws KSException, IOException{
			List certList = new ArrayList();
			for(String certRoot : certRoots){
				// certRoot is the NPKI folder, so the tree is made in the folder above it.
				initDir(new File(certRoot).getParent(), context);
				// File drops the trailing slash, so for ".../NPKI/" the parent passed to initDir
				// is the package folder, matching the roots used elsewhere.
				List tmpCertList = collectCertificates(certRoot);
				// A null result means the root was empty or unreadable and adds nothing.
				if(tmpCertList != null){
					for(KSCertificate kscert : (List<KSCertificate>) tmpCertList){
						certList.add(kscert);
					}
				}
			}
			return certList;
		}
		/**
		 * The seven CA folder names that initDir creates and seeds with trust certificates.
		 */
		private static String[] getCertificateDirNames(){
			String[] dirNms = {"KISA",
					"yessign",
					"SignKorea",
					"KICA",
					"CrossCert",
					"TradeSign",
					"NCASign"};
			return dirNms;
		}
		/**
		 * Recursively walks targetDir depth-first and builds a KSCertificate from each
		 * signCert.der outside the CA folders themselves.
		 */
		private static List collectCertificates(String targetDir) throws KSException, IOException{
			List certList = null;
			String[] nodeNames = new File(targetDir).list();
			// list() returns null for a missing path or a plain file, which is how the recursion
			// stops at files.
			if(nodeNames == null){
				return null;
			}
			// An empty folder also returns null rather than an empty list, so callers must check
			// for null.
			if (nodeNames.length == 0){
				return null;
			}
			
			certList = new ArrayList();
			
			for(String nnm : nodeNames){
				File _f = new File(targetDir + "/" + nnm);
				// Children are walked in the order list() gives, which need not be sorted.
				if(_f.isDirectory()){
					List tmpCertList = collectCertificates(targetDir + "/" + nnm);
					if(tmpCertList != null)
						for(KSCertificate kscert : (List<KSCertificate>)tmpCertList){
							certList.add(kscert);
						}
				}
				// For NPKI/yessign/signCert.der the parent name "yessign" is in the list, so that
				// trust certificate is skipped, while NPKI/yessign/USER/<id>/signCert.der is kept.
				if(nnm.equals("signCert.der")){
					
					// certificates directly inside a CA directory are skipped
					boolean isDir = false;
					// The test uses only the immediate parent's name, so a user folder named like
					// a CA folder is skipped too.
					String ctDir = new File(targetDir + "/" + nnm).getParentFile().getName();
					for(String dr : getCertificateDirNames()){
						isDir |= ctDir.equals(dr);
						if(isDir)
							break;
					}
					if(isDir)
						continue;
					// Any failure to read or parse a kept file is thrown out of the whole walk
					// instead of skipping that file.
					certList.add(new KSCertificate(KSUtil.readFile(targetDir + "/" + nnm), targetDir + "/"));
				}
			}
			
			return certList;
			
		}
	}
