/*
 * Robolectric tests of the MainActivity splash, launched the way the home-screen launcher starts
 * it: what it records at launch, its delayed hand-off to List, and the two images that open web
 * pages built from string resources.
 */
package com.tornenex.zh.sz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.tornenex.zh.sz", MainActivity.class.getName());

    @Test
    public void splashCountsTheLaunchThenOpensTheListAndFinishes() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // One launch on a test's fresh preferences leaves the AD count at 10.
        assertEquals(10, splash.getSharedPreferences("SET_BOOK", Context.MODE_PRIVATE).getInt("AD", 0));

        assertNull(shadowOf(splash).peekNextStartedActivity());
        // Nothing starts until 1688 ms of looper time pass. Then List is started and the splash
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1688));
        assertEquals(List.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void imagesOpenTheAuthorAndTheBookInTheEncyclopedia() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String wik = splash.getString(R.string.wik);

        splash.findViewById(R.id.imv_abt).performClick();
        Intent abt = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abt.getAction());
        // Each image opens ACTION_VIEW on the wik string joined with a second string: abt for
        // imv_abt, the app name for imv_bkn.
        assertEquals(wik + splash.getString(R.string.abt), abt.getDataString());

        splash.findViewById(R.id.imv_bkn).performClick();
        assertEquals(wik + splash.getString(R.string.app_name), shadowOf(splash).getNextStartedActivity().getDataString());
    }
}
