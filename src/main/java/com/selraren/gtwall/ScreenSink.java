package com.selraren.gtwall;

/** 画面接收方：{@link ViewSession} 把视频、绘制批次、光标交给它（{@link ScreenView} 实现）。 */
interface ScreenSink {
    void onVideo(ViewSession value, int flags, int codec, int seq, int sentMs,
            long sessionId, byte[] data, int offset, int length);

    void onFreshFps(int fps);

    void onReset();

    void onDraw(ViewSession value, byte[] data, int offset, int length);

    void onDraw2(ViewSession value, byte[] data, int offset, int length);

    void onTile(ViewSession value, byte[] data, int offset, int length);

    void onCursor(int x, int y, int state, long shape);

    void onCursorShape(long shape, int width, int height, int hotX, int hotY, byte[] pixels,
                       int offset, int hi);
}
