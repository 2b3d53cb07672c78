/*
 * Runs a scan-to-login screen: a Scanner camera preview fills the page, with top and bottom fades,
 * a centered framing square, a caption, an error line and a camera-permission button. onShow
 * starts scanning when camera permission is held and otherwise asks for it, and onPermission
 * carries on after the answer. Each scanned text is checked by codeFrom, and a valid code goes to
 * wall.loginApp on a background thread while busy turns away further codes. On failure the UI
 * thread restores the caption, shows the error and restarts the scanner. The mode field chooses
 * between the scan and email layers, and visible and busy decide when the camera may restart.
 */
package com.selraren.gtwall;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Scan-to-login page: reads the QR code shown by "Phone login" on the computer. */
final class LoginPage extends Page implements Scanner.Listener {
    /**
     * Dark background, used whenever Ui.light is false.
     */
    static final int BG = 0xFF111111;
    private static final int CAMERA_REQUEST = 11;
    private static final String HINT = "对准电脑上「手机登录」的二维码";

    /**
     * Framing square; its current side is kept in boxSide so onConfigChanged can resize it.
     */
    private FrameLayout box;

    /** Colors are picked when used, following the current theme. */
    static int bg() {
        return Ui.light ? Ui.BG : BG;
    }

    private static int text() {
        return Ui.light ? Ui.TX : 0xFFffffff;
    }

    private FrameLayout scanLayer;
    private FrameLayout emailLayer;
    private TextView segScan;
    private TextView segMail;
    private EmailLoginPage emailPage;
    /**
     * Holds one of the two constants below; setMode maps any other value to MODE_SCAN.
     */
    private String mode = MODE_SCAN;
    static final String MODE_SCAN = "scan";
    static final String MODE_MAIL = "mail";

    private TextureView preview;
    private Scanner scanner;
    private TextView status;
    private TextView error;
    private TextView grant;
    private ProgressBar spinner;

    /**
     * True between onShow and onHide; scanner restarts from setMode, onResume and a failed login
     * all require it.
     */
    private boolean visible;
    /**
     * True from accepting a code until the login result is handled on the UI thread; it turns away
     * further codes and stops onResume from restarting the camera.
     */
    private boolean busy;
    private int boxSide; // last square size applied - guards no-op re-layout on rotation

    LoginPage(MainActivity activity) {
        super(activity);
    }

