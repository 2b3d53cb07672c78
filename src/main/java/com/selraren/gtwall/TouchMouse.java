package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Touch layer over the remote screen: a tap clicks where it lands, a long press
 * right-clicks or starts a drag, a one-finger drag scrolls (or pans while
 * zoomed), two fingers scroll or pinch-zoom, and a two-finger tap right-clicks.
 * When native touch is allowed, the finger is forwarded as a touch contact instead.
 */
final class TouchMouse extends View {

	private final ScreenView screen;
	private final Input input;
	private final float density;
	private final float slop, doubleTapDist;
	private final long longPressMs;
	private final TouchDots dots;
	private void trackDots(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				int index = ev.getActionIndex();
				dots.down(ev.getPointerId(index), ev.getX(index), ev.getY(index));
				break;
			}
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < ev.getPointerCount(); i++)
					dots.move(ev.getPointerId(i), ev.getX(i), ev.getY(i));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				dots.up(ev.getPointerId(ev.getActionIndex()));
				break;
			case MotionEvent.ACTION_CANCEL:
				dots.clear();
				break;
		}
	}

	// Receives the "hold" and "long" hints.
	private Consumer<String> hints;

	void setHints(Consumer<String> hints) {
		this.hints = hints;
	}

	// Events from a hardware mouse are handed to it before any touch handling.
	private HardMouse hardMouse;

	void setHardMouse(HardMouse mouse) {
		hardMouse = mouse;
	}

	// Whether a finger may be forwarded as a native touch contact.
	private BooleanSupplier nativeAllowed;

	void setNativeTouch(BooleanSupplier supplier) {
		nativeAllowed = supplier;
	}

	/** Native touch applies only while it is allowed and the cursor is shown. */
	boolean nativeNow() {
		return nativeAllowed != null && nativeAllowed.getAsBoolean() && !screen.cursorHidden();
	}

	private static final long CONTACT_DELAY_MS = 40;
	private static final long HOVER_DELAY_MS = 40; // swallow jitter before a hover warp
	private static final long DOUBLE_TAP_MS = 400;
	private static final long TAP_MS = 260;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint ripple = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int rippleColor = Ui.AC;

	// Click ripples and finger dots. When off, drawing and dot tracking are skipped.
	private boolean feedbackEnabled;

	void setClickFeedback(boolean on) {
		feedbackEnabled = on;
		dots.reset();
		rippleAt = 0;
		invalidate();
	}

	// Button pressed by a long press, or -1 for none.
	private int longPressButton = -1;

	void setLongPressButton(int button) {
		if (longPressButton == button) return;
		// Cancel first so a held button is released as the button that pressed it.
		cancel();
		longPressButton = button;
	}

	// Pan and zoom gestures apply only while the view is pannable.
	private boolean zoomed() {
		return screen.pannable();
	}



	// Native touch contact. Moves are coalesced and sent at most once per frame.
	private boolean contactPending;
	private boolean contact, contactDirty, contactFrameQueued;

	private float contactDownNx, contactDownNy, contactNx, contactNy;
	private int contactPressure;
	private final Runnable contactDownTask = this::sendContactDown;
	private final Choreographer.FrameCallback contactFrame = frameTimeNanos -> {
		contactFrameQueued = false;
		flushContact();
	};
	private int contactFrames;
	private long contactLink;
	// The contact belongs to the session link it started on; a different link
	// serial means the link was lost in between.
	private boolean contactAlive() {
		ViewSession session = screen.session();
		return session != null && session.live() && session.linkSerial == contactLink;
	}

	boolean contactDown() {
		return contact;
	}

	int contactFrames() {
		return contactFrames;
	}

	private boolean held;
	private final Runnable holdTask = new Runnable() {
		@Override public void run() {
			// Fires only for a native stroke that is still still, single-finger and not panning.
			if (primaryId >= 0 && !moved && !twoFinger && !panning && (contact || contactPending)) {
				held = true;
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				dots.tint(primaryId, Ui.AC2);
				if (hints != null) hints.accept("hold");
			}
		}
	};

	private int primaryId = -1;
	private float downX, downY, lastX, lastY;
	private long downAt;
	private boolean moved, longFired;
	private boolean dragging, relative, scrolling, outside, panning;
	// Whether the current stroke is forwarded as a native touch contact.
	private boolean nativeGesture;
	private boolean twoFinger, axisHorizontal, twoMoved;
	private long twoDownAt;
	private float startSpan, startZoom, startCx, startCy, lastCx, lastCy;

	private VelocityTracker tracker;
	private float onAxis, offAxis, wheelAccX, wheelAccY;
	private int heldButton = 0;
	private boolean hoverSent;
	private float lastTapX, lastTapY;
	private long lastTapAt;

	// Fires after the long-press timeout if the finger has not moved.
	private final Runnable longPress = new Runnable() {
		@Override public void run() {
			if (primaryId < 0 || moved || twoFinger) return;
			longFired = true;
			// No button is pressed for a stroke starting outside the content or stopping a fling;
			// only the feedback runs.
			if (longPressButton >= 0 && !outside && !swallow) {
				// Put the cursor at the press point before pressing.
				if (!hoveredAt(downX, downY)) hover(downX, downY);
				heldButton = longPressButton;
				input.button(heldButton, true);
				dragging = true;
				startEdge();
			}
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			showRipple(downX, downY, Ui.AC2);
			dots.tint(primaryId, Ui.AC2);
			if (hints != null) hints.accept("long");
		}
	};

	// Moves the remote cursor under a resting finger after a short delay,
	// unless the view is zoomed.
	private boolean swallow;   // this stroke only stops a fling the previous one started
	private final Runnable hoverTask = () -> {
		if (primaryId < 0 || twoFinger || moved || outside || relative) return;
		if (zoomed()) return;
		hover(tapX(downX, downY), tapY(downX, downY));
	};

	// The decaying scroll that follows a fast release of a one-finger scroll.
	private float flingV;
	private long flingAt;
	private final Choreographer.FrameCallback flingFrame = this::onFlingFrame;

	// While the finger is held at the edge of a zoomed screen there is nothing
	// under it to produce motion events: panning has to be driven by time.
	private boolean edgeQueued;
	private long edgeAt;
	private final Choreographer.FrameCallback edgeFrame = this::onEdgeFrame;

	TouchMouse(Context context, ScreenView screenView, Input remote) {
		super(context);
		screen = screenView;
		input = remote;
		density = context.getResources().getDisplayMetrics().density;
		// Movement below this distance counts as a still finger.
		slop = Ui.dpf(context, 8);
		doubleTapDist = Ui.dpf(context, 32);
		// Never shorter than 600 ms, even if the system timeout is.
		longPressMs = Math.max(600, ViewConfiguration.getLongPressTimeout());
		dots = new TouchDots(this);
		ripple.setStyle(Paint.Style.STROKE);
		ripple.setStrokeWidth(Ui.dpf(context, 2));
	}

	/** Ends any gesture in progress and releases whatever it holds. */
	void cancel() {
		handler.removeCallbacks(longPress);
		handler.removeCallbacks(hoverTask);
		stopFling();
		stopEdge();
		dropContact();
		panning = false;
		held = false;
		// Release before heldButton is reset to 0.
		if (dragging) input.button(heldButton, false);
		dragging = false;
		heldButton = 0;
		scrolling = false;
		primaryId = -1;
		twoFinger = false;
		dots.reset();
		rippleAt = 0;
		if (tracker != null) { tracker.recycle(); tracker = null; }
	}

	int dotsShown() {
		return dots.shown();
	}

	/**
	 * Queued frame and handler callbacks are removed so none runs on a detached view.
	 */
	@Override protected void onDetachedFromWindow() {
		stopFling();
		stopEdge();
		handler.removeCallbacks(contactDownTask);
		handler.removeCallbacks(holdTask);
		handler.removeCallbacks(longPress);
		if (contactFrameQueued) {
			contactFrameQueued = false;
			Choreographer.getInstance().removeFrameCallback(contactFrame);
		}
		super.onDetachedFromWindow();
	}

	private long rippleAt;
	private float rippleX, rippleY;

	/** Shows a fading ring at a click point while feedback is on. */
	private void showRipple(float x, float y, int c) {
		if (!feedbackEnabled) return;
		rippleX = x;
		rippleY = y;
		rippleColor = c;
		rippleAt = System.currentTimeMillis();
		invalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		// Nothing is drawn while feedback is off.
		if (!feedbackEnabled) return;
		dots.draw(canvas);
		long age = System.currentTimeMillis() - rippleAt;
		// The ring lasts 320 ms, growing from 10 to 28 dp while fading from 0.8 opacity to none;
		// redraws continue until then.
		if (age < 320) {
			float k = age / 320f;
			ripple.setColor(Ui.alpha(rippleColor, 0.8f * (1 - k)));
			canvas.drawCircle(rippleX, rippleY, Ui.dpf(getContext(), 10 + 18 * k), ripple);
			postInvalidateOnAnimation();
		}
	}

	@Override public boolean onTouchEvent(MotionEvent ev) {
		// Events from a hardware mouse go to HardMouse.
		if (hardMouse != null && HardMouse.isMouse(ev)) return hardMouse.onTouch(ev);
		if (feedbackEnabled) trackDots(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onDown(ev);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the second finger starts two-finger mode; a third is ignored.
				if (ev.getPointerCount() == 2) startTwo(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				// Keep the active mode instead of switching on pointer count:
				// a third finger must not cancel it.
				if (twoFinger && ev.getPointerCount() >= 2) moveTwo(ev);
				else if (!twoFinger) moveOne(ev);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Only the lift that leaves one of two fingers ends the two-finger gesture.
				if (twoFinger && ev.getPointerCount() == 2) endTwo();
				break;
			case MotionEvent.ACTION_UP:
				// Lifting the last finger of a two-finger gesture clicks nothing.
				if (twoFinger) twoFinger = false;
				else onUp(ev);
				// The stroke is over: a finger landing now starts a new gesture.
				primaryId = -1;
				break;
			case MotionEvent.ACTION_CANCEL:
				cancel();
				break;
		}
		// This view owns the touches it received; false only starves its own later events.
		return true;
	}

	// Hover and generic motion go to a hardware mouse first.
	@Override public boolean onHoverEvent(MotionEvent ev) {
		return (hardMouse != null && hardMouse.onHover(ev)) || super.onHoverEvent(ev);
	}

	@Override public boolean onGenericMotionEvent(MotionEvent ev) {
		return (hardMouse != null && hardMouse.onGeneric(ev)) || super.onGenericMotionEvent(ev);
	}

	@Override public PointerIcon onResolvePointerIcon(MotionEvent ev, int pointerIndex) {
		PointerIcon icon = hardMouse == null ? null : hardMouse.pointerIcon(ev, pointerIndex);
		return icon != null ? icon : super.onResolvePointerIcon(ev, pointerIndex);
	}

	private void onDown(MotionEvent ev) {
		// The finger that stops a fling stops it and does nothing else.
		swallow = flingV != 0;
		stopFling();
		primaryId = ev.getPointerId(0);
		downX = lastX = ev.getX();
		downY = lastY = ev.getY();
		downAt = ev.getEventTime();
		outside = !screen.contentRect().contains(downX, downY);
		moved = longFired = dragging = scrolling = twoFinger = hoverSent = false;
		wheelAccX = wheelAccY = 0;
		relative = screen.cursorHidden();
		input.dropFraction();
		// Native touch is never used while a long-press button is set or when the stroke only
		// stops a fling.
		nativeGesture = !swallow && longPressButton < 0 && nativeNow();
		if (nativeGesture) { nativeDown(ev); return; }

		if (tracker != null) tracker.recycle();
		tracker = VelocityTracker.obtain();
		tracker.addMovement(ev);
		if (!outside && !relative) {
			// The event time and postAtTime share the uptime clock, so the timeout counts from the
			// touch, not from when it was handled.
			handler.postAtTime(longPress, downAt + longPressMs);
			if (!swallow) handler.postDelayed(hoverTask, HOVER_DELAY_MS);
		}
	}

	private boolean doubleTapOf(float x, float y) {
		// LastTapAt of 0 means no tap yet. A second tap counts when it lands within 400 ms and 32
		// dp of the first.
		return lastTapAt > 0 && downAt - lastTapAt < DOUBLE_TAP_MS
				&& Math.hypot(x - lastTapX, y - lastTapY) < doubleTapDist;
	}

	private float tapX(float x, float y) {
		return doubleTapOf(x, y) ? lastTapX : x;
	}

	private float tapY(float x, float y) {
		return doubleTapOf(x, y) ? lastTapY : y;
	}

	private void hover(float x, float y) {
		float fx = screen.toRemoteX(x), fy = screen.toRemoteY(y);
		input.move(fx, fy);
		hoverSent = true;
		// Positions are rounded to 1/65535 steps so a later press at the same point finds the
		// cursor already there and sends no extra move.
		hoverX = Math.round(fx * 65535f);
		hoverY = Math.round(fy * 65535f);
	}

	private int hoverX, hoverY;

	/** Has the remote cursor already been placed here? */
	private boolean hoveredAt(float x, float y) {
		return hoverSent && hoverX == Math.round(screen.toRemoteX(x) * 65535f)
				&& hoverY == Math.round(screen.toRemoteY(y) * 65535f);
	}

	private void moveOne(MotionEvent ev) {
		if (nativeGesture) { nativeMove(ev); return; }
		int p = ev.findPointerIndex(primaryId);
		if (p < 0) return;
		if (tracker != null) tracker.addMovement(ev);
		float x = ev.getX(p), y = ev.getY(p);

		if (!moved && Math.hypot(x - downX, y - downY) < slop) return;
		boolean firstMove = !moved;
		moved = true;
		handler.removeCallbacks(longPress);
		handler.removeCallbacks(hoverTask);

		if (firstMove) {
			// With no long-press button, moving after a long press starts a left-button drag.
			if (longFired && !outside && !swallow) {
				// Put the cursor at the press point before the drag begins.
				if (!hoveredAt(downX, downY)) hover(downX, downY);
				// Press the left button unless the long press already pressed one.
				if (!dragging) {
					heldButton = 0;
					input.button(0, true);
					dragging = true;
					startEdge();
				}
			} else if (!relative && !outside && !zoomed()) {
				if (!hoveredAt(downX, downY)) hover(downX, downY);
				// One finger on an unzoomed screen scrolls, locked to its dominant axis.
				scrolling = true;
				// Horizontal only when the x travel exceeds 1.5 times the y travel; e.g. 12 px
				// across and 9 px down is vertical.
				axisHorizontal = Math.abs(x - downX) > Math.abs(y - downY) * 1.5f;
				onAxis = offAxis = 0;
			}
		}

		float dx = x - lastX, dy = y - lastY;
		lastX = x;
		lastY = y;

		if (dragging) input.moveSoon(screen.toRemoteX(x), screen.toRemoteY(y));
		else if (relative) {
			// Remote is relative: each finger pixel nudges by the configured look speed.
			float k = Input.lookPerPixel(getContext());
			input.moveBySoon(dx * k, dy * k);
		} else if (scrolling) scrollLocked(dx, dy);
		else if (zoomed()) screen.panBy(dx, dy);
	}

	/**
	 * Once a stroke has committed to a direction it stays there: the wobble of
	 * a thumb dragging sideways belongs to the scroll, not to a jump into the
	 * other axis. Only a clearly decided migration - far enough off the old axis
	 * to be travel, and dominant over it - re-picks.
	 */
	private void scrollLocked(float dx, float dy) {
		float along = axisHorizontal ? dx : dy;
		float across = axisHorizontal ? dy : dx;
		onAxis += Math.abs(along);
		offAxis += Math.abs(across);
		// Off-axis travel must pass 40 dp and also be more than twice the on-axis travel since the
		// last pick.
		if (offAxis > Ui.dpf(getContext(), 40) && offAxis > onAxis * 2) {
			axisHorizontal = !axisHorizontal;
			onAxis = offAxis = 0;
			// Remainders measured on the old axis are discarded.
			wheelAccX = wheelAccY = 0;
			// Replay this step on the newly chosen axis.
			along = across;
		}
		if (axisHorizontal) scroll(along, 0);
		else scroll(0, along);
	}

	private void startEdge() {
		if (edgeQueued) return;
		edgeQueued = true;
		edgeAt = SystemClock.uptimeMillis();
		Choreographer.getInstance().postFrameCallback(edgeFrame);
	}

	private void stopEdge() {
		if (!edgeQueued) return;
		edgeQueued = false;
		Choreographer.getInstance().removeFrameCallback(edgeFrame);
	}

	private void onEdgeFrame(long frameTimeNanos) {
		edgeQueued = false;
		// A held native contact is edge-panned too; a still finger sends no moves.
		boolean heldSample = nativeGesture && held && contact;
		if ((!dragging && !heldSample) || primaryId < 0) return;
		long now = SystemClock.uptimeMillis();
		// Dt is capped at 50 ms so a late frame cannot jump the pan.
		float dt = Math.min(0.05f, (now - edgeAt) / 1000f);
		edgeAt = now;

		if (zoomed()) {
			// Full speed is 600 dp per second, at most 30 dp in one 50 ms frame; a finger 10 dp
			// inside a 40 dp margin pans at 30/40 = 0.75 of it.
			float margin = Ui.dpf(getContext(), 40), speed = Ui.dpf(getContext(), 600) * dt;
			// The bottom edge is the visible bottom when that lies above the view's height.
			float right = getWidth(), bottom = Math.min(getHeight(), screen.visibleBottom());
			float dx = 0, dy = 0;
			// The deeper into the margin, the faster the pan.
			if (lastX < margin) dx = (margin - lastX) / margin * speed;
			else if (lastX > right - margin) dx = -(lastX - (right - margin)) / margin * speed;
			if (lastY < margin) dy = (margin - lastY) / margin * speed;
			else if (lastY > bottom - margin) dy = -(lastY - (bottom - margin)) / margin * speed;
			if (dx != 0 || dy != 0) {
				float panX = screen.panX(), panY = screen.panY();
				// The finger can lie outside the view, making the depth exceed the margin; the
				// clamp caps the step at speed.
				screen.panBy(Math.max(-speed, Math.min(speed, dx)), Math.max(-speed, Math.min(speed, dy)));
				// Move the pointer only when the view actually panned.
				if (screen.panX() != panX || screen.panY() != panY) {
					if (heldSample) contactAt(lastX, lastY, contactPressure);
					else input.moveSoon(screen.toRemoteX(lastX), screen.toRemoteY(lastY));
				}
			}
		}
		// Re-posts every frame; the loop ends only at the early return above, once no drag or held
		// contact remains.
		startEdge();
	}

	private void scroll(float fingerDx, float fingerDy) {
		// Finger pixels -> remote pixels -> wheel units (120 per notch).
		ViewSession s = screen.session();
		RectF r = screen.contentRect();
		float remotePerY = (s == null ? 1080f : s.screenHeight()) / Math.max(1, r.height());
		float remotePerX = (s == null ? 1920f : s.screenWidth()) / Math.max(1, r.width());
		ViewSession.Display display = s == null ? null : s.display();
		// Without a display scale, 125 is used. E.g. a 10 px finger step on a 540 px high content
		// rect of a 1080 px screen is 20 remote px, or 20 / 125 * 120 = 19.2 wheel units, so about
		// 63 px of finger travel make one notch.
		float scale = (display != null && display.scale > 0 ? display.scale : 125) * 100f / 100f;
		wheelAccY += fingerDy * remotePerY / scale * 120f;
		// The sign is flipped: a finger moving right gives a negative horizontal wheel.
		wheelAccX += -fingerDx * remotePerX / scale * 120f;
		// The cast truncates toward zero, so negative totals also keep their remainder; e.g. -250
		// sends -240 and keeps -10.
		int wy = (int) (wheelAccY / 120f) * 120;
		int wx = (int) (wheelAccX / 120f) * 120;
		// Only whole notches are sent; the remainder carries over.
		if (wy != 0) {
			input.wheel(wy);
			wheelAccY -= wy;
		}
		if (wx != 0) {
			input.hwheel(wx);
			wheelAccX -= wx;
		}
	}

	// The release velocity drives an exponentially decaying scroll.
	private void startFling(float remoteUnitsPerSecond) {
		float limit = Ui.dpf(getContext(), 6000);
		// The fling speed is capped at 6000 dp per second either way.
		flingV = Math.max(-limit, Math.min(limit, remoteUnitsPerSecond));
		flingAt = SystemClock.uptimeMillis();
		Choreographer.getInstance().postFrameCallback(flingFrame);
	}

	private void stopFling() {
		if (flingV == 0) return;
		flingV = 0;
		Choreographer.getInstance().removeFrameCallback(flingFrame);
	}

	private void onFlingFrame(long frameTimeNanos) {
		if (flingV == 0) return;
		long now = SystemClock.uptimeMillis();
		float dt = Math.min(0.05f, (now - flingAt) / 1000f);
		flingAt = now;

		float travel = flingV;
		// The fling continues on the axis the scroll was locked to.
		if (axisHorizontal) scroll(travel * dt, 0);
		else scroll(0, travel * dt);

		// Decays with a 0.33 s time constant, independent of the refresh rate.
		flingV *= (float) Math.exp(-dt / 0.33f);
		// Below 60 dp per second the fling ends.
		if (Math.abs(flingV) < Ui.dpf(getContext(), 60)) { flingV = 0; return; }
		Choreographer.getInstance().postFrameCallback(flingFrame);
	}

	/** Whether a fling is still scrolling. */
	boolean flinging() {
		return flingV != 0;
	}

	private void onUp(MotionEvent ev) {
		// A stroke that began as native touch ends as one.
		if (nativeGesture) { nativeUp(ev); return; }
		handler.removeCallbacks(longPress);
		handler.removeCallbacks(hoverTask);
		stopEdge();
		float vel = 0;
		float x = ev.getX(), y = ev.getY();
		if (tracker != null) {
			tracker.addMovement(ev);
			tracker.computeCurrentVelocity(1000);
			// Only the velocity along the locked axis is kept.
			vel = axisHorizontal ? tracker.getXVelocity() : tracker.getYVelocity();
			tracker.recycle();
			tracker = null;
		}

		if (dragging) {
			input.move(screen.toRemoteX(x), screen.toRemoteY(y));
			input.button(heldButton, false);
			dragging = false;
			return;
		}
		// Send any pending relative motion before the fling or click.
		if (relative) {
			input.flush();
		}
		if (scrolling) {
			scrolling = false;
			// A fling needs a release faster than 900 dp per second.
			if (Math.abs(vel) > Ui.dpf(getContext(), 900)) startFling(vel);
			return;
		}
		if (moved || outside || swallow) return;

		if (longFired) {
			// A long press without a drag right-clicks at the press point.
			if (hoveredAt(downX, downY)) input.clickHere(1);
			else input.click(screen.toRemoteX(downX), screen.toRemoteY(downY), 1, 1);
		} else {
			long eventTime = ev.getEventTime();
			// A press held past the long-press time that did not fire one, as in relative mode,
			// clicks nothing.
			if (eventTime - downAt > longPressMs) return;
			// Click where the cursor already is when it was placed there; otherwise
			// move and click at the tap (snapped to the previous tap for a double tap).
			if (relative) {
				input.clickHere(0);
			} else {
				float tapX = tapX(x, y), tapY = tapY(x, y);
				if (hoveredAt(tapX, tapY)) input.clickHere(0);
				else input.click(screen.toRemoteX(tapX), screen.toRemoteY(tapY), 0, 1);
				// The snapped point becomes the last tap, so a triple tap keeps landing on the
				// first one.
				x = tapX;
				y = tapY;
			}
			lastTapX = x;
			lastTapY = y;
			// Compared with the next stroke's down time; both are event times.
			lastTapAt = eventTime;
			showRipple(x, y, Ui.AC);
		}
	}

	/** Starts a native touch contact, sent after a short settle delay. */
	private void nativeDown(MotionEvent ev) {
		if (tracker != null) { tracker.recycle(); tracker = null; }
		dropContact();
		panning = held = false;
		if (outside) return;
		// -1 marks no session.
		ViewSession s = screen.session();
		contactLink = s == null ? -1 : s.linkSerial;
		contactNx = screen.toRemoteX(downX);
		contactNy = screen.toRemoteY(downY);
		contactDownNx = contactNx;
		contactDownNy = contactNy;
		contactPressure = TabletTouch.pressureOf(ev, 0);
		contactPending = true;
		// The down frame uses the touch-down point even if the finger moved during the delay;
		// those moves are sent after it.
		handler.postDelayed(contactDownTask, CONTACT_DELAY_MS);
		// While zoomed, a moving finger pans unless it was held still first.
		if (zoomed()) handler.postAtTime(holdTask, downAt + longPressMs);
	}

	/**
	 * Removed first because nativeUp also calls this directly.
	 */
	private void sendContactDown() {
		handler.removeCallbacks(contactDownTask);
		if (!contactPending) return;
		contactPending = false;
		// If the link went away during the delay, nothing is sent for this stroke.
		if (!contactAlive()) {
			contactDirty = false;
			return;
		}
		contact = true;
		contactFrames++;
		input.touchFrame(Input.touchEvent(true, true, false, 0, contactPressure,
				contactDownNx, contactDownNy), 1);
		screen.touchSuppressCursor();
		// Moves made during the settle delay go out on the next frame.
		if (contactDirty) queueContactFrame();
	}

	private void queueContactFrame() {
		if (contactFrameQueued) return;
		contactFrameQueued = true;
		Choreographer.getInstance().postFrameCallback(contactFrame);
	}

	private void contactAt(float localX, float localY, int pressure) {
		// Before the down frame is sent, moves are only recorded, not queued.
		if (!contact && !contactPending) return;
		float nx = screen.toRemoteX(localX), ny = screen.toRemoteY(localY);
		// Ignore changes below one wire unit.
		if (Math.round(nx * 65535f) == Math.round(contactNx * 65535f)
				&& Math.round(ny * 65535f) == Math.round(contactNy * 65535f))
			return;
		contactNx = nx;
		contactNy = ny;
		contactPressure = pressure;
		contactDirty = true;
		if (contact) queueContactFrame();
	}

	private void flushContact() {
		if (!contact || !contactDirty) return;
		contactDirty = false;
		if (!contactAlive()) {
			loseContact();
			return;
		}
		contactFrames++;
		input.touchFrame(Input.touchEvent(true, true, false, 0, contactPressure, contactNx, contactNy),
				1);
	}

	private void loseContact() {
		contact = contactDirty = false;
		input.touchLost();
	}

	private void dropContact() {
		handler.removeCallbacks(contactDownTask);
		handler.removeCallbacks(holdTask);
		contactPending = contactDirty = false;
		if (contactFrameQueued) {
			contactFrameQueued = false;
			Choreographer.getInstance().removeFrameCallback(contactFrame);
		}
		if (!contact) return;
		// A lost link gets no lift frame; the contact is just marked lost.
		if (!contactAlive()) {
			loseContact();
			return;
		}
		contact = false;
		contactFrames++;
		input.touchFrame(Input.touchEvent(false, true, true, 0, 0, contactNx, contactNy),
				0);
	}

	private void nativeMove(MotionEvent ev) {
		int p = ev.findPointerIndex(primaryId);
		if (p < 0) return;
		float x = ev.getX(p), y = ev.getY(p);

		if (!moved && Math.hypot(x - downX, y - downY) >= slop) {
			moved = true;
			handler.removeCallbacks(holdTask);
			// After the drop, contact is false, so contactAt ignores this stroke and only panning
			// applies.
			if (zoomed() && !held) {
				// A zoomed finger that moves before the hold pans the view instead.
				dropContact();
				panning = true;
			}
			else if (held) startEdge();
		}

		float dx = x - lastX, dy = y - lastY;
		lastX = x;
		lastY = y;
		if (panning) screen.panBy(dx, dy);
		else contactAt(x, y, TabletTouch.pressureOf(ev, p));
	}

	private void nativeUp(MotionEvent ev) {
		handler.removeCallbacks(holdTask);
		stopEdge();
		// A finger lifted within the settle delay still sends its contact.
		if (contactPending) sendContactDown();
		if (!contact) return;
		contactDirty = false;
		if (!contactAlive()) { loseContact(); return; }
		// The lift frame carries the final position.
		if (ev.getPointerId(0) == primaryId) {
			contactNx = screen.toRemoteX(ev.getX());
			contactNy = screen.toRemoteY(ev.getY());
		}
		contact = false;
		contactFrames++;
		input.touchFrame(Input.touchEvent(false, true, false, 0, 0, contactNx, contactNy),
				0);
	}

	private void startTwo(MotionEvent ev) {
		handler.removeCallbacks(longPress);
		handler.removeCallbacks(hoverTask);
		stopEdge();
		dropContact();
		panning = false;
		held = false;
		// A second finger releases any drag in progress.
		if (dragging) { input.button(heldButton, false); dragging = false; }
		scrolling = false;
		twoFinger = true;
		gesture = 0;
		twoMoved = false;
		twoDownAt = System.currentTimeMillis();
		startSpan = span(ev);
		startZoom = screen.zoom();
		startCx = lastCx = (ev.getX(0) + ev.getX(1)) / 2;
		startCy = lastCy = (ev.getY(0) + ev.getY(1)) / 2;
		wheelAccX = wheelAccY = 0;
	}

	private static float span(MotionEvent ev) {
		return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
	}

	// 0 undecided / 1 scroll / 2 pinch
	private int gesture;

	private void moveTwo(MotionEvent ev) {
		float cx = (ev.getX(0) + ev.getX(1)) / 2, cy = (ev.getY(0) + ev.getY(1)) / 2;
		float span = span(ev);

		if (gesture == 0) {
			gesture = decideTwo(Math.abs(span - startSpan),
					(float) Math.hypot(cx - startCx, cy - startCy), slop);
			if (gesture != 0) twoMoved = true;
			// The zoom is measured from the span at the moment of decision, so the slop already
			// travelled does not jump the zoom; e.g. decided at 220 px from a start of 200 px, the
			// zoom stays put until the span leaves 220 px.
			if (gesture == 2) { startSpan = span; startZoom = screen.zoom(); }
			else if (gesture == 1 && !outsideAt(startCx, startCy) && !screen.cursorHidden()) {
				// Put the cursor under the fingers so the scroll reaches what they are on.
				input.move(screen.toRemoteX(startCx), screen.toRemoteY(startCy));
			}
		}

		if (gesture == 1) scroll(cx - lastCx, cy - lastCy);
		else if (gesture == 2) {
			// Max(1, ...) keeps a zero start span from dividing by zero when both fingers
			// coincide.
			screen.zoomTo(startZoom * span / Math.max(1, startSpan), cx, cy);
			// Moving the centroid while pinching pans the view.
			screen.panBy(cx - lastCx, cy - lastCy);
		}
		lastCx = cx;
		lastCy = cy;
	}

	private boolean outsideAt(float x, float y) {
		return !screen.contentRect().contains(x, y);
	}

	private void endTwo() {
		// A quick two-finger tap that never moved is a right-click.
		if (!twoMoved && System.currentTimeMillis() - twoDownAt < 520) {
			// With the cursor hidden, right-click where the cursor is.
			if (screen.cursorHidden()) input.clickHere(1);
			else input.click(screen.toRemoteX(startCx), screen.toRemoteY(startCy), 1, 1);
			showRipple(startCx, startCy, Ui.AC2);
		}
		// A pinch that ends barely above 1x snaps back to fit.
		if (gesture == 2 && screen.zoom() > 1f && screen.zoom() < 1.08f) {
			screen.resetZoom();
		}
		primaryId = -1;
	}

	/**
	 * Both motions are read at once and neither may swallow the other: a pinch
	 * with its fingers nudged sideways is still a pinch, and two fingers moving
	 * together with no scale change is still a scroll.
	 */
	static int decideTwo(float span, float move, float slopPx) {
		// With slop 8 px, a pinch needs span above 16 px and 1.2 times the move, and a scroll
		// needs move above 12 px and 1.2 times the span; e.g. span 20 and move 18 meet neither and
		// stay undecided.
		if (span > slopPx * 2 && span > move * 1.2f) return 2;
		if (move > slopPx * 1.5f && move > span * 1.2f) return 1;
		// Past five times the slop, the larger motion wins.
		if (span > slopPx * 5 || move > slopPx * 5) return span > move ? 2 : 1;
		return 0;
	}
}
