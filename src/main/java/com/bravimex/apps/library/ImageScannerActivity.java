package com.bravimex.apps.library;

import android.os.Bundle;

import com.bravimex.apps.networkbrowser.R;

public class ImageScannerActivity extends compat.CompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_scanner);
        // Touches outside the window leave this screen open.
        setFinishOnTouchOutside(false);
    }
}
