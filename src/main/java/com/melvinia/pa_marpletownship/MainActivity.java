package com.melvinia.pa_marpletownship;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher activity: Cordova's activity showing the launch page from config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate reads config.xml, which sets launchUrl, so loadUrl must follow it.
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
