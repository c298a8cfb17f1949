package com.dorrino.texts;

import android.view.KeyEvent;
import android.view.View;

/** One screen of the app, shown inside MainActivity. */
abstract class Screen {
    final MainActivity activity;
    final Ui ui;
    final Inbox inbox;

    View root;

    Screen(MainActivity owner) {
        activity = owner;
        ui = owner.ui;
        inbox = owner.inbox;
    }

    /** The character a key would type, or 0 for modified, control and whitespace keys. */
    static int printable(KeyEvent event) {
        // Returns 0 while a modifier is held, so shortcuts are never treated as typing.
        if (event.isCtrlPressed() || event.isAltPressed() || event.isMetaPressed()) return 0;
        int value = event.getUnicodeChar();
        // Dead keys come back with the combining-accent high bit set, which makes the value
        // negative, so they are rejected here along with 0.
        if (value <= 0 || Character.isISOControl(value) || Character.isWhitespace(value)) return 0;
        return value;
    }

    /** A key was typed; returns whether this screen handled it. */
    boolean typed(KeyEvent event) { return false; }

    /** Called when this screen is shown. */
    void shown() {}

    /** Called when this screen is hidden. */
    void hidden() {}

    /** Peel one level off this screen; returns whether anything was done. */
    boolean back() { return false; }

    /** The window insets changed. */
    void insets(int top, int bottom, boolean keyboard) {}

    /** Whether the status bar should be colored for this screen. */
    boolean coloredTop() { return false; }

    /** Something in the inbox changed that this screen might show. */
    void changed(int what, boolean fresh) {}
}
