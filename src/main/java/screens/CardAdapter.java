/*
 * Binds MugCard items into rows of the mu_card layout and reuses recycled row views. For each
 * position getView fetches the card, sets the row's click behaviour, then shows or hides the
 * title, description, action text and icon according to which fields are set. A card with a full
 * description can be expanded: a tap toggles its expanded flag and swaps the description text.
 * That flag is read again on every rebind, so a card scrolled away and back keeps its state.
 */
package screens;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syneza.veltetra.R;

import util.ToolbarHelper;

import java.util.List;

public class CardAdapter extends ArrayAdapter<MugCard> {

    public CardAdapter(Context context, List<MugCard> cards) {
        super(context, R.layout.mu_card, cards);
    }

    /**
     * A card can be expanded whenever its full description is non-null, even if that text is
     * empty.
     */
    private boolean hasFullDescription(MugCard card) {
        return card.getFullDescription() != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView still carries the text, visibility and listener of the card it
        // showed last, so each field below is set on both branches.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.mu_card, parent, false);
        }

        MugCard card = getItem(position);
        TextView title = view.findViewById(R.id.cardTitle);
        TextView desc = view.findViewById(R.id.cardDesc);
        TextView action = view.findViewById(R.id.cardAction);
        ImageView icon = view.findViewById(R.id.cardIcon);

        /* IMPORTANTE:
         * El listener se asigna (o se anula) siempre primero, para que un convertView
         * reutilizado no conserve el anterior; la asignacion especial de mas abajo
         * lo sustituye. */
        if (card.getOnClick() != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    card.getOnClick().run();
                }
            });
        }
        else {
            view.setOnClickListener(null);
        }

        if (hasFullDescription(card)) {
            // Replaces the card's own click action, so an expandable card runs only the toggle and
            // never its Runnable.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expanding shows the full HTML with clickable links and a "read less" label.
                    // Collapsing restores the short description, drops link handling and shows
                    // "read more". The flag is flipped last so the next rebind matches what is on
                    // screen.
                    if (!card.isExpanded()) {
                        try {
                            desc.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                        catch (Exception ex) {
                        }
                        desc.setText(ToolbarHelper.fromHtml(card.getFullDescription()));
                        action.setText(R.string.mugs_card_read_less);
                        action.setVisibility(View.VISIBLE);
                        card.setExpanded(true);
                    }
                    else {
                        desc.setMovementMethod(null);
                        desc.setText(ToolbarHelper.fromHtml(card.getShortDescription()));
                        action.setText(R.string.mugs_card_read_more);
                        action.setVisibility(View.VISIBLE);
                        card.setExpanded(false);
                    }
                }
            });
        }

        if (card.getTitle() != null) {
            title.setText(card.getTitle());
            title.setVisibility(View.VISIBLE);
        }
        else {
            title.setVisibility(View.GONE);
        }

        if (card.getShortDescription() != null) {
            desc.setText(ToolbarHelper.fromHtml(card.getShortDescription()));
            desc.setVisibility(View.VISIBLE);
        }
        else {
            desc.setVisibility(View.GONE);
        }

        if (card.getActionText() != null) {
            action.setText(card.getActionText());
            action.setVisibility(View.VISIBLE);
        }
        else {
            action.setVisibility(View.GONE);
        }

        // Zero means no icon; MugCard stores the icon id as given.
        if (card.getIconRes() != 0) {
            icon.setImageResource(card.getIconRes());
            icon.setVisibility(View.VISIBLE);
        }
        else {
            icon.setVisibility(View.GONE);
        }

        // Runs after the generic binding, so an expanded card overrides the short description and
        // action text set above. For example, an expanded card with no action text still shows a
        // visible "read less". The else branch removes link handling left by a previously expanded
        // card in this view.
        if (card.isExpanded()) {
            try {
                desc.setMovementMethod(LinkMovementMethod.getInstance());
            }
            catch (Exception ex) {
            }
            desc.setText(ToolbarHelper.fromHtml(card.getFullDescription()));
            action.setText(R.string.mugs_card_read_less);
            action.setVisibility(View.VISIBLE);
        }
        else {
            desc.setMovementMethod(null);
        }

        return view;
    }
}
