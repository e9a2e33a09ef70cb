/*
 * Robolectric tests of the board activity. Each test opens the game through its manifest action
 * with chosen extras and replaces the activity's private random generator with one that returns
 * fixed rolls. It then clicks the dice and advances the main looper's clock to check tokens on
 * cells, the info text, the dice state, sounds and the end dialog. Delayed tasks run only when
 * idle() advances time, so the millisecond amounts in each test follow the activity's animation
 * schedule step by step. cell() tells what a board cell shows by the drawable resource it was
 * created from, with 0 meaning an empty cell.
 */
package visu.suni.snakesandladders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static visu.suni.snakesandladders.MainActivityTest.assertGameIntent;
import static visu.suni.snakesandladders.MainActivityTest.assertView;
import static visu.suni.snakesandladders.MainActivityTest.field;
import static visu.suni.snakesandladders.MainActivityTest.launch;

import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SnakesAndLaddersActivityTest {

    /**
     * Action that the manifest maps to the game activity; assertGameIntent expects the same
     * string.
     */
    static final String ACTION = "visu.suni.snakesandladders.SnakesAndLaddersActivity";

    /** Board cells 1 to 36 in the activity's serpentine order, bottom row first. */
    static final String[] CELLS = new String[36];

    static {
        for (int i = 0; i < 36; i++) {
            // Rows count down from 6 and every other row runs right to left. For example, i=0
            // gives r6c1, i=6 gives r5c6, i=11 gives r5c1, and i=35 gives r1c1, so cell 36 is
            // r1c1.
            int row = 6 - i / 6;
            int col = (i / 6) % 2 == 0 ? i % 6 + 1 : 6 - i % 6;
            CELLS[i] = "r" + row + "c" + col;
        }
    }

    private ActivityController<SnakesAndLaddersActivity> controller;
    private SnakesAndLaddersActivity game;

    /**
     * gameType is always 1, and playerType is narrowed to a byte to match how the activity reads
     * it.
     */
    private static Intent intent(int playerType, boolean sound) {
        return new Intent(ACTION)
                .putExtra("visu.suni.snakesandladders.gameType", (byte) 1)
                .putExtra("visu.suni.snakesandladders.soundState", sound)
                .putExtra("visu.suni.snakesandladders.playerType", (byte) playerType);
    }

    /** Opens the game through the manifest and fixes the dice to the given rolls. */
    private void open(Intent intent, int... rolls) throws Exception {
        // launch runs setup before the generator is replaced, so any roll made during setup would
        // still use a real Random.
        controller = launch(intent);
        game = controller.get();
        Field dice = SnakesAndLaddersActivity.class.getDeclaredField("m_ranNum");
        dice.setAccessible(true);
        // nextInt ignores bound and returns each listed roll minus one, in order. A listed 3 shows
        // face d3 and moves three cells, and an extra call past the list throws
        // ArrayIndexOutOfBoundsException.
        dice.set(game, new Random() {
            int next;

            @Override
            public int nextInt(int bound) {
                return rolls[next++] - 1;
            }
        });
    }

    private static void idle(long millis) {
        // Advances the paused main looper by the given time, running every task that falls due in
        // that span in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the dice and waits for the whole turn, leaps included, to end. */
    private void roll() {
        game.findViewById(R.id.player1Dice).performClick();
        // 8000 ms covers a whole turn in these tests, leaps included, so the next roll starts from
        // an idle board.
        idle(8000);
    }

    /** Places Player1 on the given cell, as a game in progress would, and clicks the dice. */
    private void rollFrom(int position) {
        // Calls the activity's UpdatePlayerPos directly and does not idle, so each caller sets its
        // own timing.
        game.UpdatePlayerPos(1, position);
        game.findViewById(R.id.player1Dice).performClick();
    }

    private int cell(int number) {
        ImageView view = game.findViewById(game.getResources().getIdentifier(CELLS[number - 1], "id", game.getPackageName()));
        // getCreatedFromResId gives the resource id the drawable was loaded from, so cells compare
        // directly against R.drawable constants.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private String info() {
        return ((TextView) game.findViewById(R.id.infoBox)).getText().toString();
    }

    private boolean diceEnabled() {
        return game.findViewById(R.id.player1Dice).isEnabled();
    }

    private int diceFace() {
        return shadowOf(((ImageView) game.findViewById(R.id.diceRes)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void boardShowsItsCellsHomesDiceAndBanner() throws Exception {
        // With no extras the game uses its defaults, which the Android test below shows is play
        // against Android.
        open(new Intent(ACTION));
        for (int number = 1; number <= 36; number++) {
            assertEquals(0, cell(number));
        }
        assertEquals(View.VISIBLE, game.findViewById(R.id.player1OutBox).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.player2OutBox).getVisibility());
        assertEquals(R.drawable.d1, diceFace());
        assertNotNull(game.findViewById(R.id.infoBox));
        assertTrue(diceEnabled());
        assertTrue(game.findViewById(R.id.adPlayMenu) instanceof AdView);
        assertFalse(game.isFinishing());
    }

    @Test
    public void humanTurnRollsLeavesHomeWalksAndPassesTheDice() throws Exception {
        // Player1 rolls 3, then Player2 rolls 1.
        open(intent(2, false), 3, 1);
        game.findViewById(R.id.player1Dice).performClick();
        assertFalse(diceEnabled());
        int[] frames = {R.drawable.roll1, R.drawable.roll2, R.drawable.roll3, R.drawable.d3};
        // Timeline: roll1 at 100 ms, roll2 at 400, roll3 at 700, and face d3 at 1000. The loop
        // then ends at 1300, the token leaves home onto cell 1 by 1750, reaches cell 2 at 2250 and
        // cell 3 at 2750, and the turn passes by 5750.
        idle(100);
        for (int frame : frames) {
            assertEquals(frame, diceFace());
            idle(300);
        }
        idle(450);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.player1OutBox).getVisibility());
        assertEquals(R.drawable.player1, cell(1));
        idle(500);
        assertEquals(0, cell(1));
        assertEquals(R.drawable.player1, cell(2));
        idle(500);
        assertEquals(R.drawable.player1, cell(3));
        // Cell 3 leads nowhere, so the token stays there rather than leaping to 15.
        assertEquals(0, cell(15));
        idle(3000);
        assertEquals("It's Player2's turn", info());
        assertTrue(diceEnabled());

        roll();
        assertEquals(View.INVISIBLE, game.findViewById(R.id.player2OutBox).getVisibility());
        assertEquals(R.drawable.player2, cell(1));
        assertEquals("It's Player1's turn", info());
    }

    @Test
    public void aMoveMustLandExactlyOnTheLastCell() throws Exception {
        // 33 + 4 = 37 would pass 36, so the move is refused and the turn passes.
        open(intent(2, false), 4);
        rollFrom(33);
        idle(1200);
        assertEquals("oops! Player1 can't make a move", info());
        idle(1000);
        assertEquals("It's Player2's turn", info());
        assertEquals(0, cell(33));
        assertEquals(0, cell(36));
    }

    @Test
    public void aSnakeHeadBitesDownToItsTail() throws Exception {
        // 15 + 2 = 17, a snake head whose tail is cell 4.
        open(intent(2, false), 2);
        rollFrom(15);
        idle(3200);
        assertEquals("Oops! Player1 is bitten by the snake", info());
        assertEquals(0, cell(17));
        assertEquals(R.drawable.player1, cell(4));
    }

    @Test
    public void aLadderBottomClimbsToItsTop() throws Exception {
        // A 2 from home lands on cell 2, the bottom of a ladder that ends on 15.
        open(intent(2, false), 2);
        roll();
        assertEquals(0, cell(2));
        assertEquals(R.drawable.player1, cell(15));
        assertEquals("It's Player2's turn", info());
    }

    @Test
    public void aSixGivesAnotherTurnAlsoAfterALeap() throws Exception {
        // Against Android, a 6 from 11 lands on the snake head at 17 and the token falls to 4. The
        // six still grants another turn, and the single listed roll means any further roll would
        // throw.
        open(intent(1, false), 6);
        rollFrom(11);
        idle(4800);
        assertEquals("Oops! Player1 is bitten by the snake", info());
        idle(1000);
        assertEquals("It's again Player1's turn", info());
        assertTrue(diceEnabled());
        idle(5000);
        assertEquals("It's again Player1's turn", info());
    }

    @Test
    public void androidRollsByItselfWhileTheDiceIsDisabled() throws Exception {
        // The second click comes while the dice is disabled. If it rolled, it would take Android's
        // 3, and Android's own roll would then run out of listed rolls.
        open(new Intent(ACTION), 1, 3);
        game.findViewById(R.id.player1Dice).performClick();
        idle(2800);
        assertEquals("It's Android's turn", info());
        assertFalse(diceEnabled());
        game.findViewById(R.id.player1Dice).performClick();
        idle(5000);
        assertEquals(R.drawable.player2, cell(3));
        assertEquals(R.drawable.player1, cell(1));
        assertEquals("It's Player1's turn", info());
        assertTrue(diceEnabled());
    }

    @Test
    public void sharedCellShowsBothAndGivesBackTheTokenLeftBehind() throws Exception {
        // Both players roll 1 and share cell 1, which shows the both drawable. Player1's 2 then
        // takes it to 3, and cell 1 falls back to Player2's token.
        open(intent(2, false), 1, 1, 2);
        roll();
        roll();
        assertEquals(R.drawable.both, cell(1));
        roll();
        assertEquals(R.drawable.player2, cell(1));
        assertEquals(R.drawable.player1, cell(3));
    }

    /** Walks Player1 from 33 to 36, which wins. */
    private Dialog win(Intent intent) throws Exception {
        // 33 + 3 = 36, the last cell, which ends the game.
        open(intent, 3);
        rollFrom(33);
        idle(5000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void reachingTheLastCellEndsTheGame() throws Exception {
        Dialog end = win(new Intent(ACTION));
        assertEquals(R.drawable.player1, cell(36));
        assertEquals("The game is over!!!", info());
        assertFalse(diceEnabled());
        assertTrue(end.isShowing());
        assertEquals("Player1 won!!!", ((TextView) end.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void endDialogPlaysAgainWithTheSameExtrasOrRates() throws Exception {
        Dialog end = win(intent(2, false));
        end.findViewById(R.id.rateGame).performClick();
        assertView(shadowOf(game).getNextStartedActivity(), "market://details?id=visu.suni.snakesandladders");

        // The replay intent must carry this game's extras, and the current activity finishes.
        end.findViewById(R.id.playAgain).performClick();
        Intent again = shadowOf(game).getNextStartedActivity();
        assertGameIntent(again, false, 2);
        assertTrue(game.isFinishing());
        assertTrue(launch(again).get() instanceof SnakesAndLaddersActivity);
    }

    @Test
    public void endDialogCloseEndsTheGame() throws Exception {
        Dialog end = win(new Intent(ACTION));
        end.findViewById(R.id.closeGame).performClick();
        assertTrue(game.isFinishing());
        // Null shows that closing started no activity at all.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void backEndsTheGame() throws Exception {
        open(new Intent(ACTION));
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void soundOnPlaysRollStepAndLeap() throws Exception {
        open(intent(2, true), 2);
        // The shadow of the private SoundPool records which raw resources were played.
        ShadowSoundPool pool = shadowOf((SoundPool) field(game, "m_playSound"));
        roll();
        assertTrue(pool.wasResourcePlayed(R.raw.diceroll));
        assertTrue(pool.wasResourcePlayed(R.raw.simple));
        assertTrue(pool.wasResourcePlayed(R.raw.bitten));
        controller.pause();
    }

    @Test
    public void soundOffCreatesNoSoundPool() throws Exception {
        open(intent(2, false), 2);
        roll();
        // With sound off the field stays null even after a full turn with a leap.
        assertNull(field(game, "m_playSound"));
    }
}
