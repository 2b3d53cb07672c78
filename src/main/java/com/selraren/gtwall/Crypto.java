/*
 * Static helpers for hex text, SHA-256 and HMAC-SHA256 digests and big-endian integer packing,
 * plus two small stateful classes. Ecdh holds one P-256 key pair and turns a peer's raw public
 * point into a hashed 32-byte shared secret. Gcm seals and opens AES-GCM buffers under one fixed
 * key. A 32-byte Ecdh result is the right size for an AES-256 key in Gcm. All randomness here
 * comes from the single shared SecureRandom.
 */
package com.selraren.gtwall;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    /**
     * One generator is reused both for EC key generation in Ecdh and for randomHex.
     */
    static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Lowercase digits only, so hex output always passes isHex.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Crypto() {
    }

    static String hex(byte[] bytes) {
        return hex(bytes, 0, bytes.length);
    }

    /**
     * Each byte becomes two characters, high nibble first, so the result is 2*length long. For
     * example, byte 0xA7 gives HEX[10]='a' and then HEX[7]='7'. The & 0xff keeps a negative byte
     * from sign-extending before the shift.
     */
    static String hex(byte[] bytes, int offset, int length) {
        char[] out = new char[length * 2];
        for (int i = 0; i < length; i++) {
            int value = bytes[offset + i] & 0xff;
            out[i * 2] = HEX[value >>> 4];
            out[i * 2 + 1] = HEX[value & 0xf];
        }
        return new String(out);
    }

    /**
     * Reverses hex but accepts either case, since Character.digit reads 'A'-'F' too. For null
     * input, odd length or any non-hex character it returns null instead of throwing, so callers
     * must check the result. An empty string gives an empty array.
     */
    static byte[] unhex(String value) {
        if (value == null || (value.length() & 1) != 0) {
            return null;
        }
        byte[] out = new byte[value.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(value.charAt(i * 2), 16);
            int low = Character.digit(value.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /**
     * Stricter than unhex: the string must be exactly length characters of lowercase hex, so "AB"
     * fails. Device uses this to check 32-character ids and 64-character pair keys.
     */
    static boolean isHex(String value, int length) {
        if (value == null || value.length() != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 2*byteLength characters; for example, 16 random bytes give a 32-character string
     * that passes isHex(s, 32).
     */
    static String randomHex(int byteLength) {
        byte[] bytes = new byte[byteLength];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    /**
     * The parts are hashed as one concatenated stream, so ("ab","c") and ("a","bc") give the same
     * digest. A fresh MessageDigest is made per call, so no state is shared between calls. A
     * missing algorithm becomes an unchecked error.
     */
    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uses the same part concatenation as sha256, but keyed with HMAC-SHA256, and always returns
     * 32 bytes.
     */
    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the low 32 bits most significant byte first and drops any higher bits. For example,
     * 0x100000002 writes 00 00 00 02.
     */
    static void putU32(byte[] out, int offset, long value) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    /**
     * Writes the high word, then the low word; putU32 discards the bits above 32 in each half.
     */
    static void putU64(byte[] out, int offset, long value) {
        putU32(out, offset, value >>> 32);
        putU32(out, offset + 4, value);
    }

    static void putU16(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >>> 8);
        out[offset + 1] = (byte) value;
    }

    /**
     * Returns a long so that values up to 0xFFFFFFFF stay non-negative; bytes ff ff ff ff read as
     * 4294967295.
     */
    static long u32(byte[] bytes, int offset) {
        return ((long) (bytes[offset] & 0xff) << 24)
                | ((long) (bytes[offset + 1] & 0xff) << 16)
                | ((long) (bytes[offset + 2] & 0xff) << 8)
                | ((long) (bytes[offset + 3] & 0xff));
    }

    static int u16(byte[] bytes, int offset) {
        return (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
    }

    /**
     * Shifting the high word can reach the sign bit, so a value written by putU64 reads back as
     * the same long, negative ones included.
     */
    static long u64(byte[] bytes, int offset) {
        return (u32(bytes, offset) << 32) | u32(bytes, offset + 4);
    }

    // ECDH over P-256. Public keys are exchanged as the raw 65-byte uncompressed point,
    // 0x04 || X || Y, assembled and parsed by hand.
    static final class Ecdh {
        /**
         * Generated once per instance and read by both publicKey and shared, so one Ecdh stands
         * for one side of one exchange.
         */
        private final KeyPair pair;

        Ecdh() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // secp256r1 is the standard name for the P-256 curve.
                generator.initialize(
                        new ECGenParameterSpec("secp256r1"), RANDOM);
                pair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Our 65-byte uncompressed public key: 0x04 || X(32) || Y(32). */
        byte[] publicKey() {
            ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
            byte[] out = new byte[65];
            out[0] = 0x04;
            // fixed32 strips BigInteger's sign byte and pads short coordinates, so each coordinate
            // fills exactly 32 bytes.
            fixed32(w.getAffineX(), out, 1);
            fixed32(w.getAffineY(), out, 33);
            return out;
        }

        /** SHA-256 of the ECDH shared secret with the peer.
         * Returns null on a malformed peer key or a failure to set up the agreement. */
        byte[] shared(byte[] peerUncompressed) {
            // Only the uncompressed form is accepted; a 33-byte compressed key or any other prefix
            // gives null.
            if (peerUncompressed == null || peerUncompressed.length != 65 || peerUncompressed[0] != 0x04) {
                return null;
            }
            try {
                byte[] x = new byte[32];
                byte[] y = new byte[32];
                System.arraycopy(peerUncompressed, 1, x, 0, 32);
                System.arraycopy(peerUncompressed, 33, y, 0, 32);
                ECPoint point = new ECPoint(
                        new BigInteger(1, x), new BigInteger(1, y));

                ECPublicKey ourPublic =
                        (ECPublicKey) pair.getPublic();
                // The peer point is paired with our own curve parameters. Errors from building the
                // key or running the agreement land in the catch below and return null.
                PublicKey peerKey = KeyFactory.getInstance("EC")
                        .generatePublic(new ECPublicKeySpec(point, ourPublic.getParams()));

                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(pair.getPrivate());
                agreement.doPhase(peerKey, true);
                byte[] raw = agreement.generateSecret();
                // Normalise the shared secret to exactly 32 bytes (left-padded or keeping the low bytes).
                if (raw.length != 32) {
                    byte[] padded = new byte[32];
                    // For example, a 31-byte raw secret is copied to padded[1..31] with padded[0]
                    // left at zero, while a 33-byte one loses its first byte.
                    System.arraycopy(raw, Math.max(0, raw.length - 32), padded, Math.max(0, 32 - raw.length),
                            Math.min(32, raw.length));
                    raw = padded;
                }
                return sha256(raw);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return null;
            }
        }

        /** Writes the low 32 bytes of value into out at offset, left-padded with zeros. */
        private static void fixed32(BigInteger value, byte[] out, int offset) {
            // toByteArray is two's-complement and adds a leading 0x00 when the top bit is set,
            // giving 33 bytes, which skip removes. Shorter arrays are right-aligned, and the
            // leading bytes of out are relied on to be zero already, as they are in a fresh array.
            byte[] raw = value.toByteArray();
            int skip = raw.length > 32 ? raw.length - 32 : 0;
            int fill = raw.length - skip;
            System.arraycopy(raw, skip, out, offset + 32 - fill, fill);
        }
    }

    /**
     * One AES key and one Cipher are shared by seal and open. The Cipher is re-initialised on
     * every call, so calls on one instance must not overlap.
     */
    static final class Gcm {
        private final SecretKeySpec key;
        private final Cipher cipher;

        Gcm(byte[] key) {
            // The key length selects the AES variant; a 32-byte key such as Ecdh.shared output
            // gives AES-256. A bad length only fails at init inside seal or open.
            this.key = new SecretKeySpec(key, "AES");
            try {
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Writes the ciphertext followed by a 16-byte tag (128 bits), so output needs length+16
         * bytes from outputOffset. Returns the number of bytes written.
         */
        int seal(byte[] nonce12, byte[] input, int offset, int length,
                 byte[] output, int outputOffset) throws GeneralSecurityException {
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce12));
            return cipher.doFinal(input, offset, length, output, outputOffset);
        }

        /**
         * The input must end with the 16-byte tag. A wrong key, a wrong nonce or altered data
         * throws AEADBadTagException, a GeneralSecurityException, instead of returning any
         * plaintext.
         */
        byte[] open(byte[] nonce12, byte[] input, int offset, int length)
                throws GeneralSecurityException {
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce12));
            return cipher.doFinal(input, offset, length);
        }
    }
}
