/*
 * Robolectric tests of the List chapter screen: colours and sizes read from SET_BOOK, the tap mark
 * that follows text brightness, the delayed opening of a chapter, the exit panel on back, and the
 * volume keys. Its static helpers are shared with BTextTest: idle drains the looper, background
 * and drawable report what a view is painted with, and key sends a key press. Each test builds a
 * new List, so preferences written beforehand are what it reads.
 */
package com.tornenex.zh.sz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    private final SharedPreferences sp = RuntimeEnvironment.getApplication()
            .getSharedPreferences("SET_BOOK", Context.MODE_PRIVATE);

    static void idle() {
        // Runs only the tasks due at the current fake time; work posted for later stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView row(List list, int position) {
        idle();
        ListView lsv = list.findViewById(R.id.lsv_bs);
        // getChildAt counts visible children only, hence the offset by the first visible position.
        // The caller clicks the row's parent, the list item.
        return lsv.getChildAt(position - lsv.getFirstVisiblePosition()).findViewById(R.id.txv_ls_cs);
    }

    static int background(View v) {
        // Works only when the background is a plain ColorDrawable; any other drawable makes the
        // cast throw.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    static int drawable(View v) {
        // Robolectric records which resource a drawable was inflated from, so comparing ids tells
        // which of the app's drawables is set.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static boolean key(android.app.Activity activity, int keyCode) {
        // Only the down event is sent. The return value says whether the screen consumed it.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void listShowsTheChaptersInTheStoredColours() {
        // S_Cpt 2 marks the last opened chapter, Tbg 4 and SET_siz 1 set the title backing and
        // text size, and the three colour groups get distinct values.
        sp.edit().putInt("S_Cpt", 2).putInt("Tbg", 4).putInt("SET_siz", 1)
                .putInt("SET_TR", 10).putInt("SET_TG", 20).putInt("SET_TB", 30)
                .putInt("SET_OR", 40).putInt("SET_OG", 50).putInt("SET_OB", 60)
                .putInt("SET_BR", 70).putInt("SET_BG", 80).putInt("SET_BB", 90).commit();
        ActivityController<List> controller = Robolectric.buildActivity(List.class).setup();
        List list = controller.get();
        TextView title = list.findViewById(R.id.txv_lis);
        assertEquals("孫子兵法", title.getText().toString());
        // Tbg 4 gives a #33FFFFFF title backing, while Tbg 0 below gives #99000000.
        assertEquals(Color.parseColor("#33FFFFFF"), background(title));
        assertEquals(Color.rgb(40, 50, 60), title.getCurrentTextColor());
        assertEquals(Color.rgb(70, 80, 90), background(list.findViewById(R.id.activity_list)));

        String[] titles = list.getResources().getStringArray(R.array.bkcpt);
        assertEquals(13, titles.length);
        ListView lsv = list.findViewById(R.id.lsv_bs);
        assertEquals(13, lsv.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            TextView txv = lsv.getAdapter().getView(i, null, lsv).findViewById(R.id.txv_ls_cs);
            assertEquals(titles[i], txv.getText().toString());
            // The stored chapter's row keeps the text green and blue but takes red 255. Every
            // other row uses the stored text colour.
            assertEquals(i == 2 ? Color.rgb(255, 20, 30) : Color.rgb(10, 20, 30), txv.getCurrentTextColor());
            // SET_siz 1 gives 25sp here, while BTextTest's SET_siz 6 gives 30sp.
            assertEquals(25f * list.getResources().getDisplayMetrics().scaledDensity, txv.getTextSize(), 0.01);
            assertEquals(R.drawable.bil, drawable(txv));
        }

        // The reader writes its choices into List's fields; coming back shows them.
        List.i_br = 1; List.i_bg = 2; List.i_bb = 3; List.i_or = 4; List.i_og = 5; List.i_ob = 6;
        sp.edit().putInt("Tbg", 0).commit();
        // Pausing and then resuming makes the same List reapply the static i_ values and the
        // stored Tbg without being recreated.
        controller.pause().resume();
        assertEquals(Color.rgb(1, 2, 3), background(list.findViewById(R.id.activity_list)));
        assertEquals(Color.rgb(4, 5, 6), title.getCurrentTextColor());
        assertEquals(Color.parseColor("#99000000"), background(title));
    }

    @Test
    public void tapMarkFollowsTextBrightness() {
        // Text 200,100,66 gets the bilb mark, and a tap turns the row black and swaps the mark to
        // bil. At blue 65 below, the reverse happens and the row turns white.
        sp.edit().putInt("SET_TR", 200).putInt("SET_TG", 100).putInt("SET_TB", 66).commit();
        List list = Robolectric.buildActivity(List.class).setup().get();
        TextView txv = row(list, 1);
        assertEquals(R.drawable.bilb, drawable(txv));
        ((View) txv.getParent()).performClick();
        assertEquals(Color.BLACK, txv.getCurrentTextColor());
        assertEquals(R.drawable.bil, drawable(txv));

        sp.edit().putInt("SET_TB", 65).commit();
        list = Robolectric.buildActivity(List.class).setup().get();
        txv = row(list, 1);
        assertEquals(R.drawable.bil, drawable(txv));
        ((View) txv.getParent()).performClick();
        assertEquals(Color.WHITE, txv.getCurrentTextColor());
        assertEquals(R.drawable.bilb, drawable(txv));
    }

    @Test
    public void tappingAChapterOpensItWithoutAnAdAfterTheWait() throws InterruptedException {
        List list = Robolectric.buildActivity(List.class).setup().get();
        ((View) row(list, 3).getParent()).performClick();
        // The first tap stores the chapter and shows the progress bar. A second tap while it waits
        // changes nothing and starts nothing.
        assertEquals(3, sp.getInt("S_Cpt", 0));
        View pb = list.findViewById(R.id.pb_lst);
        assertEquals(View.VISIBLE, pb.getVisibility());
        ((View) row(list, 2).getParent()).performClick();
        assertEquals(3, sp.getInt("S_Cpt", 0));
        assertNull(shadowOf(list).getNextStartedActivity());

        // After 500 ms of looper time, the chosen row is red.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Color.rgb(255, 0, 0), row(list, 3).getCurrentTextColor());
        Intent it = null;
        // The start is awaited in real time, draining the looper every 100 ms for up to 20 s, not
        // by advancing the fake clock alone.
        for (long end = System.currentTimeMillis() + 20000; it == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            idle();
            it = shadowOf(list).getNextStartedActivity();
        }
        // With no interstitial loaded, BText is started with the chapter index in bn and its title
        // in bs, and the bar hides.
        assertEquals(BText.class.getName(), it.getComponent().getClassName());
        assertEquals(3, it.getIntExtra("bn", -1));
        assertEquals("軍形第四", it.getStringExtra("bs"));
        assertEquals(View.GONE, pb.getVisibility());
    }

    @Test
    public void backTogglesTheExitPanelWhoseButtonsHideItOrLeave() {
        List list = Robolectric.buildActivity(List.class).setup().get();
        View panel = list.findViewById(R.id.rl_sol);
        // Back is consumed and toggles the rl_sol panel, and btn_bak hides it.
        assertTrue(key(list, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, panel.getVisibility());
        key(list, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, panel.getVisibility());
        key(list, KeyEvent.KEYCODE_BACK);
        list.findViewById(R.id.btn_bak).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        SecurityManager before = System.getSecurityManager();
        // The installed manager allows every permission, so restoring the old manager in finally
        // still works. It turns System.exit into a SecurityException carrying the status, which
        // keeps the test JVM alive.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            list.findViewById(R.id.btn_lef).performClick();
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The exit throws, so isFinishing being true shows that finish() ran before
        // System.exit(0).
        assertTrue(list.isFinishing());
    }

    @Test
    public void volumeKeysMoveTheMusicStreamInListAndReader() {
        List list = Robolectric.buildActivity(List.class).setup().get();
        // The same checks run on List and on a BText opened from it.
        for (android.app.Activity screen : new android.app.Activity[]{list, BTextTest.open(list, 0).get()}) {
            AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
            // Each volume key is consumed and moves the music stream one step: 5 up to 6, then
            // down twice to 4.
            assertTrue(key(screen, KeyEvent.KEYCODE_VOLUME_UP));
            assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertTrue(key(screen, KeyEvent.KEYCODE_VOLUME_DOWN));
            key(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
            assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }
}
