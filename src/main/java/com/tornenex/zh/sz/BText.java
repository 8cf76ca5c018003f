/*
 * Shows one book of sectioned text and lets the reader style, bookmark, share and hear each
 * section. onCreate loads the text from string resources into arrays split on "㊣", then attaches
 * BTAdapter. The adapter renders either full-text rows or, when b_in is true, a list of sections
 * prefixed with their three-digit index. Per-section flags and the bookmark string live in the
 * "SET_BOOK" preferences, where adapter rows and the list toggle both read and write them. Seek
 * bars edit the statically imported colour and size values, and speech goes through the one static
 * TextToSpeech engine that tsStop tears down.
 */
package com.tornenex.zh.sz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

import static com.tornenex.zh.sz.List.*;

/**
 * Row data comes from sa_ctx, which always points either at sa_text (full text) or at a filtered,
 * index-prefixed copy (list mode); b_in says which, and ba holds bookmark flags parallel to the
 * list copy.
 */
public class BText extends AppCompatActivity {
    private ListView lsv_bt;
    private TextView txv_ctn,txv_ow,txv_tw;
    private ListView lsv_tk;
    private RadioButton rdb_bg,rdb_oc,rdb_tc;
    private ImageView imv_set,imv_tbg,imv_pst,imv_ctn;
    private RelativeLayout rl_slb,rl_set,activity_btext;
    private SeekBar skb_sz,skb_mk,skb_r,skb_g,skb_b;
    private CheckBox ckb_rd;
    private String s_txt;
    /**
     * Preference key of this book's bookmark string, built from the "bn" extra, e.g. book 4 gives
     * "bn_004"; per-section note keys append "_" plus the section index, e.g. "bn_004_012".
     */
    private String s_bn="";
    private int i_txt,i_siz=0;
    /**
     * sa_text keeps the raw sections; sa_ctx is what the adapter shows and is replaced when
     * switching modes.
     */
    private String[] sa_text,sa_ctx,sa_ctc;
    private BTAdapter btAdapter;
    /**
     * Bookmark flag per row of the list-mode sa_ctx; rebuilt by reSetBa whenever that list is
     * rebuilt, so its length matches getCount.
     */
    private boolean[] ba;
    private int i_mrk=-1;
    /**
     * True while the list view of sections is shown instead of the full text; getView and the back
     * key branch on it.
     */
    private boolean b_in=false;
    private ArrayList<String> al_tak = new ArrayList<>();
    private Button btn_ss;

    /**
     * Overlay colours indexed by the "Tbg" preference and the skb_mk bar, ordered from darkest
     * translucent black (0) through fully transparent (3) to lightest translucent white (6); any
     * index outside 0..6 throws.
     */
    String[] sa_clr = new String[]{
            "#99000000",
            "#66000000",
            "#33000000",
            "#00000000",
            "#33FFFFFF",
            "#66FFFFFF",
            "#99FFFFFF"
    };
    private String s_mtxt;
    private float scale;
    private DisplayMetrics dm=new DisplayMetrics();
    private SharedPreferences sp_book;
    /**
     * Static so the engine and its speaking flag are shared across instances; b_spk is true from a
     * successful onInit until tsStop clears it.
     */
    public static TextToSpeech ts;
    public static boolean b_spk=false;


