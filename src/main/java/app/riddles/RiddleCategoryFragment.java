/*
 * Shows the riddles of one category as a grid, with the category description above it. onCreate
 * reads the category name and description from the argument bundle, so the fragment must be
 * created with both keys set, as the pager adapter does. Tapping a locked riddle without premium
 * opens the premium dialog. Otherwise the tap starts the game activity with the riddle's board
 * size, moves, side policy and id as extras. The premium reminder view is passed to hideIfPremium
 * on every resume.
 */
package app.riddles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syneza.veltetra.AppController;
import com.syneza.veltetra.InGameActivity;
import com.syneza.veltetra.R;
import com.syneza.veltetra.ui.BoardTheme;

import java.util.List;

import ads.PremiumManager;
import riddle.Riddle;
import riddle.RiddleManager;

public class RiddleCategoryFragment extends Fragment {

    private String category;

    private String description;

    public RiddleCategoryFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a premium change made while this page sits in the pager is
        // applied when the page comes back. getView() is set here because onCreateView always
        // returns a view.
        PremiumManager.getInstance().hideIfPremium(getActivity(), getView().findViewById(R.id.riddles_summary_premium_reminder));
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Arguments must be set before the fragment is created; with no bundle, the next line
        // throws a NullPointerException.
        Bundle args = getArguments();
        category = args.getString("category");
        description = args.getString("description");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        final Context context = parent.getContext();

        View v = inflater.inflate(R.layout.riddle_chooser_grid, parent, false);

        TextView tvCategoryDesc = v.findViewById(R.id.riddle_desc);
        tvCategoryDesc.setText(description);
        tvCategoryDesc.setTextColor(AppController.getInstance(getActivity()).getThemeSettings().getRoleColor(BoardTheme.ColorRole.TEXT));
        // Riddles are fetched once when the view is built, and the adapter keeps this list.
        List<Riddle> riddles = RiddleManager.getInstance(v.getContext()).getByCategory(category);

        float width = getResources().getDimension(R.dimen.riddles_chooser_item_width);
        // Truncating division of screen width by item width: a 1080 px screen with 300 px items
        // gives 3 columns. The max keeps one column when an item is wider than the screen.
        int colCount = (int) (context.getResources().getDisplayMetrics().widthPixels / width);
        colCount = Math.max(1, colCount);
        // The number of Columns
        GridLayoutManager mLayoutManager = new GridLayoutManager(context, colCount);

        RecyclerView recyclerView = v.findViewById(R.id.riddle_recycler_view);
        // A fixed size lets the RecyclerView skip re-measuring itself when its content changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        final RiddleAdapter.OnRiddleClickListener listener = new RiddleAdapter.OnRiddleClickListener() {
            @Override
            public void onRiddleSelected(Riddle riddle) {
                // Uses the same test as the adapter's lock icon, so a cell showing the lock opens
                // the premium dialog instead of a game.
                if (riddle.isLocked() && !PremiumManager.getInstance().isPremium())
                {
                    PremiumManager.getInstance().showPremiumDialog(getActivity());
                    return;
                }

                Intent intent = new Intent(context, InGameActivity.class);

                intent.putExtra("com.syneza.games.veltetra.GameType", 10);
                intent.putExtra("com.syneza.games.veltetra.Rows", riddle.getRows());
                intent.putExtra("com.syneza.games.veltetra.Cols", riddle.getColumns());
                intent.putExtra("com.syneza.games.veltetra.Moves", riddle.getMoves());

                // A side policy of 1 becomes extra value 0, and every other value becomes 1.
                intent.putExtra("com.syneza.games.veltetra.SidePolicy", riddle.getSidePolicy() == 1
                        ? 0 : 1);

                // The id is the key that InGameActivity looks the riddle up by.
                intent.putExtra("com.syneza.games.veltetra.RiddleName", riddle.getId());

                startActivity(intent);
            }
        };

        recyclerView.setAdapter(new RiddleAdapter(riddles, listener));

        return v;
    }
}
