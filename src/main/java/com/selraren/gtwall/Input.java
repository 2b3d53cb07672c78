package com.selraren.gtwall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class Input {
  /* InputMsg.type values */
  static final int KEY = 1;
  static final int ABS = 2;
  static final int REL = 3;
  static final int BUTTON = 4;
  static final int WHEEL = 5;
  static final int HWHEEL = 6;
  static final int RELEASE = 7;
  static final int TOUCH = 8;
  static final int TEXT = 9;
  static final int PAD_BUTTONS = 10;
  static final int PAD_STICKS = 11;
  /* BUTTON code values */
  static final int LEFT = 0;
  static final int RIGHT = 1;
  static final int MIDDLE = 2;
  static final int SIDE1 = 3;
  static final int SIDE2 = 4;
  /* lookSens clamp, percent */
  static final int LOOK_MIN = 30;
  static final int LOOK_MAX = 300;
  /* wheelSpeed clamp, percent */
  static final int WHEEL_MIN = 20;
  static final int WHEEL_MAX = 300;

  /* observes every outgoing input packet */
  interface Feedback {
    void onInput(byte[] packet);
  }

  private final Wall wall;
  private Feedback feedback;

  /* main-thread handler for the keep-alive timer */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Map<Integer, Boolean> keysDown = new HashMap<>(); /* fired code -> sent extended */
  private final Map<Integer, Integer> keyScans = new HashMap<>(); /* fired code -> sent scan code */
  private final Map<Integer, Integer> keyHolds = new HashMap<>(); /* held code -> mask of sides holding it */
  private final Set<Integer> buttonsDown = new HashSet<>();
  private int touchMask;
  private boolean padHeld; /* a pad control is held */
  private boolean absPending;
  private int absX, absY;
  private float relX, relY; /* accumulated relative motion, fractions carried */
  private int wheelRestV, wheelRestH; /* stretched-wheel remainder in percent */
  private boolean frameQueued;
  private long lastSent;
  private boolean keepAliveScheduled;

  /* sends coalesced motion on the next frame */
  private final Choreographer.FrameCallback onFrame = frameTimeNanos -> {
    // Clearing the flag before flushing lets motion arriving afterwards queue a new frame.
    frameQueued = false;
    flush();
  };
  private Gamepad pads;

  Input(Wall wall) {this.wall = wall;}

  void setFeedback(Feedback feedback) {
    this.feedback = feedback;
  }

  /* push the phone clipboard to the host, then tap the paste hotkey */
  void pastePhoneClipboard() {
    wall.clip().pushNow(() -> tap(86, 17));
  }

  /* packs one 12-byte input message: type, flags, code, two values */
  static byte[] event(int type, int flags, int code, int value0, int value1) {
    byte[] msg = new byte[12];
    msg[0] = (byte) type;
    msg[1] = (byte) flags;
    Crypto.putU16(msg, 2, code);
    // Values are masked to unsigned 32 bits, so a negative delta such as -1 goes out as
    // 0xffffffff.
    Crypto.putU32(msg, 4, value0 & 0xffffffffL);
    Crypto.putU32(msg, 8, value1 & 0xffffffffL);
    return msg;
  }

  /* writes the packet out without flushing coalesced motion */
  private void sendNow(byte[] msg) {
    if (feedback != null) feedback.onInput(msg);
    wall.input(msg, 0, msg.length);
    lastSent = SystemClock.uptimeMillis();
    scheduleKeepAlive();
  }

  /* flushes coalesced motion first so ordering is preserved */
  private void send(byte[] msg) {
    flush();
    sendNow(msg);
  }

  static String describe(byte[] batch) {
    StringBuilder sb = new StringBuilder();
    // Decodes consecutive 12-byte messages, skipping any trailing partial message. The values are
    // cast back to int so negative deltas read as signed.
    for (int o = 0; o + 12 <= batch.length; o += 12) {
      if (sb.length() > 0) sb.append(' ');
      sb.append(batch[o] & 0xff).append(',').append(batch[o + 1] & 0xff)
          .append(',').append(Crypto.u16(batch, o + 2)).append(',')
          .append((int) Crypto.u32(batch, o + 4)).append(',')
          .append((int) Crypto.u32(batch, o + 8));
    }
    return sb.toString();
  }

  /* look motion per touch pixel: scaled by the lookSens percent and
     divided by the display density */
  static float lookPerPixel(Context context) {
    float density = context.getResources().getDisplayMetrics().density;
    int sens = Math.max(LOOK_MIN, Math.min(LOOK_MAX,
        Wall.get(context).store.integer("lookSens", 100)));
    // For example, density 2 at lookSens 100 gives 1.5, and at 300 it gives 4.5. Density is
    // floored at 0.5, so the divisor is never below 0.5.
    return 3f / Math.max(0.5f, density) * sens / 100f;
  }

  private static int unit(float f) {
    // Maps 0..1 onto 0..65535; values outside the range are clamped, and 0.5 becomes 32768.
    return Math.round(ScreenView.clamp01(f) * 65535);
  }

  void move(float u, float v) { /* instant abs */
    absPending = false; /* a direct move supersedes any coalesced one */
    send(event(ABS, 0, 0, unit(u), unit(v)));
  }

  void moveSoon(float u, float v) { /* coalesce to the next choreographer frame */
    if (relX != 0 || relY != 0) flushRel(); /* keep rel-then-abs order */
    absPending = true;
    absX = unit(u);
    absY = unit(v);
    queueFrame();
  }

  /* relative motion, sent at once */
  void moveBy(int dx, int dy) {
    if (dx == 0 && dy == 0) return;
    send(event(REL, 0, 0, dx, dy));
  }

  /* relative motion: fractions accumulate so slow drags still move the
     pointer; whole pixels go out on the next choreographer frame */
  void moveBySoon(float dx, float dy) {
    if (dx == 0 && dy == 0) return;
    if (absPending) flushAbs(); /* abs-then-rel order: land abs first */
    relX += dx;
    relY += dy;
    queueFrame();
  }

  private void queueFrame() {
    // At most one frame callback is pending; later motion joins the already queued flush.
    if (frameQueued) return;
    frameQueued = true;
    Choreographer.getInstance().postFrameCallback(onFrame);
  }

  private void flushAbs() {
    if (!absPending) return;
    absPending = false;
    // Uses sendNow, because send would call flush and re-enter this path.
    sendNow(event(ABS, 0, 0, absX, absY));
  }

  private void flushRel() {
    // Rounding leaves each carried fraction within plus or minus one half. For example, relX 1.6
    // sends 2 and keeps -0.4 for the next frame.
    int x = Math.round(relX), y = Math.round(relY);
    if (x == 0 && y == 0) return;
    relX -= x;
    relY -= y;
    sendNow(event(REL, 0, 0, x, y));
  }

  void flush() { /* pending relative motion, then pending absolute */
    flushRel();
    flushAbs();
  }

  void dropFraction() { /* send whole pixels, discard the leftover fraction */
    flushRel();
    relX = 0;
    relY = 0;
  }

  void button(int code, boolean down) {
    // Only real state changes go out: a repeated press or a release of an unpressed button sends
    // nothing.
    if (down ? !buttonsDown.add(code) : !buttonsDown.remove(code)) return;
    send(event(BUTTON, down ? 1 : 0, code, 0, 0));
  }

  boolean buttonDown(int code) {return buttonsDown.contains(code);}

  /* one absolute move plus `times` press/release pairs as a single batch */
  void click(float u, float v, int code, int times) {
    absPending = false; /* click() carries its own move */
    // One move plus two messages per click. For example, times 2 gives 5 messages, 60 bytes, and
    // times 0 sends only the move.
    byte[] batch = new byte[(1 + times * 2) * 12];
    System.arraycopy(event(ABS, 0, 0, unit(u), unit(v)), 0, batch, 0, 12);
    for (int i = 0; i < times; i++) {
      System.arraycopy(event(BUTTON, 1, code, 0, 0), 0, batch, 12 * (1 + i * 2), 12);
      System.arraycopy(event(BUTTON, 0, code, 0, 0), 0, batch, 12 * (2 + i * 2), 12);
    }
    send(batch);
  }

  /* click at the host cursor's current position (no position message) */
  void clickHere(int code) {
    byte[] batch = new byte[24];
    System.arraycopy(event(BUTTON, 1, code, 0, 0), 0, batch, 0, 12);
    System.arraycopy(event(BUTTON, 0, code, 0, 0), 0, batch, 12, 12);
    send(batch);
  }

  /* scales wheel clicks by the wheelSpeed percent, carrying the remainder
     while the direction stays the same */
  private int scaleWheel(int raw, boolean horizontal) {
    if (raw == 0) return 0;
    int percent = Math.max(WHEEL_MIN, Math.min(WHEEL_MAX,
        wall.store.integer("wheelSpeed", 100)));
    if (percent == 100) {
      /* remainder must not leak into a later non-identity rate */
      if (horizontal) wheelRestH = 0; else wheelRestV = 0;
      return raw;
    }
    int rest = horizontal ? wheelRestH : wheelRestV;
    // A change of scroll direction drops the carried remainder. For example, at 150 percent, one
    // click down leaves 50, and a following click up starts from 0 rather than 50.
    if (rest != 0 && (rest > 0) != (raw > 0)) rest = 0;
    int scaled = rest + raw * percent;
    // Integer division truncates toward zero, so the remainder keeps the sign of scaled. At 150
    // percent, raw 1 gives 1 with 50 kept, the next raw 1 gives 200, so 2 with 0 kept, and raw -1
    // from zero gives -1 with -50 kept.
    int out = scaled / 100;
    int remainder = scaled - out * 100;
    if (horizontal) wheelRestH = remainder; else wheelRestV = remainder;
    return out;
  }

  /* signed scroll clicks, horizontal as its own message type */
  void wheel(int clicks) {
    int out = scaleWheel(clicks, false);
    if (out != 0) send(event(WHEEL, 0, 0, out, 0));
  }

  void hwheel(int clicks) {
    int out = scaleWheel(clicks, true);
    if (out != 0) send(event(HWHEEL, 0, 0, out, 0));
  }

  /* slot in the low byte of code, histAge in the high byte */
  static byte[] touchEvent(boolean down, boolean moved, boolean primary,
      int slot, int histAge, float u, float v) {
    // Flag bits: 1 is down, 4 is moved, 8 is primary. For example, slot 2 with histAge 3 gives
    // code 0x0302.
    return event(TOUCH, (down ? 1 : 0) | (moved ? 4 : 0) | (primary ? 8 : 0),
        ((histAge & 0xff) << 8) | (slot & 0xff), unit(u), unit(v));
  }

  /* sends a touch batch and records which touches are held */
  void touchFrame(byte[] ev, int mask) {
    touchMask = mask;
    send(ev);
  }

  /* clears held touch state without sending anything */
  void touchLost() {touchMask = 0;}

  void setPads(Gamepad pads) {this.pads = pads;}

  /* sends a pad report and records whether a pad control is held */
  void pad(byte[] ev, boolean held) {
    // Pending pointer motion is sent before the pad report so the host sees them in order.
    flush();
    padHeld = held;
    wall.padInput(ev, 0, ev.length);
    lastSent = SystemClock.uptimeMillis();
    scheduleKeepAlive();
  }

  /* forwards pad bytes without flushing or keep-alive bookkeeping */
  void padRaw(byte[] events) {
    wall.padInput(events, 0, events.length);
  }

  void key(int code, boolean down) {key(code, Keys.extended(code), down);}

  void key(int code, boolean shift1, boolean down) {key(code, shift1, down, 0);}

  void key(int code, boolean shift1, boolean down, int devScan) {
    // Only codes 1 to 255 are sent; anything else is ignored without changing state.
    if (code <= 0 || code > 255) return;
    if (down) {
      keysDown.put(code, shift1);
      keyScans.put(code, devScan);
    } else {
      /* release with the flags and scan code sent at press; unpressed keys are ignored */
      Boolean prior = keysDown.remove(code);
      if (prior == null) return;
      shift1 = prior;
      Integer priorScan = keyScans.remove(code);
      devScan = priorScan == null ? 0 : priorScan;
    }
    // Flag bit 2 marks extended and bit 1 marks down.
    send(event(KEY, (shift1 ? 2 : 0) | (down ? 1 : 0), code, devScan, 0));
  }

  /* a key may be held from two sides: it is pressed on the first hold and
     released when the last side lets go; refresh re-sends the press */
  void hardKey(int side, int code, boolean extended, boolean active,
      boolean refresh) {
    if (code <= 0 || code > 255) return;
    int refs = keyHolds.getOrDefault(code, 0);
    // The side maps to bit 1 or bit 2, so a code held from both sides has mask 3.
    int bit = 1 << (side & 1);
    if (active) {
      boolean first = refs == 0;
      keyHolds.put(code, refs | bit);
      if (first) key(code, extended, true, Keys.hardScan(code, side));
      else if (refresh) key(code, keysDown.getOrDefault(code, extended), true,
          keyScans.getOrDefault(code, 0));
    } else {
      int next = refs & ~bit;
      if (next == 0) {
        keyHolds.remove(code);
        // The extended flag passed here is replaced inside key() by the one recorded at press.
        key(code, extended, false);
      } else keyHolds.put(code, next);
    }
  }

  boolean keyDown(int code) {return keysDown.containsKey(code);}

  /* instant one-shot: press the modifiers in order, then the key, release
     in reverse; one batch */
  void tap(int code, int... mods) {
    send(tapEvents(code, mods));
  }

  /* builds tap's batch */
  static byte[] tapEvents(int code, int... mods) {
    // Two messages per modifier plus the key's press and release. For example, one modifier gives
    // 4 messages, 48 bytes.
    byte[] batch = new byte[12 * (2 + mods.length * 2)];
    int n = 0;
    for (int m : mods) {
      System.arraycopy(event(KEY, (Keys.extended(m) ? 2 : 0) | 1, m, 0, 0),
          0, batch, 12 * n++, 12);
    }
    System.arraycopy(event(KEY, (Keys.extended(code) ? 2 : 0) | 1, code, 0, 0),
        0, batch, 12 * n++, 12);
    System.arraycopy(event(KEY, Keys.extended(code) ? 2 : 0, code, 0, 0),
        0, batch, 12 * n++, 12);
    for (int i = mods.length - 1; i >= 0; i--) {
      System.arraycopy(event(KEY, Keys.extended(mods[i]) ? 2 : 0, mods[i], 0, 0),
          0, batch, 12 * n++, 12);
    }
    return batch;
  }

  /* sends a string to be typed on the host; returns the count typed */
  int text(String s) {
    flush();
    int n = wall.typeText(s);
    lastSent = SystemClock.uptimeMillis(); /* typing traffic counts as alive */
    return n;
  }

  /* releases everything still held, then sends RELEASE */
  void releaseAll() {
    absPending = false; /* a stale coalesced move must not land after release */
    relX = relY = 0; /* a stale relative fraction must not ride into the next drag */
    // Iterate over copies because key() and button() remove entries from these collections while
    // releasing.
    for (int code : new HashSet<>(keysDown.keySet())) key(code, false);
    for (int code : new HashSet<>(buttonsDown)) button(code, false);
    keysDown.clear();
    keyScans.clear();
    keyHolds.clear();
    buttonsDown.clear();
    touchMask = 0;
    if (pads != null) pads.neutralAll(this);
    padHeld = false;
    send(event(RELEASE, 0, 0, 0, 0));
  }

  boolean anyHeld() { /* the keep-alive predicate */
    return !(keysDown.isEmpty() && buttonsDown.isEmpty() && touchMask == 0 && !padHeld);
  }

  private void scheduleKeepAlive() {
    // The timer only runs while something is held and never stacks a second pending check.
    if (keepAliveScheduled || !anyHeld()) return;
    keepAliveScheduled = true;
    handler.postDelayed(this::keepAlive, 2000);
  }

  /* while anything is held, checks every 2s and sends an empty REL after
     10s without traffic */
  private void keepAlive() {
    // Clearing the flag first lets the send below, or the call after it, post exactly one
    // follow-up check; the second scheduling attempt then returns early.
    keepAliveScheduled = false;
    if (!anyHeld()) return;
    if (SystemClock.uptimeMillis() - lastSent >= 10_000)
      send(event(REL, 0, 0, 0, 0));
    scheduleKeepAlive();
  }

}
