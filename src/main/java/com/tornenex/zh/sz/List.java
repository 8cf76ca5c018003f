/*
 * Shows the string array bkcpt as a list; tapping a row saves its index under S_Cpt in the
 * SET_BOOK preferences and opens BText with that index and title. BText opens either when a shown
 * interstitial closes after staying open more than 888 ms, or when the wait for an ad to load runs
 * out. Colors and text size come from preferences and are read in onCreate, the adapter and
 * onResume. The chosen index i_cpt is shared by the row click handler, goBt and shwLsv. A tap with
 * no loaded ad starts a polling thread whose ticks reach a main-thread Handler, which either shows
 * the ad once loaded or calls goBt after 70 ticks.
 */
package com.tornenex.zh.sz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class List extends AppCompatActivity {

    SharedPreferences  sp_book;

    private RelativeLayout activity_list;
    private Button btn_bak;
    private Button btn_lef;
    private ProgressBar pb_lst;
    private TextView txv_lis;
    private ListView lsv_bs;
    /**
     * Starts empty so getCount returns 0 until onCreate loads the real array.
     */
    private String[] sa_bs = new String[0];
    private bookAdapter adapter;
    /**
     * Index of the chosen row, restored from S_Cpt; it drives the row highlight, the scroll
     * position in shwLsv and the extras sent by goBt.
     */
    private int i_cpt = 0;
    /**
     * Color components loaded once in onCreate: onResume reuses the b values for the page
     * background and the o values for the title text, while the t values are read but row colors
     * are taken straight from preferences.
     */
    public static int i_bb;
    public static int i_bg;
    public static int i_br;
    public static int i_ob;
    public static int i_og;
    public static int i_or;

    public static int i_tb;
    public static int i_tg;
    public static int i_tr;

    public static int i_mk;
    private RelativeLayout rl_sol;
    DisplayMetrics dm = new DisplayMetrics();
    public static final String S_app = "com.example.zh.sz";
    public static int i_w_s;
    /**
     * Indexed by the Tbg preference, so Tbg must stay within 0..6; the default 1 selects
     * "#66000000".
     */
    String[] sa_clr = {"#99000000", "#66000000", "#33000000", "#00000000", "#33FFFFFF", "#66FFFFFF", "#99FFFFFF"};

    /**
     * Timestamp shared by both ad listeners; 0 means no timing is in progress.
     */
    private long l_tim = 0;
    private boolean b_adWait = false;

    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private AdRequest adRequest;
    /**
     * Count of 100 ms polling ticks since the current tap.
     */
    private int i_adTO = 0;

    private View.OnClickListener lsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_bak:
                    rl_sol.setVisibility(View.GONE);
                    break;
                case R.id.btn_lef:
                    finish();
                    // Ends the whole process, not only this activity.
                    System.exit(0);
                    break;
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else if(newConfig.orientation== Configuration.ORIENTATION_PORTRAIT){
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Builds a fresh interstitial after each rotation, so a new ad request starts and the
        // listener is bound to the new object.
        setAd();
    }

    /**
     * Each call replaces mInterstitialAd; because a close or a failed load immediately requests
     * another ad, isLoaded in the row handler can turn true later.
     */
    private void setAd(){
        MobileAds.initialize(this, getResources().getString(R.string.ad_app));
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.ad_Pid));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                l_tim = System.currentTimeMillis();
            }

            @Override
            public void onAdClosed() {
                // goBt runs only if the ad stayed open over 888 ms; for example, closing 500 ms
                // after opening just resets l_tim, and the list stays open with b_adWait already
                // cleared, so another tap works.
                if(l_tim>0) {
                    if (System.currentTimeMillis() - l_tim > 888)
                        goBt();
                }
                // Reset so a later close without a recorded open does not count.
                l_tim = 0;
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Retrying at once lets the polling ticks see a later successful load.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        sp_book = getSharedPreferences("SET_BOOK", MODE_PRIVATE);

        // Starts loading early so an ad may be ready by the first tap.
        setAd();

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Landscape is detected by comparing pixel width and height; in that case the window goes
        // fullscreen.
        if(dm.heightPixels < dm.widthPixels){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        activity_list = findViewById(R.id.activity_list);
        rl_sol = findViewById(R.id.rl_sol);
        txv_lis = findViewById(R.id.txv_lis);
        lsv_bs = findViewById(R.id.lsv_bs);
        btn_bak = findViewById(R.id.btn_bak);
        btn_lef = findViewById(R.id.btn_lef);
        pb_lst = findViewById(R.id.pb_lst);

        // Defaults when nothing is saved: size offset 3, white page and title text, black row
        // text.
        i_w_s = sp_book.getInt("SET_siz", 3);
        i_mk = sp_book.getInt("Tbg", 1);

        i_br = sp_book.getInt("SET_BR", 255);
        i_bg = sp_book.getInt("SET_BG", 255);
        i_bb = sp_book.getInt("SET_BB", 255);

        i_or = sp_book.getInt("SET_OR", 255);
        i_og = sp_book.getInt("SET_OG", 255);
        i_ob = sp_book.getInt("SET_OB", 255);

        i_tr = sp_book.getInt("SET_TR", 0);
        i_tg = sp_book.getInt("SET_TG", 0);
        i_tb = sp_book.getInt("SET_TB", 0);


        i_cpt = sp_book.getInt("S_Cpt", 0);

        txv_lis.setText(getResources().getString(R.string.app_name));
        txv_lis.setBackgroundColor(Color.parseColor(sa_clr[sp_book.getInt("Tbg", 1)]));
        txv_lis.setTextColor(Color.rgb(sp_book.getInt("SET_OR", 255), sp_book.getInt("SET_OG", 255), sp_book.getInt("SET_OB", 255)));
        activity_list.setBackgroundColor(Color.rgb(sp_book.getInt("SET_BR", 255), sp_book.getInt("SET_BG", 255), sp_book.getInt("SET_BB", 255)));
        // Loaded before the adapter is built so getCount sees the full array.
        sa_bs = getResources().getStringArray(R.array.bkcpt);

        adapter = new bookAdapter(this);

        shwLsv();
        btn_bak.setOnClickListener(lsOnClick);
        btn_lef.setOnClickListener(lsOnClick);


        MobileAds.initialize(this, getResources().getString(R.string.ad_app));
        mAdView = findViewById(R.id.ad_gam);
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // If the banner closes more than 16888 ms after a click left the app, AD grows by
                // 9 and the new value is toasted; AD 10 becomes 19, and a missing AD becomes 18.
                if(l_tim>0){
                    if(System.currentTimeMillis()-l_tim>16888){
                        sp_book.edit().putInt("AD", sp_book.getInt("AD",9)+9).commit();
                        Toast.makeText(getApplication(), Integer.toString(sp_book.getInt("AD", 9)), Toast.LENGTH_LONG).show();
                    }
                }
                adRequest = new AdRequest.Builder().build();
            }

            @Override
            public void onAdOpened() {
                // Clearing here means the close bonus counts only when onAdLeftApplication ran
                // after the last open.
                l_tim = 0;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adRequest = new AdRequest.Builder().build();
            }

            @Override
            public void onAdLeftApplication() {
                l_tim = System.currentTimeMillis();
                // Each banner click that leaves the app adds 1 to AD; a missing value becomes 10.
                sp_book.edit().putInt("AD", sp_book.getInt("AD",9)+1).commit();
            }
        });

    }

    /**
     * Sends the row index as "bn" and its title as "bs"; i_cpt must be a valid index into sa_bs.
     */
    private void goBt(){
        Intent it = new Intent(List.this, BText.class);
        Bundle bkn = new Bundle();
        bkn.putInt("bn", i_cpt);
        bkn.putString("bs", sa_bs[i_cpt]);
        it.putExtras(bkn);
        startActivity(it);
    }

    /**
     * Setting the adapter again rebuilds every row, so the highlight follows the new i_cpt, and
     * setSelection scrolls to it.
     */
    private void shwLsv() {
        lsv_bs.setAdapter(adapter);
        lsv_bs.setSelected(true);
        lsv_bs.setSelection(i_cpt);
    }
    /**
     * The Handler was created on the main thread, so its handleMessage runs there while this
     * thread only sleeps and counts.
     */
    private void handleAD(final Handler handler){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop runs only while b_adWait is true. Every 100 ms it sends the current
                    // i_adTO as msg.what and then increments it. The click handler resets i_adTO
                    // to 0 before starting.
                    while (b_adWait) {
                        Thread.sleep(100);// 线程暂停100毫秒
                        Message message = new Message();
                        message.what = i_adTO;
                        handler.sendMessage(message);// 发送消息
                        i_adTO++;
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the polling without sending further ticks.
                    e.printStackTrace();
                }
            }
        }).start();// 启动新线程
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // Volume keys change the music stream with the system UI shown and are consumed, so the
        // superclass does not handle them again.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP://音量增
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN://音量减
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            // Back toggles the rl_sol panel instead of leaving; the activity closes only through
            // btn_lef.
            case KeyEvent.KEYCODE_BACK://回退鍵
                if(rl_sol.getVisibility()==View.GONE){
                    rl_sol.setVisibility(View.VISIBLE);
                }else{
                    rl_sol.setVisibility(View.GONE);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Each row is inflated anew without reusing convertView, and colors and size are reread from
     * preferences on every call.
     */
    public class bookAdapter extends BaseAdapter {

        private LayoutInflater myInflater;

        public bookAdapter(Context context) {

            myInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return sa_bs.length;
        }

        @Override
        public Object getItem(int position) {
            return sa_bs[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            View rowView = myInflater.inflate(R.layout.list_item, null);
            final TextView txv_ls_cs = rowView.findViewById(R.id.txv_ls_cs);

            txv_ls_cs.setText(sa_bs[position]);
            // Point size is 24 plus SET_siz, so the default gives 27.
            txv_ls_cs.setTextSize(24 + sp_book.getInt("SET_siz", 3));
            // The chosen row keeps the saved green and blue but forces red to 255; with the
            // default black text it shows pure red.
            if (i_cpt == position) {
                txv_ls_cs.setTextColor(Color.rgb(255, sp_book.getInt("SET_TG", 0), sp_book.getInt("SET_TB", 0)));
            } else {
                txv_ls_cs.setTextColor(Color.rgb(sp_book.getInt("SET_TR", 0), sp_book.getInt("SET_TG", 0), sp_book.getInt("SET_TB", 0)));
            }

            // The sum of the row text RGB decides the row background: above 365 (for example
            // 255+255+0=510) the text counts as light and gets bilb, while the default black (sum
            // 0) gets bil.
            final int i_bc = sp_book.getInt("SET_TR", 0) + sp_book.getInt("SET_TG", 0) + sp_book.getInt("SET_TB", 0);
            if (i_bc > 365) {
                txv_ls_cs.setBackgroundResource(R.drawable.bilb);
            } else {
                txv_ls_cs.setBackgroundResource(R.drawable.bil);
            }

            RelativeLayout rl_bs_item = rowView.findViewById(R.id.rl_bs_item);

            rl_bs_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // b_adWait ignores further taps while an ad is pending, and it also keeps the
                    // polling thread alive. Setting it to false ends both.
                    if(!b_adWait){
                        b_adWait = true;

                        i_adTO = 0;
                        // The index is stored before any ad is shown, so the choice survives even
                        // if BText never opens.
                        i_cpt = position;
                        sp_book.edit().putInt("S_Cpt", position).commit();
                        // The tapped row is shown inverted at once; shwLsv 500 ms later redraws
                        // all rows with the normal highlight.
                        if (i_bc > 365) {
                            txv_ls_cs.setTextColor(Color.parseColor("#000000"));
                            txv_ls_cs.setBackgroundResource(R.drawable.bil);
                        } else {
                            txv_ls_cs.setTextColor(Color.parseColor("#FFFFFF"));
                            txv_ls_cs.setBackgroundResource(R.drawable.bilb);
                        }
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                shwLsv();
                            }
                        }, 500);
                        // With a ready ad, BText opens from onAdClosed rather than here.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                            b_adWait = false;
                        }else {
                            pb_lst.setVisibility(View.VISIBLE);
                            Handler handler = new Handler() {
                                public void handleMessage(Message msg) {
                                    // A tick already sent when b_adWait was cleared is dropped.
                                    if (!b_adWait) return;
                                    // 70 ticks of 100 ms is about 7 seconds; before that each tick
                                    // only checks whether an ad has loaded, and after that BText
                                    // opens without an ad.
                                    if (msg.what < 70){
                                        if (mInterstitialAd.isLoaded()) {
                                            mInterstitialAd.show();
                                            b_adWait = false;
                                            i_adTO = 0;
                                        }
                                    }else{
                                        goBt();
                                        b_adWait = false;
                                        i_adTO = 0;
                                    }
                                    // The progress bar hides once either branch above has cleared
                                    // b_adWait.
                                    if(!b_adWait) {
                                        pb_lst.setVisibility(View.GONE);
                                    }
                                    super.handleMessage(msg);
                                }
                            };
                            handleAD(handler);
                        }
                    }
                }
            });
            return rowView;
        }
    }

    /**
     * The title background rereads Tbg, while the title text and page colors come from the static
     * fields set in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        txv_lis.setBackgroundColor(Color.parseColor(sa_clr[sp_book.getInt("Tbg", 1)]));
        txv_lis.setTextColor(Color.rgb(i_or, i_og, i_ob));
        activity_list.setBackgroundColor(Color.rgb(i_br, i_bg, i_bb));
        shwLsv();
    }


}
