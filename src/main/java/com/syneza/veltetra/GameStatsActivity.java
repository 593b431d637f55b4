/*
 * Shows the player's win, loss and draw record against the computer, grouped into four game
 * variations with five difficulty levels each. onCreate builds the toolbar, list and ad hook and
 * then themes the background. onStart reads each mode's PlayStats from the application's
 * StatsDatabase and builds a header row per variation, plus one row for each mode that has stats.
 * It hands these rows to a CustomizeSelectorAdapter on a list that does not take clicks. A
 * variation with no recorded modes gets a single "no stats" row, and an SQLException goes to the
 * application's error handler.
 */
package com.syneza.veltetra;

import android.content.Intent;
import android.database.SQLException;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ads.ActivityHook;
import ads.NoOpActivityHook;
import analytics.PlayStats;
import analytics.StatsDatabase;
import dialogs.PlayerProfile;
import util.ToolbarHelper;
import com.syneza.veltetra.ui.CustomizeSelectorAdapter;

public class GameStatsActivity extends AppCompatActivity {

	/**
	 * Created in setupViews; onStart, onPause, onResume and onDestroy all dereference it, so
	 * setupViews must run in onCreate before any of them.
	 */
	private ActivityHook adController;
	private ListView statsListView;
	/**
	 * Set true only at the end of setupViews, once the toolbar, ad hook and list are in place.
	 */
	public boolean initialized = false;

	/**
	 * Called after setupViews, because backgroundLayout can only be found once the layout has been
	 * inflated.
	 */
	private void applyTheme() {
		View layout;
		layout = findViewById(R.id.backgroundLayout);
		VelteTraApplication.getInstance().getGameServices().getThemeSettings().applyTheme(this, null, layout, null, true);
	}

	private void setupViews() {
		// Runs before the findViewById calls below, which look up views in the layout passed here.
		ToolbarHelper.setupToolbar(R.layout.activity_game_stats, R.id.app_toolbar, this);
		ToolbarHelper.setTitle(R.string.stats, this);
		adController = new NoOpActivityHook().create(R.id.ads, this);
		statsListView = findViewById(R.id.statsListView);
		// Rows are display-only; the list offers no selection.
		statsListView.setClickable(false);
		initialized = true;
	}

	/**
	 * Appends a row only when the database holds stats for the mode key. The caller detects an
	 * empty variation by comparing the list size before and after its five calls.
	 */
	private void addStatRow(ArrayList<PlayerProfile> playerList,
							  StatsDatabase db,
							  String mode,
							  int resLabel) {

		PlayStats stats = db.getPlayStatsByName(mode);
		String playerName = getString(resLabel), playerDesc;

		// A null result adds no row, so the caller's saved size stays unchanged for this mode.
		if (stats == null) {
			return;
		}

		// The resource string must take four placeholders, filled in order with wins, losses,
		// draws and total games.
		playerDesc = String.format(
				getString(R.string.stats_report_result),
				stats.getWins(),
				stats.getLosses(),
				stats.getDraws(),
				stats.getTotalGames()
		);

		// A best time of zero or less adds nothing. A positive one appends ". " and the
		// fastest-time sentence, built from the time text and its date.
		if (stats.getBestTimeMs() > 0) {
			playerDesc += ". " + String.format(
					getString(R.string.stats_report_fastest),
					stats.getBestTimeText(),
					stats.getBestTimeDate()
			);
		}

		playerList.add(new PlayerProfile(playerName, playerDesc));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While this screen is showing, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setupViews();
		applyTheme();
	}

