/*
 * Shows the splash logo and, after a 3000 ms delay, starts LoginActivity.
 */
package com.valvoza.jetcontacts.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.valvoza.jetcontacts.R;
import com.squareup.picasso.Picasso;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        ImageView splashImageView = findViewById(R.id.logo_splash);

        Picasso.get()
                .load(R.drawable.splash_logo)
                .into(splashImageView);

        // The no-argument Handler is bound to the looper of the thread running onCreate, which is
        // the main thread, so the intent is started there after the delay.
        new Handler().postDelayed(() -> {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
        }, 3000);
    }
}
