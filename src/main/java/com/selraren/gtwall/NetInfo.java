package com.selraren.gtwall;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * 手机此刻的网络：Wi-Fi / 有线的 IPv4 地址和网段、网关指纹，以及各网卡上的公网 IPv6 地址。
 * 会合服务的 info 消息、叫醒和诊断都读它。
 */
final class NetInfo {
    /** Wi-Fi / 有线上的 IPv4 地址（点分文本）。 */
    final List<String> lan = new ArrayList<>();
    /** 公网 IPv6 地址（不带 %scope）。 */
    final List<String> v6 = new ArrayList<>();
    /** Wi-Fi / 有线的网段：{地址, 前缀长度}。 */
    final List<int[]> nets = new ArrayList<>();
    /** 连着 Wi-Fi 或有线。 */
    boolean local;
    /** 默认网关的指纹（16 位十六进制），没有就是空串。 */
    String gw = "";

    private NetInfo() {
    }

    /** 读当前网络；读不到的部分留空，从不返回 null。 */
    static NetInfo read(Context context) {
        NetInfo n = new NetInfo();
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] all = cm == null ? new Network[0] : cm.getAllNetworks();
            for (Network net : all) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps == null || !(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
                LinkProperties props = cm.getLinkProperties(net);
                if (props == null) continue;
                n.local = true;
                for (LinkAddress la : props.getLinkAddresses()) {
                    InetAddress addr = la.getAddress();
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()
                            || addr.isLinkLocalAddress()) continue;
                    String text = addr.getHostAddress();
                    if (!n.lan.contains(text)) n.lan.add(text);
                    int prefix = la.getPrefixLength();
                    if (prefix > 0 && prefix < 32) n.nets.add(new int[]{ipv4(addr.getAddress()), prefix});
                }
                for (RouteInfo r : props.getRoutes()) {
                    InetAddress g = r.getGateway();
                    if (n.gw.isEmpty() && r.isDefaultRoute() && g instanceof Inet4Address) {
                        // 网关地址的指纹：电脑那头按同样算法算出同一个值，用来认同一个局域网
                        n.gw = Crypto.hex(Crypto.sha256(Crypto.utf8("gtwall-gw/v1"), g.getAddress()), 0, 8);
                    }
                }
            }
        } catch (RuntimeException ignored) { /* 读不了就当没网络 */ }
        try {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nic : nics == null ? Collections.<NetworkInterface>emptyList() : Collections.list(nics)) {
                if (!nic.isUp() || nic.isLoopback()) continue;
                for (InetAddress addr : Collections.list(nic.getInetAddresses())) {
                    if (!(addr instanceof Inet6Address) || !global6(addr)) continue;
                    // 去掉 %scope
                    String text = InetAddress.getByAddress(addr.getAddress()).getHostAddress();
                    if (!n.v6.contains(text)) n.v6.add(text);
                }
            }
        } catch (SocketException | UnknownHostException | RuntimeException ignored) { }
        return n;
    }

    /** 公网单播 IPv6：2000::/3。 */
    private static boolean global6(InetAddress a) {
        return (a.getAddress()[0] & 0xe0) == 0x20;
    }

    /** 点分 IPv4 → 整数；不是合法的 a.b.c.d 返回 0。 */
    static int ipv4(String dotted) {
        String[] parts = dotted == null ? new String[0] : dotted.trim().split("\\.", -1);
        if (parts.length != 4) return 0;
        int ip = 0;
        for (String p : parts) {
            if (p.isEmpty() || p.length() > 3) return 0;
            int v = 0;
            for (int i = 0; i < p.length(); i++) {
                char c = p.charAt(i);
                if (c < '0' || c > '9') return 0;
                v = v * 10 + (c - '0');
            }
            if (v > 255) return 0;
            ip = ip << 8 | v;
        }
        return ip;
    }

    /** 4 字节地址 → 整数；长度不对返回 0。 */
    static int ipv4(byte[] a) {
        if (a == null || a.length != 4) return 0;
        return ((a[0] & 0xff) << 24) | ((a[1] & 0xff) << 16) | ((a[2] & 0xff) << 8) | (a[3] & 0xff);
    }

    /** 前缀长度 → 掩码，24 得 0xffffff00。 */
    static int maskOf(int prefix) {
        if (prefix <= 0) return 0;
        if (prefix >= 32) return -1;
        return (int) (0xffff_ffffL << (32 - prefix));
    }

    static String ipv4Text(int ip) {
        return (ip >>> 24) + "." + (ip >>> 16 & 0xff) + "." + (ip >>> 8 & 0xff) + "." + (ip & 0xff);
    }
}
