/*
 * Immutable record of one device, either parsed from a server JSON object or built locally as a
 * guest with a grant and an expiry. Its helpers decide whether it can be woken, has expired, is a
 * phone, or may be viewed.
 */
package com.selraren.gtwall;

import java.util.Locale;

import org.json.JSONObject;

final class Device {
    final String id;
    final String name;
    final String os;
    final String version;
    final String lastSeen;
    final boolean self;
    final String pairKey;
    final boolean guest;
    final String grant;
    final long expiresAtMs;
    final JSONObject wake;

    /**
     * Missing string fields become empty strings, never null, and the guest fields are fixed to
     * non-guest values.
     */
    Device(JSONObject j) {
        id = j.optString("id", "");
        name = j.optString("name", "");
        os = j.optString("os", "");
        version = j.optString("version", "");
        lastSeen = j.optString("last_seen", "");
        self = j.optBoolean("self", false);
        pairKey = j.optString("pair_key", "");
        guest = false;
        grant = "";
        expiresAtMs = 0;
        wake = j.optJSONObject("wake");
    }

    boolean canWake() {
        return wake != null && wake.optJSONArray("nics") != null && wake.optJSONArray("nics").length() > 0;
    }

    private Device(String id, String name, String pairKey, String grant, long expiresAtMs) {
        this.id = id;
        this.name = name;
        os = "Windows";
        version = "";
        lastSeen = "";
        self = false;
        this.pairKey = pairKey;
        guest = true;
        this.grant = grant;
        this.expiresAtMs = expiresAtMs;
        wake = null;
    }

    /**
     * expiresAt is in seconds and is converted to milliseconds, so 1700000000 becomes
     * 1700000000000. Zero or a negative value means twelve hours from now.
     */
    static Device guest(String id, String name, String pairKey, String grant, long expiresAt) {
        return new Device(id, name, pairKey, grant,
                expiresAt > 0 ? expiresAt * 1000L : System.currentTimeMillis() + 12L * 60L * 60L * 1000L);
    }

    boolean expired() {
        return guest && System.currentTimeMillis() >= expiresAtMs;
    }

    boolean isPhone() {
        String lower = os.toLowerCase(Locale.ROOT);
        return lower.startsWith("android") || lower.startsWith("ios");
    }

    /**
     * Requires a 32-character id and a 64-character pair key in lowercase hex; empty or uppercase
     * values fail.
     */
    boolean viewable() {
        return !self && !isPhone() && Crypto.isHex(id, 32)
                && Crypto.isHex(pairKey, 64);
    }

    /**
     * When name is empty, id must have at least six characters or substring throws.
     */
    String label() {
        return name.isEmpty() ? id.substring(0, 6) : name;
    }
}
