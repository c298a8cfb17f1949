/*
 * Builds the whole settings page once in the constructor and fills in its changing parts each time
 * it is shown: relay() rebuilds the relay phone rows from inbox.relay, devices() asks the inbox
 * for the device list, and tor() rereads the Tor setting and checks Orbot off the main thread.
 * Linking another device starts the scanner or opens a typed-code field; submit hands the code to
 * the activity, which reports through busy and linkedAnother. While the page is open only relay
 * changes redraw it; devices reload after a removal, a link or the next show.
 */
package com.dorrino.texts;

import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Settings: the relay phone as it reports itself, this inbox's devices and linking another one,
 * notifications, Tor, resync, unlinking this phone and the version.
 */
final class SettingsScreen extends Screen {

    private final LinearLayout header, column, relayRows, deviceRows, entry;
    private final Ui.Row scan, type, tor, orbot, resync;
    private final Ui.Segmented alerts;
    private final EditText code;
    private final TextView go, note;

    SettingsScreen(MainActivity activity) {
        super(activity);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(ui.bg);
        // root is what Screen shows; the page holds the fixed header above the scrolling column.
        root = page;

        header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The top padding is 0 for now; insets() puts the status-bar height in later.
        header.setPadding(ui.dp(4), 0, ui.dp(12), 0);
        header.setMinimumHeight(ui.dp(58));
        header.addView(ui.iconButton(R.drawable.ic_back, "Back", ui.text, v -> activity.onBackPressed()));
        TextView title = ui.label("Settings", 22, Ui.BLACK, ui.text);
        title.setLetterSpacing(-0.02f);
        title.setPadding(ui.dp(6), 0, 0, 0);
        header.addView(title);
        page.addView(header);

        ScrollView scroll = new ScrollView(activity);
        column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(ui.dp(12), 0, ui.dp(12), ui.dp(24));
        scroll.addView(column);
        // Height 0 with weight 1 gives the scroll view all the height the header leaves.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        column.addView(ui.section("Relay phone"));
        relayRows = ui.group();
        column.addView(relayRows);

        column.addView(ui.section("Devices"));
        deviceRows = ui.group();
        column.addView(deviceRows);
        LinearLayout linking = ui.group();
        scan = ui.row(R.drawable.ic_scan, ui.link, "Link another device", v -> activity.scan("approve"));
        scan.sub("Scan the code Paigr Relay or another device shows.");
        linking.addView(scan.view);
        type = ui.row(R.drawable.ic_keyboard, ui.link, "Type the code instead", v -> typeCode());
        linking.addView(type.view);
        // The typed-code field stays hidden until asked for, as on Connect.
        entry = new LinearLayout(activity);
        entry.setOrientation(LinearLayout.VERTICAL);
        entry.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
        entry.setVisibility(View.GONE);
        code = new EditText(activity);
        code.setHint("XXXX-XXXX-XXXX");
        code.setSingleLine(true);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        code.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Typed or pasted letters become capitals, and the field takes at most 24 characters;
        // submit checks the 12-character minimum.
        code.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(24)});
        code.setTypeface(ui.face(Ui.HEAVY));
        code.setTextSize(19);
        code.setLetterSpacing(0.08f);
        code.setGravity(Gravity.CENTER);
        code.setTextColor(ui.text);
        code.setHintTextColor(ui.text3);
        code.setBackground(ui.rounded(ui.surface2, 16));
        code.setPadding(ui.dp(14), ui.dp(13), ui.dp(14), ui.dp(13));
        code.setOnEditorActionListener((v, id, e) -> {
            // The keyboard's Go and a hardware Enter both submit; Enter's key-up, and any other
            // action, is left unhandled so one press submits once.
            boolean enter = e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && e.getAction() == KeyEvent.ACTION_DOWN;
            if (id != EditorInfo.IME_ACTION_GO && !enter) return false;
            submit();
            return true;
        });
        entry.addView(code, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        go = ui.secondary("Link", 0, v -> submit());
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gp.topMargin = ui.dp(10);
        entry.addView(go, gp);
        linking.addView(entry);
        note = ui.label("Linking…", 14, Ui.MEDIUM, ui.text2);
        note.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
        note.setVisibility(View.GONE);
        linking.addView(note);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ui.dp(8);
        column.addView(linking, lp);

        column.addView(ui.section("Notifications"));
        // Labels and stored values are paired by position; alert receives the stored value.
        alerts = ui.segmented(new String[] {"On", "Quiet", "Off"}, new String[] {"on", "quiet", "off"}, this::alert);
        column.addView(alerts.view);
        LinearLayout tests = ui.group();
        tests.addView(ui.row(R.drawable.ic_alert, ui.text2, "Send a test notification",
                v -> SyncService.notifier(activity).test()).view);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = ui.dp(8);
        column.addView(tests, tp);

        column.addView(ui.section("Tor"));
        LinearLayout privacy = ui.group();
        // The new value is the inverse of what Tor.wanted reads now, the same preference setTor
        // writes, and tor() then redraws the row from it.
        tor = ui.row(R.drawable.ic_lock, ui.text2, "Send everything through Tor", v -> {
            activity.prefs.setTor(!Tor.wanted());
            tor();
        });
        tor.sub("Needs Orbot running on this phone.");
        privacy.addView(tor.view);
        // No icon and no click: this row carries only Orbot's status and the button tor() adds.
        orbot = ui.row(0, 0, "Orbot", null);
        privacy.addView(orbot.view);
        column.addView(privacy);

        column.addView(ui.section("Inbox"));
        LinearLayout box = ui.group();
        resync = ui.row(R.drawable.ic_retry, ui.text2, "Resync", v -> resync());
        resync.sub("Reload every conversation and ask the relay phone to check its messages.");
        box.addView(resync.view);
        box.addView(ui.row(R.drawable.ic_close, ui.bad, "Unlink this phone", v -> Ui.confirm(activity, ui,
                "Unlink this phone?", "It stops reading your texts. To use it again, link it with a new code.",
                "Unlink", true, inbox::leave)).view);
        Ui.Row version = ui.row(R.drawable.ic_info, ui.text2, "Version", null);
        ui.endValue(version, MainActivity.VERSION, false);
        box.addView(version.view);
        column.addView(box);
    }

    @Override void insets(int top, int bottom, boolean keyboard) {
        header.setPadding(ui.dp(4), top, ui.dp(12), 0);
        // The bottom inset is added to the column's own 24 dp so the last row can scroll clear of
        // the navigation bar or keyboard.
        column.setPadding(ui.dp(12), 0, ui.dp(12), bottom + ui.dp(24));
    }

    @Override void shown() {
        inbox.view = "settings";
        String mode = activity.prefs.alertMode();
        // Any stored value other than quiet or off shows as On, matching alertMode's default.
        ui.select(alerts, "quiet".equals(mode) || "off".equals(mode) ? mode : "on");
        relay();
        devices();
        tor();
    }

    @Override void hidden() { hideKeyboard(); }

    private void alert(String mode) {
        // The choice is stored first, then the control is set to it.
        activity.prefs.setAlertMode(mode);
        ui.select(alerts, mode);
    }

    @Override boolean back() {
        // BACK closes the typed-code field first, as on Connect.
        if (entry.getVisibility() != View.VISIBLE) return false;
        hideKeyboard();
        entry.setVisibility(View.GONE);
        type.view.setVisibility(View.VISIBLE);
        return true;
    }

    @Override void changed(int what, boolean fresh) {
        // Only the relay bit redraws anything; other inbox changes leave this page as it is.
        if ((what & Inbox.RELAY) != 0) relay();
    }

    // ---- linking another device ------------------------------------------------

    void typeCode() {
        type.view.setVisibility(View.GONE);
        entry.setVisibility(View.VISIBLE);
        code.requestFocus();
        InputMethodManager im = activity.getSystemService(InputMethodManager.class);
        if (im != null) im.showSoftInput(code, 0);
    }

    private void submit() {
        String typed = code.getText().toString().trim();
        // The length test uses the form Crypto.normCode gives, while the code is passed on as
        // typed, only trimmed.
        if (Crypto.normCode(typed).length() < 12) {
            activity.say("Enter the whole code it shows: 12 letters and numbers.", 3000);
            return;
        }
        activity.link(typed, "approve");
    }

    void busy(boolean on) {
        // The three ways to start a link are disabled and dimmed together and the Linking… note
        // shows, so none can be pressed again while one runs.
        for (View v : new View[] {scan.view, type.view, go}) {
            v.setEnabled(!on);
            v.setAlpha(on ? 0.5f : 1f);
        }
        note.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /** Another device was linked into this inbox: close the code field and list again. */
    void linkedAnother() {
        code.setText("");
        // back() closes the code field and hides the keyboard only when the field is open;
        // otherwise it does nothing.
        back();
        devices();
    }

    private void hideKeyboard() {
        InputMethodManager im = activity.getSystemService(InputMethodManager.class);
        if (im != null) im.hideSoftInputFromWindow(code.getWindowToken(), 0);
    }

    // ---- the relay phone ------------------------------------------------------

    private void relay() {
        // Rows are rebuilt from scratch each time, so a value the relay stops reporting
        // disappears.
        relayRows.removeAllViews();
        Model.Relay r = inbox.relay;
        Inbox.Health h = Inbox.health(r, System.currentTimeMillis());
        // While reconnecting, the row says so instead of the health title and offers no Reconnect
        // button.
        boolean pulse = inbox.reconnecting();
        // Settings opens from the list, which holds the health colours.
        Ui.Row state = ui.row(R.drawable.ic_sms, activity.list.colorOf(h.level), pulse ? "Reconnecting…" : h.title, null);
        // Reconnect shows as on the inbox banner: when the health asks for a fix and none is running.
        if (h.fix && r != null && !pulse) state.end.addView(ui.secondary("Reconnect", 0, v -> inbox.reconnectRelay()));
        relayRows.addView(state.view);
        if (r == null) return;
        // Model and note share the line, with a break only when both are present; a relay
        // reporting only a note shows just the note.
        state.sub((r.model + (r.model.isEmpty() || r.note.isEmpty() ? "" : "\n") + r.note).trim());
        // NaN means the relay reported no value; a battery of 87.6 while charging reads "88%,
        // charging".
        if (!Double.isNaN(r.battery)) value("Battery", Math.round(r.battery) + "%" + (r.charging ? ", charging" : ""));
        if (!Double.isNaN(r.queued)) value("Texts waiting to go out", String.valueOf(Math.round(r.queued)));
        // A null smsFallback leaves the row out.
        if (r.smsFallback != null) value("SMS fallback", r.smsFallback ? "On" : "Off");
        if (r.mmsMax > 0) value("Largest picture or file it sends", Format.bytes(r.mmsMax));
        Model.Store s = r.store;
        if (s == null) return;
        // With a total, progress reads like "1200 of 5000"; without one the store's own state text
        // is shown.
        String done = s.historyTotal > 0 ? s.historyDone + " of " + s.historyTotal : s.historyState;
        // The line under it prefers the store's note, then the time in historyAt, and stays empty
        // when neither is set.
        value("Message history", done).sub(!s.historyNote.isEmpty() ? s.historyNote
                : s.historyAt > 0 ? when(s.historyAt) + (s.historyMedia ? ", with pictures and files" : "") : "");
    }

    private Ui.Row value(String title, String shown) {
        Ui.Row row = ui.row(0, 0, title, null);
        ui.endValue(row, shown, false);
        relayRows.addView(row.view);
        return row;
    }

    /**
     * Reads like "Yesterday, 21:04": Format's day label, then the time in the phone's 12- or
     * 24-hour style.
     */
    private String when(long ts) { return Format.day(ts) + ", " + Format.clock(activity, ts); }

    // ---- devices ----------------------------------------------------------------

    private void devices() {
        // Loading… appears only on an empty list, so a reload keeps the old rows until the answer
        // replaces them.
        if (deviceRows.getChildCount() == 0) deviceRows.addView(ui.row(0, 0, "Loading…", null).view);
        inbox.devices(this::listDevices, e -> {
            deviceRows.removeAllViews();
            // A failure replaces the rows with the inbox's wording of the error.
            deviceRows.addView(ui.row(0, 0, Inbox.words(e), null).view);
        });
    }

    private void listDevices(List<Model.Device> all) {
        deviceRows.removeAllViews();
        for (Model.Device d : all) {
            boolean relay = "relay".equals(d.role);
            String name = !d.name.isEmpty() ? d.name : relay ? "Relay phone" : "Unnamed device";
            // This phone's own row gets no click listener, so it can't be removed from here;
            // removing any other asks first, then lists the devices again.
            Ui.Row row = ui.row(relay ? R.drawable.ic_sms : R.drawable.ic_group, ui.text2, name, d.you ? null
                    : v -> Ui.confirm(activity, ui, "Remove " + name + "?", relay
                            ? "Texts stop reaching this inbox until you link a relay phone again."
                            : "It stops reading this inbox. Link it again with a new code to bring it back.",
                            "Remove", true, () -> inbox.removeDevice(d.id, this::devices)));
            row.sub(d.at > 0 ? "Last seen " + when(d.at) : "");
            // Locale.ROOT upper-cases the same way in every locale, so "relay" always becomes
            // "RELAY".
            if (!d.role.isEmpty()) row.end.addView(ui.tag(d.role.toUpperCase(Locale.ROOT), relay ? Ui.BRAND.base : ui.text3));
            if (d.you) {
                TextView you = ui.tag("THIS PHONE", ui.ok);
                LinearLayout.LayoutParams yp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                yp.setMarginStart(ui.dp(6));
                row.end.addView(you, yp);
            }
            deviceRows.addView(row.view);
        }
        // An empty answer shows a single placeholder row.
        if (all.isEmpty()) deviceRows.addView(ui.row(0, 0, "No devices", null).view);
    }

    // ---- Tor and resync -----------------------------------------------------------

    private void tor() {
        ui.endValue(tor, Tor.wanted() ? "On" : "Off", false);
        // Whether Orbot is installed is read here on the calling thread; only the port check moves
        // to the new thread.
        boolean installed = Tor.orbotInstalled(activity);
        // Whether the SOCKS port answers takes a connection attempt, so it is asked off the main thread.
        new Thread(() -> {
            boolean running = Tor.running();
            // The result comes back through inbox.main, since views may only be changed on the
            // main thread.
            inbox.main.post(() -> {
                orbot.sub(running ? "Tor is running." : installed ? "Installed, not running." : "Not installed.");
                // Old buttons are cleared first so repeated calls don't pile them up; with Tor
                // running none is added.
                orbot.end.removeAllViews();
                if (!running) orbot.end.addView(ui.secondary(installed ? "Start Orbot" : "Get Orbot", 0, v -> {
                    if (installed) Tor.startOrbot(activity);
                    else Tor.getOrbot(activity);
                }));
            });
        }, "texts-orbot").start();
    }

    private void resync() {
        // The row stays disabled until the inbox calls back, so a second tap can't start another
        // resync meanwhile.
        resync.view.setEnabled(false);
        resync.view.setAlpha(0.5f);
        inbox.resync(() -> {
            resync.view.setEnabled(true);
            resync.view.setAlpha(1f);
        });
    }
}
