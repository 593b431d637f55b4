package com.syneza.veltetra;

import android.app.Application;
import android.database.SQLException;

import analytics.StatsDatabase;
import app.client.Client;
import app.client.OnlineClient;
import diagnostics.Diagnostics;
import net.SharedPrefsStorage;
import net.SocketConnection;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ads.PremiumManager;

/**
 * Android Application singleton that lazily creates the shared services.
 */
public class VelteTraApplication extends Application {
	/**
	 * Set in onCreate. getInstance returns null before then.
	 */
	private static VelteTraApplication instance = null;
	private AppController gameServices = null;
	private Client backend = null;
	private StatsDatabase database = null;
	/**
	 * Two worker threads shared through getExecutor.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(2);	
	
	public static VelteTraApplication getInstance(){
		return instance;
	}
	
	/**
	 * Created on first use, but open() is called on every call, including when the database
	 * already exists. Synchronized: the stats updater's worker thread and a screen may both ask
	 * first, and one could get the other's database before it is opened.
	 */
	public synchronized StatsDatabase getDatabase(){
		if (database == null){
			database = new StatsDatabase(this);
		}
		
		database.open();
		
		return database;
	}
	
	public AppController getGameServices() {
		if (gameServices == null) {
			gameServices = AppController.getInstance(getApplicationContext());
		}
		return gameServices;
	}
	
	public ExecutorService getExecutor(){
		return executor;
	}
	
	/**
	 * Built once on the first call and reused afterwards.
	 */
	public Client getBackend() {
		if (backend == null) {
			backend = OnlineClient.getInstance(
					"YOUR_APP_ID", 
					"YOUR_APP_SECRET", 
					new SharedPrefsStorage("com.syneza.veltetra", getApplicationContext()),
					SocketConnection.fromSetting("hs.veltetra.example", 33579) 
			);
		}
		return backend;
	}

	public void onDatabaseError(SQLException e){
		
	}
	
	@Override
	public void onCreate() {
		// Loads AsyncTask early so its static state is set up on the main thread
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// ignored
		}
		super.onCreate();
		// Assigned only after super.onCreate, so callers reaching getInstance earlier get null.
		instance = this;		
		Diagnostics.setEnabled(false);
		// Premium state is set up here, before any screen checks isPremium.
		PremiumManager.getInstance().setup(this, false);
	}
}
