/*
 * Lets the user move files both ways between the phone and one remote device, keyed by did, with
 * two tabs over a shared progress card. On the send side, the system document picker returns URIs,
 * which go to that device's RemoteTools upload together with the destination saved in pickDest. On
 * the pull side, fs requests list remote folders, using backslash paths and three-character drive
 * roots. Chosen paths gather in an ordered set and are passed to pull. Both directions report back
 * through onProgress, which stores the latest job so onShow can redraw it after the page comes
 * back into view.
 */
package com.selraren.gtwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件传输，双向：发到电脑、从电脑取。
 */
final class FilePage extends Page implements RemoteTools.Progress {

	/**
	 * Every device, session and tools lookup in this page goes through wall with this id, so each
	 * instance serves exactly one device.
	 */
	private final String did;

	FilePage(MainActivity activity, String did) {
		super(activity);
		this.did = did;
	}

	/**
	 * Fetches the tools object on each call rather than holding a reference.
	 */
	private RemoteTools tools() {
		return wall.tools(did);
	}

	/**
	 * Gives false when there is no session at all, so load and paintActions treat a missing
	 * session the same as one without file access.
	 */
	private boolean canFs() {
		ViewSession s = wall.session(did);
		return s != null && s.canFs();
	}

	// —— 视图 ——
	private TextView sendTab, pullTab;
	private LinearLayout sendBox, browseBox, listBox, progressCard, actionBar;
	private TextView pathLine, listNote, progressTitle, progressText, uploadHere, downloadBtn;
	private ProgressBar progressBar;

