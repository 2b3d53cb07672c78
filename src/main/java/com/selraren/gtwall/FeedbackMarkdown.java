/*
 * Turns a small Markdown dialect into Android spanned text and views. parse splits the input into
 * blocks: paragraphs, headings, lists, quotes, fenced code, rules and raw table lines. render
 * keeps each top-level fenced code block as a separate Code value and merges every other run of
 * blocks into one SpannableStringBuilder, joined by half-height blank lines. The inline pass adds
 * code, link, emphasis, strikethrough, bare URL and #number message spans, and finish then colours
 * @mentions. view lays the rendered list out as a column of TextViews and horizontally scrollable
 * code boxes, and click spans report through the Links callback.
 */
package com.selraren.gtwall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the constructor is private, so the class is used only through its
 * static entry points parse, render, refs, view and selfTest.
 */
final class FeedbackMarkdown {
    static final String TAG = "gtwall-md";
    /**
     * Block kinds stored in Block.type; block switches on them, and the PARA branch is also the
     * fallback for any other value.
     */
    static final int PARA = 0, HEADING = 1, LIST = 2, QUOTE = 3, CODE = 4, RULE = 5, RAW = 6;

    /**
     * Parsed block: level holds the heading level (1 to 3), text holds paragraph, heading, code or
     * raw content, items is filled only for LIST and children only for QUOTE.
     */
    static final class Block {
        final int type; int level; String text = ""; final List<Item> items = new ArrayList<>(); final List<Block> children = new ArrayList<>();
        Block(int type) { this.type = type; }
    }

    static final class Item {
        final int level; final String marker; final boolean ordered; String text;
        /**
         * A marker counts as ordered when it starts with a digit, so "1." and "10)" are ordered
         * while "-", "*" and "+" are bullets; the marker keeps its "." or ")" and is later drawn
         * as written.
         */
        Item(int level, String marker, String text) { this.level = level; this.marker = marker; this.ordered = Character.isDigit(marker.charAt(0)); this.text = text; }
    }

    /**
     * Fenced code content that render returns on its own, so view can put it in a scrollable box
     * instead of the surrounding text.
     */
    static final class Code { final String text; Code(String text) { this.text = text; } }
    /**
     * Click callbacks: open receives a link target that matched http or https, and jump receives a
     * positive message number. The spans skip the call when the Links value is null.
     */
    interface Links { void open(String url); void jump(long id); }

    /**
     * Colours and sizes shared by one render pass; textPx is the body text size in pixels and dp
     * converts density-independent values with rounding.
     */
    static final class Style {
        final float textPx; final float density; final int text2, text3, accent, link, codeBg, blockBg, quoteBar, rule;

        Style(Context context, float sp) {
            // The sp value is scaled by the display metrics, so 15 sp becomes 30 px on a display
            // whose scaled density is 2.
            textPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
            density = context.getResources().getDisplayMetrics().density;
            text2 = Ui.TX2; text3 = Ui.TX3; accent = Ui.AC; link = Ui.AC2;
            codeBg = Ui.alpha(Ui.LINE, Ui.light ? .08f : .16f);
            blockBg = Ui.alpha(Ui.LINE, Ui.light ? .05f : .12f);
            quoteBar = Ui.alpha(Ui.AC, Ui.light ? .55f : .6f);
            rule = Ui.alpha(Ui.LINE, Ui.light ? .18f : .28f);
        }

        /**
         * Rounds to the nearest pixel, e.g. dp(3) at density 2.75 gives round(8.25) = 8.
         */
        int dp(float value) { return Math.round(value * density); }
    }

    /**
     * Nesting limit for the inline pass. Links, emphasis and strikethrough recurse with depth + 1,
     * and at depth 6 their markers are copied as plain text, which bounds recursion on deeply
     * nested markup.
     */
    private static final int MAX_DEPTH = 6;
    /**
     * Opening fence: up to three spaces, at least three backticks, then an info string with no
     * backtick, so a line such as "```a`b" is not a fence.
     */
    private static final Pattern FENCE = Pattern.compile("^ {0,3}(`{3,})[^`]*$");
    /**
     * A closing fence must be backticks alone plus trailing blanks; parse also requires its run to
     * be at least as long as the opening one, so four backticks are not closed by three.
     */
    private static final Pattern FENCE_CLOSE = Pattern.compile("^ {0,3}(`{3,})[ \\t]*$");
    /**
     * Three or more of one character among '-', '*' and '_', optionally spaced, e.g. "- - -" or
     * "***"; mixed characters such as "-*-" do not match.
     */
    private static final Pattern RULE_LINE = Pattern.compile("^ {0,3}(?:(?:-[ \\t]*){3,}|(?:\\*[ \\t]*){3,}|(?:_[ \\t]*){3,})$");
    /**
     * One or more '#' followed either by blanks and text or by nothing, so "#123 text" is not a
     * heading because a digit follows the '#' directly.
     */
    private static final Pattern HEADING_LINE = Pattern.compile("^ {0,3}(#+)(?:[ \\t]+(.*?))?[ \\t]*$");
    /**
     * Strips the '>' and at most one following space; group 1 keeps the rest, including any
     * further '>' characters.
     */
    private static final Pattern QUOTE_LINE = Pattern.compile("^ {0,3}>[ ]?(.*)$");
    /**
     * Group 1 is the indentation, group 2 the marker (a bullet, or one to nine digits with '.' or
     * ')'), and group 3 the optional item text. A marker must be followed by blanks or end the
     * line, so "1.5" is not an item.
     */
    private static final Pattern LIST_LINE = Pattern.compile("^([ \\t]*)([-*+]|\\d{1,9}[.)])(?:[ \\t]+(.*))?$");
    /**
     * Characters a backslash can escape in inline text; a backslash before any other character
     * stays as written.
     */
    private static final String ESCAPABLE = "\\`*_{}[]()#+-.!~>|<\"'";
    private static final int EXCL = 33;
    /**
     * An '@' followed by 1 to 24 characters that are neither whitespace nor '@'. The match is
     * greedy, so a longer word is coloured only for its first 24 characters.
     */
    private static final Pattern MENTION = Pattern.compile("@[^\\s@]{1,24}");
    /**
     * Link targets of the form "#digits", with one to twelve digits, become message jumps.
     */
    private static final Pattern MESSAGE_TARGET = Pattern.compile("^#(\\d{1,12})$");
    private static final Pattern WEB = Pattern.compile("^https?://[^\\s]+$", Pattern.CASE_INSENSITIVE);

