/*
 * Encodes RGB tiles losslessly and decodes them back to 4-byte-per-pixel RGBA with opaque alpha.
 * encodeL runs packL, which counts distinct colours and writes either a palette body (at most 256
 * colours, bit-packed indices) or a per-row filtered true-colour body, then compresses it with
 * headerless deflate at level 2. decodeL checks the tile size, inflates into an output capped by
 * bodyMax, and passes the body to unpackL, which returns null on any malformed input. Each thread
 * reuses one Inflater and input buffer through a ThreadLocal, so inflateRaw resets that Inflater
 * before and after each use.
 */
package com.selraren.gtwall;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * 无损瓦片编码（L）：BODY 自描述，首字节 = 子模式，整体以原始 deflate（无 zlib 头）压缩：
 * <pre>
 *  [0x00][plen-1][palette RGB][packed indices]  调色板：≤256 色，MSB 优先打包 1/2/4/8 位
 *  [0x01]{[filter][row RGB]}×H                  真彩：逐扫描行自适应滤波 0-4（最小绝对差启发式）
 * </pre>
 * 滤波无损可逆（解码逆滤波后像素逐位相等）。解码输出每像素 4 字节 RGB + 0xFF。
 */
final class DrawLossless {
    static final int L_PALETTE = 0x00;
    static final int L_RGB = 0x01;

    private DrawLossless() {}

    /** Paeth 预测。 */
    static int paeth(int a, int b, int c) {
        // p = left + up - upper-left, and the neighbour closest to p wins, ties going to a and
        // then b; e.g. a=10, b=20, c=15 gives p=15 with distances 5, 5 and 0, so c is returned.
        int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
        return pa <= pb && pa <= pc ? a : (pb <= pc ? b : c);
    }

    /**
     * 译码输出上限（bytes）：覆盖调色板与 RGB 两种 BODY 的合法最大尺寸。
     */
    static int bodyMax(int tw, int th) {
        // The first term is the RGB body (mode byte plus th rows of a filter byte and 3*tw bytes),
        // the second bounds the palette body (2 header bytes, 768 palette bytes, at most one byte
        // per pixel); for 64x64 this is max(12353, 4866) = 12353.
        long body = Math.max((long) th * (1 + 3L * tw) + 1, 770L + (long) tw * th);
        // Clamped below Integer.MAX_VALUE so the int cast and the maxOut + 1 sizing in inflateRaw
        // cannot overflow.
        return (int) Math.min(0x7FFFFFEFL, body);
    }

    /**
     * L 解包：调色板索引展开或逐行逆滤波（行首 bpp 个字节的左邻按 0 计）；
     * 模式错、调色板索引越界、滤波类型越界或长度不足 → null。输出每像素 4 字节，第四字节恒为 0xFF。
     */
    static byte[] unpackL(byte[] body, int bodyLen, int tw, int th) {
        // Rejecting an empty body here guarantees that body[0] can be read below.
        if (tw < 1 || th < 1 || bodyLen < 1) return null;
        byte[] out = new byte[tw * th * 4];
        int mode = body[0] & 0xFF;
        if (mode == L_PALETTE) {
            if (bodyLen < 2) return null;
            // Stored as count minus one so a single byte covers 1..256 colours.
            int plen = (body[1] & 0xFF) + 1;
            int bits = bitsFor(plen);
            // Each row starts on a byte boundary; e.g. tw=10 at 2 bits gives (20+7)/8 = 3 bytes,
            // with the last 4 bits unused.
            int bpl = (tw * bits + 7) / 8;                // 每扫描行打包字节数
            int idxStart = 2 + plen * 3;
            // Long arithmetic keeps the length check from overflowing on large tiles.
            if (bodyLen < idxStart + (long) bpl * th) return null;
            int mask = (1 << bits) - 1, per = 8 / bits;
            // Sized for 256 entries; only plen are filled, and any index at or above plen is
            // rejected below.
            byte[] pal = new byte[768];
            System.arraycopy(body, 2, pal, 0, plen * 3);
            int op = 0;
            for (int y = 0; y < th; y++) {
                int row = idxStart + y * bpl;
                int x = 0, bi = 0;
                while (x < tw) {
                    int b = body[row + bi++] & 0xFF;
                    for (int k = 0; k < per && x < tw; k++, x++) {
                        // Indices are read MSB first: with bits=2 the k-th index in a byte sits at
                        // shift 6, 4, 2, then 0.
                        int idx = (b >> (8 - bits * (k + 1))) & mask;
                        if (idx >= plen) return null;
                        out[op] = pal[idx * 3]; out[op + 1] = pal[idx * 3 + 1];
                        out[op + 2] = pal[idx * 3 + 2]; out[op + 3] = (byte) 0xFF;
                        op += 4;
                    }
                }
            }
            return out;
        }
        if (mode != L_RGB) return null;
        int bpp = 3, stride = tw * bpp;
        long need = 1L + (long) (stride + 1) * th;
        if (bodyLen < need) return null;
        // Two row buffers swapped after each line; prev starts all zero, so the first row sees 0
        // for up and upper-left.
        int[] cur = new int[stride], prev = new int[stride];
        for (int y = 0; y < th; y++) {
            int p = 1 + y * (stride + 1);
            int f = body[p++] & 0xFF;
            if (f > 4) return null;
            for (int x = 0; x < stride; x++) {
                int raw = body[p++] & 0xFF;
                // a is the same channel of the pixel to the left (3 bytes back), b the byte above,
                // c the byte above-left.
                int a = x >= bpp ? cur[x - bpp] : 0, b = prev[x], c = x >= bpp ? prev[x - bpp] : 0, rec;
                switch (f) {
                    case 0: rec = raw; break;
                    case 1: rec = raw + a; break;
                    case 2: rec = raw + b; break;
                    case 3: rec = raw + ((a + b) >> 1); break;
                    default: rec = raw + paeth(a, b, c); break;
                }
                // Masking undoes the modulo-256 residuals written by packL; e.g. raw 250 with a=10
                // gives 260 & 0xFF = 4.
                cur[x] = rec & 0xFF;
            }
            int op = y * tw * 4;
            for (int x = 0; x < tw; x++, op += 4) {
                out[op] = (byte) cur[x * 3]; out[op + 1] = (byte) cur[x * 3 + 1];
                out[op + 2] = (byte) cur[x * 3 + 2]; out[op + 3] = (byte) 0xFF;
            }
            int[] t = prev; prev = cur; cur = t;
        }
        return out;
    }

