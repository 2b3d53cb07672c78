/*
 * Tracks up to four game controllers in fixed slots, turns their key and motion events into
 * button, trigger and stick state, and forwards changes as packets to whichever Input is attached.
 * onKey and onMotion find or register the Pad and update its raw fields. When joined, update
 * compares that state with what was last sent: button packets go out at once, while stick packets
 * are throttled to one per STICK_MS through the main-thread handler. Rumble requests arrive
 * through the static feedback, are posted to the main thread, and drive the pad's own vibrators
 * or, if the setting allows, the phone's. One shared instance is made by get; isPadKey and
 * feedback only read it and never create it.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 手柄：最多 4 只。按键和扳机打包成事件 10、摇杆打包成事件 11 交给 Input；
 * 回来的震动落到手柄自己的马达上，没有就按开关让手机代震。
 */
final class Gamepad {
    interface Listener {
        /** 接上或拔掉手柄时。 */
        void onPadsChanged();
    }

    /**
     * Shared instance. isPadKey and feedback read this field directly, so before the first get
     * they see null and skip the registered-pad check or the rumble.
     */
    private static Gamepad instance;

    /**
     * Lazily creates the instance under the class lock; only the Context from the first call is
     * used, and later contexts are ignored.
     */
    static synchronized Gamepad get(Context ctx) {
        if (instance == null) instance = new Gamepad(ctx);
        return instance;
    }

    /**
     * Only the application context is kept; it is used for the settings store and the phone
     * vibrator.
     */
    private Gamepad(Context ctx) { this.app = ctx.getApplicationContext(); }

    // 事件 10 的按钮位图。
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8;
    /**
     * Each value is a distinct power of two, so they OR into one bitmask; for example A held with
     * LB gives 4096 | 256 = 4352.
     */
    static final int START = 16, BACK = 32, LTHUMB = 64, RTHUMB = 128;
    static final int LB = 256, RB = 512, GUIDE = 1024, TOUCHPAD = 2048;
    static final int A = 4096, B = 8192, X = 16384, Y = 32768;

    // 索尼的厂商 id，认出来就按 PS 手柄报
    static final int PS_VENDOR = 0x054C;

    // 摇杆包最快 4 毫秒一个。
    private static final int STICK_MS = 4;

    /**
     * 一只手柄。各轴的死区和轴的走法只在接上时读一次。
     */
    static final class Pad {
        /**
         * slot is the index into the slots array (0 to 3) and also fills the low two bits of
         * flags.
         */
        final int deviceId, slot;
        final String name;
        final boolean ps;
        /** 各轴死区：设备自报的 flat，夹在 0~0.5 之间；读不到就是 0。 */
        final float[] flat = new float[8];
        /** 右摇杆走 Z/RZ 还是 RX/RY。 */
        final boolean stickZ;
        /** 扳机走 LTRIGGER/RTRIGGER 还是 BRAKE/GAS。 */
        final boolean triggerL;

        /**
         * Key and axis sources are kept apart and merged only on read: buttons() ORs the d-pad key
         * bits with the hat bits, and lt()/rt() take the larger value, so releasing an L2 key does
         * not zero a trigger still held on its axis.
         */
        int keyButtons, hatButtons, keyLt, keyRt, axisLt, axisRt;
        /**
         * Signed 16-bit stick values from stick(), with Y negated in onMotion so that pushing up
         * is positive.
         */
        int lx, ly, rx, ry;

        int buttons() { return keyButtons | hatButtons; }
        int lt() { return Math.max(keyLt, axisLt); }
        int rt() { return Math.max(keyRt, axisRt); }

        /**
         * -1 marks "never sent"; because any real bitmask is at least 0, the first comparison in
         * update always counts as a button change.
         */
        int sentButtons = -1, sentLt, sentRt; // -1 = 没发过包
        int sentLx, sentLy, sentRx, sentRy;
        boolean sticksSent;
        /**
         * stickQueued allows at most one delayed stick send per pad; stickAt is the uptime of the
         * last stick send, used for the STICK_MS throttle.
         */
        boolean stickQueued;
        long stickAt;
        /** feedback 上一次给的。 */
        int rumbleBig, rumbleSmall;
        /** rumble() 上一次走的哪一路（"pad"、"phone"、"off"、"none"），停的时候按这个去停。 */
        String rumbleVia = "";

