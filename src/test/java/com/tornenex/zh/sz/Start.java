/*
 * Runs the real start-up path under Robolectric: it launches the splash, lets 1688 ms of looper
 * time pass so the splash starts List, and uses that intent to build List. It then prints the
 * title and every chapter title. It asserts nothing, so it fails only if a step throws.
 */
package com.tornenex.zh.sz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the launcher would and prints the chapter list it reaches; the README runs it. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.tornenex.zh.sz", MainActivity.class.getName());
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Without this wait the splash has started nothing, and no intent would be there to build
        // List from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1688));
        List list = Robolectric.buildActivity(List.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        System.out.println(((TextView) list.findViewById(R.id.txv_lis)).getText());
        ListView rows = list.findViewById(R.id.lsv_bs);
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with no convert view builds every row, so all chapters print, not only the
            // rows laid out on screen.
            TextView row = adapter.getView(i, null, rows).findViewById(R.id.txv_ls_cs);
            System.out.println(row.getText());
        }
    }
}
