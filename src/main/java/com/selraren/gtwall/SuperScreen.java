/*
 * Tracks, for each remote end, the user's display preferences for the super screen and a
 * per-connection record of what was sent. It turns both into apply commands for the remote's main
 * display and for an optional secondary display. Preferences are JSON in the store under
 * super:<peer>; when no valid entry exists, older privacy and display prefs are migrated into it.
 * desired and secondDesired build a target from the pref plus one of three sources: the local
 * screen size, the remote's viewport (fitView) or its native monitor. matches and secondMatches
 * compare that target with the session's reported display, and command and secondCommand add
 * duplicate suppression by link serial and key, a pause and a retry throttle. Visit records sit in
 * a map used only under this object's lock: enter resets a record and leave drops it, while
 * fitView is a volatile array that setFitView replaces whole.
 */
package com.selraren.gtwall;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 「显示」的状态：每端的超级屏偏好（存在 {@code super:<端>}）和这次连接里的发送记录，
 * 出口是 {@link #command} 和 {@link #secondCommand}。
 */
final class SuperScreen {

    /** {@code pref.size}：跟对方的视口大小走。 */
    static final String FIT = "fit";
    /** {@code pref.size}：跟本机屏幕同尺寸。 */
    static final String LOCAL = "local";
    /** {@code pref.size}：对方原生显示器。 */
    static final String REMOTE = "remote";

    /** 档里的版本号，低于它的 {@code on} 不认。 */
    static final int SUPER_VERSION = 2;

    /** 缩放档位。 */
    static final int[] SCALES = {100, 125, 150, 175, 200, 225, 250, 300, 350, 400};

    /** 常见分辨率。 */
    static final int[][] COMMON = {{3840, 2160}, {2560, 1440}, {1920, 1080}, {1600, 900}, {1280, 720}};

    /** 对方视口：{宽, 高, 是否自由方向}，没有就是 null。 */
    private volatile int[] fitView;
    /**
     * Keyed by peer id; every method that touches this plain HashMap is synchronized on this
     * object.
     */
    private final Map<String, Visit> visits = new HashMap<String, Visit>();
    private final Wall wall;

    /** 解析 WxH；不是这个格式或小于 640x480 就回 null。 */
    static int[] parseSize(String s) {
        // indexOf gives -1 for null or when there is no 'x', and 0 for a leading 'x'; both are
        // rejected before substring runs. Example: "1920x1080" gives {1920, 1080}, "600x800" gives
        // null because 600 is below 640, and "1920x" fails to parse the empty height and falls
        // through to null.
        int x = s == null ? -1 : s.indexOf('x');
        if (x <= 0) return null;
        try {
            int w = Integer.parseInt(s.substring(0, x));
            int h = Integer.parseInt(s.substring(x + 1));
            if (w >= 640 && h >= 480) return new int[]{w, h};
        } catch (NumberFormatException ignored) { }
        return null;
    }

    SuperScreen(Wall wall) { this.wall = wall; }

    /**
     * 读某端的「显示」偏好。没有新档时，把旧的隐私偏好和显示偏好迁进来并落档。
     */
    Pref pref(String peerId) {
        // Defaults are switch off and size local for an assist peer, fit otherwise; they stand
        // when no usable stored entry is found.
        Pref p = new Pref();
        boolean watcher = wall.isAssist(peerId);
        p.on = false;
        p.size = defaultSize(watcher);
        String json;
        try { json = wall.store.str("super:" + peerId, ""); }
        catch (ClassCastException e) { json = ""; } // 存的不是字符串就当没有
        // A parse failure falls through to the legacy migration below, as if there were no entry.
        if (!json.isEmpty()) try {
            JSONObject v = new JSONObject(json);
            // 旧版本档里的 on 不认
            boolean oldVer = v.optInt("v", 0) < SUPER_VERSION;
            // onChosen is set only when the key is present in a current-version entry, so an
            // absent key keeps the switch off and leaves it open to noDisplayMacAuto.
            if (v.has("on") && !oldVer) { p.on = v.optBoolean("on", p.on); p.onChosen = true; }
            String sz = v.optString("size", "");
            // 认得的尺寸才收；local 要带 sizeChosen 才算选过
            boolean sel = "local".equals(sz) || "fit".equals(sz) || "remote".equals(sz) || parseSize(sz) != null;
            // Example: "1280x720" is accepted even without sizeChosen, but a bare "local" without
            // it is ignored and the default stays; save always writes size together with
            // sizeChosen.
            if (sel && (v.optBoolean("sizeChosen", false) || !"local".equals(sz))) { p.size = sz; p.sizeChosen = true; }
            // Negative stored scales clamp to 0, which means automatic.
            p.scale = Math.max(0, v.optInt("scale", 0));
            p.second = v.optBoolean("second", false);
            // 副屏尺寸只认 WxH，其余回本机
            p.secondSize = v.optString("secondSize", LOCAL);
            if (parseSize(p.secondSize) == null) p.secondSize = LOCAL;
            p.secondScale = Math.max(0, v.optInt("secondScale", 0));
            // The old entry is rewritten with the current version; because onChosen stayed false,
            // save writes no on key, so the switch stays at its default off from now on.
            if (oldVer) {
                save(peerId, p);
                Log.info("[显示] 超级屏改成默认关：老版本记的开关不算了（" + describe(p) + "）");
            }
            return p;
        } catch (JSONException ignored) { }

        // ── 老档迁移：隐私偏好和显示偏好合并进 super 档 ──
        String privacy = wall.privacyPref(peerId);
        boolean dirty = false;
        // p.on is already false, so an off privacy value only marks the pref dirty; the save then
        // stores a versioned entry so this path is not taken again.
        if (!watcher && "off".equals(privacy)) { p.on = false; dirty = true; }
        // 协助时清掉老隐私值
        if (watcher && !privacy.isEmpty()) wall.setPrivacyPref(peerId, "");
        JSONObject lp = wall.displayPref(peerId);
        if (lp.length() > 0) {
            int pw = lp.optInt("width", 0), ph = lp.optInt("height", 0);
            // An old virtual mode of at least 640x480 becomes a fixed size; any other old entry,
            // including native mode or a too-small virtual size, maps to remote.
            if ("virtual".equals(lp.optString("mode")) && pw >= 640 && ph >= 480) {
                // 和本机屏幕同尺寸（任一方向）就记成 local
                int[] ps = wall.phonePixels();
                // Example: an old size of 2400x1080 on a phone reporting {1080, 2400} counts as
                // the same screen and is stored as local, while 1920x1080 becomes "1920x1080".
                boolean mirrorEquivalent = ps != null && ((pw == ps[0] && ph == ps[1]) || (pw == ps[1] && ph == ps[0]));
                p.size = mirrorEquivalent ? LOCAL : (pw + "x" + ph);
                p.sizeChosen = true;
            } else {
                p.size = REMOTE;
                p.sizeChosen = true;
            }
            p.scale = Math.max(0, lp.optInt("scale", 0));
            // Clearing the old display pref after merging keeps the same data from being migrated
            // twice.
            wall.setDisplayPref(peerId, null);   // 迁完清掉旧档
            dirty = true;
        }
        // With nothing to migrate, nothing is saved, so a peer with no entry goes down this path
        // again on every read.
        if (dirty) { save(peerId, p); Log.info("[显示] 老版本记的超级屏换成新的：" + describe(p)); }
        return p;
    }

    /** 默认尺寸：协助时回 local，否则 fit。 */
    static String defaultSize(boolean onPeer) { return onPeer ? LOCAL : FIT; }

    /**
     * Always stamps the current version so that pref trusts the on flag next time. Keys left at
     * their defaults are omitted, and pref restores those same defaults when they are absent. A
     * JSONException drops the write without any report.
     */
    void save(String peerId, Pref pref) {
        try {
            JSONObject v = new JSONObject();
            // size/on 只落用户选过的
            if (pref.sizeChosen) v.put("size", pref.size).put("sizeChosen", true);
            if (pref.onChosen) v.put("on", pref.on);
            v.put("v", SUPER_VERSION);
            if (pref.scale > 0) v.put("scale", pref.scale);
            // 副屏的键只在不是默认值时落
            if (pref.second) v.put("second", true);
            if (!LOCAL.equals(pref.secondSize)) v.put("secondSize", pref.secondSize);
            if (pref.secondScale > 0) v.put("secondScale", pref.secondScale);
            wall.store.put("super:" + peerId, v.toString());
        } catch (JSONException ignored) { }
    }

    /** 日志里用的一句描述。 */
    private static String describe(Pref p) {
        // Example: switch on, chosen size 1920x1080, scale 150 and second on gives "开 1920x1080
        // 150% 副屏".
        return (p.on ? "开" : "关") + " "
                + p.size + (p.sizeChosen ? "" : "（默认）")
                + (p.scale > 0 ? " " + p.scale + "%" : "")
                + (p.second ? " 副屏" : "");
    }

    /**
     * Goes through pref, so even a read can trigger migration and a store write.
     */
    boolean on(String peerId) { return pref(peerId).on; }

    /**
     * 开关没定过、对方报 nodisplay 时，对 Mac 自动开：有 {@code macvdd1} 能力或设备系统是 Mac。
     */
    boolean noDisplayMacAuto(String peerId, ViewSession session, Pref pref) {
        // Applies only when the stored switch is off and was never chosen, the session can
        // display, and the peer is not in assist.
        if (pref.on || pref.onChosen || session == null || !session.canDisplay() || wall.isAssist(peerId)) return false;
        ViewSession.Display display = session.display();
        // The remote must report nodisplay as its auto reason before either Mac test is tried.
        if (display == null || !"nodisplay".equals(display.auto)) return false;
        if (session.hasCap("macvdd1")) return true;
        Device device = wall.device(peerId);
        // os is matched case-insensitively by prefix, so any os string starting with "mac" counts.
        return device != null && device.os.toLowerCase(Locale.ROOT).startsWith("mac");
    }

    /** 这回超级屏是否生效。 */
    boolean active(String peerId, ViewSession session) {
        Pref pref = pref(peerId);
        if (session == null || !session.canDisplay() || wall.isAssist(peerId)) return false;
        if (!pref.on) return noDisplayMacAuto(peerId, session, pref);
        // An on switch takes effect only if the session supports automatic privacy, reports
        // display3, or the user explicitly chose on; otherwise it stays inactive.
        return session.canPrivacyAuto() || session.display3() || pref.onChosen;
    }

    /** 默认缩放：短边除以缩放后不少于 700 的最大档。 */
    static int defaultScale(int width, int height) {
        // Integer division truncates, and because the quotient shrinks as scale grows, the last
        // passing step is the largest one. Example 1080x2400: the short side is 1080, 1080*100/150
        // = 720 passes and 1080*100/175 = 617 fails, so the result is 150. A short side under 700
        // yields 100.
        int shortSide = Math.min(width, height);
        int[] scales = {100, 125, 150, 175, 200, 225, 250};
        int best = 100;
        for (int scale : scales) {
            if (shortSide * 100 / scale >= 700) best = scale;
        }
        return best;
    }

    /** 最大缩放：高度除以缩放后不少于 617 的最大档。 */
    static int maxScale(int height) {
        // Example height 2160: 216000/350 = 617 passes and 216000/400 = 540 fails, so the result
        // is 350; any height under 617 yields 100.
        int[] scales = {100, 125, 150, 175, 200, 225, 250, 300, 350, 400, 450, 500};
        int best = 100;
        for (int scale : scales) {
            if (height * 100 / scale >= 617) best = scale;
        }
        return best;
    }

    int scaleLimit(String peerId, ViewSession session) {
        // Returns the scale ceiling for the current virtual target's height, or 0 for a native or
        // missing target; it goes through desired, so it reads the pref as well.
        JSONObject want = desired(peerId, session);
        if (want != null && "virtual".equals(want.optString("mode"))) {
            int height = want.optInt("height", 0);
            if (height > 0) return maxScale(height);
        }
        return 0;
    }

    /** 本机屏幕尺寸（可扣掉圆角安全区），按方向排好：{宽, 高, 刷新率}。 */
    int[] localSize(ViewSession session) {
        // The safe-area inset is subtracted only when what remains is still at least 640x480.
        int[] px = wall.phonePixels();
        if (px == null) return null;
        int w = px[0];
        int h = px[1];
        int[] safe = wall.avoidCorners() ? wall.phoneSafe() : null;
        if (safe != null && w - safe[0] >= 640 && h - safe[1] >= 480) {
            w -= safe[0];
            h -= safe[1];
        }
        // Both sides are rounded down to even numbers, so 1081 becomes 1080.
        w &= ~1;
        h &= ~1;
        // In portrait focus orientation the two values are swapped, so {2400, 1080} becomes {1080,
        // 2400, hz}.
        return new int[]{portrait() ? h : w, portrait() ? w : h, virtualHz(session)};
    }

    boolean portrait() {
        // When focusOrient is unset it defaults to landscape, and any value other than portrait
        // counts as landscape.
        return "portrait".equals(wall.store.str("focusOrient", "landscape"));
    }

    void setFitView(int width, int height, boolean free) {
        // A non-positive width or height clears the viewport, which makes fitSize fall back to
        // localSize. A fresh array is assigned rather than the old one being changed, so readers
        // of the volatile field never see a mix of old and new values.
        fitView = width > 0 && height > 0 ? new int[]{width, height, free ? 1 : 0} : null;
    }

    String fitViewText() {
        // Reading the field once into a local gives one consistent snapshot even if setFitView
        // runs at the same time; the output looks like "1280x800 free".
        int[] fitView = this.fitView;
        if (fitView == null) return "";
        return fitView[0] + "x" + fitView[1] + (fitView[2] != 0 ? " free" : "");
    }

    /** 按对方视口算尺寸；没有视口就用本机尺寸。 */
    int[] fitSize(ViewSession session) {
        int[] fitView = this.fitView;
        if (fitView == null) return localSize(session);
        // The sides are sorted into long and short before the inset, which is applied with the
        // same 640x480 floor as in localSize.
        int longSide = Math.max(fitView[0], fitView[1]);
        int shortSide = Math.min(fitView[0], fitView[1]);
        int[] safe = wall.avoidCorners() ? wall.phoneSafe() : null;
        if (safe != null && longSide - safe[0] >= 640 && shortSide - safe[1] >= 480) {
            longSide -= safe[0];
            shortSide -= safe[1];
        }
        // Clamped to 640..7680 by 480..4320 and made even; for example, a 5000x300 viewport with
        // no inset becomes 5000x480.
        int w = Math.max(640, Math.min(7680, longSide)) & ~1;
        int h = Math.max(480, Math.min(4320, shortSide)) & ~1;
        // 自由方向跟视口走，否则跟本机方向设置
        boolean tall = fitView[2] != 0 ? fitView[1] > fitView[0] : portrait();
        // Example: a free 800x1280 viewport is tall, so the result is {800, 1280, hz}.
        return new int[]{tall ? h : w, tall ? w : h, virtualHz(session)};
    }

    boolean retina(String peerId, ViewSession session) {
        // Needs draw capability, a positive phone density and a non-assist peer. Then it is true
        // when the peer's render pref negotiates to draw, or when the session already renders with
        // draw.
        if (session == null || wall.isAssist(peerId) || !session.canDraw() || wall.phoneDensity() <= 0.0F) return false;
        String requested = DrawNegotiate.request(wall.renderPref(peerId), true, false);
        String now = session.renderNow();
        return "draw".equals(requested) || ("draw".equals(now) && session.canDraw());
    }

    /**
     * local and fit are measured again on each call from the screen or the viewport, unlike remote
     * or a fixed WxH.
     */
    static boolean liveSized(String size) {
        return "local".equals(size) || "fit".equals(size);
    }

    int[] liveSize(String size, ViewSession session) {
        if ("local".equals(size)) return localSize(session);
        if ("fit".equals(size)) return fitSize(session);
        return null;
    }

    int virtualHz(ViewSession session) {
        // An unknown phone rate (0 or less) is taken as 60. With auto fps on, the phone rate is
        // used; with it off, the stored focusFps capped by fpsTop is used, but never below the
        // phone rate. The result is then clamped to 30..500. Example: phone 120 with manual 60
        // gives max(120, min(top, 60)) = 120.
        int phoneHz = wall.phoneHz() > 0 ? wall.phoneHz() : 60;
        return Math.max(30, Math.min(500, !wall.store.bool("focusFpsAuto", true)
                ? Math.max(phoneHz, Math.min(FocusPage.fpsTop(session), wall.store.integer("focusFps", 60)))
                : phoneHz));
    }

    /** 对方原生显示器尺寸。 */
    static int[] nativeSize(ViewSession session) {
        // Explicit native dimensions win; otherwise the current size is used only when the display
        // is not virtual.
        ViewSession.Display display = session == null ? null : session.display();
        if (display != null && display.nativeW > 0 && display.nativeH > 0) {
            return new int[]{display.nativeW, display.nativeH};
        }
        if (display != null && !display.virtual() && display.width > 0 && display.height > 0) {
            return new int[]{display.width, display.height};
        }
        return null;
    }

    /** 本机要对方显示器变成什么样。 */
    JSONObject desired(String peerId, ViewSession session) {
        // Builds the target: mode virtual with even width, height and hz, or mode native, plus
        // scale when it is positive. Returns null when a live size cannot be measured, or when an
        // assist peer has no native size.
        Pref pref = pref(peerId);
        boolean assist = wall.isAssist(peerId);
        // Mac 自动开且没选过尺寸：按本机尺寸
        String size = !pref.on && noDisplayMacAuto(peerId, session, pref) && !pref.sizeChosen ? LOCAL : pref.size;
        try {
            JSONObject want = new JSONObject();
            int scale = pref.scale;
            int[] dims;
            if (liveSized(size)) {
                int[] live = liveSize(size, session);
                if (live == null) return null;
                dims = new int[]{live[0], live[1]};
                // An automatic scale uses retinaScale from the phone density and the height when
                // retina applies, and defaultScale otherwise.
                if (scale <= 0) {
                    scale = retina(peerId, session) ? DrawNegotiate.retinaScale(wall.phoneDensity(), live[1])
                            : defaultScale(live[0], live[1]);
                }
            } else if ("remote".equals(size)) {
                // For an assist peer, remote is set up as a virtual display at native size; for
                // anyone else dims stay null and native mode is requested.
                dims = assist ? nativeSize(session) : null;
                if (assist && dims == null) return null;
            } else {
                // If size does not parse as WxH, fixed returns null and native mode is requested.
                dims = pref.fixed();
            }
            if (dims != null) {
                want.put("mode", "virtual").put("width", dims[0] & ~1).put("height", dims[1] & ~1)
                        .put("hz", virtualHz(session));
                // Example: a 1280x720 target with a stored scale of 300 becomes min(300,
                // maxScale(720)) = 100.
                if (scale > 0) scale = Math.min(scale, maxScale(dims[1] & ~1));
            } else {
                want.put("mode", "native");
            }
            if (scale > 0) want.put("scale", scale);
            return want;
        } catch (JSONException e) {
            return null;
        }
    }

    /** 对方当前显示器是否已经是想要的样子（也接受两倍像素）。 */
    static boolean matches(ViewSession session, JSONObject want) {
        ViewSession.Display display = session.display();
        // A missing display or target counts as a match, so no command follows.
        if (display == null || want == null) return true;
        int scale = want.optInt("scale", 0);
        // Scale counts as wrong only when the target has one and the display reports both a scale
        // and a scaleMax that differ from it; an unreported scale is accepted.
        boolean scaleOk = !(scale > 0 && display.scale > 0 && display.scaleMax > 0 && display.scale != scale);
        if ("virtual".equals(want.optString("mode"))) {
            int w = want.optInt("width", 0);
            int h = want.optInt("height", 0);
            if (!display.virtual()) return false;
            boolean same = display.width == w && display.height == h;
            // Double pixels: a 1920x1080 target is also met by 3840x2160. In that case the
            // reported scale must equal the target even without scaleMax, so a reported 0 fails.
            boolean doubled = display.width == w * 2 && display.height == h * 2;
            return (same && scaleOk) || (doubled && !(scale > 0 && display.scale != scale));
        }
        // For a native target, a non-virtual display matches as long as the scale agrees.
        if (!display.virtual()) return scaleOk;
        // A virtual display still counts as native when privacy is active and it has the native
        // size at 1x or 2x; any other virtual display needs a command.
        if (display.privacyActive && display.nativeW > 0) {
            boolean same = display.width == display.nativeW && display.height == display.nativeH;
            boolean doubled = display.width == display.nativeW * 2 && display.height == display.nativeH * 2;
            return (same && scaleOk) || (doubled && !(scale > 0 && display.scale != scale));
        }
        return false;
    }

    /**
     * Creates the record on demand; every caller holds the lock.
     */
    private Visit visit(String peerId) {
        Visit visit = visits.get(peerId);
        if (visit == null) {
            visit = new Visit();
            visits.put(peerId, visit);
        }
        return visit;
    }

    synchronized void enter(String peerId) {
        // A fresh record clears duplicate suppression, the pause and the monitor pick at the start
        // of each connection.
        visits.put(peerId, new Visit());
    }

    synchronized void leave(String peerId) {
        visits.remove(peerId);
    }

    boolean available(String peerId, ViewSession session) {
        return session != null && session.canDisplay() && !wall.isAssist(peerId);
    }

    synchronized boolean paused(String peerId) {
        Visit visit = visits.get(peerId);
        return visit != null && visit.paused;
    }

    /** 对方报的关闭计数；没报回 -1。 */
    static int closeGen(ViewSession session) {
        JSONObject display = session == null ? null : session.welcome.optJSONObject("display");
        // Negative values clamp to 0, so -1 means only that the key is absent.
        return display != null && display.has("closeGen") ? Math.max(0, display.optInt("closeGen", 0)) : -1;
    }

    synchronized void noteGen(String peerId, ViewSession session) {
        Visit visit = visits.get(peerId);
        int gen = closeGen(session);
        // Takes the current count as the baseline; a missing visit or an absent count leaves the
        // baseline as it is.
        if (visit != null && gen >= 0) visit.baseGen = gen;
    }

    /** 对方关了超级屏（计数涨了且不是本机刚关的）：这次暂停自动切回。 */
    synchronized boolean notePeerClose(String peerId, ViewSession session) {
        Visit visit = visits.get(peerId);
        if (visit == null || wall.isAssist(peerId)) return false;
        int gen = closeGen(session);
        if (gen < 0) return false;
        // A rise over a known baseline is a close by the remote. The baseline moves up first, so
        // the same rise is not counted twice even when a later check skips the pause.
        if (visit.baseGen >= 0 && gen > visit.baseGen) {
            visit.baseGen = gen;
            if (session.viewerOnly() || session.operatorOther()) return false;
            // A rise within 5 s of ownCloseAt, which noteOwnClose, noteOwnPrivacy and resume set,
            // is put down to this side. ownCloseAt starts at 0, so at first the window is closed.
            if (System.currentTimeMillis() - visit.ownCloseAt < 5000L || visit.paused) return false;
            if (!active(peerId, session)) return false;
            visit.paused = true;
            Log.info("[显示] 对方那边退出了超级屏（closeGen " + gen + "），这次不再自动切回去");
            return true;
        }
        // The first count reported becomes the baseline, without a pause.
        if (visit.baseGen < 0) visit.baseGen = gen;
        return false;
    }

    /** 该发给对方的主屏命令；不用发回 null。{@code force} 跳过暂停和防重。 */
    synchronized JSONObject command(String peerId, ViewSession session, boolean force) {
        // The checks run in a set order: availability, secondary mode (which blocks the main
        // command), activation, pause, and a diff against the reported display; duplicate
        // suppression comes only after these.
        if (session == null || !session.live() || !available(peerId, session)) return null;
        Visit visit = visit(peerId);
        if (visit.second) return null;
        if (!active(peerId, session)) return null;
        if (visit.paused && !force) return null;
        ViewSession.Display display = session.display();
        if (display == null) return null;
        JSONObject want = desired(peerId, session);
        if (want == null) return null;
        if (matches(session, want)) return null;
        // A virtual target is held back while the display driver is missing, installing or
        // unsupported, and force does not lift this.
        if ("virtual".equals(want.optString("mode")) && ("missing".equals(display.vdd)
                || "installing".equals(display.vdd) || "unsupported".equals(display.vdd))) return null;
        String key = want.toString();
        long now = System.currentTimeMillis();
        if (!force) {
            if (display.pending) return null;
            // The same link and the same key mean this exact command was already sent on this
            // connection.
            boolean sameLink = visit.sentLink == session.linkSerial;
            if (sameLink && key.equals(visit.sentKey)) return null;
            // After a new link while an error is still reported, a resend waits 60 s from the last
            // send: a send at t and a new link at t+30 s are held until t+60 s.
            if (!sameLink && !display.error.isEmpty() && now - visit.sentAt < 60000L) return null;
        }
        try {
            // The command is the target plus op apply. The record is updated only once the command
            // is built, and each send clears any pause.
            JSONObject cmd = new JSONObject(key).put("op", "apply");
            visit.sentKey = key;
            visit.sentLink = session.linkSerial;
            visit.sentAt = now;
            visit.paused = false;
            return cmd;
        } catch (JSONException e) {
            return null;
        }
    }

    synchronized void noteOwnClose(String peerId) {
        Visit visit = visit(peerId);
        visit.ownCloseAt = System.currentTimeMillis();
        // Clearing sentKey lets the same target be sent again later on the same link, and clearing
        // paused means this close does not leave the screen paused.
        visit.sentKey = "";
        visit.paused = false;
    }

    synchronized void noteOwnPrivacy(String peerId) {
        visit(peerId).ownCloseAt = System.currentTimeMillis();
    }

    synchronized void rearm(String peerId) {
        visit(peerId).sentKey = "";
    }

    synchronized void resume(String peerId) {
        // Unpauses, clears the dedup key and sets ownCloseAt, so a count rise in the next 5 s does
        // not pause again.
        Visit visit = visit(peerId);
        visit.paused = false;
        visit.sentKey = "";
        visit.ownCloseAt = System.currentTimeMillis();
    }

    /** 虚拟显示器在对方显示器列表里的下标；没有回 -1。 */
    static int virtualMonitor(ViewSession session) {
        // Returns the index of the first monitor marked virtual.
        if (session == null) return -1;
        JSONArray monitors = session.monitors();
        for (int i = 0; i < monitors.length(); i++) {
            JSONObject monitor = monitors.optJSONObject(i);
            if (monitor != null && monitor.optBoolean("virtual", false)) return i;
        }
        return -1;
    }

    static boolean extended(ViewSession session) {
        JSONObject display = session == null ? null : session.welcome.optJSONObject("display");
        return display != null && display.optBoolean("extend", false);
    }

    /** 该看哪块显示器：用户选过就用选的，否则跟虚拟显示器。 */
    synchronized int monitorFor(String peerId, ViewSession session) {
        // The virtual monitor is followed only while secondary mode or the super screen is active,
        // the display is extended, and the secondary belongs to this device or to no one.
        Visit visit = visits.get(peerId);
        if (visit == null) return -1;
        String peer = secondaryPeer(session);
        boolean mine = peer.isEmpty() || peer.equals(wall.deviceId());
        int monitor = (visit.second || active(peerId, session)) && extended(session) && mine
                ? virtualMonitor(session) : -1;
        // Losing the virtual monitor drops any manual pick, so the next time the display is
        // extended the virtual monitor is followed again.
        if (monitor < 0) {
            visit.autoMonitor = -1;
            visit.monitorPicked = false;
            return -1;
        }
        // A manual pick wins over the detected index; otherwise the detected index is stored.
        if (visit.monitorPicked) return visit.autoMonitor;
        visit.autoMonitor = monitor;
        return monitor;
    }

    synchronized void pickMonitor(String peerId, int monitor) {
        Visit visit = visit(peerId);
        visit.monitorPicked = true;
        visit.autoMonitor = monitor;
    }

    /** 用户选了虚拟显示器以外的那块时回它的下标，否则 -1。 */
    synchronized int physicalView(String peerId, ViewSession session) {
        Visit visit = visits.get(peerId);
        if (visit == null || !visit.monitorPicked || visit.autoMonitor < 0) return -1;
        int virtual = virtualMonitor(session);
        // Example: with the virtual display at index 1, a pick of 0 returns 0 and a pick of 1
        // returns -1.
        return virtual >= 0 && visit.autoMonitor != virtual ? visit.autoMonitor : -1;
    }

    synchronized boolean follow(String peerId) {
        Visit visit = visits.get(peerId);
        // Returns false when there was no manual pick to clear.
        if (visit == null || !visit.monitorPicked) return false;
        visit.monitorPicked = false;
        visit.autoMonitor = -1;
        return true;
    }

    static boolean canSecond(ViewSession session) {
        return session != null && session.live() && session.canDisplay() && session.hasCap("second1");
    }

    boolean secondReady(String peerId, ViewSession session) {
        return canSecond(session) && !wall.isAssist(peerId);
    }

    /** 不能当副屏的原因；能当或不在线回空串。 */
    String secondBlock(String peerId, ViewSession session) {
        // An empty string means no message: either the session is not live, or secondary mode is
        // possible.
        if (session == null || !session.live()) return "";
        if (wall.isAssist(peerId)) return "远程协助时不能当副屏";
        if (canSecond(session)) return "";
        Device device = wall.device(peerId);
        boolean mac = device != null && device.os.toLowerCase(Locale.ROOT).startsWith("mac");
        ViewSession.Display display = session.display();
        // 不支持虚拟显示器又没报缩放的，按 Mac 算
        boolean macLike = mac || (display != null && "unsupported".equals(display.vdd)
                && display.scale <= 0 && display.scaleMax <= 0);
        return macLike ? "对方是 Mac，做不了副屏" : "对方要更新到 1.13.0";
    }

    boolean secondPref(String peerId) {
        return pref(peerId).second;
    }

    void setSecondPref(String peerId, boolean second) {
        Pref pref = pref(peerId);
        // The store write is skipped when the value does not change.
        if (pref.second == second) return;
        pref.second = second;
        save(peerId, pref);
    }

    synchronized void setSecond(String peerId, boolean second) {
        Visit visit = visit(peerId);
        // Clearing the key means the next secondCommand is not dropped as a duplicate.
        visit.second = second;
        visit.secondKey = "";
    }

    synchronized boolean secondOn(String peerId) {
        Visit visit = visits.get(peerId);
        return visit != null && visit.second;
    }

    synchronized void secondRearm(String peerId) {
        visit(peerId).secondKey = "";
    }

    /** 副屏想要的虚拟显示器：默认本机尺寸，对方支持时可用固定分辨率。 */
    JSONObject secondDesired(String peerId, ViewSession session) {
        // Starts from the even local size and hz. A fixed secondSize is used only when the session
        // reports display3, and it is turned to match the local portrait setting.
        int[] local = localSize(session);
        if (local == null) return null;
        int w = local[0] & ~1;
        int h = local[1] & ~1;
        int[] fixed = session != null && session.display3() ? pref(peerId).secondFixed() : null;
        if (fixed != null) {
            int longSide = Math.max(fixed[0], fixed[1]) & ~1;
            int shortSide = Math.min(fixed[0], fixed[1]) & ~1;
            w = portrait() ? shortSide : longSide;
            h = portrait() ? longSide : shortSide;
        }
        int secondScale = pref(peerId).secondScale;
        // Example: a fixed 2560x1440 in landscape with secondScale 0 gives min(defaultScale 200,
        // maxScale(1440) 225) = 200.
        int scale = secondScale > 0 ? Math.min(secondScale, maxScale(h)) : secondAutoScale(w, h);
        try {
            // extend is always set, and secondMatches requires the reported display to be
            // extended.
            return new JSONObject().put("mode", "virtual").put("width", w).put("height", h).put("hz", local[2])
                    .put("scale", scale).put("extend", true);
        } catch (JSONException e) {
            return null;
        }
    }

    static int secondAutoScale(int width, int height) {
        return Math.min(defaultScale(width, height), maxScale(height));
    }

    static String secondaryPeer(ViewSession session) {
        JSONObject secondary = secondary(session);
        return secondary != null ? secondary.optString("peer", "") : "";
    }

    static String secondaryName(ViewSession session) {
        JSONObject secondary = secondary(session);
        return secondary != null ? secondary.optString("name", "") : "";
    }

    private static JSONObject secondary(ViewSession session) {
        JSONObject display = session == null ? null : session.welcome.optJSONObject("display");
        return display != null ? display.optJSONObject("secondary") : null;
    }

    boolean secondMatches(ViewSession session, JSONObject want) {
        ViewSession.Display display = session == null ? null : session.display();
        // Unlike matches, a missing display does not match and no double-pixel form is accepted.
        if (display == null || want == null || !display.virtual() || !extended(session)) return false;
        String peer = secondaryPeer(session);
        // A secondary held by another device never matches.
        if (!peer.isEmpty() && !peer.equals(wall.deviceId())) return false;
        int w = want.optInt("width", 0);
        int h = want.optInt("height", 0);
        int scale = want.optInt("scale", 0);
        boolean scaleOk = !(scale > 0 && display.scale > 0 && display.scaleMax > 0 && display.scale != scale);
        return display.width == w && display.height == h && scaleOk;
    }

    /** 副屏被别的设备占着。 */
    boolean secondBusy(ViewSession session) {
        ViewSession.Display display = session == null ? null : session.display();
        // Busy only when the remote reports second_busy and names a device other than this one.
        if (display == null || !"second_busy".equals(display.error)) return false;
        String peer = secondaryPeer(session);
        return !peer.isEmpty() && !peer.equals(wall.deviceId());
    }

    /** 该发给对方的副屏命令；不用发回 null。{@code force} 跳过防重。 */
    synchronized JSONObject secondCommand(String peerId, ViewSession session, boolean force) {
        if (!secondReady(peerId, session)) return null;
        Visit visit = visit(peerId);
        if (!visit.second) return null;
        ViewSession.Display display = session.display();
        if (display == null) return null;
        JSONObject want = secondDesired(peerId, session);
        if (want == null) return null;
        // The match test is skipped on a new link, so after a reconnect the target is sent again
        // even when the display already looks right.
        boolean sameLink = visit.secondLink == session.linkSerial;
        if (sameLink && secondMatches(session, want)) return null;
        if ("missing".equals(display.vdd) || "installing".equals(display.vdd) || "unsupported".equals(display.vdd)) {
            return null;
        }
        String key = want.toString();
        long now = System.currentTimeMillis();
        if (!force) {
            if (display.pending) return null;
            if (sameLink && key.equals(visit.secondKey)) return null;
            if (!sameLink && !display.error.isEmpty() && now - visit.secondAt < 60000L) return null;
        }
        try {
            JSONObject cmd = new JSONObject(key).put("op", "apply");
            visit.secondKey = key;
            visit.secondLink = session.linkSerial;
            visit.secondAt = now;
            // secondSends counts every send and is reported by debugState.
            visit.secondSends++;
            return cmd;
        } catch (JSONException e) {
            return null;
        }
    }

    synchronized JSONObject debugState(String peerId) throws JSONException {
        // Visit fields appear only while a visit exists; reading pref here can itself migrate and
        // write the store.
        Pref pref = pref(peerId);
        Visit visit = visits.get(peerId);
        JSONObject state = new JSONObject().put("on", pref.on).put("size", pref.size)
                .put("sizeChosen", pref.sizeChosen).put("fitView", fitViewText()).put("scale", pref.scale)
                .put("secondPref", pref.second).put("secondSize", pref.secondSize)
                .put("privacyMode", wall.privacyModePref(peerId)).put("avoidCorners", wall.avoidCorners());
        if (visit != null) {
            state.put("paused", visit.paused).put("sent", visit.sentKey).put("baseGen", visit.baseGen)
                    .put("monitor", visit.autoMonitor).put("second", visit.second).put("secondSent", visit.secondKey)
                    .put("secondSends", visit.secondSends);
        }
        return state;
    }

    /** 某端的「显示」偏好。 */
    static final class Pref {
        /** 超级屏开关。 */
        boolean on;
        /** {@code on} 是否由用户定过。 */
        boolean onChosen;
        /** 尺寸：local / fit / remote / WxH。 */
        String size = "local";
        /** 尺寸是否由用户选过。 */
        boolean sizeChosen;

        /** 固定分辨率；{@code size} 不是 WxH 时回 null。 */
        int[] fixed() { return SuperScreen.parseSize(size); }

        /** 缩放 %，0=自动。 */
        int scale;

        /** 副屏开关。 */
        boolean second;
        /** 副屏尺寸：local 或 WxH。 */
        String secondSize = "local";
        /** 副屏缩放 %，0=自动。 */
        int secondScale;

        /** 副屏固定分辨率；不是 WxH 时回 null。 */
        int[] secondFixed() { return SuperScreen.parseSize(secondSize); }
    }

    /** 这次连接里每端的发送记录。 */
    private static final class Visit {
        boolean monitorPicked;
        long ownCloseAt;
        boolean paused;
        boolean second;
        long secondAt;
        int secondSends;
        long sentAt;
        String sentKey = "";
        /**
         * -1 matches no link serial until the first send.
         */
        long sentLink = -1L;
        /**
         * -1 means there is no baseline yet.
         */
        int baseGen = -1;
        /**
         * -1 means no monitor is chosen.
         */
        int autoMonitor = -1;
        String secondKey = "";
        long secondLink = -1L;
    }
}
