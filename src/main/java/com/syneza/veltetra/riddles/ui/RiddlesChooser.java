package com.syneza.veltetra.riddles.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.syneza.veltetra.R;

import app.riddles.RiddlePagerAdapter;
import riddle.RiddleManager;
import util.ToolbarHelper;

/**
 * The riddle chooser: the summary page, then one page per category, in a ViewPager. The up
 * button goes to the main menu (parentActivityName in the manifest).
 */
public class RiddlesChooser extends AppCompatActivity {
    private RiddleManager riddleManager;
    private RiddlePagerAdapter adapter;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ToolbarHelper.setupToolbar(R.layout.riddles_chooser, R.id.app_toolbar, this);
        ToolbarHelper.setTitle(R.string.riddles_chooser_title, this);
        riddleManager = RiddleManager.getInstance(this);
        adapter = new RiddlePagerAdapter(getSupportFragmentManager(), this, riddleManager);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The category counts are snapshots: rebuild them so riddles solved in a game started
        // from here show in the titles and on the summary.
        riddleManager.buildCategories(this);
        adapter.notifyDataSetChanged();
    }
}
