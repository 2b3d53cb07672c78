/*
 * Translates keys between Android input, a Windows virtual-key (VK) numbering and on-screen
 * labels, all as plain int codes. fromKeyEvent turns a KeyEvent into a VK that may carry the
 * HARD_EXT and HARD_SIDE bits. It falls back to fromAndroid for ordinary keys and asks extended
 * whether to add HARD_EXT. forChar maps a typed character to a VK plus a Shift flag, name gives
 * the label for a code, and groups uses name to build the rows of the key panel. Mouse buttons and
 * wheel directions share the same int space through negative synthetic codes, and the class holds
 * no mutable state.
 */
package com.selraren.gtwall;

import android.view.KeyEvent;

/**
 * 键位统一用 Windows 虚拟键码（VK）；Android 的 KeyEvent 码在这里换算成 Windows VK。
 */
final class Keys {
    private Keys() {}

    // —— 修饰键 VK ——
    static final int SHIFT = 0x10, CTRL = 0x11, ALT = 0x12, WIN = 0x5B;

    // 合成码：小键盘回车、鼠标按键和滚轮（鼠标用负数，不与 VK 冲突）
    static final int NUMPAD_ENTER = 0x10D;
    static final int MOUSE_LEFT = -1, MOUSE_RIGHT = -2, MOUSE_MIDDLE = -3, MOUSE_X1 = -4, MOUSE_X2 = -5;
    static final int WHEEL_UP = -10, WHEEL_DOWN = -11;

    // 附加在 VK 上的标志位：HARD_EXT 表示扩展键（bit 8），HARD_SIDE 表示右侧 / 小键盘一侧的键（bit 9）
    static final int HARD_EXT = 0x100;
    static final int HARD_SIDE = 0x200;

    /**
     * Range checks run before the switch, so letters (0x41..0x5A), digits (0x30..0x39), F1..F12
     * and numpad digits never reach it. The switch only matches exact codes, so a code carrying
     * HARD_EXT or HARD_SIDE, such as 0x126, falls to the default and prints as hex.
     */
    static String name(int key) {
        if (key >= 'A' && key <= 'Z') return String.valueOf((char) key);
        if (key >= '0' && key <= '9') return String.valueOf((char) key);
        // 0x70 gives F1 and 0x7B gives F12, since 0x7B - 0x70 + 1 = 12.
        if (key >= 0x70 && key <= 0x7B) return "F" + (key - 0x70 + 1);
        // Numpad digits get a fixed prefix plus the digit, so 0x65 gives the prefix followed by 5.
        if (key >= 0x60 && key <= 0x69) return "\u5c0f" + (key - 0x60);
        return switch (key) {
            case MOUSE_LEFT -> "\u5de6\u952e";
            case MOUSE_RIGHT -> "\u53f3\u952e";
            case MOUSE_MIDDLE -> "\u4e2d\u952e";
            case MOUSE_X1 -> "\u4fa7\u952e1";
            case MOUSE_X2 -> "\u4fa7\u952e2";
            case WHEEL_UP -> "\u6eda\u8f6e\u4e0a";
            case WHEEL_DOWN -> "\u6eda\u8f6e\u4e0b";

            case SHIFT -> "Shift";
            case CTRL -> "Ctrl";
            case ALT -> "Alt";
            case WIN -> "Win";
            case 0x08 -> "\u9000\u683c"; case 0x09 -> "Tab"; case 0x0D -> "\u56de\u8f66"; case 0x20 -> "\u7a7a\u683c";
            case 0x1B -> "Esc"; case 0x14 -> "\u5927\u5199"; case 0x2C -> "\u622a\u5c4f"; case 0x90 -> "NumLock";
            case 0x25 -> "\u2190"; case 0x26 -> "\u2191"; case 0x27 -> "\u2192"; case 0x28 -> "\u2193";
            case 0x21 -> "PgUp"; case 0x22 -> "PgDn"; case 0x23 -> "End"; case 0x24 -> "Home";
            case 0x2D -> "Ins"; case 0x2E -> "Del";
            case 0xBA -> ";"; case 0xBB -> "="; case 0xBC -> ","; case 0xBD -> "-"; case 0xBE -> ".";
            case 0xBF -> "/"; case 0xC0 -> "`"; case 0xDB -> "["; case 0xDC -> "\\"; case 0xDD -> "]"; case 0xDE -> "'";
            case NUMPAD_ENTER -> "\u5c0f\u56de\u8f66"; case 0x6A -> "\u5c0f*"; case 0x6B -> "\u5c0f+"; case 0x6D -> "\u5c0f-"; case 0x6E -> "\u5c0f."; case 0x6F -> "\u5c0f/";
            case 0x5D -> "\u83dc\u5355";
            // Zero, which fromKeyEvent and fromAndroid return for an unrecognised key, shows as an
            // empty label. Any other unknown code shows as hex, and a negative one prints its
            // two's-complement form, so -6 gives 0xfffffffa.
            default -> key == 0 ? "" : "0x" + Integer.toHexString(key);
        };
    }

