package auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;


import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * Process-wide cache over the sign-in SharedPreferences. One instance is shared by all callers of
 * getInstance.
 */
public class SignInAccountCache {

    // Static reference to the singleton instance, guarded by instanceLock.
    private static SignInAccountCache instance;
    private static final Lock instanceLock = new ReentrantLock();

    // Use a new lock to control access to our SharedPreferences.
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences prefs;

    /**
     * Retrieves the singleton instance of SignInAccountCache for the given application context,
     * constructing it if it doesn't already exist.
     */
    public static SignInAccountCache getInstance(Context appContext) {
        Preconditions.checkNotNull(appContext);

        // The lock makes the null check and the construction one step, so concurrent first calls
        // still create a single instance.
        instanceLock.lock();
        try {
            if (instance == null) {
                // The singleton keeps the application context, not the caller's context.
                instance = new SignInAccountCache(appContext.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Constructs a SignInAccountCache backed by the sign-in SharedPreferences.
     */
    SignInAccountCache(Context context) {
        this.prefs = context.getSharedPreferences(
                "com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * Builds the key for the instance token in the SharedPreferences instance.
     */
    private static final String buildKey(String componentName, String instanceToken) {
        // For example, buildKey("googleSignInAccount", "abc") gives "googleSignInAccount:abc".
        return componentName + ":" + instanceToken;
    }

    /**
     * Gets the GoogleSignInAccount that was previously saved, if there was one. If none existed,
     * returns null.
     */
    public GoogleSignInAccount getSavedSignInAccount()  {
        // The lookup has two steps. The default entry holds a key, and the account JSON is stored
        // under "googleSignInAccount:<key>". A missing or empty default key means no account.
        String accountKey = getStoredString("defaultGoogleSignInAccount");
        if (TextUtils.isEmpty(accountKey)) {
            return null;
        }

        String accountInfo = getStoredString(buildKey("googleSignInAccount", accountKey));
        if (accountInfo != null) {
            try {
                return GoogleSignInAccount.zab(accountInfo);
            } catch (JSONException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * A wrapper around SharedPreferences#getString with locking.
     */
    protected final String getStoredString(String key) {
        // Reads on one instance are serialized by this per-instance lock.
        lock.lock();
        try {
            return this.prefs.getString(key, null);
        } finally {
            lock.unlock();
        }
    }
}
