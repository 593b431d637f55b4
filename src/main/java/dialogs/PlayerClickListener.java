/*
 * Callback that receives a player's id when that player is tapped.
 */
package dialogs;

public interface PlayerClickListener {
    void onPlayerClicked(String playerId);
}
