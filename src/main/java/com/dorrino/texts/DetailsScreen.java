/*
 * Shows the photos, videos, files and links of one conversation under three tabs. open() colours
 * the header from the conversation's hue, reattaches the list adapters and calls fill(). fill()
 * walks the thread in reverse of the order inbox.thread returns it and sorts each message into the
 * grid, the file list, or one link line for each URL in its text. If the inbox lacks the whole
 * conversation, a full load starts, and its callback refills only while that conversation is still
 * open. select() switches which pane is visible, and empty() shows placeholder text when that tab
 * has no items.
 */
package com.dorrino.texts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shared photos, videos, files and links of one conversation. The photo
 * tab is a grid, the file and link tabs are lists.
 */
final class DetailsScreen extends Screen {

    private final LinearLayout top;
    private final Ui.Keycap key;
    private final TextView name;
    private final TextView sub;
    private final Ui.Segmented tabs;
    private final TextView status;
    private final GridView grid;
    private final ListView files;
    private final ListView links;
    private final TextView none;

    /**
     * The adapters' item lists are cleared and rebuilt by fill(). The click listeners index
     * straight into them, so a clicked position always matches the row shown.
     */
    private final Cells photos = new Cells();
    private final Lines fileLines = new Lines();
    private final Lines linkLines = new Lines();

    /** The open conversation; a full-history load that finishes for an
     * earlier one checks this before filling. */
    private String conv;
    /**
     * Holds one of the keys passed to the segmented control: "photos", "files" or "links". It is
     * kept across open() calls, so a reopened screen shows the tab last chosen.
     */
    private String tab = "photos";

    DetailsScreen(MainActivity activity) {
        super(activity);

        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(ui.bg);

        top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int sidePad = ui.dp(4);
        bar.setPadding(sidePad, 0, sidePad, 0);
        bar.setMinimumHeight(ui.dp(56));
        bar.addView(ui.iconButton(R.drawable.ic_back, "Back", Color.WHITE, v -> activity.onBackPressed()));
        key = new Ui.Keycap(ui);
        key.setGlass(true);
        LinearLayout.LayoutParams ka = new LinearLayout.LayoutParams(ui.dp(34), ui.dp(34));
        ka.setMarginStart(ui.dp(4));
        bar.addView(key, ka);
        LinearLayout heading = new LinearLayout(activity);
        heading.setOrientation(LinearLayout.VERTICAL);
        heading.setPadding(ui.dp(10), 0, ui.dp(8), 0);
        name = ui.line("", 17, Ui.BLACK, Color.WHITE);
        heading.addView(name);
        sub = ui.line("", 12.5f, Ui.BOLD, 0xCCFFFFFF);
        heading.addView(sub);
        bar.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(bar);
        screen.addView(top);

        // Labels and keys pair up by index, and select() receives the key, not the label.
        tabs = ui.segmented(
                new String[]{"Photos", "Files", "Links"},
                new String[]{"photos", "files", "links"},
                this::select);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int side = ui.dp(12);
        tp.setMargins(side, ui.dp(12), side, ui.dp(8));
        screen.addView(tabs.view, tp);

        status = ui.label("", 13, Ui.MEDIUM, ui.text3);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, ui.dp(4), 0, ui.dp(4));
        screen.addView(status);

        FrameLayout pane = new FrameLayout(activity);
        grid = new GridView(activity);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(ui.dp(3));
        grid.setVerticalSpacing(ui.dp(3));
        grid.setPadding(ui.dp(3), 0, ui.dp(3), ui.dp(12));
        grid.setClipToPadding(false);
        grid.setSelector(ui.pressable(4f));
        grid.setDrawSelectorOnTop(true);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(photos);
        // The index is valid for photos.items because the adapter's count is that list's size.
        grid.setOnItemClickListener((parent, view, index, id) -> {
            activity.openViewer(photos.items.get(index));
        });
        pane.addView(grid);

        files = list(fileLines);
        files.setOnItemClickListener((parent, view, index, id) -> activity.openViewer(fileLines.items.get(index).msg));
        pane.addView(files);

