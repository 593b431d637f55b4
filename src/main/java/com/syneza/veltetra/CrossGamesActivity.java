/*
 * Lists other games, each with a play-or-install action, plus a premium card. Each resume checks
 * again which packages are installed, so the labels change after the user comes back from
 * installing, and the card is hidden for premium users. A tap on an entry goes to AppLauncher,
 * which launches the package when it is installed and installs it otherwise.
 */
package com.syneza.veltetra;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ads.AppLauncher;
import ads.PremiumManager;
import util.ToolbarHelper;

public class CrossGamesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ToolbarHelper.setupToolbar(R.layout.activity_cross_games, R.id.app_toolbar, this);
        ToolbarHelper.setTitle(R.string.cross_more_games_title, this);
    }

    private void installLines() {
        AppLauncher.install(this, "com.syneza.lines");
    }

    private boolean launchLines() {
        return AppLauncher.launch(this, "com.syneza.lines");
    }

    private boolean isLinesInstalled() {
        return AppLauncher.isInstalled(this, "com.syneza.lines");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow starts the main activity with FLAG_ACTIVITY_CLEAR_TOP, so an existing
            // instance below this one is brought back to the top rather than a second copy being
            // stacked.
            case android.R.id.home:
                Intent upIntent = new Intent(this, CuatroEnLinea.class);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume rather than once in onCreate, so a purchase made on the
        // purchase screen hides the card on return; each looked-up view is null-checked before
        // use.
        if (PremiumManager.getInstance().isPremium()) {
            View premiumCard = findViewById(R.id.premiumCard);
            if (premiumCard != null) {
                premiumCard.setVisibility(View.GONE);
            }
        }
        TextView linesAction = (TextView) findViewById(R.id.linesAction);
        if (linesAction != null) {
            linesAction.setText(isLinesInstalled() ? R.string.cross_play : R.string.cross_install);
        }
        TextView xmasAction = (TextView) findViewById(R.id.xmasAction);
        if (xmasAction != null) {
            xmasAction.setText(AppLauncher.isInstalled(this, "com.syneza.christmas.lightup") ? R.string.cross_play : R.string.cross_install);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * The installed check alone picks between launching and installing; the boolean returned by
     * launchLines is not used.
     */
    public void onGoLines(View view) {
        if(isLinesInstalled())
        launchLines();
        else
            installLines();
    }

    public void onGoXmas(View view) {
        if (AppLauncher.isInstalled(this, "com.syneza.christmas.lightup")) {
            AppLauncher.launch(this, "com.syneza.christmas.lightup");
        } else {
            AppLauncher.install(this, "com.syneza.christmas.lightup");
        }
    }

    public void onGoPremium(View view) {
        PremiumManager.getInstance().openPurchaseScreen(this);
    }

}
