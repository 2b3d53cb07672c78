/*
 * Plays a stream of AAC audio in ADTS framing. feed splits incoming chunks into frames on a queue
 * guarded by lock. A daemon thread at audio priority takes frames in loop, decodes them with
 * MediaCodec and writes 16-bit PCM to a streaming AudioTrack. Before playback starts, the thread
 * builds a cushion of queued audio, then keeps the audio in flight near targetMs: a glitch (the
 * output ran dry and data arrived soon after) raises the target, 30 quiet seconds lower it, and a
 * cushion well above the target is trimmed by dropping queued frames with short fades. A reset, a
 * queue overflow, a pause, a routing change or a playback error tears down the output and
 * buffering starts again.
 */
package com.selraren.gtwall;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** AAC（ADTS）声音的播放器：后台线程解码，攒够底再放，断了就把底加厚。 */
final class AudioPlayer {
  /**
   * Target cushion in ms: it starts at 60, each glitch adds 20 up to 200, and each quiet 30
   * seconds removes 10 down to 60.
   */
  private static final int TARGET_START_MS = 60;
  private static final int TARGET_MIN_MS = 60;
  private static final int TARGET_MAX_MS = 200;
  /**
   * Sample rates indexed by the 4-bit sampling-frequency index of the ADTS header; indices 13 to
   * 15 fall outside the table, and frames carrying them are skipped.
   */
  private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
  /** 每隔多久按窗口里的最低行程矫正一回底（1.5 秒）。 */
  private static final long WINDOW_MS = 1500;
  /** 队里超过这么多帧就砍掉一半。 */
  private static final int MAX_QUEUE_FRAMES = 72;

  private final String label;
  /**
   * Guards queue, windowLowMs, burstFrames, resetAsked and stampEnd, which are shared between feed
   * callers and the playback thread; it is also the monitor that take waits on.
   */
  private final Object lock = new Object();
  /**
   * Complete ADTS frames, oldest first, each a copy of the caller's bytes.
   */
  private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
  private final Thread thread;
  private volatile boolean running = true;
  /** 最近一次 feed 带进来的帧数（1 到 5），加在起播底上。 */
  private int burstFrames = 3;
  /** 这一窗口里见过的最短行程（ms）：出口里没放的加上队里的。 */
  private int windowLowMs = Integer.MAX_VALUE;
  /** 上一段收尾对应的时间戳；新段接得上说明源没停过。 */
  private long stampEnd = -1;

  private MediaCodec codec;
  private AudioRouting.OnRoutingChangedListener routingListener;
  /**
   * Packs profile, rate index and channels as in ensureCodec; -1 means no decoder is configured.
   */
  private int codecKey = -1;
  /**
   * Device id last reported for the current track; -1 until the first report, so the first report
   * never counts as a change.
   */
  private volatile int routedDevice = -1;
  /** 解码出的 PCM，不够大就翻倍。 */
  private byte[] pcm = new byte[16384];
  /**
   * Keeps the last error text so that a repeating failure is logged once.
   */
  private String lastError = "";

  // 攒底和追平的簿记。
  private boolean buffering = true;
  /**
   * Uptime when the current buffering pass first saw a queued frame; 0 until then.
   */
  private long bufferingSince;
  private boolean wakeWanted;
  /**
   * Frames left in the start batch; loop plays them without the starvation check.
   */
  private int batchLeft;
  /** 窗口里行程比目标厚出来的帧数，播放时丢掉追平。 */
  private int dropOwed;
  private int targetMs = TARGET_START_MS;
  /**
   * Copies of values owned by the playback thread, published for stats.
   */
  private volatile int statLowMs = -1;
  private volatile int statTargetMs = TARGET_START_MS;
  /** 等数据时上次看到的播放头；没动就停掉出口。 */
  private long idleHead = -1;
  private boolean idlePoll;

