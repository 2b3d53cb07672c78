/*
 * Defines the binary wire format for draw traffic: size and flag constants, big-endian unsigned
 * integer readers and writers, immutable parsed value objects, and matching encoders and parsers.
 * A batch is a 13-byte header followed by ops, each a 17-byte header plus data; parseBatch walks
 * the ops by calling parseOp, which hands back the next op's start through a one-element array. An
 * encoded message is cut into tiles with an 11-byte header, and splitTile can append one XOR
 * parity tile per group of k data tiles. Parsed objects keep the source array with an offset and
 * length.
 */
package com.selraren.gtwall;

import java.util.ArrayList;
import java.util.List;

/**
 * DrawFormat: the wire value objects (Op/Batch/Video/Tile/Rect),
 * integer codecs (u8/u16/u32) and every encode/parse pair (fragmentation +
 * XOR parity groups). Pure functions + immutable values, no Android/OpenGL deps.
 */
final class DrawFormat {
    private DrawFormat() {}

    /**
     * Upper bound on the width and height that DrawCache.Slots.put accepts.
     */
    static final int CELL = 64;
    /**
     * Caps both the Lru capacity and the size of the Slots arrays in DrawCache.
     */
    static final int CACHE_MAX = 1024;

    /** Draw message types. */
    static final int MSG_DRAW = 0x78;
    static final int MSG_DRAW_ACK = 0x79;
    static final int MSG_TILE_NACK = 0x7A;      // missing tile indexes
    static final int MSG_DRAW_FIX = 0x7B;       // wanted rects

    static final int DGRAM_TILE = 4;

    /** Tile flags (byte 9): bit1 = parity group, bit2 = last tile. */
    static final int TILE_PARITY = 0x02;
    static final int TILE_LAST = 0x04;

    /** Op header size: code(1) + x,y,w,h(u16 each) + version(u32) + length(u32). */
    static final int OP_HEAD = 17;
    /** Batch flag: receiver clears before applying. */
    static final int FLAG_RESET = 0x01;
    /** Opcode bit: op data starts with a cache index (u16); only on L/J ops. */
    static final int OP_STORE = 0x80;
    /** Op opcodes. */
    static final int OP_V = 'V', OP_S = 'S', OP_J = 'J', OP_K = 'K', OP_L = 'L', OP_C = 'C';
    /** Tile head = {u8 gen, u32 msg, u16 tileIdx, u16 tileCount, u8 flags, u8 k}. 11 bytes. */
    static final int TILE_HEAD = 11;

    static final int TILE_DATA = 1164;
    /** Batch header size: batch(u32) + timestamp(u32) + width,height(u16 each) + flags(u8). */
    static final int BATCH_HEAD = 13;

    // ---- integer codecs (big-endian, unsigned) ----
    static int u8(byte[] bytes, int off) { return bytes[off] & 0xFF; }

    /**
     * Each byte is masked with 0xFF so a negative byte is not sign-extended; bytes 0x12, 0xFF give
     * 0x12FF = 4863.
     */
    static int u16(byte[] bytes, int off) {
        return ((bytes[off] & 0xFF) << 8) | (bytes[off + 1] & 0xFF);
    }

    /**
     * Returns a long so values of 2^31 and above stay positive; the top byte is widened to long
     * before the 24-bit shift for the same reason, so FF 00 00 01 gives 4278190081.
     */
    static long u32(byte[] bytes, int off) {
        return ((long) (bytes[off] & 0xFF) << 24) | ((bytes[off + 1] & 0xFF) << 16)
                | ((bytes[off + 2] & 0xFF) << 8) | (bytes[off + 3] & 0xFF);
    }

    /**
     * Only the low 16 bits are written, so 65537 goes out as 1.
     */
    static void put16(byte[] bytes, int off, int value) {
        bytes[off] = (byte) (value >>> 8);
        bytes[off + 1] = (byte) value;
    }

    /**
     * Only the low 32 bits are written; higher bits of value are dropped.
     */
    static void put32(byte[] bytes, int off, long value) {
        bytes[off] = (byte) (value >>> 24);
        bytes[off + 1] = (byte) (value >>> 16);
        bytes[off + 2] = (byte) (value >>> 8);
        bytes[off + 3] = (byte) value;
    }

