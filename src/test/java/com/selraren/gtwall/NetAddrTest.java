/*
 * Checks address helpers using no network beyond loopback sockets. On the NetInfo side, it covers
 * conversion between dotted IPv4 text, byte arrays and int masks. On the RvAddr side, it covers
 * parsing of host:port text and 0x86 replies, the choice of IPv4 probe target, the list of peer
 * candidates and the order in which relay addresses are dialed. NO_DNS makes every name lookup
 * throw, so a test that passes with it shows numeric addresses never reach the resolver.
 */
package com.selraren.gtwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** NetInfo 的 IPv4 换算，RvAddr 的地址解析、候选和拨号顺序。 */
public class NetAddrTest {
    private static final RvAddr.Resolver NO_DNS = host -> {
        throw new UnknownHostException("no DNS for " + host);
    };

    @Test
    public void ipv4Helpers() {
        int ip = NetInfo.ipv4("192.168.1.20");
        // Packed high byte first: 192, 168, 1 and 20 are 0xc0, 0xa8, 0x01 and 0x14.
        assertEquals(0xc0a80114, ip);
        assertEquals(ip, NetInfo.ipv4(new byte[] {(byte) 192, (byte) 168, 1, 20}));
        for (String bad : new String[] {"", null, "1.2.3", "1.2.3.4.5", "256.1.1.1", "1.2.3.x", "1..3.4", " 1.2.3.4x"}) {
            // Empty, null, too few or too many parts, a part above 255, letters, an empty part and
            // trailing characters all give 0.
            assertEquals(bad, 0, NetInfo.ipv4(bad));
        }
        // A 16-byte array, the length of an IPv6 address, also gives 0.
        assertEquals(0, NetInfo.ipv4(new byte[16]));
        // Wall.sendMagic 的定向广播：ip | ~mask
        assertEquals("192.168.1.255", NetInfo.ipv4Text(ip | ~NetInfo.maskOf(24)));
        // maskOf(16) is 0xffff0000, so the and keeps 192.168 and zeroes the host part.
        assertEquals("192.168.0.0", NetInfo.ipv4Text(ip & NetInfo.maskOf(16)));
        assertEquals(0, NetInfo.maskOf(0));
        // Zero bits gives 0, and all 32 bits gives -1, the all-ones int, which prints as
        // 255.255.255.255.
        assertEquals(-1, NetInfo.maskOf(32));
        assertEquals("255.255.255.255", NetInfo.ipv4Text(-1));
    }

    @Test
    public void hostPortParsing() throws Exception {
        // An IPv6 host must be bracketed; the brackets are dropped from host, and six() is true.
        RvAddr.HostPort v6 = RvAddr.HostPort.parse("[2001:db8::1]:443");
        assertTrue(v6.six());
        assertEquals("2001:db8::1", v6.host);
        assertEquals(443, v6.port);
        RvAddr.HostPort v4 = RvAddr.HostPort.parse("rv.example:8443");
        assertFalse(v4.six());
        assertEquals(8443, v4.port);
        // Rejected: no port, a bracket with no port, a port not after a colon, an empty host, port
        // 0, a port above 65535, a signed port, and null.
        for (String bad : new String[] {"rv.example", "[::1]", "[::1]443", ":80", "h:0", "h:70000", "h:+80", null}) {
            assertNull(bad, RvAddr.HostPort.parse(bad));
        }
        // 0x86 回包和服务器的 udp6 消息写成同一个文本
        byte[] b = new byte[19];
        // Byte 0 is the 0x86 type, bytes 1 to 16 hold the IPv6 address, and bytes 17 and 18 hold
        // the port high byte first, so 0xc3 0x50 is 50000.
        b[0] = (byte) 0x86;
        System.arraycopy(InetAddress.getByName("2001:db8::7").getAddress(), 0, b, 1, 16);
        b[17] = (byte) 0xc3;
        b[18] = 0x50;
        String seen = RvAddr.parse86(b, 19);
        // Normalising gives one spelling whatever the case or zero runs, so both sources compare
        // equal as text.
        assertEquals(RvAddr.normalize6("[2001:DB8:0::7]:50000"), seen);
        // One byte short of the full 19, so it is refused.
        assertNull(RvAddr.parse86(b, 18));
        // normalize6 takes only IPv6 text, and probe6Target rejects bracketed text that is not an
        // address.
        assertNull(RvAddr.normalize6("1.2.3.4:5"));
        assertNull(RvAddr.probe6Target("[not-an-address]:5"));
    }

