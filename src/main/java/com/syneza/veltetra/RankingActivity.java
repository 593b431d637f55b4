/*
 * Shows the player's own ranking and two ranking tables, one for the default skill and one for
 * "fast7x7". A player without a public id only sees the not-registered notice and no connection is
 * made. Otherwise onResume connects, the LOGGED state requests both rankings, and onRanking stores
 * each reply by its skill. Once both replies have arrived, the stats line and the tables are
 * filled, the ranking box is shown and the connection is closed; rankingLoaded then keeps a later
 * resume from fetching again.
 */
package com.syneza.veltetra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ads.ActivityHook;
import ads.NoOpActivityHook;

import app.client.Client;
import app.client.Client.ConnectionState;
import app.client.Client.LoginResult;
import app.client.ClientListener;
import app.client.GameRating;
import app.client.MatchSession;
import app.client.Rating;
import app.client.Statistics;
import app.client.UserProfile;

import dialogs.NoticeDialog;

import message.ChatMessage;

import util.ToolbarHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Ranking activity
 * 
 * 
 */
public class RankingActivity extends Activity implements ClientListener {
    
    private Client clienteConexion;
    
    private AppController preferences;
    
    private NoticeDialog noticeView;
    private ActivityHook adsHelper;
    
    private View progressBox;
    private View rankingBox;
    private View notRegisteredView;
    
    /**
     * Set by showRanking and cleared by showLoading; onResume and the LOGGED branch skip the fetch
     * while it is true.
     */
    private boolean rankingLoaded;
    /**
     * Raw summary map and row list from onRanking for the default skill; fillYourStats and
     * fillTable read keys "id", "i" and "v" from them.
     */
    private Map classicStats;
    private List classicRows;
    /**
     * Set when the matching reply arrives; both flags must be true before anything is drawn, in
     * either arrival order.
     */
    private boolean classicLoaded;
    private Map fast7x7Stats;
    private List fast7x7Rows;
    private boolean fast7x7Loaded;
    /**
     * Counts onRanking calls and is reset to 0 before each pair of requests.
     */
    private int responseCount = 0;;
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(R.string.ranking);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Ajustes
        preferences = AppController.getInstance(this);
        
        // Client singleton
        clienteConexion = VelteTraApplication.getInstance().getBackend();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.loadPreferences();
        
        setupViews();
        
        ToolbarHelper.setupActionBar(this, true);
        
