/*
 * Receives the finishing broadcast from the update-check service. On the owner's handler it either
 * opens UpdateRpkDataActivity with the owner's intent extras, when the broadcast carries
 * rpk_update, or shows the owner's loading screen. It then unregisters, using the context and
 * receiver instance that register and unregister take from the owner.
 */
package com.norratro.ticket.rpkdata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norratro.utils.android.LogUtil;

/**
 * 更新チェック終了(Broadcast)の検知
 */
final class RpkUpdateReceiver extends BroadcastReceiver {
    /**
     * Supplies the context, handler, intent, loading screen and receiver instance that this class
     * registers and unregisters.
     */
    final TicketLoader owner;
    RpkUpdateReceiver(final TicketLoader owner) {
        super();
        this.owner = owner;
    }

    public final void register() {
        try {
            IntentFilter filter = new IntentFilter("android.intent.action.ggee.ticketloader.update.1762");
            owner.context.registerReceiver(owner.updateReceiver, filter);
        } catch (Exception e) {
            LogUtil.error("ApplicationsIntentReceiver init e:" + e.toString());
        }
    }
    public final void unregister() {
        try {
            owner.context.unregisterReceiver(owner.updateReceiver);
        } catch (Exception e) {
            LogUtil.error("ApplicationsIntentReceiver destroy e:" + e.toString());
        }
    }
    /* (非 Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        LogUtil.debug("ApplicationsIntentReceiver:" + intent);
        // Only the presence of the extra is tested, not its boolean value.
        final boolean isRpkUpdated = intent.hasExtra("rpk_update");
        if (intent.getAction().equals("android.intent.action.ggee.ticketloader.update.1762")) {
            // Posted to the owner's handler so that the activity start and screen change run
            // there, not inside onReceive.
            owner.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (isRpkUpdated) {
                        // 更新有り
                        Intent i = new Intent();
                        i.setClass(context, UpdateRpkDataActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an existing UpdateRpkDataActivity in
                        // the task instead of stacking another copy.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.putExtras(owner.getIntent());
                        context.startActivity(i);
                    } else {
                        // 更新無し
                        owner.showLoadingScreen();
                    }

                    // Unregistering after the first handled broadcast makes each registration
                    // react to only one finished check.
                    owner.unregisterReceiver(owner.updateReceiver);
                } // run
            });
        } // if
    } // onReceive
}
