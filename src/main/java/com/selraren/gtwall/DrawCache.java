package com.selraren.gtwall;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * DrawCache: Lru (a capped LRU {key -> int slot}) and Slots
 * (raw-store version tracking). Pure bookkeeping.
 */
final class DrawCache {
    private DrawCache() {}

    /** Capped LRU over string keys -> stable integer. store() returns the slot it
     *  assigned, or the least-recently-used slot it recycled after eviction. */
    static final class Lru {
        final int capacity;
        private final Map<String, Integer> where = new HashMap<>();
        private final String[] keys;
        private final long[] used;
        private long clock;

        Lru(int capacity) {
            // Capacity is clamped to 1..CACHE_MAX, so 0 gives 1 slot and 5000 gives 1024. Both
            // arrays are sized from the clamped value.
            this.capacity = Math.max(1, Math.min(DrawFormat.CACHE_MAX, capacity));
            keys = new String[this.capacity];
            used = new long[this.capacity];
        }

        /** Slot for key (marking it most-recent), or -1 on miss. */
        int hit(String key) {
            Integer slot = where.get(key);
            if (slot == null) return -1;
            used[slot] = ++clock;
            return slot;
        }

        /** Slot for key: the first free slot, else the LRU entry's slot after evicting it. */
        int store(String key) {
            // A key already present keeps its slot and only gets a fresh stamp, so one key never
            // holds two slots.
            int existing = hit(key);
            if (existing >= 0) return existing;
            int free = -1;
            for (int i = 0; i < capacity; i++) if (keys[i] == null) { free = i; break; }
            if (free < 0) {
                int lru = 0;
                // The oldest stamp is evicted, and ties keep the lowest index. This scan only runs
                // when no slot is empty.
                for (int i = 1; i < capacity; i++) if (used[i] < used[lru]) lru = i;
                where.remove(keys[lru]);
                free = lru;
            }
            keys[free] = key;
            used[free] = ++clock;
            where.put(key, free);
            return free;
        }

        /** Drop the key occupying slot. */
        void forget(int slot) {
            if (slot >= 0 && slot < capacity && keys[slot] != null) {
                where.remove(keys[slot]);
                keys[slot] = null;
                used[slot] = 0;
            }
        }

        void clear() { Arrays.fill(keys, null); Arrays.fill(used, 0); where.clear(); clock = 0; }
    }

    /** Raw-store per-slot version: (tag, width, height); 0-width = empty. */
    static final class Slots {
        private final long[] tags = new long[DrawFormat.CACHE_MAX];
        private final int[] widths = new int[DrawFormat.CACHE_MAX];
        private final int[] heights = new int[DrawFormat.CACHE_MAX];

        int limit = DrawFormat.CACHE_MAX;          // <= CACHE_MAX

        /** Store if strictly newer (serial-number); false = stale/out-of-range, ignored. */
        boolean put(int key, long tag, int width, int height) {
            // The index is bounded by both limit and CACHE_MAX, so a limit set above the array
            // size cannot index past it.
            if (key < 0 || key >= Math.min(limit, DrawFormat.CACHE_MAX)
                    || width > DrawFormat.CELL || height > DrawFormat.CELL || width < 1 || height < 1) return false;
            // An empty slot accepts any tag. An occupied slot accepts only a newer one, so equal
            // or older tags are ignored.
            if (widths[key] > 0 && !DrawFormat.newer32(tag, tags[key])) return false;
            tags[key] = tag & 0xFFFFFFFFL;
            widths[key] = width;
            heights[key] = height;
            return true;
        }

        boolean match(int key, long tag, int width, int height) {
            return key >= 0 && key < DrawFormat.CACHE_MAX
                    && widths[key] != 0 && tags[key] == (tag & 0xFFFFFFFFL)
                    && widths[key] == width && heights[key] == height;
        }

        void clear() { Arrays.fill(widths, 0); Arrays.fill(heights, 0); Arrays.fill(tags, 0); }
        int size() { int count = 0; for (int width : widths) if (width > 0) count++; return count; }
    }
}
