/*
 * Builds and drives the conversation list screen. The constructor assembles a header (title row,
 * hidden search row, relay banner, background-use banner) above a pull-to-refresh list that has an
 * empty-state overlay and a floating compose button, then calls render and relay once. render asks
 * the inbox for conversations matching the current search text and splits them into normal rows,
 * the FILTERED_HEAD marker and, when expanded, the filtered rows. It hands these to the Adapter,
 * which binds a Row or a FilteredRow for each entry. relay paints the chip and the banner from the
 * inbox's relay health. changed, shown, typed and back are the hooks through which the inbox and
 * the activity push updates, visibility and keys into the screen.
 */
package com.dorrino.texts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation list: a title row with the relay health chip, search, an
 * overflow menu and settings, a reconnect / Tor banner, a background-use
 * banner, and the list itself with a compose button.
 *
 * Input. The list is focusable and takes focus on open. Typing a printable key
 * drops it into search; a long-press on a row opens a row menu, and "More" on
 * the top bar opens an overflow menu.
 */
final class InboxScreen extends Screen {

    /**
     * A sentinel compared by identity (==) in the adapter and the click handler; as a bare Object
     * it can never be mistaken for a Model.Conv entry.
     */
    static final Object FILTERED_HEAD = new Object();
    /**
     * Whether filtered conversations are listed under their header; the header tap toggles it, and
     * moving a conversation into Filtered sets it true.
     */
    boolean showFiltered;
    /**
     * Trimmed search text; empty means no search, and render passes it to inbox.list and uses it
     * to choose the empty-state wording.
     */
    private String filter = "";

    private final LinearLayout header, titleRow, chip, banner, power, searchRow;
    private final Ui.Light chipLight, bannerLight;
    private final TextView chipText, bannerText, bannerAction, emptyTitle, emptySub;
    private final EditText search;
    private final FrameLayout more;
    /**
     * Package-visible along with compose, so code outside this class can reach the list and the
     * button directly.
     */
    final ListView list;
    final FrameLayout compose;
    /**
     * Wraps the list; the list is added to this wrapper rather than to listHost.
     */
    private final Pull pull;
    private final LinearLayout empty;
    private final Adapter adapter;

