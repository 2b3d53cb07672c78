/*
 * Holds one on-screen control layout: items placed by normalized coordinates, plus look mode,
 * sensitivity, opacity, tap-as-click and floating-stick settings, kept as a JSON array string
 * under the Store key "layouts". load parses that string, falls back to the built-in defaults when
 * nothing usable is found, and when the stored "layoutsBuiltin" version is below BUILTIN_VERSION
 * swaps every layout whose id matches a built-in for a fresh built-in copy, then saves. pick
 * chooses the layout for a package: its own binding first, then the last global choice, then the
 * first layout. Writing rounds numbers to three decimals; reading clamps them back into range.
 */
package com.selraren.gtwall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一套键位布局：按归一化坐标放的项目 + 镜头模式/灵敏度，JSON 持久化。
 */
final class GameLayout {

    static final String LOOK_AUTO = "auto", LOOK_REL = "rel", LOOK_RMB = "rmb", LOOK_OFF = "off";

    /** 内置默认布局的键位版本：升级时旧默认布局整套替换为内置版（玩家自建布局不动） */
    static final int BUILTIN_VERSION = 2;

    /** 项目种类 */
    static final String STICK = "stick", BUTTON = "button", WHEEL = "wheel";

    String id, name;
    String look = LOOK_REL;     // 默认 rel
    float sensitivity = 1.6f;   // 视角灵敏度倍数
    float opacity = 0.75f;      // 透明度（0.2..1）
    boolean tapClick = true;    // 轻点视为左键
    boolean floatStick = false; // 摇杆浮动
    final List<Item> items = new ArrayList<Item>();

    /** 三位小数量化 */
    private static double round(float f) {
        // Rounds to the nearest thousandth so stored JSON stays short, e.g. 0.12345f gives 123.45,
        // which rounds to 123 and is stored as 0.123.
        return Math.round(f * 1000f) / 1000d;
    }

    /** 深拷贝，换新 id/name */
    GameLayout copy(String newId, String newName) {
        GameLayout g = new GameLayout();
        g.id = newId;
        g.name = newName;
        g.look = look;
        g.sensitivity = sensitivity;
        g.opacity = opacity;
        g.tapClick = tapClick;
        g.floatStick = floatStick;
        // Each item goes through Item.copy, which also clones its key array, so editing the copy
        // leaves the source layout unchanged.
        for (Item it : items) g.items.add(it.copy());
        return g;
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("look", look);
        o.put("sensitivity", round(sensitivity));
        o.put("opacity", round(opacity));
        o.put("tapClick", tapClick);
        o.put("floatStick", floatStick);
        JSONArray arr = new JSONArray();
        for (Item it : items) arr.put(it.toJson());
        o.put("items", arr);
        return o;
    }

