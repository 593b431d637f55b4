/*
 * Exercises GameState directly through setup(rows, columns, moves, …, variant), which replays a
 * comma-separated list of column codes, and then through play and undo. Cells are addressed as
 * (row, column), with row 0 at the bottom. The variants tested are 0 normal, 1 don't connect four,
 * 2 fill all and 3 pop out. In pop out, a code of column + columns pops the bottom disc of that
 * column.
 */
package com.syneza.veltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syneza.veltetra.GameState.Player;
import com.syneza.veltetra.GameState.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
    @Test
    public void moveListPlayedToAWinAndUndoneReopensTheGame() {
        GameState game = new GameState();
        // Player 1 holds column 0 rows 0–2 and player 2 holds column 1 rows 0–2, so with player 1
        // to move, column 0 completes its four.
        game.setup(6, 7, "0,1,0,1,0,1", 1, 0);
        assertEquals(Player.PLAYER_1, game.getCurrentPlayer());
        assertEquals(0, game.getForcedColumn());
        game.play(0);
        assertEquals(Status.FINISHED, game.getStatus());
        assertEquals(Player.PLAYER_1, game.getWinner());
        // Row 3 of column 0 is player 1's fourth disc; row 0 of column 1 belongs to player 2 and
        // is not part of the line.
        assertTrue(game.isWinningCell(3, 0));
        assertFalse(game.isWinningCell(0, 1));
        // Once the game is finished no column can be played, even one with room.
        assertFalse(game.canPlay(2));
        assertEquals("0,1,0,1,0,1,0", game.getMoves());

        // Undoing the winning move clears the finished status, the winner and the winning-cell
        // marks.
        game.undo(1);
        assertEquals(Status.PLAYING, game.getStatus());
        assertEquals(Player.NONE, game.getWinner());
        assertEquals(Player.PLAYER_1, game.getCurrentPlayer());
        assertFalse(game.isWinningCell(2, 0));
        // Taking back player 2's move as well gives 5 moves, with player 1 threatening column 0.
        game.undo(1);
        // PLAYER_2 now has to block the column that PLAYER_1 would win in.
        assertEquals(0, game.getForcedColumn());
        assertEquals(Player.PLAYER_2, game.getCurrentPlayer());
        assertEquals(5, game.getMoveCount());
    }

    @Test
    public void fullBoardWithoutAFourIsADraw() {
        // A 3 by 3 board cannot hold four in a row, so no column is ever forced and a full board
        // must end as a draw.
        GameState game = new GameState(3, 3);
        game.setup(3, 3, "0,1,2,0,1,2,0,1", 1, 0);
        assertEquals(Status.PLAYING, game.getStatus());
        assertEquals(-1, game.getForcedColumn());
        // The ninth disc fills the last cell and ends the game with no winner.
        game.play(2);
        assertEquals(Status.FINISHED, game.getStatus());
        assertEquals(Player.NONE, game.getWinner());
    }

    @Test
    public void completingAFourLosesInDontConnectFour() {
        GameState game = new GameState();
        // Same move list as the first test, but variant 1 turns player 1's completed four into a
        // win for player 2.
        game.setup(6, 7, "0,1,0,1,0,1", 1, 1);
        game.play(0);
        assertTrue(game.isGameOver());
        assertEquals(Player.PLAYER_2, game.getWinner());
        assertEquals(Player.PLAYER_1, game.getLastPlayer());
    }

    @Test
    public void fillAllGoesOnPastAFourAndTheMoreFoursWinOnAFullBoard() {
        GameState game = new GameState();
        // Moves at odd places, all in column 0, give player 1 four discs there by move 7; the four
        // is marked but play goes on.
        game.setup(4, 3, "0,1,0,2,0,1,0", 1, 2);
        assertEquals(Status.PLAYING, game.getStatus());
        assertTrue(game.isWinningCell(0, 0));
        // Calling setup again rebuilds the game from a longer move list, giving 11 of 12 cells
        // filled.
        game.setup(4, 3, game.getMoves() + ",2,1,1,2", 1, 2);
        assertEquals(Status.PLAYING, game.getStatus());
        assertEquals(11, game.getPieceCount());
        // With only 3 columns no row or diagonal can hold four, so player 1's column 0 is the only
        // four and player 1 wins on the full board.
        game.play(2);
        assertEquals(Status.FINISHED, game.getStatus());
        assertEquals(Player.PLAYER_1, game.getWinner());
    }

    @Test
    public void popOutDropsTheColumnAndUndoPutsTheDiscBack() {
        GameState game = new GameState();
        // Row 0 holds PLAYER_1 then three PLAYER_2 discs, row 1 PLAYER_2 then three PLAYER_1 discs.
        game.setup(6, 7, "0,1,1,2,2,3,3,0,0,6", 1, 3);
        // Code 7 pops column 0, whose bottom disc is player 1's own; code 8 would pop column 1,
        // whose bottom belongs to player 2, so it is refused.
        assertTrue(game.canPlay(7));
        assertFalse(game.canPlay(8));
        game.play(7);
        // The pop makes a four for both sides: the mover wins.
        assertEquals(Player.PLAYER_1, game.getWinner());
        // Column 0 loses its bottom disc and drops from 3 to 2, and the 10 discs fall to 9.
        assertEquals(2, game.getColumnHeight(0));
        assertEquals(Player.PLAYER_2, game.getCell(0, 0));
        assertEquals(9, game.getPieceCount());
        assertTrue(game.isWinningCell(0, 3) && game.isWinningCell(1, 0));

        GameState replayed = new GameState();
        // Replaying the move list with the pop code in it reaches the same winner, so pops are
        // kept in getMoves.
        replayed.setup(6, 7, game.getMoves(), 1, 3);
        assertEquals(Player.PLAYER_1, replayed.getWinner());

        game.undo(1);
        assertEquals(Status.PLAYING, game.getStatus());
        assertEquals(Player.PLAYER_1, game.getCurrentPlayer());
        // Undo puts the popped disc back at the bottom: column 0 again reads player 1, player 2,
        // player 1 from row 0 up.
        assertEquals(3, game.getColumnHeight(0));
        assertEquals(Player.PLAYER_1, game.getCell(0, 0));
        assertEquals(Player.PLAYER_1, game.getCell(2, 0));
        // Asking for more undos than there are moves stops at an empty board, where getLastMove is
        // -1.
        game.undo(20);
        assertEquals(0, game.getPieceCount());
        assertEquals(-1, game.getLastMove());

        GameState normal = new GameState();
        normal.setup(6, 7, "0,1", 1, 0);
        // Codes at or above the column count are pop moves only in variant 3.
        assertFalse(normal.canPlay(7));
    }

    @Test
    public void aFullPopOutBoardIsADrawOnlyWhenTheSideToMoveCannotPop() {
        GameState game = new GameState();
        // On a full 1 by 2 board, player 1 can still pop its own disc (code 2 = 0 + 2), so play
        // continues.
        game.setup(1, 2, "0,1", 1, 3);
        assertEquals(Status.PLAYING, game.getStatus());
        assertTrue(game.canPlay(2));
        // On a full 1 by 1 board, player 2 is to move and the only disc is player 1's, so nothing
        // can be popped and the game is a draw.
        game.setup(1, 1, "0", 1, 3);
        assertEquals(Status.FINISHED, game.getStatus());
        assertEquals(Player.NONE, game.getWinner());
    }
}
