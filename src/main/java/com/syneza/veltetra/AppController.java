/*
 * Acts as a process-wide singleton that holds the board theme, a sound pool, a reused toast and
 * flags read from the default shared preferences, and offers helpers for dialogs, favorites,
 * sounds, network checks and game statistics. The first call to getOrCreate builds the instance
 * with the context it is given and, unless lazy loading is asked for, loads the sounds; later
 * calls return that same instance whatever context they pass. The flags keep their field defaults
 * until loadPreferences copies them from the preferences, which also pushes dark mode, mirroring,
 * skin and options into the theme. Favorite players go through the application database, and each
 * SQLException is handed to onDatabaseError and turned into false, zero, null or an empty result
 * instead of being thrown. The static showConnectionError maps a login result to a notice dialog
 * whose buttons reconnect, open the store or finish the activity.
 */
package com.syneza.veltetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.webkit.WebView;
import android.widget.Toast;

import analytics.FavoritePlayer;
import analytics.PlayStats;
import analytics.StatsUpdater;

import app.client.Client;

import ads.PremiumManager;

import com.syneza.veltetra.ui.BoardTheme;

import dialogs.NoticeDialog;

import dialog.DialogFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Controlador de la aplicación con métodos varios.
 */
public class AppController {

    /**
     * Set once by getOrCreate and never cleared, so it lives as long as the process does.
     */
    private static AppController instance;
    /**
     * Context from the first getOrCreate call, used for preferences, sounds, network checks and
     * the toast in saveSkin; contexts passed in later calls to getInstance are ignored.
     */
    private Context appContext;
    private final BoardTheme themeSettings;
    /**
     * Null until loadSounds runs, which never happens for an instance created lazily; playSound
     * checks for this.
     */
    private SoundPool soundPool;
    /**
     * Maps the sound keys 1 to 7 to the sample IDs returned by SoundPool.load.
     */
    private SparseIntArray soundIds;
    /**
     * Starts true so animations run before loadPreferences; the other flags start false, so sound
     * stays off until preferences are loaded.
     */
    private boolean animationEnabled = true;
    private boolean onlineAliasHidden;
    private boolean soundEnabled;
    private boolean crossPromoHidden;
    private boolean bounceEnabled;
    private boolean depthEnabled;
    private boolean maximizeEnabled;
    /**
     * One toast shared by every showToast call, so a new message replaces the text of the current
     * toast instead of queuing another.
     */
    private Toast toast;

    /**
     * Private so that getOrCreate is the only way to build the controller; the theme starts on
     * skin 60, the same default loadPreferences falls back to.
     */
    private AppController(Context context) {
        appContext = context;
        themeSettings = new BoardTheme(60);
    }

