/*
 * Tracks which mice, keyboards and gamepads are attached, keyed by input device id, and sends a
 * short message to the listener when that set changes. After start(), the shared instance gets
 * add, remove and change callbacks from InputManager on the main looper, and it first sorts the
 * devices already present. noteKey can add a keyboard that only shows itself through a hard letter
 * or digit key press. The three maps are the shared state. The has* checks read them unless debug
 * overrides are set, pads also count when Gamepad reports any, and Gamepad is told about each pad
 * added or removed here.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外设检测：记下接着的鼠标、键盘和手柄，有变化时通知监听者。
 */
final class Gear implements InputManager.InputDeviceListener {

    interface Listener { void onGearChanged(String label); }

    /**
     * Created lazily by the synchronized get, so concurrent first calls still build one instance;
     * the constructor keeps only the application context, not the caller's context.
     */
    private static Gear instance;

    static synchronized Gear get(Context ctx) {
        if (instance == null) instance = new Gear(ctx);
        return instance;
    }

    private final Context app;
    private final InputManager manager;
    /**
     * Passed to registerInputDeviceListener, so device callbacks run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each map goes from device id to device name; LinkedHashMap keeps insertion order, which the
     * arrays in debugState follow.
     */
    private final Map<Integer, String> mice = new LinkedHashMap<>();
    private final Map<Integer, String> keyboards = new LinkedHashMap<>();
    private final Map<Integer, String> pads = new LinkedHashMap<>();
    private Listener listener;
    private boolean started;
    /** 调试用的强制值；为 null 时按实际接着的设备算。 */
    private Boolean debugMouse;
    /**
     * A non-null override wins over the map in hasKeyboard, as debugMouse does in hasMouse; pads
     * have no override.
     */
    private Boolean debugKeyboard;

    private Gear(Context ctx) {
        app = ctx.getApplicationContext();
        manager = (InputManager) app.getSystemService(Context.INPUT_SERVICE);
    }

    void setListener(Listener l) { this.listener = l; }

    void start() {
        // Makes start run its body at most once; with no input service it returns without setting
        // started.
        if (started || manager == null) return;
        started = true;
        // 注册监听或读设备列表出错时只记日志，不让启动失败。
        try {
            // The listener is registered before existing ids are read. An id seen both ways is
            // harmless, because classify treats a repeated put (non-null return) as no change.
            manager.registerInputDeviceListener(this, main);
            for (int id : manager.getInputDeviceIds()) {
                classify(id, manager.getInputDevice(id));
            }
        } catch (RuntimeException e) {
            Log.info("[外设] 听不了设备插拔：" + e);
        }
        if (hasMouse() || hasKeyboard() || hasPad()) Log.info("[外设] 已经接着：" + label());
    }

    boolean hasMouse() { return debugMouse != null ? debugMouse : !mice.isEmpty(); }
    boolean hasKeyboard() { return debugKeyboard != null ? debugKeyboard : !keyboards.isEmpty(); }
    /**
     * True even with an empty pads map if Gamepad itself reports a pad.
     */
    boolean hasPad() { return !pads.isEmpty() || Gamepad.get(app).any(); }

    /**
     * Joins present kinds in a fixed order with " · " only after the first; mouse and pad without
     * keyboard gives "鼠标 · 手柄", and nothing present gives an empty string.
     */
    String label() {
        StringBuilder sb = new StringBuilder();
        if (hasMouse()) sb.append("鼠标");
        if (hasKeyboard()) sb.append(sb.length() > 0 ? " · " : "").append("键盘");
        if (hasPad()) sb.append(sb.length() > 0 ? " · " : "").append("手柄");
        return sb.toString();
    }

    /** 非虚拟的鼠标或触摸板都算鼠标。 */
    static boolean isMouseDevice(InputDevice dev) {
        if (dev == null || dev.isVirtual()) return false;
        return dev.supportsSource(InputDevice.SOURCE_MOUSE)
                || dev.supportsSource(InputDevice.SOURCE_TOUCHPAD);
    }