    /** Parsed value objects. op.buf/op.off/op.len = inner payload slice into
     *  the source batch buffer. */
    static final class Op {
        final int code, x, y, w, h;
        final long version;
        /**
         * Always -1 unless the opcode carried OP_STORE, since parseOp only sets it in that case.
         */
        final int store;            // L/J with OP_STORE: cache index; -1 = none
        final byte[] buf;
        final int off, len;
        Op(int code, int store, int x, int y, int w, int h, long version, byte[] buf, int off, int len) {
            this.code = code; this.store = store; this.x = x; this.y = y; this.w = w; this.h = h;
            this.version = version; this.buf = buf; this.off = off; this.len = len;
        }

        Rect rect() { return new Rect(x, y, w, h); }
    }

    static final class Batch {
        final long batch, timestamp;
        final int width, height;
        final boolean reset;
        final List<Op> ops;
        Batch(long batch, long timestamp, int width, int height, boolean reset, List<Op> ops) {
            this.batch = batch; this.timestamp = timestamp; this.width = width; this.height = height;
            this.reset = reset; this.ops = ops;
        }
    }

    /** Video op payload: stream, keyframe flag, frame number and media slice. */
    static final class Video {
        final int stream; final boolean key; final long frame;
        final byte[] buf; final int off, len;
        Video(int stream, boolean key, long frame, byte[] buf, int off, int len) {
            this.stream = stream; this.key = key; this.frame = frame;
            this.buf = buf; this.off = off; this.len = len;
        }
    }

    /** Parity group size k; timestamp = -1 when absent; last = TILE_LAST flag. */
    static final class Tile {
        final int gen, index, count, k;
        final boolean parity;
        long timestamp = -1;
        boolean last;
        final long msg;
        final byte[] buf; final int off, len;
        Tile(int gen, long msg, int index, int count, boolean parity, int k, byte[] buf, int off, int len) {
            this.gen = gen; this.msg = msg; this.index = index; this.count = count;
            this.parity = parity; this.k = k; this.buf = buf; this.off = off; this.len = len;
        }
    }

    // ---- op / batch codec ----
    static Op parseOp(byte[] bytes, int start, int end, int[] next) {
        // The whole 17-byte head must fit before any field is read.
        if (start + OP_HEAD > end) return null;
        int rawCode = u8(bytes, start);
        // The length is compared as a long against the bytes left, so a huge u32 cannot overflow
        // an int check or the later cast.
        long opLen = u32(bytes, start + 13);
        if (opLen > end - (start + OP_HEAD)) return null;
        int dataStart = start + OP_HEAD, dataLen = (int) opLen;
        int store = -1;
        // The low 7 bits are the opcode; the high bit is the OP_STORE marker.
        int code = rawCode & 0x7F;
        if ((rawCode & OP_STORE) != 0) {
            if (code != OP_L && code != OP_J) return null;      // STORE only on L/J ops
            if (dataLen < 2) return null;
            // The cache index is the first two data bytes and is stripped, so off and len then
            // cover only the body.
            store = u16(bytes, dataStart);
            dataStart += 2;
            dataLen -= 2;
        }
        // The caller resumes at the end of this op's data, which for a STORE op includes the two
        // index bytes.
        if (next != null) next[0] = dataStart + dataLen;
        return new Op(code, store, u16(bytes, start + 1), u16(bytes, start + 3),
                u16(bytes, start + 5), u16(bytes, start + 7), u32(bytes, start + 9), bytes, dataStart, dataLen);
    }

