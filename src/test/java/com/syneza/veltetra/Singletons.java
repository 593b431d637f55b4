package com.syneza.veltetra;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from one test to the next, but gives each test a new
 * Application: dropping the app's singletons makes a test start like a new process.
 */
public final class Singletons {
    private Singletons() {}

    public static void clear() {
        clear(AppController.class);
        clear(ads.PremiumManager.class);
        clear(riddle.RiddleManager.class);
        clear(app.client.OnlineClient.class);
    }

    private static void clear(Class<?> type) {
        try {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
