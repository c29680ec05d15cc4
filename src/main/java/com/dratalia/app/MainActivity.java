/*
 * Hosts the Capacitor web app and registers the usage-stats plugin that the web layer calls.
 */
package com.dratalia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 必须在 super.onCreate 之前注册，插件才会被加载
        registerPlugin(UsagePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