    static Batch parseBatch(byte[] bytes, int off, int len) {
        // Written as off > bytes.length - len rather than off + len > bytes.length so the sum
        // cannot overflow.
        if (bytes == null || off < 0 || len < BATCH_HEAD || off > bytes.length - len) return null;
        int width = u16(bytes, off + 8), height = u16(bytes, off + 10);
        // Both dimensions must lie in 1..8192 or the whole batch is rejected.
        if (width < 1 || height < 1 || width > 8192 || height > 8192) return null;
        int end = off + len;
        List<Op> ops = new ArrayList<>();
        int[] next = new int[1];
        // The loop stops exactly at end; trailing bytes shorter than an op head make parseOp
        // return null and drop the batch, while a 13-byte batch yields an empty op list.
        for (int pos = off + BATCH_HEAD; pos < end; pos = next[0]) {
            Op op = parseOp(bytes, pos, end, next);
            if (op == null) return null;                        // malformed op -> drop batch
            ops.add(op);
        }
        // Only bit 0 of the flags byte is read, as the reset flag.
        return new Batch(u32(bytes, off), u32(bytes, off + 4), width, height, (bytes[off + 12] & 1) != 0, ops);
    }

    /** op.buf = stream(1) + flags(1: bit0 keyframe) + frame(4) + media payload. */
    static Video parseVideo(Op op) {
        // Six header bytes: stream, flags and a 4-byte frame number.
        if (op.len < 6) return null;
        return new Video(u8(op.buf, op.off), (op.buf[op.off + 1] & 1) != 0, u32(op.buf, op.off + 2),
                op.buf, op.off + 6, op.len - 6);
    }

    // ---- tile codec ----
    static Tile parseTile(byte[] bytes, int off, int len) {
        if (len < TILE_HEAD) return null;
        // Bit 0x08 of the flags byte means a 4-byte timestamp follows the head, so data starts at
        // byte 15 instead of 11.
        int head = TILE_HEAD + ((bytes[off + 9] & 8) != 0 ? 4 : 0);     // optional timestamp
        if (len < head) return null;
        int tileCount = u16(bytes, off + 7), tileIndex = u16(bytes, off + 5);
        boolean parity = (bytes[off + 9] & TILE_PARITY) != 0;
        int k = bytes[off + 10] & 0xFF;
        if (tileCount < 1) return null;
        if (parity) {
            // A parity tile's index counts groups, not tiles: with tileCount 5 and k 2 there are
            // (5 + 1) / 2 = 3 groups, so indexes 0..2 are valid; its data must hold at least the
            // 2-byte XOR of lengths.
            if (k < 2 || tileIndex >= (tileCount + k - 1) / k || len - head < 2) return null;
        } else if (tileIndex >= tileCount) return null;
        Tile tile = new Tile(u8(bytes, off), u32(bytes, off + 1), tileIndex, tileCount, parity, k,
                bytes, off + head, len - head);
        if (head > TILE_HEAD) tile.timestamp = u32(bytes, off + TILE_HEAD);
        tile.last = (bytes[off + 9] & TILE_LAST) != 0;
        return tile;
    }

    // ---- encoders ----
    static byte[] encodeOp(int code, int x, int y, int w, int h, long version, int store, byte[] body) {
        // A non-negative store sets OP_STORE and prepends the index; parseOp accepts that bit only
        // on L and J codes.
        boolean withMeta = store >= 0;
        int opDataLen = body.length + (withMeta ? 2 : 0);
        byte[] out = new byte[17 + opDataLen];
        out[0] = (byte) ((code & 0x7F) | (withMeta ? OP_STORE : 0));
        put16(out, 1, x);
        put16(out, 3, y);
        put16(out, 5, w);
        put16(out, 7, h);
        put32(out, 9, version);
        // The length field counts the 2 index bytes too, matching parseOp, which subtracts them.
        put32(out, 13, opDataLen);
        int bodyStart = 17;
        if (withMeta) {
            put16(out, 17, store);
            bodyStart = 19;
        }
        System.arraycopy(body, 0, out, bodyStart, body.length);
        return out;
    }

    /** opPayloads = pre-encoded ops ({opHead} + data). */
    static byte[] encodeBatch(long batch, long timestamp, int width, int height, boolean reset, List<byte[]> opPayloads) {
        int bodyLen = BATCH_HEAD;
        for (byte[] opPayload : opPayloads) bodyLen += opPayload.length;
        byte[] out = new byte[bodyLen];
        put32(out, 0, batch);
        put32(out, 4, timestamp);
        put16(out, 8, width);
        put16(out, 10, height);
        // Only FLAG_RESET is ever set in the flags byte.
        out[12] = (byte) (reset ? FLAG_RESET : 0);
        int off = BATCH_HEAD;
        for (byte[] opPayload : opPayloads) {
            System.arraycopy(opPayload, 0, out, off, opPayload.length);
            off += opPayload.length;
        }
        return out;
    }

