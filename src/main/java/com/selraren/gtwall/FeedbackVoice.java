/*
 * Handles voice messages: reads voice flags and durations from message JSON, sizes and draws voice
 * bubbles, remembers which voice ids each account has heard, and records and plays audio. Player
 * is static and plays one clip at a time: it stops any current clip, requests audio focus,
 * downloads the file on a background thread, then prepares a MediaPlayer on the main thread. A
 * generation counter makes callbacks from superseded attempts return early. WaveIcon reads
 * Player's static state on each draw to animate, and LevelView shows levels pushed from
 * Recorder.amplitude. Recorder runs its start and stop work on one shared worker thread, so a stop
 * queued after a start runs after it.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 留言语音：录音、播放、已听记录，以及气泡上的波形和图标。 */
final class FeedbackVoice {
    private FeedbackVoice() {}

    static final int MIN_MS = 1000;
    /**
     * bubbleWidth caps seconds at MAX_MS / 1000 = 60, and the recorder's hard limit is MAX_MS +
     * 2000.
     */
    static final int MAX_MS = 60000;
    /** 已听过语音 id 最多记几个，按账号存。 */
    static final int PLAYED_MAX = 600;
    /**
     * 4L << 20 is 4,194,304 bytes, passed as the limit argument of the download in Player.play.
     */
    private static final long DOWNLOAD_MAX = 4L << 20;

    /** 这条是不是语音留言——优先信消息上的 voice 标，再看 file 的。 */
    static boolean isVoice(JSONObject message) {
        if (message == null) return false;
        if (message.optBoolean("voice", false)) return true;
        JSONObject file = message.optJSONObject("file");
        return file != null && file.optBoolean("voice", false);
    }

    /**
     * Uses the message's own duration when it is positive, else the file object's; it returns 0
     * when neither is present and clamps negatives to 0.
     */
    static long durationOf(JSONObject message) {
        if (message == null) return 0;
        long ms = message.optLong("duration", 0);
        JSONObject file = message.optJSONObject("file");
        if (ms <= 0 && file != null) ms = file.optLong("duration", 0);
        return Math.max(0, ms);
    }

    /** 毫秒四舍五入到整数秒，最少记 1″。 */
    static int seconds(long ms) {
        // Adding 500 before integer division rounds half up: 1499 ms gives 1, 1500 ms gives 2, and
        // 0 or negative ms still gives 1.
        return (int) Math.max(1, (Math.max(0, ms) + 500) / 1000);
    }

    static String label(long ms) {
        return "[语音] " + seconds(ms) + "″";
    }

    /** 气泡铺多宽：最短 80dp；最长取 0.6 倍宽（不超过 maxWidth，但至少比最短宽 40dp），按时长开方增长。 */
    static int bubbleWidth(Context context, long ms, int boardWidth, int maxWidth) {
        int min = Ui.dp(context, 80);
        // The upper bound is 60% of boardWidth capped by maxWidth, but never less than min plus
        // the 40 gap, so max - min stays positive even on narrow boards.
        int max = Math.max(Ui.dp(context, 40) + min, Math.min(maxWidth, Math.round(boardWidth * 0.6f)));
        // k maps whole seconds 1..60 onto 0..1: 1 s gives 0, 60 s gives 1, 15 s gives 14/59 ≈
        // 0.237; longer clips clamp at 60.
        float k = (Math.min(MAX_MS / 1000, seconds(ms)) - 1f) / ((MAX_MS / 1000) - 1f);
        // The square root makes short clips widen faster: 15 s gets sqrt(0.237) ≈ 0.49 of the
        // range rather than 0.24.
        return Math.round(min + (max - min) * (float) Math.sqrt(k));
    }

    /* ---- 已听记录：存在本机 SharedPreferences，按账号分键 ---- */
    private static final LinkedHashSet<Long> PLAYED = new LinkedHashSet<>();
    /**
     * Account whose ids PLAYED holds; null until the first load, so the first call for any account
     * reads preferences.
     */
    private static String playedAccount;

