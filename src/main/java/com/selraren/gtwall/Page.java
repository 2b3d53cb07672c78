package com.selraren.gtwall;

import android.content.Intent;
import android.view.View;

/**
 * 一页界面。MainActivity 把所有页面放在同一个窗口里切换：{@link #view()} 第一次用到时才
 * {@link #build()}，显示时调 onShow，换走时调 onHide，其余回调由 MainActivity 转来。
 * 子类按需覆盖下面这些包内可见的方法。
 */
abstract class Page {
    final MainActivity activity;
    final Wall wall;
    /** 建好的视图；置 null 让下次显示时重建。 */
    View view;

    Page(MainActivity activity) {
        this.activity = activity;
        this.wall = activity.wall();
    }

    abstract View build();

    View view() {
        if (view == null) view = build();
        return view;
    }

    void onShow() {}

    void onHide() {}

    void onPause() {}

    void onResume() {}

    /** 返回 true 表示这一页自己处理了返回键。 */
    boolean onBack() { return false; }

    void onWallChanged() {}

    void onConfigChanged() {}

    void onPermission(int requestCode, boolean granted) {}

    void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /** 底部导航上的页（显示导航栏、留出它的高度）。 */
    boolean tab() { return false; }

    /** 不跟随浅色主题、总用深色的页。 */
    boolean darkOnly() { return false; }
}