	@Override
	protected void onDestroy() {
		adController.onDestroy(this);
		super.onDestroy();
		System.gc();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up/home starts CuatroEnLinea with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance in
		// the task is reused and the activities above it, this one included, are finished. Other
		// items return false and are left unhandled.
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(this, CuatroEnLinea.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onPause() {
		adController.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adController.onResume(this);
	}

	/**
	 * The list is rebuilt on every start, so stats recorded elsewhere appear when the user returns
	 * to this screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		adController.show();

		try {
			StatsDatabase db = VelteTraApplication.getInstance().getDatabase();
			ArrayList<PlayerProfile> playerList = new ArrayList<>();
			int count1, count2, count3, count4;

			// The header uses the one-argument PlayerProfile constructor. count1 records the size
			// after it, so if all five modes return null the size still equals count1 (1) and the
			// "no stats" row follows.
			playerList.add(new PlayerProfile(
					getString(R.string.stats_variation_normal)
			));
			count1 = playerList.size();
			addStatRow(playerList, db,"mode.ai.easier", R.string.custom_player_novice);
			addStatRow(playerList, db,"mode.ai.easy", R.string.custom_player_beginner);
			addStatRow(playerList, db,"mode.ai.normal", R.string.custom_player_occasional);
			addStatRow(playerList, db,"mode.ai.advanced", R.string.custom_player_advanced);
			addStatRow(playerList, db,"mode.ai.hard", R.string.custom_player_pro);

			if (playerList.size() == count1) {
				playerList.add(new PlayerProfile(
						getString(R.string.stats_no_stat),
						""
				));
			}

			// The same pattern as the first variation: header, saved size, five lookups, then a
			// "no stats" row if none were added.
			playerList.add(new PlayerProfile(
					getString(R.string.stats_variation_popout)
			));
			count2 = playerList.size();
			addStatRow(playerList, db,"mode.ai.popout.easier", R.string.custom_player_novice);
			addStatRow(playerList, db,"mode.ai.popout.easy", R.string.custom_player_beginner);
			addStatRow(playerList, db,"mode.ai.popout.normal", R.string.custom_player_occasional);
			addStatRow(playerList, db,"mode.ai.popout.advanced", R.string.custom_player_advanced);
			addStatRow(playerList, db,"mode.ai.popout.hard", R.string.custom_player_pro);

			if (playerList.size() == count2) {
				playerList.add(new PlayerProfile(
						getString(R.string.stats_no_stat),
						""
				));
			}

			playerList.add(new PlayerProfile(
					getString(R.string.stats_variation_avoid)
			));
			count3 = playerList.size();
			addStatRow(playerList, db,"mode.ai.avoid.easier", R.string.custom_player_novice);
			addStatRow(playerList, db,"mode.ai.avoid.easy", R.string.custom_player_beginner);
			addStatRow(playerList, db,"mode.ai.avoid.normal", R.string.custom_player_occasional);
			addStatRow(playerList, db,"mode.ai.avoid.advanced", R.string.custom_player_advanced);
			addStatRow(playerList, db,"mode.ai.avoid.hard", R.string.custom_player_pro);

			if (playerList.size() == count3) {
				playerList.add(new PlayerProfile(
						getString(R.string.stats_no_stat),
						""
				));
			}

			playerList.add(new PlayerProfile(
					getString(R.string.stats_variation_fill)
			));
			count4 = playerList.size();
			addStatRow(playerList, db,"mode.ai.fill.easier", R.string.custom_player_novice);
			addStatRow(playerList, db,"mode.ai.fill.easy", R.string.custom_player_beginner);
			addStatRow(playerList, db,"mode.ai.fill.normal", R.string.custom_player_occasional);
			addStatRow(playerList, db,"mode.ai.fill.advanced", R.string.custom_player_advanced);
			addStatRow(playerList, db,"mode.ai.fill.hard", R.string.custom_player_pro);

			if (playerList.size() == count4) {
				playerList.add(new PlayerProfile(
						getString(R.string.stats_no_stat),
						""
				));
			}

			// The adapter takes an array, so the list is copied into a PlayerProfile[] sized by
			// toArray.
			CustomizeSelectorAdapter adapter = new CustomizeSelectorAdapter(
					this,
					playerList.toArray(new PlayerProfile[0])
			);
			statsListView.setAdapter(adapter);

		} catch (SQLException ex) {
			// A database failure skips setting an adapter for this start and is reported to the
			// application.
			VelteTraApplication.getInstance().onDatabaseError(ex);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
