/*
 * Decodes draw2 command batches from big-endian bytes and encodes the ACK payload. parseBatch
 * checks the 15-byte batch header, then walks opCount records, each a 4-byte header followed by a
 * payload. parseOp checks each payload's exact length and field ranges before filling an Op. Any
 * inconsistency makes the whole batch null, so a caller gets either every command or none. newer32
 * compares sequence numbers that wrap around at 32 bits.
 */
package com.selraren.gtwall;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * draw2 二进制命令（MSG_CMD2=128 / ACK=129）的纯解析/编码器。
 */
final class Draw2Format {
    private Draw2Format() {
    }

    // ── 消息类型 ────────────────────────────────────────
    static final int MSG_CMD2 = 128;
    static final int MSG_CMD2_ACK = 129; // 载荷 bu32(lastSeq)

    // ── 批头 15B：batch u32 + timestamp u32 + width u16 + height u16 + flags u8 + opCount u16 ──
    static final int BATCH_HEAD = 15;
    static final int CMD_HEAD = 4; // 每条：op u8 + flags u8 + len u16

    // ── flags bit0 reset / bit1 clear / bit2 discardable ─
    static final int FLAG_RESET = 1;
    static final int FLAG_CLEAR = 1 << 1;
    static final int FLAG_DISCARDABLE = 1 << 2;

    // ── op code ──────────────────────────────────────────
    static final int OP_FILL_RECT = 1;
    static final int OP_STROKE_RECT = 2;
    static final int OP_LINE = 3;
    static final int OP_POLYLINE = 4;
    static final int OP_TEXT = 5;
    static final int OP_ELLIPSE = 6;
    static final int OP_COPY = 7;
    static final int OP_SAVE = 8;
    static final int OP_RESTORE = 9;
    static final int OP_CLIP_RECT = 10;
    /**
     * Op codes run from 1 to OP_COUNT with no gaps, so a range check is enough to reject unknown
     * codes.
     */
    static final int OP_COUNT = 10;

    /**
     * The name for op code k is stored at index k - 1.
     */
    static final String[] OP_NAMES = new String[]{
            "fillRect", "strokeRect", "line", "polyline", "text", "ellipse", "copy", "save", "restore", "clipRect"
    };

    // ── 单批字节上限 ───────────────────────────────────
    static final int MAX_BATCH = 4 * 1024 * 1024;

    // ── 字节工具（大端） ─────────────────────────────────
    static int u8(byte[] b, int o) {
        return b[o] & 0xFF;
    }

    static int u16(byte[] b, int o) {
        return ((b[o] & 0xFF) << 8) | (b[o + 1] & 0xFF);
    }

    static int i16(byte[] b, int o) {
        // Casting to short sign-extends, so bytes FF FE read as -2.
        return (short) u16(b, o);
    }