    /** 键盘面板上的一个键：键码与显示名。 */
    static final class Key {
        /**
         * Immutable pair; groups always fills label from name(code), so the panel shows the same
         * text name gives elsewhere.
         */
        final int code; final String label;
        Key(int c, String l) { code = c; label = l; }
    }

    /**
     * Builds fresh lists on every call, so callers may modify the result. Six rows are appended in
     * order, and then the numpad row is inserted, for seven rows in all.
     */
    static java.util.List<java.util.List<Key>> groups() {
        java.util.List<java.util.List<Key>> g = new java.util.ArrayList<>();
        java.util.List<Key> row;
        row = new java.util.ArrayList<>();
        for (int k : new int[]{MOUSE_LEFT, MOUSE_RIGHT, MOUSE_MIDDLE, MOUSE_X1, MOUSE_X2, WHEEL_UP, WHEEL_DOWN})
            row.add(new Key(k, name(k)));
        g.add(row);
        row = new java.util.ArrayList<>();
        // 空格 回车 Esc Tab、修饰键、方向键
        for (int k : new int[]{0x20, 0x0D, 0x1B, 0x09, SHIFT, CTRL, ALT, 0x08, 0x14, WIN, 0x26, 0x28, 0x25, 0x27})
            row.add(new Key(k, name(k)));
        g.add(row);
        row = new java.util.ArrayList<>();
        // 数字 0-9，然后 ` - =
        for (int k = '0'; k <= '9'; k++) row.add(new Key(k, name(k)));
        for (int k : new int[]{0xC0, 0xBD, 0xBB}) row.add(new Key(k, name(k)));
        g.add(row);
        row = new java.util.ArrayList<>();
        // 字母按 QWERTY 键盘的顺序
        for (char c : "QWERTYUIOPASDFGHJKLZXCVBNM".toCharArray())
            row.add(new Key(c, name(c)));
        g.add(row);
        row = new java.util.ArrayList<>();
        for (int k = 0x70; k <= 0x7B; k++) row.add(new Key(k, name(k)));
        g.add(row);
        row = new java.util.ArrayList<>();
        // 标点
        for (int k : new int[]{0xDB, 0xDD, 0xDC, 0xBA, 0xDE, 0xBC, 0xBE, 0xBF}) row.add(new Key(k, name(k)));
        // 编辑 / 导航键
        for (int k : new int[]{0x2D, 0x2E, 0x24, 0x23, 0x21, 0x22, 0x2C, 0x5D}) row.add(new Key(k, name(k)));
        g.add(row);
        // 数字小键盘
        row = new java.util.ArrayList<>();
        for (int k : new int[]{0x90, 0x6F, 0x6A, 0x6D, 0x67, 0x68, 0x69, 0x6B, 0x64, 0x65, 0x66,
                0x61, 0x62, 0x63, NUMPAD_ENTER, 0x60, 0x6E})
            row.add(new Key(k, name(k)));
        // After this insert the order is mouse, numpad, space/modifiers/arrows, digits, letters,
        // F1..F12, then punctuation with editing keys; every row after the mouse row moves down
        // one index.
        g.add(1, row);  // 插在鼠标组之后
        return g;
    }

