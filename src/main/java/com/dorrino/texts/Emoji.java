/*
 * Provides an emoji picker view made of static tables of glyph strings grouped by category and a
 * Panel that shows a scrolling tab row above a grid. Tapping a tab calls show, which highlights
 * that tab and loads the category's strings into the adapter; index 0 loads the recent list from
 * Prefs instead. Tapping a cell calls pick, which records the emoji through Prefs, reloads the
 * grid if Recent is showing, and passes the string to the onPick callback. The icon, name and item
 * tables are parallel arrays that share one category index.
 */
package com.dorrino.texts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A small built-in emoji picker. A few categories rendered as text glyphs in a GridView.
 * Recents come from {@link Prefs#recentEmoji()}.
 */
final class Emoji {
    /**
     * There are no instances; the class only groups the static tables, the callback interface and
     * the Panel view.
     */
    private Emoji() {}

    /** Quick reaction glyphs. */
    static final String[] QUICK = {"\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE4F"}; // 👍❤️😂😮😢🙏

    /** Category tab glyphs + their accessibility names (index 0 = Recent). */
    static final String[] CATEGORY_ICONS = {"\uD83D\uDD58", "\uD83D\uDE00", "\uD83D\uDC4B", "\u2764\uFE0F", "\uD83D\uDC3B", "\uD83C\uDF55", "\u26BD", "\uD83D\uDE97", "\uD83D\uDCA1"};
    /**
     * Parallel to CATEGORY_ICONS and CATEGORIES. The constructor loops up to CATEGORIES.length and
     * reads CATEGORY_ICONS[i] and CATEGORY_NAMES[i] at the same index, so all three arrays must
     * keep the same length (nine) and order. Otherwise building the tab row throws
     * ArrayIndexOutOfBoundsException or labels a tab with the wrong category.
     */
    static final String[] CATEGORY_NAMES = {"Recent", "Smileys", "People", "Hearts", "Animals", "Food", "Activities", "Travel", "Objects"};
    /** Default items per category (index 0 = filled from prefs at runtime). */
    static final String[][] CATEGORIES = {
            {},
            ("\uD83D\uDE00 \uD83D\uDE03 \uD83D\uDE04 \uD83D\uDE01 \uD83D\uDE06 \uD83D\uDE05 \uD83E\uDD23 \uD83D\uDE02 \uD83D\uDE42 \uD83D\uDE43 \uD83D\uDE09 \uD83D\uDE0A \uD83D\uDE07 \uD83E\uDD70 \uD83D\uDE0D \uD83E\uDD29 \uD83D\uDE18 \uD83D\uDE17 \uD83D\uDE1A \uD83D\uDE19 "
                    + "\uD83D\uDE0B \uD83D\uDE1B \uD83D\uDE1C \uD83E\uDD2A \uD83D\uDE1D \uD83E\uDD11 \uD83E\uDD17 \uD83E\uDD2D \uD83E\uDD2B \uD83E\uDD14 \uD83E\uDD10 \uD83E\uDD28 \uD83D\uDE10 \uD83D\uDE11 \uD83D\uDE36 \uD83D\uDE0F "
                    + "\uD83D\uDE12 \uD83D\uDE44 \uD83D\uDE2C \uD83E\uDD25 \uD83D\uDE0C \uD83D\uDE14 \uD83D\uDE2A \uD83E\uDD24 \uD83D\uDE34 \uD83D\uDE37 \uD83E\uDD12 \uD83E\uDD15 \uD83E\uDD22 \uD83E\uDD2E "
                    + "\uD83E\uDD27 \uD83E\uDD75 \uD83E\uDD76 \uD83E\uDD74 \uD83D\uDE35 \uD83E\uDD2F \uD83E\uDD20 \uD83E\uDD73 \uD83D\uDE0E \uD83E\uDD13 \uD83E\uDDD0 \uD83D\uDE15 \uD83D\uDE1F \uD83D\uDE41 "
                    + "\uD83D\uDE2E \uD83D\uDE2F \uD83D\uDE32 \uD83D\uDE33 \uD83E\uDD7A \uD83D\uDE26 \uD83D\uDE27 \uD83D\uDE28 \uD83D\uDE30 \uD83D\uDE25 \uD83D\uDE22 \uD83D\uDE2D \uD83D\uDE31 "
                    + "\uD83D\uDE16 \uD83D\uDE23 \uD83D\uDE1E \uD83D\uDE13 \uD83D\uDE29 \uD83D\uDE2B \uD83E\uDD71 \uD83D\uDE24 \uD83D\uDE21 \uD83D\uDE20 \uD83E\uDD2C \uD83D\uDE08 \uD83D\uDC7F \uD83D\uDC80 "
                    + "\uD83D\uDCA9 \uD83E\uDD21 \uD83D\uDC79 \uD83D\uDC7A \uD83D\uDC7B \uD83D\uDC7D \uD83E\uDD16 \uD83D\uDE3A \uD83D\uDE38 \uD83D\uDE39 \uD83D\uDE3B \uD83D\uDE3C \uD83D\uDE3D \uD83D\uDE40 "
                    + "\uD83D\uDE3F \uD83D\uDE3E").split(" "),
            ("\uD83D\uDC4B \uD83E\uDD1A \uD83D\uDD90 \u270B \uD83D\uDD96 \uD83D\uDC4C \uD83E\uDD0F \u270C\uFE0F \uD83E\uDD1E \uD83E\uDD1F \uD83E\uDD18 \uD83E\uDD19 \uD83D\uDC48 \uD83D\uDC49 "
                    + "\uD83D\uDC46 \uD83D\uDD95 \uD83D\uDC47 \u261D\uFE0F \uD83D\uDC4D \uD83D\uDC4E \u270A \uD83D\uDC4A \uD83E\uDD1B \uD83E\uDD1C \uD83D\uDC4F \uD83D\uDE4C \uD83D\uDC50 \uD83E\uDD32 "
                    + "\uD83E\uDD1D \uD83D\uDE4F \u270D\uFE0F \uD83D\uDC85 \uD83E\uDD33 \uD83D\uDCAA \uD83E\uDDB5 \uD83E\uDDB6 \uD83D\uDC42 \uD83D\uDC43 \uD83D\uDC40 \uD83D\uDC41 \uD83D\uDC45 \uD83D\uDC44 "
                    + "\uD83D\uDC76 \uD83E\uDDD2 \uD83D\uDC66 \uD83D\uDC67 \uD83E\uDDD1 \uD83D\uDC71 \uD83D\uDC68 \uD83E\uDDD4 \uD83D\uDC69 \uD83E\uDDD3 \uD83D\uDC74 \uD83D\uDC75 \uD83D\uDE4D \uD83D\uDE4E "
                    + "\uD83D\uDE45 \uD83D\uDE46 \uD83D\uDC81 \uD83D\uDE4B \uD83E\uDDCF \uD83D\uDE47 \uD83E\uDD26 \uD83E\uDD37 \uD83D\uDC6E \uD83D\uDC82 \uD83D\uDC77 \uD83E\uDD34 \uD83D\uDC78 \uD83D\uDC73 "
                    + "\uD83D\uDC72 \uD83E\uDDD5 \uD83E\uDD35 \uD83D\uDC70 \uD83E\uDD30 \uD83E\uDD31 \uD83D\uDC7C \uD83C\uDF85 \uD83E\uDD36 \uD83E\uDDB8 \uD83E\uDDB9 \uD83E\uDDD9 \uD83E\uDDDA "
                    + "\uD83E\uDDDB \uD83E\uDDDC \uD83E\uDDDD \uD83E\uDDDE \uD83E\uDDDF \uD83D\uDC86 \uD83D\uDC87 \uD83D\uDEB6 \uD83E\uDDCD \uD83E\uDDCE \uD83C\uDFC3 \uD83D\uDC83 \uD83D\uDD7A \uD83D\uDD74 "
                    + "\uD83D\uDC6F \uD83E\uDDD6 \uD83E\uDDD7 \uD83C\uDFC7 \u26F7 \uD83C\uDFC2 \uD83C\uDFCC \uD83C\uDFC4 \uD83D\uDEA3 \uD83C\uDFCA \u26F9 \uD83C\uDFCB \uD83D\uDEB4 \uD83D\uDEB5 "
                    + "\uD83E\uDD38 \uD83E\uDD3C \uD83E\uDD3D \uD83E\uDD3E \uD83E\uDD39 \uD83E\uDDD8 \uD83D\uDEC0 \uD83D\uDECC \uD83D\uDC6B \uD83D\uDC6C \uD83D\uDC6D \uD83D\uDC8F \uD83D\uDC91 "
                    + "\uD83D\uDC6A").split(" "),
            ("\u2764\uFE0F \uD83E\uDDE1 \uD83D\uDC9B \uD83D\uDC9A \uD83D\uDC99 \uD83D\uDC9C \uD83D\uDDA4 \uD83E\uDD0D \uD83E\uDD0E \uD83D\uDC94 \u2763\uFE0F \uD83D\uDC95 \uD83D\uDC9E \uD83D\uDC93 "
                    + "\uD83D\uDC97 \uD83D\uDC96 \uD83D\uDC98 \uD83D\uDC9D \uD83D\uDC9F \u262E\uFE0F \u271D\uFE0F \u262A\uFE0F \uD83D\uDD49 \u2638\uFE0F \u2721\uFE0F \uD83D\uDD2F \uD83D\uDD4E \u262F\uFE0F "
                    + "\u2626\uFE0F \uD83D\uDED0 \u26CE \u2648 \u2649 \u264A \u264B \u264C \u264D \u264E \u264F \u2650 \u2651 \u2652 \u2653 "
                    + "\uD83D\uDCAF \uD83D\uDCA2 \uD83D\uDCA5 \uD83D\uDCAB \uD83D\uDCA6 \uD83D\uDCA8 \uD83D\uDD73 \uD83D\uDCA3 \uD83D\uDCAC \uD83D\uDC41\uFE0F\u200D\uD83D\uDDE8\uFE0F \uD83D\uDDE8 "
                    + "\uD83D\uDDEF \uD83D\uDCAD \uD83D\uDCA4 \u2705 \u274C \u274E \u2795 \u2796 \u2797 \u2716\uFE0F \u267E \u203C\uFE0F "
                    + "\u2049\uFE0F \u2753 \u2754 \u2755 \u2757 \u3030\uFE0F \u26A0\uFE0F \uD83D\uDEB8 \u26D4 \uD83D\uDEAB \uD83D\uDEAD \uD83D\uDD1E \u2622\uFE0F "
                    + "\u2623\uFE0F \u2B06\uFE0F \u2197\uFE0F \u27A1\uFE0F \u2198\uFE0F \u2B07\uFE0F \u2199\uFE0F \u2B05\uFE0F \u2196\uFE0F \u2195\uFE0F \u2194\uFE0F \uD83D\uDD01 \uD83D\uDD02 "
                    + "\uD83D\uDD04 \uD83D\uDD00 \u25B6\uFE0F \u23E9 \u23ED \u23EF \u25C0\uFE0F \u23EA \u23EE \uD83D\uDD3C \u23EB \uD83D\uDD3D \u23EC \u23F8 \u23F9 \u23FA \u23CF \uD83C\uDFA6 \uD83D\uDD05 "
                    + "\uD83D\uDD06 \uD83D\uDCF6 \uD83D\uDCF3 \uD83D\uDCF4 \u2640\uFE0F \u2642\uFE0F \u2714\uFE0F \u2611\uFE0F \uD83D\uDD18 \uD83D\uDD34 \uD83D\uDFE0 \uD83D\uDFE1 \uD83D\uDFE2 \uD83D\uDD35 "
                    + "\uD83D\uDFE3 \u26AB \u26AA \uD83D\uDFE4 \u2B50 \uD83C\uDF1F \u2728 \u26A1 \uD83D\uDD25 \uD83C\uDF08").split(" "),
            ("\uD83D\uDC36 \uD83D\uDC31 \uD83D\uDC2D \uD83D\uDC39 \uD83D\uDC30 \uD83E\uDD8A \uD83D\uDC3B \uD83D\uDC3C \uD83D\uDC28 \uD83D\uDC2F \uD83E\uDD81 \uD83D\uDC2E \uD83D\uDC37 "
                    + "\uD83D\uDC3D \uD83D\uDC38 \uD83D\uDC35 \uD83D\uDE48 \uD83D\uDE49 \uD83D\uDE4A \uD83D\uDC12 \uD83D\uDC14 \uD83D\uDC27 \uD83D\uDC26 \uD83D\uDC24 \uD83D\uDC23 \uD83D\uDC25 \uD83E\uDD86 "
                    + "\uD83E\uDD85 \uD83E\uDD89 \uD83E\uDD87 \uD83D\uDC3A \uD83D\uDC17 \uD83D\uDC34 \uD83E\uDD84 \uD83D\uDC1D \uD83D\uDC1B \uD83E\uDD8B \uD83D\uDC0C \uD83D\uDC1E \uD83D\uDC1C \uD83E\uDD9F "
                    + "\uD83E\uDD97 \uD83D\uDD77 \uD83D\uDD78 \uD83E\uDD82 \uD83D\uDC22 \uD83D\uDC0D \uD83E\uDD8E \uD83E\uDD96 \uD83E\uDD95 \uD83D\uDC19 \uD83E\uDD91 \uD83E\uDD90 \uD83E\uDD9E \uD83E\uDD80 "
                    + "\uD83D\uDC21 \uD83D\uDC20 \uD83D\uDC1F \uD83D\uDC2C \uD83D\uDC33 \uD83D\uDC0B \uD83E\uDD88 \uD83D\uDC0A \uD83D\uDC05 \uD83D\uDC06 \uD83E\uDD93 \uD83E\uDD8D \uD83E\uDDA7 \uD83D\uDC18 "
                    + "\uD83E\uDD9B \uD83E\uDD8F \uD83D\uDC2A \uD83D\uDC2B \uD83E\uDD92 \uD83E\uDD98 \uD83D\uDC03 \uD83D\uDC02 \uD83D\uDC04 \uD83D\uDC0E \uD83D\uDC16 \uD83D\uDC0F \uD83D\uDC11 \uD83E\uDD99 "
                    + "\uD83D\uDC10 \uD83E\uDD8C \uD83D\uDC15 \uD83D\uDC29 \uD83E\uDDAE \uD83D\uDC15\u200D\uD83E\uDDBA \uD83D\uDC08 \uD83D\uDC13 \uD83E\uDD83 \uD83E\uDD9A \uD83E\uDD9C \uD83E\uDDA2 \uD83E\uDDA9 "
                    + "\uD83D\uDD4A \uD83D\uDC07 \uD83E\uDD9D \uD83E\uDDA8 \uD83E\uDDA1 \uD83E\uDDA6 \uD83E\uDDA5 \uD83D\uDC01 \uD83D\uDC00 \uD83D\uDC3F \uD83E\uDD94 \uD83D\uDC3E \uD83D\uDC09 \uD83D\uDC32 "
                    + "\uD83C\uDF35 \uD83C\uDF84 \uD83C\uDF32 \uD83C\uDF33 \uD83C\uDF34 \uD83C\uDF31 \uD83C\uDF3F \u2618\uFE0F \uD83C\uDF40 \uD83C\uDF8D \uD83C\uDF8B \uD83C\uDF43 \uD83C\uDF42 "
                    + "\uD83C\uDF41 \uD83C\uDF44 \uD83D\uDC1A \uD83C\uDF3E \uD83D\uDC90 \uD83C\uDF37 \uD83C\uDF39 \uD83E\uDD40 \uD83C\uDF3A \uD83C\uDF38 \uD83C\uDF3C \uD83C\uDF3B \uD83C\uDF1E \uD83C\uDF1D "
                    + "\uD83C\uDF1B \uD83C\uDF1C \uD83C\uDF1A \uD83C\uDF15 \uD83C\uDF16 \uD83C\uDF17 \uD83C\uDF18 \uD83C\uDF11 \uD83C\uDF12 \uD83C\uDF13 \uD83C\uDF14 \uD83C\uDF19 \uD83C\uDF0E \uD83C\uDF0D "
                    + "\uD83C\uDF0F \uD83E\uDE90 \uD83D\uDCAB \u2B50 \uD83C\uDF1F \u2728 \u26A1 \u2604\uFE0F \uD83D\uDCA5 \uD83D\uDD25 \uD83C\uDF2A \uD83C\uDF08 \u2600\uFE0F \uD83C\uDF24 \u26C5 \uD83C\uDF25 "
                    + "\u2601\uFE0F \uD83C\uDF26 \uD83C\uDF27 \u26C8 \uD83C\uDF29 \uD83C\uDF28 \u2744\uFE0F \u2603\uFE0F \u26C4 \uD83C\uDF2C \uD83D\uDCA8 \uD83D\uDCA7 \uD83D\uDCA6 \u2614 \u2602\uFE0F "
                    + "\uD83C\uDF0A \uD83C\uDF2B").split(" "),
            ("\uD83C\uDF4F \uD83C\uDF4E \uD83C\uDF50 \uD83C\uDF4A \uD83C\uDF4B \uD83C\uDF4C \uD83C\uDF49 \uD83C\uDF47 \uD83C\uDF53 \uD83C\uDF48 \uD83C\uDF52 \uD83C\uDF51 \uD83E\uDD6D "
                    + "\uD83C\uDF4D \uD83E\uDD65 \uD83E\uDD5D \uD83C\uDF45 \uD83C\uDF46 \uD83E\uDD51 \uD83E\uDD66 \uD83E\uDD6C \uD83E\uDD52 \uD83C\uDF36 \uD83C\uDF3D \uD83E\uDD55 \uD83E\uDDC4 "
                    + "\uD83E\uDDC5 \uD83E\uDD54 \uD83C\uDF60 \uD83E\uDD50 \uD83E\uDD6F \uD83C\uDF5E \uD83E\uDD56 \uD83E\uDD68 \uD83E\uDDC0 \uD83E\uDD5A \uD83C\uDF73 \uD83E\uDDC8 \uD83E\uDD5E "
                    + "\uD83E\uDDC7 \uD83E\uDD53 \uD83E\uDD69 \uD83C\uDF57 \uD83C\uDF56 \uD83E\uDDB4 \uD83C\uDF2D \uD83C\uDF54 \uD83C\uDF5F \uD83C\uDF55 \uD83E\uDD6A \uD83E\uDD59 \uD83E\uDDC6 "
                    + "\uD83C\uDF2E \uD83C\uDF2F \uD83E\uDD57 \uD83E\uDD58 \uD83E\uDD6B \uD83C\uDF5D \uD83C\uDF5C \uD83C\uDF72 \uD83C\uDF5B \uD83C\uDF63 \uD83C\uDF71 \uD83E\uDD5F \uD83E\uDDAA "
                    + "\uD83C\uDF64 \uD83C\uDF59 \uD83C\uDF5A \uD83C\uDF58 \uD83C\uDF65 \uD83E\uDD60 \uD83E\uDD6E \uD83C\uDF62 \uD83C\uDF61 \uD83C\uDF67 \uD83C\uDF68 \uD83C\uDF66 \uD83E\uDD67 "
                    + "\uD83E\uDDC1 \uD83C\uDF70 \uD83C\uDF82 \uD83C\uDF6E \uD83C\uDF6D \uD83C\uDF6C \uD83C\uDF6B \uD83C\uDF7F \uD83C\uDF69 \uD83C\uDF6A \uD83C\uDF30 \uD83E\uDD5C \uD83C\uDF6F "
                    + "\uD83E\uDD5B \uD83C\uDF7C \u2615 \uD83C\uDF75 \uD83E\uDDC3 \uD83E\uDD64 \uD83C\uDF76 \uD83C\uDF7A \uD83C\uDF7B \uD83E\uDD42 \uD83C\uDF77 \uD83E\uDD43 \uD83C\uDF78 "
                    + "\uD83C\uDF79 \uD83E\uDDC9 \uD83C\uDF7E \uD83E\uDDCA \uD83E\uDD44 \uD83C\uDF74 \uD83C\uDF7D \uD83E\uDD63 \uD83E\uDD61 \uD83E\uDD62 \uD83E\uDDC2").split(" "),
            ("\u26BD \uD83C\uDFC0 \uD83C\uDFC8 \u26BE \uD83E\uDD4E \uD83C\uDFBE \uD83C\uDFD0 \uD83C\uDFC9 \uD83E\uDD4F \uD83C\uDFB1 \uD83E\uDE80 \uD83C\uDFD3 \uD83C\uDFF8 "
                    + "\uD83C\uDFD2 \uD83C\uDFD1 \uD83E\uDD4D \uD83C\uDFCF \uD83E\uDD45 \u26F3 \uD83E\uDE81 \uD83C\uDFF9 \uD83C\uDFA3 \uD83E\uDD3F \uD83E\uDD4A \uD83E\uDD4B \uD83C\uDFBD \uD83D\uDEF9 "
                    + "\uD83D\uDEF7 \u26F8 \uD83E\uDD4C \uD83C\uDFBF \u26F7 \uD83C\uDFC2 \uD83E\uDE82 \uD83C\uDFCB\uFE0F \uD83E\uDD3C \uD83E\uDD38 \u26F9\uFE0F \uD83E\uDD3A \uD83E\uDD3E "
                    + "\uD83C\uDFCC\uFE0F \uD83C\uDFC7 \uD83E\uDDD8 \uD83C\uDFC4 \uD83C\uDFCA \uD83E\uDD3D \uD83D\uDEA3 \uD83E\uDDD7 \uD83D\uDEB5 \uD83D\uDEB4 \uD83C\uDFC6 \uD83E\uDD47 \uD83E\uDD48 "
                    + "\uD83E\uDD49 \uD83C\uDFC5 \uD83C\uDF96 \uD83C\uDFF5 \uD83C\uDF97 \uD83C\uDFAB \uD83C\uDF9F \uD83C\uDFAA \uD83E\uDD39 \uD83C\uDFAD \uD83E\uDE70 \uD83C\uDFA8 \uD83C\uDFAC "
                    + "\uD83C\uDFA4 \uD83C\uDFA7 \uD83C\uDFBC \uD83C\uDFB9 \uD83E\uDD41 \uD83C\uDFB7 \uD83C\uDFBA \uD83C\uDFB8 \uD83E\uDE95 \uD83C\uDFBB \uD83C\uDFB2 \u265F \uD83C\uDFAF "
                    + "\uD83C\uDFB3 \uD83C\uDFAE \uD83C\uDFB0 \uD83E\uDDE9").split(" "),
            ("\uD83D\uDE97 \uD83D\uDE95 \uD83D\uDE99 \uD83D\uDE8C \uD83D\uDE8E \uD83C\uDFCE \uD83D\uDE93 \uD83D\uDE91 \uD83D\uDE92 \uD83D\uDE90 \uD83D\uDE9A \uD83D\uDE9B \uD83D\uDE9C "
                    + "\uD83E\uDDAF \uD83E\uDDBD \uD83E\uDDBC \uD83D\uDEF4 \uD83D\uDEB2 \uD83D\uDEF5 \uD83C\uDFCD \uD83D\uDEFA \uD83D\uDEA8 \uD83D\uDE94 \uD83D\uDE8D \uD83D\uDE98 \uD83D\uDE96 "
                    + "\uD83D\uDEA1 \uD83D\uDEA0 \uD83D\uDE9F \uD83D\uDE83 \uD83D\uDE8B \uD83D\uDE9E \uD83D\uDE9D \uD83D\uDE84 \uD83D\uDE85 \uD83D\uDE88 \uD83D\uDE82 \uD83D\uDE86 \uD83D\uDE87 "
                    + "\uD83D\uDE8A \uD83D\uDE89 \u2708\uFE0F \uD83D\uDEEB \uD83D\uDEEC \uD83D\uDEE9 \uD83D\uDCBA \uD83D\uDEF0 \uD83D\uDE80 \uD83D\uDEF8 \uD83D\uDE81 \uD83D\uDEF6 \u26F5 "
                    + "\uD83D\uDEA4 \uD83D\uDEE5 \uD83D\uDEF3 \u26F4 \uD83D\uDEA2 \u2693 \u26FD \uD83D\uDEA7 \uD83D\uDEA6 \uD83D\uDEA5 \uD83D\uDE8F \uD83D\uDDFA \uD83D\uDDFF \uD83D\uDDFD \uD83D\uDDFC "
                    + "\uD83C\uDFF0 \uD83C\uDFEF \uD83C\uDFDF \uD83C\uDFA1 \uD83C\uDFA2 \uD83C\uDFA0 \u26F2 \u26F1 \uD83C\uDFD6 \uD83C\uDFDD \uD83C\uDFDC \uD83C\uDF0B \u26F0 "
                    + "\uD83C\uDFD4 \uD83D\uDDFB \uD83C\uDFD5 \u26FA \uD83C\uDFE0 \uD83C\uDFE1 \uD83C\uDFD8 \uD83C\uDFDA \uD83C\uDFD7 \uD83C\uDFED \uD83C\uDFE2 \uD83C\uDFEC \uD83C\uDFE3 "
                    + "\uD83C\uDFE4 \uD83C\uDFE5 \uD83C\uDFE6 \uD83C\uDFE8 \uD83C\uDFEA \uD83C\uDFEB \uD83C\uDFE9 \uD83D\uDC92 \uD83C\uDFDB \u26EA \uD83D\uDD4C \uD83D\uDD4D "
                    + "\uD83D\uDED5 \uD83D\uDD4B \u26E9 \uD83D\uDEE4 \uD83D\uDEE3 \uD83D\uDDFE \uD83C\uDF91 \uD83C\uDFDE \uD83C\uDF05 \uD83C\uDF04 \uD83C\uDF20 \uD83C\uDF87 \uD83C\uDF86 "
                    + "\uD83C\uDF07 \uD83C\uDF06 \uD83C\uDFD9 \uD83C\uDF03 \uD83C\uDF0C \uD83C\uDF09 \uD83C\uDF01").split(" "),
            ("\u231A \uD83D\uDCF1 \uD83D\uDCF2 \uD83D\uDCBB \u2328\uFE0F \uD83D\uDDA5 \uD83D\uDDA8 \uD83D\uDDB1 \uD83D\uDDB2 \uD83D\uDD79 \uD83D\uDDDC "
                    + "\uD83D\uDCBD \uD83D\uDCBE \uD83D\uDCBF \uD83D\uDCC0 \uD83D\uDCFC \uD83D\uDCF7 \uD83D\uDCF8 \uD83D\uDCF9 \uD83C\uDFA5 \uD83D\uDCFD \uD83C\uDF9E \uD83D\uDCDE \u260E\uFE0F "
                    + "\uD83D\uDCDF \uD83D\uDCE0 \uD83D\uDCFA \uD83D\uDCFB \uD83C\uDF99 \uD83C\uDF9A \uD83C\uDF9B \uD83E\uDDED \u23F1 \u23F2 \u23F0 \uD83D\uDD70 \u231B \u23F3 \uD83D\uDCE1 "
                    + "\uD83D\uDD0B \uD83D\uDD0C \uD83D\uDCA1 \uD83D\uDD26 \uD83D\uDD6F \uD83E\uDE94 \uD83E\uDDEF \uD83D\uDEE2 \uD83D\uDCB8 \uD83D\uDCB5 \uD83D\uDCB4 \uD83D\uDCB6 \uD83D\uDCB7 "
                    + "\uD83D\uDCB0 \uD83D\uDCB3 \uD83D\uDC8E \u2696\uFE0F \uD83E\uDDF0 \uD83D\uDD27 \uD83D\uDD28 \u2692 \uD83D\uDEE0 \u26CF \uD83D\uDD29 \u2699\uFE0F \uD83E\uDDF1 "
                    + "\u26D3 \uD83E\uDDF2 \uD83D\uDD2B \uD83D\uDCA3 \uD83E\uDDE8 \uD83E\uDE93 \uD83D\uDD2A \uD83D\uDDE1 \u2694\uFE0F \uD83D\uDEE1 \uD83D\uDEAC \u26B0\uFE0F \u26B1\uFE0F "
                    + "\uD83C\uDFFA \uD83D\uDD2E \uD83D\uDCFF \uD83E\uDDFF \uD83D\uDC88 \u2697\uFE0F \uD83D\uDD2D \uD83D\uDD2C \uD83D\uDD73 \uD83E\uDE79 \uD83E\uDE7A \uD83D\uDC8A \uD83D\uDC89 "
                    + "\uD83E\uDE78 \uD83E\uDDEC \uD83E\uDDA0 \uD83E\uDDEB \uD83E\uDDEA \uD83C\uDF21 \uD83E\uDDF9 \uD83E\uDDFA \uD83E\uDDFB \uD83D\uDEBD \uD83D\uDEB0 \uD83D\uDEBF \uD83D\uDEC1 "
                    + "\uD83D\uDEC0 \uD83E\uDDFC \uD83E\uDE92 \uD83E\uDDFD \uD83E\uDDF4 \uD83D\uDECE \uD83D\uDD11 \uD83D\uDDDD \uD83D\uDEAA \uD83E\uDE91 \uD83D\uDECB \uD83D\uDECF \uD83D\uDECC "
                    + "\uD83E\uDDF8 \uD83D\uDDBC \uD83D\uDECD \uD83D\uDED2 \uD83C\uDF81 \uD83C\uDF88 \uD83C\uDF8F \uD83C\uDF80 \uD83C\uDF8A \uD83C\uDF89 \uD83C\uDF8E \uD83C\uDFEE \uD83C\uDF90 "
                    + "\uD83E\uDDE7 \u2709\uFE0F \uD83D\uDCE9 \uD83D\uDCE8 \uD83D\uDCE7 \uD83D\uDC8C \uD83D\uDCE5 \uD83D\uDCE4 \uD83D\uDCE6 \uD83C\uDFF7 \uD83D\uDCEA \uD83D\uDCEB \uD83D\uDCEC "
                    + "\uD83D\uDCED \uD83D\uDCEE \uD83D\uDCEF \uD83D\uDCDC \uD83D\uDCC3 \uD83D\uDCC4 \uD83D\uDCD1 \uD83E\uDDFE \uD83D\uDCCA \uD83D\uDCC8 \uD83D\uDCC9 \uD83D\uDDD2 \uD83D\uDDD3 "
                    + "\uD83D\uDCC6 \uD83D\uDCC5 \uD83D\uDDD1 \uD83D\uDCC7 \uD83D\uDDC3 \uD83D\uDDF3 \uD83D\uDDC4 \uD83D\uDCCB \uD83D\uDCC1 \uD83D\uDCC2 \uD83D\uDDC2 \uD83D\uDDDE \uD83D\uDCF0 "
                    + "\uD83D\uDCD3 \uD83D\uDCD4 \uD83D\uDCD2 \uD83D\uDCD5 \uD83D\uDCD7 \uD83D\uDCD8 \uD83D\uDCD9 \uD83D\uDCDA \uD83D\uDCD6 \uD83D\uDD16 \uD83E\uDDF7 \uD83D\uDD17 \uD83D\uDCCE "
                    + "\uD83D\uDD87 \uD83D\uDCD0 \uD83D\uDCCF \uD83E\uDDEE \uD83D\uDCCC \uD83D\uDCCD \u2702\uFE0F \uD83D\uDD8A \uD83D\uDD8B \u2712\uFE0F \uD83D\uDD8C \uD83D\uDD8D \uD83D\uDCDD "
                    + "\u270F\uFE0F \uD83D\uDD0D \uD83D\uDD0E \uD83D\uDD0F \uD83D\uDD10 \uD83D\uDD12 \uD83D\uDD13").split(" ")
    };

    /** Receives the picked emoji string. */
    interface Picked { void picked(String emoji); }

    /** A tabbed emoji grid panel. */
    static final class Panel extends LinearLayout {
        /**
         * Supplies the dp conversion, the colours and the pressable backgrounds used to build the
         * views, and the cell height used by the adapter.
         */
        private final Ui ui;
        /**
         * Read for the recent list in show and pick, and written through rememberEmoji on every
         * pick.
         */
        private final Prefs prefs;
        /**
         * Package-private and set by the owner after construction. pick checks it for null, so a
         * panel with no listener still records picks in Prefs but delivers them nowhere.
         */
        Picked onPick;
        private final GridView grid;
        /**
         * One adapter serves the panel for its whole life; switching categories only swaps its
         * list through set.
         */
        private final Adapter adapter = new Adapter();
        /**
         * Sized from CATEGORIES so each category gets exactly one tab; show walks this array to
         * dim every tab except the selected one.
         */
        private final TextView[] tabs = new TextView[CATEGORIES.length];
        /**
         * Index into CATEGORIES of the category now shown, with 0 meaning Recent; pick reads it to
         * decide whether the grid must reload. The initial 1 is overwritten by the show call at
         * the end of the constructor.
         */
        private int category = 1;

        /**
         * Builds the panel top to bottom: first a horizontally scrolling tab row, then the grid,
         * then the opening category. The ui and prefs fields are assigned first because the view
         * setup, and show at the end, depend on them.
         */
        Panel(Context c, Ui ui, Prefs prefs) {
            super(c);
            this.ui = ui;
            this.prefs = prefs;
            setOrientation(LinearLayout.VERTICAL);
            // The background is one of two Ui surface colours, chosen by ui.dark.
            setBackgroundColor(ui.dark ? ui.surface : ui.surface2);

            // The tab row sits inside a HorizontalScrollView so every tab can still be reached
            // when the row is wider than the screen; the scrollbar is hidden.
            HorizontalScrollView tabScroll = new HorizontalScrollView(c);
            tabScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout tabRow = new LinearLayout(c);
            tabRow.setPadding(ui.dp(6), ui.dp(4), ui.dp(6), 0);
            for (int i = 0; i < CATEGORIES.length; i++) {
                // The loop variable i changes on each pass and cannot be captured by the lambda,
                // so this per-iteration copy is what lets each tab open its own category.
                final int idx = i;
                TextView tab = new TextView(c);
                tab.setText(CATEGORY_ICONS[i]);
                tab.setTextSize(18);
                tab.setGravity(Gravity.CENTER);
                tab.setPadding(ui.dp(8), ui.dp(5), ui.dp(8), ui.dp(5));
                // The tab's text is only a glyph, so the category name is given as the spoken
                // description for accessibility services.
                tab.setContentDescription(CATEGORY_NAMES[i]);
                // Making tabs focusable and clickable lets a keyboard, D-pad or accessibility
                // service reach and activate them, not only touch.
                tab.setFocusable(true); tab.setClickable(true);
                tab.setBackground(ui.pressable(10));
                tab.setOnClickListener(v -> show(idx));
                tabRow.addView(tab);
                // Each tab is kept by index so show can later change its alpha.
                tabs[i] = tab;
            }
            tabScroll.addView(tabRow);
            addView(tabScroll);

            grid = new GridView(c);
            // AUTO_FIT with a 40dp column width fits as many columns as the width allows, and
            // STRETCH_COLUMN_WIDTH then widens each column to share the leftover space. For
            // example, 330dp of width minus 12dp of side padding leaves 318dp. That holds seven
            // 40dp columns, and each is stretched to about 45dp.
            grid.setNumColumns(GridView.AUTO_FIT);
            grid.setColumnWidth(ui.dp(40));
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setVerticalScrollBarEnabled(false);
            grid.setScrollingCacheEnabled(false);
            // The pressed and selected cell is highlighted with ui.pressable(8), the same kind of
            // background the tabs use.
            grid.setSelector(ui.pressable(8));
            grid.setPadding(ui.dp(6), ui.dp(2), ui.dp(6), ui.dp(6));
            // With clipToPadding off, cells scroll into the 6dp side and bottom padding instead of
            // being cut off at its edge.
            grid.setClipToPadding(false);
            grid.setAdapter(adapter);
            // getItem returns null for a position outside the list, and pick ignores null, so such
            // a click records nothing and fires no callback.
            grid.setOnItemClickListener((parent, v, pos, id) -> pick(adapter.getItem(pos)));
            // A height of 0 with weight 1 gives the grid all the vertical space left below the tab
            // row. The grid then scrolls inside the panel instead of growing the panel to fit
            // every cell.
            addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            // Recent is chosen only when Prefs already holds at least one recent emoji, so the
            // panel never opens on an empty grid.
            show(prefs.recentEmoji().isEmpty() ? 1 : 0); // empty recents -> open on Smileys
        }

        /**
         * Called by the tab click listeners and by the constructor. category must be between 0 and
         * CATEGORIES.length - 1, because CATEGORIES[category] throws for any other value. For
         * example, show(3) sets alpha 1 on tab 3 and 0.45 on the other eight, loads the Hearts
         * strings and scrolls to the top.
         */
        void show(int category) {
            this.category = category;
            for (int i = 0; i < tabs.length; i++) tabs[i].setAlpha(i == category ? 1f : 0.45f);
            // Index 0 reads Prefs again on every call, so Recent always reflects the latest picks.
            // Arrays.asList wraps the static array, but set copies it, so the adapter never writes
            // through to CATEGORIES.
            adapter.set(category == 0 ? prefs.recentEmoji() : Arrays.asList(CATEGORIES[category]));
            // Jumps back to the first cell so a newly opened category starts at its top, not at
            // the previous category's scroll position.
            grid.setSelection(0);
        }

        /**
         * Handles a cell tap in a fixed order: record the emoji, refresh Recent if it is the
         * visible list, then notify. Because rememberEmoji runs before the callback, the listener
         * already sees the updated recent list in Prefs.
         */
        private void pick(String e) {
            if (e == null) return;
            prefs.rememberEmoji(e);
            // Only the Recent list depends on Prefs. The static categories cannot change from a
            // pick, so they are not reloaded and keep their scroll position.
            if (category == 0) adapter.set(prefs.recentEmoji());
            if (onPick != null) onPick.picked(e);
        }

        /** Moves focus into the grid. */
                void focusGrid() { grid.requestFocus(); if (grid.getCount() > 0) grid.setSelection(0); }

                /**
                 * Feeds the current category's strings to the grid; each cell is a single TextView
                 * that shows one string.
                 */
                private final class Adapter extends BaseAdapter {
            /**
             * Starts empty so the grid can draw before the first show. set replaces this list
             * rather than changing it in place.
             */
            private List<String> items = new ArrayList<>();

            /**
             * Copies the given list so later changes to the caller's list cannot alter the cells
             * without a notify. notifyDataSetChanged then makes the grid re-query the count and
             * redraw the cells.
             */
            void set(List<String> list) { this.items = new ArrayList<>(list); notifyDataSetChanged(); }

            @Override public int getCount() { return items.size(); }

            /**
             * Bounds-checked, unlike getView, and returns null for a position outside the list;
             * pick relies on that null to ignore the click.
             */
            @Override public String getItem(int i) { return (i >= 0 && i < items.size()) ? items.get(i) : null; }

            /**
             * The position doubles as the id, so ids are not stable across set calls and only
             * identify a cell within the current list.
             */
            @Override public long getItemId(int i) { return i; }

            /**
             * Reuses convertView when it is already a TextView and styles only newly created
             * views. The text is set every time because a recycled view still shows the string of
             * an earlier cell.
             */
            @Override public View getView(int pos, View v, ViewGroup p) {
                TextView t = (v instanceof TextView) ? (TextView) v : null;
                if (t == null) {
                    t = new TextView(p.getContext());
                    t.setTextSize(24);
                    t.setGravity(Gravity.CENTER);
                    // The fixed 40dp height matches the 40dp column width, so cells start out
                    // square before the columns stretch.
                    t.setHeight(ui.dp(40));
                    // No extra font padding, so glyphs sit centered in the fixed cell height.
                    t.setIncludeFontPadding(false);
                }
                // The grid passes a pos below getCount, so this index is not checked here.
                t.setText(items.get(pos));
                return t;
            }
        }
    }
}