  /**
   * Set by reset or by a queue overflow; loop reads and clears it under lock, then drops both the
   * track and the codec.
   */
  private boolean resetAsked;
  /**
   * Set from the routing listener on the main looper; loop then rebuilds the output but keeps the
   * decoder.
   */
  private volatile boolean rerouted;
  /** 写进当前 AudioTrack 的帧数，用来跟播放头对账。 */
  private volatile long framesWritten;
  /** 按写进去的量估的出口放空时刻；放空后不久又来了数据就算断了一下。 */
  private long emptyAt;
  /** 这回起播时底没攒够，等数据只等 50ms。 */
  private boolean shortSound;
  /** 送进解码器的帧数、取出的帧数，以及可以压在解码器里不等的帧数。 */
  private long fedFrames, gotFrames;
  /**
   * How many fed frames may sit inside the decoder before decode stops waiting for output; learned
   * from timeouts, at most 4.
   */
  private int codecLag;
  /**
   * Presentation time of the next input buffer, advanced by 1024 samples per frame and reset to 0
   * with each new decoder.
   */
  private long ptsUs;
  /** 队空时新来的段跟上一段的时间戳接得上。 */
  private volatile boolean headJoined;
  /** 上次断和上次减底的时刻；30 秒内都没有才减底。 */
  private long lastGlitchAt, lastEaseAt;

  /** 下一段开头淡入的毫秒数。 */
  private int fadeInMs = 10;
  /** 起播时攒底开始的时刻，放第一帧时拿来结算上次断没断。 */
  private long arrivedAt;

  // 别的线程也会读这些。
  private volatile boolean paused, statPlaying;
  private volatile AudioTrack track;
  private volatile int trackRate;
  private int trackChannels;
  private volatile long statFramesWritten;
  private volatile int statGlitches;
  private volatile int statDroppedFrames;
  private volatile int statTracks;

  /**
   * The thread starts at once and runs loop until release clears running.
   */
  AudioPlayer(String label) {
    this.label = label;
    thread = new Thread(this::loop, "gtwall-audio");
    thread.setDaemon(true);
    thread.start();
  }

  /** 喂一段 ADTS 进来，按帧切好放进队；date 是这段的时间戳（ms），负数表示没有。 */
  void feed(long date, byte[] aac, int off, int len) {
    // 7 bytes is the shortest ADTS header; chunks that arrive while paused or released are
    // dropped.
    if (!running || paused || len < 7) return;
    int end = off + len;
    synchronized (lock) {
      // 记下窗口里的最低行程。
      if (statPlaying) {
        // pendingMs returns -1 when the written count and the play head disagree; such samples are
        // skipped.
        int pm = pendingMs();
        // Example: 30 ms unplayed in the track plus 4 queued frames at 48 kHz (21 ms each) gives
        // 114 ms.
        if (pm >= 0) windowLowMs = Math.min(windowLowMs, pm + queue.size() * frameMs());
      }
      boolean wasEmpty = queue.isEmpty();
      int got = 0;
      int i = off;
      // Scanning stops at the first position without the 12-bit 0xFFF sync word, and any bytes
      // after it are not queued.
      while (i + 7 <= end && (aac[i] & 0xFF) == 0xFF && (aac[i + 1] & 0xF0) == 0xF0) {
        // 13-bit frame length, header included, spread over bytes 3 to 5.
        int frame = ((aac[i + 3] & 0x03) << 11) | ((aac[i + 4] & 0xFF) << 3) | ((aac[i + 5] & 0xE0) >> 5);
        if (frame < 8 || i + frame > end) break;
        byte[] copy = new byte[frame];
        System.arraycopy(aac, i, copy, 0, frame);
        queue.addLast(copy);
        got++;
        i += frame;
      }
      if (got > 0) {
        burstFrames = Math.max(1, Math.min(5, got));
        // Stamps are 32-bit and wrap: the difference is taken mod 2^32 and mapped to a signed
        // value. For example, stampEnd 4294967290 and date 10 give +16, which is within 45 ms, so
        // the chunk counts as continuous.
        boolean was = date >= 0 && stampEnd >= 0
            && Math.abs(((date - stampEnd) & 0xFFFFFFFFL) > 0x7FFFFFFFL
            ? ((date - stampEnd) & 0xFFFFFFFFL) - 0x100000000L : ((date - stampEnd) & 0xFFFFFFFFL)) < 45;
        // Only recorded for a chunk that lands on an empty queue, since afterDry then uses it to
        // choose a 600 or 150 ms window.
        if (wasEmpty) headJoined = was;
        int rate = trackRate > 0 ? trackRate : 48000;
        // Predicted stamp at the end of this chunk, at 1024 samples per frame: 3 frames at 48000
        // Hz add 3*1024000/48000 = 64 ms.
        stampEnd = date < 0 ? -1 : (date + (long) got * 1024000 / rate) & 0xFFFFFFFFL;
      }
      // Example: 73 frames gives a cut of 36, leaving 37, the oldest ones dropped first.
      if (queue.size() > MAX_QUEUE_FRAMES) {
        // 队太长就砍一半。
        int cut = queue.size() / 2;
        for (int k = 0; k < cut; k++) queue.pollFirst();
        statDroppedFrames += cut;
        resetAsked = true;  // 播放线程见了就重新攒底
      }
      // Wakes take, which may be waiting for data or for the cushion to fill.
      lock.notifyAll();
    }
  }

