package com.bravimex.apps.library;

import android.os.Bundle;

import shared.Layouts;

public class ImageScannerActivity extends f.d_2 {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(Layouts.imageScanner);
        // Touches outside the window leave this screen open.
        setFinishOnTouchOutside(false);
    }
}
