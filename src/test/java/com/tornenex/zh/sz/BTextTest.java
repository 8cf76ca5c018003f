/*
 * Robolectric tests of the BText reading screen, each starting from chapter 0 and reopening
 * chapters through a newly built List. Clicks go through the real views and are followed by
 * draining the main looper, so refreshes the screen posts have run before rows are read.
 * Assertions check both the screen and the stored preference strings, so they also pin down the
 * storage format: a six-flag record per item under bn_CCC_III and a bookmark list under bn_CCC.
 * Speech runs through Robolectric's TextToSpeech shadow, whose init callback the tests fire
 * themselves.
 */
package com.tornenex.zh.sz;

import static com.tornenex.zh.sz.ListTest.background;
import static com.tornenex.zh.sz.ListTest.drawable;
import static com.tornenex.zh.sz.ListTest.idle;
import static com.tornenex.zh.sz.ListTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class BTextTest {
    /**
     * The first two passages and first note of chapter 0, compared with row text, spoken text,
     * shared text and the copy screens.
     */
    static final String P0 = "孫子曰：兵者，國之大事，死生之地，存亡之道，不可不察也。";
    static final String P1 = "故經之以五事，校之以計，而索其情：一曰道，二曰天，三曰地，四曰將，五曰法。";
    static final String N0 = "用兵關乎國家存亡，必須審慎考察。";
    /**
     * The same preference file the app opens by name. Robolectric gives each test a new
     * application, so it starts empty unless a test writes to it before opening a screen.
     */
    private final SharedPreferences sp = RuntimeEnvironment.getApplication()
            .getSharedPreferences("SET_BOOK", Context.MODE_PRIVATE);
    /**
     * Both fields are replaced by every open(int), so later assertions always see the screen
     * opened most recently.
     */
    private ActivityController<BText> controller;
    private BText bt;

    /** Opens a chapter as List's row does: List first, which loads the colours, then its intent. */
    static ActivityController<BText> open(List list, int chapter) {
        Intent it = new Intent(list, BText.class).putExtra("bn", chapter)
                .putExtra("bs", list.getResources().getStringArray(R.array.bkcpt)[chapter]);
        // setup() runs create, start and resume, so the returned screen is already showing.
        return Robolectric.buildActivity(BText.class, it).setup();
    }

    private void open(int chapter) {
        controller = open(Robolectric.buildActivity(List.class).setup().get(), chapter);
        bt = controller.get();
    }

    @Before
    public void setUp() {
        // b_spk is static and is not reset along with the activity, so it is cleared before the
        // first screen opens.
        BText.b_spk = false;
        open(0);
    }

    private View item(int position) {
        // ListView children exist only after layout, which runs on the looper. getChildAt counts
        // from the first visible row, so position must be on screen or the lookup gives null.
        idle();
        ListView lsv = bt.findViewById(R.id.lsv_txt);
        return lsv.getChildAt(position - lsv.getFirstVisiblePosition());
    }

    private void click(int id) {
        bt.findViewById(id).performClick();
        idle();
    }

    private void click(int position, int id) {
        item(position).findViewById(id).performClick();
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String styles(TextView txv) {
        // The TextView must hold a Spanned. The assertions below show that passages always do,
        // even with no style set.
        Spanned s = (Spanned) txv.getText();
        String out = "";
        for (StyleSpan span : s.getSpans(0, s.length(), StyleSpan.class)) {
            // Any StyleSpan that is not bold is counted as italic.
            out += span.getStyle() == Typeface.BOLD ? "B" : "I";
        }
        char[] letters = (out + (s.getSpans(0, s.length(), UnderlineSpan.class).length > 0 ? "U" : "")).toCharArray();
        // Sorting makes the result independent of span order. Bold, italic and underline in any
        // order give "BIU", and no spans give "".
        java.util.Arrays.sort(letters);
        return new String(letters);
    }

    private static void drag(SeekBar bar, float fraction) {
        // x lies inside the padded track, so fraction 0 hits its left end and 1 its right end,
        // moving the bar to its minimum or maximum. The bar needs a laid-out width.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 10 ms later at the same point move the thumb the way a
        // user's touch would.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private static TextToSpeech initTts(int status) {
        // Takes the engine the screen created most recently, so it must be called right after the
        // action that creates one.
        TextToSpeech ts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init callback is fired by hand with the given status. The screen's speaking logic
        // runs inside this call.
        shadowOf(ts).getOnInitListener().onInit(status);
        return ts;
    }

    private static boolean fullscreen(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void everyChapterShowsItsTitlePassagesAndNotesOnTap() {
        assertEquals("始計第一", ((TextView) bt.findViewById(R.id.txv_ctn)).getText().toString());
        View row = item(0);
        assertEquals(P0, text(row, R.id.txv_tc_ite));
        // Notes start hidden. Tapping the row reveals both the tool strip rl_ites and the note,
        // and tapping the strip collapses it again.
        assertEquals(View.GONE, row.findViewById(R.id.txv_tc_itc).getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_ites).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.txv_tc_itc).getVisibility());
        assertEquals("【註釋】" + N0, text(row, R.id.txv_tc_itc));
        row.findViewById(R.id.rl_ites).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.txv_tc_itc).getVisibility());

        for (int chapter = 0; chapter < 13; chapter++) {
            open(chapter);
            ListView lsv = bt.findViewById(R.id.lsv_txt);
            assertTrue(lsv.getAdapter().getCount() >= 2);
            for (int i = 0; i < lsv.getAdapter().getCount(); i++) {
                // getView with a null convert view builds every row, including rows off screen, so
                // each item of every chapter is checked.
                View v = lsv.getAdapter().getView(i, null, lsv);
                assertFalse(text(v, R.id.txv_tc_ite).isEmpty());
                // Each note must be the 【註釋】 marker followed by at least one character, with no #
                // or bracket marker left in it.
                assertTrue(text(v, R.id.txv_tc_itc).matches("【註釋】[^#【】]+"));
            }
        }
    }

    @Test
    public void boldItalicUnderlineToggleAreKeptAndRestyleThePassage() {
        // An item's look is stored as six ‡-separated flags under bn_ plus the three-digit chapter
        // and item numbers. Bold on item 0 of chapter 0 sets the first flag.
        click(0, R.id.imv_iB);
        assertEquals("1‡0‡0‡0‡0‡0", sp.getString("bn_000_000", ""));
        assertEquals("B", styles(item(0).findViewById(R.id.txv_tc_ite)));
        // Each toggle has an off drawable and an on drawable: tol6 and tol61 for bold.
        assertEquals(R.drawable.tol61, drawable(item(0).findViewById(R.id.imv_iB)));
        click(0, R.id.imv_iI);
        click(0, R.id.imv_iU);
        assertEquals("BIU", styles(item(0).findViewById(R.id.txv_tc_ite)));
        // The sequence bold, italic, underline, then bold again leaves the flags 0,1,1: bold off,
        // italic and underline on.
        click(0, R.id.imv_iB);
        assertEquals("0‡1‡1‡0‡0‡0", sp.getString("bn_000_000", ""));
        assertEquals(R.drawable.tol6, drawable(item(0).findViewById(R.id.imv_iB)));

        // Reopening rebuilds the look from preferences. Item 0 keeps italic and underline with
        // both icons on, while item 1 and chapter 1's item 0, which have their own keys, stay
        // plain.
        open(0);
        assertEquals("IU", styles(item(0).findViewById(R.id.txv_tc_ite)));
        assertEquals(R.drawable.tol51, drawable(item(0).findViewById(R.id.imv_iI)));
        assertEquals(R.drawable.tol41, drawable(item(0).findViewById(R.id.imv_iU)));
        assertEquals("", styles(item(1).findViewById(R.id.txv_tc_ite)));
        open(1);
        assertEquals("", styles(item(0).findViewById(R.id.txv_tc_ite)));
    }

    @Test
    public void bookmarksAreListedToggledAndLeadBackToTheText() {
        // imv_tbg switches between the text and a bookmark view. With no marks yet, that view
        // still lists all three items of chapter 0, each as a three-digit number, two spaces and
        // the raw text, with the empty mark tol7.
        click(R.id.imv_tbg);
        assertEquals(3, ((ListView) bt.findViewById(R.id.lsv_txt)).getAdapter().getCount());
        assertTrue(text(item(2), R.id.txv_ett).startsWith("002  【原文】 道者"));
        assertEquals(R.drawable.tol7, drawable(item(1).findViewById(R.id.imv_ent)));
        click(R.id.imv_tbg);
        assertEquals(P0, text(item(0), R.id.txv_tc_ite));

        // Marking an item from the text appends ‡ and its number to bn_000 and sets the fourth
        // flag of its record.
        click(1, R.id.imv_ibi);
        assertEquals("‡001", sp.getString("bn_000", ""));
        assertEquals("0‡0‡0‡1‡0‡0", sp.getString("bn_000_001", ""));
        assertEquals(R.drawable.tol71, drawable(item(1).findViewById(R.id.imv_ibi)));

        click(R.id.imv_tbg);
        assertEquals(R.drawable.tol7, drawable(item(0).findViewById(R.id.imv_ent)));
        assertEquals(R.drawable.tol71, drawable(item(1).findViewById(R.id.imv_ent)));
        click(0, R.id.imv_ent);
        // New marks are appended rather than sorted, so 000 follows 001.
        assertEquals("‡001‡000", sp.getString("bn_000", ""));
        assertEquals("0‡0‡0‡1‡0‡0", sp.getString("bn_000_000", ""));
        // Tapping a row of the bookmark view returns to the text, where item 0 now shows its mark
        // icon on.
        item(2).performClick();
        assertEquals(P0, text(item(0), R.id.txv_tc_ite));
        assertEquals(R.drawable.tol71, drawable(item(0).findViewById(R.id.imv_ibi)));

        click(R.id.imv_tbg);
        click(1, R.id.imv_ent);
        // Unmarking removes only that entry and clears the flag, and the row stays in the view
        // under its number.
        assertEquals("‡000", sp.getString("bn_000", ""));
        assertEquals("0‡0‡0‡0‡0‡0", sp.getString("bn_000_001", ""));
        assertTrue(text(item(1), R.id.txv_ett).startsWith("001"));
        click(0, R.id.imv_ent);
        // Removing the last mark leaves an empty string, and the screen returns to the passages.
        assertEquals("", sp.getString("bn_000", ""));
        assertEquals(P0, text(item(0), R.id.txv_tc_ite));
    }

    @Test
    public void keysArePaddedOrCutToTheirLastDigits() {
        // getIntFmtStr left-pads with zeros to the given width, or keeps only the last width
        // digits.
        assertEquals("007", BText.getIntFmtStr("7", 3));
        assertEquals("120", BText.getIntFmtStr("120", 3));
        assertEquals("234", BText.getIntFmtStr("1234", 3));
    }

    @Test
    public void settingsPreviewSaveAndApplyTheChosenLook() {
        sp.edit().putInt("SET_BR", 10).putInt("SET_BG", 20).putInt("SET_BB", 30)
                .putInt("SET_OR", 40).putInt("SET_OG", 50).putInt("SET_OB", 60)
                .putInt("SET_TR", 70).putInt("SET_TG", 80).putInt("SET_TB", 90).commit();
        open(0);
        click(R.id.imv_set);
        assertEquals(View.VISIBLE, bt.findViewById(R.id.rl_set).getVisibility());
        // The panel must be laid out before its seek bars have a width to drag across.
        idle();
        float sp1 = bt.getResources().getDisplayMetrics().scaledDensity;
        SeekBar r = bt.findViewById(R.id.skb_r), g = bt.findViewById(R.id.skb_g);
        TextView ow = bt.findViewById(R.id.txv_ow), tw = bt.findViewById(R.id.txv_tw);

        // The size bar at its maximum stores SET_siz 6 and previews 30sp text. The shade bar at
        // its minimum stores Tbg 0, which gives the title preview a #99000000 backing.
        drag(bt.findViewById(R.id.skb_sz), 1f);
        assertEquals(30 * sp1, tw.getTextSize(), 0.01);
        assertEquals(6, sp.getInt("SET_siz", 0));
        drag(bt.findViewById(R.id.skb_mk), 0f);
        assertEquals(Color.parseColor("#99000000"), background(ow));
        assertEquals(0, sp.getInt("Tbg", 1));

        // With the background radio selected, the bars start at SET_BR's 10. Dragging red to the
        // end stores 255 and recolours the rl_slb preview at once.
        assertEquals(10, r.getProgress());
        drag(r, 1f);
        assertEquals(Color.rgb(255, 20, 30), background(bt.findViewById(R.id.rl_slb)));
        assertEquals(255, sp.getInt("SET_BR", 0));
        // rdb_oc reloads the bars from SET_O*, so dragging green to 0 changes only the title
        // colour, giving rgb(40, 0, 60).
        click(R.id.rdb_oc);
        assertEquals(40, r.getProgress());
        assertEquals(50, g.getProgress());
        drag(g, 0f);
        assertEquals(Color.rgb(40, 0, 60), ow.getCurrentTextColor());
        click(R.id.rdb_tc);
        assertEquals(70, r.getProgress());
        drag(g, 1f);
        assertEquals(Color.rgb(70, 255, 90), tw.getCurrentTextColor());
        assertEquals(255, sp.getInt("SET_TG", 0));
        // The title green stays at the 0 set earlier while the text green becomes 255, so each
        // group keeps its own stored values.
        assertEquals(0, sp.getInt("SET_OG", -1));
        click(R.id.rdb_bg);
        assertEquals(255, r.getProgress());

        // Closing the panel applies the stored look to the screen: background, title colour and
        // backing, and passage size and colour.
        click(R.id.imv_set);
        assertEquals(View.GONE, bt.findViewById(R.id.rl_set).getVisibility());
        assertEquals(Color.rgb(255, 20, 30), background(bt.findViewById(R.id.activity_btext)));
        TextView title = bt.findViewById(R.id.txv_ctn);
        assertEquals(Color.rgb(40, 0, 60), title.getCurrentTextColor());
        assertEquals(Color.parseColor("#99000000"), background(title));
        TextView passage = item(0).findViewById(R.id.txv_tc_ite);
        assertEquals(30 * sp1, passage.getTextSize(), 0.01);
        assertEquals(Color.rgb(70, 255, 90), passage.getCurrentTextColor());
    }

    @Test
    public void notePanelFollowsTheTextColourAndWhiteResetsTheTitleColour() {
        // Text colour 200,100,66 gives the note the bin backing and dark text. After text blue
        // becomes 65 and background blue 254, the note gets binb and light text. The same blue
        // step also flips List's tap mark.
        sp.edit().putInt("SET_TR", 200).putInt("SET_TG", 100).putInt("SET_TB", 66)
                .putInt("SET_OR", 1).putInt("SET_OG", 2).putInt("SET_OB", 3).commit();
        open(0);
        TextView note = item(0).findViewById(R.id.txv_tc_itc);
        assertEquals(R.drawable.bin, drawable(note));
        assertEquals(Color.parseColor("#DD000000"), note.getCurrentTextColor());
        // On the first open, the stored title green of 2 is rewritten to 255. On the second open
        // it is left at 2.
        assertEquals(255, sp.getInt("SET_OG", 0));

        sp.edit().putInt("SET_TB", 65).putInt("SET_BB", 254).putInt("SET_OG", 2).commit();
        open(0);
        note = item(0).findViewById(R.id.txv_tc_itc);
        assertEquals(R.drawable.binb, drawable(note));
        assertEquals(Color.parseColor("#DDFFFFFF"), note.getCurrentTextColor());
        assertEquals(2, sp.getInt("SET_OG", 0));
    }

    @Test
    public void readingAloudSpeaksTheChapterOrAnItemAndStops() {
        // The shadow reports only the languages added here as available. Without this call, the
        // no-Chinese path of the next test is taken.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        click(R.id.imv_ctn);
        TextToSpeech ts = initTts(TextToSpeech.SUCCESS);
        // Reading the chapter speaks every passage joined into one utterance, with no markers or
        // notes.
        assertEquals(P0 + P1 + "道者，令民與上同意也，故可以與之死，可以與之生，而不畏危。", shadowOf(ts).getLastSpokenText());
        assertTrue(BText.b_spk);
        // A second tap on the same button stops and shuts down the engine and clears b_spk.
        // Pausing the screen below does the same.
        click(R.id.imv_ctn);
        assertTrue(shadowOf(ts).isStopped());
        assertTrue(shadowOf(ts).isShutdown());
        assertFalse(BText.b_spk);

        // Reading one item keeps the 【原文】 and 【註釋】 markers and includes the note.
        click(0, R.id.imv_isn);
        ts = initTts(TextToSpeech.SUCCESS);
        assertEquals("【原文】" + P0 + "【註釋】" + N0, shadowOf(ts).getLastSpokenText());
        controller.pause();
        assertTrue(shadowOf(ts).isStopped());
        assertTrue(shadowOf(ts).isShutdown());
        controller.resume();

        click(R.id.imv_ctn);
        ts = initTts(TextToSpeech.SUCCESS);
        // Unchecking ckb_rd stores RD false and stops the engine. After that, neither reading
        // button creates a new engine, and the next open restores the unchecked box.
        click(R.id.ckb_rd);
        assertFalse(sp.getBoolean("RD", true));
        assertTrue(shadowOf(ts).isStopped());
        click(R.id.imv_ctn);
        click(0, R.id.imv_isn);
        assertSame(ts, ShadowTextToSpeech.getLastTextToSpeechInstance());
        open(0);
        assertFalse(((android.widget.CheckBox) bt.findViewById(R.id.ckb_rd)).isChecked());

        // btn_ss starts the system speech settings as a new task and sets no other flag.
        click(R.id.btn_ss);
        Intent settings = shadowOf(bt).getNextStartedActivity();
        assertEquals("com.android.settings.TTS_SETTINGS", settings.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags());
    }

    @Test
    public void withoutAChineseVoiceTheSpeechSettingsOpen() {
        click(R.id.imv_ctn);
        TextToSpeech ts = initTts(TextToSpeech.SUCCESS);
        // With no Chinese language registered, the engine speaks a fixed prompt and the speech
        // settings open, while b_spk still reads true.
        assertEquals("setting for chinese", shadowOf(ts).getLastSpokenText());
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(bt).getNextStartedActivity().getAction());
        assertTrue(BText.b_spk);
    }

    @Test
    public void shareSendsTheChapterWithoutNotesOrOneItem() {
        click(R.id.imv_pst);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser intent does.
        Intent send = shadowOf(bt).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A chapter share uses the bracketed chapter title as subject, and its body has every
        // passage and the book title but no notes. An item share has only that item's passage and
        // note.
        assertEquals("【 始計第一 】", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body.contains(P0) && body.contains(P1) && body.contains("《孫子兵法》"));
        assertFalse(body.contains("註釋"));

        click(0, R.id.imv_isr);
        body = shadowOf(bt).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body.contains(P0) && body.contains(N0));
        assertFalse(body.contains(P1));
    }

    @Test
    public void itemToolsOpenTheCopyAndItemScreens() {
        click(0, R.id.imv_ctv);
        Intent it = shadowOf(bt).getNextStartedActivity();
        Ctext ctext = Robolectric.buildActivity(Ctext.class, it).setup().get();
        TextView ctx = ctext.findViewById(R.id.txv_ctx);
        // The copy screen gets the marker, passage, note marker and note separated by blank lines,
        // as selectable text. Back closes it.
        assertEquals("【原文】\n\n" + P0 + "\n\n【註釋】\n\n" + N0, ctx.getText().toString());
        assertTrue(ctx.isTextSelectable());
        ctext.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ctext.isFinishing());

        // imv_ibp shows its pressed drawable tol8a and returns to tol8 after 500 ms of looper
        // time.
        View tool = item(0).findViewById(R.id.imv_ibp);
        tool.performClick();
        assertEquals(R.drawable.tol8a, drawable(tool));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(R.drawable.tol8, drawable(tool));
        BpSh bpsh = Robolectric.buildActivity(BpSh.class, shadowOf(bt).getNextStartedActivity()).setup().get();
        // BpSh shows the passage, note marker and note on separate lines, with the 【原文】 marker
        // gone.
        assertEquals(P0 + "\n【註釋】\n" + N0, ((TextView) bpsh.findViewById(R.id.txv_stx)).getText().toString());
    }

    @Test
    public void backStopsSpeechAndClosesOnlyFromThePlainText() {
        // Back is consumed while settings are open and only closes the panel. From the bookmark
        // view it returns to the text. Only from the plain text, here with speech running, does it
        // stop speech and finish.
        click(R.id.imv_set);
        assertTrue(key(bt, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, bt.findViewById(R.id.rl_set).getVisibility());
        click(R.id.imv_tbg);
        key(bt, KeyEvent.KEYCODE_BACK);
        idle();
        assertEquals(P0, text(item(0), R.id.txv_tc_ite));
        assertFalse(bt.isFinishing());

        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        click(R.id.imv_ctn);
        TextToSpeech ts = initTts(TextToSpeech.SUCCESS);
        key(bt, KeyEvent.KEYCODE_BACK);
        assertTrue(shadowOf(ts).isStopped());
        assertTrue(bt.isFinishing());
    }

    @Test
    public void landscapeIsFullscreenAndPortraitIsNot() {
        // Qualifiers change the configuration Robolectric reports, and configurationChange() then
        // pushes it to the running screens.
        RuntimeEnvironment.setQualifiers("land");
        assertTrue(fullscreen(Robolectric.buildActivity(MainActivity.class).setup().get()));
        ActivityController<List> list = Robolectric.buildActivity(List.class).setup();
        assertTrue(fullscreen(list.get()));
        open(0);
        assertTrue(fullscreen(bt));

        RuntimeEnvironment.setQualifiers("port");
        list.configurationChange();
        controller.configurationChange();
        assertFalse(fullscreen(list.get()));
        assertFalse(fullscreen(bt));
        // The same BText instance survives, so the screen handles the orientation change itself
        // instead of being recreated, and it switches the fullscreen flag in place.
        assertSame(bt, controller.get());
        assertFalse(fullscreen(Robolectric.buildActivity(MainActivity.class).setup().get()));

        RuntimeEnvironment.setQualifiers("land");
        controller.configurationChange();
        list.configurationChange();
        assertTrue(fullscreen(bt));
        assertTrue(fullscreen(list.get()));
    }
}
