/*
 * Binds both room lists to cards that show a friend icon, a bold title, a comment line and an
 * action text chosen by the entry's type and status. Available entries get a click listener that
 * calls back into the panel to accept or join. Waiting and not-available rows are made
 * non-clickable, and not-available rows also get the disabled background. The panel owns the
 * backing list and notifies the adapter after each change.
 */
package app.room;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syneza.veltetra.R;

import util.ToolbarHelper;

import java.util.List;

public class RoomEntryAdapter extends ArrayAdapter<RoomEntry> {

    private final CasualRoomPanel panel;

    public RoomEntryAdapter(Context context, List<RoomEntry> entries, CasualRoomPanel panel) {
        super(context, R.layout.mu_room_element, entries);
        this.panel = panel;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their earlier listener and background, so every branch below sets the
        // action text, the background and the clickability again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.mu_room_element, parent, false);
        }
        final RoomEntry entry = getItem(position);

        View cardIcon = convertView.findViewById(R.id.cardIcon);
        TextView cardDesc = convertView.findViewById(R.id.cardDesc);
        TextView cardComment = convertView.findViewById(R.id.cardComment);
        TextView cardAction = convertView.findViewById(R.id.cardAction);

        cardIcon.setVisibility(entry.isFriend() ? View.VISIBLE : View.INVISIBLE);
        // Request cards show the requester's name in bold and their alias as the comment.
        if (entry instanceof RequestEntry) {
            final RequestEntry request = (RequestEntry) entry;
            cardDesc.setText(ToolbarHelper.fromHtml(String.format("<b>%s</b>", request.getName())));
            cardComment.setText(request.alias);
            // Here waiting is checked first, and both REMOVED and NOT_AVAILABLE fall through to
            // the last branch.
            if (request.isWaiting()) {
                cardAction.setText(R.string.mugs_room_accept_confirming);
                convertView.setClickable(false);
                convertView.setBackgroundResource(R.drawable.mu_card_bg);
            } else if (request.isAvailable()) {
                cardAction.setText(R.string.mugs_room_accept);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        panel.acceptRequest(request);
                    }
                });
                convertView.setBackgroundResource(R.drawable.mu_card_bg);
            } else {
                cardAction.setText(R.string.mugs_room_not_available);
                convertView.setClickable(false);
                convertView.setBackgroundResource(R.drawable.mu_card_bg_disabled);
            }
        } else if (entry instanceof PublishedEntry) {
            final PublishedEntry publish = (PublishedEntry) entry;
            // The bold part is the message's "d" description. The action text tells whether the
            // publisher accepts automatically or must confirm.
            cardDesc.setText(ToolbarHelper.fromHtml(String.format("<b>%s</b> <i>%s</i>", publish.description, publish.displayName)));
            cardComment.setText(publish.alias);
            // For published games, available is checked first and then waiting. Any other status
            // shows not available.
            if (publish.isAvailable()) {
                cardAction.setText(publish.isAutoAccept() ? R.string.mugs_room_join_autoaccept : R.string.mugs_room_join_ask);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        panel.requestJoin(publish);
                    }
                });
                convertView.setBackgroundResource(R.drawable.mu_card_bg);
            } else if (publish.isWaiting()) {
                cardAction.setText(R.string.mugs_room_waiting_join);
                convertView.setClickable(false);
                convertView.setBackgroundResource(R.drawable.mu_card_bg);
            } else {
                cardAction.setText(R.string.mugs_room_not_available);
                convertView.setClickable(false);
                convertView.setBackgroundResource(R.drawable.mu_card_bg_disabled);
            }
        }
        return convertView;
    }
}
