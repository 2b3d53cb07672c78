/*
 * Prepares images for sending in feedback, and fetches remote images and video covers for display.
 * prepareImage reads bounds and EXIF orientation, then may use decode and encode to write an
 * upright, downscaled WebP next to the source plus a smaller thumbnail, and returns the outcome as
 * Prepared. On the loading side, absolute turns server paths into full addresses and download
 * saves the bytes to a hashed file under cache/feedback/img. The bitmaps are decoded on a
 * three-thread daemon pool and handed back through a main-thread Handler. One shared LruCache
 * holds decoded bitmaps, and into and videoFrame use the view tag to drop results for views that
 * have since been rebound.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 反馈里的图片与视频：发送前压缩、摆正并生成缩略图，以及按地址下载、解码和缓存。
final class FeedbackMedia
{
	/** 缩略图与视频封面的最长边（px）。 */
	static final int THUMB_SIDE = 480;

	/** 发送前大图的最长边（px）。 */
	static final int MAX_SIDE = 2560;

	/** 超过这个字节数的图片，无论尺寸多小都要再压一回。 */
	static final long RECOMPRESS_BYTES = 600L * 1024;

	/** 长边不超过 THUMB_SIDE 且不超过这个字节数的图片不另做缩略图。 */
	static final long THUMB_MIN_BYTES = 150L * 1024;

	/** 缩略图的体积上限，超过就不用这张缩略图。 */
	static final long THUMB_MAX_BYTES = 512L * 1024;

	/** 单张图片的大小上限。 */
	static final long IMAGE_MAX = 10L * 1024 * 1024;

	/** 单个文件的大小上限。 */
	static final long FILE_MAX = 20L * 1024 * 1024;

	/** 整理好的图片：要发的文件、名字、类型、缩略图（可为 null）与尺寸。 */
	static final class Prepared
	{
		final java.io.File file;
		final String name;
		final String mime;
		/**
		 * Null when no thumbnail was made or the one made was not small enough to keep.
		 */
		final java.io.File thumb;
		/**
		 * w and h are the upright dimensions after EXIF rotation, or 0 when the image could not be
		 * read or preparation failed.
		 */
		final int w;
		final int h;
		Prepared(java.io.File file, String name, String mime, java.io.File thumb, int w, int h)
		{
			this.file = file;
			this.name = name;
			this.mime = mime;
			this.thumb = thumb;
			this.w = w;
			this.h = h;
		}
	}

	private FeedbackMedia() {}

	/** cache/feedback 下的子目录（已 mkdirs）。 */
	static File dir(Context ctx, String name)
	{
		// The result of mkdirs is ignored, so a directory that cannot be created only shows up as
		// an error when a file is written into it.
		File d = new File(new File(ctx.getCacheDir(), "feedback"), name);
		d.mkdirs();
		return d;
	}

	private static Bitmap.CompressFormat webp()
	{
		// From API 30 the WebP format is split into lossy and lossless constants; older releases
		// only have the deprecated WEBP.
		if (Build.VERSION.SDK_INT >= 30)
		{
			return Bitmap.CompressFormat.WEBP_LOSSY;
		}
		else
		{
			//noinspection deprecation
			return Bitmap.CompressFormat.WEBP;
		}
	}

	/** EXIF 里的方向换算成旋转角度；读不出来按 0 算。 */
	static int exifRotation(File image)
	{
		try
		{
			// Only the three plain rotations map to an angle; mirrored and transposed orientations
			// fall to default and give 0.
			switch (new ExifInterface(image.getAbsolutePath()).getAttributeInt(
				ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		}
		catch (IOException | RuntimeException e) { return 0; }
	}

	/** 读成一张最长边 ≤ maxSide 的位图，并旋转 degrees 度；读不成返回 null。
	  * 先按 2 的幂下采样，再精确缩放；内存不够时加大采样重试，最多三次。 */
	static Bitmap decode(File image, int maxSide, int degrees)
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// This pass reads only the size and allocates no pixels; a missing or non-image file
		// leaves non-positive bounds and returns null.
		BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
		// The sample doubles while half the long side would still be at least maxSide, so the
		// decode never drops below maxSide. Example: 4000x3000 with maxSide 480 passes at 2000,
		// 1000 and 500, giving sample 8, a 500x375 decode and then fit 0.96.
		int sample = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2;
		for (int attempt = 0; attempt < 3; attempt++)
		{
			try
			{
				BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
				decodeOpts.inSampleSize = sample;
				decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap raw = BitmapFactory.decodeFile(image.getAbsolutePath(), decodeOpts);
				if (raw == null) return null;
				// fit is capped at 1, so small images are never enlarged; the 0.999 tolerance
				// avoids rescaling over float rounding.
				float fit = Math.min(1f, (float)maxSide / Math.max(raw.getWidth(), raw.getHeight()));
				if (fit >= 0.999f && degrees == 0) return raw;
				android.graphics.Matrix m = new android.graphics.Matrix();
				if (fit < 0.999f) m.postScale(fit, fit);
				if (degrees != 0) m.postRotate(degrees);
				// Scaling and rotation happen in one filtered createBitmap; a 90 or 270 degree
				// turn swaps the output width and height.
				Bitmap out = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), m, true);
				if (out != raw) raw.recycle();  // 缩放或旋转后原图用不到了
				return out;
			}
			catch (OutOfMemoryError thin) { sample *= 2; }
		}
		// Reached only after three OutOfMemoryErrors, each of which doubled the sample.
		return null;
	}

	private static Bitmap scaled(Bitmap b, int maxSide)
	{
		// Returns the same Bitmap when no shrinking is needed, so callers compare references
		// before recycling; each side is at least 1 px.
		float fit = Math.min(1f, (float)maxSide / Math.max(b.getWidth(), b.getHeight()));
		if (fit >= 0.999f) return b;
		return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * fit)),
			Math.max(1, Math.round(b.getHeight() * fit)), true);
	}

	private static boolean encode(Bitmap b, Bitmap.CompressFormat fmt, int quality, File out)
	{
		try (OutputStream os = new FileOutputStream(out))
		{
			// Returns the result of compress; on an IO or runtime failure the partial output file
			// is deleted and false is returned.
			return b.compress(fmt, quality, os);
		}
		catch (IOException | RuntimeException e) { out.delete(); return false; }
	}

	/** 文件名换扩展名；没有名字时叫 image。 */
	static String renamed(String name, String ext)
	{
		// The regex strips only the last extension and does not cross slashes: "photo.jpg" gives
		// "photo.webp", and ".jpg" leaves an empty stem that becomes "image.webp".
		String stem = name == null ? "" : name.replaceAll("\\.[^./\\\\]*$", "");
		if (stem.isEmpty()) stem = "image";
		return stem + ext;
	}

	/** 发送前整理一张图片：过大、过重、需要摆正或格式不受支持的，压成长边 ≤ MAX_SIDE 的 webp；
	  * 必要时另做一张缩略图。gif 原样发，解不开的照发。 */
	static Prepared prepareImage(File src, String name, String mime)
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src.getAbsolutePath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return new Prepared(src, name, mime, null, 0, 0);  // 解不了：照发
		// The type the decoder detects wins over the caller's mime; the caller's value is used
		// only when the decoder reports none.
		String inMime = bounds.outMimeType == null ? (mime == null ? "" : mime) : bounds.outMimeType.toLowerCase(Locale.ROOT);
		boolean rotates = "image/jpeg".equals(inMime) || "image/heif".equals(inMime)
			|| "image/heic".equals(inMime) || "image/webp".equals(inMime);  // 只有这些格式才读 EXIF 方向
		int rotation = rotates ? exifRotation(src) : 0;
		// For 90 or 270 degrees the stored sides swap: a 4000x3000 JPEG tagged ROTATE_90 gives
		// w=3000 and h=4000.
		int w = rotation % 180 == 0 ? bounds.outWidth : bounds.outHeight;
		int h = rotation % 180 == 0 ? bounds.outHeight : bounds.outWidth;
		if ("image/gif".equals(inMime)) return new Prepared(src, name, inMime, null, w, h);  // 动图原样
		// Only formats in bakes may be sent as they are; any other format is sent through
		// re-encoding.
		boolean bakes = "image/jpeg".equals(inMime) || "image/png".equals(inMime) || "image/webp".equals(inMime);
		String outMime = inMime;
		String outName = name;
		File bigFile = src, thumbFile = null;
		Bitmap bigshot = null;
		try
		{
			// Re-encodes when the long side is over 2560 px, the file is over 600 KB, the image
			// needs rotating or the format is not in bakes.
			if (Math.max(w, h) > MAX_SIDE || src.length() > RECOMPRESS_BYTES || rotation != 0 || !bakes)
			{
				bigshot = decode(src, MAX_SIDE, rotation);
				if (bigshot != null)
				{
					File zoomed = new File(src.getParentFile(), "c-" + src.getName() + ".webp");
					// A smaller WebP replaces the source; for rotated or non-bakes input it is
					// kept even when larger, since only it has the rotation applied to its pixels
					// or an accepted format.
					if (encode(bigshot, webp(), 85, zoomed) && (zoomed.length() < src.length() || rotation != 0 || !bakes))
					{
						bigFile = zoomed;
						outName = renamed(name, ".webp");
						// Taken from the decoded bitmap, which is already rotated and capped at
						// MAX_SIDE.
						w = bigshot.getWidth();
						h = bigshot.getHeight();
						outMime = "image/webp";
					}
					else zoomed.delete();
				}
			}
			// The thumbnail is skipped only when the file is both at most 480 px on its long side
			// and at most 150 KB.
			if (Math.max(w, h) > THUMB_SIDE || bigFile.length() > THUMB_MIN_BYTES)
			{
				// Reuses the large decode when there is one; otherwise it decodes to at most 960
				// px, which scaled then brings down to 480.
				Bitmap source = bigshot != null ? bigshot : decode(src, THUMB_SIDE * 2, rotation);
				if (source != null)
				{
					Bitmap thumbShot = scaled(source, THUMB_SIDE);
					File thumbLocal = new File(src.getParentFile(), "t-" + src.getName() + ".webp");
					// 缩略图要比要发的文件小，也不能超过上限，否则不用
					if (encode(thumbShot, webp(), 75, thumbLocal) && thumbLocal.length() < bigFile.length() &&
						thumbLocal.length() <= THUMB_MAX_BYTES) thumbFile = thumbLocal;
					else thumbLocal.delete();
					// Recycles only the bitmaps made here; bigshot is left for the finally block.
					if (thumbShot != source) thumbShot.recycle();
					if (source != bigshot) source.recycle();
				}
			}
			return new Prepared(bigFile, outName, outMime, thumbFile, w, h);
		}
		catch (RuntimeException | OutOfMemoryError memory)
		{
			// Any failure, including running out of memory, falls back to the untouched source
			// with no thumbnail and no size.
			return new Prepared(src, name, mime, null, 0, 0);
		}
		finally
		{
			// Runs on every path, including the returns above; Prepared holds only files, so the
			// bitmap is no longer needed.
			if (bigshot != null) bigshot.recycle();
		}
	}

	/** 把截图存成 png，放进 stage 目录。 */
	static File saveShot(Context ctx, Bitmap shot) throws IOException
	{
		File out = new File(dir(ctx, "stage"), "screen-" + System.currentTimeMillis() + ".png");
		// encode reports failure as false, and it is turned into an IOException so the caller has
		// a single error path.
		if (!encode(shot, Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("存不下截图");
		return out;
	}

	/** 把服务器返回的相对路径补成完整地址；已经是 http(s) 地址的原样返回。 */
	static String absolute(String r)
	{
		// Null or empty input yields an empty string, not null.
		if (r == null || r.isEmpty()) return "";
		if (r.startsWith("http://") || r.startsWith("https://")) return r;
		String origin = "https://www.feedback-api.example/gt-captcha-api";
		// /api/ 开头的接在 origin 后面，其余以 / 开头的从服务器根起算
		if (r.startsWith("/api/")) return origin + r;
		int schemeEnd = origin.indexOf("://");
		int slash = schemeEnd < 0 ? -1 : origin.indexOf('/', schemeEnd + 3);
		String host = slash < 0 ? origin : origin.substring(0, slash);
		return r.startsWith("/") ? host + r : origin + "/" + r;
	}

	/** 图片地址里的截止时间 e 是否已过。 */
	static boolean expired(String url)
	{
		// A missing, empty or unparsable e counts as not expired.
		if (url == null || url.isEmpty()) return false;
		try
		{
			String e = Uri.parse(absolute(url)).getQueryParameter("e");
			if (e == null || e.isEmpty()) return false;
			// Example: e=1000000000 is below 10^11, so it is read as seconds and becomes
			// 1000000000000 ms; larger values are taken as milliseconds already.
			long t = Long.parseLong(e);
			if (t < 100000000000L) t *= 1000L;  // 秒级时间戳换成毫秒
			return t < System.currentTimeMillis();
		}
		catch (RuntimeException ignore) { return false; }
	}

	/** 按扩展名判断是不是视频文件。 */
	static boolean isVideoName(String name)
	{
		// matches needs the whole name to match, hence the leading .*; only the final extension
		// counts.
		return name != null && name.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|webm|mov|m4v|3gp|mkv)$");
	}

	/** 内存缓存里已解好的位图，没有就返回 null。 */
	static Bitmap cached(String url, int maxSide)
	{
		// The key must be built exactly as load builds it, or lookups miss.
		return url == null || url.isEmpty() ? null : MEMORY.get(maxSide + "|" + url);
	}

	/** 把图片下载到 img 缓存目录，文件名取地址的 sha256；已有就直接用，超过 maxBytes 就放弃。 */
	static File download(Context ctx, String r, long maxBytes) throws IOException
	{
		String url = absolute(r);
		// Named from the first 32 hex characters of the SHA-256 of the full address, so relative
		// and absolute forms of one image share a file.
		File cache = new File(dir(ctx, "img"), Crypto.hex(Crypto.sha256(Crypto.utf8(url))).substring(0, 32));
		// A non-empty file is reused without checking whether the content behind the address
		// changed.
		if (cache.isFile() && cache.length() > 0) return cache;
		URL at = new URL(url);
		for (int hop = 0;; hop++)  // 手工跟随重定向：最多 5 跳，只许 http/https
		{
			HttpURLConnection con = (HttpURLConnection)at.openConnection();
			try
			{
				con.setInstanceFollowRedirects(false);
				con.setConnectTimeout(10000);
				con.setReadTimeout(20000);
				int code = con.getResponseCode();
				// Any 3xx except 304 is followed by hand. Hops 0 to 4 may redirect; a sixth
				// redirect, a missing Location or a non-http(s) target fails with the status code.
				if (code >= 300 && code < 400 && code != 304)
				{
					String loc = con.getHeaderField("Location");
					if (loc == null || loc.isEmpty() || hop >= 5) throw new IOException("HTTP " + code);
					// Location may be relative, so it is resolved against the current URL.
					URL next = new URL(at, loc);
					if (!"http".equals(next.getProtocol()) && !"https".equals(next.getProtocol()))
						throw new IOException("HTTP " + code);
					at = next;
					continue;
				}
				if (code != 200) throw new IOException("HTTP " + code);
				// Writing to a .part file and then renaming keeps a partial download from passing
				// the cache check above.
				File part = new File(cache.getPath() + ".part");
				try (InputStream in = con.getInputStream(); OutputStream os = new FileOutputStream(part))
				{
					byte[] buf = new byte[32768];
					int n;
					long seen = 0;
					while ((n = in.read(buf)) > 0)
					{
						seen += n;
						// The limit is counted on the bytes actually read, before each write,
						// rather than taken from any header.
						if (seen > maxBytes) throw new IOException("太大");
						os.write(buf, 0, n);
					}
				}
				if (!part.renameTo(cache)) throw new IOException("存不下");
				return cache;
			}
			finally { con.disconnect(); }
		}
	}

	/** 图片拉好后的回调。 */
	interface Loaded { void onLoaded(Bitmap bitmap); }

	/**
	 * Callbacks are posted here so Loaded and view updates run on the UI thread.
	 */
	private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());

	private static final int LOADERS_N = 3;
	/**
	 * Daemon threads do not keep the process alive; at most three downloads or decodes run at
	 * once.
	 */
	private static final java.util.concurrent.ExecutorService LOADERS = java.util.concurrent.Executors.newFixedThreadPool(
		LOADERS_N, r -> { Thread t = new Thread(r, "gtwall-feedback-img"); t.setDaemon(true); return t; });

	/** 解好的位图的内存缓存，key 为「最长边|地址」或「frame|地址」；
	  * 至多占最大内存的八分之一，且不超过 48MB。 */
	private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
		(int)Math.min(48L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8))
	{
		// Entries are measured in bitmap bytes to match the constructor's budget: with a 256 MB
		// heap the cap is 32 MB, and from 384 MB up it stays at 48 MB.
		@Override protected int sizeOf(String key, Bitmap v) { return v.getByteCount(); }
	};

	/** 按地址拉图并解成最长边 ≤ maxSide 的位图；内存里有就直接回调，否则在后台下载解码，
	  * 成功后在主线程回调。 */
	static void load(Context ctx, String r, int maxSide, Loaded on)
	{
		// Empty addresses are dropped without any callback.
		if (r == null || r.isEmpty()) return;
		String key = maxSide + "|" + r;
		Bitmap cachedHit = MEMORY.get(key);
		// A memory hit calls back synchronously on the caller's thread, unlike the posted callback
		// below.
		if (cachedHit != null) { on.onLoaded(cachedHit); return; }
		// Only the application context is captured, so the background task does not hold on to an
		// Activity.
		Context appCtx = ctx.getApplicationContext();
		LOADERS.execute(() ->
		{
			Bitmap hit;
			try
			{
				// Loads use a fixed 25 MB limit, separate from IMAGE_MAX and FILE_MAX.
				File cache = download(appCtx, r, 25L * 1024 * 1024);
				// The downloaded file's own EXIF turns the bitmap upright.
				hit = decode(cache, maxSide, exifRotation(cache));
			}
			catch (IOException | RuntimeException fail)
			{
				Log.info("[反馈] 图片没拉下来：" + fail.getMessage());
				hit = null;
			}
			if (hit != null) MEMORY.put(key, hit);
			Bitmap finalHit = hit;
			// When loading fails nothing is called back, so callers see no difference between a
			// failed load and one still in progress.
			MAIN.post(() -> { if (finalHit != null) on.onLoaded(finalHit); });
		});
	}

	/** 把图片放进 ImageView：tag 记住要的地址，晚回来的图要对得上才放进去。 */
	static void into(ImageView view, String r, int maxSide)
	{
		// The tag is set before any load starts so that a late callback can compare against it.
		view.setTag(r);
		Bitmap quick = cached(r, maxSide);
		if (quick != null) { view.setImageBitmap(quick); return; }
		// Clears the previous image so a reused view does not show an old address while it waits.
		view.setImageDrawable(null);
		load(view.getContext(), r, maxSide, got ->
		{
			if (r.equals(view.getTag())) view.setImageBitmap(got);  // view 已换成别的地址就不放
		});
	}

	/** 取视频第一帧做封面，缩到 THUMB_SIDE，缓存到 img 目录与内存，再放进 view。 */
	static void videoFrame(Context ctx, String r, ImageView view)
	{
		// The frame| prefix keeps covers apart from the size-keyed image entries in the shared
		// cache.
		String key = "frame|" + r;
		view.setTag(r);
		Bitmap quick = MEMORY.get(key);
		if (quick != null) { view.setImageBitmap(quick); return; }
		view.setImageDrawable(null);
		Context appCtx = ctx.getApplicationContext();
		LOADERS.execute(() ->
		{
			// 封面文件名取地址的 sha256，前面加 f
			File cache = new File(dir(appCtx, "img"), "f" +
				Crypto.hex(Crypto.sha256(Crypto.utf8(absolute(r)))).substring(0, 31));
			// decodeFile gives null for an unreadable saved cover, which falls through to grabbing
			// a new frame.
			Bitmap frame = cache.isFile() ? BitmapFactory.decodeFile(cache.getAbsolutePath()) : null;
			if (frame == null)
			{
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				try
				{
					// The retriever reads the remote address directly with no extra headers; the
					// video is not downloaded to disk.
					mmr.setDataSource(absolute(r), new HashMap<String, String>());
					// OPTION_CLOSEST_SYNC takes the sync frame nearest to time 0 rather than an
					// exact frame.
					Bitmap first = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					if (first != null)
					{
						frame = scaled(first, THUMB_SIDE);
						if (frame != first) first.recycle();
						// The encode result is ignored; if saving fails, the frame is still shown
						// and kept in memory, and it is grabbed again on the next miss.
						encode(frame, webp(), 70, cache);
					}
				}
				catch (RuntimeException failGrab) { /* 没有封面 */ }
				finally { try { mmr.release(); } catch (RuntimeException | IOException ignore) {} }
			}
			Bitmap finalFrame = frame;
			// Cached even when the view has moved on, so a later request for the same address hits
			// memory.
			if (finalFrame != null) MEMORY.put(key, finalFrame);
			MAIN.post(() ->
			{
				// Checked on the main thread, so a view rebound to another address keeps its new
				// image.
				if (finalFrame != null && r.equals(view.getTag())) view.setImageBitmap(finalFrame);
			});
		});
	}
}
