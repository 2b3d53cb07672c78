package com.selraren.gtwall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The start command's driver (stubs/start), not a test: runs the app's launcher activity as Android starts it from
 * the manifest, then does the user's and the host's part from commands read from the file named by -Ddriver.script
 * or from standard input, printing what it did. Commands: shot NAME, dump, tap TEXT, hold TEXT, type TEXT|@FILE,
 * field HINT TEXT, touch X Y [mouse], swipe X1 Y1 X2 Y2 [MS] [mouse], key NAME, back, wait SECONDS, pick FILE,
 * clip TEXT, scan TEXT, mic FILE, js NAME ARGS..., grant PERMISSION|install. After each command it prints the intents that the
 * app started for another app (an installer, the system settings, a share, a camera or file picker).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = Driver.Mic.class)
public class Driver {

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /** The permission request last answered, so that `grant` answers each request once. */
    private Object answered;
    /** The field last tapped or filled: typing goes there when the window reports no focused field. */
    private EditText lastField;

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(main, launch).setup();
        activity = controller.get();
        activity.onWindowFocusChanged(true);
        say("started " + main.getSimpleName());
        String script = System.getProperty("driver.script", "");
        BufferedReader in = new BufferedReader(script.isEmpty() ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
                : Files.newBufferedReader(new File(script).toPath(), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            say("> " + line);
            try { run(line); } catch (Exception | AssertionError e) { say("! " + e); }
            settle();
            started();
        }
    }

