/*
 * Drives MainActivity under Robolectric. The first test starts logged out in the light theme and
 * walks the bottom tabs, the 直连 sub-tab's embedded page, back presses and a theme switch that
 * rebuilds the pages. The second serves a release description and package from the local API
 * server's update folder and follows Updater from refusing a package off the download site,
 * through the notice, a failed sha256 check and the install permission, to an installer intent
 * whose content URI serves the cached file.
 */
package com.selraren.gtwall;

import static com.selraren.gtwall.LoopbackPc.await;
import static com.selraren.gtwall.LoopbackPc.desc;
import static com.selraren.gtwall.LoopbackPc.text;
import static com.selraren.gtwall.LoopbackPc.views;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity's shell (tabs, back, theme) and the self-update from the API stand-in's download site. */
@RunWith(RobolectricTestRunner.class)
public class ShellUpdateTest {

    @Test
    public void startsOnWallWithNavBackAndTheme() throws Exception {
        Wall wall = Wall.get(RuntimeEnvironment.getApplication());
        // Logging out first gives the wall the 登录 button clicked below.
        if (wall.loggedIn()) wall.logout();
        // The light theme is stored before the activity is built and set again at the end.
        wall.store.put("theme", "light");
        LanHub.core(wall).broadcast = false; // loopback only: the 直连 page's scan sends no broadcasts
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = a.getWindow().getDecorView();
        WallPage wp = (WallPage) a.currentPage();
        assertNotNull(text(wp.view, "我的设备"));
        View navMine = desc(decor, "底部菜单 我的");
        assertTrue(navMine.isShown() && desc(decor, "底部菜单 远程协助").isShown() && desc(decor, "底部菜单 我的设备").isShown());
        // the 直连 sub-tab embeds a LAN page; leaving the wall tab hides it too
        text(wp.view, "直连").performClick();
        assertTrue(field(wp, "directPage", "visible"));
        desc(decor, "底部菜单 远程协助").performClick();
        assertTrue(a.currentPage() instanceof AssistPage);
        assertFalse(field(wp, "directPage", "visible"));
        text(wp.view, "账号设备").performClick();
        navMine.performClick();
        // Kept to show later that returning to the tab reuses this page, and that the theme switch
        // does not.
        MinePage mine = (MinePage) a.currentPage();
        // back: an opened page returns to the tab; a tab with nothing under it stays (the task goes back)
        desc(decor, "底部菜单 我的设备").performClick();
        desc(wp.view, "登录").performClick();
        assertTrue(a.currentPage() instanceof LoginEntryPage);
        // The opened login page hides the bottom menu.
        assertFalse(navMine.isShown());
        a.onBackPressed();
        assertSame(wp, a.currentPage());
        a.onBackPressed();
        assertSame(wp, a.currentPage());
        // theme: the pages are rebuilt in the new palette (logged out, a rebuilt tab lands on a fresh wall)
        navMine.performClick();
        assertSame(mine, a.currentPage());
        // Switching to dark clears Ui.light and rebuilds the current page as a new WallPage.
        a.setThemePref("dark");
        assertFalse(Ui.light);
        assertTrue(a.currentPage() instanceof WallPage);
        assertNotSame(wp, a.currentPage());
        desc(a.getWindow().getDecorView(), "底部菜单 我的").performClick();
        assertNotSame(mine, a.currentPage());
        a.setThemePref("light");
        assertTrue(Ui.light);
    }

    @Test
    public void updateDownloadsChecksAndInstalls() throws Exception {
        // start() returns the local API server's root; its update folder holds the release
        // description and the package.
        Path dir = ApiStandIn.start().resolve("update");
        Files.createDirectories(dir);
        byte[] apk = new byte[300_000];
        new Random(7).nextBytes(apk);
        Path file = dir.resolve("GTWall-1.9.0.apk");
        Files.write(file, apk);
        String release = new JSONObject().put("version", "1.9.0").put("versionCode", 80)
                .put("file", "GTWall-1.9.0.apk").put("notes", new JSONArray().put("画面更顺").put("修了掉线")).toString();
        // Updater is a process singleton; each Robolectric test has an application (and cache folder) of its own.
        Field single = Updater.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ctl.get();
        Updater up = Updater.get(a);
        try {
            up.debugReset();
            View root = a.wallPage().view;
            // a latest.json naming a package off the download site is not taken
            Path log = dir.getParent().resolve("stub.log");
            Files.writeString(dir.resolve("release.json"), new JSONObject().put("version", "1.9.0").put("versionCode", 80)
                    .put("file", "GTWall-1.9.0.apk").put("url", "https://www.vendor.example/GTWall-1.9.0.apk").toString());
            long asked = Files.readAllLines(log).stream().filter(l -> l.contains("latest.json 200")).count();
            up.check();
            await("the check", () -> Files.readAllLines(log).stream().filter(l -> l.contains("latest.json 200")).count() > asked);
            // The pause and idle let a result posted to the main thread land before latest() and
            // the card are checked.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(up.latest());
            assertFalse(views(root, UpdateCard.class).get(0).isShown());
            Files.writeString(dir.resolve("release.json"), release);
            up.check();
            await("the notice", () -> text(root, "新版本 1.9.0") != null && text(root, "新版本 1.9.0").isShown());
            assertNotNull(text(root, "· 画面更顺"));
            // the site's file changes after latest.json was read: the sha256 check refuses it
            byte[] other = apk.clone();
            // One bit of byte 100 flips after the notice, so the downloaded file no longer matches
            // the hash read with it and the state becomes FAILED.
            other[100] ^= 1;
            Files.write(file, other);
            text(root, "立即更新").performClick();
            await("failed", () -> up.state() == Updater.FAILED);
            assertTrue(text(root, "校验没通过（下到的文件不对）").isShown());
            // retry with the right file: verified, then the installer needs the permission first
            Files.write(file, apk);
            text(root, "重试").performClick();
            // The verified package waits in PERMISSION while the app may not request installs.
            await("permission", () -> up.state() == Updater.PERMISSION);
            text(root, "去允许").performClick();
            Intent perm = shadowOf(a).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.getAction());
            shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
            // Granting the permission and cycling pause and resume starts the installer.
            ctl.pause().resume();
            Intent install = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content://com.selraren.gtwall.apk/GTWall-1.9.0.apk", install.getData().toString());
            // The provider reports the file's name and its full size.
            try (Cursor c = a.getContentResolver().query(install.getData(), null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("GTWall-1.9.0.apk", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
                assertEquals(apk.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
            }
            assertArrayEquals(apk, Files.readAllBytes(a.getCacheDir().toPath().resolve("update/GTWall-1.9.0.apk")));
            assertEquals(Updater.READY, up.state());
        } finally {
            // release.json is removed and the Updater reset even on failure, so neither reaches
            // other tests.
            Files.delete(dir.resolve("release.json"));
            up.debugReset();
        }
    }

    /**
     * Follows a chain of field names by reflection, e.g. (directPage, visible) reads
     * wp.directPage.visible; each name must be declared on the runtime class of the value reached
     * so far, and the last value must be a Boolean.
     */
    private static boolean field(Object o, String... path) throws Exception {
        for (String name : path) {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            o = f.get(o);
        }
        return (Boolean) o;
    }
}
