/*
 * Checks the plain classes without a server. Draw codecs must round-trip, tile reassembly must
 * recover and nack, ECDH and GCM must agree and reject tampering, and Redact and DiagPack must
 * mask and trim. Also checked: key mapping, game layout clamping and picking, and Store defaults.
 * Most tests build their input with the class's own encoder and compare the decoded result.
 * Robolectric supplies KeyEvent and the application context that Store needs.
 */
package com.selraren.gtwall;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.KeyEvent;

/** Rules of the pure classes that the jobs rest on: codecs, reassembly, crypto, redaction, packing, keys, layouts, settings. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * Runs once with 3 distinct colours and once with 300. Colour c is (i % colours) * 7919: its
     * low byte goes in channel 0, its next byte in channel 1, and the colour index in channel 2.
     * Alpha stays 0 and is never compared.
     */
    @Test public void losslessPackRoundTripsPaletteAndTruecolour() {
        for (int colours : new int[] {3, 300}) {
            int w = 20, h = 20; byte[] px = new byte[w * h * 4];
            for (int i = 0; i < w * h; i++) { int c = (i % colours) * 7919; px[i * 4] = (byte) c; px[i * 4 + 1] = (byte) (c >> 8); px[i * 4 + 2] = (byte) (i % colours); }
            byte[] packed = DrawLossless.packL(px, 0, w, h, w * 4);
            byte[] out = DrawLossless.unpackL(packed, packed.length, w, h);
            for (int i = 0; i < w * h; i++) for (int c = 0; c < 3; c++) assertEquals("px " + i, px[i * 4 + c], out[i * 4 + c]);
        }
        // decodeL returns null for this short input instead of throwing.
        assertNull(DrawLossless.decodeL(new byte[4], 0, 4, 0, 5));
    }

    @Test public void batchEncodesAndParses() {
        // The arguments after the op type are x, y, w and h (parsed back as 3 and 4 at 259), then
        // the version 9. The batch carries number 7 and width 640, with reset set.
        byte[] op = DrawFormat.encodeOp(DrawFormat.OP_S, 1, 2, 3, 4, 9, -1, DrawFormat.solidData(10, 20, 30));
        byte[] b = DrawFormat.encodeBatch(7, 1234, 640, 480, true, Arrays.asList(op));
        DrawFormat.Batch batch = DrawFormat.parseBatch(b, 0, b.length);
        assertEquals(7, batch.batch); assertEquals(640, batch.width); assertTrue(batch.reset);
        DrawFormat.Op o = batch.ops.get(0);
        // The op's data starts with the solid colour's first value, 10.
        assertEquals(3, o.w); assertEquals(4, o.h); assertEquals(10, o.buf[o.off] & 0xFF);
        // Three bytes are not enough for a batch header, so parsing returns null.
        assertNull(DrawFormat.parseBatch(b, 0, 3));
        // Ordering wraps at 32 bits: 1 is 17 steps after 0xFFFFFFF0 modulo 2^32, so it counts as
        // newer.
        assertTrue(DrawFormat.newer32(1, 0xFFFFFFF0L));
    }

    /** A lost tile comes back from its group's parity; a skipped message is nacked, then dropped. */
    @Test public void reassemblyRecoversFromParityAndNacksGaps() {
        // The clock is a one-element array the test moves by hand, and schedule is ignored, so
        // expiry only happens when tick is called.
        long[] now = {0};
        List<Object> got = new ArrayList<>();
        DrawReassembly r = new DrawReassembly(new DrawReassembly.Host() {
            public long now() { return now[0]; }
            public void schedule(long ms) {}
            public void deliver(int gen, long msg, byte[] batch, boolean last) { got.add(batch); }
            public void nack(long msg, int[] missing) { got.add("nack " + msg); }
        });
        byte[] payload = new byte[2500]; for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 31);
        List<byte[]> tiles = DrawFormat.splitTile(1, 100, payload, 1000, 2);
        assertEquals(5, tiles.size());
        // Tile 1 is withheld. The full payload must still be delivered, with one tile counted as
        // recovered.
        for (int i = 0; i < tiles.size(); i++) if (i != 1) r.push(tiles.get(i), 0, tiles.get(i).length);
        assertArrayEquals(payload, (byte[]) got.get(0));
        assertEquals(1, r.recovered);
        // Message 102 arrives with 101 never seen, so 101 is counted missing.
        byte[] next = DrawFormat.splitTile(1, 102, new byte[10], 1000, 2).get(0);
        r.push(next, 0, next.length);
        assertEquals(1, r.missingCount());
        // By 1000 ms the gap has been nacked and then dropped from the missing set.
        now[0] = 1000; r.tick();
        assertTrue(got.contains("nack 101"));
        assertEquals(0, r.missingCount());
    }

    @Test public void cryptoAgreesAndRefusesTampering() throws Exception {
        Crypto.Ecdh a = new Crypto.Ecdh(), b = new Crypto.Ecdh();
        byte[] s = a.shared(b.publicKey());
        assertArrayEquals(s, b.shared(a.publicKey()));
        // An undecodable public key gives null rather than an exception.
        assertNull(a.shared(new byte[33]));
        Crypto.Gcm g = new Crypto.Gcm(s);
        // out has 16 extra bytes for the GCM tag that seal appends.
        byte[] nonce = new byte[12], msg = Crypto.utf8("hello"), out = new byte[msg.length + 16];
        g.seal(nonce, msg, 0, msg.length, out, 0);
        assertArrayEquals(msg, g.open(nonce, out, 0, out.length));
        // Flipping one ciphertext bit must make open throw AEADBadTagException.
        out[0] ^= 1;
        try { g.open(nonce, out, 0, out.length); fail(); } catch (javax.crypto.AEADBadTagException expected) {}
        assertArrayEquals(new byte[] {1, (byte) 0xAB}, Crypto.unhex(Crypto.hex(new byte[] {1, (byte) 0xAB})));
        assertFalse(Crypto.isHex("zz", 1));
    }

    @Test public void redactMasksSecretsAndDropsKeys() throws Exception {
        Redact r = new Redact(Arrays.asList("ABCD1234", "ab"));
        // The listed secret is matched regardless of case and the dash inside it, while the
        // two-letter entry leaves "ab" untouched (310).
        assertEquals("code ***", r.line("code abcd-1234"));
        assertEquals("密码=*** ok", r.line("密码：hunter2 ok"));
        assertEquals("Bearer ***", r.line("Bearer abcdefghij"));
        assertEquals("m***@mail.example", r.line("me@mail.example"));
        assertEquals("at [IPv6] and 12:30:45", r.line("at fe80::1 and 12:30:45"));
        assertEquals("ab", r.line("ab"));
        // Keys such as token, relayHost and a nested pwd are removed entirely. The remaining
        // nested string still has its e-mail masked.
        JSONObject o = r.object(new JSONObject("{\"token\":\"x\",\"relayHost\":\"y\",\"n\":{\"pwd\":1,\"k\":\"me@mail.example\"}}"));
        assertEquals("{\"n\":{\"k\":\"m***@mail.example\"}}", o.toString());
    }

    @Test public void diagPackTrimsAtALineAndKeepsLines() throws Exception {
        byte[] raw = "first line\nsecond\nthird\n".getBytes(StandardCharsets.UTF_8);
        // The input is 24 bytes, and the last 15 would start mid-line at byte 9. The cut moves on
        // to the next line start at byte 11, and the note reports those 11 dropped bytes.
        String cut = new String(DiagPack.tail(raw, 15), StandardCharsets.UTF_8);
        assertEquals("（前面省略 11 字节）\nsecond\nthird\n", cut);
        // When the limit covers the whole input, the same array comes back.
        assertSame(raw, DiagPack.tail(raw, 100));
        assertEquals("second\nthird", DiagPack.lastLines(raw, 2));
        assertEquals("a token=***\nb", new String(DiagPack.clean("a token: xyz\nb".getBytes(StandardCharsets.UTF_8), new Redact(null)), StandardCharsets.UTF_8));
        File f = File.createTempFile("diag", ".log");
        Files.write(f.toPath(), raw);
        // The file version must cut exactly like the byte-array version.
        assertArrayEquals(DiagPack.tail(raw, 15), DiagPack.tail(f, 15));
    }

    @Test public void keysMapCharsAndAndroidCodes() {
        // '@' maps to the '2' key with a second value of 1, and 'a' to 'A' with 0. A character
        // outside the table maps to null.
        assertArrayEquals(new int[] {'2', 1}, Keys.forChar('@'));
        assertArrayEquals(new int[] {'A', 0}, Keys.forChar('a'));
        assertNull(Keys.forChar('中'));
        assertEquals(0x26 | Keys.HARD_EXT, Keys.fromKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals(0x24 | Keys.HARD_SIDE, Keys.fromKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_7, 0, 0)));
        assertEquals(0x70, Keys.fromAndroid(KeyEvent.KEYCODE_F1));
        // Keys without a mapping give 0.
        assertEquals(0, Keys.fromAndroid(KeyEvent.KEYCODE_POWER));
    }

    @Test public void gameLayoutsClampUpgradeAndPick() throws Exception {
        // Sensitivity 99 is clamped to 6. Size 5 becomes 36, five keys are cut to four, y 0.6 is
        // read back as 0.78, and the non-object item 7 is dropped.
        GameLayout g = GameLayout.fromJson(new JSONObject("{\"id\":\"x\",\"sensitivity\":99,\"items\":[{\"y\":0.6,\"size\":5,\"keys\":[1,2,3,4,5]},7]}"));
        assertEquals(6.0f, g.sensitivity, 0);
        GameLayout.Item it = g.items.get(0);
        assertEquals(1, g.items.size()); assertEquals(36, it.size, 0); assertEquals(4, it.keys.length); assertEquals(0.78f, it.py, 1e-6);
        // toJson and fromJson must reach a fixed point after one round trip.
        assertEquals(g.toJson().toString(), GameLayout.fromJson(g.toJson()).toJson().toString());
        Store st = new Store(RuntimeEnvironment.getApplication());
        // An emptied copy saved under the built-in id "fps" loads back with the built-in name,
        // while the user layout keeps its own name.
        GameLayout old = GameLayout.builtin("fps").copy("fps", "旧"); old.items.clear();
        GameLayout mine = GameLayout.builtin("mmo").copy("mine", "我的");
        GameLayout.save(st, Arrays.asList(old, mine));
        List<GameLayout> loaded = GameLayout.load(st);
        assertEquals("射击", loaded.get(0).name);
        assertEquals("我的", loaded.get(1).name);
        st.put("layoutLast", "mine");
        assertEquals("mine", GameLayout.pick(st, loaded, "game").id);
        st.put("layout:game", "fps");
        // A per-app entry "layout:game" wins over layoutLast.
        assertEquals("fps", GameLayout.pick(st, loaded, "game").id);
        st.put("layouts", "not json");
        // Unparseable saved layouts make load fall back to a list of two.
        assertEquals(2, GameLayout.load(st).size());
    }

    @Test public void storeKeepsDeviceIdAndFallsBackOnWrongTypes() {
        Store st = new Store(RuntimeEnvironment.getApplication());
        String id = st.deviceId();
        assertTrue(Crypto.isHex(id, 32));
        assertEquals(id, st.deviceId());
        st.put("n", "text");
        // A stored string read as an integer gives the default.
        assertEquals(5, st.integer("n", 5));
        String token = Crypto.randomHex(32);
        st.setToken(token);
        assertEquals(token, st.token());
        // A new device id also clears the saved token to the empty string.
        st.newDeviceId();
        assertNotEquals(id, st.deviceId());
        assertEquals("", st.token());
    }
}
