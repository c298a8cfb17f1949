/*
 * Builds the linking screen as a scrolling, centred column. It holds the illustration, the
 * instructions, a scan button, and a link that reveals a hidden code field with its own Link
 * button. A scan hands off to activity.scan("link"). A typed code is checked for length and then
 * passed to activity.link. The activity drives the result back through busy() and error(). busy()
 * and recovering() share one note line, and the busy flag decides which of them owns it. back()
 * and typed() open and close the code field without leaving the screen.
 */
package com.dorrino.texts;

import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** Connect: scan the relay phone's linking code, or type it. */
final class ConnectScreen extends Screen {

    private final EditText code;
    private final Art.Pair art;
    private final LinearLayout column, entry;
    private final TextView scan, go, type, note, error;
    /**
     * Set by busy(). While it is true, recovering() leaves the note alone.
     */
    private boolean busy;

    ConnectScreen(MainActivity activity) {
        super(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(ui.bg);
        root = scroll;

        column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(ui.dp(24), ui.dp(20), ui.dp(24), ui.dp(20));
        // fillViewport with a full-size column lets CENTER gravity centre short content on the
        // screen, while taller content, such as when the keyboard is up, still scrolls.
        scroll.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        art = new Art.Pair(ui);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ap.bottomMargin = ui.dp(18);
        column.addView(art, ap);

        TextView title = ui.label("Link this phone", 24, Ui.BLACK, ui.text);
        title.setGravity(Gravity.CENTER);
        title.setLetterSpacing(-0.02f);
        column.addView(title);
        TextView copy = ui.label("Open Paigr Relay on the phone with your SIM, then scan the code it shows.",
                15, Ui.BODY, ui.text2);
        copy.setGravity(Gravity.CENTER);
        copy.setMaxWidth(ui.dp(270));
        copy.setPadding(0, ui.dp(8), 0, ui.dp(20));
        column.addView(copy);

        // Any earlier error is cleared before the scanner opens.
        scan = ui.primary("Scan code", R.drawable.ic_scan, Ui.BRAND, v -> {
            error(null);
            activity.scan("link");
        });
        column.addView(scan, wide());

        type = ui.textButton("Type the code instead", ui.link, v -> typeCode());
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = ui.dp(6);
        column.addView(type, tp);

        // The typed-code fallback stays off-screen until asked for.
        entry = new LinearLayout(activity);
        entry.setOrientation(LinearLayout.VERTICAL);
        entry.setVisibility(View.GONE);
        code = new EditText(activity);
        code.setHint("XXXX-XXXX-XXXX");
        code.setSingleLine(true);
        code.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        code.setImeOptions(EditorInfo.IME_ACTION_GO);
        // AllCaps uppercases whatever reaches the field, typed or pasted, whatever the keyboard
        // does with the cap-characters flag. The length is capped at 24 characters.
        code.setFilters(new InputFilter[] {
                new InputFilter.AllCaps(), new InputFilter.LengthFilter(24)});
        code.setTypeface(ui.face(Ui.HEAVY));
        code.setTextSize(19);
        code.setLetterSpacing(0.08f);
        code.setGravity(Gravity.CENTER);
        code.setTextColor(ui.text);
        code.setHintTextColor(ui.text3);
        code.setBackground(ui.pressable(ui.rounded(ui.surface, 16), 16));
        code.setPadding(ui.dp(14), ui.dp(13), ui.dp(14), ui.dp(13));
        // The keyboard's Go action or a hardware Enter key-down submits the code. Returning true
        // consumes the event so the single-line field doesn't also handle it.
        code.setOnEditorActionListener((v, id, e) -> {
            if (id == EditorInfo.IME_ACTION_GO
                    || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && e.getAction() == KeyEvent.ACTION_DOWN)) {
                submit();
                return true;
            }
            return false;
        });
        entry.addView(code, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        go = ui.primary("Link", 0, Ui.BRAND, v -> submit());
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gp.topMargin = ui.dp(10);
        entry.addView(go, gp);
        LinearLayout.LayoutParams ep = wide();
        ep.topMargin = ui.dp(14);
        column.addView(entry, ep);

        note = ui.label("", 14, Ui.MEDIUM, ui.text2);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, ui.dp(12), 0, 0);
        note.setVisibility(View.GONE);
        column.addView(note);

        error = ui.label("", 14.5f, Ui.BOLD, ui.bad);
        error.setGravity(Gravity.CENTER);
        error.setPadding(0, ui.dp(12), 0, 0);
        error.setVisibility(View.GONE);
        column.addView(error);

        TextView promise = ui.label("End-to-end encrypted", 12.5f, Ui.MEDIUM, ui.text3);
        // mutate gives this copy its own state, so the tint doesn't change other uses of the same
        // icon. Bounds must be set, because setCompoundDrawablesRelative draws at the drawable's
        // own bounds.
        Drawable lock = activity.getDrawable(R.drawable.ic_lock).mutate();
        lock.setTint(ui.text3);
        lock.setBounds(0, 0, ui.dp(14), ui.dp(14));
        promise.setCompoundDrawablesRelative(lock, null, null, null);
        promise.setCompoundDrawablePadding(ui.dp(6));
        promise.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.topMargin = ui.dp(22);
        column.addView(promise, pp);

        // Show the recovery note if a check is already pending.
        recovering("pending".equals(MainActivity.recovery));
    }