    private FeedbackMarkdown() {}

    /**
     * Treats null as empty text and normalizes CRLF and lone CR to LF. The split uses limit -1, so
     * trailing empty lines are kept as entries.
     */
    static List<Block> parse(String raw) {
        String text = (raw == null ? "" : raw).replace("\r\n", "\n").replace('\r', '\n');
        return parse(Arrays.asList(text.split("\n", -1)), 0);
    }

    /**
     * Each loop step recognizes one block at index, in the fixed order fence, rule, heading,
     * quote, list, table, paragraph, and leaves index on the first line it did not consume. Blank
     * lines only separate blocks. depth is 0 at top level and 1 inside a quote, where quotes are
     * no longer recognized.
     */
    private static List<Block> parse(List<String> lines, int depth) {
        List<Block> result = new ArrayList<>();
        int index = 0;
        while (index < lines.size()) {
            String line = lines.get(index);
            if (line.trim().isEmpty()) { index++; continue; }

            Matcher fence = FENCE.matcher(line);
            if (fence.matches()) {
                int size = fence.group(1).length();
                List<String> code = new ArrayList<>();
                // Collects lines until a closing fence at least as long as the opening one; when
                // there is none, the block takes every remaining line.
                while (++index < lines.size()) {
                    Matcher close = FENCE_CLOSE.matcher(lines.get(index));
                    if (close.matches() && close.group(1).length() >= size) break;
                    code.add(lines.get(index));
                }
                // join keeps the inner lines unchanged, so indentation inside the code survives.
                Block block = new Block(CODE); block.text = join(code); result.add(block);
                // skip the closing fence line
                index++;
                continue;
            }

            // Checked before headings and lists so that "---" or "* * *" becomes a rule rather
            // than a list item.
            if (RULE_LINE.matcher(line).matches()) { result.add(new Block(RULE)); index++; continue; }

            Matcher heading = HEADING_LINE.matcher(line);
            if (heading.matches()) {
                Block block = new Block(HEADING);
                // Levels above 3 are clamped, so "####" renders like "###".
                block.level = Math.min(3, heading.group(1).length());
                String value = heading.group(2) == null ? "" : heading.group(2);
                // Drops an optional closing run of '#' after blanks, and a text made only of '#',
                // so "## Title ##" gives "Title".
                value = value.replaceAll("[ \\t]+#+$", "").replaceAll("^#+$", "");
                block.text = value.trim();
                result.add(block); index++; continue;
            }

            // Consecutive '>' lines are stripped and parsed again as their own document at depth
            // 1. A second '>' therefore stays in the text, since quotes are not recognized inside
            // a quote.
            if (depth == 0 && QUOTE_LINE.matcher(line).matches()) {
                List<String> nested = new ArrayList<>();
                while (index < lines.size()) {
                    Matcher quote = QUOTE_LINE.matcher(lines.get(index));
                    if (!quote.matches()) break;
                    nested.add(quote.group(1)); index++;
                }
                Block block = new Block(QUOTE);
                block.children.addAll(parse(nested, depth + 1));
                result.add(block);
                continue;
            }

            Matcher start = LIST_LINE.matcher(line);
            if (start.matches()) {
                Block block = new Block(LIST);
                // Indentation of the first item, with tabs counted as four columns. Later items
                // indented at least two columns more become level 2 and all others level 1, so
                // only two nesting levels exist and the first item is always level 1.
                int parent = indent(start.group(1));
                while (index < lines.size()) {
                    String current = lines.get(index);
                    Matcher item = LIST_LINE.matcher(current);
                    // Rule lines are excluded because "- - -" also matches the item pattern; they
                    // end the list and are picked up on the next outer step.
                    if (item.matches() && !RULE_LINE.matcher(current).matches()) {
                        int spaces = indent(item.group(1));
                        // Example: first item "- a" sets parent 0; "  - b" has 2 spaces and 2 >= 0
                        // + 2, so it is level 2; " - c" with 1 space stays level 1.
                        int level = spaces >= parent + 2 ? 2 : 1;
                        block.items.add(new Item(level, item.group(2), item.group(3) == null ? "" : item.group(3).trim()));
                        index++; continue;
                    }
                    // indented non-item lines continue the previous item
                    if (current.trim().isEmpty() || indent(leading(current)) < 2 || blockStart(current, depth)) break;
                    // The list was entered on an item line, so items is never empty here. A
                    // continuation line is joined to the item text with a newline; a line with
                    // less than two columns of indentation ends the list instead.
                    Item previous = block.items.get(block.items.size() - 1);
                    previous.text += "\n" + current.trim();
                    index++;
                }
                result.add(block);
                continue;
            }

            // Consecutive lines starting with '|' and containing another '|' are kept verbatim but
            // trimmed, as RAW, so no inline formatting is applied to table cells.
            if (isTable(line)) {
                List<String> table = new ArrayList<>();
                while (index < lines.size() && isTable(lines.get(index))) table.add(lines.get(index++).trim());
                Block block = new Block(RAW); block.text = join(table); result.add(block);
                continue;
            }

            // A paragraph runs until a blank line or a line that starts another block, so a list
            // or heading line directly after text starts a new block without a blank line in
            // between.
            List<String> paragraph = new ArrayList<>(); paragraph.add(line.trim());
            index++;
            while (index < lines.size() && !lines.get(index).trim().isEmpty() && !blockStart(lines.get(index), depth))
                paragraph.add(lines.get(index++).trim());
            Block block = new Block(PARA); block.text = join(paragraph); result.add(block);
        }
        return result;
    }

    /**
     * Uses the same tests as the main loop to stop paragraphs and list continuations; quote lines
     * count only at depth 0, as in the parse loop.
     */
    private static boolean blockStart(String line, int depth) {
        return FENCE.matcher(line).matches() || RULE_LINE.matcher(line).matches()
                || HEADING_LINE.matcher(line).matches()
                || (depth == 0 && QUOTE_LINE.matcher(line).matches())
                || LIST_LINE.matcher(line).matches() || isTable(line);
    }

