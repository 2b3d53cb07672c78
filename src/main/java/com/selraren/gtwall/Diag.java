/*
 * Gathers a diagnostic snapshot of the app, device, display, codecs, network, open sessions, input
 * devices and recent error-like log lines into one JSONObject, with one key per group. It also
 * builds a short device card from the same system and display readers. collect runs each group
 * through put, so a group that fails becomes an error object and the other groups are still
 * filled. pack redacts that snapshot with the local secrets list. Only when logs are requested
 * does it also zip the snapshot, a readme built from GROUPS and LABELS, and the items from logs().
 * The formatting helpers at the end (bytes, duration, time) are shared by all groups.
 */
package com.selraren.gtwall;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Diag {

    /**
     * One snapshot group producer. It may throw anything, because put catches Throwable and
     * records the failure under the group's key.
     */
    private interface Group { Object get() throws Exception; }

    // ===== 中文标签：诊断摘要用，给非技术用户看 =====
    static final Map<String, String> GROUPS = new LinkedHashMap<>();
    /**
     * Both maps keep insertion order. GROUPS gives headings for the top-level keys in the order
     * collect writes them. LABELS gives labels for the keys inside those groups. Both are passed
     * to DiagPack.summary when pack builds the readme.
     */
    static final Map<String, String> LABELS = new LinkedHashMap<>();
    static {
        // These keys mirror the keys collect writes, so a group added there needs a heading here
        // as well.
        GROUPS.put("app", "软件状态");
        GROUPS.put("system", "设备与系统");
        GROUPS.put("display", "显示");
        GROUPS.put("media", "解码器（显卡）");
        GROUPS.put("network", "网络");
        GROUPS.put("sessions", "会话");
        GROUPS.put("input", "外设");
        GROUPS.put("errors", "最近的错误");
        // Pairs of snapshot key and label. A key such as state, error or connects is used in
        // several groups, so one label serves all of them.
        String[][] L = {
            {"version", "版本"}, {"versionCode", "版本号"}, {"build", "包"}, {"package", "包名"},
            {"installed", "安装时间"}, {"updated", "更新时间"}, {"installer", "从哪儿装的"},
            {"server", "服务器"}, {"loggedIn", "登录着"}, {"deviceName", "设备名"},
            {"plan", "套餐"}, {"planMode", "服务模式"}, {"relayKbps", "中继限速 kbps"},
            {"settings", "设置"}, {"permissions", "权限"}, {"feedback", "问题反馈"},
            {"update", "升级"}, {"processUptime", "这次运行了"}, {"crashes", "崩溃记录"},
            {"lastCrash", "最近一次崩溃"}, {"logDropped", "日志丢了几行"},
            {"manufacturer", "厂商"}, {"brand", "品牌"}, {"model", "型号"}, {"device", "设备"},
            {"product", "产品"}, {"hardware", "硬件"}, {"board", "主板"}, {"android", "Android"},
            {"api", "API"}, {"patch", "安全补丁"}, {"incremental", "系统版本号"}, {"abis", "ABI"},
            {"cores", "CPU 核数"}, {"ramTotal", "内存"}, {"ramAvail", "可用内存"}, {"lowMemory", "内存紧张"},
            {"heapMax", "App 最大堆"}, {"memoryClass", "内存等级 MB"}, {"storageFree", "存储剩余"},
            {"storageTotal", "存储总共"}, {"uptime", "开机了"}, {"locale", "地区"}, {"timezone", "时区"},
            {"battery", "电池"}, {"charging", "在充电"}, {"powerSave", "省电模式"},
            {"batteryOptimized", "受电池优化限制"}, {"thermal", "温控"}, {"emulator", "模拟器"},
            {"width", "宽"}, {"height", "高"}, {"density", "密度"}, {"dpi", "dpi"},
            {"hz", "刷新率"}, {"maxHz", "最高刷新率"}, {"modes", "显示模式"}, {"hdr", "HDR"},
            {"fontScale", "字体缩放"}, {"night", "深色模式"}, {"orientation", "方向"},
            {"decoders", "解码器"}, {"encoders", "编码器"}, {"preferred", "解过画面的"},
            {"broken", "先不用的"}, {"name", "名字"}, {"type", "格式"}, {"hw", "硬件"},
            {"max", "最大"}, {"transport", "网络"}, {"metered", "计费网络"},
            {"validated", "能上网"}, {"downKbps", "下行估计 kbps"}, {"upKbps", "上行估计 kbps"},
            {"lan", "局域网 IPv4"}, {"ipv6", "公网 IPv6 个数"},
            {"rendezvous", "会合服务"}, {"state", "状态"}, {"online", "在线的设备"},
            {"connects", "连上过几次"}, {"downMs", "掉线多久 ms"}, {"udp", "UDP"},
            {"port", "端口"}, {"dual", "IPv4 + IPv6"}, {"seen", "服务器看到了 IPv4 出口"},
            {"seen6", "服务器看到了 IPv6 出口"}, {"ctrl6", "控制连接走 IPv6"},
            {"allowLan", "局域网直连"}, {"allowP2p", "打洞直连"},
            {"path", "线路"}, {"fps", "帧率"}, {"error", "错误"}, {"upgrades", "中继换直连"},
            {"carrier", "承载"}, {"dgram", "数据报"}, {"peerVersion", "对方版本"},
            {"peerOs", "对方系统"},
            {"mouse", "鼠标"}, {"keyboard", "键盘"}, {"pad", "手柄"},
            {"mice", "鼠标们"}, {"keyboards", "键盘们"}, {"pads", "手柄们"},
            {"role", "群里的角色"}, {"ready", "连上了"}, {"unread", "未读"},
            {"camera", "相机"}, {"microphone", "麦克风"}, {"installApps", "安装未知应用"},
            {"latest", "下载站上的版本"}, {"newer", "有新版本"},
            {"theme", "外观"}, {"orient", "方向"}, {"clipboard", "共享剪贴板"},
            {"focusFps", "放大帧率"}, {"focusFpsAuto", "帧率自动"}, {"focusQuality", "画质"},
            {"wallFps", "列表帧率"}, {"autoKeyboard", "自动弹键盘"}, {"touchNative", "触摸屏方式"},
        };
        // Re-putting a key in a LinkedHashMap keeps its first position but takes the later label,
        // so a repeated key would not reorder the table.
        for (String[] kv : L) LABELS.put(kv[0], kv[1]);
    }

    /** 日志里"该是个错"的行——不只是带 FATAL 字样的 */
    private static final Pattern ERRORISH = Pattern.compile(
            "失败|错误|出错|连不上|没成|没通|建不了|放不了|崩溃|超时|error|exception|panic|fatal",
            Pattern.CASE_INSENSITIVE);

    /**
     * Only static helpers; the private constructor stops instances being made.
     */
    private Diag() {}

    // ===== 设备信息卡：不读日志、不碰 secrets =====

    /** 设备信息卡——用户能自己念出来的那种。{@link #collect} 的精简版 */
    static String deviceBlock(Context context) {
        // Uses the same system and display objects as the full snapshot and reads them with opt
        // getters. A key missing because its reader stopped early prints as an empty string, 0 or
        // NaN instead of throwing. The version text in this header repeats the literals in app,
        // brief and pack, so all four must change together.
        StringBuilder b = new StringBuilder()
                .append("[设备] GT远程 安卓 1.15.47（79） 正式包");
        // system and display catch their own failures, so this catch only sees runtime errors
        // raised while building the text.
        try {
            JSONObject sys = system(context);
            JSONObject disp = display(context);
            b.append("\n机型：").append(sys.optString("manufacturer")).append(' ')
             .append(sys.optString("model")).append("（").append(sys.optString("device"))
             .append(" / ").append(sys.optString("hardware")).append("）")
             .append(sys.optBoolean("emulator") ? " 模拟器" : "");
            b.append("\n系统：Android ").append(sys.optString("android"))
             .append("（API ").append(sys.optInt("api")).append("），补丁 ")
             .append(sys.optString("patch")).append("，").append(sys.optString("incremental"));
            b.append("\nCPU：").append(sys.optString("abis")).append("，")
             .append(sys.optInt("cores")).append(" 核");
            b.append("\n内存：").append(sys.optString("ramTotal")).append("，可用 ")
             .append(sys.optString("ramAvail")).append("，App 最大堆 ")
             .append(sys.optString("heapMax"));
            b.append("\n存储：剩 ").append(sys.optString("storageFree")).append(" / 共 ")
             .append(sys.optString("storageTotal"));
            // width is the short edge and height the long edge, as display stores them, so a
            // landscape 2400 by 1080 screen prints as 1080×2400.
            b.append("\n屏幕：").append(disp.optInt("width")).append('×')
             .append(disp.optInt("height")).append("，密度 ")
             .append(disp.optDouble("density")).append("（")
             .append(disp.optInt("dpi")).append(" dpi），刷新率 ")
             .append(disp.optString("hz")).append(" / 最高 ")
             .append(disp.optString("maxHz"));
            b.append("\n地区：").append(sys.optString("locale"))
             .append("，时区 ").append(sys.optString("timezone"));
        } catch (RuntimeException ex) {
            // Lines appended before the failure stay, so the card still shows everything read up
            // to that point.
            b.append("\n（读设备信息出错：").append(ex).append("）");
        }
        return b.toString();
    }

    // ===== 整包 =====

    /** 设备快照。逐组容错——一组崩了出一段说明，其余照常。 */
    static JSONObject collect(MainActivity act) {
        // Groups that only need system services get the application context. app still receives
        // the activity for its theme and orientation preferences.
        Context app = act.getApplicationContext();
        Wall wall = act.wall();
        JSONObject j = new JSONObject();
        // Groups run in this order, and each result is stored under its key. If media throws, for
        // example, the snapshot holds media with only an error string, and the other seven keys
        // are filled as usual.
        put(j, "app", () -> app(act, wall));
        put(j, "system", () -> system(app));
        put(j, "display", () -> display(app));
        put(j, "media", Diag::media);
        put(j, "network", () -> network(app, wall));
        put(j, "sessions", () -> sessions(wall));
        put(j, "input", () -> input(app));
        put(j, "errors", Diag::errors);
        return j;
    }

    /**
     * Catches Throwable, not just Exception, so errors such as a method missing on an older
     * platform also become an error entry. The fallback put uses a non-null key and a string
     * value, so its JSONException is not expected.
     */
    private static void put(JSONObject j, String key, Group g) {
        try { j.put(key, g.get()); }
        catch (Throwable ex) {
            try { j.put(key, new JSONObject().put("error", "读不出来：" + ex)); }
            catch (JSONException ignored) {}
        }
    }

    /**
     * Version, version code and build label are fixed literals here; deviceBlock, brief and pack
     * repeat the same text.
     */
    private static JSONObject app(MainActivity act, Wall wall) throws JSONException {
        Context app = act.getApplicationContext();
        JSONObject j = new JSONObject();
        j.put("version", "1.15.47");
        j.put("versionCode", 79);
        j.put("build", "正式包");
        j.put("package", app.getPackageName());
        // Install times and installer share one try, so one failing lookup drops all three keys
        // together.
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            j.put("installed", time(pi.firstInstallTime));
            j.put("updated", time(pi.lastUpdateTime));
            // 装机来源：没有安装器记录就是直接装的 APK
            String installer = Build.VERSION.SDK_INT >= 30
                    ? (app.getPackageManager().getInstallSourceInfo(app.getPackageName()).getInstallingPackageName())
                    : installerOld(app);
            // A null installer name is reported as a directly installed APK.
            j.put("installer", installer != null ? installer : "（直接装的）");
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {}
        // Records only the host part of a fixed, well-formed URL literal.
        try { j.put("server", new URL("https://api.remote-service.example/captcha-api").getHost()); } catch (MalformedURLException ignored) {}
        j.put("loggedIn", wall.loggedIn());
        j.put("deviceName", wall.deviceName());
        Wall.Plan p = wall.plan();
        // A one-line plan summary. An active plan with type X, mbit 20 and pending set prints "X
        // 20M（节点准备中）", and an inactive plan prints the free label.
        j.put("plan", p.active ? p.type + " " + p.mbit + "M" + (p.pending ? "（节点准备中）" : "") : "免费");
        j.put("planMode", p.mode);
        j.put("relayKbps", p.kbps);
        JSONObject settings = new JSONObject();
        settings.put("theme", act.themePref());
        settings.put("orient", act.orientation());
        settings.put("allowLan", wall.allowLan());
        settings.put("allowP2p", wall.allowP2p());
        // Boolean settings are written only when the store has the key, so unset settings stay
        // absent instead of appearing as the default false.
        for (String k : new String[]{"clipboard", "focusFpsAuto", "touchNative", "autoKeyboard"})
            if (wall.store.has(k)) settings.put(k, wall.store.bool(k, false));
        // These values go through storeValue because the type they are stored as is not fixed
        // here.
        for (String k : new String[]{"focusFps", "wallFps"})
            if (wall.store.has(k)) settings.put(k, storeValue(wall.store, k));
        if (wall.store.has("focusQuality")) settings.put("focusQuality", storeValue(wall.store, "focusQuality"));
        j.put("settings", settings);

        JSONObject perms = new JSONObject();
        // Each permission is a granted or not-granted boolean. installApps is checked only from
        // API 26, where canRequestPackageInstalls exists.
        perms.put("camera", app.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        perms.put("microphone", app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        if (Build.VERSION.SDK_INT >= 26)
            perms.put("installApps", app.getPackageManager().canRequestPackageInstalls());
        j.put("permissions", perms);

        Feedback fb = Feedback.get(app);
        j.put("feedback", new JSONObject()
                .put("ready", fb.ready()).put("error", fb.error())
                .put("role", fb.role()).put("unread", fb.unread()));
        // Updater fields are copied one by one: a missing field becomes an empty string or false,
        // and any runtime failure drops the whole update key.
        try {
            JSONObject u = Updater.get(app).debugState();
            j.put("update", new JSONObject()
                    .put("state", u.optString("state"))
                    .put("latest", u.optString("version"))
                    .put("newer", u.optBoolean("newer"))
                    .put("error", u.optString("error")));
        } catch (RuntimeException ignored) {}

        // Elapsed realtime since the process started, formatted by duration. For example, 125000
        // ms prints as "2 分 5 秒".
        j.put("processUptime", duration(SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()));
        // crashes is only a count. lastCrash names the first entry of the list, the same ordering
        // logs() relies on when it takes up to three.
        List<File> crashes = LogFile.crashes(Log.dir());
        j.put("crashes", crashes.size());
        if (!crashes.isEmpty()) j.put("lastCrash", crashes.get(0).getName());
        LogFile lf = Log.file();
        // logDropped is written only when a log file exists and reports a positive dropped count.
        if (lf != null && lf.dropped() > 0) j.put("logDropped", lf.dropped());
        return j;
    }

    /**
     * Tries an integer read, then a string read, then a boolean read. It moves on only when a read
     * throws ClassCastException, so the first read that does not throw decides the returned type.
     * Any other exception propagates to app and then to put.
     */
    private static Object storeValue(Store store, String key) {
        try { return store.integer(key, 0); }
        catch (ClassCastException ignored) {}
        try { return store.str(key, ""); }
        catch (ClassCastException ignored) {}
        return store.bool(key, false);
    }

    /**
     * Path for API levels below 30, kept in its own method so the deprecation suppression covers
     * only this call.
     */
    @SuppressWarnings("deprecation")
    private static String installerOld(Context app) {
        return app.getPackageManager().getInstallerPackageName(app.getPackageName());
    }

    /**
     * All fields are written inside one try, so the first failure stops the rest. The returned
     * object then holds only the fields written before it, which is why callers read it with opt
     * getters.
     */
    static JSONObject system(Context c) {
        JSONObject j = new JSONObject();
        try {
            j.put("manufacturer", Build.MANUFACTURER);
            j.put("brand", Build.BRAND);
            j.put("model", Build.MODEL);
            j.put("device", Build.DEVICE);
            j.put("product", Build.PRODUCT);
            j.put("hardware", Build.HARDWARE);
            j.put("board", Build.BOARD);
            j.put("android", Build.VERSION.RELEASE);
            j.put("api", Build.VERSION.SDK_INT);
            j.put("patch", Build.VERSION.SECURITY_PATCH);
            j.put("incremental", Build.DISPLAY);
            // The supported ABIs are joined into one comma-separated string in the order Build
            // lists them.
            j.put("abis", TextUtils.join(", ", Build.SUPPORTED_ABIS));
            j.put("cores", Runtime.getRuntime().availableProcessors());
            // The four memory fields are skipped when the activity service is unavailable. heapMax
            // below is this process's maximum heap, not device RAM.
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                j.put("ramTotal", bytes(mi.totalMem));
                j.put("ramAvail", bytes(mi.availMem));
                j.put("lowMemory", mi.lowMemory);
                j.put("memoryClass", am.getMemoryClass());
            }
            j.put("heapMax", bytes(Runtime.getRuntime().maxMemory()));
            // Storage figures cover the volume that holds the app's files directory.
            StatFs sf = new StatFs(c.getFilesDir().getAbsolutePath());
            j.put("storageFree", bytes(sf.getAvailableBytes()));
            j.put("storageTotal", bytes(sf.getTotalBytes()));
            j.put("uptime", duration(SystemClock.elapsedRealtime()));
            j.put("locale", Locale.getDefault().toLanguageTag());
            TimeZone tz = TimeZone.getDefault();                         // 带个偏移好读
            // The offset in minutes for the current instant, so daylight saving is included. The
            // sign is printed separately and hours and minutes come from the absolute value, so
            // -330 prints as UTC-05:30 rather than a negative remainder.
            int off = tz.getOffset(System.currentTimeMillis()) / 60000;
            j.put("timezone", tz.getID() + String.format(Locale.ROOT, "（UTC%s%02d:%02d）",
                    off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60));
            // A null receiver with the sticky battery action only returns the last battery
            // broadcast; nothing stays registered.
            Intent bat = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat != null) {
                int lv = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int sc = bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // The level is scaled to a percentage with integer division, so level 45 on scale
                // 50 gives 90%. A negative level or a scale of zero or less leaves battery out.
                if (lv >= 0 && sc > 0) j.put("battery", (lv * 100 / sc) + "%");
                // Any non-zero plugged value, whatever the power source, counts as charging.
                j.put("charging", bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
            }
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                j.put("powerSave", pm.isPowerSaveMode());
                // True when the app is not exempt from battery optimizations.
                j.put("batteryOptimized", !pm.isIgnoringBatteryOptimizations(c.getPackageName()));
                // The thermal status API exists only from API 29, so older devices have no thermal
                // key.
                if (Build.VERSION.SDK_INT >= 29)
                    j.put("thermal", thermalName(pm.getCurrentThermalStatus()));
            }
            // A name-based heuristic on the fingerprint and hardware strings; a device that
            // matches none of the three substrings reports false.
            j.put("emulator", Build.FINGERPRINT.contains("generic") || Build.HARDWARE.contains("ranchu")
                    || Build.HARDWARE.contains("goldfish"));
        } catch (JSONException | RuntimeException ignored) {}
        return j;
    }

    /**
     * Maps the thermal status to a label; any value without a case prints as its number.
     */
    private static String thermalName(int s) {
        switch (s) {
            case PowerManager.THERMAL_STATUS_NONE: return "正常";
            case PowerManager.THERMAL_STATUS_LIGHT: return "轻微";
            case PowerManager.THERMAL_STATUS_MODERATE: return "中等";
            case PowerManager.THERMAL_STATUS_SEVERE: return "严重";
            case PowerManager.THERMAL_STATUS_CRITICAL: return "很严重";
            case 5: return "紧急";
            case 6: return "要关机";
            default: return String.valueOf(s);
        }
    }

    /**
     * Uses the default display's real metrics, which include system bars. Without a display object
     * it falls back to resource metrics, and the refresh-rate, mode and HDR keys are then left
     * out.
     */
    static JSONObject display(Context c) {
        JSONObject j = new JSONObject();
        try {
            DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
            Display d = dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
            DisplayMetrics dm2 = new DisplayMetrics();
            if (d != null) d.getRealMetrics(dm2); else dm2 = c.getResources().getDisplayMetrics();
            // Storing the short edge as width keeps the result independent of the current
            // rotation.
            j.put("width", Math.min(dm2.widthPixels, dm2.heightPixels));  // 物理像素，短边当宽
            j.put("height", Math.max(dm2.widthPixels, dm2.heightPixels));
            // Rounds to two decimals: a density of 2.625 becomes 262.5, which rounds to 263 and
            // gives 2.63.
            j.put("density", Math.round(dm2.density * 100) / 100.0);
            j.put("dpi", dm2.densityDpi);
            if (d != null) {
                j.put("hz", Math.round(d.getRefreshRate()) + " Hz");
                // max starts at the current rate, so maxHz is never lower than hz, and then rises
                // to the highest rate among the supported modes.
                float max = d.getRefreshRate();
                JSONArray modes = new JSONArray();
                for (Display.Mode m : d.getSupportedModes()) {
                    max = Math.max(max, m.getRefreshRate());
                    // Modes are keyed by physical size and rounded rate, so 59.94 Hz and 60 Hz at
                    // the same size collapse into one "@60" entry.
                    String s = m.getPhysicalWidth() + "×" + m.getPhysicalHeight() + "@" + Math.round(m.getRefreshRate());
                    boolean dup = false;
                    for (int i = 0; i < modes.length(); i++) if (s.equals(modes.optString(i))) dup = true;
                    // At most 12 distinct modes are listed; later ones still count towards maxHz.
                    if (!dup && modes.length() < 12) modes.put(s);
                }
                j.put("maxHz", Math.round(max) + " Hz");
                j.put("modes", modes);
                Display.HdrCapabilities hdr = d.getHdrCapabilities();
                JSONArray h = new JSONArray();
                // HDR type numbers are named as written here, and any other value prints as its
                // number.
                if (hdr != null) for (int t : hdr.getSupportedHdrTypes()) h.put(
                        t == 1 ? "Dolby Vision" : t == 2 ? "HDR10" : t == 3 ? "HLG"
                                : t == 4 ? "HDR10+" : String.valueOf(t));
                j.put("hdr", h);
            }
            Configuration cfg = c.getResources().getConfiguration();
            j.put("fontScale", cfg.fontScale);
            // Only the night bits of uiMode are compared, so other uiMode flags do not affect the
            // result.
            j.put("night", (cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
            // Any orientation that is not landscape, including undefined, is reported as portrait.
            j.put("orientation", cfg.orientation == Configuration.ORIENTATION_LANDSCAPE ? "横屏" : "竖屏");
        } catch (JSONException | RuntimeException ignored) {}
        return j;
    }

    /**
     * Lists regular codecs that support H.264, H.265 or AAC, with one entry per codec and type.
     * Entries are split into encoders and decoders, each capped at 30. Entries past the cap are
     * dropped without notice.
     */
    static JSONObject media() throws JSONException {
        JSONObject j = new JSONObject();
        JSONArray dec = new JSONArray(), enc = new JSONArray();
        try {
            for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                for (String t : ci.getSupportedTypes()) {
                    String typ = null;
                    if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(t)) typ = "H.264";
                    else if (MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(t)) typ = "H.265";
                    else if (MediaFormat.MIMETYPE_AUDIO_AAC.equalsIgnoreCase(t)) typ = "AAC";
                    if (typ == null) continue;
                    String name = ci.getName();
                    // A codec counts as hardware unless its name starts with one of the two
                    // software prefixes or, from API 29, it reports itself as software-only.
                    boolean hw = !(name.startsWith("OMX.google.") || name.startsWith("c2.android.")
                            || (Build.VERSION.SDK_INT >= 29 && ci.isSoftwareOnly()));
                    JSONObject e = new JSONObject().put("name", name).put("type", typ).put("hw", hw);
                    try {
                        // Only video types have video capabilities, so AAC entries never get max.
                        // A capability lookup failure leaves max out for that entry only.
                        MediaCodecInfo.CodecCapabilities cap = ci.getCapabilitiesForType(t);
                        MediaCodecInfo.VideoCapabilities vc = cap.getVideoCapabilities();
                        if (vc != null) e.put("max", vc.getSupportedWidths().getUpper() + "×"
                                + vc.getSupportedHeights().getUpper());
                    } catch (RuntimeException ignored) {}
                    JSONArray a = ci.isEncoder() ? enc : dec;
                    if (a.length() < 30) a.put(e);
                }
            }
        } catch (RuntimeException e) {                           // 枚举崩了也照常出其余字段
            // Entries collected before the failure are still written below, alongside this error.
            j.put("error", "拿不到解码器列表：" + e);
        }
        j.put("decoders", dec);
        j.put("encoders", enc);
        // The preferred and broken decoder names come from VideoDecoder, whatever the enumeration
        // above found.
        j.put("preferred", VideoDecoder.preferredName());        // 解过画面的
        j.put("broken", new JSONArray(VideoDecoder.brokenNames()));
        return j;
    }

    /** 网络形态。IPv6 只给个数，不列地址 */
    static JSONObject network(Context c, Wall wall) throws JSONException {
        // Unlike system and display, this method has no catch of its own, so any failure here
        // reaches put in collect and replaces the whole network group.
        JSONObject j = new JSONObject();
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network and missing capabilities are all reported as not
        // connected, and the capability keys are then left out.
        Network a = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities nc = a == null ? null : cm.getNetworkCapabilities(a);
        if (nc == null) j.put("transport", "没联网");
        else {
            List<String> t = new java.util.ArrayList<>();
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) t.add("Wi-Fi");
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) t.add("流量");
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) t.add("有线");
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) t.add("VPN");
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) t.add("蓝牙");
            // Transports are joined with plus signs, so Wi-Fi under a VPN gives "Wi-Fi + VPN".
            // None of the five listed transports gives the "other" label.
            j.put("transport", t.isEmpty() ? "其他" : TextUtils.join(" + ", t));
            // Metered is the inverse of the NOT_METERED capability.
            j.put("metered", !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
            j.put("validated", nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)); // "联了 WiFi 却没网"
            j.put("downKbps", nc.getLinkDownstreamBandwidthKbps());   // 安卓给的是估计，不是实测
            j.put("upKbps", nc.getLinkUpstreamBandwidthKbps());
        }
        NetInfo ni = NetInfo.read(c);
        j.put("lan", new JSONArray(ni.lan));
        // Only the count of IPv6 addresses is stored, while LAN IPv4 addresses are listed in full.
        j.put("ipv6", ni.v6.size());             // 个数，不列地址
        Rendezvous r = wall.rendezvous();
        JSONObject rz = new JSONObject();
        rz.put("state", r.state());
        rz.put("online", r.online().size());
        rz.put("connects", r.connections());
        long since = r.notOnlineSince();
        // Milliseconds since the rendezvous went offline. A stored value of 0 gives 0, the same as
        // online.
        rz.put("downMs", since != 0 ? System.currentTimeMillis() - since : 0);
        Map<String, Object> dbg = r.debug6();
        // Parses the leading text of udpState. "port 40000 dual" gives port 40000 with dual true,
        // and "port 40000 v4" gives dual false. Any other text gives a state of off if it starts
        // with "off", otherwise a question mark.
        Matcher um = Pattern.compile("^port (\\d+) (dual|v4)").matcher(r.udpState());
        JSONObject udp = new JSONObject();
        if (um.find()) {
            udp.put("port", Integer.parseInt(um.group(1)));
            udp.put("dual", "dual".equals(um.group(2)));
        } else udp.put("state", r.udpState().startsWith("off") ? "没开" : "?");
        // seen and seen6 are true only when the debug map holds a non-null value whose string form
        // is non-empty.
        udp.put("seen", !String.valueOf(dbg.get("seen")).isEmpty() && dbg.get("seen") != null);
        udp.put("seen6", !String.valueOf(dbg.get("seen6")).isEmpty() && dbg.get("seen6") != null);
        // ctrl6 is true only for a Boolean TRUE value; anything else, including a missing key,
        // gives false.
        udp.put("ctrl6", Boolean.TRUE.equals(dbg.get("ctrl6")));
        rz.put("udp", udp);
        j.put("rendezvous", rz);
        j.put("allowLan", wall.allowLan());
        j.put("allowP2p", wall.allowP2p());
        return j;
    }

    /** 活的会话 */
    static JSONArray sessions(Wall wall) throws JSONException {
        // One entry per open peer. A peer whose session lookup returns null is skipped.
        JSONArray a = new JSONArray();
        for (String code : wall.openPeers()) {
            ViewSession s = wall.session(code);
            if (s == null) continue;
            JSONObject o = new JSONObject();
            o.put("name", wall.deviceLabel(code));
            // Only the first six characters of the device code are kept; shorter codes are kept
            // whole.
            o.put("device", code.length() > 6 ? code.substring(0, 6) : code); // 只留前 6 位，不暴露完整设备码
            // State 1 prints as connected and 2 as closed. Every other value, including 0, prints
            // as connecting.
            o.put("state", s.state == 1 ? "连着" : s.state == 2 ? "关了" : "正在连");
            o.put("path", s.path);
            o.put("fps", s.liveFps());
            o.put("error", s.error);
            o.put("connects", s.connects);
            o.put("upgrades", s.upgrades);
            o.put("carrier", s.carrierLabel());
            JSONObject w = s.welcome;
            if (w != null) {
                // The peer version is read from "version", then "ver", then falls back to an empty
                // string.
                o.put("peerVersion", w.optString("version", w.optString("ver", "")));
                o.put("peerOs", w.optString("os", ""));
                JSONArray caps = w.optJSONArray("caps");
                if (caps != null) o.put("caps", caps);
            }
            JSONObject dg = s.dgramDebug();
            // The datagram debug object is included only when its on flag is true.
            if (dg.optBoolean("on", false)) o.put("dgram", dg); // 开了才给
            a.put(o);
        }
        return a;
    }

    /** 外设：鼠标/键盘来自 Gear，手柄名字来自 Gamepad */
    static JSONObject input(Context c) throws JSONException {
        // Mouse, keyboard and pad flags and lists come from Gear's debug state. Missing flags
        // become false, and missing arrays become null, which JSONObject.put then omits.
        JSONObject fromGear = Gear.get(c).debugState();
        JSONObject o = new JSONObject();
        o.put("mouse", fromGear.optBoolean("mouse"));
        o.put("keyboard", fromGear.optBoolean("keyboard"));
        o.put("pad", fromGear.optBoolean("pad"));
        o.put("mice", fromGear.optJSONArray("mice"));
        o.put("keyboards", fromGear.optJSONArray("keyboards"));
        o.put("pads", Gamepad.get(c).debugState().optJSONArray("names"));
        return o;
    }

    /** 像错误的行，最多留最后 50 条 */
    static JSONArray errors() throws IOException {
        JSONArray a = new JSONArray();
        File dir = Log.dir();
        // Without a log directory the result is an empty array.
        if (dir == null) return a;
        List<String> hits = new java.util.ArrayList<>();
        // 先旧后新，每份只取 1 MiB 尾巴
        File[] js = {new File(dir, "GTWall.prev.log"), new File(dir, "GTWall.log")};
        // The previous log is read before the current one, so hits run from oldest to newest.
        // Missing files are skipped.
        for (File f : js) if (f.isFile()) {
            // Only the last 1 MiB of each file is decoded, so the first line may start mid-line
            // and still be matched.
            byte[] b = DiagPack.tail(f, 1 << 20);
            for (String line : new String(b, StandardCharsets.UTF_8).split("\n"))
                if (ERRORISH.matcher(line).find())
                    hits.add(line.length() > 400 ? line.substring(0, 400) + "…" : line);
        }
        // Keeps the last 50 hits: with 73 hits the loop starts at index 23.
        for (int i = Math.max(0, hits.size() - 50); i < hits.size(); i++) a.put(hits.get(i));
        return a;
    }

    /**
     * Builds a single line from the system group. Manufacturer X and model Y on Android 14 give
     * "Android 14 · X Y · 1.15.47". With no system group the line uses the generic phone label.
     * The result is cut to 120 characters.
     */
    static String brief(JSONObject summary) {
        JSONObject sys = summary.optJSONObject("system");
        String os = sys == null ? "Android" : "Android " + sys.optString("android", "");
        String model = sys == null ? "" : (sys.optString("manufacturer", "") + " " + sys.optString("model", "")).trim();
        String s = os.trim() + " · " + (model.isEmpty() ? "安卓手机" : model)
                + " · 1.15.47";
        return s.length() <= 120 ? s : s.substring(0, 120);
    }

    // ===== 脱敏 =====

    /** 本机敏感串：令牌、设备码、局域网码、协助码及其密码。
     *  宽裕是对的：误杀无害，漏杀才是坏账。*/
    static List<String> secrets(Wall wall) {
        // The token is added only when non-empty. The device id and LAN codes are added as
        // returned. The list may hold duplicates and is passed as-is to Redact.
        List<String> s = new ArrayList<>();
        String tok = wall.store.token();
        if (!tok.isEmpty()) s.add(tok);
        s.add(wall.deviceId());
        s.addAll(LanHub.codes());
        long userId = wall.userId();
        // Both the per-user key and the plain key are scanned, so codes saved under either one are
        // collected.
        for (String k : new String[]{"assistRecent." + userId, "assistRecent"}) {
            // 存着的密码是密文，解得出就连明文一起入 secrets
            try {
                // Bad JSON under one key skips the rest of that key only; the other key is still
                // scanned.
                JSONArray a = new JSONArray(wall.store.str(k, "[]"));
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.optJSONObject(i);
                    if (o == null) continue;
                    String code = o.optString("code", "");
                    if (!code.isEmpty()) s.add(code);
                    String pw = o.optString("pw", "");
                    if (!pw.isEmpty()) {
                        // The sealed password is opened with a context built from the user id and
                        // the entry's code. The plaintext is added only when unsealing yields a
                        // non-empty string.
                        String plain = Store.unseal(pw, "gtwall-assist/v1|" + userId + "|" + code);
                        if (!plain.isEmpty()) s.add(plain);
                    }
                }
            } catch (JSONException | RuntimeException ignored) {}
        }
        return s;
    }

    /**
     * Result of pack. zip, size and sha256 keep their defaults when includeLogs is false.
     */
    static final class Packed {
        File zip; long size; String sha256 = "";
        JSONObject summary; String brief = "", description = "";
    }

    /** 诊断包目录，顺手清掉一天前的旧包 */
    static File dir(Context c) {
        // Lives under the cache directory. If the folder does not exist yet, listFiles returns
        // null and nothing is deleted.
        File d = new File(c.getCacheDir(), "diag");     // cache 目录：系统空间紧了自己会清
        File[] stale = d.listFiles();
        // This is a cutoff 24 hours before now, not the current time. Any entry modified earlier
        // is deleted, and a failed delete is ignored.
        long now = System.currentTimeMillis() - 86400000L;
        if (stale != null) for (File f : stale) if (f.lastModified() < now) f.delete();
        return d;
    }

    /** includeLogs=false 时只产脱敏 summary，不碰 zip */
    static Packed pack(Context c, Wall wall, JSONObject src, String description,
                       boolean includeLogs, long budget, String stamp) throws IOException {
        // summary, brief and description all pass through the same Redact built from secrets.
        // brief is computed from the unredacted src first and then redacted as a line.
        Redact red = new Redact(secrets(wall));
        Packed r = new Packed();
        r.summary = red.object(src);
        r.brief = red.line(brief(src));
        r.description = red.line(description);
        // Without logs it returns right after redaction, so no file is read or written.
        if (!includeLogs) return r;             // 不打 zip、不读盘
        // The readme header carries the pack time and then the label-based text of the redacted
        // summary.
        String readme = "GT远程 诊断信息（安卓 1.15.47"
                + "，" + time(System.currentTimeMillis()) + "）\n\n"
                + DiagPack.summary(r.summary, GROUPS, LABELS);
        List<DiagPack.Part> parts = new ArrayList<>();
        // logs() flushes pending log writes before listing files, so the parts reflect the latest
        // lines.
        for (LogItem it : logs()) parts.add(it.part());
        // dir(c) also prunes packs older than a day before the new zip is written there.
        DiagPack.Result zip = DiagPack.build(new File(dir(c), "GTWall-diag-" + stamp + ".zip"),
                r.summary, readme, description, parts, red, budget);
        r.zip = zip.zip;
        r.size = zip.size;
        r.sha256 = zip.sha256;
        return r;
    }

    // ===== 日志项 =====

    /** 一份可打包/可窥尾的日志：文件或内存字节，附打包上限 */
    static final class LogItem {
        /**
         * Exactly one of file or bytes is used: part, size and lastLines all check file first.
         * limit caps how much of the item is packed.
         */
        final String label, name; final File file; final byte[] bytes; final long limit;
        LogItem(String l, String n, File f, byte[] b, long lim) {
            label = l; name = n; file = f; bytes = b; limit = lim; }
        long size() { return file != null ? file.length() : bytes.length; }
        /**
         * The size to be packed: the item's size, capped by its limit.
         */
        long packed() { return Math.min(size(), limit); }
        DiagPack.Part part() { return file != null
                ? new DiagPack.Part(name, file, limit) : new DiagPack.Part(name, bytes, limit); }
        String lastLines(int n) {
            try {
                // Reads at most the last 256 KiB and takes n lines from it. A read failure returns
                // a message instead of throwing.
                byte[] b = file != null ? DiagPack.tail(file, 256 << 10) : DiagPack.tail(bytes, 256 << 10);
                return DiagPack.lastLines(b, n);
            } catch (IOException e) { return "（读不了：" + e.getMessage() + "）"; }
        }
    }

    /** 全量附件集：现役日志 + 前代 + 最近 3 份崩溃转储 + 内存里的 recent */
    static List<LogItem> logs() {
        // 先把异步写盘排空，刚写的几行也能进包
        Log.flush(1500);
        List<LogItem> out = new ArrayList<>();
        File dir = Log.dir();
        if (dir != null) {
            File cur = new File(dir, "GTWall.log");
            // Log files are renamed to .txt inside the zip; crash files keep their names.
            if (cur.isFile()) out.add(new LogItem("主日志", "GTWall.txt", cur, null, 6 << 20));
            File prev = new File(dir, "GTWall.prev.log");
            if (prev.isFile()) out.add(new LogItem("上一份日志", "GTWall.prev.txt", prev, null, 3 << 20));
            List<File> cs = LogFile.crashes(dir);
            // Takes up to the first three crash files in the order LogFile.crashes returns them.
            for (int i = 0; i < Math.min(3, cs.size()); i++) {
                File f = cs.get(i);
                out.add(new LogItem("崩溃记录 " + crashTime(f.getName()), f.getName(), f, null, 512 << 10));
            }
        }
        // The in-memory recent lines are always added, even when there is no log directory.
        out.add(new LogItem("最近 200 行（内存）", "recent.txt", null,
                Log.recent().getBytes(StandardCharsets.UTF_8), 512 << 10));
        return out;
    }

    /** crash-yyyyMMdd-HHmmss → MM-dd HH:mm:ss；非标名原样走 */
    static String crashTime(String name) {
        // The year digits are matched but dropped, so the label shows only month, day and time.
        // find() allows the pattern anywhere in the name, and a name without it is returned
        // unchanged.
        Matcher m = Pattern.compile("crash-\\d{4}(\\d\\d)(\\d\\d)-(\\d\\d)(\\d\\d)(\\d\\d)").matcher(name);
        return m.find() ? m.group(1) + "-" + m.group(2) + " " + m.group(3) + ":" + m.group(4) + ":" + m.group(5) : name;
    }

    // ===== 格式化 =====

    static String bytes(long b) {
        // Binary thresholds with one decimal: 1536 gives "1.5 KB", and 1023 gives "1023 B".
        if (b < 1024) return b + " B";
        if (b < 1 << 20) return String.format(Locale.ROOT, "%.1f KB", b / 1024.0);
        if (b < 1 << 30) return String.format(Locale.ROOT, "%.1f MB", b / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.1f GB", b / (1024.0 * 1024 * 1024));
    }

    static String duration(long ms) {
        // Negative input clamps to 0 seconds. 90061000 ms is 90061 s, which prints as "1 天 1 小时"
        // because days show only whole hours.
        long s = Math.max(0, ms / 1000);
        if (s < 60) return s + " 秒";
        if (s < 3600) return (s / 60) + " 分 " + (s % 60) + " 秒";
        if (s < 86400) return (s / 3600) + " 小时 " + (s % 3600 / 60) + " 分";
        return (s / 86400) + " 天 " + (s % 86400 / 3600) + " 小时";
    }

    static String time(long ms) {
        // No time zone is set on the formatter, so it prints in the device's default zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(ms));
    }
}
