/*
 * Masks sensitive parts of log text and JSON. A Redact compiles the caller's known values into
 * lenient patterns. text applies those first, then fixed patterns for gtwc_ tokens, Bearer/Wall
 * headers, labelled secrets, e-mail addresses and long hex or Base64 runs. line adds IPv6 masking
 * on top of text. json walks arrays and objects recursively, dropping keys that dropKey rejects
 * and passing every string through line.
 */
package com.selraren.gtwall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Masks secrets, e-mails, long hex/Base64 runs, IPv6 addresses and given values in text and JSON. */
final class Redact {
    static final int VERSION = 1;
    /**
     * Matched exactly after lower-casing; dropKey also drops any key starting with "relay".
     */
    private static final Set<String> DROP_KEYS = new HashSet<>(Arrays.asList(
            "access", "code", "password", "pwd", "temppassword", "token", "ticket", "secret",
            "key", "drvtoken", "ws", "auth", "channelkey", "ck"));
    private static final Pattern GTWC = Pattern.compile("gtwc_[0-9a-f]{16,}", Pattern.CASE_INSENSITIVE);
    private static final Pattern BEARER = Pattern.compile("\\b(Bearer|Wall)\\s+[A-Za-z0-9._~+/=-]{8,}");
    /**
     * Keeps the label and replaces everything up to the next whitespace, so "token: abc123"
     * becomes "token=***".
     */
    private static final Pattern KEYED = Pattern.compile(
            "(临时密码|密码|连接码|识别码|验证码|password|passwd|token|ticket|secret)[\"']?\\s*[=:：]\\s*\\S+",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern EMAIL = Pattern.compile(
            "([A-Za-z0-9._%+-])[A-Za-z0-9._%+-]*@([A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,})");
    // Candidate runs of hex digits and colons; isV6 decides which are addresses.
    private static final Pattern V6_RUN = Pattern.compile(
            "(?<![0-9A-Fa-f:.])[0-9A-Fa-f:]*:[0-9A-Fa-f:]*(?![0-9A-Fa-f:.])");
    /**
     * One pattern per distinct known value, applied in the order the values were given.
     */
    private final List<Pattern> byValue = new ArrayList<>();

    Redact(Collection<String> values) {
        Set<String> seen = new HashSet<>();
        // A null collection leaves byValue empty, so only the fixed patterns apply.
        if (values == null) return;
        for (String value : values) {
            // Each value matches case-insensitively, with optional spaces or dashes between its characters.
            String key = value == null ? "" : value.replaceAll("[\\s-]+", "");
            // Values under four characters once spaces and dashes are stripped are skipped, and
            // repeats are compared case-insensitively. For example, "ab-12 34" becomes "ab1234",
            // and its pattern then matches "AB 12-34" but not text with two separators in a row.
            if (key.length() < 4 || !seen.add(key.toLowerCase(Locale.ROOT))) continue;
            StringBuilder regex = new StringBuilder();
            int[] codes = key.codePoints().toArray();
            for (int i = 0; i < codes.length; i++) {
                if (i > 0) regex.append("[ -]?");
                regex.append(Pattern.quote(new String(Character.toChars(codes[i]))));
            }
            byValue.add(Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        }
    }

    /**
     * Case-insensitive; a null key is treated as empty and kept.
     */
    static boolean dropKey(String key) {
        String k = key == null ? "" : key.toLowerCase(Locale.ROOT);
        return DROP_KEYS.contains(k) || k.startsWith("relay");
    }

    String line(String s) {
        return ipv6(text(s));
    }

    /**
     * Known values run first, so they are masked whole before the generic patterns rewrite parts
     * of them. A null input gives "".
     */
    String text(String s) {
        if (s == null || s.isEmpty()) return s == null ? "" : s;
        for (Pattern pattern : byValue) s = pattern.matcher(s).replaceAll("***");
        s = GTWC.matcher(s).replaceAll("gtwc_***");
        s = BEARER.matcher(s).replaceAll("$1 ***");
        s = KEYED.matcher(s).replaceAll("$1=***");
        s = EMAIL.matcher(s).replaceAll("$1***@$2");
        // A masked hex run keeps four characters plus "***", so it can no longer make a
        // 40-character Base64 run.
        s = replaceRuns(s, HEX_RUN, false);
        return replaceRuns(s, B64_RUN, true);
    }

    // Long hex and Base64 runs keep only their first four characters.
    private static final Pattern HEX_RUN = Pattern.compile("(^|[^0-9a-fA-F])([0-9a-fA-F]{32,})(?![0-9a-fA-F])");
    private static final Pattern B64_RUN = Pattern.compile("(^|[^A-Za-z0-9+/_=-])([A-Za-z0-9+/_-]{40,}={0,2})(?![A-Za-z0-9+/_=-])");
    /**
     * Group 1 is the boundary character or line start and is kept. The body keeps its first four
     * characters, so " 0123456789abcdef0123456789abcdef" becomes " 0123***". With mixedClasses, a
     * body that fails looksBase64 is copied back unchanged.
     */
    private static String replaceRuns(String s, Pattern run, boolean mixedClasses) {
        Matcher m = run.matcher(s);
        // With no match the input string itself is returned, without allocating.
        if (!m.find()) return s;
        StringBuilder out = new StringBuilder(s.length());
        int last = 0;
        do {
            String prefix = m.group(1), body = m.group(2);
            out.append(s, last, m.start());
            if (mixedClasses && !looksBase64(body)) out.append(m.group());
            else out.append(prefix).append(body, 0, 4).append("***");
            last = m.end();
        } while (m.find());
        return out.append(s, last, s.length()).toString();
    }

    // Base64 or URL-safe Base64: require upper case, lower case and digits so an ordinary long word is
    // preserved, and reject a mix of both alphabets.
    private static boolean looksBase64(String s) {
        boolean upper = false, lower = false, digit = false, plusSlash = false, dashUnderscore = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z') upper = true;
            else if (c >= 'a' && c <= 'z') lower = true;
            else if (c >= '0' && c <= '9') digit = true;
            else if (c == '+' || c == '/') plusSlash = true;
            else if (c == '-' || c == '_') dashUnderscore = true;
        }
        return upper && lower && digit && !(plusSlash && dashUnderscore);
    }

    /**
     * Builds new arrays and objects and leaves the input untouched. Numbers, booleans and null
     * come back as given, and a JSONException returns the value as passed in.
     */
    Object json(Object v) {
        try {
            if (v instanceof String) return line((String) v);
            if (v instanceof JSONArray) {
                JSONArray in = (JSONArray) v, out = new JSONArray();
                for (int i = 0; i < in.length(); i++) out.put(json(in.opt(i)));
                return out;
            }
            if (v instanceof JSONObject) {
                JSONObject in = (JSONObject) v, out = new JSONObject();
                Iterator<String> keys = in.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (dropKey(key)) continue;
                    out.put(key, json(in.opt(key)));
                }
                return out;
            }
            return v;
        } catch (JSONException broken) {
            return v;
        }
    }