    @Test
    public void probeTargetsAndCandidates() throws Exception {
        // 控制连接走 IPv6：IPv4 探测目标从票据的其他主机里找，端口取 probe4；数字地址不查 DNS
        InetSocketAddress t = RvAddr.probe4Target("5000", "::1",
                7000, Arrays.asList("[::1]:7000", "127.0.0.1:7000"), NO_DNS);
        assertEquals(new InetSocketAddress("127.0.0.1", 5000), t);
        InetAddress v4 = InetAddress.getByName("127.0.0.1");
        RvAddr.Resolver dns = host -> new InetAddress[] {InetAddress.getByName("::1"), v4};
        // With empty probe4 text and a host name, the resolver is asked, and its IPv4 answer is
        // taken over the ::1 listed first, with the fallback port 7000.
        assertEquals(new InetSocketAddress(v4, 7000), RvAddr.probe4Target("", "rv.example", 7000,
                Collections.emptyList(), dns));

        RvAddr.Mapper map = a -> a.isLoopbackAddress() ? InetAddress.getByName("127.0.0.2") : a;
        List<String> lan = Arrays.asList("127.0.0.1", "pc.example", "127.0.0.1");
        List<String> v6 = Collections.singletonList("2001:db8::9");
        List<InetSocketAddress> c = RvAddr.candidates("127.0.0.1:4000", "[2001:db8::8]:4001", v6, lan, 3000, false, map);
        // 局域网地址在前且不过 map；会合服务看到的映射过 map；主机名不收；去重；socket 不能发 IPv6 时没有 IPv6
        assertEquals(Arrays.asList(new InetSocketAddress("127.0.0.1", 3000), new InetSocketAddress("127.0.0.2", 4000)), c);
        // With IPv6 allowed, two more follow the IPv4 pair: the IPv6 mapping seen by the
        // rendezvous service, then the local IPv6 address with the LAN port 3000.
        c = RvAddr.candidates("127.0.0.1:4000", "[2001:db8::8]:4001", v6, lan, 3000, true, map);
        assertEquals(4, c.size());
        assertEquals(new InetSocketAddress("2001:db8::8", 4001), c.get(2));
        assertEquals(new InetSocketAddress("2001:db8::9", 3000), c.get(3));
    }

    @Test
    public void relayDialOrder() throws Exception {
        // The flag picks which family goes first; an unparseable entry is dropped, and the other
        // one is kept.
        assertTrue(RvAddr.relayOrder("127.0.0.1:1", "[::1]:2", true).get(0).six());
        List<RvAddr.HostPort> order = RvAddr.relayOrder("127.0.0.1:1", "[::1]:2", false);
        assertFalse(order.get(0).six());
        assertEquals(2, order.size());
        assertEquals(1, RvAddr.relayOrder("127.0.0.1:1", "bad", false).size());

        int refused;
        // Opening and then closing a listener leaves a loopback port with nothing listening, so
        // connecting to it is refused.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            refused = gone.getLocalPort();
        }
        try (ServerSocket srv = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<RvAddr.HostPort> addrs = Arrays.asList(new RvAddr.HostPort("127.0.0.1", refused),
                    new RvAddr.HostPort("127.0.0.1", srv.getLocalPort()));
            RvAddr.Dialed d = RvAddr.dialInOrder(addrs, RvAddr.TCP, RvAddr.WALL);
            try (Socket s = d.socket; Socket in = srv.accept()) {
                // index is the position of the address that connected; tried counts every attempt,
                // including the refused one.
                assertEquals(1, d.index);
                assertEquals(2, d.tried);
                assertEquals(srv.getLocalPort(), s.getPort());
            }
            // With only the refused address, no socket comes back, but the attempt is still
            // counted.
            RvAddr.Dialed none = RvAddr.dialInOrder(addrs.subList(0, 1), RvAddr.TCP, RvAddr.WALL);
            assertNull(none.socket);
            assertEquals(1, none.tried);
        }
    }
}
