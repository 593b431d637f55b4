/*
 * Keeps an in-memory premium flag, backed by a hash stored in preferences and tied to a random
 * per-install id. loadDeviceId reads that id or creates and saves a new one. Only when the id
 * already existed does it call verifyPurchase, which sets the flag if the recomputed hash equals
 * the stored one. savePurchaseResult stores a win-phrase or lose-phrase hash, and the UI helpers
 * read the flag. So setup or savePurchaseResult must run first, or isPremium stays false. It also
 * keeps a count of the days on which the app was loaded.
 */
package ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.syneza.veltetra.PremiumPurchaseActivity;
import com.syneza.veltetra.R;

import prefs.store.PreferenceStore;
import prefs.store.SharedPreferencesStore;

import util.ByteDecoder;
import util.HashUtil;

import java.io.IOException;
import java.util.UUID;

public class PremiumManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PremiumManager instance;
    private PreferenceStore prefs = new SharedPreferencesStore();
    /**
     * Starts false and is set only by verifyPurchase on a match or by savePurchaseResult.
     */
    private boolean premiumUnlocked = false;
    /**
     * Random UUID saved under "gmid" on first use.
     */
    private String playerName;

    private PremiumManager() {
    }

    private void verifyPurchase(Context context) {
        try {
            // This phrase must match exactly the one savePurchaseResult hashes for a win, or a
            // stored purchase will not be recognized.
            String inp_id = getAndroidIdKey() + playerName + " wins, congratulations!";
            String key = HashUtil.hash(inp_id);
            String test = prefs.getString(context, new String(ByteDecoder.decode("Z21waw==")), "");
            // On a mismatch the flag is left as it was, not cleared, and an IOException is
            // swallowed the same way.
            if (key.equals(test))
                premiumUnlocked = true;
        } catch (IOException ignored) {
        }
    }

    private int currentDay() {
        // Whole days since the Unix epoch in UTC. For example, 172800000 ms divides by 86400000 to
        // give day 2.
        return (int) (System.currentTimeMillis() / (24L * 60 * 60 * 1000));
    }

    public static PremiumManager getInstance() {
        if (instance == null)
            instance = new PremiumManager();
        return instance;
    }

    private String getAndroidIdKey() {
        return "android_id";
    }

    private void loadDeviceId(Context context) {
        playerName = prefs.getString(context, "gmid", "");
        // A newly generated id is saved and verification is skipped; an existing id is checked
        // against the stored hash.
        if (playerName.equals("")) {
            playerName = UUID.randomUUID().toString();
            prefs.putString(context, "gmid", playerName);
        } else
            verifyPurchase(context);
    }

    /**
     * Counts distinct load days. First call: count 0, so it becomes 1 and today is stored. Later
     * the same day, today equals lastLoaded and count is 1, so it returns 1. On the next day today
     * is greater, so it returns 2. If the clock moves back, there is no increment.
     */
    public int incrementDailyCount(Context context) {
        int today = currentDay();
        int count = prefs.getInt(context, "gmredc", 0);
        int lastLoaded = prefs.getInt(context, "gmrled", today);
        if (today > lastLoaded || count == 0) {
            count++;
            prefs.putInt(context, "gmrled", today);
            prefs.putInt(context, "gmredc", count);
        }
        return count;
    }

    public boolean isPremium() {
        return premiumUnlocked;
    }

    public void openPurchaseScreen(Activity activity) {
        Intent i = new Intent(activity.getBaseContext(),
                PremiumPurchaseActivity.class);
        activity.startActivity(i);
    }

    public void setup(Context context, boolean skipAds) {
        loadDeviceId(context);
    }

    public void updatePremiumMenuItem(Menu mainMenu) {
        MenuItem item = mainMenu.findItem(R.id.premium);
        if (item == null)
            return;
        // Shows the premium menu entry only when not premium. A menu without that item is left
        // alone.
        item.setVisible(!isPremium());
    }

    public void hideIfPremium(Context context, View v) {
        if (premiumUnlocked && v != null) {
            v.setVisibility(View.GONE);
        }
    }

    public boolean savePurchaseResult(Context context, boolean premiumUnlocked) {
        // Loading the id first ensures playerName is set before it is hashed below.
        loadDeviceId(context);

        try {
            // The in-memory flag is set before hashing, so it keeps the given value even when an
            // IOException makes the method return false.
            this.premiumUnlocked = premiumUnlocked;
            if (premiumUnlocked) {
                String inp_id = getAndroidIdKey() + playerName + " wins, congratulations!";
                String key = HashUtil.hash(inp_id);
                prefs.putString(context, new String(ByteDecoder.decode("Z21waw==")), key);
            } else {
                // The lose phrase hashes differently and overwrites any stored win hash, so the
                // next verifyPurchase will not match.
                String inp_id = getAndroidIdKey() + playerName + " loses, what a pity!";
                String key = HashUtil.hash(inp_id);
                prefs.putString(context, new String(ByteDecoder.decode("Z21waw==")), key);
            }
            return true;
        } catch (IOException ignored) { }
        return false;
    }

    /**
     * Display a dialog informing this is premium
     */
    public void showPremiumDialog(final Activity activity) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_this_is_premium);

        dialog.setTitle(R.string.dialog_premium_title);

        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButton);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before the purchase activity is started.
                PremiumManager.this.openPurchaseScreen(activity);
            }
        });

        dialog.show();

    }
}
