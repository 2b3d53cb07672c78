/*
 * Decides which power actions a controlled device offers and carries them out over its
 * ViewSession. actions offers the labels only for a non-guest, non-phone, non-assist device with a
 * live session, based on canPower and canUpdate. run turns a chosen label into a confirmation
 * sheet; on confirm, send asks the session to deliver the command and reports the reply or the
 * failure through Say. resultText and whyText turn a reply object into a message, and progressText
 * reads the session's update state.
 */
package com.selraren.gtwall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Remote shutdown, restart and update of a controlled device. */
final class RemotePower {
    /**
     * The labels listed by actions double as the keys run compares with equals, so callers pass
     * the same strings back.
     */
    static final String SHUTDOWN = "关机", RESTART = "重启", UPDATE = "更新";

    private RemotePower() {}

    /** Empty when the live session offers none. */
    static List<String> actions(Wall wall, String id) {
        List<String> out = new ArrayList<>();
        Device dev = wall.device(id);
        if (dev == null || dev.guest) return out;
        if (dev.isPhone() || wall.isAssist(id)) return out;
        ViewSession session = wall.session(id);
        if (session == null || !session.live()) return out;
        if (session.canPower()) {
            out.add(SHUTDOWN);
            out.add(RESTART);
        }
        if (session.canUpdate()) out.add(UPDATE);
        return out;
    }

    /**
     * An action string matching none of the three constants does nothing.
     */
    static void run(MainActivity activity, Wall wall, String id, String action, Say say) {
        String name = wall.deviceLabel(id);
        if (SHUTDOWN.equals(action)) {
            Sheet.confirm(activity, "让「" + name + "」关机？", "没存的会丢，关机后要远程开机", "关机", true,
                    () -> send(wall, id, "power", "shutdown", say));
        } else if (RESTART.equals(action)) {
            Sheet.confirm(activity, "让「" + name + "」重启？", "没存的会丢", "重启", true,
                    () -> send(wall, id, "power", "restart", say));
        } else if (UPDATE.equals(action)) {
            ViewSession session = wall.session(id);
            // The version from the session's welcome object appears in the dialog only when
            // present.
            String current = session == null ? "" : session.welcome.optString("version", "");
            Sheet.confirm(activity, "更新「" + name + "」的 GT远程？",
                    (current.isEmpty() ? "" : "现在是 " + current + "，") + "会重启一次", "更新", false,
                    () -> send(wall, id, "update", "", say));
        }
    }

    private static void send(Wall wall, String id, String kind, String cmd, Say say) {
        // The session is looked up again at confirm time, since the dialog can be answered long
        // after it opened.
        ViewSession session = wall.session(id);
        String name = wall.deviceLabel(id);
        // When sendPower returns false, the message depends on the session: with no session or one
        // that is not live it reports not connected, otherwise it reports that the peer is too
        // old.
        if (session == null || !session.sendPower(kind, cmd, r -> say.say(resultText(name, kind, cmd, r)))) {
            say.say(session == null || !session.live() ? "还没连上「" + name + "」"
                    : "对方的版本太老，要先更新到 1.15.1");
        }
    }

    /** Shows a message to the user. */
    interface Say { void say(String message); }

    /**
     * Examples: an ok update reply with state "latest" gives "「name」已是最新", followed by its version
     * if one is sent. A failed restart with why "timeout" gives "「name」没重启：对方没有回应". Any command
     * other than "restart" reads as shutdown.
     */
    static String resultText(String name, String kind, String cmd, JSONObject r) {
        boolean update = "update".equals(kind);
        if (r.optBoolean("ok", false)) {
            if (update) {
                String v = r.optString("version", "");
                return "latest".equals(r.optString("state", ""))
                        ? "「" + name + "」已是最新" + (v.isEmpty() ? "" : " " + v)
                        : "「" + name + "」开始更新" + (v.isEmpty() ? "" : "到 " + v);
            }
            return "已让「" + name + "」" + ("restart".equals(cmd) ? "重启" : "关机");
        }
        String why = whyText(r.optString("why", ""));
        String msg = r.optString("message", "");
        // Only the "check" reason appends the reply's own message, in full-width brackets.
        if ("check".equals(r.optString("why", "")) && !msg.isEmpty()) why += "（" + msg + "）";
        return "「" + name + "」" + (update ? "没更新" : "没" + ("restart".equals(cmd) ? "重启" : "关机"))
                + "：" + why;
    }

    static String whyText(String why) {
        switch (why) {
            case "control": return "对方关了「允许被控制」";
            case "guest": return "远程协助时不能用";
            case "off": return "对方关了「允许远程关机 / 重启 / 更新」";
            case "prelogon": return "对方停在登录界面，不能更新";
            case "unsupported": return "对方不能在线更新";
            case "check": return "查不到更新";
            case "busy": return "正在更新";
            case "timeout": return "对方没有回应";
            case "bad": return "对方不认这个操作";
            // An unknown code is shown as received, and an empty one becomes a generic failure.
            default: return why.isEmpty() ? "没成功" : why;
        }
    }

    /** Update progress of the controlled device, or empty. */
    static String progressText(ViewSession session) {
        // Returns empty unless the session is live and offers updates, so callers can show the
        // result directly.
        if (session == null || !session.live() || !session.canUpdate()) return "";
        JSONObject u = session.updateState();
        switch (u.optString("state", "")) {
            case "checking": return "对方在查更新";
            case "downloading":
                // The percentage is clamped to 0–100, so 130 shows as 100 and -5 as 0.
                return "对方更新中 " + Math.max(0, Math.min(100, u.optInt("progress", 0))) + "%";
            case "restarting": return "对方 GT远程 正在重启，马上连回来";
            case "error":
                String why = u.optString("why", "");
                return "对方更新失败" + (why.isEmpty() ? "" : "：" + why);
            default: return "";
        }
    }

}
