/*
 * Runs the conversation screen: the constructor builds every view once (header and search bar,
 * notice strip, message list, reply and attachment bars, composer and emoji panel), and open
 * points them at one conversation and colours them for it. Each rebuild goes render → build →
 * Adapter.set: build turns inbox.thread into rows, folding reactions into the message they name,
 * resolving quotes and choosing status lines. getView then binds each row to a reused MsgRow or
 * DayRow. The atEnd and scrolling flags decide whether a rebuild follows the newest row or
 * restores the first visible row by its key. While search runs, inbox.finding blocks THREAD
 * rebuilds, and collect, step and focusMark keep the marks that styled paints as highlights.
 */
package com.dorrino.texts;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The conversation. Messages are drawn by our own adapter over a ListView, stacking from the
 * bottom. It follows the newest message while you're at the bottom and keeps your place once you
 * scroll away from it.
 */
final class ThreadScreen extends Screen {

    /**
     * Values of Item.type and of the adapter's view types; getViewTypeCount returns 3, so these
     * must stay 0, 1 and 2 for ListView to accept them as view types.
     */
    private static final int DAY = 0, IN = 1, OUT = 2;
    /** How far after a message in time the one it names may still be found. */
    static final long SKEW_MS = 120_000L;

    /**
     * Id of the conversation on screen; it stays null until the first open, and most handlers
     * below return early while it is null.
     */
    String conv;
    /**
     * Colour set of the open conversation, replaced in open; MsgRow.colours compares its cached
     * hue to this by identity to decide when to rebuild its drawables.
     */
    private Ui.Hue hue = Ui.BRAND;
    /**
     * Screen width in pixels, filled on first use by bubbleMax and kept from then on.
     */
    private int width;

    /**
     * Holds the rows of the current build; render replaces them as a whole through Adapter.set.
     */
    private final Adapter adapter = new Adapter();
    /**
     * Composer text per conversation for this session, written on every edit of input; open
     * prefers it over the stored draft, and sendNow drops the entry once the text has gone.
     */
    private final Map<String, String> drafts = new HashMap<>();
    /** Keys the user tapped to read the time. */
    private final Set<String> timed = new HashSet<>();

    // Anchor: at the bottom we trail the newest message; otherwise we keep the first visible cell.
    private boolean scrolling;
    /**
     * True means the next rebuild jumps to the last row; open and render(true) set it, and the
     * scroll listener recomputes it from atEndNow whenever the user scrolls.
     */
    private boolean atEnd = true;
    /**
     * loadingEarlier keeps a second page request from starting while one is in flight;
     * earlierFailed stops the scroll edge from retrying by itself, leaving the retry to the tap on
     * the header button.
     */
    private boolean loadingEarlier, earlierFailed;

    // In-thread search.
    private String query = "";
    /**
     * One entry per occurrence of the query, so a message holding it twice gives two entries with
     * the same message index.
     */
    private final List<int[]> marks = new ArrayList<>();   // {message index, char offset}
    /**
     * Parallel to marks, index for index: the key of the message each mark is in, used to find its
     * adapter row and to keep the current match across recollects.
     */
    private final List<String> markKeys = new ArrayList<>();
    /**
     * Index into marks of the current match, or -1 when there is none.
     */
    private int mark = -1;
    /**
     * Styled text per message key plus ":o" or ":i", stored as {plain text, spanned text}; open
     * clears it, and styled clears it once it holds more than 400 entries.
     */
    private final Map<String, Object[]> styledCache = new HashMap<>();
    /**
     * Tinted tile icons keyed by resource id times two plus one for outgoing, so each icon has at
     * most one copy per direction.
     */
    private final Map<Integer, Drawable> tileIcons = new HashMap<>();

    // Reaction, reply and attachment staged in the composer.
    private Model.Msg reactTo, replyTo;
    /**
     * The attachment staged for the next send; sendable counts it as content, so the send button
     * brightens even with no text.
     */
    private Inbox.Attachment pending;

    /**
     * The composer field; it stays package-visible so code outside this class can reach it.
     */
    final EditText input;
    /**
     * Package-visible as well; its first position is the "Earlier messages" header, so adapter
     * positions are list positions minus getHeaderViewsCount().
     */
    final ListView list;

    private final FrameLayout headerBox;
    private final LinearLayout header, findBar, noticeBox, replyBar, attachBar;
    private final TextView backBadge, name, findCount, notice, noticeAction, earlier,
            replyWho, replyText, attachName, attachSize;
    private final Ui.Keycap key;
    private final EditText find;
    private final View replyRule;
    private final Ui.Picture attachPicture;
    private final FrameLayout attachChip, send;
    private final ImageView sendIcon;
    private final LinearLayout composer;
    private final TextView emojiButton;
    private final FrameLayout attachButton;
    private final Emoji.Panel emojis;

    /**
     * Only the view tree and its listeners are set up here; colours that depend on the
     * conversation (header gradient, list wash, send button, reply rule) are applied in open.
     */
    ThreadScreen(MainActivity activity) {
        super(activity);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(ui.bg);

        headerBox = new FrameLayout(activity);

        header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(ui.dp(4), 0, ui.dp(4), 0);
        header.setMinimumHeight(ui.dp(58));
        // Back uses the activity's own back handling, so back() below gets the first chance to
        // close search or the emoji panel.
        FrameLayout back = ui.iconButton(R.drawable.ic_back, "Back", Color.WHITE,
                v -> activity.onBackPressed());
        // Unread count in other conversations.
        backBadge = ui.label("", 10.5f, Ui.BLACK, 0xFF14172E);
        // The count is a small white pill at least 17dp wide, so one digit still gets a round
        // badge, and it stays hidden until backCount finds unread messages.
        backBadge.setGravity(Gravity.CENTER);
        backBadge.setMinWidth(ui.dp(17));
        backBadge.setPadding(ui.dp(4), 0, ui.dp(4), 0);
        backBadge.setBackground(ui.rounded(Color.WHITE, 9));
        backBadge.setVisibility(View.GONE);
        // Pins the badge to the top-end corner of the back button at a fixed 17dp height; its
        // width wraps, so "99+" makes the pill wider.
        FrameLayout.LayoutParams bp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(17), Gravity.END | Gravity.TOP);
        bp.topMargin = ui.dp(3);
        back.addView(backBadge, bp);
        header.addView(back);