    /**
     * json returns a non-object only for a null input, which becomes an empty object here.
     */
    JSONObject object(JSONObject v) {
        Object redacted = json(v);
        return redacted instanceof JSONObject ? (JSONObject) redacted : new JSONObject();
    }

    /**
     * Text without a colon returns at once. The builder is created only when the first run passes
     * isV6, so text without an address comes back as the same string.
     */
    static String ipv6(String s) {
        if (s == null || s.indexOf(':') < 0) return s == null ? "" : s;
        Matcher m = V6_RUN.matcher(s);
        StringBuilder out = null;
        int last = 0;
        while (m.find()) {
            String run = m.group();
            if (!isV6(run)) continue;
            if (out == null) out = new StringBuilder(s.length());
            out.append(s, last, m.start()).append("[IPv6]");
            last = m.end();
        }
        return out == null ? s : out.append(s, last, s.length()).toString();
    }

    /**
     * "fe80::1" has two colons, a single "::" and groups of at most four digits, so it passes. A
     * time like "12:30" has one colon and no "::", so it fails, and "::" alone fails because it
     * has no non-colon character.
     */
    static boolean isV6(String s) {
        if (s.length() < 3) return false;
        boolean nonColon = false;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) != ':') { nonColon = true; break; }
        if (!nonColon) return false;
        int colons = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == ':') colons++;
        boolean hasDouble = s.contains("::");
        if (hasDouble && s.indexOf("::") != s.lastIndexOf("::")) return false;
        if (s.contains(":::")) return false;
        if (!hasDouble && colons != 7) return false; // Full form needs exactly seven separators.
        if (colons < 2 || colons > 7) return false;
        // The limit of -1 keeps trailing empty parts. Any group over four characters rejects the
        // run.
        for (String part : s.split(":", -1)) if (part.length() > 4) return false;
        return true;
    }
}