    /** KeyEvent → VK（可带 HARD_EXT / HARD_SIDE 标志位）；认不出的返回 0。 */
    static int fromKeyEvent(android.view.KeyEvent e) {
        // The switch handles keys whose side or extended bit would be lost in fromAndroid, which
        // folds left and right modifiers into one VK. Any other code falls out of the switch
        // unless it is a numpad digit or dot.
        int kc = e.getKeyCode();
        // 右侧修饰键、系统键和小键盘运算键直接给出带标志的码
        switch (kc) {
            // Right Alt and right Ctrl get both bits and right Shift gets only HARD_SIDE. Left
            // Alt, Shift and Ctrl are not listed here, so they reach fromAndroid and come out as
            // bare VKs, since extended rejects 0x10..0x12.
            case KeyEvent.KEYCODE_ALT_RIGHT: return ALT | HARD_EXT | HARD_SIDE;
            case KeyEvent.KEYCODE_SHIFT_RIGHT: return SHIFT | HARD_SIDE;
            case KeyEvent.KEYCODE_CTRL_RIGHT: return CTRL | HARD_EXT | HARD_SIDE;
            case KeyEvent.KEYCODE_MENU: return 0x5D | HARD_EXT;
            case KeyEvent.KEYCODE_NUM_LOCK: return 0x90 | HARD_EXT;
            case KeyEvent.KEYCODE_SYSRQ: return 0x2C | HARD_EXT;
            case KeyEvent.KEYCODE_BREAK: return 0x13;
            case KeyEvent.KEYCODE_SCROLL_LOCK: return 0x91;
            case KeyEvent.KEYCODE_META_LEFT: return WIN | HARD_EXT;
            case KeyEvent.KEYCODE_META_RIGHT: return 0x5C | HARD_EXT;
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE: return 0x6F | HARD_EXT;
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY: return 0x6A;
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: return 0x6D;
            case KeyEvent.KEYCODE_NUMPAD_ADD: return 0x6B;
            case KeyEvent.KEYCODE_NUMPAD_COMMA: return 0xBC | HARD_SIDE;
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return 0x0D | HARD_EXT | HARD_SIDE;
            case KeyEvent.KEYCODE_NUMPAD_EQUALS: return 0xBB | HARD_SIDE;
            default:
                // Android numpad 0..9 are 0x90..0x99 and the numpad dot is 0x9E. With NumLock on,
                // 0x95 gives 0x95 - 0x90 + 0x60 = 0x65. With NumLock off the key indexes the table
                // instead and gains HARD_SIDE, so index 0 gives 0x2D | 0x200 = 0x22D and the dot
                // gives 0x22E.
                if ((kc >= 0x90 && kc <= 0x99) || kc == 0x9E)       // NUMPAD_0..9、小数点
                    return e.isNumLockOn() ? (kc == 0x9E ? 0x6E : kc - 0x90 + 0x60)
                            // NumLock 关时按导航键发，带 HARD_SIDE
                            : ((kc == 0x9E ? 0x2E
                                : new int[]{0x2D, 0x23, 0x28, 0x22, 0x25, 0x0C, 0x27, 0x24, 0x26, 0x21}[kc - 0x90])
                                | HARD_SIDE);
        }
        // KEYCODE_DPAD_UP maps to 0x26, which extended accepts, giving 0x126; KEYCODE_A maps to
        // 0x41 and stays 0x41. Zero is returned unflagged so callers can still test it for an
        // unrecognised key.
        int a = fromAndroid(kc);
        return a == 0 ? 0 : a | (extended(a) ? HARD_EXT : 0);
    }