    static long u32(byte[] b, int o) {
        // The result is a long, so a value such as FFFFFFFF stays positive at 4294967295.
        return (((long) (b[o] & 0xFF)) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
    }

    /**
     * 字节 R G B A → Java int 0xAARRGGBB
     */
    private static int color(byte[] b, int o) {
        // Example: bytes 11 22 33 80 become 0x80112233, with alpha in the top byte.
        return (u8(b, o) << 16) | (u8(b, o + 1) << 8) | u8(b, o + 2) | (u8(b, o + 3) << 24);
    }

    static void put32(byte[] b, int o, long v) {
        // Only the low 32 bits of v are written, with the high byte first.
        b[o] = (byte) (v >>> 24);
        b[o + 1] = (byte) (v >>> 16);
        b[o + 2] = (byte) (v >>> 8);
        b[o + 3] = (byte) v;
    }

    /**
     * 解出一批命令，任何非法（长度越界、宽/高为零、未知 op、单条越界、末尾多余字节）一律返 null，绝不抛。
     */
    static Batch parseBatch(byte[] b, int off, int len) {
        // Writing the bounds check as off > b.length - len avoids the int overflow that off + len
        // could cause.
        if (b == null || off < 0 || len < BATCH_HEAD || len > MAX_BATCH || off > b.length - len) {
            return null;
        }
        int end = off + len;
        // The header holds batch at 0, timestamp at 4, width at 8, height at 10, flags at 12 and
        // opCount at 13, which adds up to BATCH_HEAD bytes.
        int w = u16(b, off + 8), h = u16(b, off + 10);
        // 零画布非法
        if (w == 0 || h == 0) return null;
        int flags = u8(b, off + 12);
        int opCount = u16(b, off + 13);
        int p = off + BATCH_HEAD;
        // Initial capacity is capped at 1024, so a large opCount in the header cannot reserve
        // memory before its records have been checked.
        List<Op> ops = new ArrayList<>(Math.min(opCount, 1024));
        for (int i = 0; i < opCount; i++) {
            // Both the record header and its payload are checked against the bytes left, so reads
            // never go past end.
            if (end - p < CMD_HEAD) return null;
            int op = u8(b, p), cf = u8(b, p + 1), clen = u16(b, p + 2);
            p += CMD_HEAD;
            if (clen > end - p) return null;
            Op cmd = parseOp(op, cf, b, p, clen);
            if (cmd == null) return null;
            ops.add(cmd);
            p += clen;
        }
        if (p != end) return null; // 末尾多字节也非法
        // bytes records the whole batch length, header included.
        return new Batch(u32(b, off), u32(b, off + 4), w, h, flags, len, ops);
    }

    // ── 逐条解析：返 null = 非法 ──────────────────────────
    private static Op parseOp(int op, int cf, byte[] b, int o, int len) {
        if (op < 1 || op > OP_COUNT) return null;
        // cf 只有 ellipse 放行低两位，其余 op 必须为零。
        if (op == OP_ELLIPSE) {
            // An ellipse accepts only flag bits 0 and 1.
            if ((cf & ~3) != 0) return null;
        } else if (cf != 0) {
            return null;
        }
        Op c = new Op(op, cf);
        switch (op) {
            case OP_FILL_RECT:
                // The fillRect payload holds x, y as i16, w, h as u16, then RGBA at offset 8, for
                // 12 bytes in total.
                if (len != 12) return null;
                rect(c, b, o);
                c.color = color(b, o + 8);
                break;
            case OP_STROKE_RECT:
            case OP_ELLIPSE:
                if (len != 14) return null;
                rect(c, b, o);
                c.stroke = u16(b, o + 8);
                c.color = color(b, o + 10);
                break;
            case OP_CLIP_RECT:
                if (len != 8) return null;
                rect(c, b, o);
                break;
            case OP_LINE:
                if (len != 14) return null;
                c.x = i16(b, o);
                c.y = i16(b, o + 2);
                c.x2 = i16(b, o + 4);
                c.y2 = i16(b, o + 6);
                c.stroke = u16(b, o + 8);
                c.color = color(b, o + 10);
                break;
            case OP_POLYLINE: {
                if (len < 8) return null;
                // The polyline payload holds stroke, RGBA, the point count n at offset 6, then n
                // (x, y) i16 pairs. Example: n = 3 requires len = 20.
                int n = u16(b, o + 6);
                if (len != 8 + 4 * n) return null;
                c.stroke = u16(b, o);
                c.color = color(b, o + 2);
                c.points = new int[2 * n];
                for (int i = 0; i < c.points.length; i++) c.points[i] = i16(b, o + 8 + 2 * i);
                break;
            }
            case OP_COPY:
                if (len != 12) return null;
                c.x = i16(b, o);
                c.y = i16(b, o + 2);
                c.x2 = i16(b, o + 4);
                c.y2 = i16(b, o + 6);
                c.w = u16(b, o + 8);
                c.h = u16(b, o + 10);
                break;
            case OP_SAVE:
            case OP_RESTORE:
                if (len != 0) return null;
                break;
            case OP_TEXT: {
                if (len < 14) return null;
                // The text payload holds x, y, size, font, style and RGBA, then the byte length tl
                // at 12, then the text itself. Example: tl = 5 requires len = 19.
                int tl = u16(b, o + 12);
                if (len != 14 + tl) return null;
                c.font = u8(b, o + 6);
                c.style = u8(b, o + 7);
                // font must be 0 to 2, and style may use only its low two bits.
                if (c.font > 2 | (c.style & ~3) != 0) return null;
                c.x = i16(b, o);
                c.y = i16(b, o + 2);
                c.size = u16(b, o + 4);
                c.color = color(b, o + 8);
                try {
                    // The decoder reports errors instead of substituting characters, so any
                    // malformed UTF-8 rejects the whole batch.
                    c.text = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(b, o + 14, tl))
                            .toString();
                } catch (CharacterCodingException e) {
                    // 非法 UTF-8
                    return null;
                }
                break;
            }
            default:
                return null;
        }
        return c;
    }

    private static void rect(Op c, byte[] b, int o) {
        c.x = i16(b, o);
        c.y = i16(b, o + 2);
        c.w = u16(b, o + 4);
        c.h = u16(b, o + 6);
    }

    /**
     * ACK 载荷 = bu32(lastSeq)。
     */
    static byte[] encodeAck(long lastSeq) {
        byte[] p = new byte[4];
        put32(p, 0, lastSeq);
        return p;
    }

    /**
     * 32 位序号模比：a 是否比 b 新。
     */
    static boolean newer32(long a, long b) {
        // Casting the difference to int makes the comparison wrap at 32 bits. Example: a = 1 and b
        // = FFFFFFFF gives a difference of 2, so a is newer. A difference of exactly 2^31 counts
        // as newer in neither direction.
        return (((int) (a - b)) > 0);
    }

    static final class Batch {
        final long batch;
        final long timestamp;
        final int width;
        final int height;
        final int flags;
        final boolean reset, clear, discardable;
        final int bytes;
        final java.util.List<Op> ops;

        Batch(long batch, long timestamp, int width, int height, int flags, int bytes, java.util.List<Op> ops) {
            this.batch = batch;
            this.timestamp = timestamp;
            this.width = width;
            this.height = height;
            this.flags = flags;
            // Only bits 0 to 2 are decoded here. The raw value, including any other bits, stays in
            // flags.
            this.reset = (flags & FLAG_RESET) != 0;
            this.clear = (flags & FLAG_CLEAR) != 0;
            this.discardable = (flags & FLAG_DISCARDABLE) != 0;
            this.bytes = bytes;
            this.ops = ops;
        }
    }

    static final class Op {
        final int code;
        final int flags;
        /**
         * Each code sets only the fields its payload carries, and the rest keep their defaults of
         * 0 or null.
         */
        int x, y, w, h;
        int x2, y2;
        int color;
        int stroke; // u16
        int[] points;
        int font, size, style;
        String text;

        Op(int code, int flags) {
            this.code = code;
            this.flags = flags;
        }
    }
}
