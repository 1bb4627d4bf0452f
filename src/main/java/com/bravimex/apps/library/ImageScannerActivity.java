/*
 * Shows the image_scanner layout in a fragment-hosting activity that stays open when the user
 * touches outside its window.
 */
package com.bravimex.apps.library;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.bravimex.apps.networkbrowser.R;

public class ImageScannerActivity extends FragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_scanner);
        setFinishOnTouchOutside(false);
    }
}
