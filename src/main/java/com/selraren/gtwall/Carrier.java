/*
 * Switches one peer session's carrier between TCP and UDP. begin() clears old state and announces
 * the wanted carrier. When the peer replies with a conv and port, onMessage starts a daemon dial
 * thread. On success, dial hands a UDP wire to the link as its next wire and reports "up"; on
 * failure it reports "fail". All mutable state is guarded by lock. The gen counter, bumped by
 * every dropLocked, lets a late dial or drain thread see that its work is stale and drop it. end()
 * marks the session done so later frames start nothing.
 */
package com.selraren.gtwall;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

/*承载切换器：在 TCP 与 UDP 之间切换。
 *  carrier 帧沿 link 收发；UDP 连接的密钥由 ck 与 conv 派生。*/
final class Carrier {
  /**
   * Timeout in milliseconds handed to each udp.connect call, so a dial thread waits at most about
   * this long.
   */
  static final int CONNECT_MS = 3000;

  private final PeerLink link;
  private final Rudp udp;
  //null = 不建 UDP，只收发 carrier 帧
  private final byte[] ck;
  private final InetAddress peerIp;
  private final Object lock = new Object();
  private String want = "tcp";
  private String udpState = "none";  //none | trying | ok | fail
  private String conv = "";
  /*最近一次 UDP 拨号失败原因(诊断用)*/
  volatile String note = "";
  private Rudp.Conn conn;
  /*UDP 拨通后交给 link 的线*/
  private PeerLink.Wire connWire;
  private boolean done;
  /**
   * Generation counter: dial and drain capture it and compare it under lock to decide whether
   * their work still counts.
   */
  private int gen;

  Carrier(PeerLink link, Rudp udp, byte[] ck, InetAddress peerIp) {
    this.link = link;
    this.udp = udp;
    this.ck = ck;
    this.peerIp = peerIp;
  }

  /*由 32 字节的 ch 算承载基钥；为 null 或长度不对时返回 null*/
  static byte[] baseKey(byte[] ch) {
    // Any input that is not exactly 32 bytes gives null, for example a 31-byte array.
    return ch == null || ch.length != 32 ? null
        : Crypto.hmac(ch, new byte[][] {"gtwall-carrier/v1".getBytes(StandardCharsets.US_ASCII)});
  }

  /**
   * The per-conversation key is an HMAC of ck over the conv string's ASCII bytes, so each conv
   * gets its own key from the same ck.
   */
  static byte[] connKey(byte[] ck, String conv) {
    return Crypto.hmac(ck, new byte[][] {conv.getBytes(StandardCharsets.US_ASCII)});
  }

  static boolean wantOk(String want) {
    return LanDirect.carrierOk(want);
  }

  String want() {
    synchronized (lock) {
      return want;
    }
  }

  String udpState() {
    synchronized (lock) {
      return udpState;
    }
  }

  Rudp.Conn conn() {
    synchronized (lock) {
      return conn;
    }
  }

  /*会话(重)连：清掉上一会话残留，发 carrier 声明(want 不是 tcp 时带 UDP 端口)*/
  void begin(String want) {
    synchronized (lock) {
      // Dropping first bumps gen, so a dial still running from the previous session discards its
      // result.
      dropLocked();
      done = false;
      // An invalid value such as "xyz" falls back to "auto".
      this.want = wantOk(want) ? want : "auto";
      udpState = "none";
    }
    sendWant();
  }

  /*构造并发送 carrier want/port 消息(begin 和 change 都走这条；want 读调用时的当前值)*/
  private void sendWant() {
    String w = want();
    LanDirect.Json.Writer m = new LanDirect.Json.Writer().put("op", "carrier").put("want", w);
    // The port is only announced when UDP is possible; for "tcp" the message carries just op and
    // want.
    if (!"tcp".equals(w) && udp != null && udp.localPort() > 0) {
      m.put("port", udp.localPort());
    }
    link.sendJson(28, m.toString());
  }