  /**
   * Pausing empties the queue and pauses the track from the caller's thread; loop then releases
   * the track. Unpausing only lets feed accept data again.
   */
  void setPaused(boolean value) {
    if (paused == value) return;
    paused = value;
    synchronized (lock) { if (value) queue.clear(); lock.notifyAll(); }
    if (value) kick();
  }

  void reset() {
    // Clearing stampEnd means the next chunk cannot count as joined to the old stream.
    synchronized (lock) { queue.clear(); resetAsked = true; stampEnd = -1; lock.notifyAll(); }
    kick();
  }

  /**
   * Clearing running ends loop and the interrupt breaks any wait; loop's finally block frees the
   * decoder and the track.
   */
  void release() {
    running = false;
    synchronized (lock) { queue.clear(); lock.notifyAll(); }
    kick();
    thread.interrupt();
  }

  /** 先把出口暂停，不等播放线程。 */
  private void kick() {
    // track is read once into a local, and a RuntimeException from pause is swallowed.
    AudioTrack t = track;
    if (t == null) return;
    try { t.pause(); } catch (RuntimeException ignored) {}
  }

  boolean released() { return !running; }

  JSONObject stats() {
    JSONObject out = new JSONObject();
    try {
      int queued;
      // Only the queue size needs lock; the other values are volatile fields. pendingMs runs on
      // the caller's thread, and a -1 from it is floored to 0.
      synchronized (lock) { queued = queue.size(); }
      out.put("playing", statPlaying).put("paused", paused)
         .put("targetMs", statTargetMs).put("lowMs", statLowMs)
         .put("pendingMs", Math.max(0, pendingMs()) + queued * frameMs()).put("glitches", statGlitches)
         .put("dropped", statDroppedFrames).put("tracks", statTracks).put("written", statFramesWritten);
    } catch (JSONException ignored) {}
    return out;
  }

  private void loop() {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
    try {
      while (running) {
        byte[] batch = take();
        if (!running) break;
        // The flag is read and cleared under lock, so a reset requested later in this pass is seen
        // on the next pass.
        boolean reset; synchronized (lock) { reset = resetAsked; resetAsked = false; }
        if (reset || rerouted) {
          // 重置或换了出声设备：拆掉出口重新攒底。
          if (rerouted) Log.line("[声音] " + label + " 出声的设备换了，重新开始");
          rerouted = false;
          releaseTrack();
          // A plain reroute keeps the decoder, since only the output device changed.
          if (reset) releaseCodec();
          startBuffering();
          // 只是换设备的话，把手上这帧放回队头。
          if (batch != null && !reset) {
            synchronized (lock) { queue.addFirst(batch); }
          }
          continue;
        }
        // While paused, no track stays open; the next start rebuilds it.
        if (paused) { releaseTrack(); startBuffering(); continue; }
        // A null batch means either buffering has just begun with too little data (wakeWanted) or
        // the wait ran out.
        if (batch == null) {
          if (wakeWanted) { wakeWanted = false; wake(); }
          else idle();
          continue;
        }
        // arrivedAt is set only when take ends buffering; the dry moment is judged by when that
        // buffering began, not by now.
        if (arrivedAt != 0) { afterDry(arrivedAt); arrivedAt = 0; }
        if (batchLeft > 0) {
          batchLeft--;  // 起播那批直接放，不查饿没饿
        } else {
          shortSound = false;
          // With at most 8 ms left in the track, the frame goes back to the queue and a new
          // cushion is built rather than writing into an empty output.
          if (starved()) {
            afterDry(SystemClock.uptimeMillis());
            synchronized (lock) { queue.addFirst(batch); }
            startBuffering();
            continue;
          }
        }
        try {
          play(batch);
        } catch (RuntimeException e) {
          String msg = String.valueOf(e);
          // Each failure tears down the decoder and the track.
          if (!msg.equals(lastError)) {
            lastError = msg;
            Log.line("[声音] " + label + " 播放出错，重来：" + msg);
          }
          releaseCodec();
          releaseTrack();
          startBuffering();
        }
      }
    } catch (InterruptedException ignored) {
    } finally {
      releaseCodec();
      releaseTrack();
    }
  }

