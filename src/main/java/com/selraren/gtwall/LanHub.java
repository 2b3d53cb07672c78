/*
 * Keeps a process-wide register of LAN peers keyed by device id, and connects to them through one
 * shared LanDirect. register stores each handshake result: the peer snapshot, a Device card, the
 * password and the remember flag. dial rebuilds a LanDirect.Request from that entry, refreshes the
 * broadcast targets and connects. On success it updates the snapshot, and on a failure with stop
 * set it drops the password. park lets a finished connection wait briefly so the next view dial
 * for the same id can take it instead of redialling. The entries map is locked on itself, while
 * the shared LanDirect and the fallback UDP socket are guarded by the class lock.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 局域网直连：发现、登记对端（设备 id → 对端快照 + 密码 + 设备卡），并按册中快照发起连接。
 */
final class LanHub {
    private LanHub() {}

    /** park 留下的连接最多保留这么久，超时就重新拨。 */
    private static final long PARK_MS = 3000L;

    /**
     * The scalar fields are volatile because dial reads peer, code and remember, and writes peer
     * and code, after leaving the entries lock. parked is only read and written while that lock is
     * held.
     */
    private static final class Entry {
        volatile LanDirect.Peer peer;
        volatile Device device;
        volatile String code;        // null = 密码还没给(或已 forget)
        volatile boolean remember;

        LanDirect.Result parked;     // park 留下、等待 dial 取走的连接
    }

    /**
     * Guarded by synchronizing on the map itself. Being a LinkedHashMap, ids and codes list
     * devices in first-registration order; re-registering a known id updates its entry in place
     * without moving it.
     */
    private static final Map<String, Entry> entries = new LinkedHashMap<>();
    /** Wall 没有 UDP 口时自己开的兜底 UDP 口。 */
    private static Rudp ownUdp;

    /** 全进程共用一个 LanDirect。 */
    private static LanDirect core;
    /** 存储读写走 Wall 的 Store。 */
    static synchronized LanDirect core(Wall w) {
        // Storage reads go through Store.str with an empty-string default, so a missing key reads
        // as "".
        if (core == null) {
            Store st = w.store;
            core = new LanDirect(new LanDirect.Storage() {
                public String get(String k) { return st.str(k, ""); }
                public void put(String k, String v) { st.put(k, v); }
            }, Log::info);
            core.os = "Android";
            core.ver = "1.15.47";
        }
        core.name = w.deviceName();   // 设备名可能改过，每次取用时更新
        return core;
    }

    static List<LanDirect.Peer> scan(Wall w) {
        LanDirect core = core(w);
        refreshTargets(w, core);    // 搜之前刷新广播地址
        return core.scan();
    }

    /** 收集 WiFi / 以太网各网段的定向广播地址，扫描和连接时额外发一份。 */
    private static void refreshTargets(Wall w, LanDirect direct) {
        // Addresses are deduplicated by their string form, and only WiFi and Ethernet networks
        // count. If a RuntimeException stops the loop, the addresses found so far are still
        // stored; without a ConnectivityManager the list is empty.
        List<String> targets = new ArrayList<>();
        try {
            ConnectivityManager cm = (ConnectivityManager) w.app().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    if (caps == null || !(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
                    LinkProperties lp = cm.getLinkProperties(n);
                    if (lp == null) continue;
                    for (LinkAddress la : lp.getLinkAddresses()) {
                        InetAddress b = LanDirect.broadcastOf(la.getAddress(), la.getPrefixLength());
                        if (b != null && !targets.contains(b.getHostAddress())) targets.add(b.getHostAddress());
                    }
                }
            }
        } catch (RuntimeException ignored) {}
        // The list is replaced on each call rather than merged, so a network that has gone away
        // drops out of the next scan or dial.
        direct.extraTargets = targets;
    }

    /** 这台是不是已登记的局域网设备。 */
    static boolean isLan(String id) {
        // A null id returns false without a map lookup.
        synchronized (entries) { return id != null && entries.containsKey(id); }
    }

    /** 册中所有已知的密码。 */
    static java.util.List<String> codes() {
        java.util.List<String> out = new ArrayList<>();
        synchronized (entries) {
            // Entries with remember set to false still add their code; only null or empty codes
            // are skipped.
            for (Entry e : entries.values())
                if (e.code != null && !e.code.isEmpty()) out.add(e.code);
        }
        return out;
    }

    /** 这台是不是按 IP 地址连上的。 */
    static boolean isIp(String id) {
        synchronized (entries) {
            Entry e = id == null ? null : entries.get(id);
            return e != null && e.peer != null && e.peer.viaIp();
        }
    }

    static LanDirect.Result ipConnect(Wall w, String ip, String code, boolean remember) {
        // Unlike scan and dial, this does not refresh the broadcast targets first; going through
        // core only refreshes the device name.
        return core(w).ipConnect(ip, code, remember);
    }

