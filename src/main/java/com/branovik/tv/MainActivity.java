package com.branovik.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Start: hands the JSON queue of its launching Intent (string extra "queue") to the player, and
 * passes the player's result back to its own caller.
 */
public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        PlayerActivity.pending = getIntent().getStringExtra("queue");
        startActivityForResult(new Intent(this, PlayerActivity.class), 1);
    }

    @Override protected void onActivityResult(int request, int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