        links = list(linkLines);
        links.setOnItemClickListener((parent, view, index, id) -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkLines.items.get(index).href)));
            } catch (ActivityNotFoundException x) {
                activity.say("Nothing on this phone can open that link.", 2500);
            }
        });
        pane.addView(links);

        none = ui.label("", 15, Ui.MEDIUM, ui.text2);
        none.setGravity(Gravity.CENTER);
        none.setPadding(ui.dp(24), ui.dp(48), ui.dp(24), 0);
        pane.addView(none, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A height of 0 with weight 1 makes the pane fill whatever height is left below the tabs
        // and status line.
        screen.addView(pane, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root = screen;
    }

    /**
     * Shared setup for the file and link lists: no dividers, a flat press highlight, and content
     * allowed to scroll into the bottom padding that insets() sets.
     */
    private ListView list(BaseAdapter adapter) {
        ListView list = new ListView(activity);
        list.setDivider(null);
        list.setSelector(ui.pressable(0f));
        list.setAdapter(adapter);
        list.setClipToPadding(false);
        return list;
    }

    @Override
    void insets(int systemTop, int navBottom, boolean keyboardUp) {
        // Padding the header by the status bar height keeps its gradient under the bar while the
        // text stays below it.
        top.setPadding(0, systemTop, 0, 0);
        int side = ui.dp(3);
        // The bottom padding grows by the navigation bar height. Since clipToPadding is off, the
        // last rows can still scroll clear of the bar.
        grid.setPadding(side, 0, side, ui.dp(12) + navBottom);
        files.setPadding(0, 0, 0, ui.dp(12) + navBottom);
        links.setPadding(0, 0, 0, navBottom + ui.dp(12));
    }

    @Override
    boolean coloredTop() {
        return true;
    }

    void open(String conversation) {
        this.conv = conversation;
        Ui.Hue hue = Ui.hueFor(conversation);
        // The conversation may be missing from inbox.convs. Then the header falls back to
        // "Conversation" and an empty keycap name.
        Model.Conv c = inbox.convs.get(conversation);
        key.set(hue, c != null ? c.name : "", c != null && c.group);
        name.setText(c != null ? c.name : "Conversation");
        sub.setText(c != null && c.group ? "Group conversation" : "Photos, files and links");
        top.setBackground(ui.gradient(hue.base, hue.partner, GradientDrawable.Orientation.TL_BR, 0f));
        // Rows keep the colour of the conversation they were made for; setting the adapters again
        // drops the rows the lists kept.
        files.setAdapter(fileLines);
        links.setAdapter(linkLines);

        // select() runs first so the right pane is visible. It counts items before they are
        // rebuilt, and fill() calls empty() again afterwards with the fresh counts.
        select(tab);
        fill();
        if (!inbox.complete.contains(conversation)) {
            status.setText("Loading the whole conversation…");
            status.setVisibility(View.VISIBLE);
            inbox.loadWhole(conversation, () -> {
                // If the user opened conversation A and then B before A's load finished, conv is
                // now B, so A's callback returns without touching the screen.
                if (!conversation.equals(conv)) return;
                status.setVisibility(View.GONE);
                fill();
            });
        } else {
            status.setVisibility(View.GONE);
        }
    }

    @Override
    void shown() {
        inbox.view = "details";
        // Focus goes to whichever pane select() left visible.
        View focus = tab.equals("photos") ? grid : (tab.equals("files") ? files : links);
        focus.requestFocus();
    }

    private void select(String which) {
        tab = which;
        ui.select(tabs, which);
        grid.setVisibility("photos".equals(which) ? View.VISIBLE : View.GONE);
        files.setVisibility("files".equals(which) ? View.VISIBLE : View.GONE);
        links.setVisibility("links".equals(which) ? View.VISIBLE : View.GONE);
        empty();
    }

    private void empty() {
        // Counts only the list behind the current tab, so the placeholder reflects that tab alone.
        int count = ("photos".equals(tab) ? photos.items : ("files".equals(tab) ? fileLines : linkLines).items).size();
        none.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        none.setText("photos".equals(tab) ? "No photos or videos yet." : ("files".equals(tab) ? "No files yet." : "No links yet."));
    }

    private static final Pattern URL = Pattern.compile("\\bhttps?://[^\\s<>\"']+|\\bwww\\.[^\\s<>\"']+\\.[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);

    private void fill() {
        // Copying first means the reverse leaves the inbox's own thread order untouched.
        List<Model.Msg> sorted = new ArrayList<>(inbox.thread(conv));
        Collections.reverse(sorted);
        photos.items.clear();
        fileLines.items.clear();
        linkLines.items.clear();

        for (Model.Msg msg : sorted) {
            Model.Media media = msg.media;
            // Gives, for example, the day plus ", you" for an outgoing message, the day plus ", "
            // and the sender for an incoming one, and the day alone when the sender is empty.
            String who = Format.day(msg.ts) + (msg.out() ? ", you" : (msg.sender.isEmpty() ? "" : ", " + msg.sender));

            // Only media with a path or a preview is listed. Pictures and videos go to the grid,
            // and every other kind becomes a file line titled with its kind, plus its formatted
            // size when bytes is positive.
            if (media != null && (media.path != null || media.preview != null)) {
                String kind = media.kind();
                if ("Picture".equals(kind) || "Video".equals(kind)) photos.items.add(msg);
                else {
                    String size = kind + (media.bytes > 0 ? ", " + Format.bytes(media.bytes) : "");
                    fileLines.items.add(new Line(msg, R.drawable.ic_file, size, who, null));
                }
            }
            // Unchecked messages still contribute their media, but their text is not scanned for
            // links.
            if (msg.unchecked) continue;
            Matcher matcher = URL.matcher(msg.text);
            while (matcher.find()) {
                String link = matcher.group().replaceAll("[.,!?;:'\")\\]]+$", "");
                String href = link.toLowerCase(Locale.ROOT).startsWith("http") ? link : "https://" + link;
                linkLines.items.add(new Line(msg, R.drawable.ic_link, link, who, href));
            }
        }

        // A count is shown only when it is nonzero, e.g. "Photos 12", but plain "Links" when there
        // are none.
        tabs.options[0].setText("Photos" + (photos.items.isEmpty() ? "" : " " + photos.items.size()));
        tabs.options[1].setText("Files" + (fileLines.items.isEmpty() ? "" : " " + fileLines.items.size()));
        tabs.options[2].setText("Links" + (linkLines.items.isEmpty() ? "" : " " + linkLines.items.size()));
        photos.notifyDataSetChanged();
        fileLines.notifyDataSetChanged();
        linkLines.notifyDataSetChanged();
        empty();
    }

    /** One line in the links or files list. */
    private static final class Line {
        final Model.Msg msg;
        final int icon;
        final String title;
        final String subtitle;
        final String href;

        Line(Model.Msg msg, int icon, String title, String subtitle, String href) {
            this.msg = msg;
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.href = href;
        }
    }

    private final class Lines extends BaseAdapter {
        final List<Line> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Lines have no key of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View recycled, ViewGroup parent) {
            Line line = items.get(position);
            Ui.Row row;
            // The tag holds the row's parts and is set when the row is created; any other view is
            // replaced. The icon and colour are set only at creation, so open() drops the rows.
            if (recycled != null && recycled.getTag() instanceof Ui.Row) {
                row = (Ui.Row) recycled.getTag();
            } else {
                // The tint is read from conv when the row is built, which is why open() must drop
                // rows made for another conversation.
                row = ui.row(line.icon, Ui.hueFor(conv).base, line.title, null);
                row.view.setTag(row);
            }
            row.title.setText(line.title);
            row.title.setSingleLine(true);
            // Ellipsizing in the middle keeps both the start and the end of a long link or file
            // name visible.
            row.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            row.sub(line.subtitle);
            return row.view;
        }
    }

    /** Adapter for the photo and video grid. */
    private final class Cells extends BaseAdapter {
        final List<Model.Msg> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the message's k field rather than from the position.
            return items.get(position).k.hashCode();
        }

        @Override
        public View getView(int position, View recycled, ViewGroup parent) {
            Cell cell = recycled instanceof Cell ? (Cell) recycled : new Cell(parent.getContext());
            // The grid width divided by three is only an estimate of one column's width, since
            // spacing and padding are not subtracted.
            cell.bind(items.get(position), parent.getWidth() / 3);
            return cell;
        }
    }

    /** One square in the grid: its height is measured from its width. */
    private final class Cell extends FrameLayout {
        final ImageView img;
        final ImageView play;
        String showing;

        Cell(Context context) {
            super(context);
            img = new ImageView(context);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(img, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            play = ui.icon(R.drawable.ic_play, Color.WHITE, 30);
            addView(play, new LayoutParams(ui.dp(30), ui.dp(30), Gravity.CENTER));
            setBackgroundColor(ui.surface);
        }

        @Override
        protected void onMeasure(int w, int h) {
            // Passing the width spec as the height spec makes every cell exactly as tall as it is
            // wide.
            super.onMeasure(w, w);
        }

        void bind(Model.Msg msg, int cellWidth) {
            Model.Media media = msg.media;
            play.setVisibility("Video".equals(media.kind()) ? View.VISIBLE : View.GONE);
            // A preview is used first. A picture without one falls back to its own file, while a
            // video without one shows no image, only the play icon.
            String want = media.preview != null ? media.preview : ("Picture".equals(media.kind()) ? media.path : null);
            // Records which image this cell now wants, so that a late callback meant for an
            // earlier binding of this recycled cell is ignored.
            showing = want;
            // Requests at least 80dp, so a grid not yet laid out (width 0) still asks for a usable
            // size.
            int size = Math.max(ui.dp(80), cellWidth);
            Bitmap hit = want != null ? inbox.media.cached(want, size) : null;
            // Setting the cache result, even null, clears whatever image a recycled cell showed
            // before.
            img.setImageBitmap(hit);
            if (want != null && hit == null) {
                inbox.media.picture(want, size, bitmap -> {
                    // The loaded bitmap is applied only if the cell still wants the same image and
                    // loading produced one.
                    if (want.equals(showing) && bitmap != null) img.setImageBitmap(bitmap);
                });
            }
            setContentDescription(media.kind() + ", " + Format.day(msg.ts));
        }
    }
}