    /** 优先用 Wall 的 UDP 口，没有就自己开一个；开不了返回 null。 */
    static Rudp udp(Wall w) {
        // The Wall socket is checked on every call, so once it exists it is used even if a
        // fallback was already opened.
        Rudp u = w.rendezvous().udp();
        if (u != null) return u;
        synchronized (LanHub.class) {
            // A failed open leaves ownUdp null, so the next call tries again; the lock keeps two
            // callers from opening two sockets.
            if (ownUdp == null) try {
                ownUdp = Rudp.open(0);
                Log.info("[承载] 打洞的 UDP 没开，自己开了一个");
            } catch (java.io.IOException e) {
                Log.info("[承载] UDP 开不了，只能用 TCP：" + e.getMessage());
            }
            return ownUdp;
        }
    }

    static String carrierOf(Wall w, String id) {
        return core(w).carrierOf(id);
    }

    static void setCarrier(Wall w, String id, String carrier) {
        core(w).setCarrier(id, carrier);
    }

    /** 册中这台的设备卡；没登记过为 null。 */
    static Device device(String id) {
        synchronized (entries) {
            Entry e = entries.get(id);
            return e == null ? null : e.device;
        }
    }

    static List<String> ids() {
        synchronized (entries) { return new ArrayList<>(entries.keySet()); }
    }

    /** 把握手得到的对端录入册中；code 为 null 时保留原来的密码。 */
    static Device register(LanDirect.Peer peer, String code, boolean remember) {
        Device d;
        try {
            // The Device card is built from a JSON snapshot of the peer, with os defaulting to
            // Windows when the peer's os is empty.
            d = new Device(new org.json.JSONObject()
                    .put("id", peer.id).put("name", peer.name)
                    .put("os", peer.os.isEmpty() ? "Windows" : peer.os).put("version", peer.ver));
        } catch (org.json.JSONException e) { throw new IllegalStateException(e); }
        synchronized (entries) {
            Entry e = entries.get(peer.id);
            if (e == null) { e = new Entry(); entries.put(peer.id, e); }
            e.peer = peer;
            e.device = d;
            // A null code keeps the stored password, but remember is overwritten every time.
            if (code != null) e.code = code;
            e.remember = remember;
            return d;
        }
    }

    static void park(String id, LanDirect.Result r) {
        LanDirect.Result old;
        synchronized (entries) {
            Entry e = entries.get(id);
            // An unknown id closes r at once, so the caller gives up ownership of r in every case.
            if (e == null) { r.close(); return; }       // 不在册中，直接关掉
            old = e.parked; e.parked = r;
        }
        // A connection already parked for this id is replaced, and it is closed outside the lock.
        if (old != null) old.close();
        Thread reper = new Thread(() -> {               // 到时仍没被取走就关掉
            try { Thread.sleep(3500); } catch (InterruptedException ignored) {}
            boolean expired;
            synchronized (entries) {
                Entry e = entries.get(id);
                // Identity check: if dial took r or a later park replaced it, the entry no longer
                // points to r and r is left open.
                expired = e != null && e.parked == r;
                if (expired) e.parked = null;
            }
            if (expired) r.close();
        }, "gtwall-lan-park");
        // Daemon, so a pending timer never keeps the process alive.
        reper.setDaemon(true);
        reper.start();
    }

    /**
     * 按册中的快照连过去。view 模式先取 park 留下的连接：没超时且 socket 还在就直接用，否则关掉重新拨。
     */
    static LanDirect.Result dial(Wall w, String id) {
        return dial(w, id, "view");
    }

    static LanDirect.Result dial(Wall w, String id, String mode) {
        Entry entry;
        LanDirect.Result handed;
        synchronized (entries) {
            entry = entries.get(id);
            // park 留下的连接只给 view 用
            handed = "view".equals(mode) && entry != null ? entry.parked : null;
            // Taking the connection clears the slot under the lock, so two concurrent view dials
            // cannot both receive it.
            if (entry != null && handed != null) entry.parked = null;
        }
        // An unregistered id yields a synthetic failure with stop set instead of throwing.
        if (entry == null) {
            LanDirect.Result r = new LanDirect.Result();
            r.error = "gone"; r.reason = "找不到这台电脑了"; r.stop = true;
            return r;
        }
        if (handed != null) {
            // A parked result is reused only while it is younger than PARK_MS and still has a
            // socket. Otherwise it is closed and a fresh connect follows.
            if (System.currentTimeMillis() - handed.at > PARK_MS || handed.socket == null) handed.close();
            else return handed;
        }
        LanDirect.Request rq = new LanDirect.Request();
        rq.peer = entry.peer;
        rq.code = entry.code;
        rq.remember = entry.remember;
        rq.tryCred = true;
        // Any mode other than "file" is sent as "view".
        rq.mode = "file".equals(mode) ? "file" : "view";
        rq.preamble = false;
        LanDirect core = core(w);
        refreshTargets(w, core);
        LanDirect.Result r = core.connect(rq);
        if (r.ok && r.peer != null) entry.peer = r.peer;   // 连上后记下对端的最新快照
        if (!r.ok && r.stop) entry.code = null;    // 密码被拒：丢掉记住的密码
        return r;
    }

    /** 忘掉这台的凭据，册中的密码也清掉。 */
    static void forget(Wall w, String id) {
        // The entry itself stays, so isLan and device still report this id; only codes and the
        // next dial lose the password.
        core(w).forget(id);
        synchronized (entries) {
            Entry e = entries.get(id);
            if (e != null) e.code = null;
        }
    }
}