    @Override
    View build() {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(bg());

        // QR scanner layer.
        scanLayer = new FrameLayout(activity);
        root.addView(scanLayer, new FrameLayout.LayoutParams(-1, -1));

        preview = new TextureView(activity);
        scanLayer.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        // Scanner draws into preview and reports back through onCode and onCameraError on this
        // page.
        scanner = new Scanner(activity, preview, this);

        // Blend the camera feed into the chrome on both ends.
        View topFe = new View(activity);
        topFe.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                Ui.light
                        ? new int[]{0xF2FFFFFF, 0x00ffffff}
                        : new int[]{0xF2000000, 0x00000000}));
        scanLayer.addView(topFe, new FrameLayout.LayoutParams(-1, Ui.dp(activity, 180)));
        View botFe = new View(activity);
        botFe.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                Ui.light
                        ? new int[]{0xFAFFFFFF, 0x00ffffff}
                        : new int[]{0xF7000000, 0x00000000}));
        FrameLayout.LayoutParams ff = new FrameLayout.LayoutParams(-1, Ui.dp(activity, 300));
        ff.gravity = Gravity.BOTTOM;
        scanLayer.addView(botFe, ff);

        // The framing square, sized from the screen.
        boxSide = boxSide();
        box = new FrameLayout(activity);
        box.setForeground(Ui.rounded(0, Ui.light ? 0xCC111111 : 0xCCFFFFFF,
                Ui.dpf(activity, 18), Ui.dp(activity, 2)));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(boxSide, boxSide);
        bp.gravity = Gravity.CENTER;
        scanLayer.addView(box, bp);

        spinner = new ProgressBar(activity);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xffffffff));
        spinner.setVisibility(View.GONE);
        int inset = Ui.dp(activity, 34);
        spinner.setPadding(inset, inset, inset, inset);
        // The spinner fills the square, inset 34 dp, and is shown while a login runs.
        box.addView(spinner, new FrameLayout.LayoutParams(-1, -1));

        // Caption + status, anchored at the bottom.
        LinearLayout bottom = Ui.column(activity);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        bottom.setPadding(Ui.dp(activity, 24), 0, Ui.dp(activity, 24), Ui.dp(activity, 34));

        status = Ui.text(activity, HINT, 15, text());
        status.setGravity(Gravity.CENTER);
        bottom.addView(status, Ui.lp(-2, -2));

        error = Ui.text(activity, "", 13, text());
        error.setGravity(Gravity.CENTER);
        error.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 8));
        LinearLayout.LayoutParams ep = Ui.lp(-2, -2);
        ep.topMargin = Ui.dp(activity, 10);
        bottom.addView(error, ep);
        // Hidden at first; showError with an empty message hides it again.
        error.setVisibility(View.GONE);

        grant = Ui.button(activity, "允许使用相机", true);
        grant.setOnClickListener(v -> askCamera());
        LinearLayout.LayoutParams gp = Ui.lp(-2, -2);
        gp.topMargin = Ui.dp(activity, 12);
        bottom.addView(grant, gp);
        // Stays hidden until onPermission reports a denial.
        grant.setVisibility(View.GONE);

        FrameLayout.LayoutParams bp2 = new FrameLayout.LayoutParams(-1, -2);
        bp2.gravity = Gravity.BOTTOM;
        scanLayer.addView(bottom, bp2);

        // Top bar.
        LinearLayout top = Ui.row(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 10), Ui.dp(activity, 12), 0);

        IconView back = new IconView(activity, "back");
        back.setColor(text());
        int ib = Ui.dp(activity, 10);
        back.setPadding(ib, ib, ib, ib);
        back.setContentDescription("返回");
        back.setBackground(Ui.ripple(
                Ui.rounded(0, 0, Ui.dpf(activity, 22), 0), Ui.dpf(activity, 22)));
        back.setOnClickListener(v -> {
            // When goBack returns false, the wall page is shown instead.
            if (!activity.goBack()) {
                activity.show(activity.wallPage());
            }
        });
        top.addView(back, Ui.lp(Ui.dp(activity, 44), Ui.dp(activity, 44)));

        TextView title = Ui.text(activity, "扫码登录", 17, text());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams tp = Ui.lp(0, -2, 1);
        tp.leftMargin = Ui.dp(activity, 6);
        top.addView(title, tp);

        FrameLayout.LayoutParams topp = new FrameLayout.LayoutParams(-1, -2);
        topp.gravity = Gravity.TOP;
        // Added to root rather than scanLayer, so the bar stays on screen when a mode switch hides
        // the scan layer.
        root.addView(top, topp);

        // visible is still false here, so this only sets layer visibility and does not start the
        // camera.
        setMode(MODE_SCAN);
        return root;
    }

    private TextView segmentCell(String label) {
        TextView cell = Ui.text(activity, label, 14, text());
        cell.setGravity(Gravity.CENTER);
        cell.setSingleLine(true);
        cell.setPadding(Ui.dp(activity, 6), Ui.dp(activity, 8),
                Ui.dp(activity, 6), Ui.dp(activity, 8));
        cell.setContentDescription(label);
        return cell;
    }

    private void paintSegments() {
        // Without segment cells there is nothing to paint.
        if (segScan == null) {
            return;
        }
        boolean scanOn = MODE_SCAN.equals(mode);
        paintSeg(segScan, scanOn);
        paintSeg(segMail, !scanOn);
    }

    private void paintSeg(TextView cell, boolean on) {
        // The selected cell gets dark text on an accent pill; the other cell keeps themed text and
        // no background.
        cell.setTextColor(on ? 0xFF06231F : (Ui.light ? Ui.TX2 : 0xFFE6EDF3));
        cell.setBackground(on
                ? Ui.rounded(Ui.AC, 0, Ui.dpf(activity, 16), 0)
                : null);
    }

    private void setMode(String next) {
        // Normalizes the input: anything but MODE_MAIL, null included, becomes scan mode.
        mode = MODE_MAIL.equals(next) ? MODE_MAIL : MODE_SCAN;
        boolean scan = MODE_SCAN.equals(mode);
        if (scanLayer != null) {
            scanLayer.setVisibility(scan ? View.VISIBLE : View.GONE);
        }
        if (emailLayer != null) {
            emailLayer.setVisibility(scan ? View.GONE : View.VISIBLE);
        }
        paintSegments();
        if (scan) {
            // Hide the email page before showing the scanner
            if (emailPage != null) {
                emailPage.onHide();
            }
            // The camera starts here only while the page is shown and permission is held.
            if (visible && hasCamera()) {
                scanner.start();
            }
        } else {
            // The camera is stopped before the email page is shown, so it does not keep running
            // behind the hidden layer.
            if (scanner != null) {
                scanner.stop();
            }
            if (emailPage != null) {
                emailPage.onShow();
            }
        }
    }

    private int boxSide() {
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        // Example: on a 1080×2340 px screen, min(round(777.6), round(1216.8)) gives 778 px.
        int side = Math.min(Math.round(m.widthPixels * 0.72f), Math.round(m.heightPixels * 0.52f));
        // Keep it usable on a very wide screen and unmissable on a phone.
        side = Math.max(Ui.dp(activity, 130), Math.min(side, Ui.dp(activity, 320)));
        return side;
    }

    @Override
    void onConfigChanged() {
        if (box == null) {
            return;
        }
        int side = boxSide();
        // An unchanged size skips the re-layout; onShow calls this on every entry.
        if (side == boxSide) {
            return;
        }
        boxSide = side;
        ViewGroup.LayoutParams lp = box.getLayoutParams();
        lp.width = side;
        lp.height = side;
        box.setLayoutParams(lp);
    }

    @Override
    void onShow() {
        visible = true;
        onConfigChanged();
        activity.setFullscreen(false);
        activity.getWindow().setStatusBarColor(bg());
        activity.getWindow().setNavigationBarColor(bg());
        activity.keepScreenOn(true);

        String err = wall.error();
        // wall.error() is used without a null check, so it must return a non-null string.
        if (!err.isEmpty()) {
            showError(err);
        }

        if (MODE_MAIL.equals(mode)) {
            if (emailPage != null) {
                emailPage.onShow();
            }
        } else if (hasCamera()) {
            scanner.start();
        } else {
            // Without permission this sends the request; onPermission then either starts the
            // scanner or shows the grant button.
            askCamera();
        }
        onWallChanged();
        wall.emailProbeSoon(true);
    }

    @Override
    void onWallChanged() {
        if (segMail != null) {
            segMail.setVisibility(View.VISIBLE);
        }
    }

    @Override
    void onHide() {
        visible = false;
        // The scanner is stopped whatever the mode; onPause does the same.
        scanner.stop();
        if (emailPage != null) {
            emailPage.onHide();
        }
    }

    @Override
    void onPause() {
        scanner.stop();
    }

    @Override
    void onResume() {
        // All four conditions must hold; while busy, a failed login restarts the camera itself.
        if (visible && MODE_SCAN.equals(mode) && hasCamera() && !busy) {
            scanner.start();
        }
    }

    private boolean hasCamera() {
        return activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void askCamera() {
        // Also the grant button's handler, so if permission was given elsewhere in the meantime it
        // starts scanning directly.
        if (hasCamera()) {
            grant.setVisibility(View.GONE);
            scanner.start();
        } else {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    void onPermission(boolean granted) {
        // A grant clears the error and starts the scanner; a denial shows the button and a
        // message.
        grant.setVisibility(granted ? View.GONE : View.VISIBLE);
        if (granted) {
            showError("");
            scanner.start();
        } else {
            showError("要用相机扫电脑上的码");
        }
    }

    private void showError(String message) {
        error.setText(message);
        // An empty message hides the line; the red pill background is set either way.
        error.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        error.setBackground(Ui.rounded(0xD9E11D48, 0, Ui.dpf(activity, 10), 0));
    }

    private void showHint(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
        // Shares the error TextView, using a faint background, so a hint and an error replace each
        // other.
        error.setBackground(Ui.rounded(0x1FFFFFFF, 0, Ui.dpf(activity, 10), 0));
    }

    /** Extracts the login code from a scanned QR text; null if it is not one. */
    static String codeFrom(String code) {
        if (code == null) {
            return null;
        }
        String c = code.trim();
        if (c.startsWith("gtwall://")) {
            try {
                c = Uri.parse(c).getQueryParameter("c");
            } catch (RuntimeException parse) {
                return null; // malformed deep-link - treat as not ours, never crash
            }
        }
        return c != null && c.startsWith("gwa-") && c.length() <= 80 ? c : null;
    }

    @Override
    public boolean onCode(String text) {
        String code = codeFrom(text);
        // This check runs before the busy check, so an unrelated code shows the hint even while a
        // login runs.
        if (code == null) {
            showHint("这不是 GT远程 的登录码");
            return false;
        }
        // Repeat reads of a code while a login is in flight are dropped.
        if (busy) {
            return false;
        }
        busy = true;
        status.setText("正在登录…");
        showError("");
        spinner.setVisibility(View.VISIBLE);

        // loginApp runs off the UI thread; all view and busy changes are posted back with
        // runOnUiThread.
        Thread t = new Thread(() -> {
            String err = wall.loginApp(code);
            activity.runOnUiThread(() -> {
                busy = false;
                // A null error means success, so the spinner and status text are left as they are.
                if (err == null) {
                    return;
                }
                spinner.setVisibility(View.GONE);
                status.setText(HINT);
                showError(err);
                // The scanner is restarted only if the page is still shown and permission is still
                // held.
                if (visible && hasCamera()) {
                    scanner.start();
                }
            });
        }, "gtwall-login");
        // As a daemon, the thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
        // True only when a login has been started.
        return true;
    }

    @Override
    public void onCameraError(String message) {
        showError(message);
    }

    Scanner scanner() {
        return scanner;
    }

    @Override
    boolean darkOnly() {
        // The page follows the light theme too, through bg() and text().
        return false;
    }
}
