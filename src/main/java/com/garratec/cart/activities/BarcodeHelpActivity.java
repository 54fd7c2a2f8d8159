package com.garratec.cart.activities;

import android.os.Bundle;
import android.view.View;

import com.berrycart.BaseActivity;
import com.berrycart.R;

/**
 * Explains how to scan product barcodes, take the receipt photos and redeem an offer. Opened by
 * the Help button of the scan barcode screen.
 */
public class BarcodeHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_help);
    }

    /**
     * On back button clicked.
     * @param v
     */
    public void onTopButtonClicked(View v) {
        finish();
    }
}
