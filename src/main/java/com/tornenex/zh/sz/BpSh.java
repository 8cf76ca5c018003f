/*
 * Shows the c_stx string from the starting intent with every 【原文】 marker deleted, each # turned
 * into a newline and the ends trimmed. The intent must carry that extra.
 */
package com.tornenex.zh.sz;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one raw item, passage and note, with "【原文】" dropped and "#" turned into line breaks.
 */
public class BpSh extends AppCompatActivity {
    private TextView txv_stx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bpsh);
        txv_stx = findViewById(R.id.txv_stx);
        txv_stx.setText(getIntent().getExtras().getString("c_stx").replace("【原文】", "").replace("#", "\n").trim());
    }
}