    /**
     * True for a trimmed line of at least two characters that starts with '|' and has a second
     * '|', e.g. "|a|" but not "|a".
     */
    private static boolean isTable(String line) {
        String trimmed = line.trim();
        return trimmed.length() > 1 && trimmed.charAt(0) == '|' && trimmed.indexOf('|', 1) > 0;
    }

    /**
     * Leading spaces and tabs of a line, measured with indent to decide whether a line continues a
     * list item.
     */
    private static String leading(String line) {
        int index = 0;
        while (index < line.length() && (line.charAt(index) == ' ' || line.charAt(index) == '\t')) index++;
        return line.substring(0, index);
    }

    /**
     * Column width of leading whitespace with a tab counted as 4, so a tab plus a space gives 5.
     */
    private static int indent(String value) {
        int length = 0;
        for (int index = 0; index < value.length(); index++) length += value.charAt(index) == '\t' ? 4 : 1;
        return length;
    }

    /**
     * Joins with '\n' and adds no trailing newline; an empty list gives an empty string.
     */
    private static String join(List<String> lines) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < lines.size(); index++) {
            if (index > 0) builder.append('\n');
            builder.append(lines.get(index));
        }
        return builder.toString();
    }

    /**
     * Each top-level CODE block closes the current text run, so the result alternates CharSequence
     * runs and Code values in document order. For "a\n```\nx\n```\nb" it yields text "a", Code "x"
     * and text "b"; input with no blocks yields an empty list.
     */
    static List<Object> render(String raw, Style style, Links links) {
        List<Object> result = new ArrayList<>(); SpannableStringBuilder run = null;
        for (Block block : parse(raw)) {
            if (block.type == CODE) {
                if (run != null) result.add(finish(run, style));
                result.add(new Code(block.text)); run = null; continue;
            }
            // The first block of a run starts a new builder; each later block is preceded by a
            // gap, so blocks in a run are separated by a blank line.
            if (run == null) run = new SpannableStringBuilder(); else gap(run, style);
            block(block, run, style, links, 0);
        }
        if (run != null) result.add(finish(run, style));
        return result;
    }

    private static void gap(SpannableStringBuilder builder, Style style) {
        // Two newlines: the first ends the previous block, and the second forms an empty line
        // whose size span is half the body size. With textPx 30 the blank line is sized 15 px, so
        // block spacing is half a normal line.
        builder.append('\n'); int start = builder.length(); builder.append('\n');
        builder.setSpan(new AbsoluteSizeSpan(Math.max(1, Math.round(style.textPx * .5f))), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Appends one block's content at the end of out and sets the block's spans over just the range
     * it appended. depth counts quote nesting and switches lists to plain text markers.
     */
    private static void block(Block block, SpannableStringBuilder out, Style style, Links links, int depth) {
        int start = out.length();
        switch (block.type) {
            case HEADING -> {
                inline(block.text, out, style, links, 0, false);
                // An empty heading still gets one zero-width space, so the size and bold spans
                // cover a non-empty range and the line keeps its height.
                if (out.length() == start) out.append('\u200B');
                // Scale by level: 1 gives 1.27, 2 gives 1.15 and 3 gives 1.05 times the body size.
                float scale = block.level == 1 ? 1.27f : block.level == 2 ? 1.15f : 1.05f;
                out.setSpan(new RelativeSizeSpan(scale), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            case LIST -> list(block, out, style, links, depth);
            // Children are separated by the same half-height gaps as top-level blocks, and the bar
            // and dimmed colour then cover every child, including lists drawn with text markers.
            case QUOTE -> {
                for (int index = 0; index < block.children.size(); index++) {
                    if (index > 0) gap(out, style); block(block.children.get(index), out, style, links, depth + 1);
                }
                if (out.length() == start) out.append('\u200B');
                // The bar is at least 2 px wide and is followed by a 9 dp gap; both add to the
                // leading margin of each quoted line.
                out.setSpan(new Quote(Math.max(2, style.dp(3)), style.dp(9), style.quoteBar), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new ForegroundColorSpan(style.text2), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Reached only for code inside a quote, because render lifts top-level code blocks
            // out. The code stays in the text with monospace, background and a CodeMark, so
            // mentions inside it are not coloured.
            case CODE -> {
                out.append(block.text.isEmpty() ? "\u200B" : block.text);
                out.setSpan(new TypefaceSpan("monospace"), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new BackgroundColorSpan(style.codeBg), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new RelativeSizeSpan(.9f), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new CodeMark(), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // A rule is a single zero-width space whose line gets a horizontal bar from the Rule
            // span; the gaps around it give blank lines above and below.
            case RULE -> { out.append('\u200B'); out.setSpan(new Rule(style.rule, Math.max(1, style.dp(1))), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
            // Table text is appended without inline parsing, so markers such as "**" stay visible.
            case RAW -> out.append(block.text);
            default -> inline(block.text, out, style, links, 0, false);
        }
    }

    /**
     * Top-level items get Bullet leading-margin spans with measured marker columns, while items
     * inside a quote get literal markers. Items are separated by a single newline, not by a gap.
     */
    private static void list(Block block, SpannableStringBuilder out, Style style, Links links, int depth) {
        TextPaint paint = new TextPaint(); paint.setTextSize(style.textPx);
        int gap = style.dp(6);
        // Bullet column: the wider of the "•" glyph and 8 dp, plus the 6 dp gap and 2 dp more. At
        // density 2 with a 10 px glyph: max(10, 16) + 12 + 4 = 32 px.
        int bullet = Math.round(Math.max(paint.measureText("•"), style.dp(8))) + gap + style.dp(2);
        float numberWidth = 0;
        for (Item item : block.items) if (item.ordered) numberWidth = Math.max(numberWidth, paint.measureText(item.marker));
        // Number column: the widest ordered marker in this list plus the gap, so "1." and "10."
        // share one right-aligned column; it is just the gap when no item is ordered.
        int number = Math.round(numberWidth) + gap;
        for (int index = 0; index < block.items.size(); index++) {
            Item item = block.items.get(index);
            if (index > 0) out.append('\n');
            int start = out.length();
            // nested lists (inside quotes) use plain text markers instead of margin spans
            if (depth > 0) {
                // Level 2 items get four spaces of indent. Ordered items show their marker as
                // typed and bullets show "•", with no hanging indent for wrapped lines.
                out.append(item.level > 1 ? "    " : "").append(item.ordered ? item.marker + " " : "• ");
                inline(item.text, out, style, links, 0, false); continue;
            }
            inline(item.text, out, style, links, 0, false);
            // An empty item gets a zero-width space so its Bullet span has a range and the marker
            // is still drawn.
            if (out.length() == start) out.append('\u200B');
            // width is this item's own marker column. For level 2, parent becomes the column of
            // the nearest earlier level 1 item, so the item is shifted right by that amount.
            int width = item.ordered ? number : bullet, parent = 0;
            if (item.level > 1) {
                for (int prior = index - 1; prior >= 0; prior--)
                    if (block.items.get(prior).level == 1) { parent = block.items.get(prior).ordered ? number : bullet; break; }
                if (parent == 0) parent = bullet;
            }
            // Ordered items draw their typed marker; bullets use "•" at level 1 and "◦" at level
            // 2, whatever bullet character was typed.
            String marker = item.ordered ? item.marker : (item.level > 1 ? "◦" : "•");
            // Numbers use the secondary text colour and bullets the tertiary one. The span covers
            // the whole item, so wrapped lines and continuation lines share its margin.
            out.setSpan(new Bullet(marker, item.ordered, parent, width, gap, item.ordered ? style.text2 : style.text3),
                    start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static CharSequence finish(SpannableStringBuilder builder, Style style) {
        Matcher mention = MENTION.matcher(builder);
        while (mention.find()) {
            // getSpans over the match range finds any overlapping span, so a mention partly inside
            // a link or a code span is left uncoloured.
            if (builder.getSpans(mention.start(), mention.end(), CodeMark.class).length <= 0
                    && builder.getSpans(mention.start(), mention.end(), ClickableSpan.class).length <= 0)
                builder.setSpan(new ForegroundColorSpan(style.accent), mention.start(),
                        mention.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Appends text to out, replacing markup with spans. depth bounds recursion, and inLink blocks
     * nested links, bare URLs and #refs inside a link label, so the outer span stays the only
     * clickable one. Each branch either consumes its construct and continues or falls through to
     * copying one character.
     */
    private static void inline(String text, SpannableStringBuilder out, Style style, Links links, int depth, boolean inLink) {
        for (int index = 0; index < text.length();) {
            char current = text.charAt(index);
            // "\*" appends "*" and skips both characters; a trailing backslash, or one before a
            // character not in the list, is copied as is.
            if (current == '\\' && index + 1 < text.length() && ESCAPABLE.indexOf(text.charAt(index + 1)) >= 0) {
                out.append(text.charAt(index + 1)); index += 2; continue;
            }
            if (current == '`') {
                // The closing run must have exactly the same number of backticks, e.g. "``a`b``"
                // gives the code "a`b"; with no match the opening run is copied literally.
                int size = run(text, index, '`'); int close = findTicks(text, index + size, size);
                if (close < 0) { out.append(text, index, index + size); index += size; continue; }
                String code = text.substring(index + size, close).replace('\n', ' ');
                // One space is removed from each side when both are present and the content is not
                // only spaces, so "`` `x` ``" shows "`x`".
                if (code.length() >= 2 && code.charAt(0) == ' ' && code.charAt(code.length() - 1) == ' ' && !code.trim().isEmpty()) code = code.substring(1, code.length() - 1);
                // Thin spaces pad the code inside its background, and all four spans cover the
                // padding too.
                int start = out.length(); out.append('\u2009').append(code).append('\u2009');
                out.setSpan(new TypefaceSpan("monospace"), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new BackgroundColorSpan(style.codeBg), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new RelativeSizeSpan(.92f), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new CodeMark(), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = close + size; continue;
            }
            // images are shown as their "!" plus a plain link
            if (current == '!' && index + 1 < text.length() && text.charAt(index + 1) == '[') { out.append(current); index++; continue; }
            // link returns null when the brackets are not followed by a complete "(...)"
            // destination, and the '[' is then copied as text.
            if (current == '[' && !inLink && depth < MAX_DEPTH) {
                int[] destination = link(text, index);
                if (destination != null) {
                    String label = text.substring(index + 1, destination[0]);
                    String target = target(text.substring(destination[1], destination[2]));
                    int start = out.length();
                    // The label is formatted recursively with inLink set. An empty label shows the
                    // target instead, so "[](#12)" shows "#12".
                    inline(label.isEmpty() ? target : label, out, style, links, depth + 1, true);
                    // Only #number and http(s) targets yield a span; any other target leaves the
                    // label as plain text, and an empty output range gets no span.
                    Object span = linkSpan(target, style, links);
                    if (span != null && out.length() > start)
                        out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = destination[3]; continue;
                }
            }
            // emphasis returns 0 when the run cannot open or has no closer, and the run is then
            // copied as text. Copying the whole run keeps "**" from being read again one star at a
            // time.
            if ((current == '*' || current == '_') && depth < MAX_DEPTH) {
                int size = run(text, index, current);
                int next = emphasis(text, index, size, current, out, style, links, depth, inLink);
                if (next > 0) { index = next; continue; }
                out.append(text, index, index + size); index += size; continue;
            }
            // Only a run of exactly two tildes, followed by a non-blank character and closed by
            // another "~~", strikes through; single tildes and longer runs are copied.
            if (current == '~' && depth < MAX_DEPTH) {
                int size = run(text, index, '~');
                if (size == 2 && index + 2 < text.length() && !Character.isWhitespace(text.charAt(index + 2))) {
                    int close = closer(text, index + 2, 2, '~');
                    if (close > 0) {
                        int start = out.length();
                        inline(text.substring(index + 2, close), out, style, links, depth + 1, inLink);
                        out.setSpan(new StrikethroughSpan(), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        index = close + 2; continue;
                    }
                }
                out.append(text, index, index + size); index += size; continue;
            }
            if ((current == 'h' || current == 'H') && !inLink && (index == 0 || !isWord(text.charAt(index - 1)))) {
                int end = urlEnd(text, index);
                if (end > 0) {
                    String url = text.substring(index, end); int start = out.length(); out.append(url);
                    out.setSpan(new Url(url, links, style.link), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = end; continue;
                }
            }
            // "#123" references another message
            if (current == '#' && !inLink && (index == 0 || (!isWord(text.charAt(index - 1)) && text.charAt(index - 1) != '#'))) {
                // Takes at most 12 digits; the < 128 check keeps out non-ASCII digits that
                // Character.isDigit accepts.
                int end = index + 1;
                while (end < text.length() && end - index <= 12 && Character.isDigit(text.charAt(end)) && text.charAt(end) < 128) end++;
                // Needs at least one digit and no word character right after, so "#4521号" links
                // "#4521". A run of 13 or more digits is left alone, because the 13th digit is a
                // word character.
                if (end > index + 1 && (end >= text.length() || !isWord(text.charAt(end)))) {
                    long id = parseId(text.substring(index + 1, end));
                    int start = out.length(); out.append(text, index, end);
                    // "#0" gives id 0 and is copied without a span, but is still consumed as one
                    // unit.
                    if (id > 0)
                        out.setSpan(new Jump(id, links, style.link), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = end; continue;
                }
            }
            out.append(current); index++;
        }
    }

    /**
     * Returns the index after the closing run, or 0 when the run cannot be emphasis. Size 1 gives
     * italic, 2 gives bold and 3 gives both, so "***x***" makes "x" bold and italic.
     */
    private static int emphasis(String text, int index, int size, char marker, SpannableStringBuilder out, Style style, Links links, int depth, boolean inLink) {
        // An underscore run right after an ASCII letter or digit never opens, so "snake_case_name"
        // stays literal.
        if (marker == '_' && index > 0 && isAlnum(text.charAt(index - 1))) return 0;
        // Runs longer than three, runs at the end of the text and runs followed by whitespace do
        // not open, so "2 * 3 * 4" stays literal.
        if (size > 3 || index + size >= text.length() || Character.isWhitespace(text.charAt(index + size))) return 0;
        int close = closer(text, index + size, size, marker);
        if (close < 0) return 0;
        int start = out.length();
        inline(text.substring(index + size, close), out, style, links, depth + 1, inLink);
        if (size >= 2) out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (size != 2) out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return close + size;
    }

    /**
     * Finds the next run of exactly size markers that is not preceded by whitespace, skipping
     * escaped characters and code spans. For '_' the run must also not be followed by an ASCII
     * letter or digit. Returns -1 when there is none.
     */
    private static int closer(String text, int index, int size, char marker) {
        for (int position = index; position < text.length(); position++) {
            char current = text.charAt(position);
            if (current == '\\') { position++; continue; }
            if (current == '`') {
                int ticks = run(text, position, '`'); int after = findTicks(text, position + ticks, ticks);
                // A matched code span is skipped whole and an unmatched backtick run is skipped by
                // its length; the loop increment then moves past the last skipped character.
                if (after >= 0) position = after + ticks - 1; else position += ticks - 1; continue;
            }
            if (current != marker) continue;
            int run = run(text, position, marker);
            // The closing run must follow at least one character. Runs of another length are
            // skipped whole, so "**" does not close a single "*".
            if (run == size && position > index && !Character.isWhitespace(text.charAt(position - 1))) {
                if (marker != '_' || position + run >= text.length() || !isAlnum(text.charAt(position + run))) return position;
            }
            position += run - 1;
        }
        return -1;
    }

    /**
     * Length of the run of marker characters starting at index; 0 when the character there
     * differs.
     */
    private static int run(String text, int index, char marker) {
        int end = index;
        while (end < text.length() && text.charAt(end) == marker) end++;
        return end - index;
    }

    /**
     * Position of the next backtick run of exactly size, or -1; longer and shorter runs are
     * skipped whole.
     */
    private static int findTicks(String text, int index, int size) {
        for (int position = index; position < text.length(); position++)
            if (text.charAt(position) == '`') {
                int run = run(text, position, '`');
                if (run == size) return position;
                position += run - 1;
            }
        return -1;
    }

    // returns {label end, target start, target end, after link} or null
    private static int[] link(String text, int index) {
        // depth counts nested '[' in the label, so "[a [b] c](x)" ends at the last ']'. Escapes
        // and code spans are skipped so that brackets inside them do not count.
        int position = index + 1, depth = 0;
        while (position < text.length()) {
            char current = text.charAt(position);
            if (current == '\\') { position += 2; continue; }
            if (current == '`') {
                int size = run(text, position, '`'); int close = findTicks(text, position + size, size);
                if (close >= 0) { position = close + size; continue; }
                position += size; continue;
            }
            if (current == '[') depth++;
            else if (current == ']') {
                if (depth == 0) break;
                depth--;
            }
            position++;
        }
        // The label's ']' must be followed directly by '('. An unclosed label leaves position at
        // the end of the text and also gives null.
        if (position + 1 >= text.length() || text.charAt(position + 1) != '(') return null;
        // Parentheses in the destination may nest, as in "(a(b))"; a newline or a missing ')'
        // gives null.
        int start = position + 2, end = start, nested = 0;
        while (end < text.length()) {
            char current = text.charAt(end);
            if (current == '\n') return null;
            if (current == '\\') { end += 2; continue; }
            if (current == '(') nested++;
            else if (current == ')') {
                if (nested == 0) break;
                nested--;
            }
            end++;
        }
        // Example for "[ab](#1)" at index 0: label end 3, target start 5, target end 7, after link
        // 8.
        return end >= text.length() ? null : new int[]{position, start, end, end + 1};
    }

    /**
     * Trims, unwraps "<...>" up to the first '>', then keeps the text before the first space, so a
     * target followed by a quoted title yields just the target.
     */
    private static String target(String value) {
        String text = value.trim();
        if (text.startsWith("<") && text.indexOf('>') > 0) text = text.substring(1, text.indexOf('>'));
        int space = text.indexOf(' ');
        return (space > 0 ? text.substring(0, space) : text).trim();
    }

    // only message references and http(s) links become clickable
    private static Object linkSpan(String target, Style style, Links links) {
        // Targets like "#4521" become Jump spans when the id parses to a positive number; "#0"
        // gives no span.
        Matcher message = MESSAGE_TARGET.matcher(target);
        if (message.matches()) {
            long id = parseId(message.group(1));
            return id > 0 ? new Jump(id, links, style.link) : null;
        }
        // Any other scheme, relative path or plain text gives null, so such links show only their
        // label.
        return WEB.matcher(target).matches() ? new Url(target, links, style.link) : null;
    }

    /**
     * Returns the end index of a bare http or https URL starting at index, or -1 when the prefix
     * is missing or nothing follows it.
     */
    private static int urlEnd(String text, int index) {
        // Lowercases at most 8 characters so the prefix is compared without regard to letter case.
        String lower = text.substring(index, Math.min(text.length(), index + 8)).toLowerCase(Locale.ROOT);
        int prefix;
        if (lower.startsWith("https://")) prefix = 8;
        else if (lower.startsWith("http://")) prefix = 7;
        else return -1;
        int end = index + prefix;
        while (end < text.length()) {
            char current = text.charAt(end);
            // The URL stops at whitespace, control characters, non-ASCII characters, quotes, angle
            // brackets and backticks, so a following full-width punctuation mark is not included.
            if (current <= 32 || current > 126 || current == '<' || current == '>'
                    || current == '"' || current == '\'' || current == '`') break;
            end++;
        }
        // trim trailing punctuation and unbalanced closing parentheses
        while (end > index + prefix) {
            char current = text.charAt(end - 1);
            // Trailing sentence punctuation and emphasis markers are dropped one at a time, so a
            // URL ending a sentence loses its final dot.
            if (".,;:!?*_~".indexOf(current) >= 0) { end--; continue; }
            if (current == ')') {
                int opening = 0, closing = 0;
                for (int position = index; position < end; position++) {
                    if (text.charAt(position) == '(') opening++;
                    else if (text.charAt(position) == ')') closing++;
                }
                if (closing > opening) { end--; continue; }
            }
            break;
        }
        return end > index + prefix ? end : -1;
    }

    /**
     * Returns 0 for text that is not a valid long; callers treat 0 as no reference.
     */
    private static long parseId(String value) {
        try { return Long.parseLong(value); } catch (NumberFormatException ignored) { return 0; }
    }

    /**
     * ASCII only, so CJK characters are not alphanumeric here and a reference right after one
     * still links.
     */
    private static boolean isAlnum(char value) {
        return value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z' || value >= '0' && value <= '9';
    }

    /**
     * Word characters for reference and URL boundaries: ASCII letters, ASCII digits and '_'.
     */
    private static boolean isWord(char value) { return isAlnum(value) || value == '_'; }

    /**
     * Adds Jump spans for #number references to plain text with no other Markdown handling. It
     * keeps the same boundary rules as inline: not after a word character or '#', 1 to 12 digits,
     * and no word character after.
     */
    static void refs(SpannableString text, Style style, Links links) {
        String value = text.toString();
        for (int index = 0; index < value.length(); index++) {
            // A '#' directly after another '#' is skipped, so "##12" is not a reference.
            if (value.charAt(index) != '#' || index > 0 && (isWord(value.charAt(index - 1)) || value.charAt(index - 1) == '#')) continue;
            int end = index + 1;
            while (end < value.length() && end - index <= 12 && value.charAt(end) >= '0' && value.charAt(end) <= '9') end++;
            // Skips a '#' with no digits after it, or with digits followed by a word character
            // such as "#12a".
            if (end == index + 1 || end < value.length() && isWord(value.charAt(end))) continue;
            long id = parseId(value.substring(index + 1, end));
            if (id > 0)
                text.setSpan(new Jump(id, links, style.link), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Continues after the digits, since the loop increment lands on end.
            index = end - 1;
        }
    }

    /**
     * Builds the view for one message. Text runs become TextViews and code blocks become scrolling
     * boxes, and textWidth caps the width of both.
     */
    static LinearLayout view(Context context, String raw, int textWidth, Links links, Runnable longPress) {
        Style style = new Style(context, 15);
        LinearLayout result = Ui.column(context);
        result.setTag(TAG);
        List<Object> items = render(raw, style, links);
        for (int index = 0; index < items.size(); index++) {
            Object item = items.get(index);
            LinearLayout.LayoutParams params = Ui.lp(-2, -2);
            // The first item gets no top margin, so the column starts flush with its top.
            if (index > 0) params.topMargin = Ui.dp(context, 6);
            // Code boxes keep the params as built; CodeScroll itself caps their width at
            // textWidth.
            if (item instanceof Code code) {
                result.addView(codeBlock(context, code.text, textWidth, longPress), params);
                continue;
            }
            // Text items are switched to width -1, which is MATCH_PARENT.
            params.width = -1;
            CharSequence text = (CharSequence) item;
            TextView view = Ui.text(context, "", 15, Ui.TX);
            view.setText(text); view.setLineSpacing(Ui.dpf(context, 3), 1);
            view.setMaxWidth(textWidth);
            // A run that contains a rule gets a minimum width capped at textWidth, because the
            // rule is drawn across the line width and a run of short lines would otherwise show
            // only a short bar.
            if (text instanceof Spanned s && s.getSpans(0, text.length(), Rule.class).length > 0)
                view.setMinWidth(Math.min(textWidth, Ui.dp(context, 180)));
            result.addView(view, params);
        }
        return result;
    }

    /**
     * Code text is monospace and not wrapped, inside a scroll view capped at textWidth; empty code
     * shows one space so the box keeps a line's height.
     */
    private static View codeBlock(Context context, String value, int textWidth, Runnable longPress) {
        HorizontalScrollView scroll = new CodeScroll(context, textWidth, longPress);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setBackground(Ui.rounded(Ui.alpha(Ui.LINE, Ui.light ? .06f : .14f),
                Ui.alpha(Ui.LINE, Ui.light ? .10f : .18f), Ui.dpf(context, 8), Ui.dp(context, 1)));
        TextView view = Ui.text(context, value.isEmpty() ? " " : value, 13, Ui.TX);
        view.setTypeface(Typeface.MONOSPACE);
        view.setHorizontallyScrolling(true);
        view.setLineSpacing(Ui.dpf(context, 2), 1);
        int dp10 = Ui.dp(context, 10);
        view.setPadding(dp10, Ui.dp(context, 8), dp10, Ui.dp(context, 8));
        scroll.addView(view);
        scroll.setContentDescription("代码块");
        return scroll;
    }

    private static String spansOf(Spanned spanned, Class<?> type) {
        StringBuilder builder = new StringBuilder();
        for (Object span : spanned.getSpans(0, spanned.length(), type)) {
            if (type == StyleSpan.class && span instanceof StyleSpan style)
                builder.append(style.getStyle() == Typeface.BOLD ? "B"
                        : style.getStyle() == Typeface.ITALIC ? "I" : "S");
            builder.append('[').append(spanned.subSequence(spanned.getSpanStart(span),
                            spanned.getSpanEnd(span)).toString().replace("\u2009", "").replace("\u200B", ""))
                    .append(']');
        }
        return builder.toString();
    }

    /**
     * Compact text used by selfTest: "TEXT{...}" with span summaries or "CODE{...}", items joined
     * by " | ", then Jump ids, Url targets and Bullet markers with level 1 or 2.
     */
    private static String describe(List<Object> items) {
        StringBuilder result = new StringBuilder();
        for (Object item : items) {
            if (result.length() > 0) result.append(" | ");
            if (item instanceof Code code) {
                result.append("CODE{").append(code.text).append('}');
                continue;
            }
            Spanned text = (Spanned) item;
            result.append("TEXT{").append(text.toString().replace("\u2009", "").replace("\u200B", "")).append('}');
            String styles = spansOf(text, StyleSpan.class);
            if (!styles.isEmpty()) result.append(" style:").append(styles);
            Class<?>[] others = {StrikethroughSpan.class, TypefaceSpan.class, Jump.class, Url.class,
                    Bullet.class, Quote.class, Rule.class, RelativeSizeSpan.class};
            for (Class<?> kind : others) {
                String part = spansOf(text, kind);
                if (!part.isEmpty()) result.append(' ').append(kind.getSimpleName()).append(':').append(part);
            }
            // A bullet's level is reported as 2 when its indent is non-zero, and only level 2
            // items get a non-zero indent.
            for (Jump span : text.getSpans(0, text.length(), Jump.class)) result.append(" ->#").append(span.id);
            for (Url span : text.getSpans(0, text.length(), Url.class)) result.append(" ->").append(span.url);
            for (Bullet span : text.getSpans(0, text.length(), Bullet.class))
                result.append(" (").append(span.marker).append(span.indent > 0 ? ",2" : ",1").append(')');
        }
        return result.toString();
    }

    // renders fixed samples and reports which ones differ from the expected description
    static JSONObject selfTest(Context context) throws JSONException {
        // Each case pairs Markdown input with the describe string expected from render when links
        // is null.
        Style style = new Style(context, 15);
        String[][] cases = {
            {"**粗** *斜* ~~删~~ `代码`", "TEXT{粗 斜 删 代码} style:B[粗]I[斜] StrikethroughSpan:[删] TypefaceSpan:[代码] RelativeSizeSpan:[代码]"},
            {"# 一级\n## 二级\n#### 四级", "TEXT{一级\n\n二级\n\n四级} style:B[一级]B[二级]B[四级] RelativeSizeSpan:[一级][二级][四级]"},
            {"- 甲\n  - 乙\n1. 丙\n10. 丁", "TEXT{甲\n乙\n丙\n丁} Bullet:[甲][乙][丙][丁] (•,1) (◦,2) (1.,1) (10.,1)"},
            {"```\nx  = 1\n  y\n```\n后面", "CODE{x  = 1\n  y} | TEXT{后面}"},
            {"[问题 12 黑屏](#4521) 和 #99，见 https://example.com/a_b。", "TEXT{问题 12 黑屏 和 #99，见 https://example.com/a_b。} Jump:[问题 12 黑屏][#99] Url:[https://example.com/a_b] ->#4521 ->#99 ->https://example.com/a_b"},
            {"[点我](javascript:alert(1)) [文件](file:///sdcard/a)", "TEXT{点我 文件}"},
            {"<b>hi</b> & <script>", "TEXT{<b>hi</b> & <script>}"},
            {"snake_case_name 和 2 * 3 * 4", "TEXT{snake_case_name 和 2 * 3 * 4}"},
            {"> 引用一行\n> 第二行", "TEXT{引用一行\n第二行} Quote:[引用一行\n第二行]"},
            {"上面\n\n---\n\n下面", "TEXT{上面\n\n\n\n下面} Rule:[]"},
            {"| a | b |\n|---|---|\n| **1** | 2 |", "TEXT{| a | b |\n|---|---|\n| **1** | 2 |}"},
            {"`#123` 和 \\*不斜\\*", "TEXT{#123 和 *不斜*} TypefaceSpan:[#123] RelativeSizeSpan:[#123]"},
            {"__粗__ _斜_ ***粗斜***", "TEXT{粗 斜 粗斜} style:B[粗]I[斜]B[粗斜]I[粗斜]"},
            {"第一行\n第二行", "TEXT{第一行\n第二行}"},
            {"![图](https://x.com/a.png)", "TEXT{!图} Url:[图] ->https://x.com/a.png"},
            {"### 🎉 GT远程 电脑版 1.13.0 发布了\n- 修了黑屏\n\n**怎么更新**：点一下就行\n- [问题 12 远程时画面黑屏](#4521)（3 人）\n@小王 更新后再说",
                "TEXT{🎉 GT远程 电脑版 1.13.0 发布了\n\n修了黑屏\n\n怎么更新：点一下就行\n\n问题 12 远程时画面黑屏（3 人）\n\n@小王 更新后再说} style:B[🎉 GT远程 电脑版 1.13.0 发布了]B[怎么更新] Jump:[问题 12 远程时画面黑屏] Bullet:[修了黑屏][问题 12 远程时画面黑屏（3 人）] RelativeSizeSpan:[🎉 GT远程 电脑版 1.13.0 发布了] ->#4521 (•,1) (•,1)"},
            {"#123 开头不是标题", "TEXT{#123 开头不是标题} Jump:[#123] ->#123"},
            {"见 #4521号 和 abc#12", "TEXT{见 #4521号 和 abc#12} Jump:[#4521] ->#4521"},
            {"(https://a.com/x(1)) 末尾", "TEXT{(https://a.com/x(1)) 末尾} Url:[https://a.com/x(1)] ->https://a.com/x(1)"}
        };
        JSONArray failures = new JSONArray(); int pass = 0;
        for (String[] item : cases) {
            String got;
            // A runtime exception is recorded as the actual text, so one crashing sample counts as
            // a failure without stopping the others.
            try { got = describe(render(item[0], style, null)); }
            catch (RuntimeException error) { got = "异常 " + error; }
            if (got.equals(item[1])) pass++;
            else failures.put(new JSONObject().put("md", item[0]).put("want", item[1]).put("got", got));
        }
        // The result holds the pass count, the failure count and, for each failure, the input,
        // expected and actual strings.
        return new JSONObject().put("pass", pass).put("fail", failures.length()).put("failures", failures);
    }

    /**
     * Leading margin that draws a solid bar on the start side of every line it covers and indents
     * the text by bar plus gap.
     */
    static final class Quote implements LeadingMarginSpan {
        final int bar, gap, color;
        Quote(int bar, int gap, int color) { this.bar = bar; this.gap = gap; this.color = color; }
        @Override public int getLeadingMargin(boolean first) { return bar + gap; }
        @Override public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
            // Saves and restores the paint colour and style, so the text drawn with the same paint
            // afterwards keeps its own settings.
            int oldColor = p.getColor(); Paint.Style old = p.getStyle();
            p.setColor(color); p.setStyle(Paint.Style.FILL);
            // In right-to-left text x is the margin's right edge, so the bar is drawn to its left.
            float left = dir < 0 ? x - bar : x;
            c.drawRect(left, top, left + bar, bottom, p); p.setColor(oldColor); p.setStyle(old);
        }
    }

    /**
     * Hanging-indent marker span: the margin is indent plus column, and the marker is drawn inside
     * that space on the item's first line.
     */
    static final class Bullet implements LeadingMarginSpan {
        final String marker; final boolean ordered; final int indent, column, gap, color;
        Bullet(String marker, boolean ordered, int indent, int column, int gap, int color) {
            this.marker = marker; this.ordered = ordered; this.indent = indent; this.column = column; this.gap = gap; this.color = color;
        }
        @Override public int getLeadingMargin(boolean first) { return indent + column; }
        @Override public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
            // draw the marker only on the item's first line
            if (!(text instanceof Spanned s) || s.getSpanStart(this) != start) return;
            int oldColor = p.getColor(); p.setColor(color);
            float width = p.measureText(marker);
            // Ordered markers are right-aligned to end gap pixels before the text, and bullets are
            // centred in the column minus the gap. With column 32, gap 12 and a 10 px bullet, the
            // offset is indent + 5.
            float offset = ordered ? indent + column - gap - width : indent + Math.max(0, (column - gap - width) / 2f);
            // In right-to-left text the offset is measured leftward from x and the marker width is
            // subtracted, so the marker still ends at the offset.
            c.drawText(marker, dir >= 0 ? x + offset : x - offset - width, baseline, p);
            p.setColor(oldColor);
        }
    }

    /**
     * Draws a filled bar across the full line width; the line itself holds only a zero-width
     * space.
     */
    static final class Rule implements LineBackgroundSpan {
        final int color, thick;
        Rule(int color, int thick) { this.color = color; this.thick = thick; }
        @Override public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int line) {
            int oldColor = p.getColor(); Paint.Style old = p.getStyle();
            // y is the midpoint between line top and baseline, moved down by the thickness, and
            // the bar is centred on it.
            p.setColor(color); p.setStyle(Paint.Style.FILL); float y = (top + baseline) / 2f + thick;
            c.drawRect(left, y - thick / 2f, right, y + thick / 2f, p); p.setColor(oldColor); p.setStyle(old);
        }
    }

    // marks code text so mentions inside it are not highlighted
    static final class CodeMark {}

    /**
     * Underlined link-coloured span; a click passes the URL to Links.open and does nothing when
     * links is null, as in selfTest.
     */
    static final class Url extends ClickableSpan {
        final String url; private final Links links; private final int color;
        Url(String url, Links links, int color) { this.url = url; this.links = links; this.color = color; }
        @Override public void onClick(View value) { if (links != null) links.open(url); }
        @Override public void updateDrawState(TextPaint paint) { paint.setColor(color); paint.setUnderlineText(true); }
    }

    /**
     * Underlined message reference span; a click passes the id to Links.jump and does nothing when
     * links is null.
     */
    static final class Jump extends ClickableSpan {
        final long id; private final Links links; private final int color;
        Jump(long id, Links links, int color) { this.id = id; this.links = links; this.color = color; }
        @Override public void onClick(View value) { if (links != null) links.jump(id); }
        @Override public void updateDrawState(TextPaint paint) { paint.setColor(color); paint.setUnderlineText(true); }
    }

    /**
     * Horizontal scroller that caps its width at maxWidth and runs longPress after the system
     * long-press timeout, unless the finger moves more than the touch slop first.
     */
    static final class CodeScroll extends HorizontalScrollView {
        private final int maxWidth; private final Runnable longPress; private final int slop; private boolean fired; private float downX, downY;
        /**
         * Sets fired before calling longPress, so later events of the same gesture are consumed.
         */
        private final Runnable fire = new Runnable() {
            @Override public void run() {
                fired = true;
                if (longPress != null) longPress.run();
            }
        };
        CodeScroll(Context context, int maxWidth, Runnable longPress) {
            super(context); this.maxWidth = maxWidth; this.longPress = longPress;
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            if (maxWidth > 0) {
                int mode = View.MeasureSpec.getMode(widthSpec), size = View.MeasureSpec.getSize(widthSpec);
                // An unspecified or wider spec is replaced by maxWidth, exact when the parent
                // asked for an exact size and at-most otherwise; a maxWidth of 0 or less disables
                // the cap.
                if (mode == View.MeasureSpec.UNSPECIFIED || size > maxWidth)
                    widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, mode == View.MeasureSpec.EXACTLY
                            ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthSpec, heightSpec);
        }
        // long press detection that still lets the view scroll horizontally
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                // Each down resets fired and restarts the timer, so a long press fires at most
                // once per gesture.
                case MotionEvent.ACTION_DOWN -> { downX = event.getX(); downY = event.getY(); fired = false; removeCallbacks(fire); postDelayed(fire, ViewConfiguration.getLongPressTimeout()); }
                // Moving beyond the slop on either axis cancels the press, so a horizontal drag
                // scrolls instead of triggering it.
                case MotionEvent.ACTION_MOVE -> { if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) removeCallbacks(fire); }
                case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> removeCallbacks(fire);
            }
            // Once fired, the rest of the gesture is reported as handled and is not passed to the
            // scroll view, including later moves and the release.
            return fired || super.dispatchTouchEvent(event);
        }
    }
}
