package com.selraren.gtwall;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * 会合服务的地址：解析 "主机:端口" / "[IPv6]:端口"、找 UDP 探测目标、拼打洞候选、按顺序拨中继。
 * 数字地址一律不查 DNS，只有主机名才交给 {@link Resolver}。
 */
final class RvAddr {
    /** 主机名 → 地址。 */
    interface Resolver {
        InetAddress[] resolve(String host) throws UnknownHostException;
    }

    /** 候选地址改写（模拟器调试时把回环换成宿主机）。 */
    interface Mapper {
        InetAddress map(InetAddress a) throws UnknownHostException;
    }

    interface Dialer {
        Socket dial(HostPort hp, int timeoutMs) throws IOException;
    }

    static final Resolver DNS = InetAddress::getAllByName;

    static final Dialer TCP = (hp, timeoutMs) -> {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(hp.host, hp.port), timeoutMs);
            return s;
        } catch (IOException | RuntimeException e) {
            try { s.close(); } catch (IOException ignored) {}
            throw e;
        }
    };

    /** dialInOrder 一共最多花这么久（毫秒），和控制连接的拨号时限一样。 */
    static final int WALL = 8000;

    private RvAddr() {
    }

    static final class HostPort {
        final String host;
        final int port;

        HostPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        boolean six() {
            return host.indexOf(':') >= 0;
        }

        /** "主机:端口"、"[IPv6]:端口"（不带括号时按最后一个冒号分）；不对返回 null。 */
        static HostPort parse(String raw) {
            String s = raw == null ? "" : raw.trim();
            String host, port;
            if (s.startsWith("[")) {
                int end = s.indexOf(']');
                if (end < 2 || !s.startsWith(":", end + 1)) return null;
                host = s.substring(1, end);
                port = s.substring(end + 2);
            } else {
                int cut = s.lastIndexOf(':');
                if (cut <= 0) return null;
                host = s.substring(0, cut);
                port = s.substring(cut + 1);
            }
            int n = port(port);
            return n == 0 || host.isEmpty() ? null : new HostPort(host, n);
        }

        @Override
        public String toString() {
            return (six() ? "[" + host + "]" : host) + ":" + port;
        }
    }

    static final class Dialed {
        Socket socket;
        int tried;
        int index = -1;
    }

    private static int port(String s) {
        if (s.isEmpty() || s.length() > 5) return 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) < '0' || s.charAt(i) > '9') return 0;
        int n = Integer.parseInt(s);
        return n <= 65535 ? n : 0;
    }

    /** 数字地址（IPv4 点分或 IPv6）→ 地址；主机名或写错了返回 null，不查 DNS。 */
    private static InetAddress literal(String host) {
        String h = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        if (h.indexOf(':') < 0 && (NetInfo.ipv4(h) == 0 && !"0.0.0.0".equals(h))) return null;
        try {
            return InetAddress.getByName(h);
        } catch (UnknownHostException | RuntimeException e) {
            return null;
        }
    }

    private static String text(InetAddress a, int port) {
        return "[" + a.getHostAddress() + "]:" + port;
    }

    /** 0x86 回包（19 字节：0x86、16 字节地址、2 字节端口）→ "[IPv6]:端口"，不对返回 null。 */
    static String parse86(byte[] b, int n) {
        if (b == null || n != 19 || b.length < 19 || (b[0] & 0xff) != 0x86) return null;
        byte[] ip = new byte[16];
        System.arraycopy(b, 1, ip, 0, 16);
        int port = Crypto.u16(b, 17);
        try {
            InetAddress a = InetAddress.getByAddress(ip);
            return a instanceof Inet6Address && port > 0 ? text(a, port) : null;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** 服务器给的 IPv6 映射地址写成和 parse86 一样的文本，不对返回 null。 */
    static String normalize6(String addr) {
        InetSocketAddress sa = probe6Target(addr);
        return sa == null ? null : text(sa.getAddress(), sa.getPort());
    }

    /**
     * IPv4 探测目标：probe4 是 "主机:端口" 就用它；只是端口（或空）就用控制连接的主机（空时用控制端口）。
     * 控制连接走的是 IPv6 时，从票据的其他主机里找一个有 IPv4 的。找不到返回 null。
     */
    static InetSocketAddress probe4Target(String probe4, String host, int port, List<String> ctrlHosts,
                                          Resolver dns) throws UnknownHostException {
        String p = probe4 == null ? "" : probe4.trim();
        HostPort given = HostPort.parse(p);
        if (given != null) {
            InetAddress a = first4(given.host, dns);
            return a == null ? null : new InetSocketAddress(a, given.port);
        }
        int probePort = p.isEmpty() ? port : port(p);
        if (probePort == 0) return null;
        List<String> hosts = new ArrayList<>();
        if (host != null && !host.isEmpty()) hosts.add(host);
        for (String h : ctrlHosts) {
            HostPort hp = HostPort.parse(h);
            if (hp != null && !hosts.contains(hp.host)) hosts.add(hp.host);
        }
        for (String h : hosts) {
            InetAddress a;
            try {
                a = first4(h, dns);
            } catch (UnknownHostException e) {
                continue;
            }
            if (a != null) return new InetSocketAddress(a, probePort);
        }
        return null;
    }

    private static InetAddress first4(String host, Resolver dns) throws UnknownHostException {
        if (host.indexOf(':') >= 0) return null;
        InetAddress lit = literal(host);
        InetAddress[] all = lit != null ? new InetAddress[]{lit} : dns.resolve(host);
        for (InetAddress a : all) if (a instanceof Inet4Address) return a;
        return null;
    }

    /** IPv6 探测目标："[IPv6]:端口"，只认数字地址；不对返回 null。 */
    static InetSocketAddress probe6Target(String probe6) {
        HostPort hp = HostPort.parse(probe6);
        if (hp == null || !hp.six()) return null;
        InetAddress a = literal(hp.host);
        return a instanceof Inet6Address ? new InetSocketAddress(a, hp.port) : null;
    }

    /**
     * 打洞候选：对方的局域网地址、会合服务看到的 IPv4 映射，本机 UDP 能发 IPv6（dual）时再加
     * IPv6 映射和对方的公网 IPv6。去重，顺序即尝试顺序。
     */
    static List<InetSocketAddress> candidates(String udp, String udp6, List<String> v6, List<String> lan,
                                              int udpPort, boolean dual, Mapper map) {
        List<InetSocketAddress> out = new ArrayList<>();
        for (String h : lan) add(out, h, udpPort, true, map);
        HostPort p4 = HostPort.parse(udp);
        if (p4 != null && !p4.six()) add(out, p4.host, p4.port, false, map);
        if (dual) {
            HostPort p6 = HostPort.parse(udp6);
            if (p6 != null && p6.six()) add(out, p6.host, p6.port, false, map);
            for (String h : v6) add(out, h, udpPort, true, map);
        }
        return out;
    }

    /**
     * 加一个候选。只收数字地址和 1–65535 的端口；lan 表示对方自己网卡上的地址，原样用，
     * 会合服务看到的地址才过 map。
     */
    static void add(List<InetSocketAddress> out, String host, int port, boolean lan, Mapper map) {
        if (host == null || port <= 0 || port > 65535) return;
        InetAddress a = literal(host.trim());
        if (a == null) return;
        try {
            if (!lan) a = map.map(a);
        } catch (UnknownHostException e) {
            return;
        }
        if (a == null || a.isAnyLocalAddress() || a.isMulticastAddress()) return;
        InetSocketAddress sa = new InetSocketAddress(a, port);
        if (!out.contains(sa)) out.add(sa);
    }

    /** 中继地址：控制连接走 IPv6 就先 IPv6，否则先 IPv4。 */
    static List<HostPort> relayOrder(String host, String host6, boolean ctrl6) {
        HostPort h4 = HostPort.parse(host), h6 = HostPort.parse(host6);
        List<HostPort> out = new ArrayList<>();
        for (HostPort hp : ctrl6 ? new HostPort[]{h6, h4} : new HostPort[]{h4, h6}) {
            if (hp != null) out.add(hp);
        }
        return out;
    }

    /** 依次拨，拨通一个就停；每个拿剩余时间的平均份，总共不超过 wallMs。 */
    static Dialed dialInOrder(List<HostPort> addrs, Dialer dialer, int wallMs) {
        Dialed d = new Dialed();
        long end = System.currentTimeMillis() + wallMs;
        for (int i = 0; i < addrs.size(); i++) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            d.tried++;
            try {
                d.socket = dialer.dial(addrs.get(i), (int) Math.max(1, left / (addrs.size() - i)));
                d.index = i;
                return d;
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return d;
    }
}
