/*
 * Launcher activity: onCreate registers an RpkUpdateReceiver built on this activity, then starts
 * GameDataRPKUpdateCheckService with a copy of the launching intent's extras; onDestroy
 * unregisters that receiver.
 */
package com.norratro.ticket.rpkdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.norratro.ticket.R;

/**
 * ランチャー: 更新チェックサービスを起動し、終了を待つ
 */
public class TicketLoader extends Activity {
    Context context = null;
    final Handler handler = new Handler();
    RpkUpdateReceiver updateReceiver = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        updateReceiver = new RpkUpdateReceiver(this);
        // Registered before startService so the receiver is already in place when the service
        // reports back.
        updateReceiver.register();
        final Intent service = new Intent(this, GameDataRPKUpdateCheckService.class);
        service.putExtras(getIntent());
        startService(service);
    }

    @Override
    protected void onDestroy() {
        updateReceiver.unregister();
        super.onDestroy();
    }

    /**
     * Nothing in this class calls it, so until it runs the activity has no content view.
     */
    final void showLoadingScreen() {
        setContentView(R.layout.loading);
    }
}
