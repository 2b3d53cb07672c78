/*
 * Stateless helpers for choosing a picture-quality mode: normalising mode strings, listing the
 * modes and display labels offered for what the server supports, splitting a cache budget, sizing
 * the draw2 target and choosing a display scale step. No state is kept, so calls can come in any
 * order.
 */
package com.selraren.gtwall;

import java.util.ArrayList;
import java.util.List;

/**
 * 画质协商相关的纯函数：模式归一、候选档位与显示名、缓存配额、draw2 目标尺寸与 Retina 缩放档位。
 */
final class DrawNegotiate {
    // ==== 画质模式 ====
    static final String VIDEO = "video", DRAW = "draw", DRAW2 = "draw2", AUTO = "auto";
    /**
     * LABELS entries pair by position with the lists that modes() and labels() build.
     */
    static final String[] MODES = {VIDEO, DRAW2}, LABELS = {"显卡", "自绘"};
    private static final int[] WINDOWS_SCALES = {100, 125, 150, 175, 200, 225, 250, 300, 350, 400, 450,
            500};

    private DrawNegotiate() {}

    /**
     * 画质字段归一：draw/draw2 原样保留，其余（含 auto、null）一律 video。
     */
    static String mode(String fieldMode) {
        return DRAW.equals(fieldMode) ? DRAW : (DRAW2.equals(fieldMode) ? DRAW2 : VIDEO);
    }

    /** MODES 档位索引（未找到兜底 0=显卡）。 */
    static int modeIndex(String mode) {
        return modeIndex(mode, MODES);
    }

    static int modeIndex(String mode, String[] modes) {
        // modes[i].equals(mode) is used, so a null mode simply falls back to index 0.
        for (int i = 0; i < modes.length; i++) if (modes[i].equals(mode)) return i;
        return 0;
    }

    /**
     * 当前实际模式：draw/draw2 原样保留，其余一律 video。
     */
    static String now(String mode) {
        return DRAW.equals(mode) ? DRAW : (DRAW2.equals(mode) ? DRAW2 : VIDEO);
    }

    /** 画质指令是否为自绘档（draw 或 draw2）。 */
    static boolean instruction(String quality) {
        return DRAW.equals(quality) || DRAW2.equals(quality);
    }

    /**
     * 本端有效画质请求：video 保持 video；其余档在服务端支持自绘时请求 draw，否则降为 video。
     */
    static String request(String mode, boolean srvDraw, boolean srvDraw2) {
        String m = mode(mode);
        // A draw2 request also maps to draw when srvDraw is true.
        return VIDEO.equals(m) ? VIDEO : (srvDraw ? DRAW : VIDEO);
    }

    /**
     * 画质候选项：显卡恒有，服务端支持自绘时追加 draw。
     */
    static String[] modes(boolean srvDraw, boolean srvDraw2) {
        List<String> out = new ArrayList<>(2);
        out.add(VIDEO);
        if (srvDraw) out.add(DRAW);
        return out.toArray(new String[0]);
    }

    /** 与 modes 候选逐项对位的显示名。 */
    static String[] labels(boolean srvDraw, boolean srvDraw2) {
        List<String> out = new ArrayList<>(2);
        out.add(LABELS[0]);
        if (srvDraw) out.add(LABELS[1]);
        return out.toArray(new String[0]);
    }

    /**
     * 缓存配额：总量 1024 按 targets 均分，下限 256。
     */
    static int cacheShare(int targets) {
        // E.g. 3 targets get 1024/3 = 341 and 8 get max(256, 128) = 256; zero or negative targets
        // count as 1, giving 1024.
        return Math.max(256, 1024 / Math.max(1, targets));
    }

    /**
     * draw2 目标尺寸：按比例缩放 (srcW, srcH) 装入 (maxW, maxH)，宽高取偶数且不小于 2；
     * 任一参数小于 1 返回 null。
     */
    static int[] draw2Target(int srcW, int srcH, int maxW, int maxH) {
        if (srcW < 1 || srcH < 1 || maxW < 1 || maxH < 1) return null;
        // One scale for both axes keeps the aspect ratio; e.g. 1920x1080 into 1000x1000 gives 1000
        // and round(562.5) = 563, then masked to 1000 and 562.
        double scale = Math.min(maxW / (double) srcW, maxH / (double) srcH);
        int w = Math.max(1, (int) Math.round(srcW * scale)) & ~1;
        int h = Math.max(1, (int) Math.round(srcH * scale)) & ~1;
        // Clamping to the even part of each limit stops rounding from exceeding an odd maximum,
        // and the floor of 2 covers sizes that masked down to 0.
        return new int[]{Math.max(2, Math.min(maxW & ~1, w)), Math.max(2, Math.min(maxH & ~1, h))};
    }

    /**
     * Retina 缩放档位：取与 appKitScale×100 最接近的 Windows 档位，并以逻辑宽 logicW 在该档位下
     * 不低于 617 的最高档为上限，取二者较小者。
     */
    static int retinaScale(float appKitScale, int logicW) {
        // A non-positive scale is treated as 1x.
        float target = (appKitScale > 0 ? appKitScale : 1f) * 100f;
        int nearest = 100, fit = 100;
        for (int w : WINDOWS_SCALES) {
            if (Math.abs(w - target) < Math.abs(nearest - target)) nearest = w;
            // The list ascends, so fit ends as the largest step keeping logicW*100/w at least 617;
            // e.g. 1440 fits 225 (640) but not 250 (576). If none fits, fit stays 100.
            if (logicW * 100 / w >= 617) fit = w;
        }
        return Math.min(nearest, fit);
    }
}
