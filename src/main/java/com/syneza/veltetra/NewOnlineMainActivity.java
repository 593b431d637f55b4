/*
 * Acts as the online menu: each button handler opens another screen, and quick match and the fast
 * 7x7 mode both go to matchmaking with different "gameMode" extras. The ads hook is a no-op
 * implementation created with the layout, and it receives the pause, resume and destroy calls. On
 * resume, premium users no longer see the purchase button or its text. The home action returns to
 * CuatroEnLinea.
 */
package com.syneza.veltetra;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ads.ActivityHook;
import ads.NoOpActivityHook;
import ads.PremiumManager;
import util.ToolbarHelper;

public class NewOnlineMainActivity extends Activity {

    private AppController settings;


    private ActivityHook adsHelper;
    /**
     * Public flag that is set to true once the ads hook exists.
     */
    public boolean adsReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.play_new_online);

        // Default volume controls to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        this.settings = AppController.getInstance(this);

        setupLayout();



        ToolbarHelper.setupActionBar(this, true);
    }

    private void setupLayout() {
        setContentView(R.layout.new_online_main);

        adsHelper = new NoOpActivityHook().create(R.id.ads, this);
        adsReady = true;
    }


    @Override
    protected void onStart() {
        super.onStart();

        // The theme is applied again on every start, before the ads are shown.
        setupBackground();

        adsHelper.show();
    }

    @Override
    protected void onPause() {
        adsHelper.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        adsHelper.onResume(this);

        // Checked on every resume; the null checks let layouts that lack these views pass.
        if (PremiumManager.getInstance().isPremium()) {
            View view;
            view = findViewById(R.id.buttonPremium);
            if (view != null)
                view.setVisibility(View.GONE);
            view = findViewById(R.id.premiumText);
            if (view != null)
                view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop()  {
        super.onStop();
    }

    @Override
    protected void onDestroy()  {
        adsHelper.onDestroy(this);
        super.onDestroy();
        System.gc();
    }

    public void onQuickmatch(View v) {
        // An empty mode is the standard game, while "fast7x7" is the mode that the game screen
        // plays on a 7 by 7 board.
        startMatchmaking("");
    }

    public void onUltra(View v) {
        startMatchmaking("fast7x7");
    }

    private void startMatchmaking(String mode) {
        Intent intent = new Intent(this, NewOnlineMatchmakingActivity.class);
        intent.putExtra("gameMode", mode);
        startActivity(intent);
    }

    public void onFavorites(View v) {
        startActivity(new Intent(this, NewOnlineFavoritesActivity.class));
    }

    public void onRanking(View v) {
        startActivity(new Intent(this, RankingActivity.class));
    }

    public void onPreferences(View view) {
        startActivity(new Intent(this, GamePreferenceActivity.class));
    }
    public void onPremium(View view) {
        PremiumManager.getInstance().openPurchaseScreen(this);
    }

    private void setupBackground() {
        View background = findViewById(R.id.backgroundLayout);
        TextView[] textViews = new TextView[] {
                (TextView) findViewById(R.id.quickmatchText),
                (TextView) findViewById(R.id.ultraText),
                (TextView) findViewById(R.id.favoritesText),
                (TextView) findViewById(R.id.rankingText),
                (TextView) findViewById(R.id.preferencesText),
                (TextView) findViewById(R.id.premiumText)
        };
        // Passes no board and true, unlike the game screen, which passes its board and false.
        AppController.getInstance(this).getThemeSettings().applyTheme(this, null, background, textViews, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Vuelve al componente CuatroEnLinea mediante un Intent
            intent = new Intent(this, CuatroEnLinea.class);
            // CLEAR_TOP finishes the activities above an existing CuatroEnLinea instead of
            // stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            return true;

        }

        // Other items are reported as not handled.
        return false;
    }


}