  private void startBuffering() {
    // Clearing emptyAt means the next arrival cannot count as a glitch; idle calls rebuffer
    // instead, so that emptyAt still judges the next arrival.
    emptyAt = 0;
    rebuffer();
  }

  /** 重新攒底，emptyAt 不动。 */
  private void rebuffer() {
    buffering = true;
    bufferingSince = 0;
    wakeWanted = false;
    batchLeft = 0;
    dropOwed = 0;
    idleHead = -1;
    idlePoll = false;
    shortSound = false;
    arrivedAt = 0;
    fadeInMs = 10;
    windowAt = 0;
    synchronized (lock) { windowLowMs = Integer.MAX_VALUE; }
  }

  /** 在 now 这一刻结算上一次放空：放空后不久就来了数据算断了一下。 */
  private void afterDry(long now) {
    long at = emptyAt;
    emptyAt = 0;
    // Example: the track emptied at 1000 and data arrived at 1400; 400 < 600 counts as a glitch
    // when the stamps joined, but not against the 150 ms window used otherwise.
    if (at != 0 && now - at < (headJoined ? 600 : 150)) glitch(now);
  }

  /** 出口快放空了（不超过 8ms）。 */
  private boolean starved() {
    // Only checked while playing, after a write has set emptyAt.
    if (buffering || track == null || emptyAt == 0) return false;
    int pm = pendingMs();
    return pm >= 0 && pm <= 8;
  }

  private int frameMs() {
    int rate = trackRate;
    // One AAC frame is 1024 samples: 1024000/48000 = 21 ms with integer division; 21 is used
    // before the rate is known.
    return rate > 0 ? Math.max(1, 1024000 / rate) : 21;
  }

  private int startMs() {
    // Example: target 60 plus 3 burst frames of 21 ms gives 123 ms. A track buffer of 9600 frames
    // at 48 kHz raises this to 200 ms.
    int ms = targetMs + burstFrames * frameMs();
    int rate = trackRate;
    // 不少于出口缓冲的长度。
    if (track != null && bufferFrames > 0 && rate > 0) ms = Math.max(ms, bufferFrames * 1000 / rate);
    return ms;
  }

  /** 取下一帧；在攒底就等到够了再给，等不到或被暂停/重置时返回 null。 */
  private byte[] take() throws InterruptedException {
    synchronized (lock) {
      if (paused) {
        // Waits only when no track is open; otherwise loop returns at once so it can release the
        // track.
        if (track == null) lock.wait(500);
        return null;
      }
      // The 50 ms deadline keeps polling fast after a short start or while idle watches a draining
      // track.
      long deadline = SystemClock.uptimeMillis() + (shortSound || idlePoll ? 50 : 200);
      while (running && !paused && !resetAsked && !rerouted) {
        long now = SystemClock.uptimeMillis();
        if (!queue.isEmpty()) {
          if (!buffering) return queue.pollFirst();
          boolean enough = queue.size() * frameMs() >= startMs();
          if (bufferingSince == 0) {
            bufferingSince = now;
            // On the first look at data that is too short, wakeWanted makes loop prime the output
            // with silence before waiting here again.
            if (!enough) { wakeWanted = true; return null; }
          }
          // 够了就起播；等太久还不够也照样起播。
          if (enough || now - bufferingSince >= startMs() + 60) {
            buffering = false;
            shortSound = !enough;
            arrivedAt = bufferingSince;
            // 多出来的老帧丢掉。
            while (queue.size() > 1 && (queue.size() - 1) * frameMs() >= startMs()) {
              queue.pollFirst();
              statDroppedFrames++;
            }
            // The whole remaining queue forms the start batch.
            batchLeft = queue.size();
            return queue.pollFirst();
          }
        }
        long wait = deadline - now;
        if (wait <= 0) return null;
        // While buffering with data, the wait is re-checked every 10 ms, because the time-based
        // start needs no notify.
        lock.wait(buffering && !queue.isEmpty() ? Math.min(wait, 10) : wait);
      }
      return null;
    }
  }

