/*
 * Turns an encrypted QR string into a certificate and private key fetched from a relay server.
 * Each constructor base64-decodes the string, decrypts it natively, and parses it into a
 * RelayPayload holding a server URL, an auth value and a symmetric key. fetchCertAndKey then posts
 * the auth value and device details over HTTPS via postRequest, which uses a BKS keystore from one
 * of four sources as its trust store. A successful tab-separated reply is hex-decoded, decrypted
 * by decryptPayload with the payload key and split into certBytes and keyBytes. Failures surface
 * as QRRelayException, mostly carrying a negative numeric code.
 */
package com.selvetra.qrrelay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.selvetra.bignum.KSBase64;
import com.selvetra.bignum.KSCertificateManager;
import com.selvetra.bignum.KSException;
import com.selvetra.bignum.KSHex;
import com.selvetra.bignum.KSNative;
import com.selvetra.bignum.KSPem;
import com.selvetra.bignum.KSSeed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class QRRelay {

	/**
	 * Set by parsePayload before fetchCertAndKey runs; decryptPayload needs its key bytes, so that
	 * order must be kept.
	 */
	private RelayPayload payload;
	/**
	 * Each holds the bytes that followed a two-byte length prefix in the decrypted server reply.
	 */
	private byte[] certBytes;
	private byte[] keyBytes;
	private final String version = "2.0.0";
	/**
	 * Used by postRequest to open the keystore file when sourceType is "assets".
	 */
	Context context = null;

	/**
	 * 
	 * @param encryptedStr 암호화된 인증데이터, 이 데이터를 복호화 하면 인증서 요청 정보가 나옴.
	 * @param keystoreFileName 무결성 검증을 위한 keystore 파일(BKS FORMAT) 이름(assets에 위치하여야함.)
	 */
	public QRRelay(String encryptedStr, String keystoreFileName, Context c) throws QRRelayException{
		//default : assets
		context = c;
		// This constructor always reads the keystore from assets; the four-argument one lets the
		// caller choose the source.
		String sourceType ="assets";
		byte[] inBuf = null;
		try {
			// A null string throws NullPointerException at trim, which the catch turns into -713
			// just like bad base64.
			inBuf = KSBase64.decode(encryptedStr.trim());
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new QRRelayException(-713);
		}
		// qrdecrypt writes into this 1000-byte buffer and returns the length it used; only that
		// many bytes are kept.
		byte[] outBuf = new byte[1000];
		int outBufLen = KSNative.getInstance().qrdecrypt(outBuf, inBuf, inBuf.length);

		// Any negative length, not only -1, is reported as -713.
		if(outBufLen == -1 || outBufLen < 0) {
			throw new QRRelayException(-713);
		}

		byte[] result = new byte[outBufLen];
		System.arraycopy(outBuf, 0, result, 0, outBufLen);
		payload = parsePayload(result);
		fetchCertAndKey(keystoreFileName, c, sourceType);
		
	}
	
	/**
	 * 
	 * @param encryptedStr 암호화된 인증데이터, 이 데이터를 복호화 하면 인증서 요청 정보가 나옴.
	 * @param keystoreFileName 무결성 검증을 위한 keystore(BKS FORMAT) 데이터 또는 assets 내 파일 이름
	 * @param c assets 접근에 사용할 Context
	 * @param sourceType keystore데이터의 포멧(base64, hex, pem, assets)
	 */
	public QRRelay(String encryptedStr, String keystoreFileName, Context c, String sourceType) throws QRRelayException{
		context = c;
		byte[] inBuf = null;
		try {
			inBuf = KSBase64.decode(encryptedStr.trim());
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new QRRelayException(-713);
		}
		byte[] outBuf = new byte[1000];
		int outBufLen = KSNative.getInstance().qrdecrypt(outBuf, inBuf, inBuf.length);
		
		if(outBufLen == -1 || outBufLen < 0) {
			throw new QRRelayException(-713);
		}
		
		byte[] result = new byte[outBufLen];
		System.arraycopy(outBuf, 0, result, 0, outBufLen);
		payload = parsePayload(result);
		// Same steps as the other constructor; only the keystore source differs.
		fetchCertAndKey(keystoreFileName, c, sourceType);
	}
	
	
	/**
	 * The constructor either throws or sets both arrays, so a constructed object returns non-null
	 * arrays here; the stored arrays are returned directly.
	 */
	public byte[] getCertByte(){
		return certBytes;
	}
	
	public byte[] getKeyByte(){
		return keyBytes;
	}
	
	/**
	 * payload 구성은 이렇다
	 * [HEADER3][URL Length][URL][PARAM VALUE Length][PARAM VALUE][KEY LENGTH][KEY]
	 * @param data 복호화된 QR 데이터
	 */
	private RelayPayload parsePayload(byte[] data){
		// Example: bytes h0 h1 h2 05 'h' 't' 't' 'p' 's' 02 '4' '2' 10 ... give URL from index 4
		// to 8, value from 10 to 11, and a 16-byte key starting at 13.
		RelayPayload payload = new RelayPayload();
		payload.setHeader0(data[0]);
		payload.setHeader1(data[1]);
		payload.setHeader2(data[2]);
		
		int index = 3;
		// Each length is one unsigned byte, so a field holds at most 255 bytes; data shorter than
		// a declared length throws ArrayIndexOutOfBoundsException, not QRRelayException.
		int len = data[index] & 0x00FF;
		byte[] temp = new byte[len];
		System.arraycopy(data, index + 1, temp, 0, temp.length);
		
		payload.setUrlBytes(temp);
		index += 1;
		
		// Skips the length byte and the field itself, landing on the next field's length byte.
		index = index + len;
		len = data[index] & 0x000000FF;
		temp = new byte[len];
		System.arraycopy(data, index + 1, temp, 0, temp.length);
		payload.setValueBytes(temp);
				
		index = index + 1;
		index = index + len;
		len = data[index] & 0x000000FF;
		temp = new byte[len];
		System.arraycopy(data, index + 1, temp, 0, temp.length);
		payload.setKeyBytes(temp);
		
		return payload;
	}
	
	/**
	 * Returns versionName_versionCode, e.g. "2.1_21", or the literal string "null" when the
	 * package is not found.
	 */
	public static String getAppVersion(Context c){
		ApplicationInfo ai = c.getApplicationInfo();
		PackageManager pm = c.getPackageManager();
		
		PackageInfo packageInfo = null;
		try{
			packageInfo = pm.getPackageInfo(ai.packageName, 0);
			return packageInfo.versionName + "_" + packageInfo.versionCode;
		}catch(NameNotFoundException e){
			return "null";
		}
	}
	
	public static String getAppLabel(Context c) {
		ApplicationInfo ai = c.getApplicationInfo();
		PackageManager pm = c.getPackageManager();
		
		return (String) pm.getApplicationLabel(ai);
	}
	
	private void fetchCertAndKey(String keystoreFileName, Context c, String sourceType) throws QRRelayException{
		// The query parsed here is overwritten on the next two lines, so only the part before '?'
		// is used as the target.
		RequestUrl url = parseUrlQuery(new String(payload.getUrlBytes()));
		url.setParamName("auth_num");
		url.setParamValue(new String(payload.getValueBytes()));
		String resultStr = null;
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		
		// paramName was just set, so this branch always runs and the form always carries auth_num
		// and os_info.
		if(url.getParamName() != null){
			param.add(new BasicNameValuePair(url.getParamName(), url.getParamValue()));
			String dev = "android";
			String release = Build.VERSION.RELEASE;
			String model = Build.MODEL;
			String app_name = getAppLabel(c);
			String app_version = getAppVersion(c);
			try {
				// Joined as android|release|model|label|version, URL-encoded here and encoded
				// again by UrlEncodedFormEntity in postRequest; if UTF-8 were unsupported the
				// field would be left out.
				param.add(new BasicNameValuePair("os_info",URLEncoder.encode(dev+"|"+release+"|"+model+"|"+app_name+"|"+app_version, "utf-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		resultStr = postRequest(url.getUrl(), param, keystoreFileName, sourceType);
		// The reply is status, tab, payload or message. A null body or fewer than two fields gives
		// -712; any status other than APP0000 throws with the server's second field as the
		// message.
		String[] resStr = resultStr == null ? null : resultStr.split("\t");
		if(resStr == null || resStr.length < 2)throw new QRRelayException(-712);
		if(!resStr[0].equals("APP0000")){
			throw new QRRelayException(resStr[1]);
		}else{
			byte[] plain = null;
			try {
				// A KSException raised while decoding or decrypting becomes -508.
				plain = decryptPayload(KSHex.decode(resStr[1].trim()));
			} catch (KSException e) {
				throw new QRRelayException(-508);
			}
			int plainIndex = 0;
			// Two-byte big-endian length: 0x01 0x2C gives 300, so the certificate is copied from
			// index 2 and the key length is read at index 302.
			int len = (plain[plainIndex] & 0x000000FF) * 256 + (plain[plainIndex + 1] & 0x000000FF);
			certBytes = new byte[len];
			System.arraycopy(plain, plainIndex +2, certBytes, 0, certBytes.length);
			
			plainIndex = plainIndex + 2 + len;
			len = (plain[plainIndex] & 0x000000FF) * 256 + (plain[plainIndex + 1] & 0x000000FF);
			keyBytes = new byte[len];
			System.arraycopy(plain, plainIndex +2, keyBytes, 0, keyBytes.length);
		}
	}
	
	/**
	 * Builds a one-connection HttpClient whose HTTPS socket factory trusts the loaded keystore,
	 * posts the form as UTF-8 and returns the body decoded as UTF-8, or null when the response has
	 * no entity.
	 */
	private String postRequest(String url, List<NameValuePair> param, String keystoreFileName, String sourceType) throws QRRelayException{
		
		KeyStore trustStore = null;
		try {
			trustStore = KeyStore.getInstance("BKS");
		} catch (KeyStoreException e2) {
			e2.printStackTrace();
			throw new QRRelayException(-704);
		}

		InputStream in = null;
		
		// keystoreFileName is read according to sourceType: an asset name, or the keystore itself
		// as base64, hex or PEM text; any other type or a decode failure gives -700.
		if(sourceType.equals("assets")){
			AssetManager am = context.getAssets();
			try {
				in = am.open(keystoreFileName);
			} catch (IOException e1) {
				throw new QRRelayException(-700);
			}
		}else if(sourceType.equals("base64")){
			byte[] ksraw = KSBase64.decode(keystoreFileName);
			if(ksraw == null) throw new QRRelayException(-700);
			in = new ByteArrayInputStream(ksraw);
		}else if(sourceType.equals("hex")){
			byte[] ksraw;
			try {
				ksraw = KSHex.decode(keystoreFileName);
				in = new ByteArrayInputStream(ksraw);
			} catch (Exception e1) {
				throw new QRRelayException(-700);
			}
			
		}else if(sourceType.equals("pem")){
			byte[] ksraw;
			try {
				ksraw = KSPem.decode(keystoreFileName);
				in = new ByteArrayInputStream(ksraw);
			} catch (Exception e1) {
				throw new QRRelayException(-700);
			}
		}else{
			throw new QRRelayException(-700);
		}
		
		char[] passwd = "qwer1234".toCharArray();
		try {
			// A wrong keystore password or corrupt data raises IOException from load, which maps
			// to -700.
			trustStore.load(in, passwd);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			throw new QRRelayException(-702);
		} catch (CertificateException e1) {
			e1.printStackTrace();
			throw new QRRelayException(-701);
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new QRRelayException(-700);
		}
		try {
			in.close();
		} catch (IOException e) {
			// 닫기 실패는 무시
		}
		
		// Host names are checked with Apache's browser-compatible rules in addition to the
		// keystore trust.
		X509HostnameVerifier hv = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		DefaultHttpClient client = null;
		SSLSocketFactory sf = null;
		
		try {
			sf = new SSLSocketFactory(trustStore);
		} catch (KeyManagementException e1) {
			e1.printStackTrace();
			throw new QRRelayException(-703);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			throw new QRRelayException(-702);
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
			throw new QRRelayException(-704);
		} catch (UnrecoverableKeyException e1) {
			e1.printStackTrace();
			throw new QRRelayException(-705);
		}
		
		sf.setHostnameVerifier(hv);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only https on port 443 is registered, so the URL from the QR payload is expected to use
		// https.
		schemeRegistry.register(
				new Scheme("https", sf, 443));
		SingleClientConnManager clc = new SingleClientConnManager(null, schemeRegistry);
		client = new DefaultHttpClient(clc, null);
		HttpParams httpParams = client.getParams();
		// Connect and read timeouts are each 120000 ms, two minutes.
		HttpConnectionParams.setConnectionTimeout(httpParams, 120000);
		HttpConnectionParams.setSoTimeout(httpParams, 120000);
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new QRRelayException(-706);
		}

		Log.e("QR Url : ",url);
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		
		HttpResponse res = null;
		
		try {
			res = client.execute(post);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new QRRelayException(-707);
		} catch (IOException e) {
			e.printStackTrace();
			// I/O failures whose message mentions No peer certificate map to -708; all others map
			// to -709.
			if(e.getMessage().matches(".*No peer certificate.*")){
				throw new QRRelayException(-708);
			}else{
				throw new QRRelayException(-709);
			}
		}
		HttpEntity responseEntity = res.getEntity();
		String result = null;
		if(responseEntity != null){
			try {
				result = EntityUtils.toString(responseEntity, "utf-8");
			} catch (ParseException e) {
				e.printStackTrace();
				throw new QRRelayException(-711);
			} catch (IOException e) {
				e.printStackTrace();
				throw new QRRelayException(-710);
			}
		}
		// Releases the single connection once the body has been read.
		if(client != null)
			client.getConnectionManager().shutdown();
		return result;
	}
	
	private byte[] decryptPayload(byte[] decoded) throws KSException{
		// CBC decryption here uses a 16-byte IV of zeros with the key from the QR payload.
		byte[] iv = new byte[16];
		for(int i=0; i<iv.length; i++) iv[i] = 0;
		KSSeed kss = new KSSeed();
		byte[] out = kss.CBCDecrypt(decoded, iv, payload.getKeyBytes());
		
		// Only the final byte is checked, as a padding count that must not exceed 16; a larger
		// value throws -506, which fetchCertAndKey reports as -508. Padding stays in the result,
		// and the length prefixes make fetchCertAndKey ignore it.
		if(out[out.length - 1] > 16) throw new KSException(-506);
		
		byte[] result = new byte[out.length];
		System.arraycopy(out, 0, result, 0, out.length);
		return result;
	}
	
	private RequestUrl parseUrlQuery(String url){
		RequestUrl urlObj = new RequestUrl();
		// fetchCertAndKey never passes null here, since new String always returns an object.
		if(url == null) return null;
		
		int paramIndex = url.indexOf("?");
		if(paramIndex < 0){
			urlObj.setUrl(url);
		}else{
			urlObj.setUrl(url.substring(0, paramIndex));
			String temp = url.substring(paramIndex);
			paramIndex = temp.indexOf("=");
			
			if(paramIndex != -1){
				urlObj.setParamName(temp.substring(0, paramIndex));
				urlObj.setParamValue(temp.substring(paramIndex + 1));
			}
			// With no '=' after '?', paramName stays null and paramValue becomes an empty string.
			if(urlObj.getParamValue() == null){
				urlObj.setParamValue("");
			}
		}
		return urlObj;
	}
	
	/**
	 * Delegates storage to KSCertificateManager and turns an IOException into false.
	 */
	public boolean saveCertAndKey(byte[] cert, byte[] key, Context c){
		boolean b = false;
		try{
			b = KSCertificateManager.saveCertAndKey(cert, key, c);
		}catch(IOException e){
			b = false;
		}
		return b;
	}
}