    private static SharedPreferences playedPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("gtwall-voice", Context.MODE_PRIVATE);
    }

    /* PLAYED 是全局单实例：换了账号就必须清空重读，
     * 否则前一个号的已听记录会串到下一个号的气泡上。 */
    private static void loadPlayed(Context context, String account) {
        if (account.equals(playedAccount)) return;
        playedAccount = account;
        PLAYED.clear();
        String csv = playedPrefs(context).getString("played." + account, "");
        // Stored as comma-separated ids in insertion order; empty and non-numeric pieces are
        // skipped.
        for (String part : csv.split(",")) {
            try { if (!part.isEmpty()) PLAYED.add(Long.parseLong(part)); } catch (NumberFormatException ignored) {}
        }
    }

    static boolean played(Context context, String account, long id) {
        // Without an account every voice counts as already heard.
        if (account == null || account.isEmpty()) return true;
        loadPlayed(context, account);
        return PLAYED.contains(id);
    }

    static void markPlayed(Context context, String account, long id) {
        // Ignored with no account or a non-positive id.
        if (account == null || account.isEmpty() || id <= 0) return;
        loadPlayed(context, account);
        // An id already present returns here without rewriting prefs and keeps its old place; a
        // new one goes last, and the loop below drops the first, oldest entries until at most
        // PLAYED_MAX remain.
        if (!PLAYED.add(id)) return;
        while (PLAYED.size() > PLAYED_MAX) PLAYED.remove(PLAYED.iterator().next());
        // The whole set is rewritten as one comma-separated string each time a new id is added.
        StringBuilder csv = new StringBuilder();
        for (long each : PLAYED) {
            if (csv.length() > 0) csv.append(',');
            csv.append(each);
        }
        // apply() updates the in-memory prefs at once and writes to disk in the background.
        playedPrefs(context).edit().putString("played." + account, csv.toString()).apply();
    }

    static int playedCount(Context context, String account) {
        if (account == null || account.isEmpty()) return 0;
        loadPlayed(context, account);
        return PLAYED.size();
    }

    /**
     * Main-looper handler: focus callbacks run on it, and both worker threads post their results
     * to it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 申请音频焦点：拿到就返回凭据（API 26+ 为 AudioFocusRequest，否则为监听器），没拿到返回 null。 */
    private static Object requestFocus(Context context, int focusGain, int usage,
                                       AudioManager.OnAudioFocusChangeListener listener) {
        // A missing AudioManager counts as granted: the listener itself is returned, and
        // abandonFocus later returns early on the same missing manager.
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return listener;
        if (Build.VERSION.SDK_INT >= 26) {
            // The usage argument is applied as the content type, with usage fixed to media; focus
            // changes are delivered on the main handler.
            AudioFocusRequest request = new AudioFocusRequest.Builder(focusGain)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(usage).build())
                    .setOnAudioFocusChangeListener(listener, MAIN).build();
            return am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? request : null;
        }
        // Before API 26 the listener doubles as the grant token that abandonFocus passes back.
        return am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, focusGain)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? listener : null;
    }

    private static void abandonFocus(Context context, Object grant) {
        if (grant == null) return;
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        // The token's runtime type picks the matching abandon call, so a token from either branch
        // of requestFocus is released.
        if (Build.VERSION.SDK_INT >= 26 && grant instanceof AudioFocusRequest) {
            am.abandonAudioFocusRequest((AudioFocusRequest) grant);
        } else if (grant instanceof AudioManager.OnAudioFocusChangeListener) {
            am.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) grant);
        }
    }

    static long mediaDuration(File file) {
        // Reads the container's duration metadata; it returns 0 if the value is missing or the
        // file can't be opened or parsed, and the retriever is released in every case.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms.trim());
        } catch (RuntimeException ignored) {
            return 0;
        } finally {
            // release() may declare IOException, so both kinds are caught and ignored.
            try { retriever.release(); } catch (IOException | RuntimeException ignored) {}
        }
    }

    /** 录音时的电平条：最新一拍在最右，旧的往左滚。 */
    static final class LevelView extends View {
        /**
         * Number of bars and of history slots; each push moves the display one bar left.
         */
        static final int BARS = 21;

        private final float[] levels = new float[BARS];
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Counts pushes since the last clear and is not capped at BARS.
         */
        private int count;

        LevelView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
        }

        void clear() {
            Arrays.fill(levels, 0f);
            count = 0;
            invalidate();
        }

        /**
         * Converts a raw amplitude to dB against 32767 and maps -50..0 dB onto 0..1: 32767 gives
         * 1, 3277 gives -20 dB and 0.6, and anything at or below about -50 dB gives 0.
         */
        void push(int amplitude) {
            float db;
            if (amplitude <= 0) db = 0f;
            else db = (float) Math.max(0, Math.min(1,
                    (20 * Math.log10(amplitude / 32767.0) + 50) / 50));
            // Shifts history one slot left, dropping the oldest value, before the newest goes into
            // the last slot.
            System.arraycopy(levels, 1, levels, 0, BARS - 1);
            levels[BARS - 1] = db;
            count++;
            invalidate();
        }

        int count() {
            return count;
        }

        /** 最新一拍的电平。 */
        float latest() {
            return levels[BARS - 1];
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            if (w <= 0 || h <= 0) return;
            // Each bar gets an equal slot and fills 55% of it, centred, with ends rounded at half
            // its width.
            float step = w / BARS;
            float barWidth = step * 0.55f;
            float rest = Math.max(barWidth, h * 0.08f);   // 静音时也留个小圆点，别看着像没开始
            for (int i = 0; i < BARS; i++) {
                // 左边是早先的电平，右边是刚听到的
                float life = 0.1f + 0.9f * levels[i];
                // life runs from 0.1 at silence to 1.0 at full level, so level 0.6 draws 0.64 of
                // the height.
                float bar = Math.max(rest, h * life);
                float x = i * step + (step - barWidth) / 2f;
                canvas.drawRoundRect(x, (h - bar) / 2f, x + barWidth, (h + bar) / 2f,
                        barWidth / 2f, barWidth / 2f, paint);
            }
        }
    }

    /** 气泡里的语音图标：一个圆点加三道弧，播放时弧依次点亮。 */
    static final class WaveIcon extends View {
        /**
         * Voice id this icon animates for; it is compared with Player's current id on each draw.
         */
        private final long id;
        /**
         * When true the icon is mirrored around its centre.
         */
        private final boolean left;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private int color = Ui.TX;
        private int litColor = Ui.AC;

        WaveIcon(Context context, long id, boolean left) {
            super(context);
            this.id = id;
            this.left = left;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        void setColors(int color, int litColor) {
            this.color = color;
            this.litColor = litColor;
            invalidate();
        }

        /**
         * Returns 3 when this id isn't playing, so all arcs count as lit; while playing it cycles
         * on the uptime clock every 300 ms.
         */
        int lit() {
            if (!Player.isPlaying(id)) return 3;
            return (int) (SystemClock.uptimeMillis() / 300 % 3) + 1;   // 1→2→3 循环
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float side = Math.min(getWidth(), getHeight());
            if (side <= 0) return;
            float s = side / 24f;                 // 图标按 24×24 的笔画来画
            canvas.save();
            // Centres a square of the shorter side and scales it to 24 units; the mirror for left
            // is applied around 12,12 after scaling.
            canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
            canvas.scale(s, s);
            if (left) canvas.scale(-1, 1, 12, 12);

            // Dot and arcs share the centre 6.5,12 (cx - 5.5), and each arc is centred on angle 0,
            // so they open to the right of the dot.
            final int cx = 12, cy = 12;
            boolean loading = Player.state() == Player.LOADING && Player.current() == id;
            boolean playing = Player.isPlaying(id);
            int lit = lit();
            // While loading, flash pulses between 0.35 and 0.7 following |sin(t / 220 ms)|;
            // otherwise it is 1.
            float flash = loading ? 0.35f + 0.35f * (float) Math.abs(Math.sin(SystemClock.uptimeMillis() / 220.0)) : 1f;
            int base = playing ? litColor : color;
            /* 中心的小圆点。 */
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Ui.alpha(base, flash));
            canvas.drawCircle(cx - 5.5f, cy, 1.9f, paint);
            /* 弧：从内到外，播到的亮、没播到的淡。 */
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.1f);
            float[] radii = {5.2f, 9.6f, 14f};
            float[] sweeps = {90f, 76f, 64f};     // 弧越远张角越小
            for (int i = 0; i < radii.length; i++) {
                // Arc i is lit when i < lit: with lit 2 the two inner arcs use litColor at full
                // strength and the outer one uses color at 0.22, while when not playing all three
                // take base at the flash value.
                boolean on = playing && i < lit;
                paint.setColor(Ui.alpha(playing ? (on ? litColor : color) : base,
                        playing ? (on ? 1f : 0.22f) : flash));
                float radius = radii[i];
                oval.set(cx - 5.5f - radius, cy - radius, cx - 5.5f + radius, cy + radius);
                canvas.drawArc(oval, -sweeps[i] / 2f, sweeps[i], false, paint);
            }
            canvas.restore();

            // Redraws are rescheduled only while this id is playing (every 100 ms) or loading
            // (every 60 ms); the first draw after that ends the loop.
            if (playing || loading) postInvalidateDelayed(playing ? 100 : 60);
        }
    }

    /** 播放器：同一时刻只放一条，新的一条顶掉正在放的。 */
    static final class Player {
        private Player() {}

        /**
         * Single listener; setListener replaces any earlier one, and notifyState calls whichever
         * is set at that moment.
         */
        private static PlayerListener listener;

        /**
         * LOADING covers the focus request, download and prepare; PLAYING is set only when the
         * prepared callback starts playback.
         */
        static final int IDLE = 0;
        static final int LOADING = 1;
        static final int PLAYING = 2;

        /**
         * One daemon thread, so downloads run one at a time in order and don't keep the process
         * alive.
         */
        private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "gtwall-voice-load");
            thread.setDaemon(true);
            return thread;
        });

        private static MediaPlayer player;
        /**
         * Bumped by play and by every stop that gets past its idle check; async callbacks capture
         * the value they began with and return early once it has moved on.
         */
        private static int generation;
        private static int state = IDLE;
        private static long id;
        private static long hintMs;       // 调用方给的时长——拿不到真实时长时当总长用
        private static Context app;
        private static Object focus;      // 拿到焦点才放声
        /**
         * Reason string of the most recent stop, reported by debugState.
         */
        private static String last = "";
        private static String lastError = "";
        private static int ends;
        private static long lastEnded;

        /* 最近交给播放器的留言 id，最多 20 个，只给调试用。 */
        private static final List<Long> history = new ArrayList<>();

        /** 焦点被抢走（长期或暂时）就停。 */
        private static final AudioManager.OnAudioFocusChangeListener FOCUS =
                change -> { if (change == AudioManager.AUDIOFOCUS_LOSS
                        || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) stop("focus"); };

        /**
         * Returns 0 while idle, otherwise the id being loaded or played.
         */
        static long current() {
            return state == IDLE ? 0 : id;
        }

        static int state() {
            return state;
        }

        static boolean isPlaying(long someId) {
            return state == PLAYING && id == someId;
        }

        /**
         * Unlike isPlaying, this is also true while the id is still loading.
         */
        static boolean isActive(long someId) {
            return state != IDLE && id == someId;
        }

        static void setListener(PlayerListener listener) {
            Player.listener = listener;
        }

        static void play(Context context, long someId, String url, long hintMs) {
            // An active clip is stopped first, with reason "stopped" when the same id is asked for
            // again and "switch" otherwise; playback of someId then starts from scratch either
            // way.
            if (state != IDLE) stop(id == someId ? "stopped" : "switch");
            app = context.getApplicationContext();
            // mine is this attempt's generation, captured by the download post and the player
            // callbacks.
            int mine = ++generation;
            id = someId;
            Player.hintMs = hintMs;
            state = LOADING;
            // History keeps the 20 most recent ids, dropping from the front.
            history.add(someId);
            while (history.size() > 20) history.remove(0);
            // Transient focus is requested before anything is downloaded; on refusal the attempt
            // ends through stop with reason "focus".
            focus = requestFocus(app, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioAttributes.CONTENT_TYPE_SPEECH, FOCUS);
            if (focus == null) {
                lastError = "没拿到声音焦点";
                stop("focus");
                return;
            }
            notifyState(someId, "loading");
            LOADER.execute(() -> {
                File voiceFile = null;
                String error = "";
                try {
                    // Runs on the LOADER thread; any failure leaves voiceFile null and keeps the
                    // message for the main-thread post.
                    voiceFile = FeedbackMedia.download(app, url, DOWNLOAD_MAX);
                } catch (IOException | RuntimeException e) {
                    error = e.getMessage() == null ? "拉不下来" : e.getMessage();
                }
                File finalFile = voiceFile;
                String message = error;
                MAIN.post(() -> {
                    // The result is dropped if another play or a stop happened meanwhile, or if
                    // the state has left LOADING.
                    if (mine != generation || state != LOADING) return;
                    if (finalFile == null) {
                        lastError = "下载：" + message;
                        Log.info("[反馈] 语音没拉下来：" + message);
                        stop("error");
                        return;
                    }
                    start(finalFile, mine);
                });
            });
        }

        private static void start(File file, int mine) {
            MediaPlayer media = new MediaPlayer();
            // player is set before any listener is attached, so the identity checks in the
            // callbacks match this instance.
            player = media;
            try {
                media.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                media.setDataSource(file.getAbsolutePath());
                media.setOnPreparedListener(prepared -> {
                    // Both generation and player identity must match, so callbacks from a released
                    // or replaced instance are ignored.
                    if (mine != generation || player != prepared) return;
                    prepared.start();
                    state = PLAYING;
                    notifyState(id, "start");
                });
                media.setOnCompletionListener(done -> {
                    if (mine != generation || player != done) return;
                    ends++;
                    lastEnded = id;
                    stop("done");
                });
                media.setOnErrorListener((broken, what, extra) -> {
                    if (mine == generation && player == broken) {
                        lastError = "MediaPlayer " + what + "/" + extra;
                        Log.info("[反馈] 语音放不了：" + what + "/" + extra);
                        stop("error");
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                });
                media.prepareAsync();
            } catch (IOException | RuntimeException e) {
                lastError = "打开：" + e.getMessage();
                Log.info("[反馈] 语音放不了：" + e.getMessage());
                stop("error");
            }
        }

        static void stop(String why) {
            // No-op when already idle with no player, so repeated stops notify only once.
            if (state == IDLE && player == null) return;
            long wasId = id;
            // Bumping generation before release invalidates pending download posts and player
            // callbacks.
            generation++;
            state = IDLE;
            MediaPlayer gone = player;
            player = null;
            if (gone != null) {
                // stop() can throw IllegalStateException depending on the player's state; it is
                // ignored so release() still runs.
                try { gone.stop(); } catch (RuntimeException ignored) {}
                gone.release();
            }
            if (app != null) abandonFocus(app, focus);
            focus = null;
            last = why;
            // Listeners get the id that was active; id itself is not cleared.
            notifyState(wasId, why);
        }

        private static void notifyState(long which, String why) {
            PlayerListener who = listener;
            if (who != null) who.onVoiceState(which, why);
        }

        /**
         * Returns {positionMs, totalMs}; position is 0 unless a player exists and the state is
         * PLAYING, and total stays at hintMs unless the real duration is positive.
         */
        static long[] position() {
            MediaPlayer media = player;
            long at = 0;
            long total = hintMs;
            if (media != null && state == PLAYING) {
                try {
                    at = media.getCurrentPosition();
                    long real = media.getDuration();
                    if (real > 0) total = real;   // 能拿到真时长就用真时长，给的时长当兜底
                } catch (RuntimeException ignored) {}
            }
            return new long[]{at, total};
        }

        /** 调试用：模拟焦点被暂时抢走。 */
        static void debugFocusLoss() {
            // Calls the focus listener directly, which stops playback with reason "focus".
            FOCUS.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        }

        /** 调试用：播放器当前状态——放的哪条、停在哪、停因、错没错、最近喂进过哪些 id。 */
        static JSONObject debugState() throws JSONException {
            long[] pos = position();
            JSONArray ids = new JSONArray();
            for (long seen : history) ids.put(seen);
            return new JSONObject()
                    .put("id", current())
                    .put("state", state == PLAYING ? "playing" : state == LOADING ? "loading" : "idle")
                    .put("pos", pos[0])
                    .put("dur", pos[1])
                    .put("last", last)
                    .put("ends", ends)          // 自然放完的次数
                    .put("lastEnded", lastEnded)
                    .put("error", lastError)
                    .put("history", ids);
        }
    }

    interface PlayerListener {
        void onVoiceState(long id, String state);
    }

    /* ---- 录音：aac 44100 / 单声道 / 48kbps，≤60s ---- */

    static final class Recorder {
        /**
         * Static, so every Recorder shares one worker, and start and stop tasks run in submission
         * order across instances.
         */
        private static final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
            Thread worker = new Thread(task, "gtwall-voice-rec");
            worker.setDaemon(true);
            return worker;
        });

        /**
         * Guards recorder, file and lastLevel between the worker thread and callers of amplitude.
         */
        private final ReentrantLock lock = new ReentrantLock();
        private MediaRecorder recorder;
        private File file;
        private Object focus;
        /**
         * Bumped by each stop; start captures it so a start that completes after a stop does not
         * request focus.
         */
        private int session;
        /**
         * Last amplitude read, returned when the lock is busy or the read throws.
         */
        private int lastLevel;

        /** 排错用：录音参数和各阶段花了多少毫秒。 */
        volatile String info = "";
        volatile String stopInfo = "";

        interface Started {
            void onStarted(boolean ok, String error);
        }

        interface Stopped {
            void onStopped(File file, long durationMs);
        }

        void start(Context context, File into, Started started) {
            Context app = context.getApplicationContext();
            // Captured on the calling thread before the task is queued, so a stop() issued
            // meanwhile makes mine stale.
            int mine = session;
            thread.execute(() -> {
                long t0 = SystemClock.elapsedRealtime();
                String error = "";
                lock.lock();
                try {
                    // A recorder left from an earlier session is released before a new one is
                    // created.
                    releaseLocked();
                    // API 31 added the Context constructor; older devices use the deprecated
                    // no-argument one.
                    MediaRecorder rec = Build.VERSION.SDK_INT >= 31
                            ? new MediaRecorder(app) : newLegacy();
                    recorder = rec;
                    file = into;
                    rec.setAudioSource(MediaRecorder.AudioSource.MIC);
                    rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    rec.setAudioChannels(1);
                    rec.setAudioSamplingRate(44100);
                    rec.setAudioEncodingBitRate(48000);
                    rec.setMaxDuration(MAX_MS + 2000);           // 兜底：拖过上限硬收口
                    rec.setOutputFile(into.getAbsolutePath());
                    rec.prepare();
                    rec.start();
                    // Reset so the first level reading doesn't carry a value from a previous
                    // recording.
                    lastLevel = 0;
                    info = "aac 44100 mono 48k，起录音器 " + (SystemClock.elapsedRealtime() - t0) + " ms";
                } catch (IOException | RuntimeException e) {
                    error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    info = "start: " + error;
                    // On failure the half-built recorder is released and the partial file deleted;
                    // error holds the message or, if there is none, the exception's class name.
                    releaseLocked();
                    into.delete();
                } finally {
                    lock.unlock();
                }

                String failed = error;
                MAIN.post(() -> {
                    if (failed.isEmpty() && mine == session) {
                        // Focus is only requested after a successful start that no stop has
                        // followed, on the main thread.
                        // The listener ignores focus changes, so they never interrupt recording.
                        focus = requestFocus(app, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE,
                                AudioAttributes.CONTENT_TYPE_SPEECH, fc -> {});
                    }
                    // Always called on the main thread, with ok false and the error text when
                    // start failed.
                    started.onStarted(failed.isEmpty(), failed);
                });
            });
        }

        @SuppressWarnings("deprecation")
        private static MediaRecorder newLegacy() {
            return new MediaRecorder();
        }

        int amplitude() {
            // tryLock keeps this from waiting while the worker prepares or stops, and the previous
            // value is returned instead.
            if (!lock.tryLock()) return lastLevel;
            try {
                MediaRecorder rec = recorder;
                // getMaxAmplitude reports the peak since the previous call, so the polling rate
                // sets the window each value covers.
                if (rec != null) lastLevel = rec.getMaxAmplitude();
            } catch (RuntimeException ignored) {
                // 录音器状态不对时 getMaxAmplitude 会抛，沿用上一次的值
            } finally {
                lock.unlock();
            }
            return lastLevel;
        }

        void stop(Context context, boolean discard, Stopped stopped) {
            // Focus is released and session bumped on the calling thread at once; the recorder
            // itself is stopped later on the worker, after any start still queued.
            abandonFocus(context.getApplicationContext(), focus);
            focus = null;
            session++;
            thread.execute(() -> {
                long t0 = SystemClock.elapsedRealtime();
                File saved = null;
                long ms = 0;
                lock.lock();
                try {
                    File wrote = file;
                    // stopped_ is true only if a recorder exists, and it turns false if stop()
                    // throws.
                    boolean stopped_ = recorder != null;
                    if (recorder != null) {
                        try {
                            recorder.stop();
                        } catch (RuntimeException e) {
                            stopped_ = false;           // 没停干净，文件不能用
                            info = "stop: " + e.getMessage();
                        }
                    }
                    releaseLocked();
                    stopInfo = "停录音器 " + (SystemClock.elapsedRealtime() - t0) + " ms";
                    if (wrote != null) {
                        // The file is deleted when stop failed, the caller asked to discard, or
                        // nothing was written; otherwise its duration comes from metadata and may
                        // be 0.
                        if (!stopped_ || discard || !wrote.isFile() || wrote.length() == 0) {
                            wrote.delete();
                        } else {
                            ms = mediaDuration(wrote);
                            saved = wrote;
                        }
                    }
                    // Cleared so a later stop with no start has no file to delete or return.
                    file = null;
                } finally {
                    lock.unlock();
                }

                File result = saved;
                long length = ms;
                // Posted to the main thread; result is null with length 0 when nothing was kept.
                MAIN.post(() -> stopped.onStopped(result, length));
            });
        }

        /**
         * Expects lock to be held; release errors are ignored and the field is cleared either way.
         */
        private void releaseLocked() {
            MediaRecorder rec = recorder;
            if (rec == null) return;
            try { rec.release(); } catch (RuntimeException ignored) {}
            recorder = null;
        }
    }
}
