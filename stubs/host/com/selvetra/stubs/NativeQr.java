/*
 * Part of the stand-in for the native core library, which can't be had here (see ShadowKSNative):
 * the QR decryption native. The QR text holds nonce(12) || SEED-GCM(payload) under the stand-in's
 * own key; encrypt is the QR side.
 */
package com.selvetra.stubs;

import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public class NativeQr {
    private static final byte[] KEY = "stand-in QR key!".getBytes();

    public static int decrypt(byte[] out, byte[] in, int inLen) {
        try {
            byte[] plain = gcm(false, Arrays.copyOfRange(in, 0, 12), Arrays.copyOfRange(in, 12, inLen));
            if (plain.length > out.length) return -1;
            System.arraycopy(plain, 0, out, 0, plain.length);
            return plain.length;
        } catch (Exception e) {
            return -1;
        }
    }

    /** the QR side: seals a payload as the QR code carries it (before Base64) */
    public static byte[] encrypt(byte[] payload) throws Exception {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        byte[] sealed = gcm(true, nonce, payload);
        byte[] out = Arrays.copyOf(nonce, 12 + sealed.length);
        System.arraycopy(sealed, 0, out, 12, sealed.length);
        return out;
    }

    private static byte[] gcm(boolean encrypt, byte[] nonce, byte[] data) throws Exception {
        GCMModeCipher c = GCMBlockCipher.newInstance(new SEEDEngine());
        c.init(encrypt, new AEADParameters(new KeyParameter(KEY), 128, nonce));
        byte[] out = new byte[c.getOutputSize(data.length)];
        int n = c.processBytes(data, 0, data.length, out, 0);
        c.doFinal(out, n);
        return out;
    }
}