  /*换 want：落新值。新旧值涉及 udp 时返回 true 交调用方处理，否则直接发声明并返回 false*/
  boolean change(String want) {
    if (!wantOk(want)) {
      return false;
    }
    String old;
    synchronized (lock) {
      old = this.want;
      // The new value is stored even when it equals the old one; that case returns false and sends
      // nothing.
      this.want = want;
    }
    if (old.equals(want)) {
      return false;
    }
    // For example "auto" to "mix" sends the announcement now and returns false, while "tcp" to
    // "udp" returns true without sending.
    boolean toUdp = "udp".equals(old) || "udp".equals(want);
    if (!toUdp) {
      sendWant();
    }
    return toUdp;
  }

  /*carrier 帧三类：{ping} 回 pong；{udp} 是对端对 UDP 的回执；{conv,port} 起 UDP 拨号*/
  void onMessage(String text) {
    LanDirect.Json m;
    try {
      m = LanDirect.Json.parse(text.getBytes(StandardCharsets.UTF_8));
    } catch (IllegalArgumentException bad) {
      return;  //坏帧直接丢
    }
    if (m == null || !"carrier".equals(m.str("op"))) {
      return;
    }
    if (m.has("ping")) {  //RTT 探针：原样回 pong，有 UDP 连接时附带 dup 计数
      LanDirect.Json.Writer pong = new LanDirect.Json.Writer().put("op", "carrier").put("pong", m.num("ping", 0));
      Rudp.Conn c = conn();
      if (c != null) {
        pong.put("dup", c.dupPackets());
      }
      link.sendJson(28, pong.toString());
      return;
    }
    if (m.has("udp")) {  //对端回执：已在 UDP 上就不理会，否则撤掉本端的 UDP
      if (link.onUdp()) {
        return;
      }
      PeerLink.Wire w;
      synchronized (lock) {
        // The wire is captured before dropLocked nulls it, so the link can be told which wire to
        // clear outside the lock.
        w = connWire;
        dropLocked();
        udpState = "none";
      }
      link.clearNext(w);
      return;
    }
    String conv = m.str("conv");
    long port = m.num("port", 0);
    // A dial starts only if conv passes Crypto.isHex(conv, 16), the port is in 1..65535, and ck,
    // udp and peerIp are all set.
    if (!Crypto.isHex(conv, 16) || port <= 0 || port > 65535 || ck == null || udp == null || peerIp == null) {
      return;
    }
    InetSocketAddress addr = new InetSocketAddress(peerIp, (int) port);
    PeerLink.Wire prev;
    int g;
    synchronized (lock) {
      if (done) {
        return;  //会话已结束
      }
      prev = connWire;
      dropLocked();
      this.conv = conv;
      udpState = "trying";
      // gen is read after dropLocked has bumped it, so this dial belongs to the new generation.
      g = gen;
    }
    if (prev != null) {
      link.clearNext(prev);
    }
    // Connecting can block for up to CONNECT_MS, so it runs on its own daemon thread and not on
    // the caller's.
    Thread t = new Thread(() -> dial(g, conv, addr), "gtwall-carrier");
    t.setDaemon(true);
    t.start();
  }

