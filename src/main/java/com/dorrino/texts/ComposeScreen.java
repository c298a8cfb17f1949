package com.dorrino.texts;

import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * New-message screen: a To field with a contact picker, and Next, which opens or starts the
 * conversation.
 */
final class ComposeScreen extends Screen {

    final EditText to;
    private final TextView hint;
    private final LinearLayout header;
    // A name taken from the contact picker, held until Next — and cleared the moment the
    // number is typed or changed, so a stranger's typed number never borrows a stale name.
    private String pickedName;

    ComposeScreen(MainActivity activity) {
        super(activity);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(ui.bg);
        root = page;

        header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(ui.dp(4), 0, ui.dp(12), 0);
        header.setMinimumHeight(ui.dp(58));
        header.addView(ui.iconButton(R.drawable.ic_back, "Back", ui.text, v -> activity.onBackPressed()));
        TextView title = ui.label("New message", 22, Ui.BLACK, ui.text);
        title.setLetterSpacing(-0.02f);
        title.setPadding(ui.dp(6), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(header);

        LinearLayout field = new LinearLayout(activity);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setBackground(ui.rounded(ui.surface, 22));
        field.setPadding(ui.dp(16), 0, ui.dp(4), 0);
        TextView lead = ui.line("To", 15, Ui.HEAVY, ui.text2);
        lead.setPadding(0, 0, ui.dp(10), 0);
        field.addView(lead);

        to = new EditText(activity);
        to.setHint("Phone number");
        to.setSingleLine(true);
        to.setInputType(InputType.TYPE_CLASS_PHONE);
        to.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        to.setTypeface(ui.face(Ui.MEDIUM));
        to.setTextSize(17);
        to.setTextColor(ui.text);
        to.setHintTextColor(ui.text3);
        to.setBackground(null);
        to.setPadding(0, 0, 0, 0);
        // The IME Next or Done actions and a hardware Enter all submit. Enter counts only on
        // key-down, so one press runs next() once.
        to.setOnEditorActionListener((v, id, e) -> {
            if (id == EditorInfo.IME_ACTION_NEXT || id == EditorInfo.IME_ACTION_DONE
                    || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && e.getAction() == KeyEvent.ACTION_DOWN)) {
                next();
                return true;
            }
            return false;
        });
        // Any change of what is in the To field un-pairs the name; only an intentional
        // contact pick (which sets this after setting the text) pairs them again.
        to.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { pickedName = null; }
            @Override public void afterTextChanged(Editable s) {}
        });
        field.addView(to, new LinearLayout.LayoutParams(0, ui.dp(50), 1));
        field.addView(ui.iconButton(R.drawable.ic_group, "Pick a contact", ui.text2, v -> activity.pickContact()));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fp.setMargins(ui.dp(14), ui.dp(8), ui.dp(14), 0);
        page.addView(field, fp);

        hint = ui.label("Your relay phone sends the first text as SMS. A number you already text with opens its conversation.",
                13.5f, Ui.BODY, ui.text2);
        hint.setPadding(ui.dp(22), ui.dp(12), ui.dp(22), 0);
        page.addView(hint);

        TextView next = ui.primary("Next", R.drawable.ic_forward, Ui.BRAND, v -> next());
        next.setContentDescription("Next");
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        np.setMargins(ui.dp(14), ui.dp(22), ui.dp(14), 0);
        page.addView(next, np);
    }

    // Each new message starts with a blank recipient.
    void open() {
        to.setText("");
        // The text watcher has already cleared the name; this keeps open() correct on its own.
        pickedName = null;
    }

    void next() {
        String peer = inbox.startConversation(to.getText().toString(), pickedName);
        // A null peer means the typed text was not accepted as a number. The screen stays open
        // with the field refocused.
        if (peer == null) {
            activity.say("Enter a phone number to text.", 2500);
            to.requestFocus();
            return;
        }
        // Hidden before the switch so the keyboard never stays up over the conversation.
        hideKeyboard();
        activity.startedConversation(peer);
    }

    /** A contact's phone number was picked: fill it in and keep the contact's name. */
    void picked(Uri uri) {
        String number = null, name = null;
        try (Cursor c = activity.getContentResolver().query(uri,
                new String[] {"data1", "display_name"}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                number = c.getString(0);
                name = c.getString(1);
            }
        } catch (RuntimeException e) {
            number = null;
        }
        if (number != null && !number.trim().isEmpty()) {
            to.setText(number.trim());
            to.setSelection(to.getText().length());
            // This must follow setText: the watcher clears pickedName on every change, including
            // the one just made. A blank name is stored as no name.
            pickedName = name != null && !name.trim().isEmpty() ? name.trim() : null;
            return;
        }
        activity.say("That contact has no phone number.", 2500);
    }

    @Override
    void insets(int top, int bottom, boolean keyboard) {
        // The top inset pads the header and the bottom inset pads the page, so the Next button
        // stays above the keyboard.
        header.setPadding(ui.dp(4), top, ui.dp(12), 0);
        root.setPadding(0, 0, 0, bottom);
    }

    // Opening compose focuses the To field and brings up the soft keyboard,
    // unless a hardware keyboard is available.
    @Override void shown() {
        inbox.view = "compose";
        to.requestFocus();
        // The soft keyboard is requested only when no hardware keyboard exists or it is hidden.
        if (activity.getResources().getConfiguration().keyboard
                == Configuration.KEYBOARD_NOKEYS
                || activity.getResources().getConfiguration().hardKeyboardHidden
                == Configuration.HARDKEYBOARDHIDDEN_YES) {
            InputMethodManager im = activity.getSystemService(InputMethodManager.class);
            if (im != null) im.showSoftInput(to, 0);
        }
    }

    // Never leave the soft keyboard up over another screen.
    @Override void hidden() { hideKeyboard(); }

    private void hideKeyboard() {
        InputMethodManager im = activity.getSystemService(InputMethodManager.class);
        if (im != null) im.hideSoftInputFromWindow(to.getWindowToken(), 0);
    }

    // A printable hardware key typed while something else has focus moves focus to
    // the recipient field.
    @Override boolean typed(KeyEvent event) {
        // printable returning 0 means the key produces no character and is left alone.
        if (printable(event) != 0 && !to.hasFocus()) {
            to.requestFocus();
            to.setSelection(to.getText().length());
        }
        return false;   // the event still reaches the field that now has focus
    }
}