    static boolean isKeyboardDevice(InputDevice dev) {
        if (dev == null || dev.isVirtual()) return false;
        if (dev.getKeyboardType() != InputDevice.KEYBOARD_TYPE_ALPHABETIC) return false;
        // isExternal() 从 API 29 起才有，更早的系统不再区分内置与外接。
        return Build.VERSION.SDK_INT < 29 || dev.isExternal();
    }

    // 只认实体键盘：排除软键盘发出的按键和虚拟设备。
    static boolean isHardKey(KeyEvent e) {
        if (e.getDeviceId() <= 0 || (e.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0) return false;
        InputDevice dev = e.getDevice();
        // With no InputDevice to inspect, the event's source flags decide: keyboard source counts
        // unless the event also carries mouse source.
        if (dev == null) return e.isFromSource(InputDevice.SOURCE_KEYBOARD)
                && !e.isFromSource(InputDevice.SOURCE_MOUSE);
        return !dev.isVirtual() && dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
    }

    /** 判断 BACK / ESC 是否来自实体键盘的 Esc 键。 */
    static boolean isKeyboardEsc(KeyEvent e) {
        int k = e.getKeyCode();
        if (k != KeyEvent.KEYCODE_BACK && k != KeyEvent.KEYCODE_ESCAPE) return false;
        // 鼠标右键和手柄发出的返回键不算。
        if (e.isFromSource(InputDevice.SOURCE_MOUSE) || Gamepad.isPadKey(e)) return false;

        // 扫描码 1 是键盘上的 Esc。
        if (k == KeyEvent.KEYCODE_BACK && e.getScanCode() == 1) return true;

        // Reached only when the scan-code shortcut did not match; non-positive ids and the virtual
        // keyboard id are rejected before the device checks.
        if (e.getDeviceId() == KeyCharacterMap.VIRTUAL_KEYBOARD || e.getDeviceId() <= 0) return false;
        if (isHardKey(e)) return true;
        // 外接的、带键盘源但不是手柄的设备也算。
        InputDevice dev = e.getDevice();
        // Relies on isExternal, so before API 29 this fallback is always false.
        return dev != null && !dev.isVirtual() && Build.VERSION.SDK_INT >= 29
                && dev.isExternal() && dev.supportsSource(InputDevice.SOURCE_KEYBOARD)
                && !dev.supportsSource(InputDevice.SOURCE_GAMEPAD);
    }

    /**
     * 实体键盘上按过字母或数字键，就把它记成已接上的键盘。
     */
    void noteKey(KeyEvent e) {
        int id = e.getDeviceId();
        // Only a key-down from a positive id not yet in keyboards is considered, so each keyboard
        // is announced once.
        if (id <= 0 || keyboards.containsKey(id) || e.getAction() != KeyEvent.ACTION_DOWN) return;
        int k = e.getKeyCode();
        boolean letter = (k >= KeyEvent.KEYCODE_A && k <= KeyEvent.KEYCODE_Z)
                || (k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9);
        if (!letter || !isHardKey(e)) return;
        InputDevice dev = e.getDevice();
        if (dev == null) return;
        keyboards.put(id, dev.getName());
        Log.info("[外设] 认出键盘（按过键）：" + dev.getName());
        notifyChanged("已连接键盘");
    }

    private boolean classify(int id, InputDevice dev) {
        boolean changed = false;
        // One device can enter several maps; a touchpad keyboard with id 7 goes into both mice and
        // keyboards. changed is true if any map had no entry for the id, and Gamepad.added runs
        // only on a pad's first insertion.
        if (isMouseDevice(dev)) changed |= mice.put(id, dev.getName()) == null;
        if (isKeyboardDevice(dev)) changed |= keyboards.put(id, dev.getName()) == null;
        if (Gamepad.isPadDevice(dev)) {
            if (pads.put(id, dev.getName()) == null) {
                changed = true;
                Gamepad.get(app).added(id, dev);
            }
        }
        return changed;
    }

    @Override public void onInputDeviceAdded(int id) {
        InputDevice dev = manager.getInputDevice(id);
        // Snapshots are taken before classify so the message describes only what this device newly
        // made present.
        boolean beforeMouse = hasMouse(), beforeKey = hasKeyboard();
        boolean beforePad = pads.containsKey(id);
        if (!classify(id, dev)) return;
        Log.info("[外设] 接上了 " + dev.getName());
        String word = "";
        // Mouse wins over keyboard, and a pad is named only if neither flag flipped. When nothing
        // newly flips, for example a second mouse, the word stays empty but the listener is still
        // called.
        if (!beforeMouse && hasMouse()) word = (!beforeKey && hasKeyboard()) ? "已连接鼠标和键盘" : "已连接鼠标";
        else if (!beforeKey && hasKeyboard()) word = "已连接键盘";
        if (word.isEmpty() && !beforePad && pads.containsKey(id)) word = "已连接手柄：" + dev.getName();
        notifyChanged(word);
    }

    @Override public void onInputDeviceRemoved(int id) {
        boolean beforeMouse = hasMouse(), beforeKey = hasKeyboard();
        // The id is removed from all three maps, and Gamepad is told before the early return.
        String m = mice.remove(id), k = keyboards.remove(id), p = pads.remove(id);
        if (p != null) Gamepad.get(app).removed(id);
        if (m == null && k == null && p == null) return;
        Log.info("[外设] 拔掉了 " + (m != null ? m : (k != null ? k : p)));
        String word = "";
        // With a debug override set, hasMouse or hasKeyboard cannot flip, so no mouse or keyboard
        // message is produced.
        if (beforeMouse && !hasMouse()) word = (beforeKey && !hasKeyboard()) ? "鼠标和键盘已断开" : "鼠标已断开";
        else if (beforeKey && !hasKeyboard()) word = "键盘已断开";
        if (word.isEmpty() && p != null) word = "手柄已断开";
        notifyChanged(word);
    }

    // 设备属性变了就重新归类，归属有变化时发一条不带提示语的通知。
    @Override public void onInputDeviceChanged(int id) {
        InputDevice dev = manager.getInputDevice(id);
        boolean wasMouse = mice.containsKey(id), wasKeyboard = keyboards.containsKey(id);
        // classify only adds, so a device that stops qualifying as a mouse is dropped here first.
        if (wasMouse && !isMouseDevice(dev)) mice.remove(id);
        if (classify(id, dev) || wasMouse != mice.containsKey(id)
                || wasKeyboard != keyboards.containsKey(id)) notifyChanged("");
    }

    private void notifyChanged(String word) {
        // A null word is passed on as an empty string.
        if (listener != null) listener.onGearChanged(word != null ? word : "");
    }

    /** 调试用：直接发一条外设变化提示。 */
    void debugPadChanged(String word) { notifyChanged(word); }

    /** 调试用：强制鼠标或键盘在与不在；其他 kind 清掉强制值，回到实际状态。 */
    void debugSet(String kind, boolean on) {
        // Example: no real mouse, then debugSet("mouse", true) flips hasMouse from false to true
        // and sends "已连接鼠标". Only one message is sent, with mouse checked first.
        boolean beforeMouse = hasMouse(), beforeKey = hasKeyboard();
        if ("mouse".equals(kind)) debugMouse = on;
        else if ("keyboard".equals(kind)) debugKeyboard = on;
        else debugMouse = debugKeyboard = null;
        String word = "";
        if (beforeMouse != hasMouse()) word = hasMouse() ? "已连接鼠标" : "鼠标已断开";
        else if (beforeKey != hasKeyboard()) word = hasKeyboard() ? "已连接键盘" : "键盘已断开";
        notifyChanged(word);
    }

    /**
     * The flags include debug overrides and Gamepad, while the arrays list only the maps, so the
     * two can disagree.
     */
    JSONObject debugState() throws JSONException {
        return new JSONObject()
                .put("mouse", hasMouse()).put("keyboard", hasKeyboard()).put("pad", hasPad())
                .put("label", label())
                .put("mice", new JSONArray(mice.values()))
                .put("keyboards", new JSONArray(keyboards.values()))
                .put("pads", new JSONArray(pads.values()));
    }
}