  /** 没数据了：出口还在走就再等等，不动了就停掉，然后重新攒底。 */
  private void idle() {
    AudioTrack t = track;
    if (t == null || buffering) return;
    int pending = pendingMs();
    // While more than 2 ms remains and the track is not stopped, the play head is compared across
    // polls; if it moved, idle keeps polling.
    if (pending > 2 && !tailStopped) {
      long p;
      try { p = t.getPlaybackHeadPosition() & 0xFFFFFFFFL; }
      catch (RuntimeException e) { p = idleHead; }
      if (p != idleHead) {
        idleHead = p;
        idlePoll = true;
        return;
      }
      // The head did not move over a poll, so the track is stopped; tailStopped makes pendingMs
      // report 0 and makes the next write or wake replace the track.
      try { t.stop(); } catch (RuntimeException ignored) {}
      tailStopped = true;
      emptyAt = 0;
    }
    statPlaying = false;
    rebuffer();
  }

  /** 写过静音把出口叫醒，下次 write 时再把缓冲定回来。 */
  private boolean woken;

  /** 攒底刚开始：先往出口写一小段静音把它叫醒。 */
  private void wake() {
    byte[] first;
    synchronized (lock) { first = queue.peekFirst(); }
    if (first == null || first.length < 7 || paused) return;
    if (trackRate == 0) {
      // 还不知道出口格式，先从队头这帧的头里读。
      int idx = (first[2] & 0x3C) >> 2, chans = ((first[2] & 1) << 2) | ((first[3] & 0xC0) >> 6);
      if (idx >= RATES.length || chans < 1 || chans > 2) return;
      trackRate = RATES[idx];
      trackChannels = chans;
    }
    try {
      if (tailStopped) releaseTrack();
      ensureTrack();
      AudioTrack t = track;
      if (t == null || t.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) return;
      if (pendingMs() > 2) return;
      // Asks for a small 1024-frame buffer; more than 50 ms (2400 frames at 48 kHz) means the
      // device refused, and the size goes back to the target.
      int frame = t.setBufferSizeInFrames(1024);
      if (frame <= 0 || frame > trackRate / 20) { resizeTrack(); return; }
      bufferFrames = frame;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) t.setStartThresholdInFrames(frame);
      woken = true;
      // One buffer of silence, written without blocking; counting it in framesWritten keeps
      // pendingMs matched to the play head.
      byte[] zeros = new byte[frame * trackChannels * 2];
      int doorWritten = t.write(zeros, 0, zeros.length, AudioTrack.WRITE_NON_BLOCKING);
      if (doorWritten > 0) framesWritten += doorWritten / (trackChannels * 2);
    } catch (RuntimeException ignored) {
    }
  }

  /** 解一帧 ADTS 放出去。 */
  private void play(byte[] batch) throws InterruptedException {
    // 没有 CRC 时头长 7，有就是 9。
    int headLen = (batch[1] & 1) != 0 ? 7 : 9;
    // The 2-bit profile is the AAC object type minus 1.
    int profile = (batch[2] & 0xC0) >> 6;
    int rateIdx = (batch[2] & 0x3C) >> 2;
    int channels = ((batch[2] & 1) << 2) | ((batch[3] & 0xC0) >> 6);
    // Frames with only a header or an unsupported rate or channel count are skipped without
    // decoding.
    if (batch.length <= headLen || rateIdx >= RATES.length || channels < 1 || channels > 2) return;

    ensureCodec(profile, rateIdx, channels);
    // catchUp runs before decoding so that dropOwed is current when this frame is written.
    catchUp(SystemClock.uptimeMillis());
    int got = decode(batch, headLen, batch.length - headLen, RATES[rateIdx]);
    if (got <= 0) return;
    int bps = Math.max(1, trackChannels) * 2;
    if (fadeInMs > 0 && trackRate > 0) {
      // Example: a 10 ms fade-in at 48 kHz covers 480 frames, or the whole output if it is
      // shorter.
      fade(pcm, 0, Math.min(got / bps, trackRate * fadeInMs / 1000), trackChannels, true);
      fadeInMs = 0;
    }
    if (dropOwed > 0) {
      // 底太厚：从队里丢几帧追平，这段结尾淡出，下一段淡入。
      int cut = 0;
      synchronized (lock) {
        // Frames are cut from the queue, not from this output; windowLowMs restarts because the
        // cut changes the cushion.
        while (cut < dropOwed && !queue.isEmpty()) { queue.pollFirst(); cut++; }
        if (cut > 0) { windowLowMs = Integer.MAX_VALUE; statDroppedFrames += cut; }
      }
      if (cut > 0) {
        int frames = Math.min(got / bps, trackRate * 5 / 1000);  // 5ms 淡出
        fade(pcm, got - frames * bps, frames, trackChannels, false);
        dropOwed -= cut;
        fadeInMs = 10;
        // Restarting the window makes the next judgement measure the cushion after the drop.
        windowAt = SystemClock.uptimeMillis();
      }
    }
    write(pcm, got);
  }

  /** 断了一下：把目标底加 20ms，最多到 TARGET_MAX_MS。 */
  private void glitch(long now) {
    statGlitches++;
    lastGlitchAt = now;
    int target = targetMs;
    // Example: 60 becomes 80, and resizeTrack grows the track buffer to match.
    if (target < TARGET_MAX_MS) { statTargetMs = targetMs = Math.min(TARGET_MAX_MS, target + 20); resizeTrack(); Log.line("[声音] " + label + " 断了一下，垫底加到 " + targetMs + " 毫秒"); }
  }

  // 当前窗口开始的时刻。
  private long windowAt;

  /** 行程比目标厚出这么多毫秒才丢帧追平。 */
  private static final int EASE_SLACK_MS = 40;

  /** 每个窗口结算一次：久没断就减底，行程太厚就记下要丢的帧。 */
  private void catchUp(long now) {
    if (track == null || buffering) return;
    if (windowAt == 0) { windowAt = now; return; }
    if (now - windowAt < WINDOW_MS) return;
    windowAt = now;
    // Read and reset under lock, because feed updates the minimum.
    int lowMs; synchronized (lock) { lowMs = windowLowMs; windowLowMs = Integer.MAX_VALUE; }
    // No sample was taken this window, because feed did not run while playing.
    if (lowMs == Integer.MAX_VALUE) return;
    statLowMs = lowMs;
    // Eases by 10 ms only after 30 s without a glitch or an earlier ease.
    if (now - Math.max(lastGlitchAt, lastEaseAt) > 30000 && targetMs > TARGET_MIN_MS) {
      lastEaseAt = now;
      int thinner = targetMs - 10;
      statTargetMs = targetMs = Math.max(TARGET_MIN_MS, thinner); resizeTrack();
    }
    // Example: target 60 and low 160 exceed 60+40, so (160-60)/21 = 4 frames are owed; at 100 or
    // below nothing is owed.
    dropOwed = lowMs <= targetMs + EASE_SLACK_MS ? 0 : Math.min(MAX_QUEUE_FRAMES, (lowMs - targetMs) / frameMs());
  }

  /** 16 位 PCM 线性淡入或淡出。 */
  private static void fade(byte[] buf, int start, int frames, int channels, boolean in) {
    if (frames <= 0 || channels <= 0) return;
    for (int f = 0; f < frames; f++) {
      // With 4 frames, a fade-in scales by 0.25, 0.5, 0.75 and 1; a fade-out by 0.75, 0.5, 0.25
      // and 0.
      float vol = in ? (f + 1f) / frames : 1f - (f + 1f) / frames;
      for (int c = 0; c < channels; c++) {
        int at = start + (f * channels + c) * 2;
        if (at < 0 || at + 1 >= buf.length) return;
        // Little-endian signed 16-bit samples; the product always stays in range because vol is at
        // most 1.
        int sample = Math.round((short) ((buf[at] & 0xFF) | (buf[at + 1] << 8)) * vol);
        buf[at] = (byte) sample;
        buf[at + 1] = (byte) (sample >> 8);
      }
    }
  }

  // ---- AAC 解码 ----

  private void ensureCodec(int profile, int rateIdx, int channels) {
    // The decoder is rebuilt whenever the profile, the rate index or the channel count changes.
    int key = (profile << 8) | (rateIdx << 4) | channels;
    if (codec != null && key == codecKey) return;
    releaseCodec();
    int rate = RATES[rateIdx];
    MediaFormat fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
    // AudioSpecificConfig：5 位对象类型、4 位采样率序号、4 位声道。
    byte[] asc = {(byte) (((profile + 1) << 3) | (rateIdx >> 1)), (byte) (((rateIdx & 1) << 7) | (channels << 3))};
    fmt.setByteBuffer("csd-0", ByteBuffer.wrap(asc));
    fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, profile + 1);
    try {
      codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
    } catch (IOException e) {
      // loop catches this as a RuntimeException and restarts buffering.
      throw new IllegalStateException("没有 AAC 解码器：" + e);
    }
    codec.configure(fmt, null, null, 0);
    codec.start();
    codecKey = key;
    ptsUs = 0;
    fedFrames = gotFrames = 0;
    codecLag = 0;
    // 还不知道出口格式就先按这帧的来。
    if (trackRate == 0) { trackRate = rate; trackChannels = channels; }
  }

  /** 送一帧进解码器，把解出来的 PCM 收进 pcm，返回字节数。 */
  private int decode(byte[] aac, int off, int len, int rate) {
    // Waits up to 20 ms for an input buffer; if none frees up, this frame is not queued and only
    // pending output is collected.
    int in = codec.dequeueInputBuffer(20000);
    if (in >= 0) {
      ByteBuffer buf = codec.getInputBuffer(in);
      if (buf != null) {
        buf.clear();
        int n = Math.min(len, buf.remaining());
        buf.put(aac, off, n);
        codec.queueInputBuffer(in, 0, n, ptsUs, 0);
        ptsUs += 1024000000L / rate;  // 1024 个样本，µs
        fedFrames++;
      } else codec.queueInputBuffer(in, 0, 0, ptsUs, 0);
    }
    int outLen = 0;
    MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
    // A 15 ms limit on waiting for output across the whole loop.
    long deadline = System.nanoTime() + 15_000_000;
    while (true) {
      // 还没拿到输出且解码器里压着的帧多于 codecLag 时才等。
      boolean expect = outLen == 0 && fedFrames - gotFrames > codecLag;
      int idx = codec.dequeueOutputBuffer(bi, expect ? 3000 : 0);
      if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        MediaFormat f = codec.getOutputFormat();
        int r = f.getInteger(MediaFormat.KEY_SAMPLE_RATE), c = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // 输出格式变了就换一个 AudioTrack。
        if (track != null && (r != trackRate || c != trackChannels)) releaseTrack();
        trackRate = r;
        trackChannels = c;
        continue;
      }
      if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (expect && System.nanoTime() <= deadline) continue;
        // 等不到就记下解码器的延迟，以后少等。
        if (expect) codecLag = (int) Math.min(4, fedFrames - gotFrames);
        break;
      }
      // Other negative status codes carry no buffer, so the loop just asks again.
      if (idx < 0) continue;
      ByteBuffer out = codec.getOutputBuffer(idx);
      if (out != null && bi.size > 0) {
        // pcm grows by at least doubling and keeps its size after that.
        if (pcm.length < outLen + bi.size) pcm = Arrays.copyOf(pcm, Math.max(pcm.length * 2, outLen + bi.size));
        out.position(bi.offset);
        out.get(pcm, outLen, bi.size);
        outLen += bi.size;
        gotFrames++;
      }
      codec.releaseOutputBuffer(idx, false);
    }
    return outLen;
  }

  // ---- 出口 ----

  /** 出口里还没放的毫秒数；写入量跟播放头对不上时返回 -1。 */
  private int pendingMs() {
    AudioTrack t = track;
    int rate = trackRate;
    if (t == null || rate <= 0 || tailStopped) return 0;
    long head;
    try {
      // The play head is a 32-bit counter, read as unsigned.
      head = t.getPlaybackHeadPosition() & 0xFFFFFFFFL;
    } catch (RuntimeException e) {
      return 0;
    }
    // Example: 9600 frames written against a head of 7200 at 48 kHz gives 2400*1000/48000 = 50 ms.
    long pending = framesWritten - head;
    // A head more than 100 ms ahead of the writes, or a gap larger than the buffer plus one
    // second, means the counts no longer match.
    if (pending < -rate / 10 || pending > bufferFrames + rate) return -1;
    return (int) (Math.max(0, pending) * 1000 / rate);
  }

  /**
   * Buffer size in frames last granted by the track; used by startMs and by the check in
   * pendingMs.
   */
  private int bufferFrames;
  private boolean tailStopped;

  private void write(byte[] data, int len) {
    if (paused) return;
    if (tailStopped) releaseTrack();
    ensureTrack();
    AudioTrack t = track;
    if (t == null) return;
    // 出口不在放了就重来。
    if (t.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) { releaseTrack(); startBuffering(); return; }
    if (pendingMs() < 0) { Log.line("[声音] " + label + " 播放位置对不上，重建"); releaseTrack(); startBuffering(); return; }
    // After wake shrank the buffer for the silence, the target size is restored before real audio
    // goes in.
    if (woken) { woken = false; resizeTrack(); }
    int bpf = trackChannels * 2;
    int off = 0;
    while (off < len && running && !paused) {
      // A blocking write returns early only on error or when the track stops accepting data; 0
      // ends the loop.
      int n = t.write(data, off, len - off, AudioTrack.WRITE_BLOCKING);
      if (n < 0) throw new IllegalStateException("AudioTrack 写不进去（" + n + "）");
      if (n == 0) break;
      off += n;
    }
    // Whole frames only, counted against the play head.
    framesWritten += off / bpf;
    statFramesWritten += off / bpf;
    idleHead = -1;
    idlePoll = false;
    if (!paused) statPlaying = true;
    // 估计出口放空的时刻。
    emptyAt = SystemClock.uptimeMillis() + Math.max(0, pendingMs());
  }

  /** 按 trackRate/trackChannels 开一个 AudioTrack。 */
  private void ensureTrack() {
    if (track != null) return;
    int maskFmt = trackChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    // Capacity is the larger of twice the minimum and rate*channels*0.8 bytes; at 16 bits the
    // latter is 400 ms, for example 76800 bytes (19200 frames) at 48 kHz stereo. resizeTrack then
    // sets the usable part.
    int bytes = Math.max(AudioTrack.getMinBufferSize(trackRate, maskFmt, AudioFormat.ENCODING_PCM_16BIT) * 2,
        trackRate * trackChannels * 800 / 1000);
    AudioTrack.Builder b = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(trackRate).setChannelMask(maskFmt).build())
        .setBufferSizeInBytes(bytes).setTransferMode(AudioTrack.MODE_STREAM);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      b.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    AudioTrack next = b.build();
    bufferFrames = bytes / (trackChannels * 2);
    framesWritten = 0;
    routedDevice = -1;
    tailStopped = false;
    routingListener = r -> {
      // Callbacks for an older track are ignored; only a change between two real device ids on the
      // current track counts.
      if (r != track) return;
      AudioDeviceInfo d = r.getRoutedDevice();
      int id = d == null ? -1 : d.getId();
      if (id == -1) return;
      // 换了出声设备就让播放线程重来。
      if (routedDevice != -1 && id != routedDevice) rerouted = true;
      routedDevice = id;
      // Wakes take so that loop sees rerouted without waiting out its deadline.
      synchronized (lock) { lock.notifyAll(); }
    };
    next.addOnRoutingChangedListener(routingListener, new Handler(Looper.getMainLooper()));
    track = next;
    // Sized before play so that the start threshold already matches the target.
    resizeTrack();
    next.play();
    statTracks++;
  }

  /** 把出口缓冲定到目标底加一批帧。 */
  private void resizeTrack() {
    AudioTrack t = track;
    int rate = trackRate;
    if (t == null || rate <= 0) return;
    int burst;
    synchronized (lock) { burst = burstFrames; }
    // Example: (60 + 3*21) ms at 48 kHz is 5904 frames; the device may grant another size, which
    // bufferFrames then records.
    int target = (targetMs + burst * frameMs()) * rate / 1000;
    try {
      int actual = t.setBufferSizeInFrames(target);
      if (actual > 0) bufferFrames = actual;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        t.setStartThresholdInFrames(Math.max(1, Math.min(bufferFrames, target)));
    } catch (RuntimeException e) {
      Log.line("[声音] " + label + " 定不了 AudioTrack 的缓冲：" + e);
    }
  }

  private void releaseTrack() {
    AudioTrack t = track;
    AudioRouting.OnRoutingChangedListener l = routingListener;
    // Fields are cleared first so that other threads see no track; framesWritten goes to 0 because
    // a new track restarts its play head.
    track = null;
    routingListener = null;
    framesWritten = 0;
    tailStopped = false;
    woken = false;
    statPlaying = false;
    if (t == null) return;
    if (l != null) try { t.removeOnRoutingChangedListener(l); } catch (RuntimeException ignored) {}
    try { t.pause(); t.flush(); } catch (RuntimeException ignored) {}
    try { t.release(); } catch (RuntimeException ignored) {}
  }

  private void releaseCodec() {
    MediaCodec c = codec;
    codec = null;
    // Clearing codecKey makes the next ensureCodec build a new decoder even for the same format.
    codecKey = -1;
    if (c == null) return;
    try { c.stop(); } catch (RuntimeException ignored) {}
    try { c.release(); } catch (RuntimeException ignored) {}
  }
}
