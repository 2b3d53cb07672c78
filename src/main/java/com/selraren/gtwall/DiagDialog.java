/*
 * Builds a half-screen sheet that takes a problem description, shows a preview of collected
 * diagnostic info and log files, and submits them through DiagFeed. show() builds the views, marks
 * this instance as current and starts diag.collect. The collect callback stores the full info for
 * submission, the shown copy for display and the log list, then repaints groups, files and the
 * submit button. submit() needs a non-empty trimmed description and collected info, then reports
 * progress through setStage from diag.submit's callback until "完成" or "失败". The busy and done
 * flags block resubmission, and the debug methods read and drive the same state.
 */
package com.selraren.gtwall;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 上传诊断信息半屏：简短描述 + 信息预览 + 提交进度
 *
 *  填描述是「提交」的前置（未填不给提交）；打开半屏时后台收集，收完后再按描述亮起提交。 */
final class DiagDialog {
  // 当前打开的半屏。null ⇒ 没打开
  private static DiagDialog current;

  private final MainActivity activity;
  private final DiagFeed diag;

  private Dialog dialog;
  private EditText description;
  private LinearLayout groups, files;
  private TextView status;
  private TextView privacyLine;
  private TextView submit;

  private JSONObject info, shown;  // 完整 info（提交用）/ 脱敏 info（看用）
  private List<Diag.LogItem> logs = new ArrayList<>();  // 本次收集到的日志（组文件行用）
  private boolean withLogs = true;
  /**
   * busy is true from the start of submit() until a failure is reported; done is set on
   * completion, or when a ticket exists but a later step failed; either one makes submit() return
   * early and keeps the button dim.
   */
  private boolean busy, done;

  /**
   * stage, percent and error hold the last values passed to setStage and are only read back by
   * debugState.
   */
  private String stage = "";
  private int percent = -1;
  private String error = "";

  /**
   * Returns the instance only while its dialog exists and is showing, so callers never get a sheet
   * that is closed or not yet shown.
   */
  static DiagDialog current() { return current == null || current.dialog == null || !current.dialog.isShowing() ? null : current; }

  /**
   * Each call creates a fresh instance, and show() makes it current in place of any earlier
   * reference.
   */
  static void open(MainActivity activity) { new DiagDialog(activity).show(); }

  private DiagDialog(MainActivity activity) {
    this.activity = activity;
    this.diag = DiagFeed.get(activity);
  }

