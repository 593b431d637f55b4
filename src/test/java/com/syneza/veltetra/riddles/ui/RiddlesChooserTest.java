/*
 * Checks that tapping a locked riddle in the chooser opens a dialog with a button and starts no
 * activity. The test walks the categories from RiddleManager in order until it finds a locked
 * riddle. It then turns the ViewPager to that category's page and binds a row of that page's grid
 * by hand. The grid is found through the fragment manager by matching each
 * RiddleCategoryFragment's private category field, and the row is then clicked.
 */
package com.syneza.veltetra.riddles.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.syneza.veltetra.R;
import com.syneza.veltetra.Singletons;

import app.riddles.RiddleCategoryFragment;
import riddle.Riddle;
import riddle.RiddleManager;

@RunWith(RobolectricTestRunner.class)
public class RiddlesChooserTest {
    @Before
    public void newProcess() {
        // Shared instances are dropped so that RiddleManager and the rest start fresh, as in a new
        // process, and state from another test doesn't carry over.
        Singletons.clear();
    }

    @Test
    public void aLockedRiddleOffersPremiumInsteadOfAGame() throws Exception {
        RiddlesChooser chooser = Robolectric.setupActivity(RiddlesChooser.class);
        List<RiddleManager.Category> categories = RiddleManager.getInstance(chooser).getCategories();
        ViewPager pager = chooser.findViewById(R.id.pager);
        // The pager holds one page more than there are categories; category index page is shown at
        // pager item page + 1 below, so item 0 is a page of its own.
        assertEquals(categories.size() + 1, pager.getAdapter().getCount());

        for (int page = 0; page < categories.size(); page++) {
            List<Riddle> riddles = RiddleManager.getInstance(chooser).getByCategory(categories.get(page).getName());
            for (int position = 0; position < riddles.size(); position++) {
                if (!riddles.get(position).isLocked())
                    continue;
                pager.setCurrentItem(page + 1);
                // Idling lets the pager create the fragment for the new page and its view before
                // grid() looks it up; without a view that fragment is skipped.
                shadowOf(Looper.getMainLooper()).idle();
                RecyclerView grid = grid(chooser, categories.get(page).getName());
                // The holder is created and bound straight from the adapter, so the row for this
                // position exists even if the grid never laid it out.
                RecyclerView.ViewHolder row = grid.getAdapter().createViewHolder(grid, grid.getAdapter().getItemViewType(position));
                grid.getAdapter().bindViewHolder(row, position);
                assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.riddleLock).getVisibility());
                row.itemView.performClick();
                assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton));
                // Nothing was started, so the click on a locked riddle led only to the dialog.
                assertNull(shadowOf(chooser).getNextStartedActivity());
                return;
            }
        }
        // Reached only when no category holds a locked riddle.
        throw new AssertionError("no locked riddle");
    }

    private static RecyclerView grid(RiddlesChooser chooser, String category) throws Exception {
        // The category name is read by reflection from the fragment's private field, since the
        // fragment is matched on it.
        Field name = RiddleCategoryFragment.class.getDeclaredField("category");
        name.setAccessible(true);
        for (Fragment fragment : chooser.getSupportFragmentManager().getFragments())
            if (fragment instanceof RiddleCategoryFragment && category.equals(name.get(fragment)) && fragment.getView() != null)
                return fragment.getView().findViewById(R.id.riddle_recycler_view);
        throw new AssertionError("no page for " + category);
    }
}
