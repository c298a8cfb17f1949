/*
 * Runs the native messaging interface, unless a key is stored, in which case it passes its intent
 * extras to WebActivity and finishes. Otherwise it stacks full-size screen views in one
 * FrameLayout, keeps only the top one visible, and forwards window insets, key presses, inbox
 * events and activity results to the screens. Screens are built on first visit, and the stack
 * decides which screen gets shown() or hidden() and which system bar icon colors apply. Linking by
 * scan or paste goes through one Linker call whose callbacks reach the connect or settings screen
 * depending on the purpose. A phone that has never linked also tries, in the background, to
 * recover a saved link using secrets derived from its ANDROID_ID.
 */
package com.dorrino.texts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements Inbox.Listener {
  static final String VERSION = "1.6.0";
  // "pending" while the recovery question is out, "done" otherwise.
  static volatile String recovery = "done";
  // When non-null, used instead of this phone's ANDROID_ID.
  static volatile String androidIdForTests;
  /**
   * Request codes. onActivityResult tells the attachment, contact and scan answers apart by these
   * values, so they must stay distinct.
   */
  private static final int REQ_NOTIFICATIONS = 1;
  static final int REQ_SCAN = 2;
  static final String EXTRA_CONV = "conv";
  static final int REQ_ATTACH = 3;    // the file picker
  static final int REQ_CONTACT = 4;   // the contact picker

  Prefs prefs;
  Inbox inbox;
  Linker linker;
  Ui ui;
  Ui.Snack snack;
  FrameLayout stage;
  /**
   * The insets are cached so that a screen placed after the listener last fired still gets the
   * current values in place().
   */
  int insetTop;
  int insetBottom;
  /**
   * The night-mode bits at creation, compared in onConfigurationChanged to decide whether to
   * recreate.
   */
  private int nightMode;

  // the back stack: inbox, then thread, details, settings...
  final List<Screen> stack = new ArrayList<>();

  // the screens. Built lazily.
  ConnectScreen connect;
  InboxScreen list;
  ThreadScreen thread;
  DetailsScreen details;
  SettingsScreen settings;
  ComposeScreen compose;
  Viewer viewer;

  /**
   * This is an instance field, so a recreated activity asks again.
   */
  private boolean askedForNotifications;
  private String scanFor;             // what the running scan is for: "approve" from settings, else linking

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    prefs = new Prefs(this);
    // With a stored key, every extra (EXTRA_CONV included) is copied to WebActivity. Returning
    // here leaves inbox null, and the other callbacks check inbox or the screen fields for null
    // before using them.
    if (!prefs.key().isEmpty()) {
      Intent web = new Intent(this, WebActivity.class);
      if (getIntent() != null && getIntent().getExtras() != null) {
        web.putExtras(getIntent().getExtras());
      }
      startActivity(web);
      finish();
      return;
    }
    nightMode = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
    ui = new Ui(this);
    inbox = Inbox.get(this);
    linker = new Linker(inbox);
    Window window = getWindow();
    // The content draws under the system bars, so the inset listener below must pad every screen
    // itself.
    window.setDecorFitsSystemWindows(false);
    window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
    window.setNavigationBarColor(ui.bg);
    window.getDecorView().setBackgroundColor(ui.bg);

    stage = new FrameLayout(this);
    stage.setBackgroundColor(ui.bg);
    setContentView(stage);
    snack = new Ui.Snack(ui, stage);

    // Example: a system bottom of 48 and a keyboard bottom of 900 give insetBottom 900, and the
    // screens are told the keyboard is up. With the keyboard closed, ime bottom is 0 and
    // insetBottom stays 48.
    stage.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets system = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      Insets keys = insets.getInsets(WindowInsets.Type.ime());
      insetTop = system.top;
      // the keyboard covers the navigation bar; count the taller one
      insetBottom = Math.max(system.bottom, keys.bottom);
      for (Screen s : all()) s.insets(insetTop, insetBottom, keys.bottom > 0);
      return WindowInsets.CONSUMED;
    });

    // This runs before the stored link is used, so when there is no link and takeLinkCopied()
    // reports true, sync is stopped and notifications are cleared first.
    checkSamePhone();
    inbox.useLink(prefs.link());
    inbox.listen(this);

    recoverIfNeeded();

    if (inbox.link == null) showConnect();
    else showList();

    // An explicit EXTRA_CONV wins. Otherwise the last open conversation reopens unless inbox.view
    // is "inbox", in which case the thread is closed. Example: no extra, current "c1", view
    // "thread" reopens c1. Nothing opens before a link exists.
    String opening = getIntent() != null ? getIntent().getStringExtra(EXTRA_CONV) : null;
    if (opening == null && inbox.link != null && inbox.current != null
        && !"inbox".equals(inbox.view)) opening = inbox.current;
    else if (opening == null && inbox.link != null) inbox.closeThread();
    if (opening != null && inbox.link != null) openConversation(opening);
  }

  // every screen built so far
  private List<Screen> all() {
    List<Screen> list = new ArrayList<>();
    // Lists every built screen plus the viewer, so the insets reach views that are off the stack
    // too.
    Screen[] ss = {connect, this.list, thread, compose, details, settings, viewer};
    for (Screen s : ss) if (s != null) list.add(s);
    return list;
  }

  @Override public void onConfigurationChanged(android.content.res.Configuration c) {
    super.onConfigurationChanged(c);
    // Only a night-mode change rebuilds the activity. Other configuration changes keep it running.
    if ((c.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) != nightMode) recreate();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    String conversation = intent != null ? intent.getStringExtra(EXTRA_CONV) : null;
    // An empty id is ignored, and so is any request before a link exists.
    if (conversation != null && !conversation.isEmpty() && inbox.link != null) {
      openConversation(conversation);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    Format.refresh(this);
    // A null inbox means onCreate handed off to WebActivity and built nothing.
    if (inbox == null) return;
    SyncService.setScreenOpen(this, true);
    if (prefs.paired()) {
      SyncService.start(this);
      SyncService.wake();
    }
    // a link stored while this screen was away
    if (inbox.link == null && prefs.link() != null) {
      // adopt() takes the link, and showList() then resets the stack to just the inbox.
      inbox.adopt(prefs.link());
      showList();
    }
    inbox.listen(this);
    inbox.resume();
    // The top screen refreshes itself each time the activity comes back.
    if (top() != null) top().shown();
    if (!askedForNotifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      askedForNotifications = true;                 // ask once per activity
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
          REQ_NOTIFICATIONS);
    }
  }

  @Override protected void onPause() {
    // The draft is saved before the inbox pauses.
    if (thread != null) thread.saveDraft();
    if (inbox != null) {
      SyncService.setScreenOpen(this, false);
      inbox.pause();
    }
    super.onPause();
  }

  @Override protected void onDestroy() {
    // The listener is cleared only while it is still this activity, so an instance that has since
    // called listen() keeps it.
    if (inbox != null && inbox.listener == this) inbox.listen(null);
    if (viewer != null) viewer.close();
    super.onDestroy();
  }

  // --- navigation: one stack, every screen a full FrameLayout View ---

  Screen top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1);
  }

  // adds a screen's view to the stage the first time it is shown
  private void place(Screen s) {
    // A view with no parent has not been added yet. It gets its insets immediately because the
    // listener may already have fired without it, and the keyboard flag starts false.
    if (s.root.getParent() == null) {
      stage.addView(s.root, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      s.insets(insetTop, insetBottom, false);
    }
  }

  /**
   * The stack holds each screen at most once: pushing a screen that is already lower down moves
   * it. Example: [list, thread, details] plus push(thread) gives [list, details, thread], and
   * details is then set GONE.
   */
  void push(Screen s) {
    place(s);
    Screen below = top();
    if (below == s) return;   // already on top
    stack.remove(s);
    stack.add(s);
    s.root.setVisibility(View.VISIBLE);
    s.root.bringToFront();
    bringOverlaysToFront();
    s.shown();
    bars();
    if (below != null) below.root.setVisibility(View.GONE);
  }

  void pop() {
    // The bottom screen is never popped. Back then falls through to moveTaskToBack.
    if (stack.size() < 2) return;
    Screen top = stack.remove(stack.size() - 1);
    Screen below = top();
    // The screen below becomes visible and gets shown() before the popped one gets hidden().
    below.root.setVisibility(View.VISIBLE);
    bringOverlaysToFront();
    below.shown();
    top.hidden();
    top.root.setVisibility(View.GONE);
    bars();
  }

  void reset(Screen s) {
    place(s);
    // Every other screen gets hidden() and is set GONE, and the stack then holds only s.
    for (Screen x : new ArrayList<>(stack)) {
      if (x != s) {
        x.hidden();
        x.root.setVisibility(View.GONE);
      }
    }
    stack.clear();
    stack.add(s);
    s.root.setVisibility(View.VISIBLE);
    s.root.bringToFront();
    bringOverlaysToFront();
    s.shown();
    bars();
  }

  private void bringOverlaysToFront() {
    // The viewer is never on the stack. It is raised again after any screen comes forward, so it
    // stays on top while open.
    if (viewer != null && viewer.isOpen()) viewer.root.bringToFront();
  }

  // The system bars' icon color. Dark icons on light, light on dark.
  void bars() {
    Screen top = top();
    // && binds before ||, so light is true when the top screen has a colored top or the theme is
    // dark. Light then passes 0, which clears the light-status flag and gives light icons.
    boolean light = top != null && top.coloredTop() || ui.dark;
    android.view.WindowInsetsController controller = getWindow().getInsetsController();
    if (controller != null) {
      controller.setSystemBarsAppearance(light ? 0 : android.view.WindowInsetsController
              .APPEARANCE_LIGHT_STATUS_BARS, android.view.WindowInsetsController
              .APPEARANCE_LIGHT_STATUS_BARS);
      // The navigation bar follows only the theme.
      controller.setSystemBarsAppearance(ui.dark ? 0 : android.view.WindowInsetsController
              .APPEARANCE_LIGHT_NAVIGATION_BARS, android.view.WindowInsetsController
              .APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
  }

  // --- the screens, lazily created on first visit ---

  void showConnect() {
    if (connect == null) connect = new ConnectScreen(this);
    reset(connect);
  }

  void showList() {
    if (list == null) list = new InboxScreen(this);
    reset(list);
  }

  void openConversation(String id) {
    if (list == null) showList();
    if (thread == null) thread = new ThreadScreen(this);
    if (top() != list) {
      // When another screen is above the bottom one, the stack is trimmed to the bottom screen,
      // calling hidden() on each dropped screen. Example: [list, thread, details] becomes [list],
      // then the push gives [list, thread].
      while (stack.size() > 1) {
        Screen dropped = stack.remove(stack.size() - 1);
        dropped.hidden();
        dropped.root.setVisibility(View.GONE);
      }
    }
    thread.open(id);
    push(thread);
  }

  void openDetails() {
    if (details == null) details = new DetailsScreen(this);
    details.open(inbox.current);
    push(details);
  }

  void openCompose() {
    if (compose == null) compose = new ComposeScreen(this);
    compose.open();
    push(compose);
  }

  // A conversation was started from compose: drop compose and open it.
  void startedConversation(String id) {
    if (top() == compose) {
      // Compose is removed directly and the screen below is made visible, so openConversation then
      // finds the list on top and pushes the thread onto it.
      Screen dropped = stack.remove(stack.size() - 1);
      dropped.hidden();
      dropped.root.setVisibility(View.GONE);
      Screen below = top();
      if (below != null) below.root.setVisibility(View.VISIBLE);
    }
    openConversation(id);
  }

  // A screen asked for a contact. The answer lands in onActivityResult.
  void pickContact() {
    // The picker lists phone-number rows, and the chosen Uri goes to compose.picked().
    Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    try {
      startActivityForResult(pick, REQ_CONTACT);
    } catch (android.content.ActivityNotFoundException noPhone) {
      say("This phone has no contacts app to pick from.", 2500);
    }
  }

  void openSettings() {
    if (settings == null) settings = new SettingsScreen(this);
    push(settings);
  }

  void openViewer(Model.Msg msg) {
    if (viewer == null) viewer = new Viewer(this);
    // The viewer is placed on the stage but not pushed. Back and key handling check isOpen()
    // instead.
    place(viewer);
    viewer.open(msg);
  }

  @Override public void onBackPressed() {
    if (inbox == null) {
      super.onBackPressed();
      return;
    }
    // Back is handled in this order: an open viewer, then the top screen's own back(), then a pop
    // that first sets the inbox state for the screen below.
    if (viewer != null && viewer.isOpen()) {
      viewer.close();
      return;
    }
    Screen top = top();
    if (top != null && top.back()) return;             // the screen handled it
    if (stack.size() > 1) {
      if (top == thread) inbox.closeThread();
      if (top == details) inbox.view = "thread";
      if (top == settings || top == compose) inbox.view = "inbox";
      pop();
    } else {
      // Only the bottom screen is left, so the task goes to the background instead of finishing.
      moveTaskToBack(true);   // go home, keep the activity
    }
  }

  // --- typed keys go to the top screen first ---

  @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) {
    Screen top = top();
    // Only key-down events go to the screen, and only while the viewer is closed. A true from
    // typed() consumes the event.
    if (top != null && event.getAction() == android.view.KeyEvent.ACTION_DOWN
        && (viewer == null || !viewer.isOpen()) && top.typed(event)) return true;
    return super.dispatchKeyEvent(event);
  }

  // --- inbox changes ---

  @Override public void changed(int what, boolean done) {
    // Only screens on the stack hear about changes, not the viewer or screens that were dropped.
    for (Screen s : stack) s.changed(what, done);
  }

  @Override public void unlinked(String reason) {
    if (viewer != null) viewer.close();
    if (connect == null) connect = new ConnectScreen(this);
    // The reason is set before reset() shows the connect screen.
    connect.error(reason);
    showConnect();
  }

  @Override public void say(String text, long ms) {
    if (snack != null) snack.show(text, ms);
  }

  @Override public void conversationGone() {
    while (top() != list && stack.size() > 1) pop();
    inbox.closeThread();
  }

  @Override public void conversationMoved(String id) {
    // The conversation is looked up before opening. The notice is shown only when it is found.
    Model.Conv moved = inbox.convs.get(id);
    openConversation(id);
    if (moved != null) say("That number is " + moved.name + ": continued here.", 4000);
  }

  // --- the scanner: pairing and approval, so a screen asks and the answer finds it again ---

  void scan(String purpose) {
    // The purpose is kept in a field until the scan result returns through onActivityResult.
    scanFor = purpose;
    startActivityForResult(new Intent(this, ScanActivity.class), REQ_SCAN);
  }

  // the system picker. The answer lands in onActivityResult.
  void pickAttachment() {
    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
    pick.setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
    pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*", "audio/*", "*/*"});
    try {
      startActivityForResult(Intent.createChooser(pick, "Attach"), REQ_ATTACH);
    } catch (android.content.ActivityNotFoundException noApp) {
      say("Nothing on this phone can pick a file.", 2500);
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == REQ_ATTACH) {
      // A cancelled pick or missing data gives a null Uri, which is ignored, as is a result
      // arriving when no thread screen exists.
      Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
      if (uri != null && thread != null) thread.attach(uri);
      return;
    }
    if (request == REQ_CONTACT) {
      Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
      if (uri != null && compose != null) compose.picked(uri);
      return;
    }
    if (request != REQ_SCAN || inbox == null) return;
    // The purpose is cleared at once, so a later result cannot reuse it.
    String purpose = scanFor;
    scanFor = null;
    String text = result == RESULT_OK && data != null ? data.getStringExtra("text") : null;
    if (text != null) link(text, purpose);
    else if (result == RESULT_FIRST_USER) {
      // the user chose to type the code instead; hand that to the screen that asked
      if ("approve".equals(purpose) && settings != null) settings.typeCode();
      else if (connect != null) connect.typeCode();
    }
  }

  // --- linking: one doer for the scan and the paste ---

  void link(String text, String purpose) {
    // here is true for every purpose except "approve". It routes busy and errors to the connect
    // screen, and routes a finished link back to the inbox list instead of settings.
    boolean here = !"approve".equals(purpose);
    linker.link(text, new Linker.Callbacks() {
      @Override public void busy(boolean on) {
        if (here && connect != null) connect.busy(on);
        if (!here && settings != null) settings.busy(on);
      }

      @Override public void failed(String message) {
        // An error appears on the connect screen only while that screen is on top. Otherwise it
        // shows as a six-second snack.
        if (here && connect != null && top() == connect) connect.error(message);
        else say(message, 6000);
      }

      @Override public void confirm(String title, String body, String button, Runnable yes, Runnable no) {
        // Dismiss also runs after the button; the flag tells a yes from a cancel.
        final boolean[] acted = {false};
        Ui.confirm(MainActivity.this, ui, title, body, button, false, () -> {
          acted[0] = true;
          yes.run();
        }).setOnDismissListener(d -> {
          if (!acted[0]) no.run();
        });
      }

      @Override public void done(String message, boolean returned) {
        // A returned link shows the inbox and resumes it. Otherwise settings is told that another
        // link was made.
        if (returned) {
          showList();
          inbox.resume();
        } else if (settings != null) {
          settings.linkedAnother();
        }
        say(message, 4500);
      }
    });
  }

  private void checkSamePhone() {
    // With no link stored and takeLinkCopied() true, background sync is stopped and every
    // notification is cleared.
    if (prefs.link() == null && prefs.takeLinkCopied()) {
      SyncService.stop(this);
      SyncService.notifier(this).clearAll();
    }
  }

  // A phone that never linked asks the server, in the background, for a link saved for it.
  private void recoverIfNeeded() {
    // Recovery is skipped when a link or key is stored, or when the phone was linked before.
    if (prefs.link() != null || !prefs.key().isEmpty() || prefs.everLinked()) return;
    String id = androidIdForTests != null ? androidIdForTests : androidId(this);
    if (id == null) return;
    // recovery is volatile for other threads to read. The finally block sets it back to "done" on
    // both success and failure.
    recovery = "pending";
    if (connect != null) connect.recovering(true);
    String server = prefs.server();
    new Thread(() -> {
      Link found = null;
      try {
        Crypto.PhoneSecrets secrets = Crypto.phoneSecrets(id, "inbox");
        Link recovered = recover(server, secrets);
        // The stored link is rechecked, so a link saved while the request ran is not overwritten.
        if (recovered != null && prefs.link() == null) {
          prefs.setLink(recovered);
          prefs.setWrapTag(secrets.tag);
          found = recovered;
        }
      } catch (IOException | RuntimeException weak) {
        Log.w("Texts", "couldn't ask about this phone: " + weak.getMessage());
      } finally {
        recovery = "done";
      }
      Link linked = found;
      runOnUiThread(() -> {
        // The answer can arrive after the activity has been destroyed, and then nothing is
        // touched.
        if (isDestroyed()) return;
        if (connect != null) connect.recovering(false);
        // The link is adopted only if none was taken meanwhile, for example through onResume.
        if (linked != null && inbox.link == null) {
          inbox.adopt(linked);
          showList();
          inbox.resume();
          say("Linked again. Your messages are loading.", 4000);
        }
      });
    }, "texts-recover").start();
  }

  // The link saved for this phone, or null when there is none or it no longer works.
  static Link recover(String server, Crypto.PhoneSecrets secrets) throws IOException {
    JSONObject reply;
    try {
      // A 404 means nothing is saved and gives null, while other API errors propagate. A failure
      // to build the JSON body also gives null.
      reply = new Hedy(server, null).post("/v2/link/recover",
          new JSONObject().put("tag", secrets.tag));
    } catch (Hedy.ApiException answer) {
      if (answer.code == 404) return null;
      throw answer;
    } catch (JSONException broken) {
      return null;
    }
    Link link;
    try {
      // A GeneralSecurityException while unwrapping with this phone's key gives null. The ping
      // then checks that the server still accepts the link, and an unlinked answer also gives
      // null.
      link = Link.unwrap(server, secrets.wrapKey, reply.optString("wrap"));
      new Hedy(link).get("/v2/ping");
    } catch (GeneralSecurityException wrongCode) {
      return null;
    } catch (Hedy.ApiException answer) {
      if (answer.unlinked) return null;
      throw answer;
    }
    return link;
  }

  static void fileWrap(Context context, Prefs prefs, Link link) {
    // Uploads the link wrapped with this phone's key under its tag. The upload is skipped when the
    // stored tag already matches, and failures are only logged.
    String id = androidIdForTests != null ? androidIdForTests : androidId(context);
    if (id == null) return;
    try {
      Crypto.PhoneSecrets secrets = Crypto.phoneSecrets(id, "inbox");
      if (secrets.tag.equals(prefs.wrapTag())) return;
      new Hedy(link).post("/v2/wrap", new JSONObject()
          .put("tag", secrets.tag).put("wrap", link.wrap(secrets.wrapKey)));
      // The tag is recorded only if this link is still the stored one, so a replaced link gets
      // uploaded again later.
      if (link.sameAs(prefs.link())) prefs.setWrapTag(secrets.tag);
    } catch (IOException | JSONException | RuntimeException weak) {
      Log.w("Texts", "couldn't file the wrap yet: " + weak.getMessage());
    }
  }

  // This phone's ANDROID_ID, or null when missing or a known bogus value.
  static String androidId(Context context) {
    try {
      String raw = Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ANDROID_ID);
      if (raw == null) return null;
      // The value is trimmed and lower-cased with Locale.US, so the comparisons below do not
      // depend on case.
      String id = raw.trim().toLowerCase(java.util.Locale.US);
      // Values under eight characters, one fixed value, and strings of only zeros are rejected.
      // Example: "0000000000000000" gives null.
      if (id.length() < 8 || id.equals("9774d56d682e549c") || id.matches("0+")) return null;
      return id;
    } catch (RuntimeException weak) {
      return null;
    }
  }
}