    static byte[] solidData(int r, int g, int b) {        // {r,g,b,a}
        return new byte[]{(byte) r, (byte) g, (byte) b, (byte) 0xFF};
    }

    /**
     * Eight bytes: source x and y as u16, then version as u32.
     */
    static byte[] copyData(int sx, int sy, long version) {
        byte[] out = new byte[8];
        put16(out, 0, sx);
        put16(out, 2, sy);
        put32(out, 4, version);
        return out;
    }

    static byte[] cacheData(int key, long version) {
        byte[] out = new byte[6];
        put16(out, 0, key);
        put32(out, 2, version);
        return out;
    }

    /**
     * Same layout parseVideo reads; the timestamp argument lands in the frame field.
     */
    static byte[] videoData(int stream, boolean keyframe, long timestamp, byte[] media) {
        byte[] out = new byte[6 + media.length];
        out[0] = (byte) stream;
        out[1] = (byte) (keyframe ? 1 : 0);
        put32(out, 2, timestamp);
        System.arraycopy(media, 0, out, 6, media.length);
        return out;
    }

    /** One message's tiles; with k >= 2 and more than one tile, appends an XOR parity tile
     *  per group of k tiles. */
    static List<byte[]> splitTile(int gen, long msg, byte[] payload, int payloadPerTile, int k) {
        return splitTile(gen, msg, payload, payloadPerTile, k, false);
    }

    /** encrypted = set TILE_LAST on every tile. */
    static List<byte[]> splitTile(int gen, long msg, byte[] payload, int payloadPerTile, int k, boolean encrypted) {
        // At least one tile, so an empty payload still sends one zero-length tile; 2500 bytes at
        // 1164 per tile gives 3 tiles of 1164, 1164 and 172.
        int tileCount = Math.max(1, (payload.length + payloadPerTile - 1) / payloadPerTile);
        List<byte[]> msgs = new ArrayList<>();
        List<int[]> spans = new ArrayList<>();
        for (int i = 0; i < tileCount; i++) {
            // The last span is clipped to the payload end; earlier spans are exactly
            // payloadPerTile long.
            int start = i * payloadPerTile, len = Math.min(payload.length, start + payloadPerTile) - start;
            spans.add(new int[]{start, len});
            byte[] msgBytes = tileHead(gen, msg, i, tileCount, false, k, len);
            if (encrypted) msgBytes[9] |= TILE_LAST;
            System.arraycopy(payload, start, msgBytes, TILE_HEAD, len);
            msgs.add(msgBytes);
        }
        // Parity is added only when k is at least 2 and there is more than one tile.
        if (k < 2 || tileCount <= 1) return msgs;
        for (int groupStart = 0; groupStart < tileCount; groupStart += k) {     // parity groups
            int groupEnd = Math.min(tileCount, groupStart + k), maxLen = 0;
            for (int i = groupStart; i < groupEnd; i++) maxLen = Math.max(maxLen, spans.get(i)[1]);
            // The parity index is the group number, and its body is 2 + the group's longest span;
            // the fresh array is zero-filled, so shorter tiles XOR in as if padded with zeros.
            byte[] parityMsg = tileHead(gen, msg, groupStart / k, tileCount, true, k, 2 + maxLen);
            if (encrypted) parityMsg[9] |= TILE_LAST;
            int lenX = 0;
            for (int i = groupStart; i < groupEnd; i++) {
                int[] span = spans.get(i);
                // XOR of the span lengths lets a receiver recover one missing tile's length:
                // lengths 1164 and 172 store 1164 ^ 172, and XOR with the known length gives back
                // the other.
                lenX ^= span[1];
                for (int j = 0; j < span[1]; j++) parityMsg[TILE_HEAD + 2 + j] ^= payload[span[0] + j];
            }
            put16(parityMsg, TILE_HEAD, lenX);
            msgs.add(parityMsg);
        }
        return msgs;
    }

