/*
 * Reads the first video track's format, checks whether the phone can decode it, and re-encodes a
 * video into an H.264 MP4 when needed. probe/fill only read metadata, and canDecode and
 * desktopPlayable answer yes/no questions about a MIME type. run creates a Job that works as a
 * pipeline: the extractor feeds the decoder, each decoded YUV frame is scaled into the encoder's
 * input image, and drain moves encoder output into a MediaMuxer. The audio samples are then copied
 * without re-encoding. The Job's shared `encoded` BufferInfo carries the end-of-stream flag that
 * stops the main loop, and run always releases the Job and deletes the output unless the
 * conversion finished.
 */
package com.selraren.gtwall;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/** 反馈发视频用：读视频轨信息、看手机能不能解、必要时转成电脑端放得了的 H.264 MP4。 */
final class FeedbackTranscode {
    private FeedbackTranscode() {
    }

    /** 转换进度（0-100）；返回 false 就取消。 */
    interface Progress {
        /**
         * During encoding, each value from 0 to 99 is reported only when it differs from the last
         * one sent. After a successful finish, 100 is sent once and its return value is ignored.
         */
        boolean percent(int percent);
    }

    /** 第一条视频轨的信息；没有视频轨时 videoMime 为空。 */
    static final class Info {
        /**
         * Starts as "" so that a file with no video track, or one that failed to open, reads as
         * empty. The numeric fields then stay 0.
         */
        String videoMime = "";
        int width;
        int height;
        long durationUs;

        JSONObject json() throws JSONException {
            // Keys are mime, w, h and durationUs. A file without a video track serialises as mime
            // "" with zeros.
            return new JSONObject().put("mime", videoMime).put("w", width).put("h", height)
                    .put("durationUs", durationUs);
        }
    }

    /**
     * Job fills this in. `file` is set only at the very end of a successful run. `ms` is wall time
     * measured from Job creation, `frames` counts only the video samples actually written to the
     * muxer, and `bitrate` is the target in bits per second handed to the encoder.
     */
    static final class Result {
        File file;
        int width;
        int height;
        long frames;
        long ms;
        String encoder = "";
        int bitrate;
    }

