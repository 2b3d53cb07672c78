/*
 * Keeps one phone-to-PC connection per device alive and reconnects whenever it drops, until
 * close() clears wanted or a connect failure sets halted. run() loops over connect(): a LAN peer
 * goes straight through LanHub, and any other peer goes through the rendezvous service, which
 * races a LAN TCP dial against a UDP punch and falls back to a relay. Once a link is live, one
 * thread drains a bounded send queue, another sends pings, and an optional third reassembles
 * datagrams, while run() itself sits in readLoop and routes each inbound message by its type byte
 * to the screen sink, audio, clipboard, power or tool handlers. Outbound commands are a type byte
 * followed by JSON or binary, go through enqueue, and are accepted only while state is LIVE. On a
 * relay link, upgradeLoop keeps trying to punch a direct link in the background and hands it to
 * run() through the upgrade field. Shared state is split between sinkLock, audioLock, videoLock,
 * audioGate and the instance monitor.
 */
package com.selraren.gtwall;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 一条手机到 PC 的长连接（一个设备一条），断了就重连。 */
final class ViewSession {
	/**
	 * Keys that start with an underscore are markers in the requested config. resolve() turns them
	 * into width, height, fps or monitor values and strips them before the config is sent.
	 */
	static final String AUTO_FPS = "_fpsAuto";
	/**
	 * Values for state: CONNECTING while connect() runs, LIVE from link setup until readLoop
	 * returns, and CLOSED once run() has exited.
	 */
	static final int CLOSED = 2;
	static final int CONNECTING = 0;
	/**
	 * Replaces the 0x7a type byte when tileNack mirrors a tile NACK over the datagram path.
	 */
	static final int DGRAM_TILE_NACK = 8;
	static final String DRAW2_SCREEN = "_draw2Screen";
	static final String FIT_PHONE = "_fitPhone";
	static final String FIT_VIRTUAL = "_fitVirtual";
	/**
	 * Per-address TCP connect timeout in dialLan. The result wait there (1400 ms) is longer, so
	 * each attempt reports before the wait runs out.
	 */
	private static final int LAN_TIMEOUT_MS = 900;
	static final int LIVE = 1;
	static final String MONITOR = "_monitor";
	/**
	 * Punch budget when the rendezvous reply carries a plan; P2P_TIMEOUT_MS applies otherwise.
	 * connect() waits the budget plus 1500 ms for the punch thread.
	 */
	private static final int P2P_PLAN_TIMEOUT_MS = 5000;
	private static final int P2P_TIMEOUT_MS = 3000;
	private static final int PING_MS = 1000;
	/**
	 * How long sendPower waits for a reply before it reports a timeout: 6 s for power commands, 15
	 * s for updates.
	 */
	private static final long POWER_WAIT_MS = 6_000;
	/**
	 * Capacity of each per-link send queue. When it is full, enqueue drops the message and only
	 * marks input loss.
	 */
	private static final int QUEUE = 512;
	/**
	 * Backoff between attempts in run(): 300 ms after a deliberate reconnect (quickRetry), 3 s
	 * otherwise.
	 */
	private static final int QUICK_RETRY_MS = 300;
	private static final int RETRY_MS = 3000;
	private static final long UPDATE_WAIT_MS = 15_000;
	/**
	 * With UPGRADE_AFTER_MS holding four entries and UPGRADE_MAX at 8, tries 5 to 8 each wait ten
	 * minutes.
	 */
	private static final int UPGRADE_LATER_MS = 600000;
	private static final int UPGRADE_MAX = 8;
	/**
	 * Punch budget for background upgrades. It is larger than the foreground budgets because no
	 * user is waiting on it.
	 */
	private static final int UPGRADE_PUNCH_MS = 12000;
	/**
	 * Read timeout for the welcome reply during handshake. It is raised to 45 s once the welcome
	 * arrives.
	 */
	private static final int WELCOME_MS = 4_000;
	/**
	 * When set, drawDivisorOf always returns 1, so draw mode streams at full PC resolution.
	 */
	static volatile boolean drawNative;
	/**
	 * Wait before each of the first four upgrade tries: 6 s, 20 s, 1 min and 3 min.
	 */
	private static final int[] UPGRADE_AFTER_MS = {6000, 20000, 60000, 180000};
	static volatile int upgradeTestMs = -1;