    /**
     * Full width with 6 dp side margins. The scan button and the code entry share this layout.
     */
    private LinearLayout.LayoutParams wide() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = p.rightMargin = ui.dp(6);
        return p;
    }

    @Override
    void insets(int top, int bottom, boolean keyboard) {
        // The system bar heights are added to the base 20 dp top and bottom padding, so the
        // content clears the bars.
        column.setPadding(ui.dp(24), top + ui.dp(20), ui.dp(24), bottom + ui.dp(20));
    }

    // BACK first closes the typed-code field before leaving the screen.
    @Override void shown() { scan.requestFocus(); }
    /**
     * Returning true tells the caller that BACK was handled here.
     */
    @Override boolean back() {
        if (entry.getVisibility() == View.VISIBLE) {
            entry.setVisibility(View.GONE);
            type.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }


    // ---- actions --------------------------------------------------------------

    void typeCode() {
        type.setVisibility(View.GONE);
        entry.setVisibility(View.VISIBLE);
        code.requestFocus();
        InputMethodManager im = activity.getSystemService(InputMethodManager.class);
        if (im != null) im.showSoftInput(code, 0);
    }

    private void submit() {
        // Only the normalized form's length is checked. activity.link still receives the trimmed
        // text as it was typed.
        String normal = Crypto.normCode(code.getText().toString().trim());
        if (normal.length() < 12) {
            error("Enter the whole code Paigr Relay shows: 12 letters and numbers.");
            return;
        }
        error(null);
        activity.link(code.getText().toString().trim(), "link");
    }

    /**
     * While linking runs, both buttons are disabled and drawn at half opacity, and the note reads
     * "Linking…". busy(false) empties and hides the note, and that includes any recovery message
     * that was showing before.
     */
    void busy(boolean on) {
        busy = on;
        scan.setEnabled(!on);
        go.setEnabled(!on);
        scan.setAlpha(on ? 0.5f : 1f);
        go.setAlpha(on ? 0.5f : 1f);
        note.setText(on ? "Linking…" : "");
        note.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) error(null);
    }

    /**
     * A null or empty text hides the error line. Any other text shows it.
     */
    void error(String text) {
        boolean on = text != null && !text.isEmpty();
        error.setText(on ? text : "");
        error.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or clears the note that an earlier link is being checked.
     */
    void recovering(boolean on) {
        if (busy) return;               // a running link owns this spot
        // When on is false, the note is emptied and hidden.
        note.setText(on ? "Checking whether this phone was linked before…" : "");
        note.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    // A printable hardware key typed outside the code field opens it and types that
    // character; keys typed inside the field are its own.
    @Override boolean typed(KeyEvent event) {
        // A zero from printable() means there is no character to act on. Keys already going to the
        // code field are left to it.
        int ch = printable(event);
        if (ch == 0 || code.hasFocus()) return false;
        typeCode();
        // Locale.US keeps the uppercasing from following locale-specific case rules.
        code.append(String.valueOf((char) ch).toUpperCase(Locale.US));
        // The event is consumed here because the character has already been appended, so it isn't
        // typed twice.
        return true;
    }
}