    /**
     * Hides the status bar in landscape and restores it in portrait; other orientation values
     * leave the flags as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btext);

        // Landscape is detected as height smaller than width.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if(dm.heightPixels<dm.widthPixels){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // All reader settings, notes and bookmarks for every book share this one private
        // preferences file.
        sp_book= getSharedPreferences("SET_BOOK",MODE_PRIVATE);
        activity_btext=findViewById(R.id.activity_btext);
        // The launching intent must carry extras with "bn" (book index 0..12, see setData) and
        // "bs" (title); a missing bundle makes getInt throw.
        Bundle bun = this.getIntent().getExtras();
        i_txt=bun.getInt("bn");
        s_bn="bn_"+ getIntFmtStr(Integer.toString(i_txt),3);
        s_txt=bun.getString("bs");
        i_siz=sp_book.getInt("SET_siz",3);
        lsv_bt= findViewById(R.id.lsv_txt);
        btAdapter=new BTAdapter(this);
        txv_ctn= findViewById(R.id.txv_ctn);
        imv_tbg= findViewById(R.id.imv_tbg);
        imv_pst= findViewById(R.id.imv_pst);
        imv_ctn= findViewById(R.id.imv_ctn);
        txv_ow= findViewById(R.id.txv_ow);
        txv_tw= findViewById(R.id.txv_tw);
        ckb_rd= findViewById(R.id.ckb_rd);

        txv_ctn.setText(s_txt);
        imv_set= findViewById(R.id.imv_set);
        rl_slb= findViewById(R.id.rl_slb);
        rl_set= findViewById(R.id.rl_set);
        skb_sz= findViewById(R.id.skb_sz);
        skb_mk= findViewById(R.id.skb_mk);
        skb_r= findViewById(R.id.skb_r);
        skb_g= findViewById(R.id.skb_g);
        skb_b= findViewById(R.id.skb_b);
        rdb_bg= findViewById(R.id.rdb_bg);
        rdb_oc= findViewById(R.id.rdb_oc);
        rdb_tc= findViewById(R.id.rdb_tc);
        btn_ss= findViewById(R.id.btn_ss);

        skb_sz.setOnSeekBarChangeListener(skbChange);
        skb_mk.setOnSeekBarChangeListener(skbChange);
        skb_r.setOnSeekBarChangeListener(skbChange);
        skb_g.setOnSeekBarChangeListener(skbChange);
        skb_b.setOnSeekBarChangeListener(skbChange);


        // When all three background components read as 255, either stored that way or absent and
        // defaulted, the background and original-text colour keys are written out explicitly as
        // white.
        if(sp_book.getInt("SET_BR", 255)==255&&
            sp_book.getInt("SET_BG", 255)==255&&
            sp_book.getInt("SET_BB", 255)==255){
            sp_book.edit().putInt("SET_BR", 255).commit();
            sp_book.edit().putInt("SET_BG", 255).commit();
            sp_book.edit().putInt("SET_BB", 255).commit();

            sp_book.edit().putInt("SET_OR", 255).commit();
            sp_book.edit().putInt("SET_OG", 255).commit();
            sp_book.edit().putInt("SET_OB", 255).commit();
        }

        // The read-aloud checkbox defaults to checked unless "RD" was saved as false.
        if(!sp_book.getBoolean("RD",true))
            ckb_rd.setChecked(false);

        // Loads the background colour components into the bars; setProgress fires skbChange, which
        // copies each value into the shared colour fields.
        setSkb("B");
        // Font size grows 3 units per step from 12, e.g. step 3 gives 21.
        txv_tw.setTextSize(i_w_s*3+12);
        txv_ow.setTextColor(Color.rgb(i_or,i_og,i_ob));
        txv_tw.setTextColor(Color.rgb(i_tr,i_tg,i_tb));
        // The stored "Tbg" index picks the overlay from sa_clr; default 1 is a translucent black.
        txv_ow.setBackgroundColor(Color.parseColor(sa_clr[sp_book.getInt("Tbg",1)]));
        rl_slb.setBackgroundColor(Color.rgb(i_br,i_bg,i_bb));
        activity_btext.setBackgroundColor(Color.rgb(i_br,i_bg,i_bb));
        txv_ctn.setBackgroundColor(Color.parseColor(sa_clr[sp_book.getInt("Tbg",1)]));
        txv_ctn.setTextColor(Color.rgb(i_or,i_og,i_ob));
        // Must run before setAdapter, because getCount reads sa_ctx and would fail on a null
        // array.
        setData(i_txt);

        lsv_bt.setAdapter(btAdapter);

        imv_set.setOnClickListener(imvOnClick);
        imv_pst.setOnClickListener(imvOnClick);
        imv_tbg.setOnClickListener(imvOnClick);
        rl_set.setOnClickListener(imvOnClick);

        rdb_bg.setOnClickListener(imvOnClick);
        rdb_oc.setOnClickListener(imvOnClick);
        rdb_tc.setOnClickListener(imvOnClick);
        ckb_rd.setOnClickListener(imvOnClick);
        imv_ctn.setOnClickListener(imvOnClick);
        btn_ss.setOnClickListener(imvOnClick);
    }

    /**
     * Picks the book's resource string by index (0..12; any other value throws) and splits it on
     * "㊣" into sections; sa_ctx and sa_ctc start out as separate copies of the same split.
     */
    private void setData(int bn){
        int[] ia_txt=new int[]{
                R.string.c_01,
                R.string.c_02,
                R.string.c_03,
                R.string.c_04,
                R.string.c_05,
                R.string.c_06,
                R.string.c_07,
                R.string.c_08,
                R.string.c_09,
                R.string.c_10,
                R.string.c_11,
                R.string.c_12,
                R.string.c_13
        };

        s_mtxt=getResources().getString(ia_txt[bn]);

        sa_text=s_mtxt.split("㊣");
        sa_ctx=s_mtxt.split("㊣");
        sa_ctc=s_mtxt.split("㊣");
    }