    InboxScreen(MainActivity context) {
        super(context);
        // Created before any view, because list.setAdapter and the closing render call both use
        // it.
        adapter = new Adapter();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(ui.bg);
        // Hands the built tree to the base Screen through its root field.
        this.root = root;

        /* header */
        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(ui.dp(16), 0, ui.dp(6), 0);
        titleRow.setMinimumHeight(ui.dp(58));
        TextView wordmark = ui.label("Paigr", 27, Ui.BLACK, ui.text);
        wordmark.setLetterSpacing(-0.025f);
        wordmark.setSingleLine(true);
        // The title shrinks before it crowds the buttons beside it.
        wordmark.setAutoSizeTextTypeUniformWithConfiguration(18, 27, 1, TypedValue.COMPLEX_UNIT_SP);
        // Zero width with weight 1 gives the wordmark whatever width the chip and the three
        // buttons leave.
        titleRow.addView(wordmark, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Relay health chip in the title row; tapping it opens Settings.
        chip = new LinearLayout(context);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(ui.dp(6), 0, ui.dp(9), 0);
        // The chip's fill uses surface in dark theme and surface2 in light, with a press ripple at
        // the same 15 radius.
        chip.setBackground(ui.pressable(ui.rounded(ui.dark ? ui.surface : ui.surface2, 15), 15));
        chip.setFocusable(true);
        chip.setClickable(true);
        chip.setOnClickListener(v -> activity.openSettings());
        chipLight = new Ui.Light(context);
        chip.addView(chipLight, new LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)));
        chipText = ui.line("Relay", 13, Ui.HEAVY, ui.text2);
        chipText.setPadding(ui.dp(3), 0, 0, 0);
        chip.addView(chipText);
        LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(30));
        chipLp.setMarginEnd(ui.dp(4));
        titleRow.addView(chip, chipLp);
        // Passing 0 means no first character, so startSearch shows the soft keyboard instead of
        // appending text.
        titleRow.addView(ui.iconButton(R.drawable.ic_search, "Search", ui.text, v -> startSearch(0)));
        // Kept as a field; moreMenu receives the tapped view and uses it as the popup's anchor.
        more = ui.iconButton(R.drawable.ic_more, "More", ui.text, this::moreMenu);
        titleRow.addView(more);
        titleRow.addView(ui.iconButton(R.drawable.ic_gear, "Settings", ui.text, v -> activity.openSettings()));
        header.addView(titleRow);

        searchRow = new LinearLayout(context);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(ui.dp(6), ui.dp(7), ui.dp(10), ui.dp(7));
        // Hidden until startSearch swaps it in for the title row.
        searchRow.setVisibility(View.GONE);
        searchRow.addView(ui.iconButton(R.drawable.ic_back, "Close search", ui.text, v -> endSearch()));
        search = new EditText(context);
        search.setHint("Search conversations");
        search.setSingleLine(true);
        // Plain text without keyboard suggestions.
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setTypeface(ui.face(Ui.MEDIUM));
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        search.setTextColor(ui.text);
        search.setHintTextColor(ui.text3);
        search.setBackground(ui.rounded(ui.surface, 22));
        search.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        // Filtering per keystroke is cheap: everything's in memory already.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Trimming means surrounding spaces don't count, so "  ann " filters the same as
                // "ann".
                filter = s.toString().trim();
                render();
            }
        });
        // D-pad down in the search box hands focus to the list.
        search.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down is consumed; the matching key-up falls through with false.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusList();
                return true;
            }
            return false;
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ui.dp(44), 1);
        sp.setMarginStart(ui.dp(4));
        searchRow.addView(search, sp);
        header.addView(searchRow);

        banner = new LinearLayout(context);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(ui.dp(10), ui.dp(4), ui.dp(4), ui.dp(4));
        banner.setVisibility(View.GONE);
        bannerLight = new Ui.Light(context);
        banner.addView(bannerLight, new LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)));
        bannerText = ui.line("", 14, Ui.BOLD, ui.text);
        bannerText.setPadding(ui.dp(6), 0, ui.dp(6), 0);
        banner.addView(bannerText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // This default listener is replaced on every relay call, because the Tor branch points the
        // same button at Orbot.
        bannerAction = ui.textButton("Reconnect", ui.link, v -> inbox.reconnectRelay());
        bannerAction.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        banner.addView(bannerAction);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.setMargins(ui.dp(12), 0, ui.dp(12), ui.dp(6));
        header.addView(banner, bp);

        power = new LinearLayout(context);
        power.setGravity(Gravity.CENTER_VERTICAL);
        power.setPadding(ui.dp(12), ui.dp(4), ui.dp(4), ui.dp(4));
        power.setVisibility(View.GONE);
        // The warning tint is 16% of the warn colour over surface in dark theme and 10% in light.
        power.setBackground(ui.rounded(Ui.blend(ui.surface, ui.warn, ui.dark ? 0.16f : 0.10f), 14));
        TextView powerText = ui.label("Texts can be late while this phone sleeps. Allow background use so Paigr keeps listening.",
                13.5f, Ui.BOLD, ui.text);
        powerText.setPadding(0, ui.dp(4), ui.dp(6), ui.dp(4));
        power.addView(powerText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Snoozing is stored in prefs and the banner is hidden at once; powerBanner reads
        // powerSnoozed on later shows.
        TextView powerLater = ui.textButton("Not now", ui.text2, v -> { activity.prefs.snoozePower(); power.setVisibility(View.GONE); });
        powerLater.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        power.addView(powerLater);
        TextView powerAllow = ui.textButton("Allow", ui.link, v -> askBackground());
        powerAllow.setPadding(ui.dp(8), ui.dp(8), ui.dp(10), ui.dp(8));
        power.addView(powerAllow);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.setMargins(ui.dp(12), 0, ui.dp(12), ui.dp(6));
        header.addView(power, pp);
        root.addView(header);

        list = new ListView(context);
        // Rows are whitespace-separated, not divided.
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setCacheColorHint(Color.TRANSPARENT);
        // The custom selector draws both the touch ripple and the focus pill behind each row; see
        // selector.
        list.setSelector(selector());
        list.setDrawSelectorOnTop(false);
        list.setVerticalScrollBarEnabled(false);
        list.setClipToPadding(false);
        list.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        // Scrolling and animation caches are switched off along with the cache colour hint.
        list.setScrollingCacheEnabled(false);
        list.setAnimationCacheEnabled(false);
        list.setAdapter(adapter);
        // Rows themselves take focus and the selector, not the views inside them.
        list.setItemsCanFocus(false);
        list.setOnItemClickListener((p, v, pos, id) -> {
            // entry returns the raw object, header included; getItem would give null for the
            // header and miss it.
            Object entry = adapter.entry(pos);
            if (entry == FILTERED_HEAD) {
                // Flipping the flag and re-rendering rebuilds the rows with the filtered
                // conversations added or removed.
                showFiltered = !showFiltered;
                render();
                return;
            }
            Model.Conv c = adapter.getItem(pos);
            // getItem is null for an out-of-range position or a non-conversation entry.
            if (c == null) return;
            // The keyboard is closed only when search is open, before the conversation screen
            // replaces this one.
            if (searchRow.getVisibility() == View.VISIBLE) hideKeyboard();
            activity.openConversation(c.conv);
        });
        list.setOnItemLongClickListener((p, v, pos, id) -> {
            Model.Conv c = adapter.getItem(pos);
            // Returning false leaves a long-press on the Filtered header unconsumed.
            if (c == null) return false;
            rowMenu(v, c);
            return true;
        });
        // The list sits inside a pull-to-refresh wrapper.
        FrameLayout listHost = new FrameLayout(context);
        // Pull adds the list as its own child, so the list lives one level below listHost.
        pull = new Pull(context, list);
        listHost.addView(pull, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        empty = new LinearLayout(context);
        empty.setOrientation(LinearLayout.VERTICAL);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(ui.dp(32), 0, ui.dp(32), ui.dp(48));
        Ui.Keycap emptyCap = new Ui.Keycap(ui);
        emptyCap.set(Ui.BRAND, "", false);
        emptyCap.setGlyph(R.drawable.ic_sms);
        empty.addView(emptyCap, new LinearLayout.LayoutParams(ui.dp(60), ui.dp(60)));
        emptyTitle = ui.label("No texts yet", 18, Ui.BLACK, ui.text);
        emptyTitle.setGravity(Gravity.CENTER);
        emptyTitle.setPadding(0, ui.dp(16), 0, ui.dp(4));
        empty.addView(emptyTitle);
        emptySub = ui.label("New texts to your relay phone show up here.", 14, Ui.BODY, ui.text2);
        emptySub.setGravity(Gravity.CENTER);
        empty.addView(emptySub);
        empty.setVisibility(View.GONE);
        // Sits over the list in the same FrameLayout; render decides whether it shows.
        listHost.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        compose = new FrameLayout(context);
        compose.setBackground(ui.pressable(ui.gradient(Ui.BRAND.base, Ui.BRAND.partner,
                GradientDrawable.Orientation.TL_BR, 27), 27));
        compose.setElevation(ui.dp(6));
        compose.setFocusable(true);
        compose.setClickable(true);
        compose.setContentDescription("New message");
        compose.setOnClickListener(v -> activity.openCompose());
        compose.addView(ui.icon(R.drawable.ic_compose, 0xFFFFFFFF, 24),
                new FrameLayout.LayoutParams(ui.dp(24), ui.dp(24), Gravity.CENTER));
        FrameLayout.LayoutParams cp =
                new FrameLayout.LayoutParams(ui.dp(54), ui.dp(54), Gravity.BOTTOM | Gravity.END);
        cp.setMargins(0, 0, ui.dp(16), ui.dp(16));
        // Bottom-end of listHost, floating over the list; insets later raises its bottom margin.
        listHost.addView(compose, cp);

        root.addView(listHost, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Both run once here so the first frame already reflects the inbox's state.
        render();
        relay();
    }

    /** Counts unread conversations outside Filtered. */
    private int unreadConversations() {
        // Counts conversations, not messages: two non-filtered conversations with 3 and 1 unread
        // give 2.
        int n = 0;
        for (Model.Conv c : inbox.convs.values()) if (c.unread > 0 && !c.filtered) n++;
        return n;
    }

    private void moreMenu(View anchor) {
        // Taken once when the menu is built, so the item label and the toast use the same count.
        final int unread = unreadConversations();
        PopupWindow menu = popup();
        LinearLayout col = (LinearLayout) menu.getContentView();
        col.addView(action(R.drawable.ic_compose, "New message", true, () -> {
            menu.dismiss();
            activity.openCompose();
        }));
        col.addView(action(R.drawable.ic_done_all,
                unread == 0 ? "Nothing unread" : "Mark all as read", unread > 0, () -> {
            menu.dismiss();
            inbox.markAllRead();
            // The count is taken before the menu opens, so it's right even though
            // the conversations haven't acknowledged yet.
            activity.say(unread == 1 ? "1 conversation marked read." : unread + " conversations marked read.", 2000);
        }));
        // Drops the menu shifted 120dp toward the start and 6dp up from the anchor.
        menu.showAsDropDown(anchor, -ui.dp(120), -ui.dp(6));
        // Focus goes to the first row so a d-pad can move through the menu at once.
        col.getChildAt(0).requestFocus();
    }

    private void rowMenu(View row, Model.Conv c) {
        PopupWindow menu = popup();
        LinearLayout col = (LinearLayout) menu.getContentView();
        // A conversation with no unread gets a disabled "Read" entry in place of the action.
        col.addView(action(R.drawable.ic_check, c.unread > 0 ? "Mark as read" : "Read", c.unread > 0, () -> {
            menu.dismiss();
            inbox.markRead(c.conv, true);
        }));
        // Offered only when some conversation other than this one is unread.
        int unread = unreadConversations();
        // This conversation counts toward unread only if it is unread and not filtered. If so and
        // unread is 1, only this one is unread and the item is skipped; at 2 it appears. A read or
        // filtered conversation sets the bar at 0, so any other unread shows it.
        if (unread > (c.unread > 0 && !c.filtered ? 1 : 0)) {
            col.addView(action(R.drawable.ic_done_all, "Mark all as read", true, () -> {
                menu.dismiss();
                inbox.markAllRead();
                // Reports the count captured when the menu was built.
                activity.say(unread == 1 ? "1 conversation marked read." : unread + " conversations marked read.", 2000);
            }));
        }
        // The move item always shows; its icon and label depend on which side the conversation is
        // on now.
        col.addView(action(c.filtered ? R.drawable.ic_sms : R.drawable.ic_eye,
                c.filtered ? "Move to the inbox" : "Move to Filtered", true, () -> {
            menu.dismiss();
            // into is read from the conversation when tapped; for a move into Filtered,
            // showFiltered is set before setFiltered so the re-render shows it expanded.
            boolean into = !c.filtered;
            // Expanded before the move, so the re-render it makes shows the moved conversation
            // under its header.
            if (into) showFiltered = true;
            // Report the outcome once the inbox answers.
            inbox.setFiltered(c.conv, into, ok -> {
                // The callback's ok flag picks between a 3-second failure message and a 2-second
                // confirmation.
                if (!ok) activity.say(into
                        ? "Couldn't move it to Filtered. Check the connection."
                        : "Couldn't move it to the inbox. Check the connection.", 3000);
                else activity.say(into ? "Moved to Filtered." : "Moved to the inbox.", 2000);
            });
        }));
        // Placed 60dp in from the row's start and raised by half the row's height.
        menu.showAsDropDown(row, ui.dp(60), -row.getHeight() / 2);
        col.getChildAt(0).requestFocus();
    }

    /**
     * Builds an empty vertical column inside a focusable PopupWindow; callers cast getContentView
     * back to LinearLayout and add rows, so the content view must stay this column.
     */
    private PopupWindow popup() {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6));
        col.setBackground(ui.rounded(ui.dark ? ui.surface2 : ui.surface, 16));
        col.setElevation(ui.dp(8));
        PopupWindow menu = new PopupWindow(col, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent window background lets the column's own rounded background show.
        menu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menu.setElevation(ui.dp(8));
        return menu;
    }

    /**
     * Builds one menu row; a disabled row is greyed, is not focusable or clickable, and gets no
     * click listener, so go never runs.
     */
    private View action(int icon, String label, boolean enabled, Runnable go) {
        TextView row = ui.label(label, 15, Ui.BOLD, enabled ? ui.text : ui.text3);
        // mutate keeps the tint from spreading to other users of the same drawable resource.
        Drawable d = activity.getDrawable(icon).mutate();
        d.setTint(enabled ? ui.text2 : ui.text3);
        // Bounds must be set by hand because setCompoundDrawablesRelative uses the drawable's
        // existing bounds.
        d.setBounds(0, 0, ui.dp(19), ui.dp(19));
        row.setCompoundDrawablesRelative(d, null, null, null);
        row.setCompoundDrawablePadding(ui.dp(12));
        row.setPadding(ui.dp(12), ui.dp(11), ui.dp(18), ui.dp(11));
        row.setBackground(ui.pressable(12));
        row.setFocusable(enabled);
        row.setClickable(enabled);
        row.setEnabled(enabled);
        row.setContentDescription(label);
        if (enabled) row.setOnClickListener(v -> go.run());
        return row;
    }

    /** Row selector: a touch ripple over a focus pill with an accent bar. */
    private Drawable selector() {
        // The focused state draws a pill with a narrow bar; every other state draws transparent.
        StateListDrawable clear = new StateListDrawable();
        GradientDrawable pill = ui.rounded(ui.dark ? ui.surface : ui.surface2, 16);
        GradientDrawable bar = ui.rounded(ui.text, 2);
        LayerDrawable focused = new LayerDrawable(new Drawable[]{
                new InsetDrawable(pill, ui.dp(6), ui.dp(2), ui.dp(6), ui.dp(2)),
                new InsetDrawable(bar, ui.dp(8), ui.dp(16), 0, ui.dp(16))});
        // The bar layer is fixed at 3dp wide.
        focused.setLayerWidth(1, ui.dp(3));
        // The bar sits at the start edge and spans the row's height.
        focused.setLayerGravity(1, Gravity.START | Gravity.FILL_VERTICAL);
        // Order matters: the first matching state wins, and the empty state set matches
        // everything, so it must be added last.
        clear.addState(new int[]{android.R.attr.state_focused}, focused);
        clear.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        // The touch ripple sits beneath the focus fill.
        Drawable tap = ui.pressable(0);
        // LayerDrawable draws in array order, so the ripple is painted first and the focus layer
        // over it.
        return new LayerDrawable(new Drawable[]{tap, clear});
    }

    /**
     * The top inset pads the header. The bottom inset is added to the list's 80dp bottom padding,
     * which keeps the last row clear of the compose button, and to the button's 16dp margin. With
     * a 48px bottom inset the button sits 48px plus 16dp up.
     */
    @Override void insets(int top, int bottom, boolean animate) {
        header.setPadding(0, top, 0, 0);
        list.setPadding(0, ui.dp(2), 0, ui.dp(80) + bottom);
        FrameLayout.LayoutParams cp = (FrameLayout.LayoutParams) compose.getLayoutParams();
        cp.setMargins(0, 0, ui.dp(16), bottom + ui.dp(16));
        compose.setLayoutParams(cp);
    }

    @Override void shown() {
        // Records on the inbox that the inbox view is the one on screen.
        inbox.view = "inbox";
        render();
        relay();
        powerBanner();
        // The search box keeps focus if it has it; otherwise the list takes it.
        if (!list.hasFocus() && !search.hasFocus()) list.requestFocus();
    }

    /**
     * Shown only when the app isn't exempt from battery optimizations, the phone
     * is paired, alerts aren't off and the banner hasn't been snoozed.
     */
    void powerBanner() {
        PowerManager pm = activity.getSystemService(PowerManager.class);
        // A missing PowerManager counts as exempt, so the banner stays hidden.
        boolean exempt = pm == null || pm.isIgnoringBatteryOptimizations(activity.getPackageName());
        boolean show = !exempt && activity.prefs.paired() && !"off".equals(activity.prefs.alertMode())
                && !activity.prefs.powerSnoozed();
        power.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for the exemption directly, falls back to the battery optimization
     * settings, and says so when neither can be opened.
     */
    private void askBackground() {
        try {
            // The package: URI names this app for the exemption request.
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
            // Returning on success skips the settings-list fallback.
            return;
        } catch (ActivityNotFoundException ignored) { }
        try {
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (ActivityNotFoundException e) {
            activity.say("This phone has no background-use setting to open.", 3000);
        }
    }

    /**
     * what is a bit set, so LIST and RELAY can both be handled in one call.
     */
    @Override void changed(int what, boolean push) {
        // LIST re-renders the list and RELAY refreshes the chip and banner; other bits and push
        // are ignored here.
        if ((what & Inbox.LIST) != 0) render();
        if ((what & Inbox.RELAY) != 0) relay();
    }

    @Override boolean back() {
        // With search open, back closes it and reports the key as handled; otherwise false leaves
        // it to the caller.
        if (searchRow.getVisibility() == View.VISIBLE) { endSearch(); return true; }
        return false;
    }

    @Override boolean typed(KeyEvent e) {
        // A zero code is treated as no printable character.
        int code = printable(e);
        // Never hijack a key already headed to the search box.
        if (code != 0 && !search.hasFocus()) { startSearch(code); return true; }
        return false;
    }

    /**
     * Swaps the title row for the search row and focuses the box. A non-zero first character is
     * appended, which fires the text watcher and filters at once; with 0 the soft keyboard is
     * requested.
     */
    void startSearch(int firstChar) {
        titleRow.setVisibility(View.GONE);
        searchRow.setVisibility(View.VISIBLE);
        search.requestFocus();
        // toChars handles code points above U+FFFF by producing a surrogate pair.
        if (firstChar != 0) search.append(new String(Character.toChars(firstChar)));
        else { InputMethodManager imm = activity.getSystemService(InputMethodManager.class); if (imm != null) imm.showSoftInput(search, 0); }
    }

    void endSearch() {
        hideKeyboard();
        // Clearing the text fires the watcher, so filter becomes empty and the full list renders
        // again.
        search.setText("");
        searchRow.setVisibility(View.GONE);
        titleRow.setVisibility(View.VISIBLE);
        list.requestFocus();
    }

    /**
     * Called when d-pad down is pressed in the search box.
     */
    private void focusList() {
        list.requestFocus();
    }

    private void hideKeyboard() {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // Closes the keyboard through the search box's window token.
        if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * Rebuilds the adapter rows from the inbox for the current filter, then picks whether the
     * empty overlay shows and what it says.
     */
    private void render() {
        // The split below keeps this list's order within each group.
        List<Model.Conv> cs = inbox.list(filter);
        // Filtered conversations go after a header and show only when expanded.
        List<Object> rows = new ArrayList<>();
        List<Model.Conv> filteredConvs = new ArrayList<>();
        for (Model.Conv c : cs) {
            if (c.filtered) filteredConvs.add(c);
            else rows.add(c);
        }
        // The header appears only when some filtered conversation matches. For A, B (filtered), C
        // the rows are A, C, header, plus B when expanded; the count is 1 either way.
        if (!filteredConvs.isEmpty()) {
            rows.add(FILTERED_HEAD);
            if (showFiltered) rows.addAll(filteredConvs);
        }
        // The full filtered count is passed even when collapsed, so the header still shows it.
        adapter.set(rows, filteredConvs.size());
        // The empty state shows only once there is something to say: the inbox
        // loaded, a cached copy exists, a search is active, or it can't be reached.
        boolean show = cs.isEmpty() && (inbox.loadedInbox || inbox.fromDisk
                || !filter.isEmpty() || inbox.unreached != null);
        // Before the first load, with nothing from disk, no search and no error, cs is empty but
        // the overlay stays hidden.
        empty.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!filter.isEmpty()) {
            emptyTitle.setText("Nothing matches");
            emptySub.setText("No conversation has \u201c" + filter + "\u201d in its name or last message.");
        } else if (!inbox.loadedInbox && !inbox.fromDisk && inbox.unreached != null) {
            // Chosen only with no search, no loaded or cached inbox and an unreached reason; that
            // reason is shown followed by "It keeps trying."
            emptyTitle.setText("Can't reach the inbox");
            emptySub.setText(inbox.unreached + " It keeps trying.");
        } else {
            emptyTitle.setText("No texts yet");
            emptySub.setText("New texts to your relay phone show up here.");
        }
    }

    private void relay() {
        // health turns the relay state and the current time into a level, chip text, title and fix
        // flag.
        Inbox.Health h = Inbox.health(inbox.relay, System.currentTimeMillis());
        int color = colorOf(h.level);
        // While reconnecting, the lights pulse.
        boolean pulse = inbox.reconnecting();
        chipLight.set(color, pulse);
        chipText.setText(h.chip);
        // A down Tor takes over the banner, whatever the relay health says.
        if (inbox.torDown) {
            // Orbot's presence is checked on each call and captured in the listener, which starts
            // or fetches it.
            boolean orbot = Tor.orbotInstalled(activity);
            banner.setVisibility(View.VISIBLE);
            bannerLight.set(ui.bad, false);
            bannerText.setText("Tor isn't running");
            banner.setBackground(ui.rounded(Ui.blend(ui.surface, ui.bad, ui.dark ? 0.16f : 0.10f), 14));
            bannerAction.setText(orbot ? "Start Orbot" : "Get Orbot");
            bannerAction.setOnClickListener(v -> { if (orbot) Tor.startOrbot(activity); else Tor.getOrbot(activity); });
            bannerAction.setVisibility(View.VISIBLE);
        } else {
            bannerAction.setText("Reconnect");
            bannerAction.setOnClickListener(v -> inbox.reconnectRelay());
            // Outside the Tor case the banner shows only when health asks for a fix and a relay is
            // set.
            boolean show = h.fix && inbox.relay != null;
            banner.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                bannerLight.set(color, pulse);
                bannerText.setText(pulse ? "Reconnecting…" : h.title);
                banner.setBackground(ui.rounded(Ui.blend(ui.surface, color, ui.dark ? 0.16f : 0.10f), 14));
                // The Reconnect button hides while a reconnect is already running.
                bannerAction.setVisibility(pulse ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Maps health level strings to theme colours; any other level gets text3.
     */
    int colorOf(String level) {
        switch (level) {
            case "ok": return ui.ok;
            case "bad": return ui.bad;
            case "warn": return ui.warn;
            default: return ui.text3;
        }
    }

    /**
     * Triggers the same refresh as a full-length pull, ring animation included.
     */
    void refreshForTests() {
        pull.start();
    }

    /**
     * Returns a copy, so callers can't change the adapter's rows.
     */
    List<Object> entriesForTests() {
        return new ArrayList<>(adapter.items);
    }

    /**
     * Always builds a fresh view, since no cached view is passed.
     */
    View rowForTests(int i) {
        return adapter.getView(i, null, list);
    }

    /** Conversations plus the Filtered header, in one list. */
    private final class Adapter extends BaseAdapter {
        /**
         * Replaced wholesale by set, never edited in place.
         */
        private List<Object> items = new ArrayList<>();
        /**
         * Number of filtered conversations shown on the header, set with the rows.
         */
        private int filtered;
        void set(List<Object> rows, int filteredCount) {
            items = rows;
            filtered = filteredCount;
            notifyDataSetChanged();
        }
        /**
         * Bounds-checked, so a stale position gives null and not an exception.
         */
        Object entry(int i) { return i < 0 || i >= items.size() ? null : items.get(i); }
        @Override public int getCount() { return items.size(); }
        @Override public Model.Conv getItem(int i) { Object o = entry(i); return o instanceof Model.Conv ? (Model.Conv) o : null; }
        /**
         * The header's id is 1 and a conversation's is the hash of its conv key, which ListView
         * trusts as stable given hasStableIds.
         */
        @Override public long getItemId(int pos) {
            Object o = items.get(pos);
            return o == FILTERED_HEAD ? 1 : ((Model.Conv) o).conv.hashCode();
        }
        @Override public int getViewTypeCount() { return 2; }
        /**
         * Two view types keep recycled header views apart from conversation rows; the instanceof
         * checks below still guard each reuse.
         */
        @Override public int getItemViewType(int pos) { return items.get(pos) == FILTERED_HEAD ? 1 : 0; }
        @Override public boolean hasStableIds() { return true; }
        @Override public View getView(int pos, View cached, ViewGroup parent) {
            Object o = items.get(pos);
            if (o == FILTERED_HEAD) {
                // Reuses the cached view only when it is the right class, otherwise builds a new
                // one.
                FilteredRow row = cached instanceof FilteredRow ? (FilteredRow) cached : new FilteredRow(parent.getContext());
                row.bind(filtered, showFiltered);
                return row;
            }
            Row row = cached instanceof Row ? (Row) cached : new Row(parent.getContext());
            row.bind((Model.Conv) o);
            return row;
        }
    }

    /** Pull-to-refresh around the list, with a ring that follows the drag. */
    final class Pull extends FrameLayout {
        /**
         * Pulls down from the top to refresh: the intercept step steals a downward drag,
         * onTouchEvent moves the ring, and release either starts a refresh or settles.
         */
        private final ListView child;
        /** How far down to drag before a refresh starts. */
        private final float threshold;
        private float startY;
        private float distance;
        private boolean dragging;
        private boolean refreshing;
        private final int size, slop;
        private final Art.Ring ring;

        Pull(Context c, ListView list) {
            super(c);
            child = list;
            addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            size = ui.dp(42);
            threshold = ui.dp(70);
            ring = new Art.Ring(ui);
            // The ring starts centred at the top, translated up by its own height and fully
            // transparent.
            addView(ring, new LayoutParams(size, size, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
            ring.setTranslationY(-size);
            ring.setAlpha(0f);
            slop = ViewConfiguration.get(c).getScaledTouchSlop();
        }

        /**
         * True when the list can't scroll further up.
         */
        private boolean atTop() { return !child.canScrollVertically(-1); }

        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            // While a refresh runs, every touch goes to the list.
            if (refreshing) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startY = e.getY();
                    dragging = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // Only a downward pull past the touch slop at the very top
                    // steals the gesture; anything else stays with the list.
                    if (!dragging && atTop() && e.getY() - startY > slop) {
                        // startY is reset to where the drag was recognised, so the pull distance
                        // excludes the slop.
                        dragging = true;
                        startY = e.getY();
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (!dragging) return super.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // The ring follows the finger at about half its travel.
                    distance = Math.max(0, Math.min(threshold * 1.5f, (e.getY() - startY) * 0.55f));
                    // With a 70dp threshold, a 100dp finger move gives 55dp; about 128dp reaches
                    // the threshold, and distance is capped at 105dp.
                    ring.setTranslationY(distance - size);
                    // The ring is fully opaque once distance reaches 42dp, 60% of the threshold.
                    ring.setAlpha(Math.min(1f, distance / (threshold * 0.6f)));
                    // Progress can exceed 1, up to 1.5, since distance is capped above the
                    // threshold.
                    ring.progress(distance / threshold);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // Release at or past the threshold refreshes; anything shorter springs back.
                    if (distance >= threshold) start(); else settle();
                    return true;
                default:
                    return true;
            }
        }

        private void start() {
            refreshing = true;
            // refreshing blocks new drags until inbox.refresh calls back.
            ring.animate().translationY(ui.dp(14)).setDuration(160).start();
            ring.spin(true);
            // The callback clears refreshing, stops the spin and hides the ring.
            inbox.refresh(() -> {
                refreshing = false;
                ring.spin(false);
                settle();
            });
        }

        private void settle() {
            distance = 0;
            // Resets distance and animates the ring back above the top and transparent.
            ring.animate().translationY(-size).alpha(0f).setDuration(200).start();
        }
    }

    /** A conversation: the initials keycap, the name, the preview, the time. */
    final class Row extends LinearLayout {
        /**
         * Reusable conversation row; bind repaints it for whatever conversation the adapter gives.
         */
        final Ui.Keycap key;
        final TextView name, snippet, time, badge;
        /** The hue the badge was last painted with. */
        private Ui.Hue badgeHue;
        /**
         * Null until the first bind, so the first bind always applies the unread styling.
         */
        private Boolean wasUnread;

        Row(Context c) {
            super(c);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(ui.dp(14), ui.dp(9), ui.dp(14), ui.dp(9));
            setMinimumHeight(ui.dp(64));
            key = new Ui.Keycap(ui);
            addView(key, new LinearLayout.LayoutParams(ui.dp(46), ui.dp(46)));
            LinearLayout text = new LinearLayout(c);
            text.setOrientation(VERTICAL);
            LinearLayout top = new LinearLayout(c);
            top.setGravity(Gravity.CENTER_VERTICAL);
            name = ui.line("", 15.5f, Ui.BOLD, ui.text);
            top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            time = ui.line("", 12, Ui.BOLD, ui.text3);
            time.setPadding(ui.dp(8), 0, 0, 0);
            top.addView(time);
            text.addView(top);
            LinearLayout bottom = new LinearLayout(c);
            bottom.setGravity(Gravity.CENTER_VERTICAL);
            bottom.setPadding(0, ui.dp(3), 0, 0);
            snippet = ui.line("", 14, Ui.BODY, ui.text2);
            bottom.addView(snippet, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Unread count badge beside the snippet.
            badge = ui.label("", 11.5f, Ui.HEAVY, 0xFFFFFFFF);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(ui.dp(20));
            badge.setPadding(ui.dp(6), 0, ui.dp(6), 0);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(20));
            bp.setMarginStart(ui.dp(8));
            bottom.addView(badge, bp);
            text.addView(bottom);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tp.setMarginStart(ui.dp(12));
            addView(text, tp);
        }

        void bind(Model.Conv cv) {
            // The hue comes from the conv key, so each conversation keeps the same colour.
            Ui.Hue hue = Ui.hueFor(cv.conv);
            key.set(hue, cv.name, cv.group);
            name.setText(cv.name);
            time.setText(Format.listTime(activity, cv.lastTs));
            boolean you = "out".equals(cv.lastDir);
            // Outgoing last messages read "You: "; in a group with a known sender it reads
            // "Sender: "; otherwise there is no prefix.
            String who = you ? "You: " : cv.group && !cv.lastSender.isEmpty() ? cv.lastSender + ": " : "";
            // Newlines become spaces so the words on either side stay apart.
            snippet.setText(who + Words.snippet(cv.lastText).replace('\n', ' '));
            // unread drives the styling below; the badge text needs the count itself.
            boolean unread = cv.unread > 0;
            // Typefaces and colours are restamped only when the unread state changes.
            if (wasUnread == null || wasUnread != unread) {
                // The Boolean is unboxed only after the null check above.
                wasUnread = unread;
                name.setTypeface(ui.face(unread ? Ui.BLACK : Ui.BOLD));
                snippet.setTypeface(ui.face(unread ? Ui.BOLD : Ui.BODY));
                snippet.setTextColor(unread ? ui.text : ui.text2);
                time.setTypeface(ui.face(unread ? Ui.BLACK : Ui.BOLD));
                badge.setVisibility(unread ? VISIBLE : GONE);
            }
            // An unread, non-filtered row colours the time with its hue, blended 35% toward white
            // in dark theme; all others use text3.
            time.setTextColor(unread && !cv.filtered ? (ui.dark ? Ui.blend(hue.hi, 0xFFFFFFFF, 0.35f) : hue.base) : ui.text3);
            name.setTextColor(cv.filtered ? ui.text2 : ui.text);
            if (unread) {
                // Counts over 99 are capped, so 150 shows "99+".
                badge.setText(cv.unread > 99 ? "99+" : String.valueOf(cv.unread));
                // A Filtered conversation's count gets a neutral colour.
                Ui.Hue targetHue = cv.filtered ? null : hue;
                // Compared by reference; a Filtered row has targetHue null, so its badge background is
                // rebuilt on every bind.
                if (badgeHue != targetHue || badgeHue == null) {
                    // The badge background is rebuilt with text3 for filtered rows and the hue's
                    // base otherwise.
                    badgeHue = targetHue;
                    badge.setBackground(ui.rounded(cv.filtered ? ui.text3 : hue.base, 10));
                }
            }
            // Reads, for example, "Ann, 3 unread. You: hi" for screen readers.
            setContentDescription(cv.name + (unread ? ", " + cv.unread + " unread" : "") + ". " + snippet.getText());
        }
    }

    /** The header above the filtered conversations; tapping it shows or hides them. */
    final class FilteredRow extends LinearLayout {
        /**
         * Reusable header row; bind sets its count, chevron angle and spoken label.
         */
        private final TextView count;
        private final ImageView chevron;

        FilteredRow(Context c) {
            super(c);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(ui.dp(22), ui.dp(14), ui.dp(18), ui.dp(12));
            setMinimumHeight(ui.dp(52));
            chevron = new ImageView(c);
            chevron.setImageResource(R.drawable.ic_chevron);
            chevron.setImageTintList(ColorStateList.valueOf(ui.text2));
            addView(chevron, new LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)));
            TextView label = ui.line("Filtered", 14, Ui.HEAVY, ui.text2);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMarginStart(ui.dp(10));
            addView(label, lp);
            count = ui.label("", 11.5f, Ui.HEAVY, ui.text2);
            count.setGravity(Gravity.CENTER);
            count.setMinWidth(ui.dp(20));
            count.setPadding(ui.dp(7), 0, ui.dp(7), 0);
            count.setBackground(ui.rounded(ui.dark ? ui.surface2 : ui.surface, 10));
            addView(count, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(20)));
        }

        void bind(int filtered, boolean shown) {
            count.setText(String.valueOf(filtered));
            chevron.setRotation(shown ? 90 : 0); // points at the list it opens
            // One filtered conversation while collapsed reads "Filtered, 1 conversation, hidden".
            setContentDescription("Filtered, " + filtered + (filtered == 1 ? " conversation" : " conversations")
                    + (shown ? ", shown" : ", hidden"));
        }
    }
}