    /** 读不出来就返回空的 Info（videoMime 为空），由调用方按原文件处理。 */
    static Info probe(File file) {
        // Any IOException or RuntimeException thrown while opening or reading is swallowed. The
        // extractor is released in finally either way.
        Info info = new Info();
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(file.getPath());
            fill(ex, info);
        } catch (IOException | RuntimeException ignored) {
        } finally {
            ex.release();
        }
        return info;
    }

    static void fill(MediaExtractor ex, Info info) {
        // Only the first track whose MIME starts with "video/" is used. When the format lacks a
        // duration key, durationUs stays 0.
        int track = track(ex, "video/");
        if (track < 0) return;
        MediaFormat format = ex.getTrackFormat(track);
        info.videoMime = format.getString(MediaFormat.KEY_MIME);
        info.width = format.getInteger(MediaFormat.KEY_WIDTH);
        info.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        if (format.containsKey(MediaFormat.KEY_DURATION)) info.durationUs = format.getLong(MediaFormat.KEY_DURATION);
    }

    /** 电脑端能直接放的编码。 */
    static boolean desktopPlayable(String mime) {
        // HEVC, AV1 and the other codecs return false here, so callers treat them as needing
        // conversion.
        return MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime) || MediaFormat.MIMETYPE_VIDEO_VP8.equals(mime)
                || MediaFormat.MIMETYPE_VIDEO_VP9.equals(mime);
    }

    static String codecName(String mime) {
        // Null is mapped to "" so the switch cannot throw and yields the unknown-codec label.
        // Unrecognised MIME strings are returned unchanged.
        switch (mime == null ? "" : mime) {
            case MediaFormat.MIMETYPE_VIDEO_AVC: return "H.264";
            case MediaFormat.MIMETYPE_VIDEO_HEVC: return "H.265/HEVC";
            case MediaFormat.MIMETYPE_VIDEO_VP8: return "VP8";
            case MediaFormat.MIMETYPE_VIDEO_VP9: return "VP9";
            case MediaFormat.MIMETYPE_VIDEO_AV1: return "AV1";
            case MediaFormat.MIMETYPE_VIDEO_MPEG4: return "MPEG-4";
            case MediaFormat.MIMETYPE_VIDEO_H263: return "H.263";
            case MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION: return "杜比视界";
            case "": return "未知编码";
            default: return mime;
        }
    }

    /** 手机上有没有解得了这个编码和尺寸的解码器。 */
    static boolean canDecode(String mime, int w, int h) {
        // Only decoders are checked, and the type is matched ignoring case. A match is accepted
        // outright when the codec reports no video capabilities or when w or h is 0 or less.
        // Otherwise the match must support exactly w×h, and the loop keeps trying other decoders
        // if it does not.
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (codec.isEncoder()) continue;
            for (String type : codec.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                MediaCodecInfo.VideoCapabilities video = codec.getCapabilitiesForType(type).getVideoCapabilities();
                if (video == null || w <= 0 || h <= 0 || video.isSizeSupported(w, h)) return true;
            }
        }
        return false;
    }

    /**
     * 把 in 的画面重新编成 H.264（长边不超过 1280），声音原样搬过去，码率按 maxBytes 和时长算。
     * 取消时抛 IOException("cancelled")；手机没有编码器、超时、转完还超过 maxBytes 都抛 IOException。
     */
    static Result run(File in, File out, long maxBytes, long timeoutMs, Progress progress) throws IOException {
        // The deadline is made absolute here (now + timeoutMs), and Job.run then compares it
        // against the clock.
        Job job = new Job();
        try {
            Result result = job.run(in, out, maxBytes, System.currentTimeMillis() + timeoutMs, progress);
            result.ms = System.currentTimeMillis() - job.started;
            return result;
        } catch (IllegalStateException | IllegalArgumentException e) {
            // MediaCodec and MediaMuxer report bad state or arguments as unchecked exceptions.
            // Wrapping them means callers handle one exception type.
            throw new IOException("转换出错：" + e.getMessage(), e);
        } finally {
            job.release();
            // Runs after release so the muxer has closed the file. Failure, cancellation, timeout
            // and the oversize check all leave `result.file` null, so the partial output is
            // removed.
            if (job.result.file == null) out.delete();
        }
    }

    /**
     * Owns the extractor, both codecs and the muxer for one conversion. release() frees whichever
     * of them were created, so a failure partway through still cleans up.
     */
    private static final class Job {
        final long started = System.currentTimeMillis();
        final Result result = new Result();
        final MediaExtractor ex = new MediaExtractor();
        /**
         * Shared between the main loop and drain(). drain() sets its END_OF_STREAM flag, and the
         * main while condition reads that flag to stop.
         */
        final MediaCodec.BufferInfo encoded = new MediaCodec.BufferInfo();
        MediaCodec decoder;
        MediaCodec encoder;
        MediaMuxer muxer;
        MediaFormat audioFormat;
        /**
         * Both stay -1 until drain() adds the tracks. muxAudio also stays -1 when there is no
         * audio track or when the muxer rejects the audio format, and copyAudio is skipped in that
         * case.
         */
        int muxVideo = -1;
        int muxAudio = -1;
        /**
         * True only between muxer.start() and muxer.stop(). release() relies on it to avoid
         * stopping a muxer that never started or was already stopped.
         */
        boolean muxing;
        long deadline;

        Result run(File in, File out, long maxBytes, long deadline, Progress progress) throws IOException {
            this.deadline = deadline;
            ex.setDataSource(in.getPath());
            int videoTrack = track(ex, "video/");
            if (videoTrack < 0) throw new IOException("读不出画面");
            int audioTrack = track(ex, "audio/");
            MediaFormat inFormat = ex.getTrackFormat(videoTrack);
            audioFormat = audioTrack < 0 ? null : ex.getTrackFormat(audioTrack);
            int srcW = inFormat.getInteger(MediaFormat.KEY_WIDTH);
            int srcH = inFormat.getInteger(MediaFormat.KEY_HEIGHT);
            long durationUs = inFormat.containsKey(MediaFormat.KEY_DURATION)
                    ? inFormat.getLong(MediaFormat.KEY_DURATION) : 0L;
            // The long side is capped at 1280 and the video is never upscaled. Math.max(1, …)
            // avoids dividing by zero for a zero-size format. Example: 1920×1080 gives scale
            // 1280/1920 ≈ 0.667, so the output is 1280×720.
            float scale = Math.min(1f, 1280f / Math.max(1, Math.max(srcW, srcH)));
            // `& ~1` rounds down to an even size for 4:2:0 chroma, and the floor is 2. Example:
            // 1000×1001 keeps scale 1, so the output is 1000×1000.
            result.width = Math.max(2, Math.round(srcW * scale) & ~1);
            result.height = Math.max(2, Math.round(srcH * scale) & ~1);
            // 码率：留一成余量、扣掉声音后摊到每秒，再按画面大小封顶。
            long seconds = Math.max(1L, durationUs / 1_000_000L);
            long audioBits = audioFormat == null ? 0L : audioFormat.containsKey(MediaFormat.KEY_BIT_RATE)
                    ? audioFormat.getInteger(MediaFormat.KEY_BIT_RATE) : 192_000L;
            // Example: maxBytes 10,000,000, 60 s, audio 128,000: 80,000,000 × 9/10 = 72,000,000,
            // divided by 60 gives 1,200,000, minus 128,000 gives 1,072,000 b/s. When the audio
            // format has no bit-rate key, 192,000 is assumed. A short limit or long clip can make
            // this negative.
            long budget = maxBytes * 8L * 9L / 10L / seconds - audioBits;
            // The result is clamped between a 200,000 b/s floor and a cap of 4 bits per output
            // pixel. Example: 1280×720×4 = 3,686,400, so the 1,072,000 budget above stands.
            result.bitrate = (int) Math.max(200_000L, Math.min(budget, (long) result.width * result.height * 4L));
            // Defaults to 30 when the source has no frame-rate key, and a stored 0 becomes 1.
            int fps = inFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? Math.max(1, inFormat.getInteger(MediaFormat.KEY_FRAME_RATE)) : 30;

            MediaFormat outFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    result.width, result.height);
            // The flexible YUV 4:2:0 format lets getInputImage/getOutputImage expose planes that
            // copy() can address, whatever the codec's native layout is.
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, result.bitrate);
            outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            MediaCodecList codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            // Both codecs are looked up before anything is created, so a missing codec fails
            // without allocating resources.
            String encoderName = codecs.findEncoderForFormat(outFormat);
            if (encoderName == null) throw new IOException("手机上没有 H.264 编码器");
            String decoderName = codecs.findDecoderForFormat(inFormat);
            if (decoderName == null) {
                throw new IOException("手机解不了 " + codecName(inFormat.getString(MediaFormat.KEY_MIME)));
            }
            result.encoder = encoderName;
            encoder = MediaCodec.createByCodecName(encoderName);
            encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            // Set on the input format only after findDecoderForFormat has already matched it,
            // asking the decoder for flexible YUV output.
            inFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder = MediaCodec.createByCodecName(decoderName);
            // Neither codec is given a Surface, so frames travel through Image buffers.
            decoder.configure(inFormat, null, null, 0);
            decoder.start();
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Rotation is passed to the muxer as a hint only. The pixels themselves are not
            // rotated.
            if (inFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(inFormat.getInteger(MediaFormat.KEY_ROTATION));
            }

            // Only the video track is selected on this extractor. Audio is read later through a
            // separate extractor.
            ex.selectTrack(videoTrack);
            MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decodeDone = false;
            int shown = -1;
            // Each pass feeds at most one input sample and takes at most one decoded frame, then
            // drains the encoder. Every wait uses a 10 ms timeout, so checkTime() runs regularly.
            while ((encoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                checkTime();
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(10_000L);
                    if (index >= 0) {
                        int size = ex.readSampleData(decoder.getInputBuffer(index), 0);
                        // A negative sample size means the extractor is exhausted, so an empty
                        // END_OF_STREAM buffer is queued and no more input is sent.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                // Once the decoder has emitted end of stream, it is no longer polled. The
                // remaining passes only drain the encoder until its own end of stream arrives.
                int index = decodeDone ? -1 : decoder.dequeueOutputBuffer(decoded, 10_000L);
                if (index >= 0) {
                    boolean last = (decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // Empty decoder buffers without the EOS flag are released without sending
                    // anything to the encoder.
                    if (decoded.size > 0 || last) {
                        // 编码器没空位时先把它的输出取走。
                        int slot;
                        // Blocks until the encoder frees an input slot. Draining inside the wait
                        // frees that slot, and checkTime() stops the wait once the deadline
                        // passes.
                        while ((slot = encoder.dequeueInputBuffer(10_000L)) < 0) {
                            checkTime();
                            drain();
                        }
                        int size = 0;
                        if (decoded.size > 0) {
                            Image src = decoder.getOutputImage(index);
                            Image dst = encoder.getInputImage(slot);
                            if (src == null || dst == null) throw new IOException("编解码器不给 YUV 画面");
                            copy(src, dst);
                            // This is the byte count of a 4:2:0 frame: width × height luma plus
                            // half that again for chroma. Example: 1280×720 gives 1,382,400.
                            size = result.width * result.height * 3 / 2;
                            // The timestamp is turned into a percentage of the duration and capped
                            // at 99, so 100 is reserved for success. Example: 45 s of 60 s gives
                            // 75. An unknown duration always reports 0.
                            int percent = durationUs <= 0L ? 0
                                    : (int) Math.min(99L, decoded.presentationTimeUs * 100L / durationUs);
                            if (percent != shown) {
                                shown = percent;
                                if (!progress.percent(percent)) throw new IOException("cancelled");
                            }
                        }
                        // The decoder's final buffer is passed on as an empty EOS input, carrying
                        // over its timestamp.
                        encoder.queueInputBuffer(slot, 0, size, decoded.presentationTimeUs,
                                last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                    decoder.releaseOutputBuffer(index, false);
                    decodeDone = last;
                }
                drain();
            }
            // muxing is still false here only if the encoder never reported an output format,
            // which means nothing was written.
            if (!muxing) throw new IOException("编码器没出画面");
            // Audio is written only after all video samples, once the muxer has both tracks.
            if (muxAudio >= 0) copyAudio(in, audioTrack);
            muxer.stop();
            muxing = false;
            // The size is checked after stop(), when the file is complete. `>> 20` reports whole
            // MiB, for example 26,000,000 bytes shows as 24.
            if (out.length() > maxBytes) {
                throw new IOException("转完还有 " + (out.length() >> 20) + " MB，超过 " + (maxBytes >> 20) + " MB");
            }
            progress.percent(100);
            result.file = out;
            return result;
        }

        private void checkTime() throws IOException {
            // Compares against the absolute deadline that run stored. Every long wait in the loops
            // calls this.
            if (System.currentTimeMillis() > deadline) throw new IOException("转换超时");
        }

        /** 取走编码器已有的输出写进文件；第一次拿到输出格式时加轨并开始写。 */
        private void drain() {
            while (true) {
                // A zero timeout means this never blocks. It loops until the encoder has no more
                // output ready or its EOS buffer has been handled.
                int index = encoder.dequeueOutputBuffer(encoded, 0L);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The video track is added first, then audio, and only then start(), because
                    // MediaMuxer needs all tracks added before it starts.
                    muxVideo = muxer.addTrack(encoder.getOutputFormat());
                    if (audioFormat != null) {
                        try {
                            muxAudio = muxer.addTrack(audioFormat);
                        } catch (RuntimeException unsupported) {
                            // MP4 装不下这种声音就只要画面。
                            muxAudio = -1;
                        }
                    }
                    muxer.start();
                    muxing = true;
                } else if (index >= 0) {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    // Codec-config buffers and empty buffers are skipped because the track format
                    // from INFO_OUTPUT_FORMAT_CHANGED already carries the codec setup. Output that
                    // arrives before the muxer has started is dropped. Each written sample counts
                    // as one frame.
                    if ((encoded.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && encoded.size > 0 && muxing) {
                        muxer.writeSampleData(muxVideo, data, encoded);
                        result.frames++;
                    }
                    encoder.releaseOutputBuffer(index, false);
                    // Returns on end of stream so the main loop's condition sees the flag right
                    // away.
                    if ((encoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return;
                }
            }
        }

        /**
         * A fresh extractor is used so the main one's position is untouched. The track index is
         * reused because the file is the same.
         */
        private void copyAudio(File in, int audioTrack) throws IOException {
            MediaExtractor audio = new MediaExtractor();
            try {
                audio.setDataSource(in.getPath());
                audio.selectTrack(audioTrack);
                // The buffer is sized by the track's maximum input size when one is given,
                // otherwise 1 MiB.
                ByteBuffer buffer = ByteBuffer.allocate(audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        ? audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int size;
                while ((size = audio.readSampleData(buffer, 0)) >= 0) {
                    checkTime();
                    boolean sync = (audio.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                    // Each sample starts at offset 0. The extractor's sync flag becomes the
                    // muxer's key-frame flag.
                    info.set(0, size, audio.getSampleTime(), sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(muxAudio, buffer, info);
                    audio.advance();
                }
            } finally {
                audio.release();
            }
        }

        void release() {
            // Safe to call after any failure point: each resource is released only if it was
            // created. A running muxer is stopped first, and a stop error is ignored so release
            // still runs.
            ex.release();
            if (decoder != null) decoder.release();
            if (encoder != null) encoder.release();
            if (muxer != null) {
                try {
                    if (muxing) muxer.stop();
                } catch (RuntimeException ignored) {
                }
                muxer.release();
            }
        }
    }

    /** 按 YUV420 三个平面最近邻缩放拷贝，源画面取裁剪区。 */
    private static void copy(Image src, Image dst) {
        // For each plane this samples the source crop rectangle by nearest neighbour into the full
        // destination size. Absolute get/put leaves the buffer positions untouched.
        Rect crop = src.getCropRect();
        Image.Plane[] from = src.getPlanes();
        Image.Plane[] to = dst.getPlanes();
        for (int p = 0; p < 3; p++) {
            // Planes 1 and 2 are the half-resolution chroma planes of 4:2:0, so every crop and
            // destination coordinate is halved for them.
            int shift = p == 0 ? 0 : 1;
            int sx0 = crop.left >> shift;
            int sy0 = crop.top >> shift;
            int sw = crop.width() >> shift;
            int sh = crop.height() >> shift;
            int dw = dst.getWidth() >> shift;
            int dh = dst.getHeight() >> shift;
            ByteBuffer in = from[p].getBuffer();
            ByteBuffer out = to[p].getBuffer();
            int inRow = from[p].getRowStride();
            int inPixel = from[p].getPixelStride();
            int outRow = to[p].getRowStride();
            int outPixel = to[p].getPixelStride();
            for (int y = 0; y < dh; y++) {
                // Example for luma with a 1080-row crop scaled to 720 rows: destination row 1
                // reads source row 1×1080/720 = 1, and row 2 reads row 3.
                int sy = sy0 + y * sh / dh;
                for (int x = 0; x < dw; x++) {
                    int sx = sx0 + x * sw / dw;
                    // The row and pixel strides of each plane turn (x, y) into a byte offset,
                    // which covers both packed and interleaved chroma layouts.
                    out.put(y * outRow + x * outPixel, in.get(sy * inRow + sx * inPixel));
                }
            }
        }
    }

    private static int track(MediaExtractor ex, String prefix) {
        // Returns the index of the first track whose MIME starts with the prefix, or -1 if none
        // does.
        for (int i = 0; i < ex.getTrackCount(); i++) {
            String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) return i;
        }
        return -1;
    }
}
