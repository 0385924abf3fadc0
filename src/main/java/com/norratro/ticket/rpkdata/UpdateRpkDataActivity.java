/*
 * Screen shown when new game data is found; it only sets the update_rpk_data layout and reads
 * nothing from its intent.
 */
package com.norratro.ticket.rpkdata;

import android.app.Activity;
import android.os.Bundle;

import com.norratro.ticket.R;

/**
 * ゲームデータ(RPK)更新有りの画面
 */
public class UpdateRpkDataActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_rpk_data);
    }
}
