/*
 * Wraps the app's private SharedPreferences file "gtwall" with typed getters and setters, and
 * builds persistent values on top of it. deviceId() derives and caches a 32-hex-character id from
 * ANDROID_ID and a random install id. newDeviceId() clears what feeds that id, so the next call
 * yields a new one. The pairing token and other secrets go through AES-GCM under one of two
 * Android Keystore keys, stored as base64 of the IV followed by ciphertext and tag.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 平台边界：设置存储、Keystore 加密槽、设备 ID。
 * <p>Android ID + 安装 ID 派生稳定的 32 位 hex 设备 ID，结果缓存进 SharedPreferences；
 * 配对 token 经一把 AES-GCM Keystore 密钥加密存盘。
 */
final class Store {
    /**
     * Separate aliases give the token slot and seal()/unseal() different keys.
     */
    private static final String KEY_ALIAS = "gtwall-token";
    private static final String SECRET_ALIAS = "gtwall-secret";

    private final Context ctx;
    private final SharedPreferences sp;

    Store(Context context) {
        // Keeps the application context so a Store does not retain the Activity it was created
        // from.
        this.ctx = context.getApplicationContext();
        this.sp = ctx.getSharedPreferences("gtwall", Context.MODE_PRIVATE);
    }

    // 一个键存了错类型时 SharedPreferences.getXxx 会抛 ClassCastException——统一兜底成默认值。
    String str(String key, String def) { try { return sp.getString(key, def); } catch (ClassCastException e) { return def; } }
    int integer(String key, int def) { try { return sp.getInt(key, def); } catch (ClassCastException e) { return def; } }
    boolean bool(String key, boolean def) { try { return sp.getBoolean(key, def); } catch (ClassCastException e) { return def; } }
    void put(String key, String v) { sp.edit().putString(key, v).apply(); }
    void put(String key, int v) { sp.edit().putInt(key, v).apply(); }
    void put(String key, boolean v) { sp.edit().putBoolean(key, v).apply(); }
    void remove(String key) { sp.edit().remove(key).apply(); }
    boolean has(String key) { return sp.contains(key); }

    /** 32 位 hex 设备 ID。"did" 键只缓存它。 */
    String deviceId() {
        // A cached value is used only when it is exactly 32 hex characters; anything else triggers
        // recomputation.
        String cached = sp.getString("did", "");
        if (Crypto.isHex(cached, 32)) return cached;
        String installId = sp.getString("installId", "");
        // A missing or malformed install id is replaced with a new random one and saved before it
        // is mixed in.
        if (!Crypto.isHex(installId, 32)) {
            installId = Crypto.randomHex(16);
            sp.edit().putString("installId", installId).apply();
        }
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {}
        // When ANDROID_ID is unavailable or the lookup throws, the id rests on the install id
        // alone.
        if (androidId == null) androidId = "";
        // ANDROID_ID 与安装 ID 拼接后取 SHA-256 的前 32 位 hex。
        byte[] h = Crypto.sha256(new byte[][] { Crypto.utf8(androidId + "|" + installId) });
        // Keeps the first 32 characters of the hex digest and caches them under "did".
        String did = Crypto.hex(h).substring(0, 32);
        sp.edit().putString("did", did).apply();
        return did;
    }

    /** 重新获取本机 ID：清掉 ID、换新安装 ID、清掉旧身份 token。 */
    void newDeviceId() {
        // Clearing "did" forces deviceId() to recompute, and the fresh install id changes its
        // result; the token is removed in the same edit.
        sp.edit().remove("did").putString("installId", Crypto.randomHex(16)).remove("token").apply();
    }

    /** 读配对 token（解密失败/不存在返回 ""）。 */
    String token() {
        // The stored form is a two-character prefix plus payload; a "p:" payload is returned as
        // is, and any other prefix is treated as base64 ciphertext.
        String blob = sp.getString("token", "");
        if (blob.isEmpty()) return "";
        try {
            if (blob.startsWith("p:")) return blob.substring(2); // Keystore 不可用时的明文退化存法
            byte[] all = Base64.decode(blob.substring(2), Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the rest is ciphertext with a 128-bit tag; any
            // decode, key or tag failure lands in the catch and yields "".
            c.init(Cipher.DECRYPT_MODE, keystoreKey(KEY_ALIAS), new GCMParameterSpec(128, all, 0, 12));
            String plain = new String(c.doFinal(all, 12, all.length - 12), "UTF-8");
            // A decrypted value that is not 64 hex characters counts as absent.
            return Crypto.isHex(plain, 64) ? plain : "";
        } catch (Exception e) {
            return "";
        }
    }

    void setToken(String token) {
        // Null or empty clears the slot instead of storing an empty value.
        if (token == null || token.isEmpty()) {
            sp.edit().remove("token").apply();
            return;
        }
        String enc = null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed; the cipher generates one, which getIV() reads back so it can be
            // stored in front of the ciphertext for token() to split off.
            c.init(Cipher.ENCRYPT_MODE, keystoreKey(KEY_ALIAS));
            byte[] iv = c.getIV();
            byte[] sealed = c.doFinal(Crypto.utf8(token));
            byte[] all = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(sealed, 0, all, iv.length, sealed.length);
            enc = "k:" + Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            // If any Keystore or cipher step fails, the token is saved with the "p:" prefix
            // instead.
            enc = "p:" + token;
        }
        sp.edit().putString("token", enc).apply();
    }

    /** 用 Keystore AES-GCM 密钥加密任意密钥材料（绑定 aad）。失败返回 null。 */
    static String seal(String plain, String aad) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Same layout as the token slot but with its own key and with aad bound into the tag,
            // so unseal() with a different aad fails and returns ""; this method returns null on
            // failure.
            c.init(Cipher.ENCRYPT_MODE, keystoreKey(SECRET_ALIAS));
            c.updateAAD(Crypto.utf8(aad));
            byte[] iv = c.getIV();
            byte[] sealed = c.doFinal(Crypto.utf8(plain));
            byte[] all = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(sealed, 0, all, iv.length, sealed.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** 解密 {@link #seal} 密封的值（绑定 aad）。失败/不存在返回 ""。 */
    static String unseal(String blob, String aad) {
        if (blob == null || blob.isEmpty()) return "";
        try {
            byte[] all = Base64.decode(blob, Base64.NO_WRAP);
            // A blob of 12 bytes or fewer cannot hold an IV plus any ciphertext and is rejected
            // before the Keystore is touched.
            if (all.length <= 12) return "";
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, keystoreKey(SECRET_ALIAS), new GCMParameterSpec(128, all, 0, 12));
            c.updateAAD(Crypto.utf8(aad));
            return new String(c.doFinal(all, 12, all.length - 12), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Synchronized so two first-time callers cannot both generate a key under the same alias;
     * later calls load the existing entry. A new key is 256-bit AES, usable only with GCM and no
     * padding, for encrypt and decrypt.
     */
    private static synchronized SecretKey keystoreKey(String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(alias)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(alias, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }
}
