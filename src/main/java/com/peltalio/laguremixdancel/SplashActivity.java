package com.peltalio.laguremixdancel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {

    Handler handler = new Handler();
    Runnable openMainRunnable = new Runnable() {
        @Override
        public void run() {
            // stop timer
            SplashActivity.this.handler.removeCallbacks(this);
            openMain();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // launch timer
        handler.postDelayed(openMainRunnable, 1000);
    }

    @Override
    public void onBackPressed() {
        // do not do anything when back button pressed
    }

    private void openMain(){
        startActivity(new Intent(this, MainActivity.class).setAction(Intent.ACTION_GET_CONTENT));
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openMainRunnable);
        super.onDestroy();
    }
}
