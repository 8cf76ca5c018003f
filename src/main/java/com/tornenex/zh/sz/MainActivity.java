/*
 * Splash screen that adds 1 to the AD counter in SET_BOOK, shows a progress bar and, after a fixed
 * delay, opens List and finishes. Two images open browser pages whose address is the wik string
 * followed by either abt or app_name. The delayed runnable is posted on hdl_spl so onDestroy can
 * cancel it.
 */
package com.tornenex.zh.sz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    SharedPreferences sp_book;
    RelativeLayout activity_main;
    private ImageView imv_abt;
    private ImageView imv_bkn;
    private boolean b_sta = true;
    private ProgressBar psb_dl;
    /**
     * Kept as a field so onDestroy can remove the pending runnable.
     */
    private Handler hdl_spl = new Handler();
    public static final String S_app = "com.example.zh.sz";

    private View.OnClickListener imvOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imv_abt:
                    // ACTION_VIEW with this Uri hands the address to whatever app handles it,
                    // usually a browser.
                    String abt = getResources().getString(R.string.wik) + getResources().getString(R.string.abt);
                    Intent abt_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(abt));
                    startActivity(abt_intent);
                    break;
                case R.id.imv_bkn:
                    String bkn = getResources().getString(R.string.wik) + getResources().getString(R.string.app_name);
                    Intent bkn_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bkn));
                    startActivity(bkn_intent);
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Landscape goes fullscreen, using the same width and height check as List.
        if(dm.heightPixels < dm.widthPixels){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        sp_book = getSharedPreferences("SET_BOOK", MODE_PRIVATE);
        // Runs on every creation; with no stored value the counter starts at 9, so the first
        // launch stores 10.
        sp_book.edit().putInt("AD", sp_book.getInt("AD",9)+1).commit();

        activity_main = findViewById(R.id.activity_main);
        psb_dl = findViewById(R.id.psb_dl);
        psb_dl.setVisibility(View.VISIBLE);

        imv_abt = findViewById(R.id.imv_abt);
        imv_bkn = findViewById(R.id.imv_bkn);

        imv_bkn.setOnClickListener(imvOnClick);
        imv_abt.setOnClickListener(imvOnClick);

        // After 1688 ms the list opens and this splash finishes, so back does not return to it.
        // Until then, the image taps can open web pages, and leaving with back opens nothing.
        hdl_spl.postDelayed(new Runnable() {
            public void run() {
                startActivity(new Intent(MainActivity.this, List.class));
                MainActivity.this.finish();
            }
        }, 1688);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the delayed start of List if the splash is destroyed before it fires.
        hdl_spl.removeCallbacksAndMessages(null);
    }
}