    /**
     * Muestra el diálogo correspondiente al error de conexión.
     *
     * @param result  Resultado del intento de login.
     * @param errorMessage Mensaje de error recibido.
     * @param client       Cliente de conexión con el servidor.
     * @param noticeDialog Diálogo en el que se muestra el error.
     */
    public static void showConnectionError(final Activity activity, Client.LoginResult result, final String errorMessage,
                                           final Client client, final NoticeDialog noticeDialog) {
        // Extra text is added only for a non-empty message, wrapped in newlines so it stands apart
        // from the localized description that follows it.
        String errorDetails = "";
        if (errorMessage != null && !errorMessage.equals(""))
            errorDetails = "\n" + errorMessage + "\n";
        // Any result not listed in these cases shows no dialog at all.
        switch (result) {
            case RETRY_LIMIT_REACHED:
            case DISCONNECTED:
                noticeDialog.show(activity.getString(R.string.online_connection_error_title),
                        errorDetails + activity.getString(R.string.online_connection_error_desc),
                        activity.getString(R.string.online_connection_error_retry),
                        activity.getString(R.string.online_connection_error_quit),
                        new Runnable() {
                            @Override
                            public void run() {
                                // Retry connects the client again; the dialog does not
                                // reconnect by itself.
                                client.connect();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        });
                break;
            case UPDATE_NEEDED:
                // For an update, a non-empty server message replaces the default text rather than
                // being put in front of it.
                noticeDialog.show(activity.getString(R.string.online_update_needed_title),
                        (errorMessage == null || errorMessage.equals(""))
                                ? activity.getString(R.string.online_update_needed)
                                : errorMessage,
                        activity.getString(R.string.online_update_needed_update_button),
                        activity.getString(R.string.online_update_needed_close_button),
                        new Runnable() {
                            @Override
                            public void run() {
                                Intent playStore = new Intent(Intent.ACTION_VIEW);
                                // The market scheme only resolves when an installed app handles
                                // it, which is why the launch below catches
                                // ActivityNotFoundException.
                                playStore.setData(Uri.parse("market://details?id=com.syneza.veltetra"));
                                try {
                                    activity.startActivity(playStore);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(activity, activity.getString(R.string.online_update_play_store_not_found),
                                            Toast.LENGTH_LONG).show();
                                } finally {
                                    // In finally, so the activity closes both after the store
                                    // opens and after the not-found toast.
                                    activity.finish();
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        });
                break;
            case CONNECTED_ELSEWHERE:
                // The body is only the server message; with an empty message the dialog shows the
                // title and buttons alone.
                noticeDialog.show(activity.getString(R.string.online_connection_logged_elsewhere_title),
                        errorDetails,
                        activity.getString(R.string.online_connection_logged_elsewhere_retry),
                        activity.getString(R.string.online_connection_error_quit),
                        new Runnable() {
                            @Override
                            public void run() {
                                client.connect();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        });
                break;
            case REGISTRATION_FAILED:
            // Both login failures share one title and retry by reconnecting the client, like a
            // lost connection.
            case FORBIDDEN:
                noticeDialog.show(activity.getString(R.string.online_login_error_title),
                        errorDetails,
                        activity.getString(R.string.online_connection_error_retry),
                        activity.getString(R.string.online_connection_error_quit),
                        new Runnable() {
                            @Override
                            public void run() {
                                client.connect();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        });
                break;
        }
    }

    /**
     * Crea SoundPool.
     *
     * @return SoundPool
     */
    private SoundPool getSoundPool() {
        // Returns a new pool on every call; loadSounds calls it once per instance.
        return createSoundPool();
    }

    /**
     * Crea SoundPool.
     *
     * @return SoundPool
     */
    private SoundPool createSoundPool() {
        // Game usage with sonification content marks these as short interface effects for the
        // audio system.
        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // At most six sounds can play at the same time.
        return new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(6)
                .build();
    }

    /**
     * Obtiene la única instancia de la clase.
     *
     * @param context Contexto de la aplicación.
     * @return La instancia única de la clase.
     */
    public static AppController getInstance(Context context) {
        // Not lazy, so when this call is the one that creates the instance, the sounds are loaded
        // at once.
        return getOrCreate(context, false);
    }

    /**
     * Obtiene la única instancia de la clase o la crea si no existe.
     *
     * @param context    Contexto de la aplicación.
     * @param isLazyLoad Si es true no se cargan los sonidos al crear la instancia.
     * @return La instancia única de la clase.
     */
    public static AppController getOrCreate(Context context, boolean isLazyLoad) {
        // Unsynchronized check and create, so this relies on being called from a single thread.
        if (instance == null) {
            instance = new AppController(context);
            // A lazily created instance keeps soundPool null for its whole life, since nothing
            // else here calls loadSounds; playSound then does nothing.
            if (!isLazyLoad)
                instance.loadSounds();
        }
        return instance;
    }

    /**
     * Carga sonidos
     */
    private void loadSounds() {
        // SoundPool loads samples asynchronously, so a play call right after this may find a
        // sample not ready yet.
        soundPool = getSoundPool();
        soundIds = new SparseIntArray();
        // Keys are fixed: 1 notification, 2 click, 3 win, 4 lose, 5 success, 6 fail, 7 pop;
        // playSound takes these numbers.
        soundIds.put(1, soundPool.load(appContext, R.raw.soft_notification, 1));
        soundIds.put(2, soundPool.load(appContext, R.raw.click, 1));
        soundIds.put(3, soundPool.load(appContext, R.raw.win, 1));
        soundIds.put(4, soundPool.load(appContext, R.raw.lose, 1));
        soundIds.put(5, soundPool.load(appContext, R.raw.success, 1));
        soundIds.put(6, soundPool.load(appContext, R.raw.fail, 1));
        soundIds.put(7, soundPool.load(appContext, R.raw.pop, 1));
    }

    /**
     * Reads a raw resource line by line with the platform default charset and ends every line with
     * a newline, the last one included; on an IOException it prints the trace and returns what was
     * read so far, possibly an empty string.
     */
    private String readRawResource(Context context, int resource) {
        StringBuffer sb = new StringBuffer();
        try {
            InputStream inputStream = context.getResources().openRawResource(resource);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;

            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Diálogo con información de la aplicación.
     *
     * @param context Contexto de la actividad que lo muestra.
     */
    public void showAboutDialog(final Context context) {
        Dialog aboutDialog;
        WebView htmlView = new WebView(context);

        // Colour 0 is fully transparent, so the dialog background shows through the HTML.
        htmlView.setBackgroundColor(0);
        // With no base URL the page has no origin to resolve relative links against.
        htmlView.loadDataWithBaseURL(null, readRawResource(context, R.raw.about), "text/html", "UTF-8", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.about))
                .setView(htmlView)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.gm_changelog_ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton(context.getString(R.string.gm_changelog_full_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The about dialog is closed before the full changelog is built and shown,
                        // so only one of them is on screen.
                        dialog.cancel();
                        new DialogFactory(context).createFullChangelogDialog().show();
                    }
                });

        aboutDialog = builder.create();
        // Together with setCancelable(true), both the back key and a tap outside dismiss the
        // dialog.
        aboutDialog.setCanceledOnTouchOutside(true);
        aboutDialog.show();
    }

    /**
     * Aplica el siguiente skin y lo guarda en las preferencias de usuario
     *
     * @return ID del skin aplicado
     */
    public int saveSkin() {
        // The theme advances first, so the saved ID, the toast and the return value all describe
        // the new skin.
        themeSettings.nextSkin();
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        // Stored as a string because loadPreferences reads it with getString and parses it back to
        // an int.
        editor.putString("skin", "" + BoardTheme.getSkinId());
        // apply writes to disk in the background while the in-memory value is available at once to
        // later reads.
        editor.apply();
        showToast(appContext, appContext.getString(BoardTheme.getSkinNameResId()));
        return BoardTheme.getSkinId();
    }

    /**
     * Inserta entrada en favoritos.
     *
     * @param key      Nombre
     * @param nickname Apodo.
     * @return true si no hay error.
     */
    public boolean insertEntry(String key, String nickname) {
        // Hard cap of 50 favorites, the same number remainingSlots uses; when full, the entry is
        // rejected without a database write. A failed count reads as 0, so a database error here
        // does not block the insert attempt.
        if (getEntryCount() >= 50)
            return false;
        // Keys are lower-cased and trimmed here and in deleteEntry and hasEntry, so " Player1 "
        // and "player1" name one favorite; the nickname is stored as given, and key must not be
        // null.
        key = key.toLowerCase().trim();
        try {
            VelteTraApplication.getInstance().getDatabase().saveFavorite(new FavoritePlayer(key, nickname));
            return true;
        } catch (SQLException e) {
            VelteTraApplication.getInstance().onDatabaseError(e);
            return false;
        }
    }

    /**
     * Obtiene número de favoritos.
     *
     * @return El tamaño.
     */
    public int getEntryCount() {
        try {
            return VelteTraApplication.getInstance().getDatabase().getFavoriteCount();
        } catch (SQLException e) {
            VelteTraApplication.getInstance().onDatabaseError(e);
            // A failed count is reported and read as zero.
            return 0;
        }
    }

    /**
     * Indica el número de espacios libres que quedan en la tabla de favoritos.
     *
     * @return Número de espacios libres.
     */
    public int remainingSlots() {
        // With 47 favorites this returns 3; when the count fails it returns 50, since
        // getEntryCount then gives 0.
        return 50 - getEntryCount();
    }

    /**
     * Obtiene nombres de favoritos.
     *
     * @return Set con los nombres.
     */
    public Set<String> getKeys() {
        final Set<String> keys = getNames();
        // Turns the null that getNames returns on a database error into an empty set.
        return keys == null ? new HashSet<String>() : keys;
    }

    /**
     * Obtiene el objeto con toda la información asociada a cada favorito.
     *
     * @return Objeto con la información.
     */
    public FavoritePlayer[] getAllEntries() {
        Map<String, FavoritePlayer> map;
        try {
            map = VelteTraApplication.getInstance().getDatabase().getAllFavorites();
        } catch (SQLException e) {
            VelteTraApplication.getInstance().onDatabaseError(e);
            map = null;
        }
        // Returns an empty array both on a database error and when there are no favorites;
        // otherwise the order is that of the map's values.
        return map == null || map.isEmpty() ? new FavoritePlayer[0] : map.values().toArray(new FavoritePlayer[0]);
    }

    /**
     * Obtiene nombres de favoritos.
     *
     * @return Set con los nombres.
     */
    public Set<String> getNames() {
        try {
            return VelteTraApplication.getInstance().getDatabase().getFavoriteNames();
        } catch (SQLException e) {
            VelteTraApplication.getInstance().onDatabaseError(e);
            // Null rather than an empty set marks the error; getKeys hides that difference from
            // its callers.
            return null;
        }
    }

    /**
     * True only means no SQLException was thrown; it does not report whether a favorite with that
     * key existed.
     */
    public boolean deleteEntry(String key) {
        key = key.toLowerCase().trim();
        try {
            VelteTraApplication.getInstance().getDatabase().deleteFavorite(key);
            return true;
        } catch (SQLException e) {
            VelteTraApplication.getInstance().onDatabaseError(e);
            return false;
        }
    }

    public BoardTheme getThemeSettings() {
        return themeSettings;
    }

    /**
     * Any exception during the lookup leaves the result false.
     */
    public boolean isNetworkAvailable() {
        boolean networkAvailable = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
            // A network that is still connecting counts as available.
            networkAvailable = networkInfo != null && networkInfo.isConnectedOrConnecting();
        } catch (Exception ignored) {
        }

        return networkAvailable;
    }

    public boolean isCrossPromoActive(){
        // True only when the stored hide_cross_promo flag is set and the user is premium; before
        // loadPreferences the flag is false, so this returns false.
        return crossPromoHidden && PremiumManager.getInstance().isPremium();
    }

    public boolean hasEntry(String key) {
        key = key.toLowerCase().trim();
        FavoritePlayer favoritePlayer;
        try {
            favoritePlayer = VelteTraApplication.getInstance().getDatabase().getFavoriteByName(key);
        } catch (SQLException e) {
            VelteTraApplication.getInstance().onDatabaseError(e);
            favoritePlayer = null;
        }
        // A favorite counts as present only when the lookup returns an object; a database error
        // reads as absent.
        return favoritePlayer != null;
    }

    /**
     * Must run before the flags and theme reflect the user's choices; until then the field
     * defaults apply, and a later change in preferences takes effect only on the next call.
     */
    public void loadPreferences() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        final boolean darkMode = prefs.getBoolean("black_background", false);
        final boolean mirrored = prefs.getBoolean("switch_colors", false);
        animationEnabled = prefs.getBoolean("animation_enabled", true);
        onlineAliasHidden = prefs.getBoolean("online_hide_alias", false);
        soundEnabled = prefs.getBoolean("sound_enabled", true);
        crossPromoHidden = prefs.getBoolean("hide_cross_promo", false);
        bounceEnabled = prefs.getBoolean("bounce_enabled", true);
        depthEnabled = prefs.getBoolean("depth_enabled", true);
        maximizeEnabled = prefs.getBoolean("maximize_enabled", true);

        // Falls back to 60 when no skin is saved or the saved string is not a number, for example
        // "abc" leaves skin at 60.
        int skin = 60;
        try {
            skin = Integer.parseInt(prefs.getString("skin", "60"));
        } catch (NumberFormatException ignored) {
        }

        getThemeSettings().setDarkMode(darkMode);
        getThemeSettings().setMirrorPlayers(mirrored);
        getThemeSettings().setSkinId(skin);
        getThemeSettings().setOptions(depthEnabled, bounceEnabled, maximizeEnabled);
    }

    public boolean isAnimationEnabled() {
        return animationEnabled;
    }

    public boolean isAliasShown() {
        // Inverts the stored hide flag, so the alias is shown by default.
        return !onlineAliasHidden;
    }

    public void showToast(Context context, String message) {
        // The toast is built once from the application context, so it keeps no activity alive;
        // later calls only change its text.
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Turns a finished game into a stats record made of a type, an optional mode label and an
     * outcome judged from humanPlayer's side.
     */
    public void reportGameResult(GameState.Player humanPlayer, boolean versusHuman, int level, String sessionId, long startTime,
                                 int gameModeId, final GameState.Player winner) {
        String mode = null;

        final int type;
        if (versusHuman) {
            // Games between two people are recorded as type 2 with a null mode; games against the AI
            // use type 0.
            type = 2;
        } else {
            type = 0;
            // Only modes 0 to 3 with levels 0, 1, 4, 5 and 6 have a stats label, for example mode
            // 2 with level 5 gives "mode.ai.fill.advanced". Any other AI game returns here and
            // records nothing.
            if (gameModeId == 0 && level == 0) mode = "mode.ai.easier";
            else if (gameModeId == 0 && level == 1) mode = "mode.ai.easy";
            else if (gameModeId == 0 && level == 4) mode = "mode.ai.normal";
            else if (gameModeId == 0 && level == 5) mode = "mode.ai.advanced";
            else if (gameModeId == 0 && level == 6) mode = "mode.ai.hard";
            else if (gameModeId == 1 && level == 0) mode = "mode.ai.avoid.easier";
            else if (gameModeId == 1 && level == 1) mode = "mode.ai.avoid.easy";
            else if (gameModeId == 1 && level == 4) mode = "mode.ai.avoid.normal";
            else if (gameModeId == 1 && level == 5) mode = "mode.ai.avoid.advanced";
            else if (gameModeId == 1 && level == 6) mode = "mode.ai.avoid.hard";
            else if (gameModeId == 2 && level == 0) mode = "mode.ai.fill.easier";
            else if (gameModeId == 2 && level == 1) mode = "mode.ai.fill.easy";
            else if (gameModeId == 2 && level == 4) mode = "mode.ai.fill.normal";
            else if (gameModeId == 2 && level == 5) mode = "mode.ai.fill.advanced";
            else if (gameModeId == 2 && level == 6) mode = "mode.ai.fill.hard";
            else if (gameModeId == 3 && level == 0) mode = "mode.ai.popout.easier";
            else if (gameModeId == 3 && level == 1) mode = "mode.ai.popout.easy";
            else if (gameModeId == 3 && level == 4) mode = "mode.ai.popout.normal";
            else if (gameModeId == 3 && level == 5) mode = "mode.ai.popout.advanced";
            else if (gameModeId == 3 && level == 6) mode = "mode.ai.popout.hard";
            else return;
        }

        PlayStats.Outcome result;
        // NONE as winner means a draw; any winner other than humanPlayer counts as a loss, in
        // games between two people as well.
        if (winner == GameState.Player.NONE) {
            result = PlayStats.Outcome.DRAW;
        } else if (winner == humanPlayer) {
            result = PlayStats.Outcome.WIN;
        } else {
            result = PlayStats.Outcome.LOSE;
        }

        // For example, an AI game in mode 0 at level 4 won by humanPlayer records type 0,
        // "mode.ai.normal" and WIN.
        StatsUpdater.recordGameResult(VelteTraApplication.getInstance(), type, sessionId, startTime, mode, "", result);
    }

    /**
     * Counts an event of the older online screens (1 match found, 3 win, 4 loss) in the
     * preferences.
     */
    public void registerEvent(Context context, int event) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is "event" plus the number, so event 3 is counted under "event3", starting from
        // 0 and adding one per call.
        prefs.edit().putInt("event" + event, prefs.getInt("event" + event, 0) + 1).apply();
    }

    public void playSound(int key) {
        // Plays only when sounds were loaded and the preference allows it, at full volume on both
        // channels, priority 1, no loop and normal rate; a key outside 1 to 7 makes SparseIntArray
        // return 0, which SoundPool does not play.
        if (soundEnabled && soundPool != null)
            soundPool.play(soundIds.get(key), 1, 1, 1, 0, 1f);
    }

    public int getIntPref(String sKey, int defValue) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Reads the same default preferences that loadPreferences uses; getInt throws
        // ClassCastException when the key holds a value that is not an int.
        return prefs.getInt(sKey, defValue);
    }

    public String getStringPref(String sKey, String defValue) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getString(sKey, defValue);
    }
}
