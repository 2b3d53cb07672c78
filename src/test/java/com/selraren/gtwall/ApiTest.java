package com.selraren.gtwall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Api's rules that the account, chat, diagnostics and update jobs rest on, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    static final String WALL = "https://service.example/gt-captcha-api";
    static final String CHAT = "https://api.example/captcha-api";
    static final String UPDATES = "https://dl.vendor.example/gtwall/android/";
    static final String MEDIA = "https://www.feedback-api.example/gt-captcha-api";

    @Before
    public void standIn() throws Exception {
        // Runs before every test but only starts a process once per JVM, because the started
        // address is kept in a system property that outlives each Robolectric sandbox.
        ApiStandIn.start();
    }

    /** E-mail login through Api alone; returns the Authorization value in the form the code sends. */
    static String login(String email) throws Exception {
        Api wall = new Api(WALL);
        assertTrue(wall.post("/api/wall/login/email/code", new JSONObject().put("email", email), null)
                .optBoolean("success"));
        // A fresh random device id on every call, so each login yields a new device token.
        String did = Crypto.randomHex(16);
        // mailedCode reads the newest outbox line for this address, which is the code requested
        // just above.
        JSONObject reply = wall.post("/api/wall/login/email", new JSONObject().put("email", email)
                .put("code", ApiStandIn.mailedCode(email)).put("device_id", did), null);
        // The header is "Wall", the device id, a dot and the device token returned for that id.
        return "Wall " + did + "." + reply.getString("device_token");
    }

    @Test
    public void strictAndLenientReplies() throws Exception {
        String stale = "Wall " + Crypto.randomHex(16) + "." + Crypto.randomHex(32);
        try {
            new Api(WALL).post("/api/wall/hello", new JSONObject(), stale);
            fail("401 must be Unauthorized");
        } catch (Api.Unauthorized expected) {
            // The status is still recorded even though the call threw.
            assertEquals(401, Api.lastStatus());
        }
        // Other errors come back as JSON with their status (the e-mail probe reads 404 this way).
        JSONObject missing = new Api(WALL).post("/api/wall/nothing", null, null);
        assertEquals(404, Api.lastStatus());
        // With a default of true, this only passes if the body carries "success" and it is false.
        assertFalse(missing.optBoolean("success", true));
        // Lenient (chat): a 401 is a reply carrying its error code.
        assertEquals("auth", new Api(CHAT, true).get("/api/wall/chat/me", stale).optString("error"));
        assertEquals(401, Api.lastStatus());
        // With a real token, hello returns a rendezvous whose channel_key is 64 characters long.
        assertEquals(64, new Api(WALL).post("/api/wall/hello", new JSONObject(), login("rules@qq.com"))
                .getJSONObject("rendezvous").getString("channel_key").length());

        // needSuccess: a JSON reply without "success" is refused; without needSuccess it is taken.
        Path update = Files.createDirectories(ApiStandIn.DIR.resolve("update"));
        Files.write(update.resolve("GTWall-9.apk"), new byte[] {1, 2, 3});
        Files.write(update.resolve("release.json"),
                "{\"file\":\"GTWall-9.apk\",\"versionCode\":90,\"version\":\"9\"}".getBytes("UTF-8"));
        try {
            // The two-argument client with true refuses this body. The only change at 154 is a
            // third argument of false, which lets it through.
            new Api(UPDATES, true).get("/latest.json", null);
            fail("a reply without success must fail when needSuccess");
        } catch (IOException expected) {
            // The refusal comes from the body, not the status, which is 200.
            assertEquals(200, Api.lastStatus());
        }
        JSONObject latest = new Api(UPDATES, true, false).get("/latest.json", null);
        assertEquals(Crypto.hex(Crypto.sha256(new byte[] {1, 2, 3})), latest.getString("sha256"));
    }

    @Test
    public void uploadAndPutWithProgress() throws Exception {
        String token = login("up@qq.com");
        Api chat = new Api(CHAT, true);
        // 300,000 random bytes, written to a temp file because put and upload read from a File.
        byte[] bytes = new byte[300_000];
        Crypto.RANDOM.nextBytes(bytes);
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), bytes);

        // Direct: presign, PUT (progress continues from a base), commit.
        JSONObject slot = chat.post("/api/wall/chat/upload/presign", new JSONObject().put("kind", "file")
                .put("name", "a.bin").put("size", bytes.length).put("type", "application/octet-stream")
                .put("sha256", Crypto.hex(Crypto.sha256(bytes))), token).getJSONObject("upload");
        // One-element arrays let the progress lambda update values it captured.
        long[] seen = {0};
        // The progress base is 1000 and the total is 1000 plus the file size, so done starts past
        // 1000 and must end at 301,000. Each callback must keep the total fixed and move done
        // strictly forward, and returning true lets the transfer go on.
        Api.put(slot.getString("url"), slot.optString("method"), slot.optJSONObject("headers"), file,
                "application/octet-stream", 1000, 1000 + bytes.length, (done, total) -> {
                    assertEquals(1000 + bytes.length, total);
                    assertTrue(done > seen[0]);
                    seen[0] = done;
                    return true;
                });
        assertEquals(1000 + bytes.length, seen[0]);
        // Commit by the slot id turns the PUT into a message whose file URL serves back the same
        // bytes.
        JSONObject sent = chat.post("/api/wall/chat/upload/commit", new JSONObject().put("id", slot.getString("id")), token);
        assertArrayEquals(bytes, fetch(sent.getJSONObject("message").getJSONObject("file").getString("url")));
        try {
            // No method, headers, type or progress; the refusal must surface as an IOException
            // with the message "HTTP 400".
            Api.put(slot.getString("url"), "PUT", null, file, null, 0, bytes.length, null);
            fail("a used slot must refuse the PUT");
        } catch (IOException expected) {
            assertEquals("HTTP 400", expected.getMessage());
        }

        // Multipart: a progress that says stop cancels; a whole one ends at total/total.
        Thread.sleep(1100);  // the stand-in's send interval
        Map<String, String> fields = Collections.singletonMap("kind", "file");
        List<Api.Part> parts = Collections.singletonList(new Api.Part("file", "b.bin", null, file));
        try {
            // The callback returns false once done reaches half the total, and upload must then
            // fail with "cancelled".
            chat.upload("/api/wall/chat/upload", token, fields, parts, (done, total) -> done < total / 2);
            fail("cancel");
        } catch (IOException expected) {
            assertEquals("cancelled", expected.getMessage());
        }
        // The total starts at -1, so the check at 205 only passes if a callback saw done equal to
        // total.
        long[] last = {0, -1};
        JSONObject up = chat.upload("/api/wall/chat/upload", token, fields, parts, (done, total) -> {
            last[0] = done;
            last[1] = total;
            return true;
        });
        assertEquals(last[1], last[0]);
        JSONObject message = up.getJSONObject("message");
        assertEquals("b.bin", message.getJSONObject("file").getString("name"));
        assertArrayEquals(bytes, fetch(message.getJSONObject("file").getString("url")));
        file.delete();
    }

    /**
     * Downloads a relative file path from the MEDIA base.
     */
    private static byte[] fetch(String relative) throws IOException {
        try (InputStream in = new URL(MEDIA + relative).openStream()) {
            return in.readAllBytes();
        }
    }
}