  /*拨号线程：拨通则把 UDP 线交给 link 并回 up；拨不通则记下原因并回 fail。
   *期间代数变了、会话结束或 link 已断，就丢弃结果*/
  private void dial(int g, String conv, InetSocketAddress addr) {
    Rudp.Conn c = udp.connect(Crypto.unhex(conv), connKey(ck, conv), Collections.singletonList(addr), CONNECT_MS);
    String why = c == null ? udp.lastDetail() : "";
    boolean live;
    String cur;
    synchronized (lock) {
      // The result counts only if nothing called dropLocked since the dial began and the link is
      // still alive.
      live = g == gen && !done && link.alive();
      cur = want;
      if (live && c != null) {
        conn = c;
        connWire = PeerLink.rudp(c);
        udpState = "ok";
        link.setNext(connWire);
      } else if (live) {
        udpState = "fail";
        note = why;
      }
    }
    // For a stale result, a connection that did come up is closed so it is not leaked.
    if (!live) {
      /*已换代：刚拨通的 UDP 关掉*/
      if (c != null) {
        c.close();
      }
      return;
    }
    if (c == null) {
      Log.info("[承载] UDP 没建起来（对方那头也会退回 TCP）：" + why);
      link.sendJson(28,
          new LanDirect.Json.Writer().put("op", "carrier").put("conv", conv).put("udp", "fail").put("why", LanDirect.clip(why, 120)).toString());
    } else {
      link.sendJson(28, new LanDirect.Json.Writer().put("op", "carrier").put("conv", conv).put("udp", "up").toString());
      /*want 不是 udp 时另起线程读空这条 UDP 连接*/
      if (!"udp".equals(cur)) {
        Thread drain = new Thread(() -> drain(c, g), "gtwall-carrier-drain");
        drain.setDaemon(true);
        drain.start();
      }
    }
  }

  /*读空 UDP 连接的数据，直到连接断开、出错、会话结束或换代*/
  private void drain(Rudp.Conn c, int g) {
    // With a one-second timeout, the loop rechecks done and gen at least once a second even when
    // no data arrives.
    c.setReadTimeout(1000);  //超时后回头检查代数
    InputStream in = c.input();
    byte[] buf = new byte[4096];
    while (true) {
      synchronized (lock) {
        if (done || g != gen) {
          return;
        }
      }
      try {
        if (in.read(buf, 0, buf.length) < 0) {
          break;  //连接已关闭
        }
      } catch (SocketTimeoutException t) {
        //读超时：继续下一轮
      } catch (IOException e) {
        break;
      }
    }
  }

  /*会话结束：关掉 UDP 并作废在途拨号*/
  void end() {
    synchronized (lock) {
      done = true;
      dropLocked();
    }
  }

  private void dropLocked() {
    // gen is bumped even when there is no connection, so a pending dial is still invalidated.
    gen++;
    if (conn != null) {
      conn.close();
    }
    conn = null;
    connWire = null;
  }

  /*承载标签：按 want 与 UDP 状态显示，rtt、loss 为负时省略*/
  static String label(String want, String st, long rtt, double loss) {
    // For example rtt 42 and loss 1.25 give " · 42ms · 1.3%".
    String stats = (rtt >= 0 ? " · " + rtt + "ms" : "") + (loss >= 0 ? " · " + percent(loss) : "");
    if ("udp".equals(want)) {
      return "UDP" + stats;
    }
    if ("mix".equals(want)) {
      return "混合" + stats;
    }
    if ("fail".equals(st)) {
      return "TCP（UDP 不通）";
    }
    if ("trying".equals(st)) {
      return "TCP（正在试 UDP）";
    }
    // A working UDP side with no stats shows as plain "TCP".
    if ("ok".equals(st) && !stats.isEmpty()) {
      return "TCP（UDP" + stats + "）";
    }
    return "TCP";
  }

  /*百分比保留一位小数，整数不带 .0*/
  static String percent(double loss) {
    // 2.04 rounds to 2.0 and prints "2%"; 0.25 becomes round(2.5)=3, then 0.3, and prints "0.3%".
    double r = Math.round(loss * 10) / 10.0;
    return r == (long) r ? (long) r + "%" : String.format(Locale.ROOT, "%.1f%%", r);
  }

  String debug() {
    synchronized (lock) {
      return new LanDirect.Json.Writer()
          .put("want", want)
          .put("udp", udpState)
          .put("conv", conv)
          .put("onUdp", link.onUdp())
          .put("port", udp == null ? 0L : udp.localPort())
          .put("note", note)
          .toString();
    }
  }
}
