/*
 * Feeds the riddle chooser pager. Page 0 is the summary, and page p shows category p - 1 from the
 * repository. Count, titles and fragments all read the repository's category list each time they
 * are asked for, so pages follow that list.
 */
package app.riddles;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syneza.veltetra.R;

import riddle.RiddleManager;

public class RiddlePagerAdapter extends FragmentStatePagerAdapter {

    private RiddleManager riddleRepository;
    private String summaryTitle;

    public RiddlePagerAdapter(FragmentManager fm, Context context, RiddleManager riddleRepository) {
        super(fm);
        this.riddleRepository = riddleRepository;
        this.summaryTitle = context.getString(R.string.riddles_summary_title);
    }

    @Override
    public int getCount() {
        // One extra page for the summary; three categories give four pages.
        return riddleRepository.getCategories().size() + 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // Causes adapter to reload all Fragments when
        // notifyDataSetChanged is called.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        if (position == 0) {
            return summaryTitle;
        }

        // Shifts past the summary page: position 2 maps to category index 1.
        int categoryIndex = position - 1;

        RiddleManager.Category category = riddleRepository.getCategories().get(categoryIndex);
        // Category title followed by total and solved counts. For example, total 20 and solved 5
        // give "<title> (20/5)".
        return String.format("%s (%d/%d)", category.getTitle(), category.getTotal(), category.getSolved());
    }

    @Override
    public Fragment getItem(int position) {

        if (position == 0) {
            return new RiddleSummaryFragment();
        }

        int categoryIndex = position - 1;
        // Builds a new fragment on each call and passes the category name and description as
        // arguments. RiddleCategoryFragment reads them in onCreate.
        Fragment fragment = new RiddleCategoryFragment();
        Bundle args = new Bundle();

        args.putString("category", riddleRepository.getCategories().get(categoryIndex).getName());
        args.putString("description", riddleRepository.getCategories().get(categoryIndex).getDescription());
        fragment.setArguments(args);

        return fragment;
    }
}