    /**
     * Fills the seek bars from preferences, with the colour keys chosen by prefix: "B" background,
     * "O" original text, "T" text, e.g. "SET_OR" for the red of "O".
     */
    private void setSkb(String bg){
        skb_sz.setProgress(sp_book.getInt("SET_siz",3));
        skb_mk.setProgress(sp_book.getInt("Tbg",1));
        skb_r.setProgress(sp_book.getInt("SET_"+bg+"R", 0));
        skb_g.setProgress(sp_book.getInt("SET_"+bg+"G", 0));
        skb_b.setProgress(sp_book.getInt("SET_"+bg+"B", 0));
    }

    /**
     * One click handler for every toolbar control, dispatched on view id.
     */
    private View.OnClickListener imvOnClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it;
            switch (v.getId()) {
                // The radio buttons only reload the bars; which colour the r/g/b bars then edit is
                // decided in skbChange by the checked radio.
                case R.id.rdb_bg:
                    setSkb("B");
                    break;
                case R.id.rdb_oc:
                    setSkb("O");
                    break;
                case R.id.rdb_tc:
                    setSkb("T");
                    break;
                // Toggles between full text and the section list; entering list mode always
                // rebuilds sa_ctx and ba before reattaching the adapter.
                case R.id.imv_tbg:
                    if(b_in){
                        setLsv();
                    } else {
                        b_in=true;

                        // A bookmark string without "‡" means nothing is bookmarked, so every
                        // section is listed (an empty search string matches all).
                        if(sp_book.getString(s_bn, "").indexOf("‡")<0){
                            setDatSch("");
                        } else {
                            String bnr=sp_book.getString(s_bn, "");
                            // Lists all sections and marks a row bookmarked when its three-digit
                            // index appears anywhere in the stored string.
                            reSetBa(sa_text.length);
                            sa_ctx = new String[sa_text.length];
                            for(int i=0;i<sa_text.length;i++){

                                if (bnr.indexOf(getIntFmtStr(Integer.toString(i),3))>-1){
                                    ba[i]=true;
                                } else {
                                    ba[i]=false;
                                }

                                sa_ctx[i]=getIntFmtStr(Integer.toString(i),3)+"  "+sa_text[i].replace("＃", " ")
                                        .replace("《孫子兵法》","")
                                        .replace("《孙子兵法》","");
                            }
                        }
                        // Reassigning the adapter forces getView to rebuild rows in the new mode.
                        lsv_bt.setAdapter(btAdapter);
                    }
                    break;
                case R.id.imv_set:
                    // A second tap on the settings icon closes the panel and applies the new
                    // colours through setEnd.
                    if(rl_set.getVisibility()==View.GONE){
                        rl_set.setVisibility(View.VISIBLE);
                    } else {
                        setEnd();
                    }
                    break;
                // Shares the text of every section up to the R.string.mls marker, with "#" turned
                // into line breaks and an app-name footer added; every section must contain that
                // marker, since indexOf returning -1 makes substring throw.
                case R.id.imv_pst:
                    String txx="";
                    for(int i=0;i<sa_text.length;i++){
                        txx+=sa_text[i].substring(0,sa_text[i].indexOf(getResources().getString(R.string.mls))).replace("#","<br/>")+"<br/><br/>";
                    }
                    txx+="<br/><br/><p><p style=\"text-align: left;\">" +
                            "<font face=\"'Segoe UI'\">" +
                            "<b>《"+getResources().getString(R.string.app_name)+"》</b>" +
                            "<br></font>" +
                            "<span style=\"font-family: 'Segoe UI'; text-align: left; \">" +
                            "https://play.google.com/store/apps/details?id=com.tornenex.zh.sz</span></p></p></p>";
                    Intent emailTP = new Intent(Intent.ACTION_SEND);
                    emailTP.setType("text/plain");
                    String[] recipient1 = new String[]{};
                    emailTP.putExtra(Intent.EXTRA_EMAIL, recipient1);
                    emailTP.putExtra(Intent.EXTRA_SUBJECT, "【 "+s_txt+" 】");
                    emailTP.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(txx));
                    BText.this.startActivity (Intent.createChooser(emailTP, "..."));
                    break;
                // Persists the read-aloud choice; unchecking also silences any speech in progress.
                case R.id.ckb_rd:
                    if(ckb_rd.isChecked()){
                        sp_book.edit().putBoolean("RD",true).commit();
                    } else {
                        sp_book.edit().putBoolean("RD",false).commit();
                        tsStop();
                    }
                    break;
                // Read-aloud toggle: concatenates each section's text before the R.string.stk
                // marker, strips the heading and "#", and speaks it if allowed and idle; otherwise
                // it stops the engine.
                case R.id.imv_ctn:
                    String txv="";
                    for(int i=0;i<sa_text.length;i++){
                        txv+=sa_text[i].substring(0,sa_text[i].indexOf(getResources().getString(R.string.stk))).replace("【原文】","").replace("#","");
                    }

