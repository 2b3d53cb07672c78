/*
 * Draws click feedback over a ScreenView. onInput decodes packed 12-byte input records into a
 * mouse position, pressed buttons and up to ten touch slots, all held in normalized remote
 * coordinates. onDraw maps those coordinates to view positions through ScreenView and draws them
 * clipped to the screen's visible area. For a physical mouse it also draws a fading ripple and a
 * ring.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/*点击反馈：按远端输入的落点画鼠标与触摸点，物理鼠标时另画涟漪和光标圈。*/
final class ClickFeedback extends View implements Input.Feedback {
  private final ScreenView screen;
  private final TouchDots mouse = new TouchDots(this);
  private final TouchDots touch = new TouchDots(this);
  /**
   * Last normalized position of each touch slot, indices 0 to 9.
   */
  private final float[] tx = new float[10];
  private final float[] ty = new float[10];
  private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean physicalMouse;
  private boolean enabled;
  private boolean mouseKnown;
  /**
   * Count of new presses, reported only through debugState.
   */
  private int presses;
  private float mx;
  private float my;
  private float rippleX;
  private float rippleY;
  /**
   * A value of 0 means no ripple is pending.
   */
  private long rippleAt;
  private int rippleColor;

  ClickFeedback(Context context, ScreenView screen) {
    super(context);
    this.screen = screen;
    /*纯装饰，不参与无障碍*/
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  void setPhysicalMouse(boolean on) {
    physicalMouse = on;
    clear();
  }

  void setEnabledFeedback(boolean on) {
    enabled = on;
    clear();
  }

  void clear() {
    mouse.reset();
    touch.reset();
    mouseKnown = false;
    rippleAt = 0;
  }

  @Override
  public void onInput(byte[] op) {
    //每条记录 12 字节
    for (int i = 0; i + 12 <= op.length; i += 12) {
      // Record layout: byte 0 is the type, byte 1 the flags, bytes 2-3 the id, bytes 4-7 x and
      // bytes 8-11 y.
      int type = op[i] & 0xFF;
      byte flags = op[i + 1];
      int id = Crypto.u16(op, i + 2);
      if (type == 2) {  //鼠标位置
        // Dividing by 65535 normalizes the value, so 65535 gives 1.0 and 32768 about 0.5.
        mx = Crypto.u32(op, i + 4) / 65535f;
        my = Crypto.u32(op, i + 8) / 65535f;
        mouseKnown = true;
        if (enabled && mouse.shown() > 0) {
          invalidate();
        }
      } else if (type == 3) {
        // Once the position is unknown, the next press falls back to the remote cursor position.
        mouseKnown = false;
      } else if (type == 7) {
        clear();
      } else if (enabled && type == 4 && id < 5) {  //鼠标按键
        // Flag bit 0 set means a press; clear means a release.
        if ((flags & 1) != 0) {
          if (screen.cursorHidden()) {
            continue;
          }
          /*鼠标位置未知时改用远端光标位置*/
          if (!mouseKnown) {
            if (!screen.cursorKnown()) {
              continue;
            }
            mx = screen.remoteCursorX();
            my = screen.remoteCursorY();
          }
          mouse.down(id, screen.fromRemoteX(mx), screen.fromRemoteY(my));
          if (physicalMouse) {
            rippleAt = SystemClock.uptimeMillis();
            rippleX = mx;
            rippleY = my;
            // Button id 1 ripples in AC2, all other buttons in AC.
            rippleColor = id == 1 ? Ui.AC2 : Ui.AC;
          }
          presses++;
        } else {
          mouse.up(id);
        }
      } else if (enabled && type == 8) {  //触摸点
        // The slot is the low byte of the id; slots 10 and up are ignored.
        int slot = id & 0xFF;
        if (slot < 10) {
          tx[slot] = Crypto.u32(op, i + 4) / 65535f;
          ty[slot] = Crypto.u32(op, i + 8) / 65535f;
          if ((flags & 1) != 0) {
            // Only a slot that is not already down counts as a new press.
            if (touch.at(slot) == null) {
              presses++;
            }
            touch.down(slot, screen.fromRemoteX(tx[slot]), screen.fromRemoteY(ty[slot]));
          } else {
            touch.up(slot);
          }
        }
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (!enabled) {
      return;
    }
    int n = canvas.save();
    // The clip uses the parent's coordinates, the screen's offset plus its visible bounds; the
    // translate that follows makes the dots draw relative to the screen.
    canvas.clipRect(
        screen.getLeft() + screen.visibleLeft(), screen.getTop(), screen.getLeft() + screen.visibleRight(), screen.getTop() + screen.visibleBottom());
    canvas.translate(screen.getLeft(), screen.getTop());
    // Each frame moves every dot to its latest mapped position before drawing.
    for (int i = 0; i < 5; i++) {
      mouse.move(i, screen.fromRemoteX(mx), screen.fromRemoteY(my));
    }
    for (int i = 0; i < 10; i++) {
      touch.move(i, screen.fromRemoteX(tx[i]), screen.fromRemoteY(ty[i]));
    }
    if (physicalMouse) {
      ring.setStyle(Paint.Style.STROKE);
      ring.setStrokeWidth(Ui.dpf(getContext(), 2));
      long elapsed = SystemClock.uptimeMillis() - rippleAt;
      // The ripple lasts 320 ms; at 160 ms progress is 0.5, alpha 0.425 and radius 16 dp.
      if (rippleAt != 0 && elapsed < 320) {
        float progress = elapsed / 320f;
        ring.setColor(Ui.alpha(rippleColor, 0.85f * (1 - progress)));
        canvas.drawCircle(screen.fromRemoteX(rippleX), screen.fromRemoteY(rippleY), Ui.dpf(getContext(), 8 + progress * 16), ring);
        // Schedules another frame until the ripple expires.
        postInvalidateOnAnimation();
      }
      if (mouse.shown() > 0) {
        ring.setColor(mouse.at(1) != null ? Ui.AC2 : Ui.AC);
        canvas.drawCircle(screen.fromRemoteX(mx), screen.fromRemoteY(my), Ui.dpf(getContext(), 11), ring);
      }
    }
    mouse.draw(canvas);
    touch.draw(canvas);
    canvas.restoreToCount(n);
  }

  JSONObject debugState() throws JSONException {
    return new JSONObject()
        .put("enabled", enabled)
        .put("mouse", mouse.shown())
        .put("touch", touch.shown())
        .put("presses", presses);
  }
}