    private static byte[] tileHead(int gen, long msg, int index, int tileCount, boolean parity, int k, int payload) {
        byte[] tileHead = new byte[TILE_HEAD + payload];
        tileHead[0] = (byte) gen;
        put32(tileHead, 1, msg);
        put16(tileHead, 5, index);
        put16(tileHead, 7, tileCount);
        tileHead[9] = (byte) (parity ? TILE_PARITY : 0);
        // k below 2 is written as 0, marking no parity.
        tileHead[10] = (byte) (k < 2 ? 0 : k);
        return tileHead;
    }

    /** ACK = msg(u32). */
    static byte[] encodeAck(long msg) {
        byte[] out = new byte[4];
        put32(out, 0, msg);
        return out;
    }

    /** Tile NACK = msg(u32) + missing tile indexes(u16 each). */
    static byte[] encodeNack(long msg, int[] missing) {
        // Four bytes of message id plus two per missing index.
        byte[] out = new byte[4 + 2 * missing.length];
        put32(out, 0, msg);
        for (int i = 0; i < missing.length; i++) put16(out, 4 + 2 * i, missing[i]);
        return out;
    }

    /** MSG_DRAW_FIX = repeated {x,y,w,h} (u16 each) — the wanted list. */
    static byte[] encodeFix(List<Rect> wanted) {
        byte[] out = new byte[8 * wanted.size()];
        for (int i = 0; i < wanted.size(); i++) {
            Rect wantedRect = wanted.get(i);
            int off = 8 * i;
            put16(out, off, wantedRect.x);
            put16(out, off + 2, wantedRect.y);
            put16(out, off + 4, wantedRect.w);
            put16(out, off + 6, wantedRect.h);
        }
        return out;
    }

    static List<Rect> parseFix(byte[] bytes, int off, int len) {
        List<Rect> wanted = new ArrayList<>();
        // A trailing partial entry shorter than 8 bytes is ignored.
        for (int pos = off; pos + 8 <= off + len; pos += 8) {
            wanted.add(new Rect(u16(bytes, pos), u16(bytes, pos + 2), u16(bytes, pos + 4), u16(bytes, pos + 6)));
        }
        return wanted;
    }

    /** NACK -> {msg, missing indexes...}, or null if too short. */
    static long[] parseNack(byte[] bytes, int off, int len) {
        if (len < 4) return null;
        // An odd trailing byte is dropped by the integer division.
        int count = (len - 4) / 2;
        long[] vals = new long[1 + count];
        vals[0] = u32(bytes, off);
        for (int i = 0; i < count; i++) vals[1 + i] = u16(bytes, off + 4 + 2 * i);
        return vals;
    }

    /** Serial-number (u32) comparison: a is strictly newer than b. */
    static boolean newer32(long a, long b) {
        // The difference is cast to int so wraparound counts as newer: a = 1, b = 0xFFFFFFFF gives
        // a - b = -4294967294, which as an int is 2, so true. Equal values give 0 and return
        // false, and a gap of exactly 2^31 gives Integer.MIN_VALUE, false in both directions.
        return (int) (a - b) > 0;
    }

    // ---- geometry value objects ----
    /** Rect plus offset (ox, oy). */
    static final class Part {
        final int x, y, w, h, ox, oy;
        Part(Rect rect, int ox, int oy) { this.x = rect.x; this.y = rect.y; this.w = rect.w; this.h = rect.h; this.ox = ox; this.oy = oy; }
    }

    static final class Rect {
        final int x, y, w, h;
        Rect(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; }
        @Override public boolean equals(Object obj) {
            return obj instanceof Rect && ((Rect) obj).x == x && ((Rect) obj).y == y
                    && ((Rect) obj).w == w && ((Rect) obj).h == h;
        }
        /**
         * Combines the same four fields that equals compares, so equal rects hash alike.
         */
        @Override public int hashCode() { return ((x * 31 + y) * 31 + w) * 31 + h; }
        @Override public String toString() { return x + "," + y + " " + w + "x" + h; }
    }
}