    /** L 译码：原始 deflate 解压后 unpackL；瓦片尺寸须在 1..8192 内。 */
    static byte[] decodeL(byte[] payload, int off, int len, int tw, int th) {
        if (tw < 1 || th < 1 || tw > 8192 || th > 8192) return null;
        int[] outLen = new int[1];
        // The returned array can be longer than the body, so the real length comes back through
        // outLen.
        byte[] body = inflateRaw(payload, off, len, bodyMax(tw, th), outLen);
        return body == null ? null : unpackL(body, outLen[0], tw, th);
    }

    /**
     * L 打包：≤256 色走调色板模式 0x00（1/2/4/8 位打包），否则真彩自适应滤波模式 0x01。
     * 输入每像素 4 字节（stride 字节行距），取前三字节 RGB。
     */
    static byte[] packL(byte[] px, int base, int w, int h, int stride) {
        // Maps each RGB value to its palette index in first-seen order.
        Map<Integer, Integer> colors = new HashMap<>();
        // One slot beyond 256 so the 257th distinct colour can be stored before the scan stops.
        int[] pal = new int[257];
        int n = 0;
        outer:
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = base + y * stride + x * 4;
                int c = ((px[o] & 0xFF) << 16) | ((px[o + 1] & 0xFF) << 8) | (px[o + 2] & 0xFF);
                if (!colors.containsKey(c)) {
                    colors.put(c, n);
                    pal[n++] = c;
                    // A 257th colour rules out palette mode, so further scanning is pointless.
                    if (n > 256) break outer;
                }
            }
        }
        if (n <= 256) {
            int bits = bitsFor(n);
            int bpl = (w * bits + 7) / 8, idxStart = 2 + n * 3;
            // The array starts zeroed, which lets the index loop below OR bits into place.
            byte[] out = new byte[idxStart + bpl * h];
            out[0] = L_PALETTE; out[1] = (byte) (n - 1);
            for (int i = 0; i < n; i++) {
                out[2 + i * 3] = (byte) (pal[i] >> 16);
                out[3 + i * 3] = (byte) (pal[i] >> 8);
                out[4 + i * 3] = (byte) pal[i];
            }
            int per = 8 / bits;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int o = base + y * stride + x * 4;
                    int idx = colors.get(((px[o] & 0xFF) << 16) | ((px[o + 1] & 0xFF) << 8) | (px[o + 2] & 0xFF));
                    // x / per picks the byte and x % per the slot; e.g. bits=4, x=2 lands in byte
                    // 1 shifted by 4, the high nibble.
                    int pos = idxStart + y * bpl + x / per;
                    out[pos] |= (byte) (idx << (8 - (x % per + 1) * bits));
                }
            }
            return out;
        }
        // 真彩自适应滤波（最小绝对差启发式）
        int bpp = 3, stride2 = w * bpp;
        long need = 1L + (long) (stride2 + 1) * h;
        byte[] out = new byte[(int) need];
        out[0] = L_RGB;
        int[] cur = new int[stride2], prev = new int[stride2];
        // Residuals for all five filters are kept so the winning row is copied without
        // recomputing.
        int[][] diff = new int[5][stride2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = base + y * stride + x * 4;
                cur[x * 3] = px[o] & 0xFF; cur[x * 3 + 1] = px[o + 1] & 0xFF; cur[x * 3 + 2] = px[o + 2] & 0xFF;
            }
            long bestS = Long.MAX_VALUE; int bestF = 0;
            for (int f = 0; f < 5; f++) {
                long sum = 0;
                for (int x = 0; x < stride2; x++) {
                    int a = x >= bpp ? cur[x - bpp] : 0, b = prev[x], c = x >= bpp ? prev[x - bpp] : 0, pred;
                    switch (f) {
                        case 0: pred = 0; break;
                        case 1: pred = a; break;
                        case 2: pred = b; break;
                        case 3: pred = (a + b) >> 1; break;
                        default: pred = paeth(a, b, c); break;
                    }
                    // Residual wraps modulo 256 so it fits one byte, matching the masking in
                    // unpackL.
                    int d = (cur[x] - pred) & 0xFF;
                    diff[f][x] = d;
                    // Residuals are costed as signed magnitudes: 255 counts as 1, so an error of
                    // -1 scores like +1.
                    sum += d < 128 ? d : 256 - d;
                }
                // Strict less-than keeps the lowest filter number on ties.
                if (sum < bestS) { bestS = sum; bestF = f; }
            }
            int p = 1 + y * (stride2 + 1);
            out[p] = (byte) bestF;
            for (int x = 0; x < stride2; x++) out[p + 1 + x] = (byte) diff[bestF][x];
            // prev receives the original pixels, not residuals, because the decoder predicts from
            // reconstructed values.
            int[] t = prev; prev = cur; cur = t;
        }
        return out;
    }

    /** 调色板索引的打包位宽（1/2/4/8）。 */
    static int bitsFor(int plen) {
        // Smallest of 1, 2, 4 or 8 bits that holds indices 0..plen-1; e.g. 5 colours need 4 bits
        // since 2 bits cover only 4.
        return plen <= 2 ? 1 : (plen <= 4 ? 2 : (plen <= 16 ? 4 : 8));
    }

    /**
     * 原始 deflate 译码（无 zlib 头）：输出硬顶 maxOut，超出或未正常结束即失败返回 null；
     * 实际长度写入 outLen[0]。
     */
    static byte[] inflateRaw(byte[] src, int off, int len, int maxOut, int[] outLen) {
        Scratch s = SCRATCH.get();
        Inflater inf = s.inflater;
        // The shared per-thread Inflater may hold state from an earlier call, so it is cleared
        // first.
        inf.reset();
        try {
            // nowrap 模式需在输入末尾补一个虚拟字节
            if (s.input.length < len + 1) s.input = new byte[Math.max(len + 1, s.input.length * 2)];
            byte[] buf = s.input;
            System.arraycopy(src, off, buf, 0, len);
            buf[len] = 0;
            inf.setInput(buf, 0, len + 1);
            // Initial guess is four times the input plus 256, at least 16384 and at least 64, but
            // never past maxOut + 1; that one extra byte is what exposes an oversized stream.
            byte[] out = new byte[Math.max(64, Math.min(maxOut + 1, Math.max(len * 4 + 256, 16384)))];
            int o = 0;
            while (!inf.finished()) {
                if (o == out.length) {
                    if (out.length > maxOut) return null;                 // 超顶即拒
                    // Doubling stops at maxOut + 1, so a stream that fills that buffer is rejected
                    // by the check above.
                    byte[] g = new byte[(int) Math.min((long) out.length * 2, maxOut + 1L)];
                    System.arraycopy(out, 0, g, 0, o);
                    out = g;
                }
                int n = inf.inflate(out, o, out.length - o);
                // No output while input is exhausted or a dictionary is required means no progress
                // is possible; the loop ends and the finished check below fails.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                o += n;
            }
            if (!inf.finished() || o > maxOut) return null;              // 未止或越顶：失败
            outLen[0] = o;
            return out;
        } catch (DataFormatException | RuntimeException e) {
            return null;
        } finally {
            // Resetting in finally leaves the Inflater clean even after an early return.
            inf.reset();
        }
    }

    /** 原始 deflate 压缩（无 zlib 头）。 */
    static byte[] deflateRaw(byte[] data, int level) {
        // true selects headerless output to match inflateRaw; end() in finally frees the native
        // deflate state.
        Deflater def = new Deflater(level, true);
        try {
            def.setInput(data);
            def.finish();
            ByteArrayOutputStream bo = new ByteArrayOutputStream(data.length / 2 + 64);
            byte[] buf = new byte[16384];
            while (!def.finished()) {
                int n = def.deflate(buf);
                bo.write(buf, 0, n);
            }
            return bo.toByteArray();
        } finally {
            def.end();
        }
    }

    /** L 编码：打包后以 2 级原始 deflate 压缩。 */
    static byte[] encodeL(byte[] px, int base, int w, int h, int stride) {
        byte[] body = packL(px, base, w, h, stride);
        return deflateRaw(body, 2);
    }

    /** 每线程复用的 Inflater 与可扩容输入缓冲。 */
    private static final class Scratch {
        /**
         * nowrap mode, matching the headerless streams from deflateRaw.
         */
        final Inflater inflater = new Inflater(true);
        byte[] input = new byte[16384];
    }
    private static final ThreadLocal<Scratch> SCRATCH = new ThreadLocal<Scratch>() {
        @Override protected Scratch initialValue() { return new Scratch(); }
    };

}