	/**
	 * Builds both panels once and stacks them in one FrameLayout; paintTabs only flips their
	 * visibility. The closing paintTabs call is what hides the pull panel at first, since browsing
	 * starts false.
	 */
	@Override View build() {
		Context c = activity;
		LinearLayout root = Ui.column(c);
		Device d = wall.device(did);
		// With no known device the title uses the first six characters of did, which needs did to
		// be at least six characters long.
		root.addView(Ui.topBar(c, "文件传输 · " + (d == null ? did.substring(0, 6) : d.label()), v -> activity.goBack()),
				Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		// 方向标签：发到电脑 / 从电脑取
		LinearLayout tabs = Ui.row(c);
		tabs.setPadding(Ui.dp(c, 16), Ui.dp(c, 2), Ui.dp(c, 16), Ui.dp(c, 6));
		sendTab = tabCell(tabs, "发到电脑", v -> setBrowsing(false));
		pullTab = tabCell(tabs, "从电脑取", v -> setBrowsing(true));
		root.addView(tabs, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// 进度卡：两个方向共用，有传输时才显示
		progressCard = Ui.column(c);
		progressCard.setPadding(Ui.dp(c, 14), Ui.dp(c, 10), Ui.dp(c, 14), Ui.dp(c, 12));
		progressCard.setBackground(Ui.card(c, 14));
		Ui.lift(progressCard, 14);
		progressTitle = Ui.text(c, "", 14, Ui.TX);
		progressTitle.setTypeface(Typeface.DEFAULT_BOLD);
		progressTitle.setSingleLine(true);
		progressTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		progressCard.addView(progressTitle, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		progressBar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
		// A maximum of 1000 gives per-mille steps; onProgress scales done/total into this range.
		progressBar.setMax(1000);
		progressBar.setProgressTintList(ColorStateList.valueOf(Ui.AC));
		LinearLayout.LayoutParams bp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
				Ui.dp(c, 6));
		bp.topMargin = Ui.dp(c, 8);
		progressCard.addView(progressBar, bp);
		progressText = Ui.text(c, "", 12, Ui.TX2);
		LinearLayout.LayoutParams tp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tp.topMargin = Ui.dp(c, 6);
		progressCard.addView(progressText, tp);
		LinearLayout.LayoutParams cp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		cp.setMargins(Ui.dp(c, 16), Ui.dp(c, 4), Ui.dp(c, 16), Ui.dp(c, 6));
		root.addView(progressCard, cp);
		// Stays hidden until onProgress first runs while this page is current.
		progressCard.setVisibility(View.GONE);

		FrameLayout stack = new FrameLayout(c);
		// A zero height with weight 1 makes the stack take all the height left under the tabs and
		// the progress card.
		root.addView(stack, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// 发到电脑：一个大块，点一下选文件
		sendBox = Ui.column(c);
		sendBox.setGravity(Gravity.CENTER_HORIZONTAL);
		sendBox.setPadding(Ui.dp(c, 24), Ui.dp(c, 40), Ui.dp(c, 24), Ui.dp(c, 24));
		IconView up = new IconView(c, "upload");
		up.setColor(Ui.AC);
		sendBox.addView(up, Ui.lp(Ui.dp(c, 56), Ui.dp(c, 56)));
		TextView pick = Ui.button(c, "选文件发过去", true);
		// This tab never targets a browsed folder, unlike "传到这里" below, which passes the folder
		// being shown.
		pick.setOnClickListener(v -> pickFiles(""));
		LinearLayout.LayoutParams pb = Ui.lp(Ui.dp(c, 220),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pb.topMargin = Ui.dp(c, 18);
		sendBox.addView(pick, pb);
		stack.addView(sendBox, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// 从电脑取：路径、列表、底部操作栏
		browseBox = Ui.column(c);
		LinearLayout pathRow = Ui.row(c);
		pathRow.setPadding(Ui.dp(c, 10), 0, Ui.dp(c, 16), 0);
		IconView back = new IconView(c, "chevron-up");
		int padIcon = Ui.dp(c, 9);
		back.setPadding(padIcon, padIcon, padIcon, padIcon);
		back.setColor(Ui.TX);
		back.setContentDescription("上一层");
		back.setBackground(Ui.ripple(
				Ui.rounded(Color.TRANSPARENT, 0, Ui.dpf(c, 12), 0), Ui.dpf(c, 12)));
		back.setOnClickListener(v -> goUp());
		pathRow.addView(back, Ui.lp(Ui.dp(c, 40), Ui.dp(c, 40)));
		pathLine = Ui.text(c, "", 13, Ui.TX2);
		pathLine.setSingleLine(true);
		// Cutting from the start keeps the deepest folder name visible on long paths.
		pathLine.setEllipsize(TextUtils.TruncateAt.START);
		pathRow.addView(pathLine, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		browseBox.addView(pathRow, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		ScrollView sc = new ScrollView(c);
		sc.setVerticalScrollBarEnabled(false);
		LinearLayout body = Ui.column(c);
		body.setPadding(Ui.dp(c, 16), 0, Ui.dp(c, 16), Ui.dp(c, 16));
		listNote = Ui.text(c, "", 13, Ui.TX3);
		listNote.setPadding(Ui.dp(c, 4), Ui.dp(c, 12), Ui.dp(c, 4), Ui.dp(c, 12));
		body.addView(listNote, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		listBox = Ui.column(c);
		listBox.setBackground(Ui.card(c, 14));
		Ui.lift(listBox, 14);
		body.addView(listBox, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		sc.addView(body, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		browseBox.addView(sc, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		actionBar = Ui.row(c);
		actionBar.setPadding(Ui.dp(c, 16), Ui.dp(c, 8), Ui.dp(c, 16), Ui.dp(c, 12));
		uploadHere = Ui.button(c, "传到这里", false);
		uploadHere.setTextSize(14);
		// Reads path at click time, so files go into whatever folder is shown then; paintActions
		// hides this button at the top level.
		uploadHere.setOnClickListener(v -> pickFiles(path));
		actionBar.addView(uploadHere, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		downloadBtn = Ui.button(c, "下载", true);
		downloadBtn.setTextSize(14);
		downloadBtn.setOnClickListener(v -> download());
		LinearLayout.LayoutParams dp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		dp.leftMargin = Ui.dp(c, 10);
		actionBar.addView(downloadBtn, dp);
		browseBox.addView(actionBar, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		stack.addView(browseBox, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		paintTabs();
		return root;
	}

	private TextView tabCell(LinearLayout segment, String label, View.OnClickListener on) {
		TextView t = Ui.text(activity, label, 14, Ui.TX);
		t.setGravity(Gravity.CENTER);
		t.setPadding(0, Ui.dp(activity, 9), 0, Ui.dp(activity, 9));
		t.setOnClickListener(on);
		LinearLayout.LayoutParams lp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		// Only the second and later cells get a left gap.
		if (segment.getChildCount() > 0) lp.leftMargin = Ui.dp(activity, 8);
		segment.addView(t, lp);
		return t;
	}

	/**
	 * path "" means the top level (places and drives), otherwise a remote folder; it changes only
	 * after a successful load reply.
	 */
	private boolean browsing;
	private String path = "";

	private void paintTabs() {
		Sheet.paintSegment(activity, sendTab, !browsing);
		Sheet.paintSegment(activity, pullTab, browsing);
		sendBox.setVisibility(browsing ? View.GONE : View.VISIBLE);
		browseBox.setVisibility(browsing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each switch to the pull tab re-lists the current folder; switching back to send leaves the
	 * list as it was.
	 */
	private void setBrowsing(boolean b) {
		browsing = b;
		paintTabs();
		if (b) load(path);
	}

	/**
	 * Returning on the pull tab re-lists the folder, and the stored job is replayed because
	 * onProgress skips drawing while another page is current.
	 */
	@Override void onShow() {
		activity.setFullscreen(false);
		activity.keepScreenOn(true);
		if (browsing) load(path);
		paintActions();
		// A transfer may have moved on while another page was showing.
		if (lastJob != null) onProgress(lastJob);
	}

	@Override void onWallChanged() {
		// Acts only when no rows are shown, so a listing on screen is not wiped when the
		// connection changes.
		if (browsing && listBox.getChildCount() == 0 && !canFs()) paintNoFs();
	}

	// —— 发到电脑 ——

	private static final int PICK = 4101;
	/** 选文件回来传到哪里：空落到对方收文件的地方 */
	private String pickDest = "";

	/**
	 * The destination is stored before the picker opens because the result arrives later in
	 * onActivityResult; a second pick overwrites it. The RuntimeException catch covers the case
	 * where no activity handles the intent.
	 */
	private void pickFiles(String dest) {
		pickDest = dest;
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		try {
			activity.startActivityForResult(i, PICK);
		} catch (RuntimeException e) {
			Ui.toast(activity, "这台手机没有文件选择器");
		}
	}

	@Override void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PICK tells this page's picker result apart from other requests; a cancel or a null
		// intent does nothing.
		if (requestCode != PICK || resultCode != Activity.RESULT_OK || data == null) return;
		List<Uri> uris = new ArrayList<>();
		// Multiple selection comes back as ClipData, a single pick may set only getData; if
		// neither is set the list stays empty and upload returns at once.
		if (data.getClipData() != null) {
			for (int i = 0; i < data.getClipData().getItemCount(); i++)
				uris.add(data.getClipData().getItemAt(i).getUri());
		} else if (data.getData() != null) {
			uris.add(data.getData());
		}
		upload(uris, pickDest);
	}

	/**
	 * The destination is cleared only when the session is live but lacks file access; with no
	 * session or a session that is not live, it is kept as given.
	 */
	private void upload(List<Uri> uris, String dest) {
		if (uris.isEmpty()) return;
		ViewSession s = wall.session(did);
		// 已连上但对方不支持 fs：目标留空
		if (s != null && s.live() && !s.canFs()) dest = "";
		tools().upload(uris, dest, this);
	}

	/** 调试用：上传一个本地文件 */
	void debugUpload(String path) {
		// Uses the browsed folder as the destination only while the pull tab is shown, else the
		// remote default.
		List<Uri> u = new ArrayList<>();
		u.add(Uri.fromFile(new File(path)));
		upload(u, browsing ? this.path : "");
	}

	// —— 从电脑取 ——

	private JSONObject lastList = new JSONObject();
	/**
	 * lastList holds the last successful fs reply, so download can repaint with a cleared
	 * selection without a new request. selected holds full remote paths; its insertion order
	 * becomes the pull array order and duplicates collapse.
	 */
	private final Set<String> selected = new LinkedHashSet<>();

	/**
	 * The message depends on whether the session is live; the action bar is hidden so
	 * paintActions, which returns early without fs, cannot leave it showing.
	 */
	private void paintNoFs() {
		listBox.removeAllViews();
		listBox.setVisibility(View.GONE);
		ViewSession s = wall.session(did);
		listNote.setText(s != null && s.live() ? "对方要更新到 1.6.0" : "还没连上");
		listNote.setVisibility(View.VISIBLE);
		actionBar.setVisibility(View.GONE);
		pathLine.setText("");
	}

	/**
	 * Only a successful reply commits path, clears the selection and repaints. A null reply or a
	 * non-empty "error" field shows the text and keeps the previous folder and selection.
	 */
	private void load(String to) {
		if (!canFs()) {
			paintNoFs();
			return;
		}
		listNote.setText("正在读…");
		listNote.setVisibility(View.VISIBLE);
		JSONObject p = new JSONObject();
		try {
			// The top level asks for {"op":"drives"}; any other path asks for
			// {"op":"list","path":to}. put cannot throw here with these string values.
			if (to.isEmpty()) p.put("op", "drives");
			else p.put("op", "list").put("path", to);
		} catch (JSONException ignored) {
		}
		tools().fs(p, (j, err) -> {
			// A reply that arrives after the user has left is dropped; onShow re-lists on return.
			if (activity.currentPage() != this) return;
			if (j == null) {
				listNote.setText(err);
				return;
			}
			String e = j.optString("error", "");
			if (!e.isEmpty()) {
				listNote.setText(e);
				return;
			}
			path = to;
			selected.clear();
			lastList = j;
			paintList(j);
		});
	}

	/**
	 * Trailing backslashes are stripped first, but never below three characters. Worked cases:
	 * "C:\Users\a\" becomes "C:\Users\a", then loads "C:\Users". "C:\Users" has its last backslash
	 * at index 2 and loads "C:\", keeping the root form. "C:\" is three characters long and loads
	 * the top level.
	 */
	private void goUp() {
		if (path.isEmpty()) return;
		String p = path;
		while (p.length() > 3 && p.endsWith("\\")) p = p.substring(0, p.length() - 1);
		if (p.length() <= 3) {
			load("");
			return;
		}
		int i = p.lastIndexOf('\\');
		// A path longer than three characters with no backslash also falls back to the top level.
		load(i < 0 ? "" : (i == 2 ? p.substring(0, 3) : p.substring(0, i)));
	}

	/**
	 * Avoids a doubled separator at a drive root: ("C:\", "a") gives "C:\a", and ("C:\x", "a")
	 * gives "C:\x\a".
	 */
	private static String join(String dir, String name) {
		return dir.endsWith("\\") ? dir + name : dir + "\\" + name;
	}

	/** 速率。relay 时旁注"（中继）" */
	static String speed(RemoteTools.Job j) {
		// A negative rate gives an empty string; the relay note appears only when the job path
		// equals "relay".
		long r = j.rate();
		if (r < 0) return "";
		return " · " + bytes(r) + "/s" + ("relay".equals(j.path) ? "（中继）" : "");
	}

	/**
	 * Uses 1024-based steps and Locale.ROOT so the decimal mark is always a dot. For example, 1536
	 * gives "2 KB" (%.0f rounds half up) and 5242880 gives "5.0 MB".
	 */
	static String bytes(long n) {
		if (n < 1024) return n + " B";
		if (n < 1024 * 1024) return String.format(Locale.ROOT, "%.0f KB", n / 1024.0);
		if (n < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", n / (1024.0 * 1024));
		return String.format(Locale.ROOT, "%.2f GB", n / (1024.0 * 1024 * 1024));
	}

	/**
	 * At the top level, "places" rows come first, then "items" as drives; elsewhere only "items".
	 * n counts rows, and n++ > 0 is true for every row after the first, which puts a divider above
	 * it. With no rows, the note says the folder is empty and the list card is hidden.
	 */
	private void paintList(JSONObject j) {
		Context c = activity;
		listBox.removeAllViews();
		listBox.setVisibility(View.VISIBLE);
		pathLine.setText(path.isEmpty() ? "此电脑" : "此电脑 › " + path);
		boolean at0 = path.isEmpty();
		int n = 0;
		if (at0) {
			JSONArray places = j.optJSONArray("places");
			for (int i = 0; places != null && i < places.length(); i++) {
				JSONObject p = places.optJSONObject(i);
				if (p == null) continue;
				addRow("folder", p.optString("name", ""), "", p.optString("path", ""), true, n++ > 0);
			}
			JSONArray drives = j.optJSONArray("items");
			for (int i = 0; drives != null && i < drives.length(); i++) {
				JSONObject d = drives.optJSONObject(i);
				if (d == null) continue;
				String label = d.optString("label", "");
				String root = d.optString("path", "");
				// The root loses its backslashes, so a label "Data" with root "C:\" gives "Data
				// (C:)".
				String name = (label.isEmpty() ? "本地磁盘" : label)
						+ " (" + root.replace("\\", "") + ")";
				long free = d.optLong("free", -1);
				long total = d.optLong("total", -1);
				// Space text shows only when "free" is present and "total" is positive; optLong
				// gives -1 for a missing key.
				String note = free >= 0 && total > 0 ? bytes(free) + " 可用，共 " + bytes(total) : "";
				addRow("drive", name, note, root, true, n++ > 0);
			}
		} else {
			JSONArray items = j.optJSONArray("items");
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject it = items.optJSONObject(i);
				if (it == null) continue;
				boolean isDir = it.optBoolean("dir", false);
				long m = it.optLong("mtime", 0);
				// mtime is in seconds and is multiplied by 1000 for Date; 0 or missing shows no
				// date. Files get their size put in front.
				String note = m > 0 ? fmt.format(new Date(m * 1000)) : "";
				if (!isDir) note = bytes(it.optLong("bytes", 0)) + (note.isEmpty() ? "" : " · " + note);
				// The full path built with join is what the selection and navigation use, so the
				// same name in different folders stays distinct.
				addRow(isDir ? "folder" : "file",
						it.optString("name", ""), note,
						join(path, it.optString("name", "")), isDir, n++ > 0);
			}
			// The overflow line is plain text: it is not counted in n and gets no click handler.
			if (j.optBoolean("more", false)) {
				TextView more = Ui.text(c, "文件太多，只列出了前 5000 个", 12, Ui.TX3);
				more.setPadding(Ui.dp(c, 14), Ui.dp(c, 10), Ui.dp(c, 14), Ui.dp(c, 10));
				listBox.addView(more);
			}
		}
		listNote.setText(n == 0 ? "这里是空的" : "");
		listNote.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
		if (n == 0) listBox.setVisibility(View.GONE);
		paintActions();
	}

	/**
	 * The marker icon starts from whether full is already selected, so a repaint after download
	 * shows the cleared state.
	 */
	private void addRow(String icon, String name, String sub, String full, boolean isDir, boolean top) {
		Context c = activity;
		if (top) listBox.addView(Ui.divider(c));
		LinearLayout row = Ui.row(c);
		row.setPadding(Ui.dp(c, 14), Ui.dp(c, 8), Ui.dp(c, 12), Ui.dp(c, 8));
		row.setMinimumHeight(Ui.dp(c, 52));
		IconView ic = new IconView(c, icon);
		ic.setColor(isDir ? Ui.AC : Ui.TX2);
		LinearLayout.LayoutParams ip = Ui.lp(Ui.dp(c, 24), Ui.dp(c, 24));
		ip.rightMargin = Ui.dp(c, 12);
		row.addView(ic, ip);
		LinearLayout col = Ui.column(c);
		TextView nm = Ui.text(c, name, 15, Ui.TX);
		nm.setSingleLine(true);
		nm.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		col.addView(nm, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		if (!sub.isEmpty()) {
			TextView s = Ui.text(c, sub, 12, Ui.TX3);
			LinearLayout.LayoutParams sp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			sp.topMargin = Ui.dp(c, 3);
			col.addView(s, sp);
		}
		row.addView(col, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		// 右侧标记：选中为勾，文件夹为箭头（点进去），文件为加号
		IconView sel = new IconView(c, selected.contains(full) ? "check" : (isDir ? "chevron" : "plus"));
		int pad = Ui.dp(c, 4);
		sel.setPadding(pad, pad, pad, pad);
		paintCheck(sel, selected.contains(full), isDir);
		row.addView(sel, Ui.lp(Ui.dp(c, 26), Ui.dp(c, 26)));
		row.setContentDescription(name);
		row.setBackground(Ui.ripple(
				Ui.rounded(Color.TRANSPARENT, 0, Ui.dpf(c, 12), 0), Ui.dpf(c, 12)));
		boolean at0 = path.isEmpty();
		row.setOnClickListener(v -> {
			// An unselected folder opens; a selected folder or any file toggles. So a selected
			// folder must be unselected before it can be opened.
			if (isDir && !selected.contains(full)) {
				load(full);
				return;
			}
			toggle(full, sel, isDir);
		});
		// 非根层的文件夹长按可选中
		if (isDir && !at0) row.setOnLongClickListener(v -> {
			// Returning true consumes the long press, so the click listener does not also open the
			// folder.
			toggle(full, sel, true);
			return true;
		});
		listBox.addView(row, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Updates the existing marker in place, so toggling never rebuilds the list.
	 */
	private void paintCheck(IconView sel, boolean on, boolean isDir) {
		sel.setIcon(on ? "check" : (isDir ? "chevron" : "plus"));
		// 选中时底是 AC 的渐变、图标是 ON_AC，未选中时图标为 TX3、无底
		sel.setColor(on ? Ui.ON_AC : Ui.TX3);
		sel.setBackground(on ? Ui.gradient(Ui.AC_GRAD, Ui.dpf(activity, 13)) : null);
	}

	private void toggle(String full, IconView sel, boolean isDir) {
		// After toggling, the marker and the download label are both refreshed from the set.
		if (selected.contains(full)) selected.remove(full);
		else selected.add(full);
		paintCheck(sel, selected.contains(full), isDir);
		paintActions();
	}

	/**
	 * Does nothing on the send tab or without fs. With nothing selected the download button is
	 * only dimmed, not disabled; download then shows a toast.
	 */
	private void paintActions() {
		if (!browsing || !canFs()) return;
		actionBar.setVisibility(View.VISIBLE);
		uploadHere.setVisibility(path.isEmpty() ? View.GONE : View.VISIBLE);
		downloadBtn.setText(selected.isEmpty() ? "下载" : "下载 " + selected.size() + " 项");
		downloadBtn.setAlpha(selected.isEmpty() ? 0.5f : 1f);
	}

	/**
	 * When pull refuses a new batch because one is still running, the selection is kept so the
	 * user can retry. On success the list is repainted from lastList with no request.
	 */
	private void download() {
		if (selected.isEmpty()) {
			Ui.toast(activity, "先选要下载的文件");
			return;
		}
		JSONArray arr = new JSONArray();
		for (String p : selected) arr.put(p);
		if (!tools().pull(arr, this)) {
			Ui.toast(activity, "上一批还在下");
			return;
		}
		selected.clear();
		paintList(lastList);
	}

	// —— 进度 ——

	private RemoteTools.Job lastJob;

	/**
	 * Every job is stored before the page check, so onShow can draw the latest one later.
	 */
	@Override public void onProgress(RemoteTools.Job j) {
		lastJob = j;
		// 不在本页时只记下，不画
		if (activity.currentPage() != this) return;
		progressCard.setVisibility(View.VISIBLE);
		// "sending" and "receiving" count as in progress. Any other state is drawn as finished,
		// either done or failed.
		boolean live = "sending".equals(j.state) || "receiving".equals(j.state);
		String dirName = j.upload ? "发到电脑" : "从电脑取";
		progressTitle.setText(live
				? (j.upload ? "正在发：" : "正在收：") + j.name
				: dirName + ("done".equals(j.state) ? "：完成" : "：没成功"));
		// Scales to per-mille and caps at 1000: 250 MB done of 1000 MB gives 250. With an unknown
		// total the bar shows empty while in progress and full once finished; it is hidden on
		// failure.
		progressBar.setProgress(j.total > 0 ? (int) Math.min(1000, j.done * 1000 / j.total)
				: (live ? 0 : 1000));
		progressBar.setVisibility(live || "done".equals(j.state) ? View.VISIBLE : View.GONE);
		// For example, files = 2 and count = 5 shows "第 3 / 5 个"; the min keeps the index at count
		// once the last item is finished.
		String line;
		if ("failed".equals(j.state)) line = j.error;
		else if ("done".equals(j.state)) {
			if (j.upload)
				line = j.files + " 个文件，存到对方的" + (pickDest.isEmpty() ? "接收文件夹" : "「" + pickDest + "」");
			else
				line = j.files + " 个文件，存在「" + j.dir + "」";
			line += speed(j);
		} else
			line = bytes(j.done) + (j.total > 0 ? " / " + bytes(j.total) : "")
					+ (j.count > 0 ? " · 第 " + Math.min(j.count, j.files + 1) + " / " + j.count + " 个" : "")
					+ speed(j);
		progressText.setText(line);
		// The folder is reloaded only after a finished upload while a non-top folder is shown, so
		// new files appear in it.
		progressText.setTextColor("failed".equals(j.state) ? Ui.DG : Ui.TX2);
		// 上传完成后刷新当前目录
		if (j.upload && "done".equals(j.state) && browsing && !path.isEmpty()) load(path);
	}

	// —— 调试状态 ——

	JSONObject debugState() throws JSONException {
		// Top-level entries may have only a path, so names fall back to "path" when "name" is
		// missing.
		JSONArray names = new JSONArray();
		JSONArray items = lastList.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject it = items.optJSONObject(i);
			if (it != null) names.put(it.optString("name", it.optString("path", "")));
		}
		return new JSONObject()
				.put("browsing", browsing)
				.put("path", path)
				.put("canFs", canFs())
				.put("items", names)
				.put("selected", selected.size())
				.put("note", listNote.getVisibility() == View.VISIBLE
						? listNote.getText().toString() : "")
				.put("job", lastJob == null ? JSONObject.NULL : lastJob.json());
	}
}