        // hasPublicId picks the first view; without an id, onResume does not connect either.
        if (!clienteConexion.hasPublicId()) {
            showNotRegistered();
        } else {
            showLoading();
        }
    }
    
    private void setupViews() {
        
        setContentView(R.layout.online_ranking);

        noticeView = new NoticeDialog(((ViewStub) findViewById(R.id.stub_notice)).inflate());

        adsHelper = new NoOpActivityHook().create(R.id.ads, this);
        
        progressBox = findViewById(R.id.progressBox);
        rankingBox = findViewById(R.id.rankingBox);
        notRegisteredView = findViewById(R.id.notRegisteredNotice);
        
        // All three boxes start hidden, and onCreate then shows either the notice or the progress
        // box.
        progressBox.setVisibility(View.INVISIBLE);
        rankingBox.setVisibility(View.INVISIBLE);
        notRegisteredView.setVisibility(View.INVISIBLE);
    }
    
    private void showRanking() {
        rankingLoaded = true;
        rankingBox.setVisibility(View.VISIBLE);
        progressBox.setVisibility(View.INVISIBLE);
        notRegisteredView.setVisibility(View.INVISIBLE);
    }
    
    private void showLoading() {
        rankingLoaded = false;
        rankingBox.setVisibility(View.INVISIBLE);
        progressBox.setVisibility(View.VISIBLE);
        notRegisteredView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * rankingLoaded is left false here, yet onResume still makes no connection because the player
     * has no public id.
     */
    private void showNotRegistered() {
        rankingBox.setVisibility(View.INVISIBLE);
        progressBox.setVisibility(View.INVISIBLE);
        notRegisteredView.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        applyBackgroundTheme();
        
        adsHelper.show();

         clienteConexion.addListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        adsHelper.onResume(this);
        
        // Fetches only while no ranking is shown and the player has an id.
        if (!rankingLoaded && clienteConexion.hasPublicId()) {
             clienteConexion.connect();
        }
    }
            
    @Override
    protected void onPause() {
        adsHelper.onPause(this);
        
        // Close connection
        if (clienteConexion.isConnected())  {
             clienteConexion.disconnect();
        }
        
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
         // stop runs on every stop, after the disconnect made in onPause.
         clienteConexion.stop();
    }
    
    @Override
    protected void onDestroy() {
        
        adsHelper.onDestroy(this);
        
        super.onDestroy();
    }
       
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
        case android.R.id.home:
            Intent intent = new Intent(this, CuatroEnLinea.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            break;


        default:
            result = super.onOptionsItemSelected(item);
            break;

        }
        
        return result;
    }
    
    private void fillYourStats() {
        
        TextView yourStatsText = (TextView) findViewById(R.id.ranking_your_stats);
        TextView updateNoticeText = (TextView) findViewById(R.id.ranking_update_notice);
        
        // Read General ranking
        String uid = (String) classicStats.get("id");
        String rank = (String) classicStats.get("i");
        String skillPoints = (String) classicStats.get("v");
        String rankFast7x7 = (String) fast7x7Stats.get("i");
        String points7x7 = (String) fast7x7Stats.get("v");

        // All four values must be non-empty, or the not-available text replaces both lines. The
        // stats line gets the id, the fast7x7 rank and the default rank in that order; the notice
        // line gets the fast7x7 points and then the default points.
        if (!"".equals(rank) && !"".equals(skillPoints) && !"".equals(rankFast7x7) && !"".equals(points7x7)) {
            yourStatsText.setText(String.format(getString(R.string.ranking_your_stats), uid, rankFast7x7, rank));
            updateNoticeText.setText(String.format(getString(R.string.ranking_clarification), points7x7, skillPoints));
        } else {
            yourStatsText.setText(R.string.ranking_not_available);
            updateNoticeText.setText("");
        }
    }

    /**
     * Default-skill rows go to the classic table and fast7x7 rows to the second table.
     */
    private void fillTables(){
        // Read ranking
        fillTable(classicRows, R.id.ranking_classic_table);
        fillTable(fast7x7Rows, R.id.ranking_fast7x7_table);
    }
    
    private void fillTable(List rows, int tableId) {
        // Fill list table
        TableLayout table = (TableLayout) findViewById(tableId);
        TableRow row;
        TextView rankText;
        TextView playerText;
        TextView pointsText;
        
        // 3 dp converted to pixels and rounded: at density 2.0, 3 × 2.0 + 0.5 = 6.5, which
        // truncates to 6 pixels of padding on each side.
        int px = (int) (3 * getResources().getDisplayMetrics().density + 0.5f);
        
        // Rows alternate between a darker and a lighter translucent black, starting with the
        // darker one.
        boolean even = true;
        // Each entry is a map whose "i", "id" and "v" values become three white cells in that
        // order; rows are appended after whatever the table already holds.
        for (Object objRow : rows) {
            Map row1 = (Map) objRow;
            
            row = new TableRow(this);
            row.setPadding(px, px, px, px);
            
            // Alternate rows colors
            if (even) {
                row.setBackgroundColor(Color.parseColor("#88000000"));
            } else {
                row.setBackgroundColor(Color.parseColor("#55000000"));
            }
            even = !even;
            
            rankText = new TextView(this);
            playerText = new TextView(this);
            pointsText = new TextView(this);
            
            rankText.setText((CharSequence) row1.get("i"));
            playerText.setText((CharSequence) row1.get("id"));
            pointsText.setText((CharSequence) row1.get("v"));
            
            // Cambiar colores
            rankText.setTextColor(Color.WHITE);
            playerText.setTextColor(Color.WHITE);
            pointsText.setTextColor(Color.WHITE);
            
            row.addView(rankText);
            row.addView(playerText);
            row.addView(pointsText);
            
            table.addView(row);
        }

    }
    
    /**
     * Apply current theme background to matchmaking
     */
    private void applyBackgroundTheme() {

        View container = findViewById(R.id.backgroundLayout);

        // Every text view on the screen is passed to applyTheme with the root layout, so the theme
        // styles the labels and column headers in one call.
        TextView[] textViews = new TextView[] {
                (TextView) findViewById(R.id.progressInfoTextView),
                (TextView) findViewById(R.id.notRegisteredNotice),
                (TextView) findViewById(R.id.ranking_your_stats),
                (TextView) findViewById(R.id.ranking_update_notice),
                (TextView) findViewById(R.id.labelClassic),
                (TextView) findViewById(R.id.labelFast7x7),
                
                (TextView) findViewById(R.id.classicC1),
                (TextView) findViewById(R.id.classicC2),
                (TextView) findViewById(R.id.classicC3),
                (TextView) findViewById(R.id.fastC1),
                (TextView) findViewById(R.id.fastC2),
                (TextView) findViewById(R.id.fastC3)};

        AppController.getInstance(this).getThemeSettings().applyTheme(this, null, container, textViews, true);

    }
    
	//Avisos    
	@Override
	public void onStateChanged(ConnectionState estado) {
		switch (estado) {
		// Only LOGGED triggers anything; the other states are ignored.
		case LOGGED:
            // The counter is reset, then rankings are requested for skill "" and "fast7x7",
            // matching the two branches of onRoomInfo.
            if (!rankingLoaded) {
                responseCount = 0;
         clienteConexion.requestRanking("skill", "");
         clienteConexion.requestRanking("skill", "fast7x7");
            }
		    
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoginResult(LoginResult error, String message) {
		AppController.showConnectionError(this, error, message, clienteConexion, noticeView);
	}

	@Override
	public void onInvite(MatchSession sesion) {
		
	}

	@Override
	public void onFavoriteAdded(String text, boolean accepted, ChatMessage m) {
		
	}

	@Override
	public void onStatistics(Statistics stats) {
		
	}

	@Override
	public void onRanking(String client, String skill, Map<String, String> general, List<Map<String, String>> ranking) {
        // Replies for skills other than "" and "fast7x7" are counted but otherwise ignored.
        responseCount++;
        if("fast7x7".equals(skill)) {
            fast7x7Stats = general;
            fast7x7Rows = ranking;
            fast7x7Loaded = true;
        } else if("".equals(skill)) {
            classicStats = general;
            classicRows = ranking;
            classicLoaded = true;
        }
        
        // Whichever reply arrives second triggers drawing; the connection is then closed, because
        // this screen sends no further requests.
        if(classicLoaded && fast7x7Loaded) {
            fillYourStats();
            fillTables();
            showRanking();
            if (clienteConexion.isConnected()) {
                clienteConexion.disconnect();
            }
        }
	}
	    

	/**
	 * The remaining listener callbacks have no effect on this screen.
	 */
	@Override
	public void onRoomEvent(String command, ChatMessage msg) {
	}

	@Override
	public void onLeaderboard(UserProfile profile) {
	}

	@Override
	public void onRatings(List<Rating> ratings, int max, int total) {
	}

	@Override
	public void onRoomJoined(String user, boolean unsub) {
	}

	@Override
	public void onFavorites(Collection<String> who, String comment) {
	}

	@Override
	public void onFavoriteRemoved(String username, boolean replace) {
	}

	@Override
	public void onNextSession(MatchSession session) {
	}

	@Override
	public void onGameRatings(List<GameRating> ratings) {
	}
}
