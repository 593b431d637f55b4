/*
 * Shows progress for each category and lets a tap on a category tile move the pager to that
 * category's page. Stats are refreshed on every resume. Category index i is bound to entry i of
 * the container and progress id tables, and the container gets i as its tag and this fragment as
 * its click listener. onClick reads the tag back and selects page i + 1. Each refresh also sets
 * the premium reminder's visibility and the header text colors.
 */
package app.riddles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import ads.PremiumManager;
import com.syneza.veltetra.AppController;
import com.syneza.veltetra.R;
import com.syneza.veltetra.ui.BoardTheme;
import riddle.RiddleManager;

public class RiddleSummaryFragment extends Fragment implements View.OnClickListener {

    /**
     * Parallel to progressIds: index i of both tables belongs to category i in repository order,
     * with ten entries each.
     */
    private static final int[] containerIds = new int[]{
            R.id.riddle_container_A, R.id.riddle_container_B, R.id.riddle_container_C,
            R.id.riddle_container_D, R.id.riddle_container_E, R.id.riddle_container_F,
            R.id.riddle_container_G, R.id.riddle_container_H, R.id.riddle_container_I,
            R.id.riddle_container_J};

    private static final int[] progressIds = new int[]{
            R.id.riddle_progress_A, R.id.riddle_progress_B, R.id.riddle_progress_C,
            R.id.riddle_progress_D, R.id.riddle_progress_E, R.id.riddle_progress_F,
            R.id.riddle_progress_G, R.id.riddle_progress_H, R.id.riddle_progress_I,
            R.id.riddle_progress_J};

    /**
     * Headers tinted with the theme text color; any missing from the layout are skipped.
     */
    private static final int[] summaryHeaderIds = new int[]{
            R.id.riddles_summary_description, R.id.premium_header,
            R.id.assorted_header, R.id.classic_header
    };

    public RiddleSummaryFragment() {
        setHasOptionsMenu(true);
    }

    private void refreshStats() {

        View v = getView();

        List<RiddleManager.Category> categories = RiddleManager.getInstance(v.getContext()).getCategories();

        // Null checks skip ids absent from the layout, so such a category simply gets no tile.
        for (int i = 0; i < categories.size(); i++) {

            View container = v.findViewById(containerIds[i]);
            if (container != null) {
                // The stored index is what onClick turns into a pager page.
                container.setTag(i);
                container.setOnClickListener(this);
                container.setClickable(true);
                container.setBackgroundResource(R.drawable.riddles_stats_packs_bg);

                TextView packProgress = v.findViewById(progressIds[i]);
                if (packProgress != null) {

                    RiddleManager.Category cat = categories.get(i);

                    // Shows total then solved, e.g. "12/4" for total 12 and solved 4.
                    packProgress.setText(cat.getTotal() + "/" + cat.getSolved());
                }
            }
        }

        View reminder = v.findViewById(R.id.riddles_summary_premium_reminder);
        if (reminder != null) {
            // GONE rather than INVISIBLE, so the reminder takes no space for premium users.
            reminder.setVisibility(PremiumManager.getInstance().isPremium()? View.GONE : View.VISIBLE);
        }

        for(int h : summaryHeaderIds) {
            TextView header = v.findViewById(h);
            if (header != null) {
                BoardTheme theme = AppController.getInstance(getActivity()).getThemeSettings();
                header.setTextColor(theme.getRoleColor(BoardTheme.ColorRole.TEXT));
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on resume rather than in onCreateView shows solved counts and premium state
        // that changed while the user was away.
        refreshStats();
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }



    @Override
    public void onClick(View view) {
        // Only tiles tagged by refreshStats carry an Integer tag; any other view is ignored.
        if (view.getTag() == null)
            return;

        if (!(view.getTag() instanceof Integer))
            return;

        int categoryIndex = (int) view.getTag();

        // The pager is found in the host activity by id; if there is none, the tap does nothing.
        ViewPager pager = getActivity().findViewById(R.id.pager);

        if (pager != null) {
            //Page 0 is the "Summary". So add 1.
            pager.setCurrentItem(categoryIndex + 1, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        return inflater.inflate(R.layout.riddle_chooser_stats, parent, false);
    }
}
