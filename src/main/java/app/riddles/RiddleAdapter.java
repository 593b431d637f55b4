/*
 * Binds a list of riddles to grid cells. Each cell shows the riddle id and a mini board preview, a
 * lock icon when the riddle is locked and the user is not premium, and a solved icon and
 * background when the riddle is solved. The fragment that creates the adapter supplies the list
 * and a click listener. Taps are forwarded with the bound riddle, and the listener decides what
 * happens for locked riddles.
 */
package app.riddles;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;
import com.syneza.veltetra.ui.BoardTheme;
import com.syneza.veltetra.ui.MiniFourRowBoardView;

import java.util.List;

import ads.PremiumManager;
import riddle.Riddle;

public class RiddleAdapter extends RecyclerView.Adapter<RiddleAdapter.RiddleViewHolder> {

    /**
     * Theme object fetched once from the application's game services in the constructor; its text
     * color is applied to every label on bind.
     */
    private final BoardTheme palette;

    /**
     * Stored as passed in, and positions index straight into it, so any change to the list must be
     * followed by a RecyclerView notify call.
     */
    private final List<Riddle> riddles;
    private final OnRiddleClickListener listener;

    private Riddle riddleAt(int position) {
        return riddles.get(position);
    }

    @Override
    public int getItemCount() {
        return riddles.size();
    }

    public RiddleAdapter(List<Riddle> riddles, OnRiddleClickListener listener) {
        this.palette = VelteTraApplication.getInstance().getGameServices().getThemeSettings();

        this.riddles = riddles;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RiddleViewHolder holder, int position) {
        final Riddle riddle = riddleAt(position);
        // INVISIBLE rather than GONE keeps the icon's space, so cells lay out the same whether or
        // not they are locked.
        holder.lockIcon.setVisibility(riddle.isLocked() && !PremiumManager.getInstance().isPremium() ? View.VISIBLE : View.INVISIBLE);
        holder.labelView.setText(riddle.getId());
        holder.boardView.setRiddleInfo(riddle);

        // Holders are recycled, so the solved icon and text color are reset on every bind before
        // the solved branch sets them. Otherwise a cell reused from a solved riddle would keep its
        // icon.
        holder.solvedIcon.setVisibility(View.INVISIBLE);
        holder.labelView.setTextColor(palette.getRoleColor(BoardTheme.ColorRole.TEXT));
        if (riddle.isSolved())
        {
            holder.root.setBackgroundResource(R.drawable.riddle_solved_background);
            holder.solvedIcon.setVisibility(View.VISIBLE);
        }
        else
            {
                holder.root.setBackgroundResource(R.drawable.riddle_unsolved_background);
            }

        // A new listener on each bind captures this position's riddle and replaces the one left
        // from the holder's previous riddle.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRiddleSelected(riddle);
            }
        });
    }

    @Override
    public RiddleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.riddle_chooser_item, parent, false);
        return new RiddleViewHolder(root);
    }

    /**
     * Looks up the cell's child views once per inflated cell, so binding does not repeat
     * findViewById.
     */
    static class RiddleViewHolder extends RecyclerView.ViewHolder {
        final TextView labelView;
        final View lockIcon;
        final MiniFourRowBoardView boardView;
        final View solvedIcon;
        final View root;

        RiddleViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            lockIcon = itemView.findViewById(R.id.riddleLock);
            labelView = itemView.findViewById(R.id.riddleLabel);
            solvedIcon = itemView.findViewById(R.id.solvedIcon);
            boardView = itemView.findViewById(R.id.riddleBoard);
        }
    }


    /**
     * Called with the tapped riddle whether or not it is locked.
     */
    public interface OnRiddleClickListener {
        void onRiddleSelected(Riddle riddle);
    }
}