                    if(ckb_rd.isChecked()&&!b_spk){
                        spkCn(txv.replace("<","").replace(">","").replace("〈","").replace("〉",""));
                    } else {
                        tsStop();
                    }

                    break;
                // Opens the system text-to-speech settings screen in a new task.
                case R.id.btn_ss:
                    it = new Intent("/");
                    it.setAction("com.android.settings.TTS_SETTINGS");
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                    break;
            }
        }
    };

    /**
     * Applies each bar change live: r/g/b go to the background, original text or text colour
     * depending on the checked radio, skb_mk picks the overlay, skb_sz the font size.
     */
    private SeekBar.OnSeekBarChangeListener skbChange= new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()){
                case R.id.skb_r:
                    if(rdb_bg.isChecked()){
                        rl_slb.setBackgroundColor(Color.rgb(progress,i_bg,i_bb));
                        i_br=progress;
                    } else if(rdb_oc.isChecked()){
                        txv_ow.setTextColor(Color.rgb(progress,i_og,i_ob));
                        i_or=progress;
                    } else {
                        txv_tw.setTextColor(Color.rgb(progress,i_tg,i_tb));
                        i_tr=progress;
                    }
                    break;
                case R.id.skb_g:
                    if(rdb_bg.isChecked()){
                        rl_slb.setBackgroundColor(Color.rgb(i_br,progress,i_bb));
                        i_bg=progress;
                    } else if(rdb_oc.isChecked()){
                        txv_ow.setTextColor(Color.rgb(i_or,progress,i_ob));
                        i_og=progress;
                    } else {
                        txv_tw.setTextColor(Color.rgb(i_tr,progress,i_tb));
                        i_tg=progress;
                    }
                    break;
                case R.id.skb_b:
                    if(rdb_bg.isChecked()){
                        rl_slb.setBackgroundColor(Color.rgb(i_br,i_bg,progress));
                        i_bb=progress;
                    } else if(rdb_oc.isChecked()){
                        txv_ow.setTextColor(Color.rgb(i_or,i_og,progress));
                        i_ob=progress;
                    } else {
                        txv_tw.setTextColor(Color.rgb(i_tr,i_tg,progress));
                        i_tb=progress;
                    }
                    break;
                case R.id.skb_mk:
                    // progress indexes sa_clr, so this bar's range has to stay within 0..6.
                    txv_ow.setBackgroundColor(Color.parseColor(sa_clr[progress]));
                    i_mk=progress;
                    break;
                case R.id.skb_sz:
                    // Same size formula as onCreate and the rows: progress 5 gives 27.
                    txv_tw.setTextSize(progress*3+12);
                    i_w_s=progress;
                    break;
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        // Values are persisted only when a touch ends, so changes made by setSkb through
        // setProgress are applied on screen but not saved here.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            sp_book.edit().putInt("SET_siz",i_w_s).putInt("Tbg",i_mk)
                    .putInt("SET_OR",i_or).putInt("SET_OG",i_og).putInt("SET_OB",i_ob)
                    .putInt("SET_TR", i_tr).putInt("SET_TG", i_tg).putInt("SET_TB", i_tb)
                    .putInt("SET_BR", i_br).putInt("SET_BG", i_bg).putInt("SET_BB", i_bb)
                    .commit();
        }
    };

    private boolean checkAppInstalled(String pkgName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            if (ai.packageName.equals(pkgName)){
                installed = true;
                break;
            }
        }
        return installed;
    }

    private int getSiz(int i){
        if (i>3){
            i_siz=0;
        } else {
            i_siz++;
        }
        return i_siz;
    }

    /**
     * Closes the settings panel and pushes the current colours to the page; reattaching the
     * adapter redraws the rows with the new size and colours.
     */
    private void setEnd(){
        rl_set.setVisibility(View.GONE);
        lsv_bt.setAdapter(btAdapter);
        activity_btext.setBackgroundColor(Color.rgb(i_br,i_bg,i_bb));
        txv_ctn.setTextColor(Color.rgb(i_or,i_og,i_ob));
        txv_ctn.setBackgroundColor(Color.parseColor(sa_clr[sp_book.getInt("Tbg",1)]));
    }

    private String repSub(String text){
        String[] sa_rep=new String[]{
                ". ","0","1","2","3","4","5","6","7","8","9"
        };
        for(String s:sa_rep){ text=text.replace(s,""); }
        return text;
    }

    /**
     * Builds the list-mode rows from sections that contain c, each prefixed with its three-digit
     * index and two spaces, e.g. section 5 becomes "005  ...". A row is flagged when "‡" plus that
     * prefix occurs in the bookmark string.
     */
    private void setDatSch(String c) {
        ArrayList<String> al = new ArrayList<>();
        for (int i = 0; i < sa_text.length; i++) {
            if (sa_text[i].indexOf(c) > -1) al.add(getIntFmtStr(Integer.toString(i),3)+"  "+sa_text[i].replace("＃", " ")
                    .replace("《孫子兵法》","")
                    .replace("《孙子兵法》",""));
        }

        reSetBa(al.size());
        sa_ctx = new String[al.size()];
        String bnr=sp_book.getString(s_bn, "");
        for (int i = 0; i < al.size(); i++) {
            sa_ctx[i] = al.get(i);
            if (bnr.indexOf("‡"+al.get(i).substring(0,3))>-1){
                ba[i]=true;
            } else {
                ba[i]=false;
            }
        }
    }

    /**
     * Replaces ba with a new array of iLen entries, all false.
     */
    private void reSetBa(int iLen){
        ba = new boolean[iLen];
        for(int i=0;i<ba.length;i++){
            ba[i]=false;
        }
    }

    /**
     * Returns exactly len decimal digits of the parsed number, left-padded with zeros and dropping
     * higher digits: ("7",3) gives "007", ("1234",3) gives "234". A non-numeric string makes
     * parseLong throw.
     */
    public static String getIntFmtStr(String iString,int len) {
        String oStr = "";
        long iLng = Long.parseLong(iString);
        for (int i = 0; i < len; i++) {
            oStr = Long.toString(iLng % 10) + oStr;
            iLng = iLng / 10;
        }
        return oStr;
    }

    /**
     * Stops and shuts down the engine, also one still initialising, so its onInit never speaks.
     * This can be called before any engine exists.
     */
    private void tsStop(){
        if(ts!=null){
            ts.stop();
            ts.shutdown();
            ts=null;
            b_spk=false;
        }
    }

    /**
     * Always tears down the previous engine first, then creates a new one whose onInit runs later
     * and speaks txt.
     */
    private void spkCn(final String txt){
        tsStop();
        ts=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    // If Chinese voice data is missing or unsupported, an English prompt is spoken
                    // and the system TTS settings open. b_spk is set in both cases so the read
                    // button then stops the engine.
                    int result=ts.setLanguage(Locale.CHINESE);
                    if (result==TextToSpeech.LANG_MISSING_DATA
                            || result==TextToSpeech.LANG_NOT_SUPPORTED) {
                        ts.setLanguage(Locale.US);
                        ts.speak("setting for chinese", TextToSpeech.QUEUE_FLUSH, null);
                        Intent checkTTSIntent=new Intent("/");
                        checkTTSIntent.setAction("com.android.settings.TTS_SETTINGS");
                        checkTTSIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(checkTTSIntent);
                    } else {
                        ts.setLanguage(Locale.CHINESE);
                        String txx=txt;
                        // Text longer than 3000 characters is cut to its first 3000 before
                        // speaking, e.g. 4500 characters are spoken as characters 0..2999.
                        if(txt.length()>3000){
                            txx=txt.substring(0,3000);
                        }
                        ts.speak(txx, TextToSpeech.QUEUE_FLUSH, null);
                    }
                    b_spk=true;
                }
            }
        });
    }

    /**
     * Wraps ctx in bold, italic and underline tags for the first three flags equal to "1" and
     * turns each "#" into two line breaks; code must hold at least three entries.
     */
    private String getCtx(String[] code, String ctx) {
        String oktx = "";
        String sub = "";
        if (code[0].equals("1")) {
            oktx += "<b>";
            sub += "</b>";
        }
        if (code[1].equals("1")) {
            oktx += "<i>";
            sub += "</i>";
        }
        if (code[2].equals("1")) {
            oktx += "<u>";
            sub += "</u>";
        }
        return oktx + ctx
                .replace("#", "<br/><br/>")
                + sub;
    }

    /**
     * Joins the flags with "‡" and drops the leading separator, e.g. {"1","0","0","1","0","0"} is
     * stored as "1‡0‡0‡1‡0‡0"; code must not be empty, or substring(1) throws.
     */
    private void savNote(String keyItem,String[] code){
        String cont="";
        for(int i=0;i<code.length;i++){
            cont+="‡"+code[i].trim();
        }
        sp_book.edit().putString(keyItem,cont.substring(1)).commit();
    }

    /**
     * Returns to full-text mode; sa_ctx points at sa_text again, so a row position equals its
     * section index.
     */
    private void setLsv(){
        b_in=false;
        sa_ctx=sa_text;
        lsv_bt.setAdapter(btAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager audioManager=(AudioManager) getSystemService(AUDIO_SERVICE);
        switch (keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,  AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            // Back stops speech, then closes the screen only when the settings panel is hidden and
            // full text is shown; otherwise it closes the panel and leaves list mode.
            case KeyEvent.KEYCODE_BACK:
                tsStop();
            if(rl_set.getVisibility()==View.GONE&&!b_in){
                finish();
            } else {
                setEnd();
                setLsv();
            }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Speech never continues after the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        tsStop();
    }

    /**
     * Builds a new row view on every call without reusing convertView, so row state always
     * reflects the current preferences.
     */
    public class BTAdapter extends BaseAdapter {
        private LayoutInflater myInflater;
        public BTAdapter(Context context){
            this.myInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            return sa_ctx.length;
        }
        public Object getItem(int position) {
            return sa_ctx[position];
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(final int position, View convertView, ViewGroup parent){
        View ctv;
            // Full-text row: section position with its note flags read from "<s_bn>_NNN",
            // defaulting to six "0" fields (bold, italic, underline, bookmark, and two unused
            // here).
            if(!b_in) {
                ctv = myInflater.inflate(R.layout.text_item, null);
                final String s_nid = s_bn + "_" + getIntFmtStr(Integer.toString(position), 3);
                final String[] sa_note = sp_book.getString(s_nid, "0‡0‡0‡0‡0‡0").split("‡");

                //item下拉隐藏控件。
                final RelativeLayout rl_bs_item = ctv.findViewById(R.id.rl_bs_item);
                final TextView txv_tx_ct = ctv.findViewById(R.id.txv_tc_ite);
                final TextView txv_tx_ctc = ctv.findViewById(R.id.txv_tc_itc);
                final RelativeLayout rl_ites = ctv.findViewById(R.id.rl_ites);
                final ImageView imv_iB = ctv.findViewById(R.id.imv_iB);
                final ImageView imv_iI = ctv.findViewById(R.id.imv_iI);
                final ImageView imv_iU = ctv.findViewById(R.id.imv_iU);
                final ImageView imv_ibi = ctv.findViewById(R.id.imv_ibi);
                final ImageView imv_isn = ctv.findViewById(R.id.imv_isn);
                final ImageView imv_ctv = ctv.findViewById(R.id.imv_ctv);
                final ImageView imv_isr = ctv.findViewById(R.id.imv_isr);
                final ImageView imv_ibp = ctv.findViewById(R.id.imv_ibp);
                // Splits the section on the R.string.stk marker: part 0 is shown formatted, part 1
                // in the hidden panel, so each section needs that marker.
                final String[] sa_cta = sa_ctx[position].split(getResources().getString(R.string.stk));

                txv_tx_ct.setText(Html.fromHtml(getCtx(sa_note, sa_cta[0].replace("#", "").replace("【原文】", ""))));
                txv_tx_ct.setTextSize(i_w_s * 3 + 12);
                txv_tx_ct.setTextColor(Color.rgb(i_tr, i_tg, i_tb));

                txv_tx_ctc.setText(getResources().getString(R.string.stk).replace("#", "") + sa_cta[1].replace("#", "\n\n"));
                txv_tx_ctc.setTextSize(i_w_s * 3 + 12);
                // Picks a contrasting panel: a bright text colour, sum above 365 (e.g.
                // 255+255+255=765), gets the bin drawable with dark text; 120+120+120=360 gets
                // binb with light text.
                if (i_tr + i_tg + i_tb > 365) {
                    txv_tx_ctc.setBackgroundResource(R.drawable.bin);
                    txv_tx_ctc.setTextColor(Color.parseColor("#DD000000"));
                } else {
                    txv_tx_ctc.setBackgroundResource(R.drawable.binb);
                    txv_tx_ctc.setTextColor(Color.parseColor("#DDFFFFFF"));
                }

                if (sa_note[0].equals("1")) {
                    imv_iB.setBackgroundResource(R.drawable.tol61);
                }
                // Each style toggle flips its flag in the shared sa_note array, swaps the icon,
                // saves all flags and re-renders the text, so the three toggles see each other's
                // changes.
                imv_iB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sa_note[0].equals("0")) {
                            sa_note[0] = "1";
                            imv_iB.setBackgroundResource(R.drawable.tol61);
                        } else {
                            sa_note[0] = "0";
                            imv_iB.setBackgroundResource(R.drawable.tol6);
                        }
                        savNote(s_nid, sa_note);
                        txv_tx_ct.setText(Html.fromHtml(getCtx(sa_note, sa_cta[0].replace("#", "").replace("【原文】", ""))));
                    }
                });

                if (sa_note[1].equals("1")) {
                    imv_iI.setBackgroundResource(R.drawable.tol51);
                }
                imv_iI.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sa_note[1].equals("0")) {
                            sa_note[1] = "1";
                            imv_iI.setBackgroundResource(R.drawable.tol51);
                        } else {
                            sa_note[1] = "0";
                            imv_iI.setBackgroundResource(R.drawable.tol5);
                        }
                        savNote(s_nid, sa_note);
                        txv_tx_ct.setText(Html.fromHtml(getCtx(sa_note, sa_cta[0].replace("#", "").replace("【原文】", ""))));
                    }
                });

                if (sa_note[2].equals("1")) {
                    imv_iU.setBackgroundResource(R.drawable.tol41);
                }
                imv_iU.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sa_note[2].equals("0")) {
                            sa_note[2] = "1";
                            imv_iU.setBackgroundResource(R.drawable.tol41);
                        } else {
                            sa_note[2] = "0";
                            imv_iU.setBackgroundResource(R.drawable.tol4);
                        }
                        savNote(s_nid, sa_note);
                        txv_tx_ct.setText(Html.fromHtml(getCtx(sa_note, sa_cta[0].replace("#", "").replace("【原文】", ""))));
                    }
                });
                // Token this section adds to the book's bookmark string, e.g. "‡012" for position
                // 12.
                final String s_in = "‡" + getIntFmtStr(Integer.toString(position), 3);

                if (sa_note[3].equals("1")) {
                    imv_ibi.setBackgroundResource(R.drawable.tol71);
                }
                // The bookmark toggle keeps both stores in step: flag 3 of the note and the "‡NNN"
                // token in the bookmark string, which is appended on set and has every copy
                // removed on clear.
                imv_ibi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sa_note[3].equals("0")) {
                            sa_note[3] = "1";
                            imv_ibi.setBackgroundResource(R.drawable.tol71);
                            sp_book.edit().putString(s_bn, sp_book.getString(s_bn, "") + s_in).commit();
                        } else {
                            sa_note[3] = "0";
                            imv_ibi.setBackgroundResource(R.drawable.tol7);
                            sp_book.edit().putString(s_bn, sp_book.getString(s_bn, "").replace(s_in, "")).commit();
                        }
                        savNote(s_nid, sa_note);
                    }
                });

                imv_isn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ckb_rd.isChecked()) {
                            // Speaks only this section; closing angle brackets become "、。" so the
                            // speech pauses where they stood.
                            spkCn(sa_ctx[position].replace("㊣", "").replace("#", "").replace("<", "").replace(">", "、。").replace("〈", "").replace("〉", "、。"));
                        }
                    }
                });

                // Shares this one section as HTML with separators turned into line breaks and the
                // same footer as the whole-book share.
                imv_isr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String txx = "<br/>" + sa_ctx[position].replace("㊣", "<br/>").replace("#", "<br/>")
                                + "<br/><br/><p><p style=\"text-align: left;\">" +
                                "<font face=\"'Segoe UI'\">" +
                                "<b>《" + getResources().getString(R.string.app_name) + "》</b>" +
                                "<br></font>" +
                                "<span style=\"font-family: 'Segoe UI'; text-align: left; \">" +
                                "https://play.google.com/store/apps/details?id=com.tornenex.zh.sz</span></p></p></p>";
                        Intent emailTP = new Intent(Intent.ACTION_SEND);
                        emailTP.setType("text/plain");
                        String[] recipient1 = new String[]{};
                        emailTP.putExtra(Intent.EXTRA_EMAIL, recipient1);
                        emailTP.putExtra(Intent.EXTRA_SUBJECT, "【 " + s_txt + " 】");
                        emailTP.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(txx));
                        BText.this.startActivity(Intent.createChooser(emailTP, "..."));
                    }
                });

                // Tapping the row reveals its toolbar and second panel, scrolls the list to it and
                // stops speech; tapping the toolbar area hides them again.
                rl_bs_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rl_ites.setVisibility(View.VISIBLE);
                        txv_tx_ctc.setVisibility(View.VISIBLE);
                        lsv_bt.setSelected(true);
                        lsv_bt.setSelection(position);
                        tsStop();
                    }
                });

                imv_ctv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands the section to Ctext with "㊣" as a line break and "#" as a blank
                        // line.
                        Intent it = new Intent(BText.this, Ctext.class);
                        Bundle bds = new Bundle();
                        bds.putString("c_ctx", sa_ctx[position].replace("㊣", "\n").replace("#", "\n\n"));
                        it.putExtras(bds);
                        startActivity(it);
                    }
                });

                imv_ibp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the pressed icon for 500 ms, then restores it, while BpSh opens
                        // with the raw section.
                        imv_ibp.setBackgroundResource(R.drawable.tol8a);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imv_ibp.setBackgroundResource(R.drawable.tol8);
                            }
                        }, 500);

                        Intent spa = new Intent(BText.this, BpSh.class);
                        Bundle bds = new Bundle();
                        bds.putString("c_stx", sa_ctx[position]);
                        spa.putExtras(bds);
                        startActivity(spa);
                    }
                });


                rl_ites.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rl_ites.setVisibility(View.GONE);
                        txv_tx_ctc.setVisibility(View.GONE);
                    }
                });
            } else {
                // List-mode row: the entry starts with its three-digit section index, which is
                // both the jump target and the bookmark token.
                ctv = myInflater.inflate(R.layout.talk_item, null);

                RelativeLayout rl_tk = ctv.findViewById(R.id.rl_tk);
                TextView txv_td = ctv.findViewById(R.id.txv_ett);
                ImageView imv_ent = ctv.findViewById(R.id.imv_ent);
                txv_td.setText(sa_ctx[position].replace("　","").replace("#"," "));
                rl_tk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Parses the prefix back to the section index, e.g. "012  ..." gives 12,
                        // and scrolls the full text to it.
                        int ipos=Integer.parseInt(sa_ctx[position].substring(0,3));
                        setLsv();
                        lsv_bt.setSelected(true);
                        lsv_bt.setSelection(ipos);
                    }
                });
                if (ba[position]) imv_ent.setBackgroundResource(R.drawable.tol71);
                final String s_in = "‡" + sa_ctx[position].substring(0, 3);
                // Clearing a bookmark removes its token and flag 3, and returns to full text once
                // the bookmark string is empty; setting one appends the token and sets the flag.
                imv_ent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String nid = s_bn + "_" + sa_ctx[position].substring(0, 3);
                        String[] nsa = sp_book.getString(nid, "0‡0‡0‡0‡0‡0").split("‡");
                        if (ba[position]) {
                            ba[position] = false;
                            nsa[3] = "0";
                            imv_ent.setBackgroundResource(R.drawable.tol7);
                            sp_book.edit().putString(s_bn, sp_book.getString(s_bn, "").replace(s_in, "")).commit();
                            if (sp_book.getString(s_bn, "").trim().equals("")) setLsv();
                        } else {
                            ba[position] = true;
                            nsa[3] = "1";
                            imv_ent.setBackgroundResource(R.drawable.tol71);
                            sp_book.edit().putString(s_bn, sp_book.getString(s_bn, "") + s_in).commit();
                        }
                        savNote(nid, nsa);
                    }
                });
            }

            return ctv;
        }
    }
}
