/*
 * Keeps MatchSession objects keyed by their token in a synchronized Hashtable.
 */
package net;

import app.client.MatchSession;

import java.util.Hashtable;

public class SessionCache {

    private java.util.Hashtable<String, MatchSession> cache = new Hashtable<>();

    public MatchSession get(String token) {
        return cache.get(token);
    }

    public void put(MatchSession session) {
        // Hashtable rejects nulls, so a null session or token throws NullPointerException.
        cache.put(session.getToken(), session);
    }

    public void remove(String token) {
        cache.remove(token);
    }
}
