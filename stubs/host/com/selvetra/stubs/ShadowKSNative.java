/*
 * Stand-in for the native core library libKeySharp_Android_Core.so, which can't be had here: a
 * Robolectric shadow of com.selvetra.bignum.KSNative (named in robolectric.properties). No library
 * is loaded; each native that the library calls does its real work in Java and BouncyCastle, in
 * the classes beside this one.
 */
package com.selvetra.stubs;

import com.selvetra.bignum.KSNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KSNative.class)
public class ShadowKSNative {

    /**
     * Robolectric calls this empty body in place of KSNative's own static initializer, so none of
     * that class's static setup runs under this shadow, unlike on a device, where the JVM runs it
     * when the class first loads.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int SHA256(byte[] out, byte[] in, int len) {
        return NativeSigner.sha256(out, in, len);
    }

    @Implementation
    protected int KoscomBriefSign(byte[] out, byte[] data, int dataLen, byte[] key, int keyLen, int hashType) {
        return NativeSigner.briefSign(out, data, dataLen, key, keyLen, hashType);
    }

    @Implementation
    protected int BriefSign(byte[] out, byte[] data, int dataLen, byte[] key, int keyLen, int hashType) {
        return NativeSigner.briefSign(out, data, dataLen, key, keyLen, hashType);
    }

    @Implementation
    protected int GpkiBriefSign(byte[] out, byte[] data, int dataLen, byte[] cert, int certLen, byte[] key, int keyLen, int algCode) {
        return NativeSigner.gpkiBriefSign(out, data, dataLen, key, keyLen, algCode);
    }

    @Implementation
    protected int KoscomSign(byte[] out, byte[] data, int dataLen, byte[] cert, int certLen, byte[] key, int keyLen, int hashType) {
        return NativeSigner.cmsSign(out, data, dataLen, cert, certLen, key, keyLen, hashType);
    }

    @Implementation
    protected int CmsSign(byte[] out, byte[] data, int dataLen, byte[] cert, int certLen, byte[] key, int keyLen, int algCode) {
        return NativeSigner.cmsSign(out, data, dataLen, cert, certLen, key, keyLen, algCode);
    }

    @Implementation
    protected int EnvIDNandRandom(byte[] out, byte[] idn, int idnLen, byte[] random, int randomLen, byte[] cert, int certLen) {
        return NativeSigner.envelope(out, idn, idnLen, random, randomLen, cert, certLen);
    }

    @Implementation
    protected int EnvIDNandRandomWhitoutIDN(byte[] out, byte[] random, int randomLen, byte[] cert, int certLen) {
        return NativeSigner.envelope(out, null, 0, random, randomLen, cert, certLen);
    }

    @Implementation
    protected int getDHPubKey(byte[] pubKey) {
        return NativeDh.getDHPubKey(pubKey);
    }

    @Implementation
    protected int getDHK(byte[] sharedSecret, byte[] peerPubKey) {
        return NativeDh.getDHK(sharedSecret, peerPubKey);
    }

    @Implementation
    protected int cmpIssueInit(String reqNum, String authNum, String userPwd, int caName, int keySize) {
        return NativeCmp.issueInit(reqNum, authNum, userPwd, caName, keySize);
    }

    @Implementation
    protected int cmpIssue1(byte[] out) {
        return NativeCmp.round1(out);
    }

    @Implementation
    protected int cmpIssue2(byte[] out, byte[] in, int inLen) {
        return NativeCmp.round2(out, in, inLen);
    }

    @Implementation
    protected int cmpIssue3(byte[] out, byte[] in, int inLen) {
        return NativeCmp.round3(out, in, inLen);
    }

    @Implementation
    protected int cmpIssueFinal() {
        return NativeCmp.finish();
    }

    @Implementation
    protected int cmpUpdateInit(String userPwd, byte[] oldCert, int oldCertLen, byte[] oldKey, int oldKeyLen, int caName, int keySize) {
        return NativeCmp.updateInit(userPwd, oldCert, oldCertLen, oldKey, oldKeyLen, caName, keySize);
    }

    @Implementation
    protected int cmpUpdate1(byte[] out) {
        return NativeCmp.round1(out);
    }

    @Implementation
    protected int cmpUpdate2(byte[] out, byte[] in, int inLen) {
        return NativeCmp.round2(out, in, inLen);
    }

    @Implementation
    protected int cmpUpdate3(byte[] out, byte[] in, int inLen) {
        return NativeCmp.round3(out, in, inLen);
    }

    @Implementation
    protected int cmpUpdateFinal() {
        return NativeCmp.finish();
    }

    @Implementation
    protected int cmpGetUserCert(byte[] out) {
        return NativeCmp.userCert(out);
    }

    @Implementation
    protected int cmpGetUserKey(byte[] out) {
        return NativeCmp.userKey(out);
    }

    @Implementation
    protected int cmpGetKmCert(byte[] out) {
        return NativeCmp.kmCert(out);
    }

    @Implementation
    protected int cmpGetKmKey(byte[] out) {
        return NativeCmp.kmKey(out);
    }

    @Implementation
    protected int cmpGetErrMsg(byte[] out) {
        return NativeCmp.errorMessage(out);
    }

    @Implementation
    protected int qrdecrypt(byte[] out, byte[] in, int inLen) {
        return NativeQr.decrypt(out, in, inLen);
    }

    @Implementation
    protected int icrpcore(byte[] out, byte[] key, byte[] iv, byte[] seed, int seedLen) {
        return NativeIcrp.derive(1, out, key, iv, seed, seedLen);
    }

    @Implementation
    protected int icrpcore2(byte[] out, byte[] key, byte[] iv, byte[] seed, int seedLen) {
        return NativeIcrp.derive(2, out, key, iv, seed, seedLen);
    }
}