    private void run(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+");
        switch (w[0]) {
            case "shot": shot(arg); break;
            case "dump": dump(root(), 0); break;
            case "tap": click(find(arg), false); break;
            case "hold": click(find(arg), true); break;
            case "type": type(arg.startsWith("@") ? new String(Files.readAllBytes(new File(arg.substring(1)).toPath()), StandardCharsets.UTF_8) : arg); break;
            case "field": field(a[0], arg.substring(a[0].length()).trim()); break;
            case "touch": gesture(f(a[0]), f(a[1]), f(a[0]), f(a[1]), 60, a.length > 2 && "mouse".equals(a[2])); break;
            case "swipe": gesture(f(a[0]), f(a[1]), f(a[2]), f(a[3]), a.length > 4 && a[4].matches("\\d+") ? Integer.parseInt(a[4]) : 300,
                    "mouse".equals(a[a.length - 1])); break;
            case "key": key(KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase())); break;
            case "back": key(KeyEvent.KEYCODE_BACK); break;
            case "wait": pass((long) (Double.parseDouble(arg) * 1000)); break;
            case "pick": pick(new File(arg)); break;
            case "clip": clip(arg); break;
            case "scan": scan(arg); break;
            case "mic": Mic.sound = Files.readAllBytes(new File(arg).toPath()); say("the microphone records " + arg); break;
            case "js": js(a); break;
            case "grant": grant(arg); break;
            default: say("? unknown command " + w[0]);
        }
    }

    private static void say(String s) { System.out.println(s); System.out.flush(); }

    private static float f(String s) { return Float.parseFloat(s); }

    /** The sheet or dialog shown over the activity, if any: commands act on the top window. */
    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View root() {
        Dialog d = dialog();
        return (d != null ? d.getWindow() : activity.getWindow()).getDecorView();
    }

    /** Runs what is due on the main looper, then a little real time for the app's threads. */
    private void settle() { pass(150); }

    /** Real time passes in steps while the main looper runs and its clock follows. */
    private void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            long step = Math.min(20, Math.max(1, end - System.currentTimeMillis()));
            try { Thread.sleep(step); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        } while (System.currentTimeMillis() < end);
    }

    private void shot(String name) throws Exception {
        View v = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        v.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            // the top window over a dim, placed by its gravity as the window manager would
            View top = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            int g = d.getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK;
            canvas.translate((bmp.getWidth() - top.getWidth()) / 2f, g == Gravity.BOTTOM ? bmp.getHeight() - top.getHeight()
                    : g == Gravity.TOP ? 0 : (bmp.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File out = new File("target/run/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
        say("shot " + out.getPath() + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    private static boolean shown(View v) {
        return v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(new Rect());
    }

    private static String label(View v) {
        String s = "";
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) s = t.toString();
            else if (v instanceof EditText && ((EditText) v).getHint() != null) s = "[" + ((EditText) v).getHint() + "]";
        }
        CharSequence d = v.getContentDescription();
        if (d != null && d.length() > 0 && !d.toString().equals(s)) s = s.isEmpty() ? "{" + d + "}" : s + " {" + d + "}";
        return s;
    }

    private void dump(View v, int depth) {
        if (!shown(v)) return;
        String s = label(v);
        if (!s.isEmpty()) {
            Rect r = new Rect();
            v.getGlobalVisibleRect(r);
            say("  " + s.replace('\n', ' ') + "  " + r.toShortString() + (v.isClickable() ? " *" : ""));
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth + 1);
    }

    /** The shown view whose text or description is TEXT; failing that, the first one that contains it. */
    private View find(String text) {
        List<View> exact = new ArrayList<>(), part = new ArrayList<>();
        collect(root(), text, exact, part);
        if (!exact.isEmpty()) return exact.get(exact.size() - 1);
        if (!part.isEmpty()) return part.get(part.size() - 1);
        throw new AssertionError("no shown view with text " + text);
    }

    private static void collect(View v, String text, List<View> exact, List<View> part) {
        if (!shown(v)) return;
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null, d = v.getContentDescription();
        if ((t != null && text.equals(t.toString())) || (d != null && text.equals(d.toString()))) exact.add(v);
        else if ((t != null && t.toString().contains(text)) || (d != null && d.toString().contains(text))) part.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, exact, part);
    }

    /** Clicks the view, or its nearest clickable ancestor, as a finger would: down and up at its centre. */
    private void click(View v, boolean longPress) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        View root = root();
        float x = r.exactCenterX() / root.getWidth(), y = r.exactCenterY() / root.getHeight();
        View target = v;
        while (target != null && !(longPress ? target.isLongClickable() : target.isClickable()) && target.getParent() instanceof View) target = (View) target.getParent();
        if (v instanceof EditText) { lastField = (EditText) v; v.requestFocus(); }
        if (target != null && !longPress && target.isClickable() && !target.hasOnClickListeners()) { gesture(x, y, x, y, 60, false); return; }
        if (target == null || !(longPress ? target.performLongClick() : target.performClick())) gesture(x, y, x, y, longPress ? 700 : 60, false);
        say((longPress ? "held " : "tapped ") + label(v));
    }

    private void type(String text) {
        Dialog d = dialog();
        View f = d != null ? d.getCurrentFocus() : activity.getCurrentFocus();
        if (!(f instanceof EditText)) f = lastField;
        if (f == null) throw new AssertionError("no focused field");
        ((EditText) f).getText().append(text);
        say("typed into " + label(f));
    }

    private void field(String hint, String text) {
        List<View> all = new ArrayList<>();
        collectFields(root(), all);
        for (View v : all) {
            EditText e = (EditText) v;
            CharSequence h = e.getHint(), d = e.getContentDescription();
            if ((h != null && h.toString().contains(hint)) || (d != null && d.toString().contains(hint))) {
                e.requestFocus();
                lastField = e;
                e.setText(text);
                e.setSelection(e.getText().length());
                say("field " + hint + " = " + text);
                return;
            }
        }
        throw new AssertionError("no field " + hint);
    }

    private static void collectFields(View v, List<View> out) {
        if (!shown(v)) return;
        if (v instanceof EditText) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectFields(((ViewGroup) v).getChildAt(i), out);
    }

    /** Down, moves and up from (x1,y1) to (x2,y2), fractions of the window, over ms milliseconds. */
    private void gesture(float x1, float y1, float x2, float y2, int ms, boolean mouse) {
        View root = root();
        float w = root.getWidth(), h = root.getHeight();
        long down = SystemClock.uptimeMillis();
        int steps = Math.max(1, ms / 16);
        send(down, down, MotionEvent.ACTION_DOWN, x1 * w, y1 * h, mouse);
        for (int i = 1; i <= steps; i++) {
            pass(Math.max(0, down + (long) ms * i / steps - SystemClock.uptimeMillis()));   // MS on the app's clock, which a frame may move on
            float t = i / (float) steps;
            send(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, (x1 + (x2 - x1) * t) * w, (y1 + (y2 - y1) * t) * h, mouse);
        }
        send(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2 * w, y2 * h, mouse);
        say("gesture " + x1 + "," + y1 + " -> " + x2 + "," + y2 + (mouse ? " (mouse)" : ""));
    }

    private void send(long down, long at, int action, float x, float y, boolean mouse) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = 0;
        p.toolType = mouse ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x; c.y = y; c.pressure = 1; c.size = 1;
        MotionEvent e = MotionEvent.obtain(down, at, action, 1, new MotionEvent.PointerProperties[] {p}, new MotionEvent.PointerCoords[] {c},
                0, mouse && action != MotionEvent.ACTION_UP ? MotionEvent.BUTTON_PRIMARY : 0, 1, 1, 0, 0,
                mouse ? InputDevice.SOURCE_MOUSE : InputDevice.SOURCE_TOUCHSCREEN, 0);
        Dialog d = dialog();
        if (d != null) d.dispatchTouchEvent(e); else activity.dispatchTouchEvent(e);
        e.recycle();
    }

    private void key(int code) {
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new AssertionError("unknown key");
        long t = SystemClock.uptimeMillis();
        Dialog d = dialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(t, t, action, code, 0);
            if (d != null) d.dispatchKeyEvent(e); else activity.dispatchKeyEvent(e);
        }
        say("key " + KeyEvent.keyCodeToString(code));
    }

    /** Answers the app's pending document or image request with FILE; a camera capture gets FILE written to its output. */
    private void pick(File file) throws Exception {
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.IntentForResult req = sa.getNextStartedActivityForResult();
        if (req == null) throw new AssertionError("no pending request");
        Uri output = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent data = new Intent().setData(Uri.fromFile(file.getAbsoluteFile()));
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(req.intent.getAction()) && output != null) {
            try (OutputStream o = activity.getContentResolver().openOutputStream(output)) { o.write(Files.readAllBytes(file.toPath())); }
            data = null;
        }
        sa.receiveResult(req.intent, Activity.RESULT_OK, data);
        say("picked " + file + " for " + req.intent.getAction());
    }

    /**
     * The system's part of a permission: grants a manifest permission as Android's dialog would and hands the app the
     * pending request's result (onRequestPermissionsResult); `install` turns on the install-unknown-apps setting as its
     * settings screen would, and the app is returned to (paused, stopped, restarted, resumed).
     */
    private void grant(String name) {
        if ("install".equals(name)) {
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            controller.pause().stop().restart().resume();
            say("granted installing unknown apps, back in the app");
            return;
        }
        shadowOf(activity.getApplication()).grantPermissions(name);
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        if (req == null || req == answered) { say("granted " + name + ", no request pending"); return; }
        answered = req;
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(req.requestedPermissions[i]);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        say("granted " + name + ", request " + req.requestCode + " answered " + java.util.Arrays.toString(results));
    }

    /** Prints each intent that the app started for another app since the last look, oldest first. */
    private void started() {
        List<Intent> seen = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) seen.add(0, i);
        for (Intent i : seen)
            if (i.getComponent() == null || !activity.getPackageName().equals(i.getComponent().getPackageName()))
                say("started for another app: " + describe(i));
    }

    private static String describe(Intent i) {
        Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri output = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        return i.getAction() + (i.getData() != null ? " " + i.getData() : "") + (i.getType() != null ? " type " + i.getType() : "")
                + " flags 0x" + Integer.toHexString(i.getFlags()) + (output != null ? " output " + output : "")
                + (inner != null ? " [" + describe(inner) + "]" : "");
    }

    /** Puts TEXT on the phone's clipboard, then gives the window its focus back as the user returning would. */
    private void clip(String text) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        say("clipboard set");
    }

    /** The camera's part: shows TEXT as a QR code to the scanner of the page shown, one luminance frame. */
    private void scan(String text) throws Exception {
        Object scanner = call(call(activity, "currentPage"), "scanner");
        com.google.zxing.common.BitMatrix qr = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 320, 240);
        byte[] luma = new byte[320 * 240];
        for (int y = 0; y < 240; y++) for (int x = 0; x < 320; x++) luma[y * 320 + x] = (byte) (qr.get(x, y) ? 0 : 255);
        Method m = scanner.getClass().getDeclaredMethod("frame", byte[].class, int.class, int.class);
        m.setAccessible(true);
        m.invoke(scanner, luma, 320, 240);
        say("scanned a QR code of " + text.length() + " characters");
    }

    /** The microphone's part: a recorder started after `mic FILE` writes FILE's bytes to its output file. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        static volatile byte[] sound;

        @Implementation
        @Override
        protected void start() {
            super.start();
            if (sound == null) return;
            try { Files.write(new File(getOutputPath()).toPath(), sound); } catch (IOException e) { throw new IllegalStateException(e); }
        }
    }

    /** The WebView script's part: calls the page's JS bridge method NAME with ARGS, as the page would. */
    private void js(String[] a) throws Exception {
        WebView web = findWeb(root());
        if (web == null) throw new AssertionError("no web view");
        Object bridge = shadowOf(web).getJavascriptInterface("GT");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(a[0]) || m.getParameterCount() != a.length - 1) continue;
            Object[] args = new Object[a.length - 1];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) args[i] = types[i] == int.class ? (Object) Integer.parseInt(a[i + 1]) : a[i + 1];
            say("js " + a[0] + " -> " + m.invoke(bridge, args));
            return;
        }
        throw new AssertionError("no bridge method " + a[0]);
    }

    private static WebView findWeb(View v) {
        if (v instanceof WebView && v.isShown()) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = findWeb(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    private static Object call(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(o);
            } catch (NoSuchMethodException ignored) {}
        }
        throw new NoSuchMethodException(name);
    }
}