  private void show() {
    // Indexes used below: [0] is the dialog, [1] the scrolling body, [2] the action row.
    Object[] panel = Sheet.panel(activity, "上传诊断信息");
    dialog = (Dialog) panel[0];
    LinearLayout body = (LinearLayout) panel[1];

    Sheet.label(activity, body, "问题描述（必填）");
    description = new EditText(activity);
    description.setHint("遇到了什么问题？什么时候开始的？怎么操作会出现？");
    description.setTextColor(Ui.TX);
    description.setHintTextColor(Ui.TX3);
    description.setTextSize(15);
    description.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    description.setMinLines(3);
    description.setMaxLines(6);
    description.setGravity(Gravity.TOP | Gravity.START);
    // Caps the description at diag.textMax() characters as it is typed.
    description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(diag.textMax())});
    int pad = Ui.dp(activity, 10);
    description.setPadding(pad, pad, pad, pad);
    description.setBackground(Ui.rounded(Ui.INPUT_BG,
        Ui.alpha(Ui.AC, 0.35f), Ui.dpf(activity, 10), Ui.dp(activity, 1)));
    description.setContentDescription("问题描述");
    // Repaints the submit button on every edit, so it brightens once the trimmed text is non-empty
    // and dims again if it is cleared.
    description.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {
      }

      public void onTextChanged(CharSequence s, int a, int b, int c) {
      }

      public void afterTextChanged(Editable s) {
        paintSubmit();
      }
    });
    body.addView(description, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    Sheet.label(activity, body, "基本信息（必传，点一类展开看）");
    groups = Ui.column(activity);
    groups.setBackground(Ui.card(activity, 12));
    body.addView(groups, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Placeholder only; paintGroups clears it with removeAllViews once collection finishes.
    TextView wait = Ui.text(activity, "正在收集…", 13, Ui.TX3);
    wait.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12));
    groups.addView(wait);

    // files is assigned a few lines below; the callback only runs on a later tap, by which time it
    // is set.
    LinearLayout toggle = Sheet.toggle(activity, "附带日志", true, on -> {
      withLogs = on;
      files.setVisibility(on ? View.VISIBLE : View.GONE);
    });
    LinearLayout.LayoutParams lp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = Ui.dp(activity, 10);
    body.addView(toggle, lp);

    files = Ui.column(activity);
    files.setBackground(Ui.card(activity, 12));
    body.addView(files, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // 隐私说明：要让人看见。不设开关，只会说明
    privacyLine = Ui.text(activity, "会上传设备名、内网 IP 等，只有群主和管理员能看",
        12, Ui.TX3);
    privacyLine.setLineSpacing(Ui.dpf(activity, 2), 1f);
    LinearLayout.LayoutParams pp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    pp.topMargin = Ui.dp(activity, 12);
    body.addView(privacyLine, pp);

    status = Ui.text(activity, "", 13, Ui.TX2);
    status.setContentDescription("诊断进度");
    LinearLayout.LayoutParams sp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    sp.topMargin = Ui.dp(activity, 8);
    // Stays hidden until the first setStage call.
    status.setVisibility(View.GONE);
    body.addView(status, sp);

    LinearLayout actions = (LinearLayout) panel[2];
    Sheet.action(activity, actions, "取消", false, v -> dialog.dismiss())
        .setContentDescription("取消诊断");
    submit = Sheet.action(activity, actions, "提交", true, v -> submit());
    submit.setContentDescription("提交诊断");

    // The first paint dims the button, because info is still null here.
    paintSubmit();

    // 键盘先收起，弹出时内容区让位
    Window window = dialog.getWindow();
    if (window != null) {
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
          | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    // The identity check keeps a newer instance registered if an older dialog is dismissed later.
    dialog.setOnDismissListener(d -> {
      if (current == this) current = null;
    });
    current = this;
    dialog.show();

    // 后台收集，收完再画预览并亮起提交
    diag.collect(activity, (info, shown, logs) -> {
      this.info = info;
      this.shown = shown;
      this.logs = logs;
      paintGroups();
      paintFiles();
      paintSubmit();
    });
  }

  private void paintSubmit() {
    if (submit == null) return;
    // Only the alpha changes; the click listener stays bound and submit() repeats these checks.
    // Example: info collected, not busy, description "  " trims to empty, so the alpha is 0.45.
    boolean ok = info != null && !busy && !done && description.getText().toString().trim().length() > 0;
    submit.setAlpha(ok ? 1.0f : 0.45f);
  }

  // 结构化展示：每组一行可点展开里逐条 label:value；展开区点一类才现画
  private void paintGroups() {
    MainActivity activity = this.activity;
    groups.removeAllViews();
    int idx = 0;
    // Follows Diag.GROUPS order and skips keys missing from shown; idx adds a divider before every
    // shown row except the first.
    for (Map.Entry<String, String> group : Diag.GROUPS.entrySet()) {
      if (shown == null || !shown.has(group.getKey())) continue;
      if (idx++ > 0) groups.addView(Ui.divider(activity));
      Object section = shown.opt(group.getKey());
      // The text comes from the shown copy, so the preview never reads the full info.
      String detail = DiagPack.groupText(section, Diag.LABELS).trim();
      groups.addView(expandable(activity, group.getValue(), countOf(section),
          detail.isEmpty() ? "（没有）" : detail, "基本信息 " + group.getValue()));
    }
  }

  /**
   * Example: an array of 3 gives "3 条", an object with 5 keys gives "5 项", and any other value
   * gives an empty count.
   */
  private static String countOf(Object section) {
    if (section instanceof JSONArray) return ((JSONArray) section).length() + " 条";
    if (section instanceof JSONObject) return ((JSONObject) section).length() + " 项";
    return "";
  }

  private void paintFiles() {
    MainActivity activity = this.activity;
    files.removeAllViews();
    for (int i = 0; i < logs.size(); i++) {
      Diag.LogItem log = logs.get(i);
      if (i > 0) files.addView(Ui.divider(activity));
      // When the size is above log.limit, the count shows the size followed by a note with the
      // limit; otherwise it shows just the size.
      String suffix = log.size() > log.limit ? "（只带最后 " + Diag.bytes(log.limit) + "）" : "";
      // A null detail marks a log row, so its first expand reads the text through linesOf(label).
      View row = expandable(activity, log.label, Diag.bytes(log.size()) + suffix, null, "日志 " + log.label);
      files.addView(row, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    // Reapplies the toggle, which may have been switched before the logs arrived.
    files.setVisibility(withLogs ? View.VISIBLE : View.GONE);
  }

  // 一行可点击展开：点一下当场读盘、当场脱敏，所见即所传
  private final List<String> expanded = new ArrayList<>();  // 展开了哪些组（状态快照用）
  // 展开中的内容区，按 a11y 串索引（状态快照用）
  private final java.util.Map<String, android.widget.TextView> opened = new java.util.LinkedHashMap<>();

  /**
   * Returns a column with a clickable header and a hidden monospace body; group rows and log rows
   * both use it.
   */
  private View expandable(Context ctx, String label, String count, String detail, String a11y) {
    LinearLayout wrap = Ui.column(ctx);
    LinearLayout head = Ui.row(ctx);
    head.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10));
    com.selraren.gtwall.IconView chev = new com.selraren.gtwall.IconView(ctx, "chevron");  // 收/展折叠指示
    chev.setColor(Ui.TX3);
    head.addView(chev, Ui.lp(Ui.dp(ctx, 14), Ui.dp(ctx, 14)));
    TextView title = Ui.text(ctx, label, 14, Ui.TX);
    LinearLayout.LayoutParams tlp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    tlp.leftMargin = Ui.dp(ctx, 8);
    head.addView(title, tlp);
    head.addView(Ui.text(ctx, count == null ? "" : count, 12, Ui.TX3));
    head.setContentDescription(a11y);
    head.setBackground(Ui.ripple(Ui.rounded(0x00000000, 0, Ui.dpf(ctx, 12), 0), Ui.dpf(ctx, 12)));
    head.setClickable(true);

    TextView body = Ui.text(ctx, "", 11, Ui.TX2);
    body.setTypeface(android.graphics.Typeface.MONOSPACE);
    body.setLineSpacing(Ui.dpf(ctx, 2), 1f);
    body.setTextIsSelectable(true);
    body.setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12), Ui.dp(ctx, 10));
    body.setVisibility(View.GONE);
    body.setContentDescription(a11y + " 内容");
    head.setOnClickListener(v -> {
      // The body is filled only while empty, so later toggles reuse the text from the first
      // successful expand.
      boolean open = body.getVisibility() != View.VISIBLE;
      // 首次展开才填内容；detail 为 null 的是日志，现读现脱敏
      if (open && body.length() == 0) body.setText(detail == null ? linesOf(label) : detail);
      body.setVisibility(open ? View.VISIBLE : View.GONE);
      // The chevron turns 90 degrees when the row is open and back to 0 when it is closed.
      chev.setRotation(open ? 90 : 0);
      // 记住展开了哪条（状态快照用，a11y 串唯一）
      if (open && !expanded.contains(a11y)) expanded.add(a11y);
      if (!open) expanded.remove(a11y);
      if (open) opened.put(a11y, body);
      else opened.remove(a11y);
    });
    wrap.addView(head, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    wrap.addView(body, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return wrap;
  }

  /**
   * Uses the first log whose label matches. With no match it returns "", which leaves the body at
   * length 0, so the next expand tries again.
   */
  private String linesOf(String label) {
    for (Diag.LogItem log : logs)
      if (log.label.equals(label)) {
        // 按 label 现找日志，取最后 200 行并脱敏
        String text = new String(DiagPack.clean(
            log.lastLines(200).getBytes(java.nio.charset.StandardCharsets.UTF_8),
            new Redact(Diag.secrets(activity.wall()))),
            java.nio.charset.StandardCharsets.UTF_8);
        // A log that cleans down to nothing shows a placeholder, so the body is non-empty and is
        // not read again.
        return text.isEmpty() ? "（空的）" : text;
      }
    return "";
  }

  private void submit() {
    // Covers repeated taps and the debug entry while a submit is running or after it has finished.
    if (busy || done) return;
    String text = description.getText().toString().trim();
    if (text.isEmpty()) {
      Ui.toast(activity, "先写一下遇到了什么问题");
      description.requestFocus();
      return;
    }
    if (info == null) {
      Ui.toast(activity, "还在收集，稍等一下");
      return;
    }

    // busy is set and the description disabled before diag.submit starts, so edits and extra taps
    // cannot change what is being sent.
    busy = true;
    error = "";
    description.setEnabled(false);
    paintSubmit();
    // Shows "收集" as the first stage until the callback reports progress.
    setStage("收集", -1, null);
    diag.submit(activity, info, text, withLogs, (st, pct, err, resp) -> {
      setStage(st, pct, err);
      if ("完成".equals(st)) {
        done = true;
        // A null response or a missing id gives 0, and the toast then leaves out the number.
        long id = resp == null ? 0 : resp.optLong("id", 0);
        Ui.toast(activity, id > 0 ? "已提交诊断工单 #" + id : "已提交诊断工单");
        if (status != null) {
          // The one-second delay keeps "完成" visible before closing; the showing check skips the
          // dismiss if the user has already closed the sheet.
          status.postDelayed(() -> {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
          }, 1000);
        }
      } else if ("失败".equals(st)) {
        busy = false;
        // 工单已建成但后续步骤失败：不再重提，只留关闭
        if (err != null && err.startsWith("工单 #")) {
          done = true;
          submit.setText("关闭");
          submit.setAlpha(1.0f);
          submit.setOnClickListener(view -> dialog.dismiss());
        } else description.setEnabled(true);  // 其余失败：留可改可重提
        // On other failures busy is now false, so the button brightens again if the description is
        // still filled.
        if (!done) paintSubmit();
      }
    });
  }

  /**
   * Maps a stage to the status line. Any stage not listed, including "失败", falls to the default
   * and shows err, or "没交上" when err is empty.
   */
  private void setStage(String text, int progress, String err) {
    stage = text;
    percent = progress;
    error = err == null ? "" : err;
    String line;
    switch (text) {
      case "上传":
        // A progress of -1 shows as "上传日志 0%".
        line = "上传日志 " + Math.max(0, progress) + "%";
        break;
      case "提交":
        line = "提交工单…";
        break;
      case "完成":
        line = "完成";
        break;
      case "打包":
        line = "打包…";
        break;
      case "收集":
        line = "收集信息…";
        break;
      default:
        line = err == null || err.isEmpty() ? "没交上" : err;
    }
    status.setText(line);
    // Warning color for failure, accent for completion, normal text color for every other stage.
    status.setTextColor("失败".equals(text) ? Ui.WARN : "完成".equals(text) ? Ui.AC : Ui.TX2);
    status.setVisibility(View.VISIBLE);
  }

  // ── 状态快照：按 view 状态拼出的结构化 JSON
  JSONObject debugState() throws JSONException {
    // Builds the snapshot from the current view and field values; it does not start or change
    // anything.
    JSONObject state = new JSONObject();
    state.put("open", dialog != null && dialog.isShowing());
    state.put("collected", info != null);
    state.put("description", description == null ? "" : description.getText().toString());
    state.put("withLogs", withLogs);
    state.put("stage", stage);     // 收集·打包·上传·提交·完成·失败
    state.put("percent", percent); // 进度百分比，-1 表示无
    state.put("error", error);     // 阶段附带的错误信息，没有则空串
    state.put("busy", busy);       // 进行中：描述框已禁用、提交键已淡
    state.put("done", done);       // 已提交工单
    JSONArray groups = new JSONArray();
    for (Map.Entry<String, String> e : Diag.GROUPS.entrySet())
      if (shown != null && shown.has(e.getKey())) groups.put(e.getValue());
    state.put("groups", groups);
    JSONArray logs = new JSONArray();
    for (Diag.LogItem log : this.logs)
      logs.put(new JSONObject().put("label", log.label).put("name", log.name).put("size", log.size()));
    state.put("logs", logs);
    // expanded=展开了哪些项，expandedText=各展开项的字面内容
    state.put("expanded", new JSONArray(expanded));
    JSONObject text = new JSONObject();
    for (java.util.Map.Entry<String, TextView> e : opened.entrySet()) {
      // 只带最后 4000 字
      String s = e.getValue().getText().toString();
      // Example: 5000 characters keep the last 4000, from index 1000 to 4999.
      text.put(e.getKey(), s.length() > 4000 ? s.substring(s.length() - 4000) : s);
    }
    state.put("expandedText", text);
    state.put("privacy", privacyLine == null ? "" : privacyLine.getText().toString());
    // status 可见才是文案
    state.put("status", status == null || status.getVisibility() != View.VISIBLE ? "" : status.getText().toString());
    return state;
  }

  // ── 调试入口
  /** 填入描述(null=清空) */
  void debugFill(String text) { description.setText(text == null ? "" : text); }

  /**
   * Goes through the same guards as a tap on the button.
   */
  void debugSubmit() { submit(); }

  /** 切附带日志开关 */
  void debugLogs(boolean include) { withLogs = include; files.setVisibility(include ? View.VISIBLE : View.GONE); }
}
