/*
 * Calls Tor.init with the application as context when the process starts.
 */
package com.dorrino.texts;

import android.app.Application;

public class App extends Application {

    @Override public void onCreate() {
        super.onCreate();
        Tor.init(this);
    }
}