    /** 字符 → {vk, 是否要按 Shift}；没有对应键的返回 null。 */
    static int[] forChar(char c) {
        // Returns a new two-element array on each call: index 0 is the VK, and index 1 is 1 when
        // Shift must be held, otherwise 0. Lowercase letters share their capital's VK, so 'q'
        // gives {0x51, 0} and 'Q' gives {0x51, 1}.
        if (c >= 'a' && c <= 'z') return new int[]{Character.toUpperCase(c), 0};
        if (c >= 'A' && c <= 'Z') return new int[]{c, 1};
        if (c >= '0' && c <= '9') return new int[]{c, 0};
        return switch (c) {
            // Only '\n' maps to Enter; '\r' and other control characters reach the default and
            // yield null.
            case '\n' -> new int[]{0x0D, 0};
            case '\t' -> new int[]{0x09, 0};
            case ' ' -> new int[]{0x20, 0};
            case '-' -> new int[]{0xBD, 0}; case '_' -> new int[]{0xBD, 1};
            case '=' -> new int[]{0xBB, 0}; case '+' -> new int[]{0xBB, 1};
            case '[' -> new int[]{0xDB, 0}; case '{' -> new int[]{0xDB, 1};
            case ']' -> new int[]{0xDD, 0}; case '}' -> new int[]{0xDD, 1};
            case '\\' -> new int[]{0xDC, 0}; case '|' -> new int[]{0xDC, 1};
            case ';' -> new int[]{0xBA, 0}; case ':' -> new int[]{0xBA, 1};
            case '\'' -> new int[]{0xDE, 0}; case '"' -> new int[]{0xDE, 1};
            case ',' -> new int[]{0xBC, 0}; case '<' -> new int[]{0xBC, 1};
            case '.' -> new int[]{0xBE, 0}; case '>' -> new int[]{0xBE, 1};
            case '/' -> new int[]{0xBF, 0}; case '?' -> new int[]{0xBF, 1};
            case '`' -> new int[]{0xC0, 0}; case '~' -> new int[]{0xC0, 1};
            // Shifted digit-row symbols reuse the digit's VK with the Shift flag, so '@' gives
            // {0x32, 1}.
            case '!' -> new int[]{'1', 1}; case '@' -> new int[]{'2', 1};
            case '#' -> new int[]{'3', 1}; case '$' -> new int[]{'4', 1};
            case '%' -> new int[]{'5', 1}; case '^' -> new int[]{'6', 1};
            case '&' -> new int[]{'7', 1}; case '*' -> new int[]{'8', 1};
            case '(' -> new int[]{'9', 1}; case ')' -> new int[]{'0', 1};
            default -> null;     // 中文等没有对应键
        };
    }

    /** 这个 VK 是不是扩展键（发送时要置扩展键标志） */
    static boolean extended(int a) {
        // fromKeyEvent applies this to every key that reaches fromAndroid. The arrow, Home, End,
        // PgUp and PgDn keys form the single range 0x21..0x28.
        return (a >= 0x21 && a <= 0x28)                       // 上下左右、Home、End、PgUp、PgDn
                || a == 0x2C || a == 0x2D || a == 0x2E        // PrtSc、Ins、Del
                || a == 0x5B || a == 0x5C || a == 0x5D        // Win 左/右、菜单键
                || a == 0x6F || a == 0x90                     // 小键盘 /、NumLock
                || a == 0xA3 || a == 0xA5;                    // 右 Ctrl、右 Alt
    }

