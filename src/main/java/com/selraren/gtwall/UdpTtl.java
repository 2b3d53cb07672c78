package com.selraren.gtwall;

import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.DatagramChannel;

/** 经 socket 的文件描述符改 UDP 通道的 TTL（IPv4 的 IP_TTL，IPv6 的跳数限制）。 */
final class UdpTtl implements TtlSetter, Closeable {
    /** 复制出来的描述符，改它的选项就是改原 socket 的；Rudp 关通道时一起关。 */
    private final ParcelFileDescriptor pfd;
    private final FileDescriptor fd;
    private final int ttl4;
    private final int hops6;

    private UdpTtl(ParcelFileDescriptor pfd, int ttl4, int hops6) {
        this.pfd = pfd;
        this.fd = pfd.getFileDescriptor();
        this.ttl4 = ttl4;
        this.hops6 = hops6;
    }

    /** 拿不到描述符或读不出当前 TTL（也就设不了）时返回 null。 */
    static UdpTtl of(DatagramChannel ch) {
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ParcelFileDescriptor.fromDatagramSocket(ch.socket());
            FileDescriptor fd = pfd.getFileDescriptor();
            int ttl4 = Os.getsockoptInt(fd, OsConstants.IPPROTO_IP, OsConstants.IP_TTL);
            int hops6 = -1;
            try { hops6 = Os.getsockoptInt(fd, OsConstants.IPPROTO_IPV6, OsConstants.IPV6_UNICAST_HOPS); }
            catch (Exception ignored) { }
            return new UdpTtl(pfd, ttl4, hops6);
        } catch (Exception | LinkageError e) {
            if (pfd != null) {
                try { pfd.close(); } catch (IOException ignored) { }
            }
            return null;
        }
    }

    @Override
    public boolean ttl(int hops) {
        try {
            Os.setsockoptInt(fd, OsConstants.IPPROTO_IP, OsConstants.IP_TTL, hops > 0 ? hops : ttl4);
            if (hops6 >= 0) Os.setsockoptInt(fd, OsConstants.IPPROTO_IPV6, OsConstants.IPV6_UNICAST_HOPS, hops > 0 ? hops : hops6);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        pfd.close();
    }
}
