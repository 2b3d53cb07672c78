/*
 * Builds a diagnostic zip from data the caller supplies. Each log Part is cut to its tail,
 * optionally passed line by line through Redact, and written under logs/ next to info.json,
 * summary.txt and description.txt. build repeats buildOnce with the per-part limits halved until
 * the zip fits zipLimit, and as a last resort writes no logs at all. summary and groupText turn an
 * info JSONObject into readable text. fit trims an info object to a byte budget by dropping fields
 * in a fixed order.
 */
package com.selraren.gtwall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 诊断包的纯组装：给定素材（日志文件 / 字节、人话小结、info.json），产出 zip。
 *
 * 全部数据由调用方传入，这里只做"裁剪 → 脱敏 → 渲染人话小结 → 写 zip"。
 * 日志按尾部字节裁剪（不是尾部行数，避免一行超长日志爆内存）；包太大时逐次减半裁剪上限。
 */
final class DiagPack {
    private DiagPack() {
    }

    // 各源日志字节上限：主日志 6 MB，上一进程尾日志 3 MB，其它采集 512 KB。
    static final long MAIN_MAX = 6L * 1024 * 1024;
    static final long PREV_MAX = 3L * 1024 * 1024;
    static final long OTHER_MAX = 512 * 1024;

    /** 保留文件尾部至多 maxBytes 字节；超限时从首个换行后开始，并在行首补提示标明前面被省。*/
    static byte[] tail(File file, long maxBytes) throws IOException {
        // When the whole file fits, the method reads all of it with no cut and no omission note.
        long length = file.length();
        if (length <= maxBytes) return readAll(file);
        // Example: a 10 MB file with a 6 MB limit gives start = 4 MB, so only the last 6 MB are
        // read from disk.
        long start = length - maxBytes;
        byte[] raw;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The buffer is sized by the limit rather than the file size, so memory stays bounded
            // however large the log grows.
            raw = new byte[(int) maxBytes];
            raf.seek(start);
            raf.readFully(raw);
        }
        // start is passed on so the note can report how many bytes come before the kept text,
        // counted from the start of the file.
        return cut(raw, start);
    }

    /** 内存版尾裁。*/
    static byte[] tail(byte[] raw, long maxBytes) {
        if (raw.length <= maxBytes) return raw;
        // start is the count of leading bytes that were dropped, measured in the original array.
        int start = (int) (raw.length - maxBytes);
        byte[] only = new byte[(int) maxBytes];
        System.arraycopy(raw, start, only, 0, only.length);
        return cut(only, start);
    }

    /** 把被按字节切断的首行去掉（找第一个 LF 之后才算尾日志开始），并在前面加上被省字节数的提示行。*/
    private static byte[] cut(byte[] raw, long startBytes) {
        // Example: raw "xyz\nabc" with startBytes 100 gives skip 4. The partial line "xyz\n" is
        // dropped and the note reports 104 omitted bytes.
        int skip = 0;
        while (skip < raw.length && raw[skip] != '\n') skip++;
        if (skip < raw.length) {
            skip++;
        } else {
            skip = 0; // 极少见：整段没出现换行，全部保留
        }
        // The omitted count covers the bytes before the cut plus the partial first line, so it
        // matches the offset in the source where the kept text begins.
        byte[] note = ("（前面省略 " + (startBytes + skip) + " 字节）\n")
                .getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(note.length + raw.length - skip);
        out.write(note, 0, note.length);
        out.write(raw, skip, raw.length - skip);
        return out.toByteArray();
    }

    static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // Initial capacity is capped at 1 MiB and the stream grows past that as needed, so a
            // large file does not reserve its full size at once.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(file.length(), 1 << 20));
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** 取末尾若干行（忽略结尾的空行）。*/
    static String lastLines(byte[] utf8, int lines) {
        String all = new String(utf8, StandardCharsets.UTF_8);
        int end = all.length();
        while (end > 0 && (all.charAt(end - 1) == '\n' || all.charAt(end - 1) == '\r')) end--;
        int count = 0;
        int start = end;
        while (start > 0 && (all.charAt(start - 1) != '\n' || ++count < lines)) start--;
        return all.substring(start, end);
    }

    /** 按 UTF-8 解码后逐行脱敏，再编码回字节。*/
    static byte[] clean(byte[] raw, Redact redact) {
        // Bytes that are not valid UTF-8 become replacement characters during decoding, so the
        // output can differ from the input bytes even on lines that needed no redaction.
        String in = new String(raw, StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(in.length());
        int pos = 0;
        // LFs are kept exactly, and a CR stays part of its line. Input ending in LF ends with one
        // call on an empty line, and empty input makes a single call on "".
        while (pos <= in.length()) {
            int lf = in.indexOf('\n', pos);
            String line = lf < 0 ? in.substring(pos) : in.substring(pos, lf);
            out.append(redact.line(line));
            if (lf < 0) break;
            out.append('\n');
            pos = lf + 1;
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** 文件的 sha256（小写十六进制），要求调用方已写完文件。*/
    static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) d.update(b, 0, n);
            StringBuilder s = new StringBuilder();
            // Each digest byte is masked before formatting, so every byte gives exactly two
            // lowercase hex digits and the result is 64 characters.
            for (byte x : d.digest()) s.append(String.format("%02x", x & 0xff));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("没有 SHA-256");
        }
    }

    /** 把一个文件的字节完整写进 to（to 不关，由调用方管）。*/
    static void copy(File src, OutputStream to) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) to.write(b, 0, n);
        }
    }

    /** info.json 字节上限：超了按固定顺序从细到粗逐个删大字段。*/
    static JSONObject fit(JSONObject info, int maxBytes) {
        try {
            // Round-tripping through text makes a deep copy, so removals never touch the caller's
            // info object.
            JSONObject cur = new JSONObject(info.toString());
            // Fields are removed in this order, with sub-fields going before their parent. For
            // example, media.encoders goes before media as a whole.
            String[][] paths = {
                    {"errors"}, {"media", "encoders"}, {"media", "decoders"},
                    {"sessions"}, {"input"}, {"display", "modes"}, {"network"},
                    {"display"}, {"media"},
            };
            for (String[] p : paths) {
                // The size is checked before each removal, so no more fields are dropped than
                // needed to reach maxBytes.
                if (cur.toString().getBytes(StandardCharsets.UTF_8).length <= maxBytes) return cur;
                if (p.length == 1) cur.remove(p[0]);
                else if (cur.optJSONObject(p[0]) != null) cur.optJSONObject(p[0]).remove(p[1]);
            }
            // This point is reached after the last removal with no further size check, so the
            // result can still be larger than maxBytes.
            return cur;
        } catch (JSONException e) {
            // Any JSON failure yields an empty object instead of an exception.
            return new JSONObject();
        }
    }

    /**
     * 人话小结：按 info.json 渲染成给用户直接读的 txt。
     * 顺序：先 titles 的键，再 info 里其余键；titles：段落标题；labels：键名 → 中文键名（未含则用键名原样）。
     */
    static String summary(JSONObject info, Map<String, String> titles, Map<String, String> labels) {
        StringBuilder sb = new StringBuilder();
        // Sections come first in the titles map's key order and then in info's own key order. A
        // title key absent from info is skipped below.
        java.util.List<String> order = new java.util.ArrayList<>(titles.keySet());
        Iterator<String> it = info.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (!order.contains(k)) order.add(k);
        }
        for (String key : order) {
            // The files and redact keys are skipped because buildOnce writes them into info.json,
            // and they would otherwise show up as sections if an info object from a finished build
            // were summarised.
            if (!info.has(key) || "files".equals(key) || "redact".equals(key)) continue;
            Object v = info.opt(key);
            String title = titles.containsKey(key) ? titles.get(key) : key;
            sb.append('【').append(title).append("】\n");
            String body = groupText(v, labels);
            if (body.isEmpty()) body = "（没有）\n";
            sb.append(body).append('\n');
        }
        return sb.toString();
    }

    /** JSON 值 → 多行可读文本。空对象/空数组 → ""；标量 → "值"；对象/数组 → "键：值" 层级展开。*/
    static String groupText(Object v, Map<String, String> labels) {
        StringBuilder sb = new StringBuilder();
        // The top-level call starts with an empty indent, so first-level keys print without a
        // prefix and bare scalars or array items print without a label.
        write(sb, "", v, labels, 0);
        return sb.toString();
    }

    private static void write(StringBuilder sb, String indent, Object v, Map<String, String> labels, int depth) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                // Key names are looked up in labels when a map is given. Otherwise the raw key is
                // used.
                String name = (labels != null && labels.containsKey(k)) ? labels.get(k) : k;
                Object sub = o.opt(k);
                String path = indent.isEmpty() ? name : indent + " · " + name;
                // Nested objects are flattened into "a · b · c" paths down to depth 3. A deeper
                // object is printed on one line through inline.
                if (sub instanceof JSONObject && depth < 3) {
                    write(sb, path, sub, labels, depth + 1);
                } else if (sub instanceof JSONArray && hasObjects((JSONArray) sub)) {
                    // An array that holds objects or arrays gets a count header, followed by one "
                    // - " line per item. A flat array falls through and prints as one joined line.
                    sb.append(path).append("：").append(((JSONArray) sub).length()).append(" 项\n");
                    JSONArray a = (JSONArray) sub;
                    for (int i = 0; i < a.length(); i++) {
                        sb.append("  - ").append(inline(a.opt(i), labels)).append('\n');
                    }
                } else {
                    sb.append(path).append("：").append(inline(sub, labels)).append('\n');
                }
            }
        } else if (v instanceof JSONArray) {
            // A top-level array prints one line per item, each with the same path prefix.
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                String p = indent.isEmpty() ? "" : indent + "：";
                sb.append(p).append(inline(a.opt(i), labels)).append('\n');
            }
        } else if (v != null && v != JSONObject.NULL) {
            // Scalars print with String.valueOf. A null or JSONObject.NULL value prints nothing,
            // and that leads summary to show its empty placeholder.
            String p = indent.isEmpty() ? "" : indent + "：";
            sb.append(p).append(String.valueOf(v)).append('\n');
        }
    }

    /**
     * True as soon as any element is itself a container. An empty array gives false.
     */
    private static boolean hasObjects(JSONArray a) {
        for (int i = 0; i < a.length(); i++)
            if (a.opt(i) instanceof JSONObject || a.opt(i) instanceof JSONArray) return true;
        return false;
    }

    /** 列表项 / 叶子值 → 一行。空对象 → "（空）"，布尔 → 是/否，数组 → 顿号串，键名按 labels 翻译。*/
    private static String inline(Object v, Map<String, String> labels) {
        // A missing value, a JSON null and an empty string all render as a dash, so every value
        // gives some visible text.
        if (v == null || v == JSONObject.NULL) return "—";
        if (v instanceof Boolean) return ((Boolean) v) ? "是" : "否";
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            if (a.length() == 0) return "（无）";
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < a.length(); i++) {
                if (i > 0) s.append("、");
                s.append(inline(a.opt(i), labels));
            }
            return s.toString();
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            StringBuilder s = new StringBuilder();
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (s.length() > 0) s.append("，");
                s.append(labels != null && labels.containsKey(k) ? labels.get(k) : k)
                        .append('=').append(inline(o.opt(k), labels));
            }
            // Nested values recurse with the same labels. For example, {"ok":true} renders as
            // ok=是.
            return s.length() == 0 ? "（空）" : s.toString();
        }
        String s = String.valueOf(v);
        return s.isEmpty() ? "—" : s;
    }

    /** 要打进包的一份日志素材。*/
    static final class Part {
        final String name;        // 包内 logs/ 下名字
        final File file;          // 已落盘时
        final byte[] bytes;       // 只在内存版
        final long limit;         // 尾部裁剪上限

        Part(String name, File file, long limit) {
            this.name = name;
            this.file = file;
            this.bytes = null;
            this.limit = limit;
        }

        Part(String name, byte[] bytes, long limit) {
            this.name = name;
            this.file = null;
            // A null array is stored as empty, so total() and tail never see null on the in-memory
            // path.
            this.bytes = bytes == null ? new byte[0] : bytes;
            this.limit = limit;
        }

        /**
         * For a file that does not exist, File.length gives 0.
         */
        long total() {
            return file != null ? file.length() : bytes.length;
        }
    }

    static final class Result {
        File zip;
        long size;
        /**
         * This is the number of halvings applied to the log limits. A value of 5 marks the build
         * with no logs.
         */
        int shrinks;
        String sha256 = ""; // zip 的 sha256
        JSONArray files = new JSONArray(); // [{name,bytes,total,truncated}] 供 info.json 记录
    }

    /**
     * 给定 info + logs，写 zip（先日志裁剪、再脱敏写盘）；包太大就把裁剪上限减半重来。
     * 失败抛 IOException。
     *
     * redact 非空 → 每条日志行与描述文本脱敏。
     */
    static Result build(File zip, JSONObject info, String summary, String human,
                        List<Part> parts, Redact redact, long zipLimit) throws IOException {
        // The factors used are 1, 1/2, 1/4, 1/8 and 1/16. Each try overwrites the same zip path.
        double factor = 1.0;
        for (int attempt = 0; attempt < 5; attempt++) {
            Result r = buildOnce(zip, info, summary, human, parts, redact, factor);
            r.shrinks = attempt;
            // A zipLimit of zero or less turns off the size check, so the first try is returned.
            if (zipLimit <= 0 || r.size <= zipLimit) return r;
            factor /= 2.0;
        }
        // 仍超 —— 最后手段：只打 info.json + summary + description（不含任何日志）。
        Result r = buildOnce(zip, info, summary, human, new ArrayList<>(), redact, 1.0);
        // The fallback passes an empty parts list, so no logs/ entries are written and the files
        // list comes out empty.
        r.shrinks = 5;
        // Even without logs the package may exceed the limit, and in that case no Result is
        // returned.
        if (zipLimit > 0 && r.size > zipLimit) throw new IOException("诊断包太大");
        return r;
    }

    private static Result buildOnce(File zip, JSONObject info, String summary, String human,
                                    List<Part> parts, Redact redact, double factor) throws IOException {
        Result r = new Result();
        r.zip = zip;
        // 先把每个源裁剪+脱敏成字节，再写 zip。
        List<byte[]> contents = new ArrayList<>();
        try {
            for (Part p : parts) {
                // The limit has a floor of 4 KB. For example, a 512 KB part at factor 1/16 gets 32
                // KB, while a 32 KB part at the same factor gets 4 KB rather than 2 KB.
                long lim = Math.max(4096, (long) (p.limit * factor));
                long total = p.total();
                // A file path that is not a regular file yields an empty entry. Its total still
                // comes from File.length.
                byte[] raw = p.file != null
                        ? (p.file.isFile() ? tail(p.file, lim) : new byte[0])
                        : tail(p.bytes, lim);
                if (redact != null) raw = clean(raw, redact);
                contents.add(raw);
                // bytes is the size of what was written after the cut, the note and redaction.
                // total and truncated refer to the source size and the limit used.
                r.files.put(new JSONObject().put("name", "logs/" + p.name)
                        .put("bytes", raw.length)
                        .put("total", total)
                        .put("truncated", total > lim));
            }
            // A copy is made so that adding redact and files never changes the caller's info.
            JSONObject merged = new JSONObject(info.toString());
            merged.put("redact", redact != null ? 1 : 0);
            merged.put("files", r.files);
            File parent = zip.getParentFile();
            // isDirectory is checked again after mkdirs fails, because the directory may have been
            // created in the meantime. Only a directory that is still missing counts as an error.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("建不了 " + parent);
            }
            // FileOutputStream truncates an existing file, so a retry replaces the earlier, larger
            // zip.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
                zos.setLevel(6);
                put(zos, "info.json", merged.toString(2).getBytes(StandardCharsets.UTF_8));
                put(zos, "summary.txt", (summary == null ? "" : summary).getBytes(StandardCharsets.UTF_8));
                String desc = human == null ? "" : human;
                // The whole description goes through redact.line in one call, even if it holds
                // several lines. summary.txt is written without redaction.
                if (redact != null) desc = redact.line(desc);
                put(zos, "description.txt", desc.getBytes(StandardCharsets.UTF_8));
                // contents was filled in the same order as parts, so index i pairs each part with
                // its processed bytes.
                for (int i = 0; i < parts.size(); i++) {
                    put(zos, "logs/" + parts.get(i).name, contents.get(i));
                }
            }
        } catch (JSONException e) {
            // JSON 错误统一转成 IOException
            throw new IOException("写不了 info.json：" + e.getMessage());
        }
        // Size and hash are read only after the try-with-resources block has closed the stream,
        // which is when the zip is complete on disk.
        r.size = zip.length();
        r.sha256 = sha256(zip);
        return r;
    }

    private static void put(ZipOutputStream zos, String name, byte[] bytes) throws IOException {
        ZipEntry e = new ZipEntry(name);
        // Entry times come from the current clock, so two builds of the same input need not give
        // the same sha256.
        e.setTime(System.currentTimeMillis());
        zos.putNextEntry(e);
        zos.write(bytes);
        zos.closeEntry();
    }
}
