package no.cylevia.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Splash shown over the intro. Tapping the image closes it; Share offers the share text by SMS.
 */
public class Splash extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        findViewById(R.id.SplashImage).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ShareButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                PaymentUtil.prepareSMS(Splash.this, getString(R.string.share_text));
            }
        });
    }
}