        /** 现在是不是全在中立位。 */
        boolean neutral() {
            return buttons() == 0 && lt() == 0 && rt() == 0
                && lx == 0 && ly == 0 && rx == 0 && ry == 0;
        }

        /** 上次发的是不是全是零。 */
        boolean sentNeutral() {
            // Uses <= 0 so that the never-sent value -1 also counts as neutral in held().
            return sentButtons <= 0 && sentLt == 0 && sentRt == 0
                && sentLx == 0 && sentLy == 0 && sentRx == 0 && sentRy == 0;
        }

        int flags(boolean gp) {
            // Since & binds tighter than |, slot & 3 is evaluated first. The value 4 is set when
            // gp is true and 8 for PS pads; for example slot 2 on a PS pad gives 4|2|8 = 14 with
            // gp, or 10 without it, as removed sends.
            return (gp ? 4 : 0) | slot & 3 | (ps ? 8 : 0);
        }

        Pad(int id, int slot, String name, boolean ps, InputDevice dev) {
            this.deviceId = id;
            this.slot = slot;
            this.name = (name == null || name.isEmpty()) ? "手柄" : name;
            this.ps = ps;
            boolean hasNewSticks = dev != null
                    && (range(dev, MotionEvent.AXIS_Z) != null || range(dev, MotionEvent.AXIS_RZ) != null);
            boolean hasOldSticks = dev != null
                    && (range(dev, MotionEvent.AXIS_RX) != null || range(dev, MotionEvent.AXIS_RY) != null);
            // Z/RZ is chosen when the device reports either axis or reports neither; only a device
            // with RX/RY and no Z/RZ uses RX/RY. With a null dev both flags end up true.
            this.stickZ = hasNewSticks || !hasOldSticks;
            boolean hasNewTriggers = dev != null
                    && (range(dev, MotionEvent.AXIS_LTRIGGER) != null || range(dev, MotionEvent.AXIS_RTRIGGER) != null);
            boolean hasOldTriggers = dev != null
                    && (range(dev, MotionEvent.AXIS_BRAKE) != null || range(dev, MotionEvent.AXIS_GAS) != null);
            // Same rule for the triggers: BRAKE/GAS is used only when LTRIGGER/RTRIGGER are absent
            // and at least one of the older pair is present.
            this.triggerL = hasNewTriggers || !hasOldTriggers;

            int[] stickAxes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
                    stickZ ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX,
                    stickZ ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY};
            // Only the four stick axes get a dead zone, so entries 4 to 7 stay 0. Clamping to at
            // most 0.5 keeps the divisor 1 - f in stick() at 0.5 or more.
            for (int i = 0; i < 4; i++) {
                InputDevice.MotionRange r = (dev == null) ? null : range(dev, stickAxes[i]);
                float f = 0;
                if (r != null) f = Math.max(0, Math.min(0.5f, r.getFlat()));
                flat[i] = f;
            }
        }
    }

    /** 取轴的量程：先按摇杆源取，取不到再不分源取。 */
    static InputDevice.MotionRange range(InputDevice dev, int axis) {
        // Tries the joystick-source range first, then falls back to a range from any source.
        InputDevice.MotionRange r = dev.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK);
        return (r != null) ? r : dev.getMotionRange(axis);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context app;
    /**
     * The array index always equals Pad.slot; null marks a free slot.
     */
    private final Pad[] slots = new Pad[4];
    /** 调试页插的假手柄：id → {名字, 是不是 PS}。 */
    private final java.util.Map<Integer, Object[]> fakes = new java.util.HashMap<>();
    /** 调试页看「刚才发过什么」用的。 */
    private int sentCount;
    /**
     * Holds descriptions of recent packets, capped at 40 by note, while sentCount keeps counting.
     */
    private final java.util.ArrayDeque<String> recent = new java.util.ArrayDeque<>();
    private Input input;
    private Listener listener;

    void setListener(Listener l) { this.listener = l; }

    /** 搭上一条 Input。 */
    void attach(Input input) {
        this.input = input;
        input.setPads(this);
        // 之前留下的状态作废，从零起步
        for (Pad p : slots) if (p != null) {
            p.keyButtons = p.hatButtons = 0; p.keyLt = p.keyRt = p.axisLt = p.axisRt = 0;
            p.lx = p.ly = p.rx = p.ry = 0;
        }
    }

    /** 只有正搭着的这条 Input 才摘掉。 */
    void detach(Input input) {
        // A stale detach from an Input that has since been replaced leaves the current one
        // attached.
        if (this.input == input) this.input = null;
    }

    /** 是不是手柄。 */
    static boolean isPadDevice(InputDevice d) {
        // Virtual devices are rejected, and the device must report gamepad or joystick. Any
        // keyboard type other than alphabetic is accepted at once.
        if (d == null || d.isVirtual()) return false;
        if (!d.supportsSource(InputDevice.SOURCE_GAMEPAD)
                && !d.supportsSource(InputDevice.SOURCE_JOYSTICK)) return false;
        if (d.getKeyboardType() != InputDevice.KEYBOARD_TYPE_ALPHABETIC) return true;
        // 带全键盘的设备要真有摇杆的 X/Y 轴才算
        return d.supportsSource(InputDevice.SOURCE_JOYSTICK)
                && d.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
                && d.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null;
    }

    /** 这个键是不是归手柄管——手柄按钮键一律；方向键、确定键和返回键只有来自手柄的才算。 */
    static boolean isPadKey(KeyEvent e) {
        int code = e.getKeyCode();
        // Dedicated gamepad button codes count no matter which device sent them.
        if (KeyEvent.isGamepadButton(code)) return true;
        boolean dir = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_BACK;
        if (!dir) return false;
        // 靠设备来源分，不靠按键码。
        if (!e.isFromSource(InputDevice.SOURCE_GAMEPAD) && !e.isFromSource(InputDevice.SOURCE_JOYSTICK)) return false;
        Gamepad g = instance;
        return (g != null && g.find(e.getDeviceId()) != null) || isPadDevice(e.getDevice());
    }

    private Pad find(int deviceId) {
        for (Pad p : slots) if (p != null && p.deviceId == deviceId) return p;
        return null;
    }

    /** id 已经在册就原样还回去；4 个槽都满了返回 null。 */
    Pad added(int deviceId, InputDevice dev) {
        // A known id returns its existing Pad unchanged, so duplicate add calls never take a
        // second slot.
        Pad ex = find(deviceId);
        if (ex != null) return ex;
        int slot = -1;
        // Picks the lowest free slot, so a pad plugged in after slot 1 is freed takes slot 1
        // again.
        for (int i = 0; i < slots.length; i++) if (slots[i] == null) { slot = i; break; }
        if (slot < 0) {
            Log.info("[手柄] 已经接着 4 只，这一只不要了：" + (dev == null ? deviceId : dev.getName()));
            return null;
        }
        // A fake entry overrides both the name and the PS flag; otherwise PS is detected from the
        // vendor id.
        Object[] fk = fakes.get(deviceId);
        String name = fk != null ? (String) fk[0] : (dev == null ? "" : dev.getName());
        boolean ps = fk != null ? (boolean) fk[1]
                : (dev != null && dev.getVendorId() == PS_VENDOR);
        Pad p = new Pad(deviceId, slot, name, ps, dev);
        slots[slot] = p;
        Log.info("[手柄] 接上 " + p.name + "（" + (ps ? "PS" : "Xbox") + "，" + slot + " 号）");
        // Notifies the listener synchronously on the caller's thread.
        changed();
        return p;
    }

    void removed(int deviceId) {
        Pad p = find(deviceId);
        if (p == null) return;
        // The slot is freed first, so a stick send still queued in update sees slots[p.slot] != p
        // and is dropped.
        slots[p.slot] = null;
        stopRumble(p);
        // 发过包的补一个不带手柄位的全零包
        if (p.sentButtons >= 0 || p.sticksSent) send(Input.event(10, p.flags(false), 0, 0, 0));
        Log.info("[手柄] 拔掉 " + p.name);
        changed();
    }

    private void changed() {
        Listener l = listener;
        if (l != null) l.onPadsChanged();
    }

    /** 用顿号连起来的名字。 */
    String names() {
        StringBuilder sb = new StringBuilder();
        for (Pad p : slots) if (p != null) {
            if (sb.length() > 0) sb.append("、");
            sb.append(p.name);
        }
        return sb.toString();
    }

    boolean any() {
        for (Pad p : slots) if (p != null) return true;
        return false;
    }

    // ---------- 手柄事件 ----------

    /** 按 id 找手柄；没在册的，是假手柄或像手柄就先登记。 */
    private Pad padOf(int deviceId, InputDevice fallback) {
        Pad p = find(deviceId);
        if (p != null) return p;
        // On the first event from an unknown id, the device is registered if it is a fake or looks
        // like a pad; otherwise the event is not claimed.
        return (fakes.containsKey(deviceId) || isPadDevice(fallback)) ? added(deviceId, fallback) : null;
    }

    private static int stick(float v, float f) {
        // Subtracts the dead zone and rescales the rest to the full range. For example, v = 0.6
        // and f = 0.1 give (0.6 - 0.1) / 0.9 ≈ 0.556, which rounds to 18204; any |v| ≤ f gives 0.
        float s = (Math.abs(v) <= f) ? 0 : Math.signum(v) * (Math.abs(v) - f) / (1 - f);
        // The clamp covers readings slightly beyond ±1.
        return Math.max(-32768, Math.min(32767, Math.round(s * 32767)));
    }

    private static int trigger(float v) {
        // Maps 0..1 to 0..255; for example 0.5 gives 127.5, which rounds to 128.
        return Math.max(0, Math.min(255, Math.round(v * 255)));
    }

    /** 摇杆和扳机。只认摇杆源的 MOVE。 */
    boolean onMotion(MotionEvent e, boolean joined) {
        if (!e.isFromSource(InputDevice.SOURCE_JOYSTICK) || e.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        Pad p = padOf(e.getDeviceId(), e.getDevice());
        if (p == null) return false;
        p.lx = stick(e.getAxisValue(MotionEvent.AXIS_X), p.flat[0]);
        p.ly = -stick(e.getAxisValue(MotionEvent.AXIS_Y), p.flat[1]);
        p.rx = stick(e.getAxisValue(p.stickZ ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX), p.flat[2]);
        p.ry = -stick(e.getAxisValue(p.stickZ ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY), p.flat[3]);
        // stick() can return up to ±32767, and this clamp keeps the negated Y values inside the
        // signed 16-bit range as well.
        p.ly = Math.max(-32768, Math.min(32767, p.ly));
        p.ry = Math.max(-32768, Math.min(32767, p.ry));
        p.axisLt = trigger(e.getAxisValue(p.triggerL ? MotionEvent.AXIS_LTRIGGER : MotionEvent.AXIS_BRAKE));
        p.axisRt = trigger(e.getAxisValue(p.triggerL ? MotionEvent.AXIS_RTRIGGER : MotionEvent.AXIS_GAS));
        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // A hat counts as pressed past ±0.5; negative hat Y is up, matching the screen's downward
        // Y.
        p.hatButtons = (hx < -0.5f ? LEFT : 0) | (hx > 0.5f ? RIGHT : 0)
                | (hy < -0.5f ? UP : 0) | (hy > 0.5f ? DOWN : 0);
        // When not joined, the state is still recorded but nothing is sent; the next joined event
        // sends the accumulated state.
        if (joined) update(p);
        return true;
    }

    /** 按键。来自手柄的一律返回 true，收走不交给系统。 */
    boolean onKey(KeyEvent e, boolean joined) {
        Pad p = padOf(e.getDeviceId(), e.getDevice());
        if (p == null) return false;
        int a = e.getAction();
        // Other actions, such as repeats grouped into ACTION_MULTIPLE, are still consumed but
        // change nothing.
        if (a != KeyEvent.ACTION_DOWN && a != KeyEvent.ACTION_UP) return true;
        boolean down = a == KeyEvent.ACTION_DOWN;
        int code = e.getKeyCode();
        // The L2/R2 keys act as full-or-nothing triggers, 255 or 0, and are merged with the axis
        // values by lt()/rt().
        if (code == KeyEvent.KEYCODE_BUTTON_L2) p.keyLt = down ? 255 : 0;
        else if (code == KeyEvent.KEYCODE_BUTTON_R2) p.keyRt = down ? 255 : 0;
        else {
            int b = buttonOf(code);
            // Unmapped keys from a pad are swallowed without any state change.
            if (b == 0) return true;
            p.keyButtons = down ? (p.keyButtons | b) : (p.keyButtons & ~b);
        }
        if (joined) update(p);
        return true;
    }

    private void update(Pad p) {
        boolean btn = p.buttons() != p.sentButtons
                || p.lt() != p.sentLt || p.rt() != p.sentRt;
        boolean moved = !p.sticksSent || p.lx != p.sentLx || p.ly != p.sentLy
                || p.rx != p.sentRx || p.ry != p.sentRy;
        // While nothing has been sent and the pad is neutral, no packets go out, so an idle pad
        // that has just been registered stays silent.
        if (p.sentButtons < 0 && !p.sticksSent && p.neutral()) return;
        if (btn) {
            // 按钮不等摇杆的节流，马上发
            if (moved) sendSticks(p); // 顺带
            sendButtons(p);
        } else if (moved) {
            long now = android.os.SystemClock.uptimeMillis();
            // For example, if the last stick send was at 100 ms and now is 102, the send is queued
            // with a 2 ms delay.
            if (now - p.stickAt >= STICK_MS) sendSticks(p);
            else if (!p.stickQueued) {
                p.stickQueued = true;
                main.postDelayed(() -> {
                    p.stickQueued = false;
                    // The callback checks again against the latest values, so several moves within
                    // the window collapse into one packet. It is skipped if the pad was removed or
                    // its slot reused.
                    if (slots[p.slot] == p
                            && (!p.sticksSent || p.lx != p.sentLx || p.ly != p.sentLy
                                || p.rx != p.sentRx || p.ry != p.sentRy)) sendSticks(p);
                }, STICK_MS - (now - p.stickAt));
            }
        }
    }

    private void sendButtons(Pad p) {
        // The sent fields are updated before sending, so held() inside send already reflects this
        // packet.
        p.sentButtons = p.buttons();
        p.sentLt = p.lt();
        p.sentRt = p.rt();
        // Packs the left trigger into the low byte and the right into the next; for example lt 255
        // and rt 16 give 255 | 4096 = 4351.
        send(Input.event(10, p.flags(true), p.sentButtons, p.sentLt | (p.sentRt << 8), 0));
    }

    private void sendSticks(Pad p) {
        p.sticksSent = true;
        p.sentLx = p.lx; p.sentLy = p.ly; p.sentRx = p.rx; p.sentRy = p.ry;
        p.stickAt = android.os.SystemClock.uptimeMillis();
        // X goes in the high 16 bits and Y in the low 16; & 0xffff stops a negative Y from
        // sign-extending over X. For example lx = 1 and ly = -1 give 0x0001FFFF.
        send(Input.event(11, p.flags(true), 0, p.lx << 16 | p.ly & 0xffff, p.rx << 16 | p.ry & 0xffff));
    }

    private void send(byte[] pkt) {
        // Every packet is logged even when no Input is attached, in which case the packet is
        // dropped.
        note(pkt);
        Input i = input;
        if (i != null) i.pad(pkt, held());
    }

    private void note(byte[] pkt) {
        // 只留最近 40 个
        sentCount++;
        recent.addLast(Input.describe(pkt));
        while (recent.size() > 40) recent.removeFirst();
    }

    /** 有没有哪只手柄上次发的不是全零。 */
    boolean held() {
        // True if any pad's last sent packets were not all zero.
        for (Pad p : slots) if (p != null && !p.sentNeutral()) return true;
        return false;
    }

    /**
     * 发过包的手柄各补一对全零的按键包和摇杆包，直接交给传进来的 input，并把已发状态记回「没发过」。
     */
    void neutralAll(Input input) {
        for (Pad p : slots) if (p != null) {
            if (p.sentButtons >= 0 || p.sticksSent) {
                // Builds one 24-byte buffer from the first 12 bytes of a button packet and a stick
                // packet. Unlike removed, the value-4 flag stays set.
                byte[] rel = new byte[24];
                System.arraycopy(Input.event(10, p.flags(true), 0, 0, 0), 0, rel, 0, 12);
                System.arraycopy(Input.event(11, p.flags(true), 0, 0, 0), 0, rel, 12, 12);
                note(java.util.Arrays.copyOfRange(rel, 0, 12));
                note(java.util.Arrays.copyOfRange(rel, 12, 24));
                // The pad goes back to "never sent", so it stays quiet until it leaves neutral
                // (see update).
                p.sentButtons = -1; p.sentLt = p.sentRt = p.sentLx = p.sentLy = p.sentRx = p.sentRy = 0;
                p.sticksSent = false;
                // The buffer goes to the Input passed in, not to this.input, and through padRaw
                // instead of pad.
                input.padRaw(rel);
            }
        }
    }

    // ---------- 震动 ----------

    /** 手机代震的开关。默认开。 */
    boolean phoneRumble() {
        // Read from the store on each call; if the key is missing, phone rumble is on.
        return Wall.get(app).store.bool("padPhoneRumble", true);
    }

    void setPhoneRumble(boolean on) {
        Wall.get(app).store.put("padPhoneRumble", on);
        // Turning the setting off stops only pads that are currently rumbling through the phone.
        if (!on) for (Pad p : slots) if (p != null && "phone".equals(p.rumbleVia)) stopRumble(p);
    }

    /** 切到主线程再震。 */
    static void feedback(int slot, int big, int small) {
        Gamepad g = instance;
        if (g == null) return;
        // Masks slot to 0..3 and the amplitudes to 0..255, then runs rumble on the main thread
        // alongside the other state changes.
        g.main.post(() -> g.rumble(slot & 3, big & 255, small & 255));
    }

    private void rumble(int slot, int big, int small) {
        Pad p = slots[slot];
        if (p == null) return;
        // Stored even when both are zero, so debugState shows the latest request.
        p.rumbleBig = big;
        p.rumbleSmall = small;
        if (big == 0 && small == 0) {
            stopRumble(p);
            return;
        }
        // 手柄自己有马达：API 31 起按 id 分别震动；更早只能整体震，取强的那个
        InputDevice dev = InputDevice.getDevice(p.deviceId);
        try {
            if (dev != null && Build.VERSION.SDK_INT >= 31) {
                VibratorManager vm = dev.getVibratorManager();
                int[] ids = vm.getVibratorIds();
                if (ids.length > 0) {
                    CombinedVibration.ParallelCombination c = CombinedVibration.startParallel();
                    // With two or more motors, the first gets big and the second small. A single
                    // motor gets the stronger value; for example big 200 and small 50 give 200.
                    c.addVibrator(ids[0], loop(ids.length > 1 ? big : Math.max(big, small)));
                    if (ids.length > 1) c.addVibrator(ids[1], loop(small));
                    vm.vibrate(c.combine());
                    p.rumbleVia = "pad";
                    return;
                }
            } else if (dev != null) {
                Vibrator v = dev.getVibrator();
                if (v != null && v.hasVibrator()) {
                    vibrate(v, Math.max(big, small));
                    p.rumbleVia = "pad";
                    return;
                }
            }
        } catch (RuntimeException e) {
            Log.info("[手柄] 手柄震不了：" + e);
        }
        // 手柄不震——按开关代震给手机。
        if (!phoneRumble()) { p.rumbleVia = "off"; return; }
        // Reached when the pad has no usable vibrator or the pad path threw an exception.
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            vibrate(v, Math.max(big, small));
            p.rumbleVia = "phone";
        } else {
            p.rumbleVia = "none";
        }
    }

    private static VibrationEffect loop(int amp) {
        // 最低 1 不是 0——振幅 0 表示不震
        return VibrationEffect.createWaveform(new long[]{1000}, new int[]{Math.max(1, Math.min(255, amp))}, 0);
    }

    private static void vibrate(Vibrator v, int amp) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Without amplitude control, the pattern of 0 ms off and 1000 ms on repeats at fixed
            // strength.
            v.vibrate(v.hasAmplitudeControl() ? loop(amp)
                    : VibrationEffect.createWaveform(new long[]{0, 1000}, 0));
        } else {
            v.vibrate(new long[]{0, 1000}, 0);
        }
    }

    private void stopRumble(Pad p) {
        // rumbleVia is cleared before cancelling, so a second stop for the same pad cancels
        // nothing.
        String via = p.rumbleVia;
        p.rumbleVia = "";
        try {
            InputDevice dev = InputDevice.getDevice(p.deviceId);
            if ("pad".equals(via) && dev != null) {
                // API 31 and later cancel through the vibrator manager; older versions cancel the
                // single device vibrator.
                if (Build.VERSION.SDK_INT >= 31) dev.getVibratorManager().cancel();
                else if (dev.getVibrator() != null) dev.getVibrator().cancel();
            } else if ("phone".equals(via)) {
                Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) v.cancel();
            }
        } catch (RuntimeException e) { /* 设备没了，白停 */ }
    }

    void stopAll() {
        // Stops rumble on every registered pad through the path each one last used.
        for (Pad p : slots) if (p != null) stopRumble(p);
    }

    // ---------- 调试页用的假手柄 ----------

    void debugPlug(int id, String name, boolean ps) {
        // The fake entry is stored first, so added takes its name and PS flag; it registers with a
        // null device.
        fakes.put(id, new Object[]{name, ps});
        added(id, null);
    }

    void debugUnplug(int deviceId) {
        // The pad is removed first and its fake entry after, so padOf no longer registers this id
        // from the fakes map.
        removed(deviceId);
        fakes.remove(deviceId);
    }

    /**
     * A JSON snapshot of every registered pad, the recent packet log and the global flags.
     */
    org.json.JSONObject debugState() throws org.json.JSONException {
        org.json.JSONArray pads = new org.json.JSONArray();
        for (Pad p : slots) if (p != null)
            pads.put(new org.json.JSONObject()
                    .put("slot", p.slot).put("device", p.deviceId).put("name", p.name).put("ps", p.ps)
                    .put("buttons", p.buttons()).put("lt", p.lt()).put("rt", p.rt())
                    .put("lx", p.lx).put("ly", p.ly).put("rx", p.rx).put("ry", p.ry)
                    .put("rumble", p.rumbleVia).put("big", p.rumbleBig).put("small", p.rumbleSmall));
        return new org.json.JSONObject()
                .put("pads", pads).put("names", names())
                .put("sent", new org.json.JSONArray(recent)).put("sentCount", sentCount)
                .put("attached", input != null).put("held", held()).put("phoneRumble", phoneRumble());
    }

    /** 清空发包日志。 */
    void debugClearSent() {
        // Only the log is emptied; sentCount keeps its value.
        recent.clear();
    }

    /** 按键码到按钮位；不认识的键给 0。 */
    private static int buttonOf(int keyCode) {
        // L2 and R2 never reach this switch because onKey handles them first as triggers.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return RIGHT;
            case KeyEvent.KEYCODE_BUTTON_START: return START;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return BACK;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return LTHUMB;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return RTHUMB;
            case KeyEvent.KEYCODE_BUTTON_L1: return LB;
            case KeyEvent.KEYCODE_BUTTON_R1: return RB;
            case KeyEvent.KEYCODE_BUTTON_MODE: return GUIDE;
            case KeyEvent.KEYCODE_BUTTON_A: return A;
            case KeyEvent.KEYCODE_BUTTON_B: return B;
            case KeyEvent.KEYCODE_BUTTON_X: return X;
            case KeyEvent.KEYCODE_BUTTON_Y: return Y;
            // 返回键当 BACK，确定键当 A
            case KeyEvent.KEYCODE_BACK: return BACK;
            case KeyEvent.KEYCODE_DPAD_CENTER: return A;
            default: return 0;
        }
    }
}
