package com.selraren.gtwall;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫码登录用的相机：后置相机预览画在 TextureView 上，逐帧交给 zxing 找二维码。
 * 找到的文字在主线程交给 {@link Listener#onCode}；它返回 true（收下了）就停下，
 * 调用方登录失败后再 {@link #start()}。
 */
@SuppressWarnings("deprecation")
final class Scanner implements TextureView.SurfaceTextureListener {

    interface Listener {
        /** 扫到一段文字；返回 true 表示收下，扫码随即停止。 */
        boolean onCode(String text);

        void onCameraError(String message);
    }

    /** 解码在一条后台线程上排队，一次一帧。 */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "gtwall-qr");
        t.setDaemon(true);
        return t;
    });

    private final Context context;
    private final TextureView preview;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private Camera camera;
    private boolean running;
    /** stop() 时加一，之前排队的帧的结果就作废。 */
    private int generation;

    Scanner(Context context, TextureView preview, Listener listener) {
        this.context = context;
        this.preview = preview;
        this.listener = listener;
        preview.setSurfaceTextureListener(this);
    }

    void start() {
        if (running) return;
        if (Camera.getNumberOfCameras() == 0) {
            listener.onCameraError("这台手机没有可用的相机");
            return;
        }
        running = true;
        // 预览面还没准备好时，等 onSurfaceTextureAvailable 再开相机。
        if (preview.isAvailable()) open(preview.getSurfaceTexture());
    }

    void stop() {
        running = false;
        generation++;
        release();
    }

    private void open(SurfaceTexture surface) {
        if (!running || camera != null) return;
        try {
            int id = backCamera();
            camera = Camera.open(id);
            Camera.Parameters p = camera.getParameters();
            Camera.Size size = previewSize(p.getSupportedPreviewSizes());
            if (size != null) p.setPreviewSize(size.width, size.height);
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(p);
            camera.setDisplayOrientation(displayOrientation(id));
            camera.setPreviewTexture(surface);
            camera.startPreview();
            nextFrame();
        } catch (Exception e) {
            release();
            running = false;
            listener.onCameraError("相机打不开，可能被别的应用占用了");
        }
    }

    private void release() {
        if (camera == null) return;
        Camera c = camera;
        camera = null;
        try {
            c.setOneShotPreviewCallback(null);
            c.stopPreview();
        } catch (RuntimeException ignored) {
        }
        c.release();
    }

    /** 要下一帧：一帧解完才要下一帧，慢手机也不会积压。 */
    private void nextFrame() {
        if (camera == null) return;
        camera.setOneShotPreviewCallback((data, cam) -> {
            if (cam != camera) return;
            Camera.Size s = cam.getParameters().getPreviewSize();
            frame(data, s.width, s.height);
        });
    }

    /**
     * 一帧画面（NV21 等亮度平面在前的格式，或只有亮度）交给 zxing；结果在主线程交给 listener，
     * 没收下就接着扫。
     */
    void frame(byte[] yuv, int width, int height) {
        final int gen = generation;
        DECODER.execute(() -> {
            String text = decode(yuv, width, height);
            main.post(() -> {
                if (gen != generation) return;
                if (text != null && listener.onCode(text)) {
                    stop();
                    return;
                }
                nextFrame();
            });
        });
    }

    static String decode(byte[] yuv, int width, int height) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private static int backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i;
        }
        return 0;
    }

    /** 不超过 1280 宽的最大预览尺寸，够扫码又不拖慢解码。 */
    private static Camera.Size previewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes == null) return null;
        for (Camera.Size s : sizes) {
            if (s.width > 1280) continue;
            if (best == null || s.width * s.height > best.width * best.height) best = s;
        }
        return best;
    }

    private int displayOrientation(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        open(surface);
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
}