	/** 丢过输入后先补发的"全部松开"。 */
	private static final byte[] RELEASE_ALL = {0x07, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/** 连接编号。 */
	private static final AtomicLong LINKS = new AtomicLong();

	/** 后台打洞全进程互斥，tryLock 拿不到就放弃本轮、不排队。 */
	private static final ReentrantLock UPGRADE_LOCK = new ReentrantLock();
	private static final Map<String, JSONObject> stickyPatches = new ConcurrentHashMap<>();
	/**
	 * Handler on the main looper. PowerResult callbacks, both replies and timeouts, are posted
	 * here so they run on the UI thread.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private volatile boolean audioOn;
	/**
	 * audioWantSent, clipWantOn, controlSent, autoSent, privacyModeSent and hdrOffSent remember
	 * what was last sent on the current link. run() resets them for each new link so the state is
	 * sent again.
	 */
	private boolean audioWantSent;
	/**
	 * Boxed flags: null means nothing has been sent on this link yet, which the privacy senders
	 * treat as the PC default.
	 */
	private Boolean autoSent;
	/**
	 * Alternate datagram path, set only for LAN links that have carrier1. connectLan creates it
	 * and run() ends it after readLoop returns.
	 */
	private volatile Carrier carrier;
	private boolean clipWantOn;
	/**
	 * Counts successful links, including upgrade swaps; upgrades counts only the swaps.
	 */
	volatile int connects;
	private boolean controlSent;
	/**
	 * The dg* counters are diagnostics. startDgram resets them on each link and dgramDebug reports
	 * them.
	 */
	private volatile long dgAckFailed;
	private volatile long dgAckSent;
	private volatile long dgAudio;
	private volatile long dgAudioStale;
	private volatile long dgBadSeal;
	private volatile long dgCtlBig;
	private volatile long dgCtlFailed;
	private volatile long dgCtlSent;
	private volatile long dgCursor;
	private volatile long dgCursorStale;
	/**
	 * Link whose datagram path is active. dgramAck mirrors ACKs only while this matches the
	 * sending link.
	 */
	private volatile PeerLink dgLink;
	private volatile long dgOther;
	private volatile long dgOtherCh;
	private volatile long dgProbe;
	private volatile long dgTile;
	private volatile boolean drawVideoDisabled;
	volatile boolean drawZoomed;
	/**
	 * Set by enqueue when an input message did not fit. sendItem clears it and sends RELEASE_ALL
	 * before the next input.
	 */
	private volatile boolean dropped;
	volatile int fps;
	private volatile long freshAt;
	private volatile boolean halted;
	private boolean haveAudioTs;
	private boolean haveCursorSeq;
	private Boolean hdrOffSent;
	volatile int kbps;
	private long lastAudioTs;
	private byte[] lastCursor;
	private int lastCursorSeq;
	private volatile PeerLink link;
	/**
	 * Process-wide serial drawn from LINKS for each new link, including swaps, so callers can tell
	 * links apart.
	 */
	volatile long linkSerial;
	private AudioPlayer player;
	private Boolean privacyModeSent;
	/**
	 * Send queue for the current link; null outside a live link. Readers copy it into a local
	 * first because run() swaps it.
	 */
	private volatile LinkedBlockingQueue<byte[]> queue;
	/**
	 * Shortens the next backoff to QUICK_RETRY_MS; run() clears it after each use.
	 */
	private volatile boolean quickRetry;
	/**
	 * Datagram video reassembler for the current link; null when datagrams are off. Guarded by
	 * videoLock.
	 */
	private DgramReasm reasm;
	private int sentDisplayTotal;
	/**
	 * Current screen receiver. Guarded by sinkLock together with config, cursorShapes, lastCursor
	 * and the cursor sequence fields.
	 */
	private ScreenSink sink;
	volatile int statusCount;
	volatile Tools tools;
	/**
	 * Hand-off slot: upgradeLoop stores a freshly punched link here before closing the relay link,
	 * and run() takes it once.
	 */
	private volatile Upgrade upgrade;
	volatile int upgradeTries;
	volatile int upgrades;
	/**
	 * Byte and frame windows behind kbps and fps, each recomputed about once a second by
	 * countBytes and countFrame.
	 */
	private long windowBytes;
	private int windowFrames;
	/**
	 * Cleared only by close(). Every loop checks it, so clearing it stops reconnecting and the
	 * helper threads.
	 */
	private volatile boolean wanted = true;
	volatile int state = CONNECTING;
	volatile String path = "";
	volatile String error = "";
	/**
	 * Latest welcome or status JSON from the PC, replaced as a whole. caps, screen, display,
	 * encoder and monitors are all read from it.
	 */
	volatile JSONObject welcome = new JSONObject();
	volatile String p2pNote = "";
	volatile String relayVia = "";
	volatile String relayIp = "";
	volatile String upgradeNote = "";
	/**
	 * Round-trip time from the last pong; -1 until the first pong on a link.
	 */
	volatile int rttMs = -1;
	private volatile int freshFps = -1;
	private volatile String sid = "";
	private final Object sinkLock = new Object();
	/**
	 * Config requested by the current sink; off() when there is no sink.
	 */
	private JSONObject config = off();
	/**
	 * Text of the last config sent on this link. pushConfig skips identical text, and run() clears
	 * it per link so the first push always goes out.
	 */
	private String sentConfig = "";
	volatile String sentDisplay = "";
	/**
	 * The last 24 display commands sent, for sentDisplays(). sentDisplayTotal keeps counting past
	 * the cap.
	 */
	private final ArrayDeque<String> sentDisplays = new ArrayDeque<>();
	volatile JSONObject foreground = new JSONObject();
	volatile JSONObject caret = new JSONObject();
	private final Object audioLock = new Object();
	private final Object videoLock = new Object();
	private final Object audioGate = new Object();
	private volatile String dgVia = "";
	private volatile String dgInfo = "";
	private long windowStart = System.currentTimeMillis();
	private long bytesStart = System.currentTimeMillis();
	/**
	 * Cursor shapes keyed by their 32-bit id, in insertion order. readLoop re-inserts on update
	 * and evicts the oldest beyond 24, and show() replays them to a new sink.
	 */
	private final LinkedHashMap<Long, byte[]> cursorShapes = new LinkedHashMap<>();
	/**
	 * Pending power and update callbacks keyed by request id. Whichever comes first, the reply or
	 * the timeout, removes and fires the entry.
	 */
	private final HashMap<String, PowerResult> powerWaits = new HashMap<>();
	private final Wall wall;
	final String peer;
	final String mode;

	ViewSession(Wall wall, String peer, String mode) {
		this.wall = wall; this.peer = peer;
		// Any mode other than "file" is normalised to "view".
		this.mode = "file".equals(mode) ? "file" : "view";
	}
	ViewSession(Wall wall, String peer) { this(wall, peer, "view"); }

	boolean fileMode() { return "file".equals(mode); }
	void start() {
		// The thread name uses the first six characters of peer, so peer must be at least six
		// characters long or substring throws.
		Thread t = new Thread(this::run,
				(fileMode() ? "gtwall-file-" : "gtwall-view-") + peer.substring(0, 6));
		t.setDaemon(true); t.start();
	}

	boolean wanted() { return wanted; }

	boolean live() { return state == LIVE; }

	/**
	 * Empty unless the link is live and the peer is not a LAN peer, because only rendezvous
	 * sessions have a server-side sid.
	 */
	String sid() { return state == LIVE && !LanHub.isLan(peer) ? sid : ""; }

	String pathName() {
		if ("".equals(path)) return LanHub.isIp(peer) ? "" : "";
		if ("".equals(path)) return "";
		// A relay path is shown with the wall's relay label rather than the raw path name.
		if ("relay".equals(path)) return wall.relayLabel();
		return path;
	}

	boolean viaRelay() {
		// Reads link once so the state and path checks apply to the same link even if run() swaps
		// it meanwhile.
		PeerLink linkSnapshot = link;
		return state == LIVE && linkSnapshot != null && "relay".equals(linkSnapshot.path);
	}

	void restartIfRelay() {
		PeerLink linkSnapshot = link;
		if (state == LIVE && linkSnapshot != null && "relay".equals(linkSnapshot.path)) {
			// quickRetry makes run() reconnect after 300 ms. Closing the link ends readLoop, which
			// starts the reconnect.
			quickRetry = true;
			linkSnapshot.why = "中继限速变了，重连";
			linkSnapshot.close();
		}
	}

	void close() {
		// Clearing wanted first makes run() stop instead of reconnecting once the closed link ends
		// readLoop.
		wanted = false;
		PeerLink linkSnapshot = link; if (linkSnapshot != null) linkSnapshot.close();
		releasePlayer();
	}

	boolean halted() {
		return halted;
	}

	void closedByServer(String sid) {
		PeerLink linkSnapshot = link;
		// Ignores a notice for an older sid, so a stale session end cannot tear down the current
		// link.
		if (state != LIVE || !sid.equals(this.sid) || linkSnapshot == null) return;
		linkSnapshot.why = "会合服务说会话结束了";
		linkSnapshot.close();
	}

	/**
	 * Config holding a single false flag, used whenever no sink is attached.
	 */
	private static JSONObject off() {
		JSONObject o = new JSONObject();
		try { o.put("", false); } catch (JSONException ignored) {}
		return o;
	}

	/**
	 * Swaps sink and config under sinkLock. When the sink really changes, it copies the cached
	 * cursor shapes and last position to replay, then pushes the config and asks for a keyframe so
	 * the new sink gets a full picture. The replay runs outside the lock.
	 */
	void show(ScreenSink s, JSONObject c) {
		List<byte[]> replay = null;
		boolean add;
		synchronized (sinkLock) {
			add = (sink != s);
			sink = s; config = c;
			// 换了画面接收方：把缓存的光标形状和位置重放给它
			if (add) {
				replay = new ArrayList<>(cursorShapes.values());
				if (lastCursor != null) replay.add(lastCursor);
			}
		}
		pushConfig();
		if (add) requestKeyframe();
		if (replay != null) for (byte[] msg : replay) deliverCursor(s, msg);
	}

	/**
	 * Decodes a cached cursor message. 0x13 carries x and y as u16 at 1 and 3, a mode byte at 5 (0
	 * stays 0, 2 stays 2, anything else becomes 1) and a u32 at 6. 0x14 carries a u32 shape id at
	 * 1, width and height at 5 and 7, two u16 values at 9 and 11, and w*h*4 pixel bytes from
	 * offset 13. Messages that are too short or outside 1..256 are ignored.
	 */
	private static void deliverCursor(ScreenSink s, byte[] d) {
		int t = d[0] & 0xff;
		if (t == 0x13 && d.length >= 10) {
			int mode = d[5] & 0xff;
			int shape = mode == 0 ? 0 : mode == 2 ? 2 : 1;
			s.onCursor(Crypto.u16(d, 1), Crypto.u16(d, 3), shape, Crypto.u32(d, 6));
		} else if (t == 0x14 && d.length >= 13) {
			int w = Crypto.u16(d, 5), h = Crypto.u16(d, 7);
			if (w > 0 && h > 0 && w <= 256 && h <= 256) {
				int keyLen = 13 + w * h * 4;
				if (d.length >= keyLen) {
					// 像素后面可选的一个字节是缩放倍数，缺省 1
					int scale = d.length > keyLen ? Math.max(1, Math.min(4, d[keyLen] & 0xff)) : 1;
					s.onCursorShape(Crypto.u32(d, 1), w, h, Crypto.u16(d, 9), Crypto.u16(d, 11), d, 13, scale);
				}
			}
		}
	}

	void hide(ScreenSink s) {
		synchronized (sinkLock) {
			if (sink != s) return; // 别的接收方已经 show 了
			sink = null; config = off();
		}
		// Pushing off() makes the PC see that nothing is being viewed.
		pushConfig();
	}

	/**
	 * Reads the sink's config, resolves the marker keys, adds the phone refresh rate and the
	 * datagram flag when they apply, and sends 0x10 plus the JSON. It sends only while LIVE and
	 * only when the text differs from sentConfig.
	 */
	private void pushConfig() {
		JSONObject req;
		synchronized (sinkLock) { req = config; }
		if (fileMode()) return;
		JSONObject adjusted = resolve(req);
		// Datagram delivery is requested only when the peer advertises dgram1 and the resolved
		// config has its flag set.
		int hz = wall.phoneHz(); boolean dgram = hasCap("dgram1") && adjusted.optBoolean("", false);
		if (hz > 0 || dgram) {
			try {
				// Works on a copy, because resolve may return the stored config object itself,
				// which must not be mutated.
				JSONObject d = new JSONObject(adjusted.toString());
				if (hz > 0) d.put("", hz);
				if (dgram) d.put("dgram", true);
				adjusted = d;
			} catch (JSONException ignored) {}
		}
		String text = adjusted.toString();
		// Returns before sentConfig is touched, so a config built while not live is sent on the
		// next link.
		if (state != LIVE) return;
		// Compare-and-set under the instance monitor, so two concurrent pushes with the same text
		// send it only once.
		synchronized (this) {
			if (text.equals(sentConfig)) return;
			sentConfig = text;
		}
		byte[] utf8 = Crypto.utf8(text);
		byte[] msg = new byte[1 + utf8.length];
		msg[0] = 0x10;
		System.arraycopy(utf8, 0, msg, 1, utf8.length);
		enqueue(msg, false);
	}

	/** 算出真正发给设备的配置：内部标记键换算成宽高、帧率、显示器后去掉。 */
	private JSONObject resolve(JSONObject req) {
		boolean draw1 = canDraw();
		boolean draw2 = canDraw2();
		boolean render = req.optBoolean("", false) && (draw1 || draw2);
		boolean has = req.has("render") || req.has("_fpsAuto") || req.has("_fitVirtual")
				|| req.has("_fitPhone") || req.has("_monitor");
		if (!render && !has) return req;
		try {
			JSONObject c = new JSONObject(req.toString());
			// Without a usable render request, any render key the sink put in is removed rather
			// than passed on.
			if (render) c.put("render", DrawNegotiate.request(wall.renderPref(peer), draw1, draw2));
			else c.remove("render");
			c.put("drawVideo", draw1 && !drawVideoDisabled && DrawVideo.supported());
			c.put("drawStamp", draw1);
			String rc = renderNow();
			// fs is true when focus is set and the PC is already rendering in a mode the peer
			// supports.
			boolean fs = c.optBoolean("focus", false)
					&& (draw1 && "draw".equals(rc) || draw2 && "draw2".equals(rc));
			if (c.optBoolean("_fpsAuto", false)) c.put("fps", autoFps());
			boolean rec = c.optBoolean("focus", false) && draw1 && "draw".equals(c.optString("render", ""));
			// In focused draw mode the stream uses the PC screen size divided by drawDivisor, or
			// the full size while zoomed, and the phone fit is ignored.
			boolean fitScreen = (fs || rec) && c.has("_fitPhone");
			JSONArray fit = fitScreen ? null : c.optJSONArray("_fitPhone");
			if (fitScreen) {
				int sw = screenWidth(), sh = screenHeight();
				int div = drawZoomed ? 1 : drawDivisor(sw, sh, c.optJSONArray("_fitPhone"));
				c.put("width", sw / div).put("height", sh / div);
			}
			if (fit != null) {
				// side is the phone's long edge and srt its short edge. They are oriented to the
				// virtual display if there is one, otherwise to the PC screen.
				int side = Math.max(fit.optInt(0, 0), fit.optInt(1, 0));
				int srt = Math.min(fit.optInt(0, 0), fit.optInt(1, 0));
				Display dd = display();
				int sw = dd != null && dd.virtual() && dd.width > 0 ? dd.width : screenWidth();
				int sh = dd != null && dd.virtual() && dd.height > 0 ? dd.height : screenHeight();
				boolean full = sw >= sh;
				// Example: fit [1080, 2400] against a landscape 1920x1080 screen gives width 2400
				// and height 1080.
				if (side > 0) c.put("width", full ? side : srt).put("height", full ? srt : side);
			}
			JSONArray virtualFit = fitScreen ? null : c.optJSONArray("_fitVirtual");
			int[] size = virtualFit == null ? null
					: virtualStreamSize(virtualFit.optInt(0, 0), virtualFit.optInt(1, 0));
			if (size != null) c.put("width", size[0]).put("height", size[1]);
			// 低速中继上把短边压到 720
			if ((fit != null || virtualFit != null) && "relay".equals(path) && wall.plan().kbps < 4000) {
				int w = c.optInt("width", 0), h = c.optInt("height", 0);
				int ds = Math.min(w, h);
				// Example: 2560x1440 on a relay plan under 4000 kbps gives ds 1440, so width
				// 2560*720/1440 = 1280 and height 720. The & ~1 keeps both even.
				if (ds > 720) {
					long n = ds;
					c.put("width", (int) (w * 720L / n) & ~1).put("height", (int) (h * 720L / n) & ~1);
				}
			}
			JSONArray scr2 = c.optJSONArray("_draw2Screen");
			if (scr2 != null && draw2 && "draw2".equals(c.optString("render", ""))
					&& c.optBoolean("focus", false)) {
				int[] target = DrawNegotiate.draw2Target(screenWidth(), screenHeight(),
						scr2.optInt(0, 0), scr2.optInt(1, 0));
				if (target != null) c.put("width", target[0]).put("height", target[1]);
			}
			int mon = c.optInt("_monitor", 0);
			// A monitor is forwarded only when positive and only when the peer supports monitor
			// selection.
			if (mon > 0 && canMonitor()) c.put("monitor", mon);
			// 标记键是内部用的，不外传
			c.remove("_fpsAuto"); c.remove("_fitVirtual"); c.remove("_fitPhone");
			c.remove("_draw2Screen"); c.remove("_monitor");
			return c;
		} catch (JSONException e) {
			// Any JSON failure falls back to the request unchanged, so nothing is lost silently.
			return req;
		}
	}

	/** 按屏幕像素数和帧率估一个码率（kbps），夹在 150..200000。 */
	int defaultKbps(int maxW, int maxH, int maxFps) {
		double w = screenWidth(), h = screenHeight();
		if (maxW > 0 && w > maxW) { h = h * maxW / w; w = maxW; }
		if (maxH > 0 && h > maxH) { w = w * maxH / h; h = maxH; }
		double px = w * h, kbps;
		if (px >= 1920d * 1080) kbps = 4000 * Math.pow(px / (1920d * 1080), 0.75);
		else if (px >= 1280d * 720) kbps = 2500 + 1500 * (px - 1280d * 720) / (1920d * 1080 - 1280d * 720);
		else kbps = 2500 * px / (1280d * 720);
		if (maxFps > 30) kbps *= Math.pow(maxFps / 30d, 0.6);
		return (int) Math.max(150, Math.min(200000, Math.round(kbps)));
	}

	/**
	 * Returns the stream size for a virtual display as the fraction actualScale/streamScale of its
	 * size. It starts from the encoder height cap (skipped when draw2 is requested) and shrinks
	 * further so the stream fits the phone. It returns null when there is no valid virtual
	 * display.
	 */
	private int[] virtualStreamSize(int fitW, int fitH) {
		Display info = display();
		if (info == null || !info.virtual() || info.width <= 0 || info.height <= 0) return null;
		boolean viewPort = info.width < info.height;
		boolean fitPort = fitW < fitH;
		// Rotates the fit box to match the display's orientation before comparing.
		if (viewPort != fitPort) {
			int t = fitW; fitW = fitH; fitH = t;
		}
		int serverCap = draw2Requested() ? 0 : encoderHeightMax();
		long actualScale;
		long streamScale;
		if (serverCap > 0 && serverCap < info.height) {
			actualScale = serverCap; streamScale = info.height;
		} else {
			actualScale = 1L; streamScale = 1L;
		}
		if (fitW > 0 && fitH > 0) {
			// The fractions are compared by cross-multiplying in long. Example: a 2560x1600
			// display with cap 1080 starts at 1080/1600. A fit of 2400x1080 triggers neither
			// check, so the result is 1728x1080.
			if ((long) fitW * streamScale < info.width * actualScale) {
				actualScale = fitW; streamScale = info.width;
			}
			if ((long) fitH * streamScale < info.height * actualScale) {
				actualScale = fitH; streamScale = info.height;
			}
		}
		// & ~1 rounds each edge down to an even number.
		int w = (int) (info.width * actualScale / streamScale) & ~1;
		int h = (int) (info.height * actualScale / streamScale) & ~1;
		return w > 0 && h > 0 ? new int[] {w, h} : null;
	}

	/**
	 * Parses the last config text sent; returns an empty object if nothing has been sent on this
	 * link or the text fails to parse.
	 */
	JSONObject sentStream() {
		String text;
		synchronized (this) { text = sentConfig; }
		try {
			return text.isEmpty() ? new JSONObject() : new JSONObject(text);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	boolean sendDisplay(JSONObject cmd) { return sendDisplay(cmd, false); }

	/** 发 0x16，返回是否真的发了。 */
	boolean sendDisplay(JSONObject cmd, boolean force) {
		if (state != LIVE || !canDisplay()) return false;
		if (wall.isAssist(peer) && opensSuper(cmd)) {
			Log.info("" + wall.deviceLabel(peer) + "（远程协助）不开超级屏，不发：" + cmd);
			return false;
		}
		if (!force && changesDisplay(cmd) && viewerOnly()) {
			Log.info("" + wall.deviceLabel(peer) + " 别的设备正在操作（" + operatorName()
					+ "），只看，不发：" + cmd);
			return false;
		}
		String text = cmd.toString();
		byte[] utf8 = Crypto.utf8(text);
		byte[] msg = new byte[utf8.length + 1];
		msg[0] = 0x16;
		System.arraycopy(utf8, 0, msg, 1, utf8.length);
		sentDisplay = text;
		synchronized (sentDisplays) {
			sentDisplays.addLast(text);
			sentDisplayTotal++;
			while (sentDisplays.size() > 24) sentDisplays.removeFirst();
		}
		// When the command's op matches the tracked kind, its off flag is kept in hdrOffSent so
		// tryUpgrade can replay it on a new link.
		if ("".equals(cmd.optString("", ""))) {
			synchronized (this) { hdrOffSent = cmd.optBoolean("off", false); }
		}
		Log.info("" + wall.deviceLabel(peer) + " " + text);
		enqueue(msg, false);
		return true;
	}

	/**
	 * install always counts. privacy counts when its flag is true. apply counts unless targeted at
	 * native, and then only for virtual mode, a screens list or extend.
	 */
	static boolean opensSuper(JSONObject cmd) {
		String op = cmd.optString("", "");
		if ("install".equals(op)) return true;
		if ("privacy".equals(op)) return cmd.optBoolean("", false);
		if ("apply".equals(op) && !"native".equals(cmd.optString("target", ""))) {
			return "virtual".equals(cmd.optString("mode", "")) || cmd.has("screens")
					|| cmd.optBoolean("extend", false);
		}
		return false;
	}

	/**
	 * Commands that change the PC's display state; these are the ones blocked while only viewing.
	 */
	static boolean changesDisplay(JSONObject cmd) {
		String op = cmd.optString("", "");
		if ("privacy".equals(op)) return cmd.optBoolean("", false);
		if ("".equals(op)) return cmd.optBoolean("off", false);
		return "apply".equals(op) || "restore".equals(op) || "install".equals(op);
	}

	boolean control2() { return hasCap("control2"); }

	JSONObject operator() { return welcome.optJSONObject("operator"); }

	boolean operatorOther() {
		JSONObject op = operator();
		return state == LIVE && op != null && !op.optBoolean("you", false);
	}

	/**
	 * View-only when the wall reports the peer as taken, or when another device operates and this
	 * one has not taken control.
	 */
	boolean viewerOnly() {
		return wall.taken(peer) != null || operatorOther() && !controlSent();
	}

	String operatorName() {
		JSONObject op = operator();
		String name = op == null ? "" : op.optString("name", "");
		return name.isEmpty() ? "" : name;
	}

	/**
	 * Clears the local flag without sending anything, so the next setControl(true) goes out again.
	 */
	void dropControl() {
		synchronized (this) { controlSent = false; }
	}

	/**
	 * Does nothing when not live, in file mode, or when the flag is unchanged; otherwise it
	 * records the flag and logs it.
	 */
	void setControl(boolean on) {
		if (state != LIVE || fileMode()) return;
		synchronized (this) {
			if (on == controlSent) return;
			controlSent = on;
		}
		Log.line("" + wall.deviceLabel(peer) + " CONTROL " + (on ? 1 : 0));
		enqueue(new byte[] {}, false);
	}

	boolean controlSent() {
		synchronized (this) { return controlSent; }
	}

	boolean canPrivacyAuto() { return hasCap("privacy2"); }

	boolean sendPrivacyAuto(boolean on) { return sendPrivacyAuto(on, false); }

	/**
	 * Deduplicates against autoSent. Nothing sent yet counts as auto on, so sendPrivacyAuto(true)
	 * on a new link returns true without sending, while false is sent. force skips the check.
	 */
	boolean sendPrivacyAuto(boolean on, boolean force) {
		// display3 peers take the privacy mode command instead, so auto privacy is not sent to
		// them.
		if (state != LIVE || !canPrivacyAuto() || display3()) return false;
		synchronized (this) {
			if (!force) {
				Boolean sent = autoSent;
				if (sent == null ? on : sent.booleanValue() == on) return true;
			}
			// autoSent is updated before sendDisplay runs and keeps the new value even if
			// sendDisplay declines.
			autoSent = on;
		}
		try {
			return sendDisplay(new JSONObject().put("", "privacy").put("auto", on));
		} catch (JSONException e) {
			return false;
		}
	}

	boolean display3() { return hasCap("display3"); }

	boolean display5() { return hasCap("display5"); }

	/**
	 * Mirror of sendPrivacyAuto with the opposite default: nothing sent yet counts as off, so only
	 * true is sent on a fresh link.
	 */
	boolean sendPrivacyMode(boolean on, boolean force) {
		if (state != LIVE || !display3()) return false;
		synchronized (this) {
			if (!force) {
				Boolean sent = privacyModeSent;
				if (sent == null ? !on : sent.booleanValue() == on) return true;
			}
			privacyModeSent = on;
		}
		try {
			return sendDisplay(new JSONObject().put("", "privacy").put("", on));
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Resetting to null makes a later sendPrivacyMode(false) a no-op again.
	 */
	void forgetPrivacyMode() {
		synchronized (this) { privacyModeSent = null; }
	}

	Boolean privacyModeSent() {
		synchronized (this) { return privacyModeSent; }
	}

	boolean canFs() { return hasCap(""); }

	boolean canTerm() { return hasCap("term1"); }

	boolean canApps() { return hasCap("apps1"); }

	boolean canPad() { return hasCap(""); }

	String padDriver() { return welcome.optString("", ""); }

	/**
	 * Sends 0x1a with an install op. It requires a live link and a non-empty pad driver field in
	 * the welcome.
	 */
	boolean sendPadInstall() {
		if (state != LIVE || padDriver().isEmpty()) return false;
		byte[] utf8 = Crypto.utf8("{\"op\":\"install\"}");
		byte[] msg = new byte[utf8.length + 1];
		msg[0] = 0x1a;
		System.arraycopy(utf8, 0, msg, 1, utf8.length);
		Log.info("" + wall.deviceLabel(peer) + "");
		enqueue(msg, false);
		return true;
	}

	boolean canPower() { return hasCap("power1"); }

	boolean canUpdate() { return hasCap("update1"); }

	JSONObject updateState() {
		JSONObject update = welcome.optJSONObject("update");
		return update == null ? new JSONObject() : update;
	}

	/** 发一条电源/更新命令，回包或超时后在主线程回调 result。 */
	boolean sendPower(String action, String how, PowerResult result) {
		boolean update = "update".equals(action);
		if (state != LIVE || fileMode() || wall.isAssist(peer)) return false;
		if (update ? !canUpdate() : !canPower()) return false;
		String id = Crypto.randomHex(8);
		JSONObject cmd = new JSONObject();
		try {
			cmd.put("", update ? "update" : "power").put("", id);
			if (!update) cmd.put("action", "restart".equals(how) ? "restart" : "shutdown");
		} catch (JSONException e) {
			return false;
		}
		synchronized (powerWaits) { powerWaits.put(id, result); }
		byte[] utf8 = Crypto.utf8(cmd.toString());
		byte[] msg = new byte[utf8.length + 1];
		msg[0] = 0x1b;
		System.arraycopy(utf8, 0, msg, 1, utf8.length);
		Log.info("" + wall.deviceLabel(peer) + " " + cmd);
		enqueue(msg, false);
		MAIN.postDelayed(() -> {
			PowerResult waiting;
			// Whichever of reply and timeout removes the id first fires the callback; the other
			// finds null and does nothing.
			synchronized (powerWaits) { waiting = powerWaits.remove(id); }
			if (waiting == null) return;
			JSONObject timeout = new JSONObject();
			try { timeout.put("", false).put("why", "timeout"); } catch (JSONException ignored) {}
			waiting.done(timeout);
		}, update ? UPDATE_WAIT_MS : POWER_WAIT_MS);
		return true;
	}

	/**
	 * Replies without an id are ignored. A reply whose id already timed out is only logged.
	 */
	private void onPowerReply(byte[] raw) {
		JSONObject answer = parse(raw);
		String id = answer.optString("", "");
		if (id.isEmpty()) return;
		PowerResult result;
		synchronized (powerWaits) { result = powerWaits.remove(id); }
		Log.info("" + wall.deviceLabel(peer) + " " + answer);
		if (result != null) MAIN.post(() -> result.done(answer));
	}

	/** 工具通道：直接进发送队列，队列满就拒（或最多等 awaitMs）。 */
	boolean sendTool(byte[] packet, long awaitMs) {
		LinkedBlockingQueue<byte[]> queue = this.queue;
		if (queue == null || state != LIVE) return false;
		try {
			return awaitMs <= 0 ? queue.offer(packet) : queue.offer(packet, awaitMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}

	/** 发送队列积压。 */
	int queued() { LinkedBlockingQueue<byte[]> queue = this.queue; return queue == null ? 0 : queue.size(); }

	/**
	 * Acts only on a real change. With clip3 it advertises clipboard content when turned on and
	 * sends a cancel meta when turned off. With image support it also sends a 0x44 image want.
	 */
	void setClipWant(boolean on) {
		if (state != LIVE || !canClip()) return;
		synchronized (this) {
			if (on == clipWantOn) return;
			clipWantOn = on;
		}
		enqueue(new byte[] {}, false);
		if (on && canClipDeferred()) wall.clip().advertise();
		if (!on && canClipDeferred()) clipMeta("cancel", 0L, 0);
		if (on && canClipImage()) {
			byte[] utf8 = Crypto.utf8("{\"image\":true}");
			byte[] msg = new byte[utf8.length + 1];
			msg[0] = 0x44;
			System.arraycopy(utf8, 0, msg, 1, utf8.length);
			enqueue(msg, false);
		}
	}

	/**
	 * Accepts only a 0x42 packet of at least two bytes, and only when the peer supports clipboard
	 * images.
	 */
	boolean sendClipImage(byte[] packet) {
		if (state == LIVE && canClipImage() && packet.length >= 2 && packet[0] == 0x42) {
			enqueue(packet, false);
			return true;
		}
		return false;
	}

	boolean sendClip(String text) {
		if (state == LIVE && canClip()) {
			byte[] utf8 = Crypto.utf8(text);
			// Empty text and text over 1 MiB are refused. readLoop applies the same 1 MiB limit,
			// plus the type byte, to inbound clipboard text.
			if (utf8.length != 0 && utf8.length <= 1048576) {
				byte[] msg = new byte[utf8.length + 1];
				msg[0] = 0x40;
				System.arraycopy(utf8, 0, msg, 1, utf8.length);
				enqueue(msg, false);
				return true;
			}
		}
		return false;
	}

	void setAudio(boolean on) {
		synchronized (audioLock) { audioOn = on; }
		// Turning audio off frees the player at once rather than waiting for the link to drop.
		if (!on) releasePlayer();
		sendAudioWant();
	}

	boolean audioOn() { return audioOn; }

	void setAudioPaused(boolean paused) {
		synchronized (audioLock) {
			AudioPlayer p = player;
			if (p != null) p.setPaused(paused);
		}
	}

	/**
	 * Sends 0x18 with 1 or 0 when the wanted state differs from what was last sent on this link.
	 */
	private void sendAudioWant() {
		if (state != LIVE || !canAudio()) return;
		boolean on = audioOn;
		synchronized (this) {
			if (on == audioWantSent) return; audioWantSent = on;
		}
		enqueue(new byte[] {0x18, (byte) (on ? 1 : 0)}, false);
	}

	/**
	 * Takes the player out under audioLock but releases it outside, so release does not hold up
	 * onAudio or audioStats.
	 */
	private void releasePlayer() {
		AudioPlayer p;
		synchronized (audioLock) {
			p = player;
			player = null;
		}
		if (p != null) p.release();
	}

	/**
	 * Plays only messages longer than six bytes with format byte 1. The timestamp is the
	 * big-endian u32 in bytes 2 to 5 (00 00 01 00 gives 256), and audio data starts at byte 6. The
	 * player is created lazily, paused if the wall is paused.
	 */
	private void onAudio(byte[] raw) {
		if (!audioOn || raw.length <= 6 || (raw[1] & 0xff) != 1) return;
		AudioPlayer player;
		synchronized (audioLock) {
			// Checked again under audioLock, so a close or setAudio(false) that ran meanwhile
			// cannot leave a new player behind.
			if (!wanted || !audioOn) return;
			if (this.player == null) {
				this.player = new AudioPlayer(wall.deviceLabel(peer));
				this.player.setPaused(wall.audioPaused());
			}
			player = this.player;
		}
		long ts = (raw[2] & 0xffL) << 24 | (raw[3] & 0xffL) << 16 | (raw[4] & 0xffL) << 8 | raw[5] & 0xffL;
		player.feed(ts, raw, 6, raw.length - 6);
	}

	JSONObject audioStats() {
		synchronized (audioLock) { return player == null ? null : player.stats(); }
	}

	/** 电脑特征串：名字 | GPU | 核数。拿不到名字返空串。 */
	String pcSignature() {
		JSONObject welcome = this.welcome;
		String name = welcome.optString("name", "");
		if (name.isEmpty()) return "";
		JSONObject encoder = welcome.optJSONObject("encoder");
		String sig = name + "|" + (encoder == null ? "" :
				encoder.optString("gpuName", "") + "|" + encoder.optInt("cores", 0));
		return sig;
	}

	void requestKeyframe() {
		if (fileMode()) return; // 只传文件的线没有画面
		enqueue(new byte[] {0x11}, false);
	}

	void ack(long frameId) {
		byte[] msg = new byte[5];
		// Only the low 32 bits of the frame id are sent; sendLoop keeps only the newest queued
		// ACK.
		msg[0] = 0x15; Crypto.putU32(msg, 1, frameId & 0xffffffffL);
		enqueue(msg, false);
	}

	/** 对方有这条能力，且本机 GPU 绘制没失败过。 */
	boolean canDraw() { return hasCap("draw1") && !DrawGl.failed(); }

	boolean canDraw2() { return hasCap("draw2"); }

	/** 整数缩小倍数（1..3），要能整除屏幕宽高。 */
	static int drawDivisorOf(int w, int h, int phoneLong, int phoneShort) {
		if (drawNative || w <= 0 || h <= 0 || phoneLong <= 0 || phoneShort <= 0) return 1;
		boolean landscape = w >= h;
		double ratio = Math.min((landscape ? (double) phoneLong : phoneShort) / w,
				(landscape ? (double) phoneShort : phoneLong) / h);
		if (ratio <= 0.0) return 1;
		int div = Math.max(1, Math.min(3, (int) Math.floor(1.0 / ratio + 0.02)));
		while (div > 1 && (w % div != 0 || h % div != 0)) div--;
		return div;
	}

	private static int drawDivisor(int w, int h, JSONArray phone) {
		if (phone == null) return 1;
		int a = phone.optInt(0, 0), b = phone.optInt(1, 0);
		return drawDivisorOf(w, h, Math.max(a, b), Math.min(a, b));
	}

	/**
	 * Only restreams when the PC is currently in draw mode, the only mode in which resolve uses
	 * drawZoomed.
	 */
	void setDrawZoomed(boolean zoomed) {
		if (drawZoomed == zoomed) return;
		drawZoomed = zoomed;
		if ("draw".equals(renderNow())) restream();
	}

	String renderNow() { return DrawNegotiate.now(welcome.optString("render", "")); }

	boolean draw2Requested() {
		return "draw2".equals(DrawNegotiate.request(wall.renderPref(peer), canDraw(), canDraw2()));
	}

	void drawAck(long frameId) {
		byte[] msg = new byte[5];
		msg[0] = 0x79; Crypto.putU32(msg, 1, frameId & 0xffffffffL);
		enqueue(msg, false);
	}

	void draw2Ack(long frameId) {
		byte[] body = Draw2Format.encodeAck(frameId);
		byte[] msg = new byte[body.length + 1];
		msg[0] = (byte) 0x81;
		System.arraycopy(body, 0, msg, 1, body.length);
		enqueue(msg, false);
	}

	/**
	 * A tile NACK goes twice: as a datagram with type byte 8 for speed, and through the reliable
	 * queue as 0x7a. The clone keeps the queued copy's type byte intact.
	 */
	void tileNack(long frameId, int[] tiles) {
		byte[] body = DrawFormat.encodeNack(frameId, tiles);
		byte[] msg = new byte[body.length + 1];
		msg[0] = 0x7a;
		System.arraycopy(body, 0, msg, 1, body.length);
		PeerLink linkSnapshot = link;
		if (linkSnapshot != null) {
			byte[] dgram = msg.clone();
			dgram[0] = DGRAM_TILE_NACK;
			dgramCtl(linkSnapshot, dgram);
		}
		enqueue(msg, false);
	}

	void drawFix(List<DrawFormat.Rect> rects) {
		// 每条最多 64 个矩形
		for (int from = 0; from < rects.size(); from += 64) {
			byte[] body = DrawFormat.encodeFix(rects.subList(from, Math.min(rects.size(), from + 64)));
			byte[] msg = new byte[body.length + 1];
			msg[0] = 0x7b;
			System.arraycopy(body, 0, msg, 1, body.length);
			enqueue(msg, false);
		}
	}

	void onTileDatagram(byte[] data, int off, int len) {
		// Tiles shorter than 11 bytes, and any tile in file mode, are dropped.
		if (fileMode() || len < 11) return;
		ScreenSink s;
		synchronized (sinkLock) { s = sink; }
		if (s != null) s.onTile(this, data, off, len);
	}

	/**
	 * One-shot: once disabled, draw video stays off for this session, and restreaming sends
	 * drawVideo false.
	 */
	void disableDrawVideo() {
		if (drawVideoDisabled) return;
		drawVideoDisabled = true;
		restream();
	}

	void restream() { pushConfig(); }

	void input(byte[] data, int off, int len) {
		// Input payloads under 12 bytes are dropped. Input is the only kind whose loss marks
		// dropped.
		if (len < 12) return;
		byte[] msg = new byte[len + 1];
		msg[0] = 0x20;
		System.arraycopy(data, off, msg, 1, len);
		enqueue(msg, true);
	}

	/**
	 * Drops the message silently when there is no queue, the link is not live, or the queue is
	 * full.
	 */
	private void enqueue(byte[] msg, boolean input) {
		LinkedBlockingQueue<byte[]> queue = this.queue;
		if (queue != null && state == LIVE && !queue.offer(msg) && input) dropped = true;
	}

	/** 只需保留最新值的指令类别；0 = 每条都要发。 */
	private static int latestOnly(byte[] d) {
		if (d.length == 13 && d[0] == 0x20 && d[1] == 0x02) return 1;     // 移动
		if (d.length == 5 && d[0] == 0x15) return 2;                      // ACK
		if (d.length == 5 && (d[0] & 0xff) == 0x79) return 4;             // DrawAck
		if (d.length == 5 && (d[0] & 0xff) == 0x81) return 5;             // Draw2Ack
		if (d.length == 13 && d[0] == 0x20 && d[1] == 0x03) return 3;     // 滚轮
		if (d.length == 13 && d[0] == 0x20 && d[1] == 11) return 10 + (d[2] & 3);
		return 0;
	}

	private static int i32(byte[] d, int o) {
		return (int) Crypto.u32(d, o);
	}

	/**
	 * Sends queued messages until the link dies or an empty marker is polled; polls wake every 500
	 * ms to recheck the link. A coalescible head absorbs queued messages of the same class, and
	 * only the newest is sent. Example: move A, move B, click C sends B and then C. Scroll deltas
	 * add up instead.
	 */
	private void sendLoop(LinkedBlockingQueue<byte[]> queue, PeerLink current) {
		try {
			while (current.alive()) {
				byte[] msg = queue.poll(500L, TimeUnit.MILLISECONDS);
				if (msg == null) continue;
				if (msg.length == 0) return;
				int kind = latestOnly(msg);
				while (kind != 0 && !queue.isEmpty()) {
					byte[] next = queue.poll();
					// A null or empty entry ends the coalescing run; the pending message is still
					// sent below.
					if (next == null || next.length == 0) break;
					if (latestOnly(next) != kind) {
						sendItem(current, msg);
					} else if (kind == 3) {
						// 滚轮量累加进较新的那条
						Crypto.putU32(next, 5, i32(next, 5) + i32(msg, 5) & 0xffffffffL);
						Crypto.putU32(next, 9, i32(next, 9) + i32(msg, 9) & 0xffffffffL);
					}
					kind = latestOnly(next);
					msg = next;
				}
				sendItem(current, msg);
			}
		} catch (InterruptedException ignored) {}
	}

	private void sendItem(PeerLink current, byte[] msg) {
		if (msg.length < 1 || !current.alive()) return;
		// After input loss, a release-all input goes out before the next input so the PC does not
		// keep keys or buttons held.
		if (msg[0] == 0x20 && dropped) {
			dropped = false;
			current.send(0x20, RELEASE_ALL, 0, 12);
		}
		// Video ACKs are also mirrored over the datagram path by dgramAck.
		if (msg.length == 5 && msg[0] == 0x15) dgramAck(current, msg);
		current.sendPlain(msg);
	}

	private void pingLoop(PeerLink current) {
		byte[] beacon = new byte[4];
		while (current.alive() && state == LIVE) {
			try { Thread.sleep(PING_MS); } catch (InterruptedException e) { return; }
			// 0x50 Ping：4B 发送时刻，回包 0x51 算 RTT
			Crypto.putU32(beacon, 0, System.currentTimeMillis() & 0xffffffffL);
			current.send(0x50, beacon, 0, 4);
		}
	}

	/** 同时连最多 6 个局域网地址，取最先连上的；其余的在后台收掉。 */
	private static Socket dialLan(JSONArray hosts, int port) {
		Socket won = null;
		if (hosts == null || port <= 0 || port > 65535 || hosts.length() == 0) return null;
		int n = Math.min(6, hosts.length());
		// Capacity equals the attempt count, so every attempt's offer fits.
		ArrayBlockingQueue<Object> results = new ArrayBlockingQueue<>(n);
		for (int k = 0; k < n; k++) {
			String host = hosts.optString(k, "");
			Thread t = new Thread(() -> {
				Socket attempt = new Socket();
				try {
					attempt.connect(new InetSocketAddress(host, port), LAN_TIMEOUT_MS);
					results.offer(attempt);
				} catch (Exception e) {
					try { attempt.close(); } catch (IOException ignored) {}
					results.offer(Boolean.FALSE);
				}
			}, "gtwall-lan");
			t.setDaemon(true); t.start();
		}
		int got = 0;
		while (got < n && won == null) {
			Object o;
			try { o = results.poll(1400L, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { break; }
			if (o == null) break;
			got++;
			if (o instanceof Socket) won = (Socket) o;
		}
		int left = n - got;
		if (left > 0) {
			Thread t = new Thread(() -> {
				for (int k = 0; k < left; k++) {
					try {
						Object o = results.poll(1900L, TimeUnit.MILLISECONDS);
						if (o instanceof Socket) ((Socket) o).close();
					} catch (Exception e) {
						break;
					}
				}
			}, "gtwall-lan-cleanup");
			t.setDaemon(true); t.start();
		}
		return won;
	}

	private static PeerLink.Wire tcp(Socket socket) {
		try {
			// Disables Nagle and asks for a 1 MiB receive buffer. A failure here is ignored and
			// the link still works with the defaults.
			socket.setTcpNoDelay(true);
			socket.setReceiveBufferSize(1048576);
		} catch (IOException ignored) {}
		return PeerLink.tcp(socket);
	}

	// 链路握手。带超时，对面不回 welcome 就放弃
	private PeerLink handshake(PeerLink.Wire wire, String via, String sid, byte[] c2a, byte[] a2c) {
		try {
			PeerLink.preamble(wire, sid);
			PeerLink l = new PeerLink(wire, via, c2a, a2c);
			wire.setReadTimeout(WELCOME_MS);
			if (!l.sendJson(1, new JSONObject().put("name", wall.deviceName()).put("version", "1.15.47")
					.put("caps", new JSONArray().put("control2").put("draw2")).toString())) {
				return null;
			}
			byte[] reply = l.recv();
			if (reply != null && (reply[0] & 0xff) == 2) {
				wire.setReadTimeout(45000);
				welcome = withSticky(parse(reply));
				JSONObject fg = welcome.optJSONObject("");
				foreground = fg == null ? new JSONObject() : fg;
				return l;
			}
			l.close();
			return null;
		} catch (IOException | JSONException e) {
			wire.close();
			return null;
		}
	}

	/**
	 * Skips the type byte and decodes the rest as UTF-8 JSON. Any failure yields an empty object,
	 * so callers see missing keys instead of exceptions.
	 */
	private static JSONObject parse(byte[] raw) {
		try {
			return new JSONObject(new String(raw, 1, raw.length - 1, "UTF-8"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	static String reasonText(String reason) {
		switch (reason) {
			case "offline":
				return "";
			case "timeout":
				return "对方没有响应";
			case "rejected":
				return "对方没有开启允许被控";
			default:
				return "";
		}
	}

	/**
	 * detail takes precedence over reason. A non-null result is treated by connect() as final and
	 * halts retries; null leaves the normal retry path.
	 */
	static String guestFailText(String detail, String reason) {
		String code = detail == null || detail.isEmpty() ? reason : detail;
		if (code == null) return null;
		switch (code) {
			case "denied":
			case "expired":
			case "grant":
			case "guest":
				return "";
			case "rejected":
				return "对方拒绝了连接";
			case "old":
				return "对方电脑版本太老，要更新到 1.4.0";
			case "disabled":
				return "对方没开密码连接";
			case "revoked":
				return "对方断开了你";
			default:
				return null;
		}
	}

	/**
	 * Dials through LanHub, handshakes on the socket with LAN keys, and publishes the link. A
	 * result with the stop flag halts retries. For view sessions whose peer has carrier1, it also
	 * starts a Carrier over LAN UDP to the same address. It returns null on success, otherwise a
	 * reason text.
	 */
	private String connectLan() {
		LanDirect.Result lan = LanHub.dial(wall, peer, mode);
		if (!lan.ok) {
			if (lan.stop) halted = true;
			return lan.reason;
		}
		PeerLink l = handshake(tcp(lan.socket), "", lan.sid, lan.c2a, lan.a2c);
		if (l == null) {
			return "";
		}
		link = l;
		path = l.path;
		sid = lan.sid;
		connects++;
		linkSerial = LINKS.incrementAndGet();
		Log.info("" + wall.deviceLabel(peer) + (LanHub.isIp(peer) ? "" : ""));
		if (!fileMode() && hasCap("carrier1")) {
			byte[] carrierKey = Carrier.baseKey(lan.c2a);
			Carrier c = new Carrier(l, LanHub.udp(wall), carrierKey, lan.socket.getInetAddress());
			carrier = c;
			c.begin(LanHub.carrierOf(wall, peer));
		}
		return null;
	}

	/** 经会合服务连：局域网直连、UDP 打洞并行试，都不行再走中继。返回 null 表示连上了。 */
	private String connect() {
		if (LanHub.isLan(peer)) return connectLan();
		Rendezvous rz = wall.rendezvous();
		if (!"online".equals(rz.state())) return "正在连接服务";
		Device device = wall.device(peer); boolean guest = device != null && device.guest;
		// An expired guest grant halts retries, since reconnecting cannot succeed.
		if (guest && device.expired()) {
			halted = true; return "";
		}
		if (!guest && !rz.isOnline(peer)) return "";
		String pairKey = wall.pairKey(peer);
		// The pair key must be exactly 64 hex characters.
		if (!Crypto.isHex(pairKey, 64)) {
			return guest ? "凭证不对，重新输入密码" : "设备不在这个账号下";
		}
		String sid = Crypto.randomHex(8);
		Crypto.Ecdh ecdh = new Crypto.Ecdh();
		if (wall.allowP2p()) {
			// Probes longer (1.5 s instead of 600 ms) when UDP is not known to be reachable.
			rz.natProbe(rz.udpReachable() ? 600 : 1500);
		}
		JSONObject accepted = rz.connect(peer, sid, Crypto.hex(ecdh.publicKey()), mode,
				guest ? device.grant : null);
		if (!"connect_ok".equals(accepted.optString("", ""))) {
			String reason = accepted.optString("reason", ""); if (guest) {
				String detail = accepted.optString("detail", ""); if (detail.isEmpty()) {
					detail = accepted.optString("why", "");
				}
				String guestWords = guestFailText(detail, reason);
				if (guestWords != null) {
					halted = true;
					Log.info("" + wall.deviceLabel(peer) + "（临时）连不上：" + guestWords + "" + reason
							+ " " + accepted.optString("why", "") + "");
					return guestWords;
				}
				if ("offline".equals(reason)) return "";
			}
			return reasonText(reason);
		}
		// keys[0] and keys[1] feed the link handshake and keys[2] the UDP punch. null means the
		// exchange failed.
		byte[][] keys = PeerLink.derive(pairKey,
				ecdh.shared(Crypto.unhex(accepted.optString("", ""))), sid);
		if (keys == null) {
			rz.close(sid); return "";
		}
		String net = accepted.optString("net", "");
		// A "relay" net allows neither LAN nor punching.
		boolean p2p = !"relay".equals(net);
		boolean canLan = p2p;
		boolean canRelay = !"".equals(net);
		Rudp rudp = (p2p && wall.allowP2p()) ? rz.udp() : null;
		List<InetSocketAddress> dual = rudp == null ? new ArrayList<>() :
				Rendezvous.p2pCandidates(accepted, rudp.dual());
		// Punching is attempted only with P2P allowed and either a candidate address or known UDP
		// reachability.
		boolean udpHint = rudp != null && (!dual.isEmpty() || rz.udpReachable());
		Rudp.Plan plan = rudp == null ? null : Rendezvous.p2pPlan(accepted);
		int budget = plan == null ? P2P_TIMEOUT_MS : P2P_PLAN_TIMEOUT_MS;
		final long startedAt = System.currentTimeMillis();
		// 打洞线程的结果：Rudp.Conn 或失败说明；gave[0] 表示这边已不再等
		Object[] pierce = new Object[1];
		boolean[] gave = {false};
		if (udpHint) {
			byte[] sid8 = Crypto.unhex(sid), c2a = keys[2];
			Thread pt = new Thread(() -> {
				Rudp.Conn conn = rudp.connect(sid8, c2a, dual, plan, budget);
				String detail = conn == null ? String.valueOf(rudp.lastDetail()) : "";
				// When gave is already set, connect() has stopped waiting, so the punch thread
				// closes its own late connection instead of leaking it.
				synchronized (pierce) {
					if (gave[0]) {
						if (conn != null) conn.close(); return;
					}
					pierce[0] = conn == null ? detail : conn;
					pierce.notifyAll();
				}
			}, "gtwall-p2p");
			pt.setDaemon(true); pt.start();
		}
		PeerLink tcpLink;
		{
			// The LAN dial and handshake run on this thread while the punch thread runs in
			// parallel.
			Socket sock = canLan && wall.allowLan() ?
					dialLan(accepted.optJSONArray(""), accepted.optInt("tcp", 0)) : null;
			tcpLink = sock == null ? null : handshake(tcp(sock), "", sid, keys[0], keys[1]);
		}
		long pierceMs;
		if (udpHint) {
			Object won;
			synchronized (pierce) {
				// Waits up to the budget plus 1.5 s for a punch result. If the LAN link already
				// exists the loop is skipped, and a late punch is then closed by the punch thread
				// through gave.
				long until = System.currentTimeMillis() + budget + 1500;
				while (tcpLink == null && pierce[0] == null) {
					long left = until - System.currentTimeMillis();
					if (left <= 0) break;
					try { pierce.wait(left); } catch (InterruptedException e) { break; }
				}
				won = pierce[0];
				if (won == null) gave[0] = true;
			}
			pierceMs = System.currentTimeMillis() - startedAt;
			if (won instanceof Rudp.Conn) {
				Rudp.Conn conn = (Rudp.Conn) won;
				if (tcpLink == null) {
					InetSocketAddress address = conn.peer();
					tcpLink = handshake(PeerLink.rudp(conn), "", sid, keys[0], keys[1]);
					if (tcpLink != null) p2pNote = address != null &&
							address.getAddress() instanceof Inet6Address ? "" : "";
				} else {
					// LAN already won, so the punched connection is not needed.
					conn.close();
				}
			} else if (won instanceof String && tcpLink == null) {
				p2pNote = (String) won;
				Log.info("" + wall.deviceLabel(peer) + "" + won);
			}
		} else {
			if (!canLan) {
				p2pNote = "这个会话只走中继";
			} else if (tcpLink == null && wall.allowP2p()) {
				p2pNote = rudp == null ? "" :
						"两边都没有可以打洞的地址";
			}
			pierceMs = 0L;
		}

		if (tcpLink == null && canRelay) {
			// A relay grant from the rendezvous uses relayJoin2; otherwise the legacy join is
			// used. relayVia records which one succeeded.
			boolean relayGrant = accepted.has("relay") && !accepted.isNull("relay");
			Socket raw = relayGrant
					? rz.relayJoin2(sid, accepted.optJSONObject("relay"))
					: rz.relayJoin(sid);
			if (raw != null) tcpLink = handshake(tcp(raw), "relay", sid, keys[0], keys[1]);
			if (tcpLink != null) relayVia = relayGrant ? "grant" : "legacy";
			relayIp = tcpLink == null ? "" :
					raw.getInetAddress() instanceof Inet6Address ? "" : "";
		}
		boolean lat = tcpLink != null
				&& ("".equals(tcpLink.path)
				|| "".equals(tcpLink.path));
		// Reports the chosen path (or "fail") and the punch time to the rendezvous for every
		// attempt that got this far.
		rz.reportPath(sid, tcpLink == null ? "fail" : tcpLink.path, pierceMs,
				!lat && p2pNote != null ? p2pNote : "");
		if (tcpLink == null) {
			rz.close(sid);
			return canRelay ? "" : "";
		}
		// Publishing the link here is what run() relies on once connect() returns null.
		link = tcpLink;
		path = tcpLink.path;
		this.sid = sid;
		connects++;
		linkSerial = LINKS.incrementAndGet();
		Log.info("" + wall.deviceLabel(peer) + "" + pathName()
				+ ("".equals(path) ? "" + p2pNote + "" : ""));
		return null;
	}

	/** 手机端连接主循环。 */
	private void run() {
		String err = null;
		while (wanted) {
			// Taken and cleared at once, so an upgrade is used at most once.
			Upgrade ready = upgrade;
			upgrade = null;
			if (ready != null && ready.link.alive()) {
				// 后台打洞成功：直接换到新链上
				link = ready.link; path = ready.link.path; sid = ready.sid;
				p2pNote = ready.note; relayVia = ""; relayIp = "";
				connects++; upgrades++; linkSerial = LINKS.incrementAndGet();
				err = null;
				Log.info("" + wall.deviceLabel(peer) + "" + pathName()
						+ "（后台打洞打通了：" + ready.note + "");
			} else {
				// A dead upgrade link is closed and a normal connect follows.
				if (ready != null) ready.link.close();
				state = CONNECTING; wall.changed();
				err = connect();
			}
			if (err == null && wanted) {
				PeerLink current = link;
				// A fresh queue per link means messages queued for the old link are never sent on
				// the new one.
				LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(QUEUE);
				this.queue = queue;
				dropped = false; error = ""; rttMs = -1;
				// Cleared so the pushConfig below always sends to the new link.
				synchronized (this) { sentConfig = ""; }
				synchronized (sinkLock) {
					if (sink != null) sink.onReset();
					// Cached cursor data is dropped so show() cannot replay shapes received on the
					// previous link.
					cursorShapes.clear(); lastCursor = null;
				}
				synchronized (audioLock) { if (player != null) player.reset(); }
				// Must be LIVE before the threads start, because enqueue and pingLoop do nothing
				// unless state is LIVE.
				state = LIVE;
				Thread sender = new Thread(() -> sendLoop(queue, current), "gtwall-send");
				sender.setDaemon(true); sender.start();
				Thread alive = new Thread(() -> pingLoop(current), "gtwall-ping");
				alive.setDaemon(true); alive.start();
				startDgram(current);
				// 每条新链路重发当前状态
				synchronized (this) {
					clipWantOn = false; audioWantSent = false; controlSent = false;
					autoSent = null; privacyModeSent = null; hdrOffSent = null;
				}
				if (fileMode()) {
					Tools t = tools; if (t != null) t.onLink(this, true);
				} else {
					pushConfig();
					requestKeyframe();
					wall.privacyFor(this);
					// Peers with control2 get control applied before the super screen; other peers
					// get it after.
					boolean control2 = control2();
					if (control2) wall.controlFor(this);
					wall.superFor(this);
					if (!control2) wall.controlFor(this);
					wall.clipWantFor(this);
					wall.refreshAudio();
					sendAudioWant();
					// Background upgrades run only for relay links of rendezvous peers.
					if ("relay".equals(current.path) && !LanHub.isLan(peer)) {
						Thread u = new Thread(() -> upgradeLoop(current), "gtwall-upgrade");
						u.setDaemon(true); u.start();
					}
				}
				wall.changed();
				// Blocks on this thread until the link drops or close() is called.
				readLoop(current);
				synchronized (videoLock) { reasm = null; }
				Carrier carrierLocal = carrier; carrier = null;
				if (carrierLocal != null) carrierLocal.end();
				if (fileMode()) {
					Tools t = tools; if (t != null) t.onLink(this, false);
				}
				// 后台打洞留下了新链：直接换过去
				boolean swap = wanted && upgrade != null;
				if (swap) {
					Log.info("" + wall.deviceLabel(peer)
							+ " 中继那条收掉，换到刚打通的直连上");
				} else {
					Log.info("" + wall.deviceLabel(peer) + ""
							+ (current.why.isEmpty()
							? wanted ? "" : ""
							: current.why));
				}
				if (!swap) state = CONNECTING;
				current.close();
				// The queue is unpublished first so enqueue stops adding to it, then the empty
				// marker is added.
				this.queue = null; queue.offer(new byte[0]); // 叫醒 sendLoop 让它走
				// LAN sessions have no rendezvous sid to close.
				if (!LanHub.isLan(peer)) wall.rendezvous().close(sid);
				sid = "";
				if (swap) continue;
				if (wanted) error = quickRetry ? "" :
						"连接断了，正在重连";
			} else if (err != null) {
				// halted means a final failure, such as a guest refusal, so run() stops instead of
				// retrying.
				error = err; if (halted) break;
			}
			if (!wanted) break;
			wall.changed();
			int backoff = quickRetry ? QUICK_RETRY_MS : RETRY_MS;
			quickRetry = false;
			// Sleeps in 100 ms steps so close() ends the wait quickly; 3000 ms is 30 steps.
			for (int i = 0; wanted && i < backoff; i += 100)
				try { Thread.sleep(100); } catch (InterruptedException ignored) {}
		}
		// Final teardown after the loop. It closes whatever link and carrier remain and frees
		// audio.
		state = CLOSED;
		PeerLink current = link; if (current != null) current.close();
		Carrier carrierLocal = carrier; carrier = null;
		if (carrierLocal != null) carrierLocal.end();
		releasePlayer();
		wall.changed();
	}

	/** 后台打洞是否准许跑。 */
	private boolean upgradeAllowed() { return wall.allowP2p() || wall.allowLan(); }

	/** 走中继时在后台按间隔试打洞，最多 UPGRADE_MAX 次；打通就关掉中继链让 run() 换过去。 */
	private void upgradeLoop(PeerLink current) {
		int tries = 0;
		while (tries < UPGRADE_MAX) {
			int wait = tries < UPGRADE_AFTER_MS.length ? UPGRADE_AFTER_MS[tries] : UPGRADE_LATER_MS;
			for (int waited = 0; waited < wait; waited += 200) {
				if (!wanted || link != current || !current.alive() || state != LIVE) return;
				try { Thread.sleep(200); } catch (InterruptedException e) { return; }
			}
			if (!wanted || link != current || !current.alive() || state != LIVE) return;
			if (!upgradeAllowed()) continue;
			LinkedBlockingQueue<byte[]> queue = this.queue;
			if (queue != null && queue.size() > 32) continue;
			// tryLock never blocks, so at most one session in the process punches at a time and
			// the others simply wait for their next round.
			if (!UPGRADE_LOCK.tryLock()) continue;
			tries++;
			Upgrade found;
			try {
				upgradeTries++;
				found = tryUpgrade(current);
			} finally {
				UPGRADE_LOCK.unlock();
			}
			if (found == null) continue;
			if (wanted && link == current && current.alive()) {
				// The upgrade is stored before the relay link closes, so run() finds it as soon as
				// readLoop returns.
				upgrade = found;
				current.why = "";
				current.close();
				return;
			}
			// The session moved on during the attempt, so the new link and its sid are discarded.
			found.link.close();
			wall.rendezvous().close(found.sid);
			return;
		}
	}

	/**
	 * Mirrors connect() with an extra flag on the connect request, but gives up on any obstacle
	 * without retrying. It tries a LAN dial first, then a 12 s UDP punch. It reports the result to
	 * the rendezvous, and before returning a link it replays privacy, HDR and control state
	 * directly on it.
	 */
	private Upgrade tryUpgrade(PeerLink current) {
		Rendezvous rz = wall.rendezvous();
		if (!"online".equals(rz.state())) return null;
		Device device = wall.device(peer); boolean guest = device != null && device.guest;
		if (guest && device.expired()) return null;
		if (!guest && !rz.isOnline(peer)) return null;
		String pairKey = wall.pairKey(peer);
		if (!Crypto.isHex(pairKey, 64)) return null;
		Rudp rudp = rz.udp();
		if (rudp == null) return null;
		String sid = Crypto.randomHex(8);
		Crypto.Ecdh ecdh = new Crypto.Ecdh();
		rz.natProbe(600);
		JSONObject accepted = rz.connect(peer, sid, Crypto.hex(ecdh.publicKey()), mode,
				guest ? device.grant : null, true);
		if (!"connect_ok".equals(accepted.optString("", ""))) {
			upgradeNote = "" + accepted.optString("reason", "");
			return null;
		}
		if ("relay".equals(accepted.optString("net", ""))) {
			rz.close(sid);
			upgradeNote = "这个会话只走中继";
			return null;
		}
		byte[][] keys = PeerLink.derive(pairKey,
				ecdh.shared(Crypto.unhex(accepted.optString("", ""))), sid);
		if (keys == null) {
			rz.close(sid);
			return null;
		}
		List<InetSocketAddress> dual = Rendezvous.p2pCandidates(accepted, rudp.dual());
		Rudp.Plan plan = Rendezvous.p2pPlan(accepted);
		long startedAt = System.currentTimeMillis();
		String note = "";
		Socket sock = wall.allowLan() ? dialLan(accepted.optJSONArray(""), accepted.optInt("tcp", 0)) : null;
		PeerLink fresh = sock == null ? null : handshake(tcp(sock), "", sid, keys[0], keys[1]);
		if (fresh == null && wall.allowP2p() && (!dual.isEmpty() || rz.udpReachable())) {
			Rudp.Conn conn = rudp.connect(Crypto.unhex(sid), keys[2], dual, plan, UPGRADE_PUNCH_MS);
			if (conn == null) {
				note = String.valueOf(rudp.lastDetail());
			} else {
				// The punch can take up to 12 s, so it checks again that the session is still on
				// the same relay link before adopting the connection.
				if (!wanted || link != current || !current.alive()) {
					conn.close();
					rz.close(sid);
					return null;
				}
				InetSocketAddress address = conn.peer();
				fresh = handshake(PeerLink.rudp(conn), "", sid, keys[0], keys[1]);
				note = address != null && address.getAddress() instanceof Inet6Address ? "" : "";
				if (fresh == null) note = "打通了，但链路握手没成";
			}
		}
		long pierceMs = System.currentTimeMillis() - startedAt;
		if (fresh == null) {
			upgradeNote = note.isEmpty() ? "两边都没有可以打洞的地址" : note;
			rz.reportPath(sid, "relay", pierceMs, upgradeNote);
			rz.close(sid);
			return null;
		}
		rz.reportPath(sid, fresh.path, pierceMs, "");
		upgradeNote = "";
		boolean control;
		Boolean auto;
		Boolean privacyMode;
		Boolean hdrOff;
		synchronized (this) {
			control = controlSent;
			auto = autoSent;
			privacyMode = privacyModeSent;
			hdrOff = hdrOffSent;
		}
		// 新链上先补发当前状态
		boolean other = operatorOther();
		if (other) control = false;
		// Auto privacy is replayed only when it was turned off, since on is the default.
		if (auto != null && !auto && canPrivacyAuto() && !display3()) {
			fresh.sendJson(0x16, "{\"op\":\"privacy\",\"auto\":false}");
		}
		if (privacyMode != null && privacyMode && display3() && !other) {
			fresh.sendJson(0x16, "{\"op\":\"privacy\",\"on\":true}");
		}
		if (hdrOff != null && hdrOff && hasCap("hdroff1") && !other) {
			fresh.sendJson(0x16, "");
		}
		// Control is replayed as 0x19 with a single byte 1.
		if (control) fresh.send(0x19, new byte[] {1}, 0, 1);
		return new Upgrade(fresh, sid, note);
	}

	private void readLoop(PeerLink current) {
		while (wanted && current.alive()) {
			byte[] msg = current.recv();
			if (msg == null) break;
			int type = msg[0] & 0xff;
			// Video over the link. With a datagram reassembler present, streamFrame, given the
			// frame id at offset 7 and the low bit of byte 1, decides whether this copy should be
			// delivered. This stops a frame already completed from datagrams being shown twice.
			if (type == 0x12 && msg.length >= 13) {
				synchronized (videoLock) {
					DgramReasm r = reasm;
					if (r == null || r.streamFrame(Crypto.u32(msg, 7), (msg[1] & 1) != 0, clock())) {
						deliverVideo(msg, 1, msg.length - 1);
					}
				}
			} else if (type == 0x80 && msg.length > 1 && !fileMode()) {
				countFrame(msg.length);
				ScreenSink s;
				synchronized (sinkLock) { s = sink; }
				if (s != null) s.onDraw2(this, msg, 1, msg.length - 1);
				else if (msg.length >= 5) draw2Ack(Crypto.u32(msg, 1));
				else requestKeyframe();
			} else if (type == 0x78 && msg.length >= 14 && !fileMode()) {
				countFrame(msg.length);
				// Switches the reassembler to draw mode, since draw frames now arrive.
				reasmDrawMode();
				ScreenSink s;
				synchronized (sinkLock) { s = sink; }
				if (s != null) s.onDraw(this, msg, 1, msg.length - 1);
				else drawAck(Crypto.u32(msg, 1));
			} else if (type == 0x13 && msg.length >= 10) {
				ScreenSink s;
				synchronized (sinkLock) {
					s = sink;
					// The last position is cached so show() can replay it and datagram moves have
					// a message to patch.
					lastCursor = msg;
				}
				if (s != null) deliverCursor(s, msg);
			} else if (type == 0x14 && msg.length >= 13) {
				ScreenSink s;
				synchronized (sinkLock) {
					s = sink;
					// Removing before putting moves an updated shape to the newest slot, so
					// eviction always drops the least recently received.
					cursorShapes.remove(Crypto.u32(msg, 1));
					cursorShapes.put(Crypto.u32(msg, 1), msg);
					if (cursorShapes.size() > 24) cursorShapes.remove(cursorShapes.keySet().iterator().next());
				}
				if (s != null) deliverCursor(s, msg);
			} else if (type == 0x51 && msg.length >= 5) {
				// Wraps modulo 2^32. Example: now 5 and sent 0xFFFFFFFB give 10 ms.
				rttMs = (int) ((System.currentTimeMillis() & 0xffffffffL) - Crypto.u32(msg, 1) & 0xffffffffL);
				if (msg.length >= 7) {
					int fresh = Crypto.u16(msg, 5);
					freshFps = fresh;
					freshAt = System.currentTimeMillis();
					ScreenSink s;
					synchronized (sinkLock) { s = sink; }
					if (s != null) s.onFreshFps(fresh);
				}
			} else if (type == 0x60 || type == 0x02) {
				// Status (0x60) and welcome (0x02) replace the whole welcome. Config and audio are
				// pushed again because caps, screen or render may have changed. Only a welcome
				// clears the caret.
				welcome = withSticky(parse(msg));
				statusCount++;
				if (type == 0x02) caret = new JSONObject();
				JSONObject fg = welcome.optJSONObject("");
				if (fg != null) foreground = fg;
				pushConfig();
				sendAudioWant();
				wall.changed();
			} else if (type == 0x61) {
				JSONObject fg = parse(msg);
				// Foreground updates without a game key are ignored.
				if (fg.has("game")) foreground = fg;
			} else if (type == 0x62) {
				JSONObject c = parse(msg);
				if (c.has("edit")) {
					caret = c;
					wall.changed();
				}
			} else if (type == 0x17) {
				noteAudio(msg, false);
			} else if (type == 0x63 && msg.length >= 4) {
				// Gamepad feedback is applied only for the wall's primary peer.
				if (wall.isPrimary(peer)) Gamepad.feedback(msg[1] & 0xff, msg[2] & 0xff, msg[3] & 0xff);
			} else if (type == 0x1c && msg.length > 1) {
				Carrier c = carrier;
				if (c != null) c.onMessage(new String(msg, 1, msg.length - 1, StandardCharsets.UTF_8));
			} else if (type == 0x44 && msg.length > 1) {
				wall.clip().readFromRemote(this, parse(msg));
			} else if (type == 0x40 && msg.length > 1 && msg.length <= 1048577) {
				wall.clip().fromRemote(this, new String(msg, 1, msg.length - 1, StandardCharsets.UTF_8));
			} else if (type == 0x1b && msg.length > 1 && msg.length < 4096) {
				onPowerReply(msg);
			} else if (type == 0x1e && !fileMode()) {
				wall.onTaken(this, parse(msg));
			} else if (fileMode()) {
				Tools t = tools;
				if (t != null && (type == 0x35 || type == 0x74 || type >= 0x30 && type <= 0x34
						|| type >= 0x70 && type <= 0x73)) {
					t.onTool(this, type, msg);
				}
			} else if (type == 0x42 && msg.length > 1 && msg.length <= 33554433) {
				wall.clip().imageFromRemote(this, msg);
			}
		}
	}

	/**
	 * Recomputes fps once at least 1 s has passed. Example: 57 frames in 1010 ms give round(56.4)
	 * = 56.
	 */
	private void countFrame(int bytes) {
		windowFrames++;
		countBytes(bytes);
		long now = System.currentTimeMillis();
		long span = now - windowStart;
		if (span >= 1000L) {
			fps = Math.round(windowFrames * 1000.0F / span);
			windowFrames = 0;
			windowStart = now;
		}
	}

	private void countBytes(int bytes) {
		windowBytes += bytes;
		long now = System.currentTimeMillis();
		long span = now - bytesStart;
		if (span >= 1000L) {
			// Bytes times 8 over ms is kbit/s. Example: 1,250,000 bytes in 1000 ms give 10000.
			kbps = (int) (windowBytes * 8L / span);
			windowBytes = 0L;
			bytesStart = now;
		}
	}

	String debugPong() {
		return rttMs + "ms fresh " + freshFps + " "
				+ (freshAt == 0L ? -1L : System.currentTimeMillis() - freshAt) + "";
	}

	int liveFps() {
		// windowStart moves only when a frame closes a window, so 1.5 s without frames reads as 0.
		return System.currentTimeMillis() - windowStart > 1500L ? 0 : fps;
	}

	/**
	 * Header layout after the type byte: codec, flags, u16 width, u16 height, u32 frame id, and
	 * the payload from byte 10. Without a sink the frame is acked directly.
	 */
	private void deliverVideo(byte[] data, int off, int len) {
		countFrame(len + 1);
		int codec = data[off] & 0xff;
		int flags = data[off + 1] & 0xff;
		int width = Crypto.u16(data, off + 2);
		int height = Crypto.u16(data, off + 4);
		long frameId = Crypto.u32(data, off + 6);
		ScreenSink s;
		synchronized (sinkLock) { s = sink; }
		if (s != null) s.onVideo(this, codec, flags, width, height, frameId, data, off + 10, len - 10);
		else ack(frameId);
	}

	private static long clock() {
		// Monotonic milliseconds, so reassembler deadlines are unaffected by wall-clock changes.
		return System.nanoTime() / 1000000L;
	}

	/**
	 * Resets per-link datagram state and counters on every link. It starts a reassembler and a
	 * receive thread only for view sessions whose peer has dgram1 and that have a UDP-based link
	 * or a carrier. Completed frames go to deliverVideo, and NACKs and frame-lost notices go out
	 * both as datagrams and through the queue.
	 */
	private void startDgram(PeerLink current) {
		dgLink = null;
		synchronized (videoLock) { reasm = null; }
		synchronized (audioGate) { haveAudioTs = false; }
		synchronized (sinkLock) { haveCursorSeq = false; }
		dgProbe = 0L; dgOtherCh = 0L; dgBadSeal = 0L;
		dgAudio = 0L; dgAudioStale = 0L;
		dgCursor = 0L; dgCursorStale = 0L;
		dgOther = 0L; dgTile = 0L;
		dgCtlSent = 0L; dgCtlFailed = 0L; dgCtlBig = 0L;
		dgAckSent = 0L; dgAckFailed = 0L;
		dgVia = ""; dgInfo = "";
		if (fileMode() || !hasCap("dgram1")) return;
		if (current.rudpConn() == null && carrier == null) return;
		DgramReasm r = new DgramReasm(new DgramReasm.Out() {
			@Override
			public void frame(byte[] data, boolean key) {
				ViewSession.this.deliverVideo(data, 0, data.length);
			}

			@Override
			public void nack(long frameId, int[] pieces, int count) {
				ViewSession.this.sendNack(current, frameId, pieces, count);
			}

			@Override
			public void flost(long frameId) {
				ViewSession.this.sendFlost(current, frameId);
			}

			@Override
			public void keyframe() {
				ViewSession.this.requestKeyframe();
			}
		});
		synchronized (videoLock) { reasm = r; }
		dgLink = current;
		Thread t = new Thread(() -> dgramLoop(current, r), "gtwall-dgram");
		t.setDaemon(true); t.start();
	}

	/** 数据报走哪条：链路自身的 rudp，或者局域网的 Carrier。 */
	private Rudp.Conn dgramConn(PeerLink current) {
		Rudp.Conn conn = current.rudpConn();
		if (conn != null) return conn;
		Carrier c = carrier;
		return c == null ? null : c.conn();
	}

	/**
	 * Re-resolves the connection each round, since the carrier can appear or change. It refreshes
	 * RTT info from the connection every 250 ms, and waits for a datagram no longer than the
	 * reassembler's next deadline. After one datagram it drains up to 63 more without waiting,
	 * then lets the reassembler poll if it is still current.
	 */
	private void dgramLoop(PeerLink current, DgramReasm r) {
		byte[] buf = new byte[1201];
		Rudp.Conn conn = null;
		long infoAt = 0L;
		boolean refresh = true;
		while (wanted && current.alive() && link == current) {
			Rudp.Conn now = dgramConn(current);
			long nowMs = clock();
			if (now != conn) {
				dgVia = now == null ? "" : now == current.rudpConn() ? "link" : "carrier";
				conn = now;
				refresh = true;
			}
			if (conn != null && (refresh || nowMs - infoAt >= 250L)) {
				String info = conn.infoJson();
				dgInfo = info;
				synchronized (videoLock) {
					r.setRtt(DgramReasm.num(info, ""), DgramReasm.num(info, ""));
					refresh = false;
					infoAt = nowMs;
				}
			}
			long due;
			synchronized (videoLock) { due = r.nextDue(nowMs); }
			// Example: a deadline 37 ms away waits 37 ms. With no deadline, or one 300 ms away, it
			// waits 100 ms; a past deadline waits 1 ms.
			int waitMs = due == Long.MAX_VALUE ? 100 : (int) Math.max(1L, Math.min(100L, due - nowMs));
			int got = conn != null ? conn.dgramRecv(buf, waitMs) : 0;
			if (conn != null && got >= 0) {
				if (got > 1) {
					onDatagram(current, r, buf, got);
					for (int k = 1; k < 64 && wanted && current.alive() && link == current; k++) {
						int more = conn.dgramRecv(buf, 0);
						if (more <= 0) break;
						if (more > 1) onDatagram(current, r, buf, more);
					}
				}
			} else {
				if (Thread.currentThread().isInterrupted()) return;
				try { Thread.sleep(waitMs); } catch (InterruptedException e) { return; }
			}
			synchronized (videoLock) {
				if (reasm == r) r.poll(clock());
			}
		}
	}

	private void reasmDrawMode() {
		synchronized (videoLock) {
			DgramReasm r = reasm;
			if (r != null) r.drawMode(clock());
		}
	}

	/**
	 * Channel byte 1 carries sealed payloads, channel 0 is counted as a probe, and anything else
	 * is counted and dropped. Opened pieces are sorted by kind: 1 video, 2 audio, 3 cursor, 4 draw
	 * tile.
	 */
	private void onDatagram(PeerLink current, DgramReasm r, byte[] buf, int len) {
		int channel = buf[0] & 0xff;
		if (channel != 1) {
			if (channel == 0) dgProbe++;
			else dgOtherCh++;
			return;
		}
		byte[] piece = current.openDgram(buf, 1, len - 1);
		if (piece == null) {
			dgBadSeal++;
			return;
		}
		int kind = piece[0] & 0xff;
		if (kind == 1) {
			int epoch;
			synchronized (videoLock) {
				if (reasm != r) return;
				long before = r.statFrames;
				r.onPiece(piece, 0, piece.length, clock());
				// Logged once, when the reassembler completes its first frame on this link.
				epoch = before == 0L && r.statFrames > 0L ? r.epoch() : -1;
			}
			if (epoch >= 0) {
				Log.info("" + wall.deviceLabel(peer) + " 画面走数据报了（" + dgVia + "" + epoch + "");
			}
		} else if (kind == 2) {
			dgAudio++;
			// Rewriting byte 0 to 0x17 gives datagram audio the same layout as link audio, so
			// noteAudio and onAudio treat both alike.
			piece[0] = 0x17;
			noteAudio(piece, true);
		} else if (kind == 3) {
			onDgramCursor(piece);
		} else if (kind == 4) {
			dgTile++;
			countBytes(piece.length);
			reasmDrawMode();
			onTileDatagram(piece, 1, piece.length - 1);
		} else {
			dgOther++;
		}
	}

	/** 音频可能同时从链路和数据报来：只收时间戳更新的。 */
	private void noteAudio(byte[] msg, boolean dgram) {
		if (msg.length <= 6) return;
		long ts = Crypto.u32(msg, 2);
		synchronized (audioGate) {
			if (haveAudioTs && !DgramReasm.newer32(ts, lastAudioTs)) {
				if (dgram) {
					dgAudioStale++;
					return;
				}
			} else {
				lastAudioTs = ts;
				haveAudioTs = true;
			}
			onAudio(msg);
		}
	}

	/**
	 * A cursor datagram carries only a 16-bit sequence and x and y. Stale sequences are counted
	 * and dropped. The move patches a clone of the last link cursor message, so nothing is shown
	 * until one has arrived over the link.
	 */
	private void onDgramCursor(byte[] data) {
		int[] pos = DgramReasm.cursor(data, 0, data.length);
		if (pos == null) return;
		dgCursor++;
		byte[] moved;
		ScreenSink s;
		synchronized (sinkLock) {
			if (haveCursorSeq && !DgramReasm.newer16(pos[0], lastCursorSeq)) {
				dgCursorStale++;
				return;
			}
			haveCursorSeq = true;
			lastCursorSeq = pos[0];
			byte[] last = lastCursor;
			if (last == null) return;
			moved = last.clone();
			Crypto.putU16(moved, 1, pos[1]);
			Crypto.putU16(moved, 3, pos[2]);
			lastCursor = moved;
			s = sink;
		}
		if (s != null) deliverCursor(s, moved);
	}

	private void sendNack(PeerLink current, long frameId, int[] pieces, int count) {
		// Datagram control kind 5 and queued type 106 carry the same NACK; sendFlost pairs kind 6
		// with type 107 in the same way.
		dgramCtl(current, DgramReasm.ctl(5, frameId, pieces, count));
		enqueue(DgramReasm.ctl(106, frameId, pieces, count), false);
	}

	private void sendFlost(PeerLink current, long frameId) {
		dgramCtl(current, DgramReasm.ctl(6, frameId, null, 0));
		enqueue(DgramReasm.ctl(107, frameId, null, 0), false);
	}

	private void dgramCtl(PeerLink current, byte[] ctl) {
		// Control messages over 1176 bytes are counted and skipped; the queued copy still goes
		// out.
		if (ctl.length > 1176) {
			dgCtlBig++;
			return;
		}
		Rudp.Conn conn = dgramConn(current);
		if (conn == null) return;
		// sendCtl reports how many of its two sends went out, and the remainder counts as
		// failures.
		int sent = DgramReasm.sendCtl((data, off, len) -> current.sendDgram(conn, data, off, len), ctl);
		dgCtlSent += sent;
		dgCtlFailed += 2 - sent;
	}

	private void dgramAck(PeerLink current, byte[] msg) {
		// Acks only when this link's datagram path is active and the peer has dgram1.
		if (dgLink != current || !hasCap("dgram1")) return;
		Rudp.Conn conn = dgramConn(current);
		if (conn == null) return;
		byte[] ack = DgramReasm.ack(Crypto.u32(msg, 1));
		if (current.sendDgram(conn, ack, 0, ack.length) == 1) dgAckSent++;
		else dgAckFailed++;
	}

	/**
	 * Merges the reassembler stats, the counters and selected connection info into one object. A
	 * JSON failure part-way returns whatever was added so far.
	 */
	JSONObject dgramDebug() {
		JSONObject out = new JSONObject();
		try {
			String stats;
			boolean on;
			synchronized (videoLock) {
				DgramReasm r = reasm;
				stats = r == null ? null : r.statsJson();
				on = stats != null;
			}
			out.put("", on);
			out.put("asked", sentStream().optBoolean("dgram", false));
			out.put("media", welcome.optString("media", ""));
			out.put("via", dgVia);
			if (stats != null) {
				JSONObject parsed = new JSONObject(stats);
				Iterator<String> keys = parsed.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					out.put(k, parsed.get(k));
				}
			}
			out.put("probe", dgProbe).put("otherCh", dgOtherCh).put("", dgBadSeal).put("audio", dgAudio)
					.put("audioStale", dgAudioStale).put("cursor", dgCursor).put("cursorStale", dgCursorStale)
					.put("other", dgOther).put("tile", dgTile).put("", dgCtlSent).put("ctlFailed", dgCtlFailed)
					.put("", dgCtlBig).put("", dgAckSent).put("ackFailed", dgAckFailed);
			String info = dgInfo;
			if (!info.isEmpty()) {
				JSONObject parsed = new JSONObject(info);
				JSONObject conn = new JSONObject();
				String[] picked = {"dgram", "dgramRecv", "dgramRecvBytes", "dgramRecvDropped", "dgramRecvQueued", "",
						"", "dupPackets"};
				for (String k : picked) {
					if (parsed.has(k)) conn.put(k, parsed.get(k));
				}
				out.put("conn", conn);
			}
		} catch (JSONException ignored) {}
		return out;
	}

	int screenWidth() {
		JSONObject screen = welcome.optJSONObject("screen");
		int w = screen == null ? 0 : screen.optInt("", 0);
		// Missing or non-positive screen sizes default to 1920x1080, so size math never divides by
		// zero.
		return w <= 0 ? 1920 : w;
	}

	int screenHeight() {
		JSONObject screen = welcome.optJSONObject("screen");
		int h = screen == null ? 0 : screen.optInt("", 0);
		return h <= 0 ? 1080 : h;
	}

	boolean canDisplay() { return hasCap("display1"); }

	boolean canPrivacy() { return hasCap("privacy1"); }

	/**
	 * The older privacy command, without auto or display3 dedupe; it still passes through
	 * sendDisplay's checks.
	 */
	boolean sendPrivacy(boolean on) {
		if (state != LIVE || !canPrivacy()) return false;
		try {
			return sendDisplay(new JSONObject().put("", "privacy").put("", on));
		} catch (JSONException e) {
			return false;
		}
	}

	boolean reportsForeground() { return hasCap(""); }

	boolean canAudio() { return hasCap("audio1"); }

	boolean canMonitor() { return hasCap(""); }

	boolean canClipDeferred() { return hasCap("clip3"); }

	/**
	 * Sends 0x44 with an op, an id, a kind and a count of 1.
	 */
	void clipMeta(String op, long id, int kind) {
		try {
			byte[] utf8 = Crypto.utf8(new JSONObject().put("", op).put("", id).put("kind", kind)
					.put("count", 1).toString());
			byte[] msg = new byte[utf8.length + 1];
			msg[0] = 0x44;
			System.arraycopy(utf8, 0, msg, 1, utf8.length);
			enqueue(msg, false);
		} catch (JSONException ignored) {}
	}

	boolean canClip() { return hasCap("clip1"); }

	boolean canClipImage() { return hasCap("clip1") && hasCap("clip2"); }

	boolean canCaret() { return hasCap("caret1"); }

	boolean caretEdit() { return canCaret() && caret.optBoolean("edit", false); }

	/** 输入光标的纵向位置（0..1），不在编辑时返回 -1。 */
	float caretY() {
		JSONObject caret = this.caret;
		double y = caret.optDouble("", -1.0);
		if (canCaret() && caret.optBoolean("edit", false) && !(y < 0.0) && !(y > 1.0)) {
			double h = caret.optDouble("", 0.0);
			return (float) Math.min(1.0, y + (!(h < 0.0) && !(h > 0.5) ? h : 0.0) / 2.0);
		}
		return -1.0F;
	}

	boolean secure() {
		return welcome.optBoolean("secure", false);
	}

	boolean canTouch() { return hasCap("touch1"); }

	/**
	 * Linear scan of the welcome's caps. No caps array means no capability.
	 */
	boolean hasCap(String cap) {
		JSONArray caps = welcome.optJSONArray("caps");
		if (caps == null) return false;
		for (int i = 0; i < caps.length(); i++) {
			if (cap.equals(caps.optString(i, ""))) return true;
		}
		return false;
	}

	boolean canCarrier() {
		return state == LIVE && !fileMode() && LanHub.isLan(peer) && hasCap("carrier1");
	}

	String carrierWant() { return LanHub.carrierOf(wall, peer); }

	String carrierLabel() {
		JSONObject net = welcome.optJSONObject("carrier");
		if (net == null) return "";
		return Carrier.label(net.optString("now", "tcp"), net.optString("udp", "none"),
				net.optLong("", -1), net.optDouble("loss", -1));
	}

	/**
	 * Stores the choice through LanHub first, then reconnects quickly only if a carrier is running
	 * and reports that the change needs a new link.
	 */
	void setCarrier(String want) {
		if (!Carrier.wantOk(want)) return;
		LanHub.setCarrier(wall, peer, want);
		Carrier c = carrier;
		PeerLink linkSnapshot = link;
		if (c != null && state == LIVE && linkSnapshot != null && c.change(want)) {
			Log.info("" + wall.deviceLabel(peer) + "" + want + "");
			quickRetry = true;
			linkSnapshot.why = "换了传输方式，重连";
			linkSnapshot.close();
		}
	}

	String carrierDebug() { Carrier c = carrier; return c == null ? null : c.debug(); }

	JSONArray monitors() {
		JSONArray list = welcome.optJSONArray("monitors");
		return list == null ? new JSONArray() : list;
	}

	/**
	 * Entries that are not objects are skipped. Each Monitor keeps its position in the list as its
	 * index.
	 */
	List<Monitor> monitorInfo() {
		JSONArray list = monitors();
		List<Monitor> out = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject m = list.optJSONObject(i);
			if (m != null) out.add(new Monitor(i, m));
		}
		return out;
	}

	int currentMonitor() { return Math.max(0, welcome.optInt("monitor", 0)); }

	boolean monitorsPickable() {
		if (!live() || !canMonitor() || monitors().length() < 2) return false;
		Display d = display();
		// Pickable when there is no virtual display, or when the super screen is extended.
		return d == null || !d.virtual() || SuperScreen.extended(this);
	}

	boolean foregroundGame() {
		// Without foreground reports every app counts as a game; otherwise only an explicit game
		// false says it is not.
		if (!reportsForeground()) return true;
		JSONObject fg = foreground;
		return !(fg.has("game") && !fg.optBoolean("game", true));
	}

	Display display() {
		JSONObject d = welcome.optJSONObject("display");
		return d == null ? null : new Display(d);
	}

	int encoderFpsMax() {
		JSONObject encoder = welcome.optJSONObject("encoder");
		return encoder != null ? Math.max(0, encoder.optInt("fpsMax", 0)) : 0;
	}

	int encoderHeightMax() {
		JSONObject encoder = welcome.optJSONObject("encoder");
		return encoder != null ? Math.max(0, encoder.optInt("heightMax", 0)) : 0;
	}

	/**
	 * Prefers the selected monitor's rate when not on a virtual display, then the display's own
	 * rate, then the first monitor's. It returns 0 if none is known.
	 */
	int refreshHz() {
		Display d = display();
		if ((d == null || !d.virtual()) && welcome.has("monitor")) {
			JSONObject mon = monitors().optJSONObject(currentMonitor());
			int hz = mon == null ? 0 : mon.optInt("", 0);
			if (hz > 0) return hz;
		}
		if (d != null && d.hz > 0) return d.hz;
		JSONArray list = welcome.optJSONArray("monitors");
		JSONObject first = list == null ? null : list.optJSONObject(0);
		return first != null ? Math.max(0, first.optInt("", 0)) : 0;
	}

	/** 中继按套餐带宽限帧率；0 = 不限。 */
	int linkFpsCap() {
		if (!"relay".equals(path)) return 0;
		int planKbps = wall.plan().kbps;
		if (planKbps < 4000) return 30;
		if (planKbps < 10000) return 60;
		return 0;
	}

	/** 本会话发过的显示命令（最近 24 条）。 */
	JSONArray sentDisplays() {
		synchronized (sentDisplays) { return new JSONArray(sentDisplays); }
	}

	int sentDisplayTotal() { synchronized (sentDisplays) { return sentDisplayTotal; } }

	private static JSONObject merged(JSONObject base, JSONObject patch) throws JSONException {
		JSONObject next = new JSONObject(base.toString());
		Iterator<String> keys = patch.keys();
		while (keys.hasNext()) {
			String k = keys.next(); Object v = patch.get(k);
			JSONObject old = next.optJSONObject(k);
			if ("capsAdd".equals(k) && v instanceof JSONArray) {
				JSONArray caps = next.optJSONArray("caps"); if (caps == null) caps = new JSONArray();
				for (int i = 0; i < ((JSONArray) v).length(); i++) {
					String c = ((JSONArray) v).optString(i, "");
					boolean exists = false; for (int j = 0; j < caps.length(); j++) exists |= c.equals(caps.optString(j, ""));
					if (!exists && !c.isEmpty()) caps.put(c);
				}
				next.put("caps", caps);
			} else if ("capsDrop".equals(k) && v instanceof JSONArray) {
				JSONArray caps = next.optJSONArray("caps"); JSONArray out = new JSONArray();
				for (int i = 0; caps != null && i < caps.length(); i++) {
					String c = caps.optString(i, ""); boolean dropped = false;
					for (int j = 0; j < ((JSONArray) v).length(); j++) dropped |= c.equals(((JSONArray) v).optString(j, ""));
					if (!dropped) out.put(c);
				}
				next.put("caps", out);
			} else if ("display".equals(k) && old != null && v instanceof JSONObject) {
				JSONObject updated = (JSONObject) v;
				Iterator<String> id = updated.keys();
				while (id.hasNext()) { String ik = id.next(); old.put(ik, updated.get(ik)); }
			} else next.put(k, v);
		}
		return next;
	}

	/** 自动帧率：绘制模式 500，否则编码器上限（缺省 60），再被刷新率、链路、手机刷新率夹住。 */
	int autoFps() {
		int tar = (draw2Requested() || "draw".equals(DrawNegotiate.request(wall.renderPref(peer), canDraw(), canDraw2())))
				? 500 : encoderFpsMax() > 0 ? encoderFpsMax() : 60;
		int hz = refreshHz();
		if (hz > 0) tar = Math.min(tar, hz);
		int linkCap = linkFpsCap();
		if (linkCap > 0) tar = Math.min(tar, linkCap);
		int pad = wall.phoneHz(); if (pad > 0) tar = Math.min(tar, pad);
		return Math.max(1, Math.min(500, tar));
	}

	private JSONObject withSticky(JSONObject val) { return val; }
	void debugPadFeedback(int a, int b, int c) {}
	void debugPatchWelcome(JSONObject patch) throws JSONException {}
	void debugSticky(JSONObject val) throws JSONException {}

	/**
	 * Immutable snapshot of the welcome's display object. Negative numbers clamp to 0. privacyAuto
	 * defaults to true when the privacy object or its flag is missing.
	 */
	static final class Display {
		final String mode;
		final int width;
		final int height;
		final int hz;
		final int scale;
		final int scaleMin;
		final int scaleMax;
		final String vdd;
		final int vddCode;
		final String vddWhy;
		final boolean pending;
		final int confirmMs;
		final String error;
		final String auto;
		final boolean privacyOn;
		final boolean privacyActive;
		final String privacyError;
		final boolean privacyAuto;
		final String privacyBy;
		final int nativeW;
		final int nativeH;
		final int nativeScale;
		final String layout;
		final boolean primary;
		final String mirrorWhy;
		final boolean cover;
		final Physical physical;

		Display(JSONObject d) {
			mode = d.optString("mode", "native");
			width = Math.max(0, d.optInt("width", 0));
			height = Math.max(0, d.optInt("height", 0));
			hz = Math.max(0, d.optInt("", 0));
			scale = Math.max(0, d.optInt("scale", 0));
			scaleMin = Math.max(0, d.optInt("scaleMin", 0));
			scaleMax = Math.max(0, d.optInt("scaleMax", 0));
			vdd = d.optString("", "");
			vddCode = d.optInt("", 0);
			vddWhy = d.optString("", "");
			pending = d.optBoolean("pending", false);
			confirmMs = Math.max(0, d.optInt("confirmMs", 0));
			error = d.optString("error", "");
			auto = d.optString("auto", "");
			JSONObject privacy = d.optJSONObject("privacy");
			privacyOn = privacy != null && privacy.optBoolean("", false);
			privacyActive = privacy != null && privacy.optBoolean("active", false);
			privacyError = privacy == null ? "" : privacy.optString("error", "");
			privacyAuto = privacy == null || privacy.optBoolean("auto", true);
			privacyBy = privacy == null ? "" : privacy.optString("", "");
			JSONObject nat = d.optJSONObject("native");
			nativeW = nat == null ? 0 : Math.max(0, nat.optInt("", 0));
			nativeH = nat == null ? 0 : Math.max(0, nat.optInt("", 0));
			nativeScale = nat == null ? 0 : Math.max(0, nat.optInt("scale", 0));
			layout = d.optString("layout", "");
			primary = d.optBoolean("primary", false);
			mirrorWhy = d.optString("mirrorWhy", "");
			cover = privacy != null && privacy.optBoolean("cover", false);
			JSONObject phys = d.optJSONObject("physical");
			physical = phys == null ? null : new Physical(phys);
		}

		boolean virtual() { return "virtual".equals(mode); }

		/**
		 * Empty for non-virtual displays. Known layouts pass through, an empty layout maps to
		 * primary only with the primary flag, and any unknown layout maps to primary.
		 */
		String layoutKind() {
			if (!virtual()) return "";
			switch (layout) {
				case "extend":
				case "mirror":
				case "primary":
				case "only":
				case "cover":
					return layout;
				case "":
					return primary ? "primary" : "";
				default:
					return "primary";
			}
		}
	}

	/**
	 * Called on the main thread with the PC's reply or with a timeout object.
	 */
	interface PowerResult { void done(JSONObject result); }

	/** 后台打通的直连，交给 run() 换过去。 */
	private static final class Upgrade {
		final PeerLink link; final String sid; final String note;
		Upgrade(PeerLink link, String sid, String note) { this.link = link; this.sid = sid; this.note = note; }
	}

	/**
	 * In file mode, onLink(true) is called once a link is live and onLink(false) after readLoop
	 * returns.
	 */
	interface Tools {
		/** 通道链路起落。 */
		void onLink(ViewSession s, boolean up);
		/** 工具通道收到的消息。 */
		void onTool(ViewSession s, int type, byte[] payload);
	}

	static final class Monitor extends Physical {
		final int index; final String name; final boolean virtual, primary; final int scaleRec;
		Monitor(int index, JSONObject d) {
			super(d); this.index = index;
			name = d.optString("name", ""); virtual = d.optBoolean("virtual", false);
			// The first monitor counts as primary unless the entry says otherwise.
			primary = d.optBoolean("primary", index == 0);
			scaleRec = Math.max(0, d.optInt("scaleRec", 0));
		}
	}

	/**
	 * Parsed monitor data. Entries in modes that fail parseMode are skipped, and the orig fields
	 * are 0 when there is no orig object.
	 */
	static class Physical {
		final List<int[]> modes = new ArrayList<>();   // [w,h,refresh]
		final String key; final boolean on, changed; final int width, height, hz, scale, scaleMin, scaleMax;
		final int origW, origH, origHz, origScale;
		Physical(JSONObject d) {
			key = d.optString("key", "");
			on = d.optBoolean("", true); changed = d.optBoolean("changed", false);
			width = Math.max(0, d.optInt("", 0)); height = Math.max(0, d.optInt("", 0)); hz = Math.max(0, d.optInt("", 0));
			scale = Math.max(0, d.optInt("scale", 0));
			scaleMin = Math.max(0, d.optInt("scaleMin", 0)); scaleMax = Math.max(0, d.optInt("scaleMax", 0));
			JSONArray m = d.optJSONArray("modes");
			if (m != null) for (int i = 0; i < m.length(); i++) { int[] wh = parseMode(m.optString(i, "")); if (wh != null) modes.add(wh); }
			JSONObject o = d.optJSONObject("orig");
			origW = o == null ? 0 : Math.max(0, o.optInt("", 0)); origH = o == null ? 0 : Math.max(0, o.optInt("", 0));
			origHz = o == null ? 0 : Math.max(0, o.optInt("", 0)); origScale = o == null ? 0 : Math.max(0, o.optInt("scale", 0));
		}
		/**
		 * Returns width, height and refresh, with refresh 0 when the third group is absent, or
		 * null when there is no match or either edge is not positive.
		 */
		static int[] parseMode(String s) {
			Matcher mt = Pattern.compile("").matcher(s.trim());
			if (!mt.find()) return null;
			int w = Integer.parseInt(mt.group(1)), h = Integer.parseInt(mt.group(2));
			int hz = mt.group(3) == null ? 0 : Integer.parseInt(mt.group(3));
			return w > 0 && h > 0 ? new int[]{w, h, hz} : null;
		}
	}
}
