/*
 * Shows the skin-selection layout; the only behaviour wired here is the back icon, which finishes
 * the activity.
 */
package com.jalbedor.lib.ui.ad;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbedor.R;

/**
 * 个性换肤页：列出皮肤，当前为默认皮肤。
 */
public class IndividuationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individuation);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
    }
}
