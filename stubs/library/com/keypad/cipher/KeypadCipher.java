/*
 * Stand-in for the secure keypad library's cipher (com.keypad.cipher.KeypadCipher), which can't be
 * had here. The keypad hands the app its typed text encrypted; this decrypts it for real:
 * the text is hex of AES-128-CBC (PKCS#5 padding, zero IV) under the first 16 bytes of
 * SHA-256(keypad name || pack). Text that is not hex or does not decrypt gives null.
 */
package com.keypad.cipher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeypadCipher {
    private final String name;
    private byte[] pack;

    public KeypadCipher(String name) {
        this.name = name;
    }

    public void loadPack(byte[] pack) {
        this.pack = pack;
    }

    public String decrypt(String encrypted) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(name.getBytes(StandardCharsets.UTF_8));
            byte[] key = Arrays.copyOf(sha.digest(pack), 16);
            byte[] data = new byte[encrypted.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(encrypted.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
