/*
 * Shows the c_ctx string from the starting intent exactly as passed, with no markers removed or
 * line breaks added. The intent must carry that extra.
 */
package com.tornenex.zh.sz;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one item's whole text, line breaks already in, as selectable text that can be copied.
 */
public class Ctext extends AppCompatActivity {
    private TextView txv_ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ctext);
        txv_ctx = findViewById(R.id.txv_ctx);
        txv_ctx.setText(getIntent().getExtras().getString("c_ctx"));
    }
}