    static GameLayout fromJson(JSONObject o) {
        GameLayout g = new GameLayout();
        g.id = o.optString("id", "");
        g.name = o.optString("name", "键位");
        g.look = o.optString("look", LOOK_REL);
        // Out-of-range or hand-edited values are clamped rather than rejected: a stored
        // sensitivity of 9 becomes 6.0, and 0.1 becomes 0.3. Opacity is limited to 0.2..1.0 the
        // same way.
        g.sensitivity = (float) Math.max(0.3, Math.min(6.0, o.optDouble("sensitivity", 1.6)));
        g.opacity = (float) Math.max(0.2, Math.min(1.0, o.optDouble("opacity", 0.75)));
        g.tapClick = o.optBoolean("tapClick", true);
        g.floatStick = o.optBoolean("floatStick", false);
        JSONArray arr = o.optJSONArray("items");
        // A missing "items" array gives an empty layout, and any entry that is not an object is
        // skipped.
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject O = arr.optJSONObject(i);
            if (O != null) g.items.add(Item.fromJson(O));
        }
        return g;
    }

    // —— 内置默认布局（定好后写死坐标）——
    private static Item stick(float nx, float ny, float px, float py, float size) {
        Item s = new Item();
        s.type = STICK; s.x = nx; s.y = ny; s.px = px; s.py = py; s.size = size;
        s.keys = new int[]{87, 65, 83, 68}; // W A S D
        return s;
    }

    private static Item button(float nx, float ny, float px, float py, float size, String label, int... keys) {
        Item b = new Item();
        // type is not set here, so the item keeps the BUTTON default.
        b.x = nx; b.y = ny; b.px = px; b.py = py; b.size = size; b.label = label; b.keys = keys;
        return b;
    }

    static List<GameLayout> defaults() {
        List<GameLayout> out = new ArrayList<GameLayout>();

        GameLayout mmo = new GameLayout();
        mmo.id = "mmo"; mmo.name = "通用"; mmo.look = LOOK_AUTO;
        mmo.items.add(stick(0.160f, 0.660f, 0.260f, 0.800f, 140f));
        mmo.items.add(button(0.912f, 0.783f, 0.828f, 0.838f, 80, "1", 49));
        mmo.items.add(button(0.791f, 0.830f, 0.565f, 0.859f, 56, "2", 50));
        mmo.items.add(button(0.842f, 0.561f, 0.675f, 0.739f, 56, "3", 51));
        mmo.items.add(button(0.934f, 0.515f, 0.875f, 0.719f, 56, "4", 52));
        mmo.items.add(button(0.695f, 0.883f, 0.556f, 0.952f, 52, "跳", 32));
        mmo.items.add(button(0.738f, 0.540f, 0.503f, 0.690f, 50, "F", 70));
        mmo.items.add(button(0.045f, 0.130f, 0.100f, 0.375f, 44, "Esc", 27));
        out.add(mmo);

        GameLayout fps = new GameLayout();
        fps.id = "fps"; fps.name = "射击"; fps.look = LOOK_REL; fps.sensitivity = 2.2f;
        fps.tapClick = false; // 轻点不当左键
        fps.items.add(stick(0.160f, 0.660f, 0.260f, 0.800f, 140f));
        // 开火键带 aim 标记
        Item fire = button(0.912f, 0.783f, 0.828f, 0.838f, 84, "开火", -1);
        fire.aim = true;
        fps.items.add(fire);
        // 开镜点开点关
        Item aim = button(0.934f, 0.515f, 0.875f, 0.719f, 56, "开镜", -2);
        aim.toggle = true;
        fps.items.add(aim);
        fps.items.add(button(0.791f, 0.830f, 0.565f, 0.859f, 56, "跳", 32));
        fps.items.add(button(0.842f, 0.561f, 0.675f, 0.739f, 54, "换弹", 82));
        // 下蹲点开点关
        Item crouch = button(0.695f, 0.883f, 0.556f, 0.952f, 52, "蹲", 17);
        crouch.toggle = true;
        fps.items.add(crouch);
        fps.items.add(button(0.045f, 0.130f, 0.100f, 0.375f, 44, "Esc", 27));
        out.add(fps);
        return out;
    }

    static List<GameLayout> load(Store st) {
        List<GameLayout> out = new ArrayList<GameLayout>();
        try {
            // An absent key reads as "[]", giving an empty list. Unparseable text throws before
            // any layout is added, so both cases end in the defaults below.
            JSONArray arr = new JSONArray(st.str("layouts", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(fromJson(o));
            }
        } catch (JSONException ignored) {}
        if (out.isEmpty()) out.addAll(defaults());
        // 内置默认布局升了版：按 id 把默认布局整套替换为内置版
        if (st.integer("layoutsBuiltin", 1) < BUILTIN_VERSION) {
            for (int i = 0; i < out.size(); i++) {
                // builtin rebuilds defaults() on every call, so each replacement is a separate
                // instance that shares nothing with the others.
                GameLayout cur = builtin(out.get(i).id);
                if (cur != null) out.set(i, cur);
            }
            st.put("layoutsBuiltin", BUILTIN_VERSION);
            // The version is stored before the layouts, and both writes happen only when an
            // upgrade ran.
            save(st, out);
        }
        return out;
    }

    static void save(Store st, List<GameLayout> layouts) {
        JSONArray arr = new JSONArray();
        try {
            for (GameLayout g : layouts) arr.put(g.toJson());
        } catch (JSONException ignored) { return; }
        st.put("layouts", arr.toString());
    }

    /** 应用某游戏包名用哪套布局：专属绑定 → 上次选的全局 → 第一套 */
    static GameLayout pick(Store st, List<GameLayout> layouts, String pkg) {
        // The inner lookup supplies the fallback for the outer one: a package binding wins,
        // otherwise "layoutLast", otherwise "", which matches only a layout whose id is empty.
        String id = st.str("layout:" + pkg, st.str("layoutLast", ""));
        for (GameLayout g : layouts) if (g.id.equals(id)) return g;
        // The list must not be empty. load guarantees this by falling back to the defaults.
        return layouts.get(0);
    }

    /** 按 id 取出厂内置默认布局，找不到（自建布局）返 null */
    static GameLayout builtin(String id) {
        for (GameLayout d : defaults()) if (d.id.equals(id)) return d;
        return null;
    }

    /** 布局里一项：摇杆、按钮或滚轮 */
    static final class Item {
        /**
         * Item fields are read and written directly by copy, toJson and fromJson, so a new field
         * has to be added to all three.
         */
        String type = BUTTON;             // stick | button | wheel
        float x, y;                       // 归一化中心坐标
        float px, py;                     // 另一套归一化坐标
        float size = 60f;                 // 尺寸（读入时限制在 36..220）
        String label = "";                // 显示名（空则按 keys 名）
        int[] keys = new int[0];          // 绑的键；默认摇杆为 WASD
        boolean toggle;                   // 点一下粘住，再点松开；否则按住
        boolean aim;                      // 开火键标记

        Item copy() {
            Item c = new Item();
            c.type = type; c.x = x; c.y = y; c.px = px; c.py = py; c.size = size;
            // The key array is cloned, so changing keys on one item leaves the other untouched.
            c.label = label; c.keys = keys.clone(); c.toggle = toggle; c.aim = aim;
            return c;
        }

        /** 显示名：有标签用标签，摇杆空，滚轮固定名，否则按键名串（Ctrl+C 之类） */
        String title() {
            // With no label, the title is built from the keys: Keys.name of each code joined by
            // '+', or "" when there are no keys.
            if (!label.isEmpty()) return label;
            if (STICK.equals(type)) return "";
            if (WHEEL.equals(type)) return "滚轮";
            StringBuilder sb = new StringBuilder();
            for (int k : keys) {
                if (sb.length() > 0) sb.append('+');
                sb.append(Keys.name(k));
            }
            return sb.toString();
        }

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("type", type);
            o.put("x", GameLayout.round(x));
            o.put("y", GameLayout.round(y));
            o.put("px", GameLayout.round(px));
            o.put("py", GameLayout.round(py));
            o.put("size", GameLayout.round(size));
            // label, toggle and aim are written only when they differ from their defaults.
            // fromJson restores the same defaults when these fields are absent.
            if (!label.isEmpty()) o.put("label", label);
            JSONArray ks = new JSONArray();
            for (int k : keys) ks.put(k);
            o.put("keys", ks);
            if (toggle) o.put("toggle", true);
            if (aim) o.put("aim", true);
            return o;
        }

        static Item fromJson(JSONObject o) {
            Item i = new Item();
            i.type = o.optString("type", BUTTON);
            i.x = (float) o.optDouble("x", 0.5);
            i.y = (float) o.optDouble("y", 0.5);
            // px falls back to x. py is derived from y so that y maps into 0.45..1.0, e.g. y=0.5
            // gives 0.45+0.275=0.725, and y=0 gives 0.45.
            i.px = (float) o.optDouble("px", i.x);
            i.py = (float) o.optDouble("py", 0.45 + i.y * 0.55); // 旧布局没 py：由 y 推算
            // Size is limited to 36..220, so a stored 300 becomes 220 and 20 becomes 36.
            i.size = (float) Math.max(36, Math.min(220, o.optDouble("size", 60)));
            i.label = o.optString("label", "");
            JSONArray ks = o.optJSONArray("keys");
            // At most four keys are read, and any extra entries are dropped. optInt turns a
            // non-numeric entry into 0.
            int n = ks == null ? 0 : Math.min(4, ks.length());
            i.keys = new int[n];
            for (int k = 0; k < n; k++) i.keys[k] = ks.optInt(k, 0);
            i.toggle = o.optBoolean("toggle", false);
            i.aim = o.optBoolean("aim", false);
            return i;
        }
    }
}
