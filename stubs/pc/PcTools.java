/*
 * Stand-in PC, the tool messages of a session: files sent to it (0x30-0x32, receipts 0x34) into its
 * folder, browsing and pulling that folder as drive D: (0x35), a real shell for the terminal
 * (0x70-0x73; under script(1) for a pty when it is there) and a few programs of its own to list and
 * launch (0x74).
 */
package com.selraren.gtwall;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PcTools {
    static final String DRIVE = "D:\\";
    static final String INBOX = "收到的文件";
    private static final int CHUNK = 128 * 1024;
    /** The programs it lists: id, name, colour, command. */
    private static final String[][] PROGRAMS = {
            {"clock", "时钟", "#3b82f6", "date"},
            {"sysinfo", "系统信息", "#10b981", "uname -a"},
            {"folder", "文件夹", "#f59e0b", "ls -la"},
    };

    private final PcSession s;
    private final Map<Integer, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<Integer, Process> terms = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> receipts = new ConcurrentHashMap<>();   // pulled file id → status from the phone
    private volatile int pullRid = -1;
    private int nextFile = 1;

    PcTools(PcSession s) {
        this.s = s;
    }

    private Path root() {
        return s.pc.files;
    }

    boolean onMessage(int type, byte[] m) throws JSONException {
        switch (type) {
            case 0x30: begin(m); return true;
            case 0x31: data(m); return true;
            case 0x32: end(m); return true;
            case 0x34:
                if (m.length >= 6) receipts.put((int) Crypto.u32(m, 1), m[5] & 0xff);
                return true;
            case 0x35: fs(PcSession.parse(m)); return true;
            case 0x70: termOpen(PcSession.parse(m)); return true;
            case 0x71: termInput(m); return true;
            case 0x72: PcStandIn.log("terminal resize " + PcSession.parse(m)); return true;
            case 0x73:
                if (m.length >= 5) termClose((int) Crypto.u32(m, 1), "closed by the phone");
                return true;
            case 0x74: apps(PcSession.parse(m)); return true;
            case 0x79: case 0x7a: case 0x7b: case 0x81: return true;   // draw acks: no draw stream is offered
            default: return false;
        }
    }

    void end() {
        for (Upload u : uploads.values()) u.abort();
        uploads.clear();
        for (Integer id : new ArrayList<>(terms.keySet())) termClose(id, "session ended");
        pullRid = -1;
    }

    // ---------- paths: D:\a\b ↔ files/a/b ----------

    /** A path of drive D: inside the folder; null when it is outside or malformed. */
    Path local(String win) {
        if (win == null || !(win + "\\").regionMatches(true, 0, DRIVE, 0, 3)) return null;
        Path p = root();
        for (String part : win.substring(2).split("\\\\")) {
            if (part.isEmpty()) continue;
            if (part.equals(".") || part.equals("..") || part.contains("/") || part.contains(":")) return null;
            p = p.resolve(part);
        }
        return p;
    }

    String win(Path p) {
        String rel = root().relativize(p).toString().replace(File.separatorChar, '\\');
        return DRIVE + rel;
    }

    // ---------- files from the phone ----------

    private final class Upload {
        final int id;
        final long size;
        final Path path;
        final OutputStream out;
        long got, ackAt;

        Upload(int id, long size, Path path) throws IOException {
            this.id = id;
            this.size = size;
            this.path = path;
            out = Files.newOutputStream(path);
        }

        void abort() {
            try { out.close(); } catch (IOException ignored) { }
            try { Files.deleteIfExists(path); } catch (IOException ignored) { }
        }
    }

    private void receipt(int id, int status, long got, String reason) {
        byte[] r = Crypto.utf8(reason);
        byte[] f = new byte[13 + r.length];
        Crypto.putU32(f, 0, id & 0xffffffffL);
        f[4] = (byte) status;
        Crypto.putU32(f, 5, got >>> 32);
        Crypto.putU32(f, 9, got & 0xffffffffL);
        System.arraycopy(r, 0, f, 13, r.length);
        s.send(0x34, f);
    }

    private void begin(byte[] m) {
        if (m.length < 6) return;
        int id = (int) Crypto.u32(m, 1);
        JSONObject meta;
        try {
            meta = new JSONObject(new String(m, 5, m.length - 5, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            receipt(id, 2, 0, "格式不对");
            return;
        }
        String name = meta.optString("name", "");
        long size = meta.optLong("size", -1);
        String dest = meta.optString("dest", "");
        Path dir = dest.isEmpty() ? root().resolve(INBOX) : local(dest);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..") || size < 0
                || dir == null || !Files.isDirectory(dir)) {
            receipt(id, 2, 0, dir == null || !Files.isDirectory(dir) ? "没有这个文件夹" : "文件名不对");
            return;
        }
        Path to = dir.resolve(name);
        int dot = name.lastIndexOf('.');
        for (int n = 2; Files.exists(to) && n < 1000; n++)
            to = dir.resolve(dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")");
        try {
            Upload old = uploads.put(id, new Upload(id, size, to));
            if (old != null) old.abort();
        } catch (IOException e) {
            receipt(id, 2, 0, "存不了（" + e.getMessage() + "）");
        }
    }

    private void data(byte[] m) {
        if (m.length < 13) return;
        Upload u = uploads.get((int) Crypto.u32(m, 1));
        if (u == null) return;
        long off = (Crypto.u32(m, 5) << 32) | Crypto.u32(m, 9);
        int len = m.length - 13;
        if (off != u.got || off + len > u.size) {
            uploads.remove(u.id);
            u.abort();
            receipt(u.id, 2, u.got, "数据不连续");
            return;
        }
        try {
            u.out.write(m, 13, len);
        } catch (IOException e) {
            uploads.remove(u.id);
            u.abort();
            receipt(u.id, 2, u.got, "写不进去");
            return;
        }
        u.got += len;
        long now = System.currentTimeMillis();
        if (now - u.ackAt >= 400) {
            u.ackAt = now;
            receipt(u.id, 3, u.got, "");
        }
    }

    private void end(byte[] m) {
        if (m.length < 6) return;
        Upload u = uploads.remove((int) Crypto.u32(m, 1));
        if (u == null) return;
        boolean complete = m[5] != 0 && u.got == u.size;
        if (!complete) {
            u.abort();
            if (m[5] != 0) receipt(u.id, 2, u.got, "文件没收全");
            return;
        }
        try {
            u.out.close();
        } catch (IOException e) {
            u.abort();
            receipt(u.id, 2, u.got, "保存失败");
            return;
        }
        PcStandIn.log("file received: " + win(u.path) + " (" + u.size + " bytes)");
        receipt(u.id, 1, u.got, "");
    }

    // ---------- browsing and pulling (0x35) ----------

    private void fs(JSONObject q) throws JSONException {
        int rid = q.optInt("rid", 0);
        JSONObject r = new JSONObject().put("rid", rid);
        switch (q.optString("op")) {
            case "drives": {
                File f = root().toFile();
                r.put("places", new JSONArray().put(new JSONObject().put("name", INBOX).put("path", DRIVE + INBOX)));
                r.put("items", new JSONArray().put(new JSONObject().put("label", s.pc.name()).put("path", DRIVE)
                        .put("free", f.getUsableSpace()).put("total", f.getTotalSpace())));
                break;
            }
            case "list": {
                Path dir = local(q.optString("path"));
                if (dir == null || !Files.isDirectory(dir)) {
                    r.put("error", "找不到这个文件夹");
                    break;
                }
                JSONArray items = new JSONArray();
                boolean more = false;
                try (Stream<Path> list = Files.list(dir).sorted()) {
                    for (Path p : (Iterable<Path>) list::iterator) {
                        if (items.length() >= 5000) { more = true; break; }
                        boolean d = Files.isDirectory(p);
                        items.put(new JSONObject().put("name", p.getFileName().toString()).put("dir", d)
                                .put("mtime", Files.getLastModifiedTime(p).toMillis() / 1000)
                                .put("bytes", d ? 0 : Files.size(p)).put("path", win(p)));
                    }
                } catch (IOException e) {
                    r.put("error", "读不了这个文件夹");
                    break;
                }
                r.put("items", items).put("more", more);
                break;
            }
            case "pull": {
                JSONArray paths = q.optJSONArray("paths");
                pullRid = rid;
                PcStandIn.daemon("pc-pull", () -> pull(rid, paths));
                return;
            }
            case "cancel":
                if (pullRid == rid) pullRid = -1;
                return;
            default:
                r.put("error", "不认识的操作");
        }
        s.sendJson(0x35, r);
    }

    private void pull(int rid, JSONArray paths) {
        long bytes = 0;
        String error = "";
        try {
            List<String[]> all = new ArrayList<>();   // {local path, name sent}
            for (int i = 0; paths != null && i < paths.length(); i++) {
                Path p = local(paths.optString(i));
                if (p == null || !Files.exists(p)) {
                    error = "找不到 " + paths.optString(i);
                    break;
                }
                if (Files.isDirectory(p)) {
                    try (Stream<Path> walk = Files.walk(p)) {
                        for (Path f : (Iterable<Path>) walk.sorted()::iterator)
                            if (Files.isRegularFile(f))
                                all.add(new String[] {f.toString(), p.getFileName() + "/" + p.relativize(f).toString().replace(File.separatorChar, '/')});
                    }
                } else {
                    all.add(new String[] {p.toString(), p.getFileName().toString()});
                }
            }
            for (int k = 0; k < all.size() && error.isEmpty(); k++) {
                if (pullRid != rid || !s.link.alive()) {
                    error = "已取消";
                    break;
                }
                Path f = Path.of(all.get(k)[0]);
                long size = Files.size(f);
                int id;
                synchronized (this) { id = nextFile++; }
                byte[] meta = Crypto.utf8(new JSONObject().put("fs", rid).put("name", all.get(k)[1]).put("size", size).toString());
                byte[] b = new byte[4 + meta.length];
                Crypto.putU32(b, 0, id);
                System.arraycopy(meta, 0, b, 4, meta.length);
                s.send(0x30, b);
                long off = 0;
                try (InputStream in = Files.newInputStream(f)) {
                    byte[] buf = new byte[CHUNK];
                    int n;
                    while (off < size && (n = in.read(buf, 0, (int) Math.min(CHUNK, size - off))) > 0) {
                        if (pullRid != rid) break;
                        byte[] d = new byte[12 + n];
                        Crypto.putU32(d, 0, id);
                        Crypto.putU32(d, 4, off >>> 32);
                        Crypto.putU32(d, 8, off & 0xffffffffL);
                        System.arraycopy(buf, 0, d, 12, n);
                        s.send(0x31, d);
                        off += n;
                    }
                }
                byte[] e = new byte[5];
                Crypto.putU32(e, 0, id);
                e[4] = (byte) (off == size && pullRid == rid ? 1 : 0);
                s.send(0x32, e);
                // the phone answers each file with a receipt (1 saved, 2 failed)
                long until = System.currentTimeMillis() + 60_000;
                Integer st;
                while ((st = receipts.get(id)) == null || st == 3) {
                    if (System.currentTimeMillis() > until || !s.link.alive() || pullRid != rid) break;
                    Thread.sleep(10);
                }
                if (st == null || st != 1) error = pullRid != rid ? "已取消" : "手机没有收下 " + all.get(k)[1];
                else bytes += size;
            }
        } catch (IOException | JSONException | InterruptedException e) {
            error = "读不了文件";
        }
        PcStandIn.log("pull " + rid + ": " + bytes + " bytes" + (error.isEmpty() ? "" : ", " + error));
        try {
            JSONObject done = new JSONObject().put("op", "done").put("rid", rid).put("bytes", bytes);
            if (!error.isEmpty()) done.put("error", error);
            s.sendJson(0x35, done);
        } catch (JSONException ignored) { }
        if (pullRid == rid) pullRid = -1;
    }

    // ---------- terminal ----------

    private static String shell() {
        return new File("/bin/bash").canExecute() ? "/bin/bash" : "/bin/sh";
    }

    private void termOpen(JSONObject o) throws JSONException {
        int id = o.optInt("id", 0);
        if ("detach".equals(o.optString("op"))) {
            termClose(id, "detached (no resume here)");
            return;
        }
        String sh = shell();
        int cols = Math.max(10, Math.min(500, o.optInt("cols", 80))), rows = Math.max(5, Math.min(200, o.optInt("rows", 24)));
        List<String> cmd = new ArrayList<>();
        if (new File("/usr/bin/script").canExecute()) {
            // script(1) gives the shell a pty, so it echoes and prompts as in a real terminal
            cmd.add("/usr/bin/script");
            cmd.add("-qfec");
            cmd.add("stty cols " + cols + " rows " + rows + " 2>/dev/null; exec " + sh + " -i");
            cmd.add("/dev/null");
        } else {
            cmd.add(sh);
            cmd.add("-i");
        }
        JSONObject r = new JSONObject().put("id", id);
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).directory(root().toFile());
            pb.environment().put("TERM", "xterm-256color");
            pb.environment().put("COLUMNS", String.valueOf(cols));
            pb.environment().put("LINES", String.valueOf(rows));
            Process p = pb.start();
            Process old = terms.put(id, p);
            if (old != null) old.destroyForcibly();
            r.put("ok", true).put("shell", new File(sh).getName()).put("restorable", false).put("resumed", false);
            s.sendJson(0x70, r);
            PcStandIn.log("terminal " + id + " opened: " + String.join(" ", cmd));
            PcStandIn.daemon("pc-term", () -> termPump(id, p));
        } catch (IOException e) {
            s.sendJson(0x70, r.put("ok", false).put("error", "开不了 shell：" + e.getMessage()));
        }
    }

    private void termPump(int id, Process p) {
        byte[] buf = new byte[8192];
        try (InputStream in = p.getInputStream()) {
            int n;
            while ((n = in.read(buf)) > 0) {
                byte[] m = new byte[4 + n];
                Crypto.putU32(m, 0, id);
                System.arraycopy(buf, 0, m, 4, n);
                s.send(0x71, m);
            }
        } catch (IOException ignored) {
            // the shell went away
        }
        int code;
        try {
            code = p.waitFor();
        } catch (InterruptedException e) {
            code = -1;
        }
        if (terms.remove(id, p)) {
            try {
                byte[] j = Crypto.utf8(new JSONObject().put("code", code).toString());
                byte[] m = new byte[4 + j.length];
                Crypto.putU32(m, 0, id);
                System.arraycopy(j, 0, m, 4, j.length);
                s.send(0x73, m);
            } catch (JSONException ignored) { }
            PcStandIn.log("terminal " + id + " exited (" + code + ")");
        }
    }

    private void termInput(byte[] m) {
        if (m.length < 5) return;
        Process p = terms.get((int) Crypto.u32(m, 1));
        if (p == null) return;
        try {
            OutputStream o = p.getOutputStream();
            o.write(m, 5, m.length - 5);
            o.flush();
        } catch (IOException e) {
            PcStandIn.log("terminal input lost: " + e.getMessage());
        }
    }

    private void termClose(int id, String why) {
        Process p = terms.remove(id);
        if (p == null) return;
        p.destroy();
        PcStandIn.log("terminal " + id + " " + why);
    }

    // ---------- programs (0x74) ----------

    private static String icon(String colour) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRoundRect(4, 4, 40, 40, 12, 12);
        g.setColor(Color.WHITE);
        g.fillRect(16, 16, 16, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            return "";
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private void apps(JSONObject q) throws JSONException {
        JSONObject r = new JSONObject().put("rid", q.optInt("rid", 0));
        if ("list".equals(q.optString("op"))) {
            JSONArray list = new JSONArray();
            for (String[] p : PROGRAMS) list.put(new JSONObject().put("id", p[0]).put("name", p[1]).put("icon", icon(p[2])));
            r.put("ok", true).put("apps", list);
        } else if ("launch".equals(q.optString("op"))) {
            String[] prog = null;
            for (String[] p : PROGRAMS) if (p[0].equals(q.optString("id"))) prog = p;
            if (prog == null) {
                r.put("ok", false).put("error", "没有这个程序");
            } else {
                try {
                    Process p = new ProcessBuilder("/bin/sh", "-c", prog[3]).directory(root().toFile())
                            .redirectErrorStream(true).start();
                    String name = prog[1];
                    PcStandIn.daemon("pc-app", () -> {
                        try (InputStream in = p.getInputStream()) {
                            PcStandIn.log("program " + name + ":\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
                        } catch (IOException ignored) { }
                    });
                    r.put("ok", true);
                    PcStandIn.log("launched " + name + " (" + prog[3] + ")");
                } catch (IOException e) {
                    r.put("ok", false).put("error", "打不开：" + e.getMessage());
                }
            }
        } else {
            r.put("ok", false).put("error", "不认识的操作");
        }
        s.sendJson(0x74, r);
    }
}