        // The name and avatar area is one pressable target that opens the details screen, the same
        // as the grid button further along.
        LinearLayout who = new LinearLayout(activity);
        who.setGravity(Gravity.CENTER_VERTICAL);
        who.setPadding(ui.dp(4), ui.dp(6), ui.dp(8), ui.dp(6));
        who.setBackground(ui.pressable(16));
        who.setFocusable(true);
        who.setClickable(true);
        who.setContentDescription("Photos, files and links");
        who.setOnClickListener(v -> activity.openDetails());
        // Avatar tile; open and changed set it from the conversation's hue, name and group flag.
        key = new Ui.Keycap(ui);
        key.setGlass(true);
        who.addView(key, new LinearLayout.LayoutParams(ui.dp(34), ui.dp(34)));
        name = ui.line("", 17, Ui.BLACK, Color.WHITE);
        name.setLetterSpacing(-0.01f);
        name.setPadding(ui.dp(10), 0, 0, 0);
        who.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(who, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        header.addView(ui.iconButton(R.drawable.ic_search, "Search in this conversation",
                Color.WHITE, v -> openFind()));
        header.addView(ui.iconButton(R.drawable.ic_grid, "Photos, files and links",
                Color.WHITE, v -> activity.openDetails()));
        headerBox.addView(header);

        // Shares headerBox with the header; openFind and closeFind swap which of the two is
        // visible, so only one shows at a time.
        findBar = new LinearLayout(activity);
        findBar.setGravity(Gravity.CENTER_VERTICAL);
        findBar.setPadding(ui.dp(4), ui.dp(7), ui.dp(4), ui.dp(7));
        findBar.setVisibility(View.GONE);
        findBar.addView(ui.iconButton(R.drawable.ic_close, "Close search", Color.WHITE,
                v -> closeFind()));
        find = new EditText(activity);
        find.setHint("Search this conversation");
        find.setSingleLine(true);
        find.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        find.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        find.setTypeface(ui.face(Ui.MEDIUM));
        find.setTextSize(15.5f);
        find.setTextColor(Color.WHITE);
        find.setHintTextColor(0xB3FFFFFF);
        find.setBackground(ui.rounded(0x33FFFFFF, 20));
        find.setPadding(ui.dp(14), 0, ui.dp(14), 0);
        // Each edit lowercases and trims the query and calls collect(true), which selects the last
        // match, the one nearest the newest messages.
        find.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                query = s.toString().trim().toLowerCase(Locale.ROOT);
                collect(true);
            }
        });
        // The keyboard's search key moves to the earlier match, the same as the up arrow, and
        // returning true stops the default editor action.
        find.setOnEditorActionListener((v, a, e) -> { step(-1); return true; });
        findBar.addView(find, new LinearLayout.LayoutParams(0, ui.dp(40), 1));
        findCount = ui.line("", 12.5f, Ui.HEAVY, Color.WHITE);
        findCount.setPadding(ui.dp(8), 0, ui.dp(2), 0);
        findBar.addView(findCount);
        findBar.addView(ui.iconButton(R.drawable.ic_up, "Earlier match", Color.WHITE,
                v -> step(-1)));
        findBar.addView(ui.iconButton(R.drawable.ic_down, "Later match", Color.WHITE,
                v -> step(1)));
        headerBox.addView(findBar);
        col.addView(headerBox);

        // Default wording only; render rewrites the text and visibility on every rebuild.
        notice = ui.label("You can reply after their next text reaches the relay phone.",
                13, Ui.BOLD, ui.text);
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8));
        noticeBox = new LinearLayout(activity);
        noticeBox.setOrientation(LinearLayout.VERTICAL);
        noticeBox.setGravity(Gravity.CENTER_HORIZONTAL);
        noticeBox.addView(notice, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Asks the inbox to take the conversation out of Filtered; a failure reported to the
        // callback shows a message for 3000 ms.
        noticeAction = ui.textButton("Move to the inbox", ui.link, v ->
                inbox.setFiltered(conv, false, ok -> {
                    if (!ok) activity.say("Couldn't move it to the inbox. Check the connection.",
                            3000);
                }));
        noticeAction.setPadding(ui.dp(14), ui.dp(4), ui.dp(14), ui.dp(8));
        noticeAction.setContentDescription("Move to the inbox");
        noticeAction.setVisibility(View.GONE);
        noticeBox.addView(noticeAction);
        noticeBox.setVisibility(View.GONE);
        col.addView(noticeBox);

        // Rows stack from the bottom, and with TRANSCRIPT_MODE_NORMAL the list follows new rows
        // only while its last row is in view, matching the atEnd logic below.
        list = new ListView(activity);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setStackFromBottom(true);
        list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setVerticalScrollBarEnabled(false);
        list.setScrollingCacheEnabled(false);
        list.setAnimationCacheEnabled(false);
        list.setClipToPadding(false);
        list.setPadding(0, ui.dp(6), 0, ui.dp(8));

        // Starts a page load by hand; render switches its text between the plain label, "Loading…"
        // and the retry text.
        earlier = ui.textButton("Earlier messages", ui.link, v -> loadEarlier());
        earlier.setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(10));
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER);
        head.addView(earlier);
        // Added as a header that can't be selected, so every list position is one more than its
        // adapter position.
        list.addHeaderView(head, null, false);
        list.setAdapter(adapter);

        // Positions here count the header, so it is subtracted before the lookup; getItem returns
        // null for the header itself.
        list.setOnItemClickListener((parent, view, pos, id) -> {
            Item it = adapter.getItem(pos - list.getHeaderViewsCount());
            if (it == null || it.msg == null) return;
            // Tapping a failed message that can be resent sends it again; any other tap shows or
            // hides its time.
            if (it.type == OUT && "failed".equals(it.msg.status)
                    && !it.msg.unchecked && !inbox.wasRetried(it.msg)
                    && (!it.msg.text.isEmpty()
                    || (it.msg.media != null && it.msg.media.localUri != null))) {
                // Same conditions as "retryable" in build, so a row only resends when its status
                // line offered "Tap to retry" or waits for a connection.
                inbox.sendAgain(it.msg);
                return;
            }
            // Toggles the timestamp: remove returns false when the key was absent, and then it is
            // added instead.
            if (!timed.remove(it.msg.k)) timed.add(it.msg.k);
            adapter.notifyDataSetChanged();
        });
        // Returning true consumes the long press, so no click follows it.
        list.setOnItemLongClickListener((parent, view, pos, id) -> {
            Item it = adapter.getItem(pos - list.getHeaderViewsCount());
            if (it == null || it.msg == null) return false;
            actions(view, it);
            return true;
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView v, int state) {
                // Any drag or fling counts as user scrolling; setSelection calls don't change the
                // scroll state, so they never set this and atEnd survives programmatic jumps.
                if (state != SCROLL_STATE_IDLE) { scrolling = true; return; }
                // Settled: note whether the newest message is in view.
                scrolling = false;
                // Once the list settles, atEnd records whether the last row ends within 4dp of the
                // bottom.
                atEnd = atEndNow();
            }
            @Override public void onScroll(AbsListView v, int first, int visible, int total) {
                // atEnd is refreshed on every scroll step while the user scrolls, so reaching the
                // bottom by hand re-arms following.
                if (scrolling) atEnd = atEndNow();
                // Reaching the top edge pulls in the page before it; after a failure, the tap does.
                if (first == 0 && visible > 0 && total > 1 && conv != null
                        && inbox.hasEarlier(conv) && !loadingEarlier && !earlierFailed
                        && v.getChildAt(0) != null
                        && v.getChildAt(0).getTop() >= -ui.dp(4)
                        && !inbox.finding) loadEarlier();
            }
        });
        // Weight 1 with zero height lets the list take all the height the bars around it leave.
        col.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Reply bar
        replyBar = new LinearLayout(activity);
        replyBar.setGravity(Gravity.CENTER_VERTICAL);
        replyBar.setPadding(ui.dp(14), ui.dp(6), ui.dp(4), 0);
        replyBar.setVisibility(View.GONE);
        // Vertical accent strip; open colours it with the conversation's hue.
        replyRule = new View(activity);
        replyBar.addView(replyRule, new LinearLayout.LayoutParams(ui.dp(3), ui.dp(34)));
        LinearLayout reTexts = new LinearLayout(activity);
        reTexts.setOrientation(LinearLayout.VERTICAL);
        reTexts.setPadding(ui.dp(10), 0, ui.dp(6), 0);
        replyWho = ui.line("", 12.5f, Ui.HEAVY, ui.text2);
        replyText = ui.line("", 13.5f, Ui.BODY, ui.text3);
        reTexts.addView(replyWho);
        reTexts.addView(replyText);
        replyBar.addView(reTexts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        replyBar.addView(ui.iconButton(R.drawable.ic_close, "Cancel the reply",
                ui.text2, v -> replyTo(null)));
        col.addView(replyBar);

        // Attachment bar
        attachBar = new LinearLayout(activity);
        attachBar.setGravity(Gravity.CENTER_VERTICAL);
        attachBar.setPadding(ui.dp(12), ui.dp(6), ui.dp(4), 0);
        attachBar.setVisibility(View.GONE);
        attachPicture = new Ui.Picture(ui, 10);
        attachBar.addView(attachPicture, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        attachChip = ui.chip(R.drawable.ic_file, Ui.BRAND.hi, ui.chipBg(Ui.BRAND.hi));
        attachBar.addView(attachChip);
        LinearLayout atTexts = new LinearLayout(activity);
        atTexts.setOrientation(LinearLayout.VERTICAL);
        atTexts.setPadding(ui.dp(10), 0, ui.dp(6), 0);
        attachName = ui.line("", 13.5f, Ui.BOLD, ui.text);
        attachSize = ui.line("", 12.5f, Ui.BODY, ui.text3);
        atTexts.addView(attachName);
        atTexts.addView(attachSize);
        attachBar.addView(atTexts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        attachBar.addView(ui.iconButton(R.drawable.ic_close, "Remove the attachment",
                ui.text2, v -> attach(null)));
        col.addView(attachBar);

        // Emoji panel
        emojis = new Emoji.Panel(activity, ui, activity.prefs);
        emojis.setVisibility(View.GONE);
        emojis.onPick = this::picked;

        // Composer
        composer = new LinearLayout(activity);
        composer.setGravity(Gravity.BOTTOM);
        composer.setPadding(ui.dp(4), ui.dp(6), ui.dp(8), ui.dp(8));
        emojiButton = ui.button("\uD83D\uDE42", 20, Ui.BODY, ui.text);
        emojiButton.setGravity(Gravity.CENTER);
        emojiButton.setContentDescription("Emoji");
        emojiButton.setBackground(ui.pressable(14));
        emojiButton.setFocusable(true);
        emojiButton.setClickable(true);
        emojiButton.setIncludeFontPadding(false);
        emojiButton.setOnClickListener(v -> toggleEmojis());
        composer.addView(emojiButton, new LinearLayout.LayoutParams(ui.dp(40), ui.dp(44)));
        attachButton = ui.iconButton(R.drawable.ic_plus, "Attach a picture or file",
                ui.text, v -> activity.pickAttachment());
        composer.addView(attachButton, new LinearLayout.LayoutParams(ui.dp(40), ui.dp(44)));

        // Multi-line with sentence capitals and autocorrect; the Enter key is handled separately
        // by the key listener.
        input = new EditText(activity);
        input.setHint("Text message");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMaxLines(5);
        input.setMinHeight(ui.dp(44));
        input.setTypeface(ui.face(Ui.BODY));
        input.setTextSize(15.5f);
        input.setTextColor(ui.text);
        input.setHintTextColor(ui.text3);
        input.setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(10));
        GradientDrawable field = ui.rounded(ui.surface, 22);
        // The field only gets an outline in the light theme.
        if (!ui.dark) field.setStroke(Math.max(1, ui.dp(1)), ui.line);
        input.setBackground(ui.pressable(field, 22));
        // Every edit updates the send button's brightness and keeps this conversation's draft
        // current in drafts.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                sendable();
                if (conv != null) drafts.put(conv, s.toString());
            }
        });
        // Only Enter from a hardware keyboard sends; Shift+Enter and the on-screen keyboard's
        // Enter reach the field and make a new line. Both the down and up events are consumed, so
        // the up never types a newline after the send.
        input.setOnKeyListener((v, code, event) -> {
            boolean hw = (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0
                    && event.getDeviceId() != KeyCharacterMap.VIRTUAL_KEYBOARD;
            if ((code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && !event.isShiftPressed() && hw) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) sendNow();
                return true;
            }
            return false;
        });
        // Focusing or tapping the field closes the emoji panel, so the panel and the soft keyboard
        // are not both open.
        input.setOnFocusChangeListener((v, has) -> {
            if (has && emojis.getVisibility() == View.VISIBLE) showEmojis(false);
        });
        input.setOnClickListener(v -> {
            if (emojis.getVisibility() == View.VISIBLE) showEmojis(false);
        });
        composer.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Starts dimmed at 0.45 alpha; sendable sets full alpha once there is text or a staged
        // attachment.
        send = new FrameLayout(activity);
        send.setContentDescription("Send");
        send.setFocusable(true);
        send.setClickable(true);
        send.setOnClickListener(v -> sendNow());
        sendIcon = ui.icon(R.drawable.ic_send, Color.WHITE, 22);
        send.addView(sendIcon, new FrameLayout.LayoutParams(ui.dp(22), ui.dp(22), Gravity.CENTER));
        send.setAlpha(0.45f);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44));
        sp.setMarginStart(ui.dp(8));
        composer.addView(send, sp);
        col.addView(composer);
        // The emoji panel sits under the composer, so opening it pushes the composer up by its
        // height.
        col.addView(emojis, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(236)));

        // The column becomes the screen's root view.
        root = col;
    }

    /**
     * Top inset pads the header and the find bar, bottom inset pads the composer, or the emoji
     * panel when it is open. For example, with the panel open and bottom 48px, the composer keeps
     * only its 8dp and the panel gets the 48px. When the keyboard appears while the panel is open,
     * the panel closes.
     */
    @Override void insets(int top, int bottom, boolean ime) {
        header.setPadding(ui.dp(4), top, ui.dp(4), 0);
        findBar.setPadding(ui.dp(4), top + ui.dp(7), ui.dp(4), ui.dp(7));
        boolean emoji = emojis.getVisibility() == View.VISIBLE;
        // With the emoji panel open, the panel takes the bottom inset instead of the composer.
        composer.setPadding(ui.dp(4), ui.dp(6), ui.dp(8), (emoji ? 0 : bottom) + ui.dp(8));
        emojis.setPadding(0, 0, 0, emoji ? bottom : 0);
        if (ime && emoji) showEmojis(false);
    }

    /**
     * Resets per-conversation state, restores the draft, tells the inbox which thread is open,
     * then renders fresh and jumps to the last row.
     */
    void open(String convId) {
        // Switching conversations drops the search, a staged reply and attachment, and the
        // emoji panel.
        if (conv != null && !conv.equals(convId)) {
            closeFind();
            replyTo(null);
            attach(null);
            showEmojis(false);
        }
        conv = convId;
        hue = Ui.hueFor(convId);
        // New conversation: follow the newest message, forget tapped timestamps and drop styled
        // text cached for the previous one.
        atEnd = true;
        timed.clear();
        styledCache.clear();
        Model.Conv c = inbox.convs.get(convId);
        name.setText(c != null ? c.name : "Conversation");
        key.set(hue, c != null ? c.name : "", c != null && c.group);
        headerBox.setBackground(ui.gradient(hue.base, hue.partner,
                GradientDrawable.Orientation.TL_BR, 0));
        findBar.setBackground(null);

        // The conversation's colour behind the top of the list, fading out.
        GradientDrawable bloom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { Ui.alpha(hue.base, ui.dark ? 0.24f : 0.10f), Ui.alpha(hue.base, 0f) });
        LayerDrawable wash = new LayerDrawable(new Drawable[] { new ColorDrawable(ui.bg), bloom });
        wash.setLayerHeight(1, ui.dp(220));
        wash.setLayerGravity(1, Gravity.FILL_HORIZONTAL | Gravity.TOP);
        list.setBackground(wash);
        send.setBackground(ui.pressable(ui.gradient(hue.base, hue.partner,
                GradientDrawable.Orientation.TL_BR, 22), 22));
        replyRule.setBackground(ui.rounded(hue.base, 2));
        loadingEarlier = false;
        earlierFailed = false;
        // A draft from this session wins over the stored one.
        String draft = drafts.containsKey(convId) ? drafts.get(convId)
                : activity.prefs.draft(convId);
        input.setText(draft != null ? draft : "");
        // Cursor goes to the end of the restored draft.
        input.setSelection(input.getText().length());
        // The inbox learns the open thread before render reads inbox.thread for it.
        inbox.openThread(convId);
        render(true);
        // The last list position is the item count plus the header minus one.
        list.setSelection(adapter.getCount() + list.getHeaderViewsCount() - 1);
    }

    /**
     * Persists the composer text for the current conversation; hidden calls it whenever the screen
     * goes away.
     */
    void saveDraft() {
        if (conv == null) return;
        activity.prefs.setDraft(conv, input.getText().toString());
    }

    /**
     * Marks the inbox as showing this thread, refreshes the unread badge, and with a hardware
     * keyboard attached and not hidden puts focus in the composer, otherwise on the list.
     */
    @Override void shown() {
        inbox.view = "thread";
        if (conv != null) inbox.current = conv;
        backCount();
        Configuration cfg = activity.getResources().getConfiguration();
        // With a hardware keyboard out, typing goes straight into the composer.
        boolean physical = cfg.keyboard != Configuration.KEYBOARD_NOKEYS
                && cfg.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
        if (physical) input.requestFocus();
        else list.requestFocus();
    }

    /**
     * Leaving the screen closes the keyboard and the emoji panel and stores the draft.
     */
    @Override void hidden() {
        hideKeyboard();
        showEmojis(false);
        saveDraft();
    }

    /**
     * Back closes search first, then the emoji panel; false lets the caller handle back itself.
     */
    @Override boolean back() {
        if (findBar.getVisibility() == View.VISIBLE) { closeFind(); return true; }
        if (emojis.getVisibility() == View.VISIBLE) { showEmojis(false); return true; }
        return false;
    }

    /**
     * A printable key while neither text field has focus and the panel is closed moves focus to
     * the end of the composer; false leaves the event unconsumed.
     */
    @Override boolean typed(KeyEvent event) {
        if (printable(event) != 0 && !input.hasFocus() && !find.hasFocus()
                && emojis.getVisibility() != View.VISIBLE) {
            input.requestFocus();
            input.setSelection(input.getText().length());
        }
        return false;
    }

    /**
     * Does nothing until a conversation is open; "all" passes through to render as its fresh flag.
     */
    @Override void changed(int what, boolean all) {
        if (conv == null) return;
        // LIST: the conversations; THREAD: the messages.
        if ((what & Inbox.LIST) != 0) {
            backCount();
            Model.Conv c = inbox.convs.get(conv);
            if (c != null) {
                name.setText(c.name);
                key.set(hue, c.name, c.group);
            }
        }
        // THREAD with a search running doesn't rebuild, so marks keep pointing at the rows they
        // were found in.
        if ((what & Inbox.THREAD) != 0 && !inbox.finding) render(all);
    }

    /**
     * The badge hides at zero and caps its text, so 150 unread shows "99+".
     */
    private void backCount() {
        int n = inbox.unreadElsewhere();
        backBadge.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        backBadge.setText(n > 99 ? "99+" : String.valueOf(n));
    }

    /** Why a failed send didn't go out, from its code. */
    static String notSent(String code) {
        switch (code == null ? "" : code) {
            case "refused":        return "The inbox refused it.";
            case "offline":        return "Couldn't reach the inbox.";
            case "too_big_mms":    return "Too big for an MMS from the relay phone.";
            case "too_big":        return "Too big to send as MMS from the relay phone.";
            case "stopped":        return "Relay stopped mid-send. Check the relay phone first.";
            case "future":         return "This phone's clock is ahead of the relay phone's. "
                                           + "Check the time.";
            case "again":          return "Already handled once.";
            case "unchecked":      return "The relay phone couldn't check it.";
            case "old":            return "Too old to send by the time it reached the relay phone.";
            case "no_fallback":    return "No way to reply yet. Turn on SMS fallback in Paigr Relay.";
            case "no_number":      return "No number for SMS fallback.";
            case "group":          return "Group replies work after their next text.";
            case "no_attach":      return "Attachments can't be sent to this conversation from here.";
            case "attach_perm":    return "Allow SMS fallback in Paigr Relay to send attachments.";
            case "too_big_here":   return "That file is too big to send (25 MB at most).";
            case "attach_fetch":   return "The relay phone couldn't fetch the attachment.";
            case "start_sms":      return "Texting a new number needs SMS fallback on in Paigr Relay.";
            case "unknown_conv":   return "The relay phone doesn't know this conversation.";
            case "local":          return "Couldn't read that file on this phone.";
            case "before_move":    return "Written before the relay phone moved to this inbox.";
            case "sms_failed":     return "SMS fallback failed.";
            case "mms_failed":     return "MMS failed on the relay phone.";
            default:               return "The relay phone couldn't send it.";
        }
    }

    /**
     * What a message says without the quote it carries. An unchecked message is shown as it came.
     */
    static String shown(Model.Msg m) {
        if (m.unchecked) return m.text;
        Words.Quote q = Words.quote(m.text);
        return q != null ? q.body : m.text;
    }

    // Web addresses in a message's text.
    private static final Pattern URL = Pattern.compile(
            "\\bhttps?://[^\\s<>\"']+|\\bwww\\.[^\\s<>\"']+\\.[^\\s<>\"']+",
            Pattern.CASE_INSENSITIVE);

    /**
     * Whether a message is of the kind a reaction or quote named. "own" and "link" are judged
     * here; media kinds by MIME type.
     */
    private static boolean kindMatches(Model.Msg m, String kind) {
        // A null kind never matches; "own" matches any outgoing message, "link" any text holding
        // an address, and the media kinds check the MIME prefix. Any other kind, such as "file",
        // matches every message with media.
        if (kind == null) return false;
        if ("own".equals(kind)) return m.out();
        if ("link".equals(kind)) return !m.text.isEmpty() && URL.matcher(m.text).find();
        if (m.media == null) return false;
        String mime = m.media.mime == null ? "" : m.media.mime.toLowerCase(Locale.US);
        switch (kind) {
            case "image": return mime.startsWith("image/");
            case "audio": return mime.startsWith("audio/");
            case "video": return mime.startsWith("video/");
            default:      return true;
        }
    }

    /**
     * The message a quote or reaction points at: the nearest matching one before it (up to 400
     * back), or failing that one shortly after it in time.
     */
    private static int target(List<Model.Msg> rows, int at, String quote, String kind) {
        // Looks back at most 400 messages: at index 1000 it checks 999 down to 600. Only then does
        // it look forward, while the later message's time is within SKEW_MS of this one's, and it
        // gives -1 when neither finds a match.
        for (int j = at - 1; j >= 0 && j >= at - 400; j--)
            if (names(rows.get(j), quote, kind)) return j;
        long atTs = rows.get(at).ts;
        for (int j = at + 1; j < rows.size() && rows.get(j).ts - atTs <= SKEW_MS; j++)
            if (names(rows.get(j), quote, kind)) return j;
        return -1;
    }

    /**
     * Decides whether one message fits a quote's words or, when no words are given, a kind.
     */
    private static boolean names(Model.Msg m, String quote, String kind) {
        // Unchecked messages are never pointed at.
        if (m.unchecked) return false;
        // Quoted words match either the text as shown or the full text.
        if (quote != null) return Words.sameWords(quote, shown(m)) || Words.sameWords(quote, m.text);
        return kindMatches(m, kind);
    }

    /** What an attachment line says it was, for a quote that named no words. */
    private static String kindOfQuoteLine(String quoted) {
        // Matches a quote line after trimming and ignoring case, so " Picture " gives "image"; any
        // other line gives null and is matched as words.
        switch ((quoted == null ? "" : quoted.trim()).toLowerCase(Locale.ROOT)) {
            case "picture":         return "image";
            case "video":           return "video";
            case "voice message":   return "audio";
            case "attachment":      return "file";
            default:                return null;
        }
    }

    // Rows are built in full, then handed to the adapter in one piece.
    private List<Item> build(List<Model.Msg> msgs) {
        // Works in passes over the thread: fold reactions, find the last outgoing row, compute day
        // labels, then emit DAY and message items in order.
        List<Item> items = new ArrayList<>();
        Model.Conv c = inbox.convs.get(conv);
        boolean group = c != null && c.group;
        String who = c != null ? c.name : "";
        int n = msgs.size();

        // Reactions are folded into the message they react to.
        boolean[] folded = new boolean[n];
        Map<Integer, List<Model.Msg>> reacts = new HashMap<>();
        // Each reaction found in a plain text message is attached to its target's index; a
        // reaction with no target stays a normal row.
        for (int i = 0; i < n; i++) {
            Model.Msg r = msgs.get(i);
            if (r.unchecked || r.media != null) continue;
            Words.Reaction rx = Words.reaction(r.text);
            if (rx == null) continue;
            int t = target(msgs, i, rx.to, rx.kind);
            if (t < 0) continue;
            List<Model.Msg> at = reacts.get(t);
            if (at == null) reacts.put(t, at = new ArrayList<>());
            at.add(r);
            // A failed reaction of our own stays as a row of its own.
            folded[i] = !(r.out() && "failed".equals(r.status));
        }
        // The last outgoing message still shown as a row; only it, and failed or queued ones, get
        // a status line.
        int lastOut = -1;
        for (int i = 0; i < n; i++) if (msgs.get(i).out() && !folded[i]) lastOut = i;

        // Day labels, worked out once per message.
        String[] day = new String[n];
        // Format.day runs once per message here rather than in the run checks below.
        for (int i = 0; i < n; i++) day[i] = Format.day(msgs.get(i).ts);

        // label holds the day of the last DAY item emitted; a message whose day differs starts a
        // new DAY item carrying that day and the clock time of its first message.
        String label = "";
        Model.Msg prev = null;
        int prevAt = -1;
        for (int i = 0; i < n; i++) {
            if (folded[i]) continue;
            Model.Msg m = msgs.get(i);
            if (!day[i].equals(label)) {
                label = day[i];
                Item d = new Item();
                d.type = DAY;
                d.day = label + ", " + Format.clock(activity, m.ts);
                items.add(d);
            }
            // The neighbour for run checks is the next message not folded into another, so a
            // folded reaction never splits a run.
            int j = i + 1;
            while (j < n && folded[j]) j++;
            Model.Msg next = j < n ? msgs.get(j) : null;

            Item it = new Item();
            it.type = m.out() ? OUT : IN;
            it.msg = m;
            it.index = i;
            // A run also breaks where the day changes.
            it.runStart = !Model.sameRun(prev, m)
                    || (prevAt >= 0 && !day[prevAt].equals(day[i]));
            // A run ends where the next shown message belongs to another run or falls on another
            // day; day[j] is only read when next exists.
            it.runEnd = !Model.sameRun(m, next) || (next != null && !day[j].equals(day[i]));
            // Sender names appear only on incoming group messages at the start of a run, and never
            // on unchecked ones.
            it.sender = !m.out() && group && !m.sender.isEmpty()
                    && it.runStart && !m.unchecked;

            // Status lines go only on outgoing messages that failed, are still queued, or are the
            // last shown outgoing one.
            if (m.out() && ("failed".equals(m.status) || "queued".equals(m.status)
                    || i == lastOut)) {
                if ("queued".equals(m.status)) it.status = "Sending…";
                else if ("failed".equals(m.status)) {
                    it.failed = true;
                    // Offer the retry only where tapping the row would send it again.
                    boolean retryable = !m.unchecked && !inbox.wasRetried(m)
                            && (!m.text.isEmpty() || (m.media != null && m.media.localUri != null));
                    // Order matters: waiting for a connection is checked first, then an earlier
                    // resend, and only then is the failure code explained.
                    if (Inbox.waitsForConnection(m)) it.status = "Waiting for a connection. "
                            + "Tap to send now.";
                    else if (inbox.wasRetried(m)) it.status = "Not sent. Sent again below.";
                    else it.status = "Not sent. " + notSent(m.code)
                            + (retryable ? " Tap to retry." : "");
                } else if ("sms".equals(m.via)) it.status = "Sent as SMS";
                else if ("mms".equals(m.via)) it.status = "Sent as MMS";
                else if ("phone".equals(m.via)) it.status = "Sent from the relay phone";
                else it.status = "Sent";
            }

            // Quotes are only resolved for checked messages; the row then knows whose words were
            // quoted and which message to jump to.
            if (!m.unchecked) {
                it.quote = Words.quote(m.text);
                if (it.quote != null) {
                    // A quote that only names an attachment, such as "Voice message", is matched
                    // by kind (audio) rather than by words.
                    String qk = kindOfQuoteLine(it.quote.quoted);
                    int t = target(msgs, i, qk == null ? it.quote.quoted : null, qk);
                    if (t >= 0) {
                        Model.Msg src = msgs.get(t);
                        it.quoteKey = src.k;
                        // Our own messages show as "You", others by sender, falling back to the
                        // conversation name.
                        it.quoteWho = src.out() ? "You"
                                : !src.sender.isEmpty() ? src.sender : who;
                    }
                }
            }

            // Replays the reactions in thread order; the LinkedHashMap keeps emojis in order of
            // first use. If A adds one emoji, B adds the same one and A then removes it, the chip
            // ends with count 1, by [B].
            List<Model.Msg> here = reacts.get(i);
            if (here != null) {
                Map<String, Chip> chips = new LinkedHashMap<>();
                for (Model.Msg r : here) {
                    Words.Reaction rx = Words.reaction(r.text);
                    if (rx == null) continue;
                    String person = r.out() ? "You"
                            : !r.sender.isEmpty() ? r.sender : who;
                    Chip chip = chips.get(rx.emoji);
                    if (rx.removed) {
                        // A removal only counts when that person is listed, so removing a reaction
                        // never seen added changes nothing; a chip that falls to zero is dropped.
                        if (chip != null && chip.by.remove(person)) {
                            chip.count--;
                            chip.mine = chip.by.contains("You");
                            if (chip.count <= 0) chips.remove(rx.emoji);
                        }
                    } else {
                        if (chip == null) chips.put(rx.emoji, chip = new Chip(rx.emoji));
                        // The same person adding the same emoji twice is counted once.
                        if (!chip.by.contains(person)) {
                            chip.by.add(person);
                            chip.count++;
                            if (r.out()) chip.mine = true;
                        }
                    }
                }
                // Rows without a remaining chip keep chips null, which hides the chip strip in
                // bind.
                if (!chips.isEmpty()) it.chips = new ArrayList<>(chips.values());
            }

            items.add(it);
            prev = m;
            prevAt = i;
        }
        return items;
    }

    /** fresh: go to the newest message whatever the list was showing. */
    private void render(boolean fresh) {
        // Updates the notice strip and the earlier button, captures the scroll anchor, rebuilds
        // all rows, then restores the scroll.
        if (conv == null) return;
        Model.Conv c = inbox.convs.get(conv);
        // An unknown conversation counts as repliable, as does a one-to-one chat when SMS fallback
        // is on.
        boolean canReply = c == null || c.canReply || (!c.group && inbox.smsFallbackOn());
        String startedNumber = inbox.startedWith(conv);

        // A filtered conversation says why, and offers to move it back to the inbox.
        noticeAction.setVisibility(c != null && c.filtered ? View.VISIBLE : View.GONE);
        // Only the first fitting case shows: filtered, then a newly started number with no
        // messages yet, then a page that failed to load, then the relay's bad health, and last the
        // can't-reply text.
        if (c != null && c.filtered) {
            notice.setText("user".equals(c.filteredBy)
                    ? "In Filtered."
                    : "In Filtered: Messages on the relay phone keeps this conversation quiet "
                    + "(spam, or notifications off for it).");
            notice.setVisibility(View.VISIBLE);
        } else if (startedNumber != null && inbox.thread(conv).isEmpty())
            { notice.setText("Your first text to " + Numbers.pretty(startedNumber)
                    + " goes out as SMS from your relay phone."); notice.setVisibility(View.VISIBLE); }
        else if (inbox.pageWaiting(conv)) {
            notice.setText("Couldn't load this conversation. It comes when the inbox "
                    + "answers again.");
            notice.setVisibility(View.VISIBLE);
        } else if ("bad".equals(Inbox.health(inbox.relay, System.currentTimeMillis()).level))
            { notice.setText("The relay phone is offline. Texts go out when it's back.");
             notice.setVisibility(View.VISIBLE); }
        else { notice.setText("You can reply after their next text reaches the relay phone.");
            notice.setVisibility(canReply ? View.GONE : View.VISIBLE); }
        // The box follows the notice's visibility, so it hides when the notice does.
        noticeBox.setBackgroundColor(ui.tint(hue));
        noticeBox.setVisibility(notice.getVisibility());

        // The button stays after a failure even when the inbox reports no earlier pages, so the
        // retry tap remains reachable.
        earlier.setVisibility(inbox.hasEarlier(conv) || earlierFailed
                ? View.VISIBLE : View.GONE);
        earlier.setText(loadingEarlier ? "Loading…"
                : earlierFailed ? "Couldn't load. Tap to try again" : "Earlier messages");

        // Before swapping rows, notes the first visible non-header row, its key (message key or
        // "day:" label) and its pixel top, so the same row can be put back at the same offset.
        int hdr = list.getHeaderViewsCount();
        int anchorAt = Math.max(list.getFirstVisiblePosition(), hdr);
        View anchor = list.getChildAt(anchorAt - list.getFirstVisiblePosition());
        Item anchorItem = adapter.getItem(anchorAt - hdr);
        String keep = null;
        int top = 0;
        if (anchorItem != null && anchor != null) {
            keep = anchorItem.msg != null ? anchorItem.msg.k : "day:" + anchorItem.day;
            top = anchor.getTop();
        }

        // Rows are rebuilt from the inbox's current thread every time; nothing is patched in
        // place.
        adapter.set(build(inbox.thread(conv)));
        if (fresh) atEnd = true;
        // Following the end wins; otherwise the anchor row is put back by key, and if it no longer
        // exists the list keeps wherever setting the new rows left it.
        if (atEnd) list.setSelection(adapter.getCount() + list.getHeaderViewsCount() - 1);
        else if (keep != null) {
            int pos = adapter.indexOf(keep);
            if (pos >= 0) list.setSelectionFromTop(pos + list.getHeaderViewsCount(), top);
        }
    }

    /**
     * An empty list counts as at the end. Otherwise the last position must be visible with its
     * bottom at most 4dp below the padded bottom edge.
     */
    private boolean atEndNow() {
        int count = list.getCount();
        if (count == 0 || list.getChildCount() == 0) return true;
        if (list.getLastVisiblePosition() < count - 1) return false;
        View last = list.getChildAt(list.getChildCount() - 1);
        return last == null || last.getBottom() <= list.getHeight() - list.getPaddingBottom() + ui.dp(4);
    }

    /**
     * Captures the conversation id so a reply arriving after a switch is ignored; a negative count
     * from the callback marks the load as failed.
     */
    private void loadEarlier() {
        if (loadingEarlier || conv == null) return;
        loadingEarlier = true;
        earlierFailed = false;
        earlier.setText("Loading…");
        String at = conv;
        inbox.loadEarlier(n -> {
            // The flag clears even when the user has moved on, so the next conversation can load
            // pages.
            loadingEarlier = false;
            if (!at.equals(conv)) return;
            earlierFailed = n < 0;
            // render(false) keeps the user's place, so older rows appear above without a jump.
            render(false);
        });
    }

    /**
     * Marks the row's time as shown and places the row a third of the way down the list; an
     * unknown key does nothing.
     */
    private void jumpTo(String key) {
        int pos = adapter.indexOf(key);
        if (pos < 0) return;
        // Show its time so the message jumped to stands out.
        timed.add(key);
        adapter.notifyDataSetChanged();
        list.setSelectionFromTop(pos + list.getHeaderViewsCount(),
                Math.max(0, list.getHeight() / 3));
    }

    /**
     * Text counts only if it has something besides whitespace.
     */
    private void sendable() {
        boolean has = input.getText().toString().trim().length() > 0 || pending != null;
        send.setAlpha(has ? 1f : 0.45f);
    }

    /**
     * Takes the trimmed text and, when replying with text, wraps it in a quote of the replied
     * message. pending is copied before attach(null) clears it, then the composer, draft, reply
     * and attachment are all cleared before the send goes to the inbox. A reply with only an
     * attachment goes without a quote.
     */
    private void sendNow() {
        String t = input.getText().toString().trim();
        if (t.isEmpty() && pending == null) return;
        if (conv == null) return;
        if (replyTo != null && !t.isEmpty())
            t = Words.quoteText(replyTo.text, Words.kindOf(replyTo.media), t);
        Inbox.Attachment staged = pending;
        input.setText("");
        drafts.remove(conv);
        activity.prefs.setDraft(conv, "");
        replyTo(null);
        attach(null);

        inbox.send(conv, t, staged);

    }

    /**
     * null hides the bar; otherwise it names whose message is answered, shows it on one line and
     * opens the keyboard on the composer.
     */
    void replyTo(Model.Msg m) {
        replyTo = m;
        replyBar.setVisibility(m == null ? View.GONE : View.VISIBLE);
        if (m == null) return;
        Model.Conv c = inbox.convs.get(conv);
        replyWho.setText("Replying to " + (m.out() ? "you"
                : !m.sender.isEmpty() ? m.sender : c != null ? c.name : "them"));
        String body = shown(m);
        // A message with only media shows its media kind instead of empty text.
        String line = body.isEmpty() && m.media != null ? m.media.kind() : body;
        replyText.setText(line.replace('\n', ' '));
        input.requestFocus();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        if (imm != null) imm.showSoftInput(input, 0);
    }

    /**
     * null clears the staged attachment. Otherwise the file is described as {MIME type, name,
     * size}; if the inbox refuses that type or size, the reason shows for 5000 ms and any
     * attachment already staged is left as it was.
     */
    void attach(Uri uri) {
        if (uri == null) {
            pending = null;
            attachBar.setVisibility(View.GONE);
            attachPicture.setBitmap(null);
            sendable();
            return;
        }
        String[] info = Media.describeLocal(activity.getContentResolver(), uri);
        long size = Long.parseLong(info[2]);
        String why = inbox.cantSend(info[0], size);
        if (why != null) {
            activity.say(why, 5000);
            return;
        }
        // Lasting read access keeps the file readable after this screen goes; providers that
        // refuse it throw, and the attachment is staged anyway.
        try {
            activity.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (RuntimeException ignored) {
            // Not every provider grants lasting access.
        }
        pending = new Inbox.Attachment(uri, info[0], info[1], size);
        attachBar.setVisibility(View.VISIBLE);
        attachName.setText(info[1]);
        attachSize.setText(Opener.mediaKind(info[0])
                + (size > 0 ? ", " + Format.bytes(size) : ""));
        // Images get a thumbnail, other files the generic chip.
        boolean image = info[0].startsWith("image/");
        attachPicture.setVisibility(image ? View.VISIBLE : View.GONE);
        attachChip.setVisibility(image ? View.GONE : View.VISIBLE);
        attachPicture.setBitmap(null);
        // The thumbnail callback only paints if the same uri is still staged, so a late result for
        // a replaced attachment is dropped.
        if (image) {
            String at = uri.toString();
            inbox.media.local(at, ui.dp(44), b -> {
                Inbox.Attachment p = pending;
                if (p != null && at.equals(p.uri.toString())) attachPicture.setBitmap(b);
            });
        }
        sendable();
        input.requestFocus();
    }

    /**
     * Opening from the composer button clears any reaction target, so a pick inserts text.
     */
    private void toggleEmojis() {
        boolean show = emojis.getVisibility() != View.VISIBLE;
        reactTo = null;   // the sheet also opens for reactions, and must not leave one armed
        showEmojis(show);
    }

    /**
     * Does nothing if the panel is already in the wanted state. Opening hides the keyboard and
     * moves focus to the grid; closing clears any reaction target. insets is rerun because the
     * bottom inset moves between composer and panel.
     */
    private void showEmojis(boolean show) {
        if (show == (emojis.getVisibility() == View.VISIBLE)) return;
        emojis.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) { hideKeyboard(); input.clearFocus(); emojis.focusGrid(); }
        else reactTo = null;
        insets(activity.insetTop, activity.insetBottom, false);
    }

    /**
     * With a reaction target, the pick is sent as a reaction and the panel closes; otherwise the
     * emoji goes in at the cursor.
     */
    private void picked(String emoji) {
        if (reactTo != null) {
            // Picking for a reaction sends it and closes the panel.
            Model.Msg m = reactTo;
            showEmojis(false);
            inbox.react(m, emoji, false);
            return;
        }
        // getSelectionStart is -1 when the field has no selection, so the clamp inserts at the
        // start.
        int at = Math.max(0, input.getSelectionStart());
        input.getText().insert(at, emoji);
    }

    private void hideKeyboard() {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    // Search within the conversation, loading all of it first where it isn't held yet.
    private void openFind() {
        if (conv == null) return;
        inbox.finding = true;
        header.setVisibility(View.GONE);
        findBar.setVisibility(View.VISIBLE);
        find.setText("");
        find.requestFocus();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        if (imm != null) imm.showSoftInput(find, 0);
        if (!inbox.complete.contains(conv)) {
            findCount.setText("Loading…");
            String c = conv;
            inbox.loadWhole(c, () -> {
                // The result is dropped if the user switched conversations or closed search while
                // it loaded.
                if (!c.equals(conv) || !inbox.finding) return;
                findCount.setText("");
                // Rebuild before collecting: collect only marks messages the adapter holds.
                adapter.set(build(inbox.thread(conv)));
                collect(true);
            });
        }
    }

    /**
     * Returns at once when search is neither running nor showing, so open and back can call it
     * freely.
     */
    void closeFind() {
        if (!inbox.finding && findBar.getVisibility() != View.VISIBLE) return;
        inbox.finding = false;
        query = "";
        // Remembers the key of the current match before the marks are cleared.
        String at = mark >= 0 && mark < markKeys.size() ? markKeys.get(mark) : null;
        marks.clear();
        markKeys.clear();
        mark = -1;
        findBar.setVisibility(View.GONE);
        header.setVisibility(View.VISIBLE);
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(find.getWindowToken(), 0);
        // Stay on the last match if there was one, otherwise follow the newest message.
        atEnd = at == null;
        render(false);
        if (at != null) jumpTo(at);
    }

    /**
     * Rebuilds the marks for the current query over messages the adapter holds. last=true selects
     * the final match; otherwise the previous match is kept by key when it still exists. Matches
     * don't overlap: the query "aa" in "aaa" gives only offset 0, and "ok" in "ok ok" gives
     * offsets 0 and 3.
     */
    private void collect(boolean last) {
        String keep = mark >= 0 && mark < marks.size() ? markKeys.get(mark) : null;
        marks.clear();
        markKeys.clear();
        List<Model.Msg> msgs = inbox.thread(conv);
        if (!query.isEmpty()) {
            for (int i = 0; i < msgs.size(); i++) {
                Model.Msg m = msgs.get(i);
                // Only messages the list holds can be marked.
                if (m.unchecked || adapter.indexOf(m.k) < 0) continue;
                String txt = shown(m).toLowerCase(Locale.ROOT);
                for (int at = txt.indexOf(query); at >= 0; at = txt.indexOf(query, at + query.length())) {
                    marks.add(new int[] { i, at });
                    markKeys.add(m.k);
                }
            }
        }
        if (!last && keep != null) {
            int k = markKeys.indexOf(keep);
            if (k >= 0) mark = k;
        }
        // With matches, focusMark overwrites this with "n of m".
        if (query.isEmpty()) findCount.setText("");
        else if (marks.isEmpty()) findCount.setText("None");
        // Falls back to the last match whenever the kept index is missing or out of range; with no
        // marks this leaves -1.
        if (last || mark < 0 || mark >= marks.size()) mark = marks.size() - 1;
        adapter.notifyDataSetChanged();
        focusMark();
    }

    private void step(int dir) {
        if (marks.isEmpty()) return;
        // Wraps in both directions: with three marks, going back from 0 gives ((−1 % 3) + 3) % 3 =
        // 2.
        mark = ((mark + dir) % marks.size() + marks.size()) % marks.size();
        adapter.notifyDataSetChanged();
        focusMark();
    }

    /**
     * Shows "n of m" and scrolls the match's row a third of the way down.
     */
    private void focusMark() {
        if (mark < 0 || mark >= marks.size()) return;
        findCount.setText((mark + 1) + " of " + marks.size());
        int pos = adapter.indexOf(markKeys.get(mark));
        if (pos < 0) return;
        list.setSelectionFromTop(pos + list.getHeaderViewsCount(),
                Math.max(0, list.getHeight() / 3));
    }

    /**
     * Builds a focusable popup of actions for one message: quick reactions and Reply (checked,
     * non-temporary messages), Copy, Save, Send again when they apply, and a row showing the time.
     */
    private void actions(View anchor, Item item) {
        Model.Msg m = item.msg;
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6));
        col.setBackground(ui.rounded(ui.dark ? ui.surface2 : ui.surface, 16));
        col.setElevation(ui.dp(8));
        PopupWindow pop = new PopupWindow(
                col, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setElevation(ui.dp(8));

        // Unchecked and temporary messages can't be reacted or replied to.
        if (!m.unchecked && !m.temp) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ui.dp(4), ui.dp(2), ui.dp(4), ui.dp(6));
            // Each quick emoji knows whether this user already reacted with it, and passes that to
            // inbox.react so the tap removes rather than adds.
            for (String em : Emoji.QUICK) {
                boolean has = false;
                if (item.chips != null) {
                    for (Chip ch : item.chips) if (ch.emoji.equals(em) && ch.mine) has = true;
                }
                TextView b = ui.button(em, 22, Ui.BODY, ui.text);
                b.setGravity(Gravity.CENTER);
                b.setIncludeFontPadding(false);
                b.setPadding(ui.dp(4), ui.dp(5), ui.dp(4), ui.dp(5));
                b.setContentDescription((has ? "Remove " : "React ") + em);
                b.setBackground(ui.pressable(has ? ui.rounded(ui.tint(hue), 12) : null, 12));
                b.setFocusable(true);
                b.setClickable(true);
                final boolean mine = has;
                b.setOnClickListener(v -> { pop.dismiss(); inbox.react(m, em, mine); });
                row.addView(b, new LinearLayout.LayoutParams(ui.dp(38), ui.dp(38)));
            }
            // Arms reactTo before opening the panel, so the next pick is sent as a reaction.
            row.addView(ui.iconButton(R.drawable.ic_plus, "More emoji", ui.text2,
                    v -> { pop.dismiss(); reactTo = m; showEmojis(true); }),
                    new LinearLayout.LayoutParams(ui.dp(38), ui.dp(38)));
            col.addView(row);

            col.addView(action(R.drawable.ic_back, "Reply", () -> {
                pop.dismiss(); replyTo(m); }));
        }
        // Copies the text as shown, without the quote it carries.
        if (!m.unchecked && !m.text.isEmpty()) col.addView(action(R.drawable.ic_copy, "Copy text",
                () -> {
            pop.dismiss();
            ClipboardManager cm = activity.getSystemService(ClipboardManager.class);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Text", shown(m)));
            activity.say("Copied.", 1500);
        }));
        // Offered when the media has a path or a preview to save.
        if (m.media != null && (m.media.path != null || m.media.preview != null)) {
            col.addView(action(R.drawable.ic_save, "Save to Downloads", () -> {
                pop.dismiss(); Viewer.save(activity, m); }));
        }
        // A failed message of ours with text or a local file to send again.
        if (m.out() && "failed".equals(m.status) && !m.unchecked
                && (!m.text.isEmpty() || (m.media != null && m.media.localUri != null))) {
            col.addView(action(R.drawable.ic_retry, "Send again", () -> {
                pop.dismiss(); inbox.sendAgain(m); }));
        }
        // The time row only closes the popup.
        String when = Format.day(m.ts) + ", " + Format.clock(activity, m.ts);
        col.addView(action(R.drawable.ic_info, when, pop::dismiss));

        // Opens to the side of the row, 60dp in for outgoing and 12dp for incoming, and raised by
        // half the row's height.
        pop.showAsDropDown(anchor, m.out() ? ui.dp(60) : ui.dp(12), -anchor.getHeight() / 2);
        // Focus goes to the first entry so a keyboard can move through the popup.
        if (col.getChildCount() > 0) col.getChildAt(0).requestFocus();
    }

    /**
     * Makes one popup row; the icon is mutated before tinting so the tint stays on this copy.
     */
    private View action(int icon, String title, Runnable then) {
        TextView t = ui.label(title, 15, Ui.BOLD, ui.text);
        Drawable d = activity.getDrawable(icon).mutate();
        d.setTint(ui.text2);
        d.setBounds(0, 0, ui.dp(19), ui.dp(19));
        t.setCompoundDrawablesRelative(d, null, null, null);
        t.setCompoundDrawablePadding(ui.dp(12));
        t.setPadding(ui.dp(12), ui.dp(11), ui.dp(18), ui.dp(11));
        t.setBackground(ui.pressable(12));
        t.setFocusable(true);
        t.setClickable(true);
        t.setContentDescription(title);
        t.setOnClickListener(v -> then.run());
        return t;
    }

    /** Drop the punctuation a sentence leaves on the end of the address. */
    private static String trimUrl(String url) {
        return url.replaceAll("[.,!?;:'\")\\]]+$", "");
    }

    /**
     * Adds link spans and, while searching, match highlights; the cache is skipped during search
     * since highlights change with each query.
     */
    private CharSequence styled(Model.Msg m, String text, int index, boolean own) {
        // Cached only while no search is running, since highlights depend on the query.
        String key = query.isEmpty() ? m.k + (own ? ":o" : ":i") : null;
        if (key != null) {
            Object[] hit = styledCache.get(key);
            // A hit is used only when the message text is unchanged, since the key alone doesn't
            // cover edits to the text.
            if (hit != null && text.equals(hit[0])) return (CharSequence) hit[1];
        }
        SpannableString s = new SpannableString(text);
        Matcher u = URL.matcher(text);
        while (u.find()) {
            // Trailing punctuation is left out of the link.
            String url = trimUrl(u.group());
            if (url.isEmpty()) continue;
            String target = url.toLowerCase(Locale.ROOT).startsWith("http") ? url
                    : "https://" + url;
            // The span covers only the trimmed address, starting where the match did.
            s.setSpan(new Link(target, own ? Color.WHITE : ui.link),
                    u.start(), u.start() + url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!query.isEmpty()) {
            for (int i = 0; i < marks.size(); i++) {
                int[] mk = marks.get(i);
                // Only marks of this message are painted, and any past the text's end are skipped;
                // the current match is amber, the rest paler.
                if (mk[0] != index || mk[1] > text.length()) continue;
                int color = i == mark ? 0xFFFFB300 : ui.dark ? 0x99B38600 : 0xFFFFE28A;
                s.setSpan(new BackgroundColorSpan(color), mk[1],
                        Math.min(text.length(), mk[1] + query.length()),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (key != null) {
            // Keeps the cache bounded by emptying it once it passes 400 entries.
            if (styledCache.size() > 400) styledCache.clear();
            styledCache.put(key, new Object[] { text, s });
        }
        return s;
    }

    /**
     * Opens its address in whatever app handles it, shows a message when none can, and draws
     * underlined in the given colour.
     */
    private final class Link extends ClickableSpan {
        final String href;
        final int color;
        Link(String href, int color) { this.href = href; this.color = color; }
        @Override public void onClick(View w) {
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href))); }
            catch (ActivityNotFoundException e) {
                activity.say("Nothing on this phone can open that link.", 2500);
            }
        }
        @Override public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(true);
        }
    }

    /**
     * Bubbles may take 78% of the screen width: 1080px gives 842px.
     */
    private int bubbleMax() {
        if (width == 0) width = activity.getResources().getDisplayMetrics().widthPixels;
        return (int) (width * 0.78f);
    }

    /** Corners in radius-array order: top-left, top-right, bottom-right, bottom-left. */
    private float[] corners(boolean out, boolean up, boolean down) {
        float big = ui.dp(19), tight = ui.dp(6);
        float tl = out || up ? big : tight;
        float bl = out || down ? big : tight;
        float tr = out && !up ? tight : big;
        float br = out && !down ? tight : big;
        // GradientDrawable wants an x and y radius per corner, hence each value twice.
        return new float[] { tl, tl, tr, tr, br, br, bl, bl };
    }

    /**
     * Unchecked messages get a plain outlined surface, outgoing ones the hue gradient, incoming
     * ones white with an outline or the dark hue tint.
     */
    private Drawable bubble(boolean out, boolean up, boolean down, boolean unchecked) {
        GradientDrawable g;
        if (unchecked) {
            g = new GradientDrawable();
            g.setColor(ui.dark ? ui.surface : ui.surface2);
            g.setStroke(Math.max(1, ui.dp(1)), ui.line);
        } else if (out) {
            g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[] { hue.base, hue.partner });
        } else {
            g = new GradientDrawable();
            if (ui.dark) g.setColor(hue.tintDark);
            else { g.setColor(Color.WHITE); g.setStroke(Math.max(1, ui.dp(1)), ui.line); }
        }
        g.setCornerRadii(corners(out, up, down));
        return g;
    }

    /**
     * Tinted white on outgoing tiles and with the hue on incoming ones, at 20dp square, and kept
     * for reuse.
     */
    private Drawable tileIcon(int res, boolean out) {
        int key = res * 2 + (out ? 1 : 0);
        Drawable d = tileIcons.get(key);
        if (d == null) {
            d = activity.getDrawable(res).mutate();
            d.setTint(out ? Color.WHITE : hue.base);
            d.setBounds(0, 0, ui.dp(20), ui.dp(20));
            tileIcons.put(key, d);
        }
        return d;
    }

    /**
     * One list row: a DAY label, or a message with its run edges, optional sender, status, quote
     * and reaction chips.
     */
    static final class Item {
        int type;
        String day;          // DAY
        Model.Msg msg;
        int index;           // position in the thread's messages, for search marks
        boolean runStart, runEnd, sender, failed;
        String status, quoteWho, quoteKey;
        Words.Quote quote;
        List<Chip> chips;
    }

    /**
     * One emoji's reactions on a message: who gave it, how many, and whether "You" is among them.
     */
    static final class Chip {
        final String emoji;
        final List<String> by = new ArrayList<>();
        int count;
        boolean mine;
        Chip(String emoji) { this.emoji = emoji; }
    }

    /**
     * Stretches the quote strip to the bubble's full inner width once the bubble has measured its
     * content, so a short quote doesn't leave the strip narrower than the text below it.
     */
    static final class Bubble extends LinearLayout {
        private final View quote;

        Bubble(Context c, View quote) {
            super(c);
            this.quote = quote;
        }

        /**
         * Measures once with the quote wrapping. If the quote is showing and narrower than the
         * space inside the bubble, it measures again with the quote at that width and then resets
         * the params, so the next measure starts from wrapping again.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            LayoutParams quoteParams = (LayoutParams) quote.getLayoutParams();
            quoteParams.width = LayoutParams.WRAP_CONTENT;
            super.onMeasure(widthSpec, heightSpec);
            if (quote.getVisibility() == View.GONE) return;
            int usable = getMeasuredWidth() - getPaddingLeft() - getPaddingRight()
                    - quoteParams.leftMargin - quoteParams.rightMargin;
            if (usable <= 0 || quote.getMeasuredWidth() >= usable) return;
            quoteParams.width = usable;
            super.onMeasure(widthSpec, heightSpec);
            quoteParams.width = LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * One row per message direction; the adapter only reuses a row whose direction matches, since
     * colours and gravity are fixed at creation.
     */
    final class MsgRow extends LinearLayout {
        final boolean out;
        final TextView sender, text, stamp, status, quoteWho, quoteText, tile;
        final LinearLayout bubble, quoteBox, chips;
        final View quoteRule;
        final Ui.Picture picture;
        final FrameLayout pictureBox;
        final ImageView play;

        /**
         * The hue the cached drawables were made for.
         */
        private Ui.Hue bubblesFor;
        /**
         * Bubble shapes cached by the three-bit key from shape, so eight slots cover every
         * combination.
         */
        private final Drawable[] bubbles = new Drawable[8];
        private Drawable quoteBg, chipBg, chipMineBg, pictureBg, tileBg;
        /**
         * Last padding applied, so bind only calls setPadding when it changes; -1 forces the first
         * call.
         */
        private int paddedTop = -1, paddedBottom = -1;
        /**
         * Identifies the picture this row is waiting for; a callback that arrives after the row is
         * rebound to another message fails the check and doesn't paint.
         */
        String showing;

        /**
         * Builds the row top to bottom: sender, picture box, media tile, bubble (quote and text),
         * reaction chips, timestamp and status.
         */
        MsgRow(Context c, boolean out) {
            super(c);
            this.out = out;
            setOrientation(VERTICAL);
            setGravity(out ? Gravity.END : Gravity.START);
            setPadding(ui.dp(10), 0, ui.dp(10), 0);

            sender = ui.line("", 12, Ui.HEAVY, ui.text3);
            sender.setPadding(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(3));
            addView(sender);

            // Picture or video preview, with a play mark for videos.
            pictureBox = new FrameLayout(c);
            picture = new Ui.Picture(ui, 18);
            pictureBox.addView(picture, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            play = ui.icon(R.drawable.ic_play, Color.WHITE, 40);
            play.setBackground(ui.rounded(0x66000000, 26));
            play.setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10));
            pictureBox.addView(play, new FrameLayout.LayoutParams(ui.dp(52), ui.dp(52),
                    Gravity.CENTER));
            LayoutParams pp = new LayoutParams(ui.dp(200), ui.dp(150));
            pp.bottomMargin = ui.dp(2);
            addView(pictureBox, pp);

            tile = ui.label("", 14, Ui.BOLD, out ? Color.WHITE : ui.text);
            tile.setPadding(ui.dp(14), ui.dp(11), ui.dp(16), ui.dp(11));
            tile.setCompoundDrawablePadding(ui.dp(10));
            LayoutParams tp = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.bottomMargin = ui.dp(2);
            addView(tile, tp);

            quoteBox = new LinearLayout(c);
            // Bubble is given the quote box so it can widen it to the text width when measuring.
            bubble = new Bubble(c, quoteBox);
            bubble.setOrientation(VERTICAL);
            bubble.setPadding(ui.dp(13), ui.dp(8), ui.dp(13), ui.dp(9));

            quoteBox.setGravity(Gravity.CENTER_VERTICAL);
            quoteBox.setPadding(0, 0, ui.dp(8), 0);
            quoteBox.setClickable(true);
            quoteBox.setFocusable(true);
            quoteRule = new View(c);
            quoteBox.addView(quoteRule, new LinearLayout.LayoutParams(ui.dp(3), ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout qt = new LinearLayout(c);
            qt.setOrientation(VERTICAL);
            qt.setPadding(ui.dp(8), ui.dp(5), 0, ui.dp(5));
            quoteWho = ui.line("", 12, Ui.HEAVY, out ? 0xE6FFFFFF : ui.text2);
            quoteText = ui.label("", 13.5f, Ui.BODY, out ? 0xD9FFFFFF : ui.text2);
            quoteText.setMaxLines(2);
            quoteText.setEllipsize(TextUtils.TruncateAt.END);
            qt.addView(quoteWho); qt.addView(quoteText);
            quoteBox.addView(qt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LayoutParams qp = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            qp.bottomMargin = ui.dp(6);
            bubble.addView(quoteBox, qp);

            // Link taps go through tapLink on touch, so other touches still reach the list.
            text = ui.label("", 15.5f, Ui.BODY, out ? Color.WHITE : ui.text);
            text.setLineSpacing(ui.dp(1.5f), 1);
            // Links are handled by hand so that any other touch still reaches the list.
            text.setOnTouchListener((v, e) -> tapLink((TextView) v, e));
            bubble.addView(text, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(bubble, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            chips = new LinearLayout(c);
            chips.setGravity(Gravity.CENTER_VERTICAL);
            chips.setPadding(ui.dp(6), ui.dp(3), ui.dp(6), 0);
            addView(chips, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            stamp = ui.line("", 11.5f, Ui.BOLD, ui.text3);
            stamp.setPadding(ui.dp(10), ui.dp(3), ui.dp(10), 0);
            addView(stamp);
            status = ui.label("", 11.5f, Ui.HEAVY, ui.text3);
            status.setPadding(ui.dp(10), ui.dp(3), ui.dp(6), 0);
            status.setGravity(out ? Gravity.END : Gravity.START);
            addView(status, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Rebuilds drawables only when the hue changed since the last bind; the bubble cache is
         * emptied so shapes are remade in the new colours.
         */
        private void colours() {
            if (bubblesFor == hue) return;
            bubblesFor = hue;
            Arrays.fill(bubbles, null);
            pictureBg = ui.rounded(ui.tint(hue), 18);
            tileBg = ui.pressable(bubble(out, true, true, false), 19);
            quoteBg = ui.rounded(out ? 0x2E000000 : ui.dark ? 0x1FFFFFFF : Ui.alpha(hue.base, 0.08f), 8);
            quoteRule.setBackground(ui.rounded(out ? 0xCCFFFFFF : hue.base, 2));
            chipBg = ui.rounded(ui.dark ? ui.surface2 : ui.surface, 12);
            GradientDrawable mine = ui.rounded(ui.tint(hue), 12);
            mine.setStroke(Math.max(1, ui.dp(1)), hue.base);
            chipMineBg = mine;
            quoteBox.setBackground(quoteBg);
        }

        /**
         * Key bits: 1 for unchecked, 2 for rounded bottom, 4 for rounded top, so the largest key
         * is 7.
         */
        private Drawable shape(boolean up, boolean down, boolean ghost) {
            int k = (ghost ? 1 : 0) | (up ? 4 : 0) | (down ? 2 : 0);
            Drawable d = bubbles[k];
            if (d == null) d = bubbles[k] = bubble(out, up, down, ghost);
            return d;
        }

        /**
         * Fills the row for one item, setting the visibility of every part each time, since rows
         * are reused across messages.
         */
        void bind(Item it) {
            colours();
            Model.Msg m = it.msg;
            int max = bubbleMax();
            sender.setVisibility(it.sender ? VISIBLE : GONE);
            if (it.sender) sender.setText(m.sender);

            // Pictures and videos with something to show get a preview.
            String kind = m.media != null ? m.media.kind() : "";
            // A preview is preferred; a picture without one falls back to its full path, and other
            // media have none.
            String url = m.media != null
                    ? m.media.preview != null ? m.media.preview
                    : "Picture".equals(kind) ? m.media.path : null : null;
            // A picture staged on this phone can show from its local uri before it has a path.
            boolean here = m.media != null && m.media.localUri != null
                    && "Picture".equals(kind);
            boolean shows = m.media != null && (url != null || here) && ("Picture".equals(kind)
                    || "Video".equals(kind));
            pictureBox.setVisibility(shows ? VISIBLE : GONE);
            if (shows) {
                // Width is 220dp or 90% of the bubble limit, whichever is less; height follows the
                // aspect h/w clamped to 0.5–1.4, or 0.75 when unknown. A 1200×800 picture gives
                // 0.667, about 147dp high at 220dp wide.
                int w = Math.min(ui.dp(220), (int) (max * 0.9f));
                float shape = m.media.w > 0 && m.media.h > 0
                        ? (float) m.media.h / m.media.w : 0.75f;
                shape = Math.max(0.5f, Math.min(1.4f, shape));
                LinearLayout.LayoutParams pp = (LinearLayout.LayoutParams) pictureBox.getLayoutParams();
                int ph = Math.round(w * shape);
                if (pp.width != w || pp.height != ph) {
                    pp.width = w;
                    pp.height = ph;
                    pictureBox.setLayoutParams(pp);
                }
                if (pictureBox.getBackground() != pictureBg) pictureBox.setBackground(pictureBg);
                play.setVisibility("Video".equals(kind) ? VISIBLE : GONE);
                String task = here ? "local:" + m.media.localUri : url;
                showing = task;
                // Never paint another picture's pixels while this one's arrive.
                Bitmap warm = here ? null : inbox.media.cached(url, w);
                picture.setBitmap(warm);
                if (warm == null) {
                    Media.Got<Bitmap> got = b -> {
                        if (task.equals(showing) && b != null) picture.setBitmap(b);
                    };
                    if (here) inbox.media.local(m.media.localUri, w, got);
                    else inbox.media.picture(url, w, got);
                }
                pictureBox.setOnClickListener(v -> activity.openViewer(m));
            } else {
                showing = null;
                picture.setBitmap(null);
                pictureBox.setOnClickListener(null);
            }

            // A tile describes media without a preview, or a preview whose file stays on the
            // relay phone.
            String note;
            int res = R.drawable.ic_file;
            // Media without a preview gets a tile: a notice when nothing is held for it (flagged
            // differently when blocked), else its kind and size.
            if (m.media != null && !shows) {
                if (m.media.path == null && m.media.preview == null && m.media.localUri == null) {
                    note = kind + (m.media.blocked ? " couldn't be checked, so it isn't shown."
                            : " is on the relay phone.");
                    res = m.media.blocked ? R.drawable.ic_alert : R.drawable.ic_image;
                } else {
                    note = kind + (m.media.bytes > 0 ? ", " + Format.bytes(m.media.bytes) : "");
                    res = "Video".equals(kind) || "Voice message".equals(kind)
                            ? R.drawable.ic_play : R.drawable.ic_file;
                }
            } else if (shows && m.media.path == null && m.media.localUri == null) {
                note = kind + (m.media.bytes > 0 ? ", " + Format.bytes(m.media.bytes) : "")
                        + ": on the relay phone, in Messages.";
                res = R.drawable.ic_image;
            } else note = null;
            tile.setVisibility(note != null ? VISIBLE : GONE);
            if (note != null) {
                tile.setText(note);
                tile.setCompoundDrawablesRelative(tileIcon(res, out), null, null, null);
                if (tile.getBackground() != tileBg) tile.setBackground(tileBg);
                tile.setMaxWidth(max);
                // The tile opens the viewer only when there is a path or a preview to show.
                boolean open = m.media.path != null || m.media.preview != null;
                tile.setOnClickListener(open ? v -> activity.openViewer(m) : null);
                tile.setClickable(open);
            }

            String body = shown(m);
            boolean has = !body.isEmpty();
            bubble.setVisibility(has ? VISIBLE : GONE);
            if (has) {
                text.setText(m.unchecked ? body : styled(m, body, it.index, out));
                text.setTextColor(m.unchecked ? ui.text3 : out ? Color.WHITE : ui.text);
                text.setTypeface(ui.face(m.unchecked ? Ui.MEDIUM : Ui.BODY),
                        m.unchecked ? Typeface.ITALIC : Typeface.NORMAL);
                // The top corner stays tight when a picture or tile sits above the bubble, even at
                // a run's start.
                Drawable b = shape(it.runStart && !shows && note == null, it.runEnd, m.unchecked);
                if (bubble.getBackground() != b) bubble.setBackground(b);
                // 26dp is the bubble's left plus right padding.
                text.setMaxWidth(max - ui.dp(26));

                boolean quoted = it.quote != null;
                quoteBox.setVisibility(quoted ? VISIBLE : GONE);
                if (quoted) {
                    quoteWho.setVisibility(it.quoteWho != null ? VISIBLE : GONE);
                    if (it.quoteWho != null) quoteWho.setText(it.quoteWho);
                    quoteText.setText(it.quote.quoted);
                    quoteText.setMaxWidth(max - ui.dp(50));
                    // The quote jumps to its source only when build found one; otherwise it isn't
                    // clickable.
                    String tapped = it.quoteKey;
                    quoteBox.setOnClickListener(tapped != null
                            ? v -> jumpTo(tapped) : null);
                    quoteBox.setClickable(tapped != null);
                }
            }

            // Queued outgoing messages draw at 70% opacity until they're sent.
            float alpha = "queued".equals(m.status) && out ? 0.7f : 1f;
            bubble.setAlpha(alpha);
            tile.setAlpha(alpha);
            pictureBox.setAlpha(alpha);

            // Reactions as chips under the message.
            chips.setVisibility(it.chips != null ? VISIBLE : GONE);
            if (it.chips != null) reactions(it.chips, m);

            // Rows the user tapped, or jumped to, show their clock time and note a moved message.
            boolean shown = ThreadScreen.this.timed.contains(m.k);
            stamp.setVisibility(shown ? VISIBLE : GONE);
            if (shown) stamp.setText(Format.clock(activity, m.ts)
                    + (m.moved ? ", moved from your first inbox" : ""));

            status.setVisibility(it.status != null ? VISIBLE : GONE);
            if (it.status != null) {
                status.setText(it.status);
                status.setTextColor(it.failed ? ui.bad : ui.text3);
                status.setMaxWidth(max);
            }

            // More room above a run's first message and below its last.
            int pt = it.runStart ? ui.dp(6) : ui.dp(1), pb = it.runEnd ? ui.dp(5) : ui.dp(1);
            // More room above a run's first message and below its last.
            if (pt != paddedTop || pb != paddedBottom) {
                paddedTop = pt;
                paddedBottom = pb;
                setPadding(ui.dp(10), pt, ui.dp(10), pb);
            }

            // Builds one spoken description of the row: who, any quote, the text or media kind,
            // the time, reactions and status.
            StringBuilder d = new StringBuilder(out ? "You: "
                    : m.sender.isEmpty() ? "" : m.sender + ": ");
            if (it.quote != null) d.append("replying to ")
                    .append(it.quoteWho != null ? it.quoteWho + ", " : "")
                    .append("“").append(it.quote.quoted).append("”: ");
            d.append(has ? body : kind).append(". ").append(Format.clock(activity, m.ts));
            if (it.chips != null) for (Chip ch : it.chips)
                d.append(". ").append(ch.emoji).append(" from ")
                        .append(String.join(", ", ch.by));
            if (it.status != null) d.append(". ").append(it.status);
            setContentDescription(d);
        }

        /** Reuses the chip views already in the row, adding or removing only as many as needed. */
        private void reactions(List<Chip> have, Model.Msg m) {
            // Drops surplus chip views from the end, then reuses the rest in order.
            while (chips.getChildCount() > have.size())
                chips.removeViewAt(chips.getChildCount() - 1);
            for (int i = 0; i < have.size(); i++) {
                Chip ch = have.get(i);
                TextView b;
                if (i < chips.getChildCount()) b = (TextView) chips.getChildAt(i);
                else {
                    b = ui.button("", 12.5f, Ui.HEAVY, ui.text);
                    b.setIncludeFontPadding(false);
                    b.setPadding(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(4));
                    b.setFocusable(true);
                    b.setClickable(true);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMarginEnd(ui.dp(4));
                    chips.addView(b, lp);
                }
                b.setText(ch.count > 1 ? ch.emoji + " " + ch.count : ch.emoji);
                Drawable bg = ch.mine ? chipMineBg : chipBg;
                // The tag holds the shared drawable the chip was styled with; each chip gets its
                // own copy from the constant state, so views never share one drawable instance.
                if (b.getTag() != bg) {
                    b.setBackground(bg.getConstantState() != null
                            ? bg.getConstantState().newDrawable() : bg);
                    b.setTag(bg);
                }
                b.setContentDescription(ch.emoji + " from " + String.join(", ", ch.by)
                        + (ch.mine ? ". Tap to take yours back" : ". Tap to react too"));
                final boolean mine = ch.mine;
                // Tapping a chip reacts with that emoji, or takes it back if it was ours.
                b.setOnClickListener(v -> inbox.react(m, ch.emoji, mine));
            }
        }
    }

    /**
     * A centred rounded day label with room above and below.
     */
    final class DayRow extends FrameLayout {
        final TextView label = ui.line("", 11.5f, Ui.HEAVY, ui.text2);

        DayRow(Context c) {
            super(c);
            label.setPadding(ui.dp(10), ui.dp(4), ui.dp(10), ui.dp(4));
            label.setBackground(ui.rounded(ui.dark ? 0x0FFFFFFF : 0x0D14172E, 10));
            LayoutParams rp = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            rp.topMargin = ui.dp(12);
            rp.bottomMargin = ui.dp(6);
            addView(label, rp);
        }
    }

    /** Hands a touch to the link beneath it, letting any other through to the list's scrolling. */
    private static boolean tapLink(TextView text, MotionEvent e) {
        if (!(text.getText() instanceof Spanned)) return false;
        Layout layout = text.getLayout();
        if (layout == null) return false;
        // Turns the touch point into text-layout coordinates, allowing for padding and scroll,
        // then finds the character under it.
        int x = (int) e.getX() - text.getTotalPaddingLeft() + text.getScrollX();
        int y = (int) e.getY() - text.getTotalPaddingTop() + text.getScrollY();
        int at = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        ClickableSpan[] hit = ((Spanned) text.getText()).getSpans(at, at, ClickableSpan.class);
        if (hit.length == 0) return false;
        // Only the lift opens the link, but the down is consumed as well so the gesture stays with
        // the link and doesn't start a list click.
        if (e.getAction() == MotionEvent.ACTION_UP) hit[0].onClick(text);
        return true;
    }

    /**
     * Holds the built rows plus a key-to-position map, rebuilt on each set, so anchors and jumps
     * find rows without a scan.
     */
    private final class Adapter extends BaseAdapter {
        private List<Item> items = new ArrayList<>();
        /** Keys to positions, so anchors resolve without scanning the thread. */
        private final Map<String, Integer> index = new HashMap<>();

        void set(List<Item> next) {
            items = next;
            index.clear();
            for (int i = 0; i < items.size(); i++) {
                Item it = items.get(i);
                // Message rows are keyed by message key and day rows by "day:" plus their label;
                // if two rows share a key, the later position is kept.
                index.put(it.msg != null ? it.msg.k : "day:" + it.day, i);
            }
            notifyDataSetChanged();
        }

        int indexOf(String key) {
            Integer at = index.get(key);
            return at != null ? at : -1;
        }

        @Override public int getCount() { return items.size(); }
        @Override public Item getItem(int p) { return p >= 0 && p < items.size() ? items.get(p) : null; }
        /**
         * Ids come from the same keys, which is what hasStableIds promises.
         */
        @Override public long getItemId(int p) {
            Item it = items.get(p);
            return (it.msg != null ? it.msg.k : "day:" + it.day).hashCode();
        }
        @Override public int getViewTypeCount() { return 3; }
        @Override public boolean hasStableIds() { return true; }
        @Override public int getItemViewType(int p) { return items.get(p).type; }
        /**
         * Day rows are disabled, so taps on them are ignored.
         */
        @Override public boolean isEnabled(int p) { return items.get(p).type != DAY; }

        /**
         * Reuses a row only when its class and, for messages, direction match; otherwise a new one
         * is made.
         */
        @Override public View getView(int pos, View reused, ViewGroup parent) {
            Item it = items.get(pos);
            if (it.type == DAY) {
                DayRow row = reused instanceof DayRow ? (DayRow) reused
                        : new DayRow(parent.getContext());
                row.label.setText(it.day);
                return row;
            }
            boolean out = it.type == OUT;
            MsgRow row = reused instanceof MsgRow && ((MsgRow) reused).out == out
                    ? (MsgRow) reused : new MsgRow(parent.getContext(), out);
            row.bind(it);
            return row;
        }
    }

    /**
     * This screen paints the area behind the top inset with its own coloured header.
     */
    @Override boolean coloredTop() { return true; }

    // Exercised by the tests in place of a screen reader and a long-press.
    List<Item> itemsForTests() { return adapter.items; }
    Model.Msg replyToForTests() { return replyTo; }
    Inbox.Attachment pendingForTests() { return pending; }
    boolean emojisOpenForTests() { return emojis.getVisibility() == View.VISIBLE; }
    void pickEmojiForTests(String e) { picked(e); }
    /**
     * pos is an adapter position; the child index adds the header and subtracts the first visible
     * position, clamped to 0, and nothing opens when that row isn't laid out.
     */
    void longPressForTests(int pos) {
        Item it = adapter.getItem(pos);
        View anchor = list.getChildAt(Math.max(0, pos + list.getHeaderViewsCount() - list.getFirstVisiblePosition()));
        if (it != null && anchor != null) actions(anchor, it);
    }
}
