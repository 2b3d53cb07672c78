/*
 * Profile screen where the user edits a nickname and picks an avatar image, both saved through the
 * shared Feedback object. build creates the views and fills them once. onShow subscribes to
 * Feedback changes and asks it to refresh, and onHide unsubscribes; every change and every save
 * result runs refresh to redraw. The busy flag locks the controls during a save or upload, and
 * dirty stops incoming profile data from overwriting a nickname the user is still typing.
 */
package com.selraren.gtwall;

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ProfilePage extends Page implements Feedback.Listener
{
    /**
     * Request code that onActivityResult checks to recognise the result of this page's image
     * picker.
     */
    private static final int PICK_AVATAR = 0x1078;
    private final Feedback feedback;
    private ProfileAvatar avatar;
    private EditText nickname;
    private TextView save, upload, status;
    /**
     * setting is true only while refresh writes the field itself, so the text watcher does not
     * count that write as a user edit and set dirty.
     */
    private boolean busy, dirty, setting;

    ProfilePage(MainActivity a)
    {
        super(a);
        feedback = Feedback.get(a);
    }

    @Override
    View build()
    {
        LinearLayout root = Ui.column(activity);
        root.addView(Ui.topBar(activity, "\u4e2a\u4eba\u8d44\u6599", v -> activity.goBack()), Ui.lp(-1, -2));
        LinearLayout card = Ui.column(activity);
        card.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 20), Ui.dp(activity, 24), Ui.dp(activity, 24));
        root.addView(card, Ui.lp(-1, -2));
        avatar = new ProfileAvatar(activity);
        card.addView(avatar, Ui.lp(Ui.dp(activity, 80), Ui.dp(activity, 80)));
        upload = Ui.text(activity, "上传头像", 15, Ui.AC);
        upload.setPadding(0, Ui.dp(activity, 14), 0, Ui.dp(activity, 18));
        upload.setOnClickListener(v ->
        {
            // Taps are ignored while a save or upload runs. If no app can handle the open-document
            // intent, startActivityForResult throws, and the error goes to the status line instead
            // of ending the activity.
            if (busy) return;
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
            try { activity.startActivityForResult(i, PICK_AVATAR); }
            catch (RuntimeException e) { status.setText("无法打开图片选择器"); }
        });
        card.addView(upload, Ui.lp(-1, -2));
        card.addView(Ui.text(activity, "昵称", 13, Ui.TX2), Ui.lp(-1, -2));
        nickname = new EditText(activity);
        nickname.setSingleLine(true);
        nickname.setTextColor(Ui.TX);
        nickname.setTextSize(17);
        nickname.setContentDescription("昵称输入框");
        nickname.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
        card.addView(nickname, Ui.lp(-1, -2));
        nickname.addTextChangedListener(new TextWatcher()
        {   public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { if (!setting) dirty = true; }
            public void afterTextChanged(Editable s) {} });
        save = Ui.text(activity, "保存昵称", 16, Ui.AC);
        save.setPadding(0, Ui.dp(activity, 20), 0, Ui.dp(activity, 20));
        save.setOnClickListener(v ->
        {
            if (busy) return;
            setBusy(true, "正在保存…");
            feedback.saveNickname(nickname.getText().toString(), e ->
            {
                // On success the draft is no longer dirty, so refresh may load the saved name back
                // into the field; on failure the callback's message is shown and the typed text
                // stays.
                setBusy(false, e == null ? "已保存" : e);
                if (e == null) { dirty = false; refresh(); }
            });
        });
        card.addView(save, Ui.lp(-1, -2));
        status = Ui.text(activity, "", 13, Ui.TX3);
        card.addView(status, Ui.lp(-1, -2));
        refresh();
        return root;
    }

    private void setBusy(boolean value, String text)
    {
        busy = value;
        save.setEnabled(!value);
        upload.setEnabled(!value);
        nickname.setEnabled(!value);
        status.setText(text);
    }

    private void refresh()
    {
        // The views exist only after build has run; before that refresh has nothing to fill.
        if (nickname == null) return;
        if (!dirty)
        {
            setting = true;
            // Uses the wall's nickname when the profile has no nickname key.
            nickname.setText(feedback.profile().optString("nickname", wall.nickname()));
            setting = false;
        }
        // The avatar updates even while the nickname is dirty, since only the text field holds an
        // unsaved draft.
        avatar.update(feedback.profile(), wall.nickname());
    }

    @Override
    void onShow()
    {
        feedback.addListener(this);
        feedback.refreshSoon();
        refresh();
    }

    @Override
    void onHide() { feedback.removeListener(this); }

    @Override
    public void onFeedbackChanged() { refresh(); }

    @Override
    void onActivityResult(int request, int result, Intent data)
    {
        // Only a successful result for this page's own request that carries a URI starts an
        // upload; cancelled or unrelated results are dropped.
        if (request != PICK_AVATAR || result != android.app.Activity.RESULT_OK
            || data == null || data.getData() == null) return;
        setBusy(true, "正在上传头像…");
        feedback.saveAvatar(data.getData(), error ->
        {
            setBusy(false, error == null ? "头像已更新" : error);
            // Refreshes on success and on failure, so the avatar matches whatever profile Feedback
            // now holds.
            refresh();
        });
    }
}