    /** Android 键码 → Windows VK；不认识的返回 0。 */
    static int fromAndroid(int kc) {
        // Android's KEYCODE_A is 29, and 29 + 36 = 65 = 'A'; KEYCODE_0 is 7, and 7 + 41 = 48 =
        // '0'. Both blocks are contiguous, so one offset serves every key in each block.
        if (kc >= KeyEvent.KEYCODE_A && kc <= KeyEvent.KEYCODE_Z) return kc + 36;   // → 'A'
        if (kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9) return kc + 41;   // → '0'
        // F1..F12 are contiguous Android codes, so F5 becomes 0x70 + 4 = 0x74.
        if (kc >= KeyEvent.KEYCODE_F1 && kc <= KeyEvent.KEYCODE_F12) return 0x70 + (kc - KeyEvent.KEYCODE_F1);
        // Here numpad digits map the same whatever the NumLock state; the NumLock-dependent
        // mapping is done in fromKeyEvent.
        if (kc >= KeyEvent.KEYCODE_NUMPAD_0 && kc <= KeyEvent.KEYCODE_NUMPAD_9) return kc - KeyEvent.KEYCODE_NUMPAD_0 + 0x60;
        // Left and right modifiers collapse to one VK; only fromKeyEvent's flags keep the side.
        if (kc == KeyEvent.KEYCODE_ALT_LEFT || kc == KeyEvent.KEYCODE_ALT_RIGHT) return 0x12;
        if (kc == KeyEvent.KEYCODE_SHIFT_LEFT || kc == KeyEvent.KEYCODE_SHIFT_RIGHT) return 0x10;
        if (kc == KeyEvent.KEYCODE_CTRL_LEFT || kc == KeyEvent.KEYCODE_CTRL_RIGHT) return 0x11;
        return switch (kc) {
            case KeyEvent.KEYCODE_TAB -> 0x09;
            case KeyEvent.KEYCODE_SPACE -> 0x20;
            case KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> 0x0D;
            case KeyEvent.KEYCODE_DEL -> 0x08;            // 安卓 DEL = 退格
            case KeyEvent.KEYCODE_FORWARD_DEL -> 0x2E;    // 前向删除才是 VK_DELETE
            case KeyEvent.KEYCODE_ESCAPE -> 0x1B;
            case KeyEvent.KEYCODE_CAPS_LOCK -> 0x14;
            case KeyEvent.KEYCODE_DPAD_UP -> 0x26;
            case KeyEvent.KEYCODE_DPAD_DOWN -> 0x28;
            case KeyEvent.KEYCODE_DPAD_LEFT -> 0x25;
            case KeyEvent.KEYCODE_DPAD_RIGHT -> 0x27;
            case KeyEvent.KEYCODE_MOVE_HOME -> 0x24;
            case KeyEvent.KEYCODE_INSERT -> 0x2D;
            case KeyEvent.KEYCODE_META_LEFT, KeyEvent.KEYCODE_META_RIGHT -> 0x5B;
            case KeyEvent.KEYCODE_MOVE_END -> 0x23;
            case KeyEvent.KEYCODE_PAGE_UP -> 0x21;
            case KeyEvent.KEYCODE_PAGE_DOWN -> 0x22;
            case KeyEvent.KEYCODE_MINUS -> 0xBD;
            case KeyEvent.KEYCODE_EQUALS -> 0xBB;
            case KeyEvent.KEYCODE_SEMICOLON -> 0xBA;
            case KeyEvent.KEYCODE_APOSTROPHE -> 0xDE;
            case KeyEvent.KEYCODE_COMMA -> 0xBC;
            case KeyEvent.KEYCODE_PERIOD -> 0xBE;
            case KeyEvent.KEYCODE_SLASH -> 0xBF;
            case KeyEvent.KEYCODE_GRAVE -> 0xC0;          // 反引号
            case KeyEvent.KEYCODE_LEFT_BRACKET -> 0xDB;
            case KeyEvent.KEYCODE_RIGHT_BRACKET -> 0xDD;
            case KeyEvent.KEYCODE_BACKSLASH -> 0xDC;
            default -> 0;
        };
    }

    /** 右 Shift 的硬件扫描码；其余返回 0。 */
    static int hardScan(int vk, int side) {
        // Only Shift with side 1 yields a code. Every other combination returns 0, including Shift
        // with side 0.
        return vk == SHIFT && side == 1 ? 0x36 : 0;
    }
}
