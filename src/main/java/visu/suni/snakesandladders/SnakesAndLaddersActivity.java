/*
 * Runs one game of snakes and ladders on a 6 by 6 board between a human and either the device or a
 * second human, with a dice button, optional sounds and ads. onCreate reads the launch extras and
 * the layout, then fills the cell, snake, ladder and dice tables. Each dice press calls
 * ActivateGame, whose Runnable is a state machine that reposts itself on the Handler to roll the
 * dice, step the token one cell at a time, leap on snakes or ladders, and then pass or repeat the
 * turn. The machine keeps its progress in fields (m_iCurState, m_iWhoseTurn, both positions and
 * m_iNewPos) and reads the mover's position afresh on every step. When the device plays, the
 * machine keeps posting itself through its turns, and a finished game opens a dialog whose buttons
 * may show an interstitial before restarting or closing.
 */
package visu.suni.snakesandladders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class SnakesAndLaddersActivity extends Activity implements View.OnClickListener {

    static final byte PLAY_WITH_6_BY_6 = 1;

    /**
     * Player-type values, read from a byte launch extra in InitializeGame and passed on unchanged
     * by PlayAgain.
     */
    static final byte PLAY_WITH_ANDROID = 1;
    static final byte PLAY_WITH_PLAYER2 = 2;

    static final int MAX_COL_COUNT_IN_6_BY_6 = 6;
    static final int MAX_ROW_COUNT_IN_6_BY_6 = 6;
    static final byte DICE_ROLL_FRAME_COUNT = 3;

    static final int SIMPLE_MOVE_SOUND = 1;
    static final int LEAP_MOVE_SOUND = 2;
    static final int DICE_ROLL_SOUND = 3;

    static final String PLAYER1_STR = "Player1";
    static final String PLAYER2_STR = "Player2";
    static final String ANDROID_STR = "Android";

    //state machine states
    static final int FSM_INIT_STATE = 0;
    /**
     * INIT falls through into DICE_ROLLING, and INVALID matches no case, so a Runnable in that
     * state posts nothing further.
     */
    static final int FSM_DICE_ROLLING_STATE = 1;
    static final int FSM_MOVE_OUT_OF_HOME_STATE = 2;
    static final int FSM_SIMPLE_MOVE_STATE = 3;
    static final int FSM_LEAP_MOVE_STATE = 4;
    static final int FSM_UPDATE_BUTTON_STATE = 5;
    static final int FSM_ONCE_MORE_TURN_STATE = 6;
    static final int FSM_OTHER_PLAYER_STATE = 7;
    static final int FSM_GAME_OVER_STATE = 8;
    static final int FSM_INVALID_STATE = 9;

    static final int PLAYER_ONE = 1;
    static final int PLAYER_TWO = 2;

    /**
     * Stored in m_iLeapType by SIMPLE_MOVE; it only chooses the message shown in LEAP_MOVE.
     */
    static final int LEAP_LADDER = 1;
    static final int LEAP_SNAKE = 2;

    /**
     * First board position; leaving home with a roll of 1 stops here and ends the turn.
     */
    static final int GAME_START_POSITION = 1;
    /**
     * Also the dice value that grants another turn in ONCE_MORE_TURN.
     */
    static final int RANDOM_MAX = 6;

    /**
     * Delays in milliseconds between state machine steps, passed to postDelayed.
     */
    static final int GAME_OVER_TIME_WAIT = 900;
    static final int ONCE_MORE_TURN_TIME_WAIT = 500;
    static final int PLAYER_TURN_TIME_WAIT = 900;
    static final int ROLL_DICE_TIME_WAIT = 300;
    static final int SIMPLE_MOVE_TIME_WAIT = 500;
    static final int UPDATE_BUTTON_TIME_WAIT = 900;

    /**
     * Counts roll frames already shown, from 0 up to DICE_ROLL_FRAME_COUNT; INIT resets it for
     * each roll.
     */
    private int m_iDiceRollFrame;
    private int m_iDiceVal;

    /**
     * 36 cells: a target above this is refused, and reaching exactly this position wins.
     */
    private int m_iMaxCellCnt = MAX_COL_COUNT_IN_6_BY_6 * MAX_ROW_COUNT_IN_6_BY_6;

    /**
     * The counts double as the "not found" result of the two CheckIf methods.
     */
    private int m_iSnakeCnt;
    private int m_iLadderCnt;

    private Dialog m_endGameDialog;

    private byte m_byGameType = PLAY_WITH_6_BY_6;
    private byte m_byPlayerType = PLAY_WITH_ANDROID;

    /**
     * View ids of the cells by 0-based index in snaking order: index 0 is r6c1, index 5 r6c6,
     * index 6 r5c6. A player at 1-based position p is drawn at index p - 1.
     */
    private int[] m_aiGameCells;
    /**
     * Parallel tables: snake i runs from head index m_aiSnakeHeadCells[i] to tail index
     * m_aiSnakeTailCells[i], and ladders likewise run from bottom to top.
     */
    private int[] m_aiSnakeHeadCells;
    private int[] m_aiSnakeTailCells;
    private int[] m_aiLadderBottomCells;
    private int[] m_aiLadderTopCells;

    /**
     * Dice faces indexed by value minus one, and the roll animation frames indexed by
     * m_iDiceRollFrame.
     */
    private int[] m_aiDiceRes;
    private int[] m_aiDiceRollList;

    private int m_iPlayer1Token;
    private int m_iPlayer2Token;
    private int m_iBothToken;

    private ImageView m_imDiceRes;
    private SoundPool m_playSound;

    /**
     * Ids returned by SoundPool.load in onResume; they are meaningful only for the pool that made
     * them.
     */
    private int m_iSimpleSound;
    private int m_iBittenSound;
    private int m_iDiceRollSound;

    /**
     * 1-based board positions; 0 means the player is still at home, with its out box still
     * visible.
     */
    private int m_iPlayer1Pos = 0;
    private int m_iPlayer2Pos = 0;

    /**
     * The player whose turn runs; at game over it is still the mover, so EndGame announces it as
     * the winner.
     */
    private int m_iWhoseTurn = PLAYER_ONE;

    /**
     * Posts every state machine step on the main thread; onDestroy clears whatever is still
     * queued.
     */
    final Handler handler = new Handler();

    private Random m_ranNum;

    private TextView m_tvInfo;
    private Button m_buOperDice;

    /**
     * Kept across posts and across ActivateGame calls; UPDATE_BUTTON and a repeat turn reset it to
     * INIT so the next start rolls afresh.
     */
    private int m_iCurState = FSM_INIT_STATE;
    private int m_iLeapType;
    /**
     * During the roll and simple steps this is the 1-based target position; after a snake or
     * ladder it holds the 0-based destination index.
     */
    private int m_iNewPos;

    private boolean m_bIsSoundEnabled = false;

    private String sPlayer1Str;
    private String sPlayer2Str;

    /**
     * Set by the play again button so the interstitial close listener knows whether to restart or
     * to finish.
     */
    private boolean m_bIsPlayAgain = false;
    // Banner ad view.
    private AdView m_adView;
    // Interstitial ad.
    private InterstitialAd m_interAd;
    // Ad request.
    AdRequest m_adRequest;

    /**
     * Chooses the board tables and player names from m_byGameType and m_byPlayerType, so
     * InitializeGame must have read the extras first.
     */
    void PopulateIdList() {
        int aiGameCells6x6[] = {R.id.r6c1, R.id.r6c2, R.id.r6c3, R.id.r6c4, R.id.r6c5, R.id.r6c6,
                R.id.r5c6, R.id.r5c5, R.id.r5c4, R.id.r5c3, R.id.r5c2, R.id.r5c1,
                R.id.r4c1, R.id.r4c2, R.id.r4c3, R.id.r4c4, R.id.r4c5, R.id.r4c6,
                R.id.r3c6, R.id.r3c5, R.id.r3c4, R.id.r3c3, R.id.r3c2, R.id.r3c1,
                R.id.r2c1, R.id.r2c2, R.id.r2c3, R.id.r2c4, R.id.r2c5, R.id.r2c6,
                R.id.r1c6, R.id.r1c5, R.id.r1c4, R.id.r1c3, R.id.r1c2, R.id.r1c1};

        // These ends are 0-based cell indexes, not positions: ladder bottom 8 is position 9, and
        // its top 26 is position 27.
        int aiSnakeHeadCells6by6[] = {16, 19, 23, 31, 33};
        int aiSnakeTailCells6by6[] = {3, 5, 15, 29, 11};

        int aiLadderBottomCells6by6[] = {1, 4, 8, 17, 24};
        int aiLadderTopCells6by6[] = {14, 6, 26, 28, 34};

        int aiDiceRes[] = {R.drawable.d1, R.drawable.d2, R.drawable.d3,
                R.drawable.d4, R.drawable.d5, R.drawable.d6};

        int aiDiceRolls[] = {R.drawable.roll1, R.drawable.roll2, R.drawable.roll3};

        if (PLAY_WITH_6_BY_6 == m_byGameType) {
            m_aiGameCells = aiGameCells6x6;
            m_aiSnakeHeadCells = aiSnakeHeadCells6by6;
            m_aiSnakeTailCells = aiSnakeTailCells6by6;
            m_aiLadderBottomCells = aiLadderBottomCells6by6;
            m_aiLadderTopCells = aiLadderTopCells6by6;
            m_iSnakeCnt = aiSnakeHeadCells6by6.length;
            m_iLadderCnt = aiLadderBottomCells6by6.length;
            m_iPlayer1Token = R.drawable.player1;
            m_iPlayer2Token = R.drawable.player2;
            m_iBothToken = R.drawable.both;
            m_iMaxCellCnt = MAX_COL_COUNT_IN_6_BY_6 * MAX_ROW_COUNT_IN_6_BY_6;
        }

        if (PLAY_WITH_ANDROID == m_byPlayerType) {
            sPlayer1Str = PLAYER1_STR;
            sPlayer2Str = ANDROID_STR;
        } else if (PLAY_WITH_PLAYER2 == m_byPlayerType) {
            sPlayer1Str = PLAYER1_STR;
            sPlayer2Str = PLAYER2_STR;
        }

        m_aiDiceRes = aiDiceRes;
        m_aiDiceRollList = aiDiceRolls;

    }

    /**
     * Called after InitializeGame in onCreate; it also creates the Random that ThrowDice uses.
     */
    void InitializeLayoutDetails(){
        PopulateIdList();
        m_ranNum = new Random();
    }

    /**
     * Linear search for a ladder whose bottom is cell index iCurPos. It returns that ladder's
     * index, or m_iLadderCnt when none matches: cell 8 gives 2, and cell 7 gives 5.
     */
    int CheckIfLadderAndGetIdx(int iCurPos) {
        int iIdx;

        for (iIdx = 0; iIdx < m_iLadderCnt; iIdx++) {
            if (m_aiLadderBottomCells[iIdx] == iCurPos) break;
        }

        return iIdx;
    }


    /**
     * Same search over snake heads: cell 16 gives 0, and a cell with no snake gives m_iSnakeCnt.
     */
    int CheckIfSnakeAndGetIdx(int iCurPos) {
        int iIdx;
        for (iIdx = 0; iIdx < m_iSnakeCnt; iIdx++) {
            if (m_aiSnakeHeadCells[iIdx] == iCurPos) break;
        }
        return iIdx;
    }


    /**
     * nextInt(RANDOM_MAX) yields 0 to 5, so the result is uniform from 1 to 6.
     */
    int ThrowDice() {
        return 1 + m_ranNum.nextInt(RANDOM_MAX);
    }


    /**
     * PLAYER_ONE updates player one, and any other value updates player two.
     */
    void UpdatePlayerPos(int iWhosePos, int iPos) {
        if (PLAYER_ONE == iWhosePos) {
            m_iPlayer1Pos = iPos;
        } else {
            m_iPlayer2Pos = iPos;
        }
    }


    /**
     * Called from GAME_OVER. It disables the dice, fills the dialog layout and routes the close,
     * play again and rate buttons to onClick. Any exception leaves the dialog unshown.
     */
    void EndGame() {
        try {
            m_buOperDice.setEnabled(false);
            m_tvInfo.setText("The game is over!!!");

            m_endGameDialog.setContentView(R.layout.endgame);
            TextView tvInfo = (TextView) m_endGameDialog.findViewById(R.id.info);
            if (PLAYER_ONE == m_iWhoseTurn) {
                tvInfo.setText(sPlayer1Str + " won!!!");
            } else {
                tvInfo.setText(sPlayer2Str + " won!!!");
            }

            Button btnClsGame = (Button) m_endGameDialog.findViewById(R.id.closeGame);
            btnClsGame.setOnClickListener(this);

            Button btnPlyAgn = (Button) m_endGameDialog.findViewById(R.id.playAgain);
            btnPlyAgn.setOnClickListener(this);

            Button btnRtGs = (Button) m_endGameDialog.findViewById(R.id.rateGame);
            btnRtGs.setOnClickListener(this);

            m_endGameDialog.show();
        } catch (Exception ecpt) {
        }
    }

    /**
     * Runs before m_iWhoseTurn flips, so it announces the other player. After player one's turn
     * the button is enabled only against a second human, because the device rolls by itself; after
     * player two's turn it is always enabled for player one.
     */
    void UpdateButtonStatus() {
        try {
            if (PLAYER_ONE == m_iWhoseTurn) {
                m_tvInfo.setText("It's " + sPlayer2Str + "'s turn");
                if (PLAY_WITH_PLAYER2 == m_byPlayerType)
                    m_buOperDice.setEnabled(true);
            } else {
                m_buOperDice.setEnabled(true);
                m_tvInfo.setText("It's " + sPlayer1Str + "'s turn");
            }
        } catch (Exception ecpt) {
        }
    }


    /**
     * Plays the chosen sound at full volume on both channels, with no loop and at normal rate. It
     * does nothing when sound is off or the type is unknown, and failures to play are swallowed.
     */
    void MakeSound(int iSoundType) {
        if (false == m_bIsSoundEnabled) return;

        switch (iSoundType) {
            case SIMPLE_MOVE_SOUND:
                try {
                    m_playSound.play(m_iSimpleSound, 1, 1, 0, 0, 1);
                } catch (Exception ecpt) {
                }
                break;
            case LEAP_MOVE_SOUND:
                try {
                    m_playSound.play(m_iBittenSound, 1, 1, 0, 0, 1);
                } catch (Exception ecpt) {
                }
                break;
            case DICE_ROLL_SOUND:
                try {
                    m_playSound.play(m_iDiceRollSound, 1, 1, 0, 0, 1);
                } catch (Exception ecpt) {
                }
                break;
            default:
                break;
        }
    }


    /**
     * Starts a pass of the state machine from whatever m_iCurState holds. Each run handles one
     * state and either posts itself again after a delay or stops to wait for the dice button. The
     * next press builds a new Runnable that resumes from the same fields.
     */
    void ActivateGame() {
        // Game state machine; reschedules itself until the current turn is over.
        final Runnable r = new Runnable() {
            public void run() {
                try {
                    int iCurPos;
                    int iOtherPos;
                    int iOutBoxId;
                    int iSnkIdx;
                    int iLadIdx;

                    int iCurToken;
                    int iOtherToken;

                    String sCurPlayerStr;

                    int iNextTurn;

                    // Picks the mover's data afresh on each run, since the previous step may have
                    // changed its position or whose turn it is.
                    if (PLAYER_ONE == m_iWhoseTurn) {
                        iCurPos = m_iPlayer1Pos;
                        iOtherPos = m_iPlayer2Pos;
                        iOutBoxId = R.id.player1OutBox;
                        iCurToken = m_iPlayer1Token;
                        iOtherToken = m_iPlayer2Token;
                        sCurPlayerStr = sPlayer1Str;
                        iNextTurn = PLAYER_TWO;
                    } else {
                        iCurPos = m_iPlayer2Pos;
                        iOtherPos = m_iPlayer1Pos;
                        iOutBoxId = R.id.player2OutBox;
                        iCurToken = m_iPlayer2Token;
                        iOtherToken = m_iPlayer1Token;
                        sCurPlayerStr = sPlayer2Str;
                        iNextTurn = PLAYER_ONE;
                    }
                    // Turns the other player's 1-based position into a 0-based cell index for
                    // comparison with the cells being drawn; a player at home becomes -1 and
                    // matches no cell.
                    iOtherPos--;

                    switch (m_iCurState) {
                        case FSM_INIT_STATE:
                            // Example: a player at position 6 who rolls 3 gets m_iNewPos 9.
                            m_iDiceVal = ThrowDice();
                            m_iDiceRollFrame = 0;

                            m_iCurState = FSM_DICE_ROLLING_STATE;
                            m_iNewPos = m_iDiceVal + iCurPos;
                            MakeSound(DICE_ROLL_SOUND);
                            // falls through to start the dice roll animation

                        case FSM_DICE_ROLLING_STATE:

                            // Shows DICE_ROLL_FRAME_COUNT frames ROLL_DICE_TIME_WAIT ms
                            // apart, so m_aiDiceRollList needs at least that many entries. The
                            // final face is indexed by the dice value minus 1.
                            if (DICE_ROLL_FRAME_COUNT != m_iDiceRollFrame) {
                                m_imDiceRes.setImageResource(m_aiDiceRollList[m_iDiceRollFrame]);
                                m_iDiceRollFrame++;
                                handler.postDelayed(this, ROLL_DICE_TIME_WAIT);
                                break;
                            } else {
                                m_imDiceRes.setImageResource(m_aiDiceRes[m_iDiceVal - 1]);
                            }

                            // The landing must be exact: from position 33 a roll of 5 gives 38,
                            // which is above 36, so the turn passes with no move.
                            if (m_iNewPos > m_iMaxCellCnt) {
                                m_tvInfo.setText("oops! " + sCurPlayerStr + " can't make a move");

                                m_iCurState = FSM_UPDATE_BUTTON_STATE;
                                handler.postDelayed(this, UPDATE_BUTTON_TIME_WAIT);
                            } else {
                                // A player at home first enters position 1 through
                                // MOVE_OUT_OF_HOME, and the rest of the roll then goes through
                                // SIMPLE_MOVE.
                                if (0 == iCurPos)
                                    m_iCurState = FSM_MOVE_OUT_OF_HOME_STATE;
                                else
                                    m_iCurState = FSM_SIMPLE_MOVE_STATE;

                                handler.postDelayed(this, SIMPLE_MOVE_TIME_WAIT);
                            }
                            break;

                        // Hides the home box and draws the token on cell index 0, as the shared
                        // token if the other player is there. A roll of 1 ends the turn here
                        // without a snake or ladder check. Example: a 4 from home lands on
                        // position 1 here, then SIMPLE_MOVE steps on to 4.
                        case FSM_MOVE_OUT_OF_HOME_STATE: {
                            TextView tvOutPos = (TextView) findViewById(iOutBoxId);
                            tvOutPos.setVisibility(View.INVISIBLE);

                            ImageView imStpView = (ImageView) findViewById(m_aiGameCells[iCurPos]);

                            MakeSound(SIMPLE_MOVE_SOUND);

                            if (iCurPos == iOtherPos) {
                                imStpView.setImageResource(m_iBothToken);
                            } else {
                                imStpView.setImageResource(iCurToken);
                            }

                            UpdatePlayerPos(m_iWhoseTurn, iCurPos + 1);
                            if (GAME_START_POSITION == m_iNewPos) {
                                m_iCurState = FSM_UPDATE_BUTTON_STATE;
                                handler.postDelayed(this, UPDATE_BUTTON_TIME_WAIT);
                                break;
                            }

                            m_iCurState = FSM_SIMPLE_MOVE_STATE;
                            handler.postDelayed(this, SIMPLE_MOVE_TIME_WAIT);
                            break;
                        }
                        // Moves one cell, from index iCurPos - 1 to index iCurPos. The cell left
                        // gets back the other player's token or is cleared, and the mover then
                        // stores position iCurPos + 1. Example: at position 8 with target 9 it
                        // draws index 8, stores 9, finds the ladder at index 8 and leaps to index
                        // 26.
                        case FSM_SIMPLE_MOVE_STATE: {
                            ImageView imStpView = (ImageView) findViewById(m_aiGameCells[iCurPos - 1]);
                            ImageView imLodView = (ImageView) findViewById(m_aiGameCells[iCurPos]);

                            MakeSound(SIMPLE_MOVE_SOUND);

                            if (iCurPos - 1 == iOtherPos) {
                                imStpView.setImageResource(iOtherToken);
                            } else {
                                imStpView.setImageResource(0);
                            }

                            if (iCurPos == iOtherPos) {
                                imLodView.setImageResource(m_iBothToken);
                            } else {
                                imLodView.setImageResource(iCurToken);
                            }

                            UpdatePlayerPos(m_iWhoseTurn, iCurPos + 1);
                            // Reaching position 36 wins at once, before any landing check.
                            if (m_iMaxCellCnt == (iCurPos + 1)) {
                                m_iCurState = FSM_GAME_OVER_STATE;
                                handler.postDelayed(this, GAME_OVER_TIME_WAIT);
                                break;
                            }

                            // Only the last cell of a roll is checked, snakes before ladders.
                            // iCurPos is here the 0-based index of the cell just entered.
                            if ((iCurPos + 1) == m_iNewPos) {
                                iSnkIdx = CheckIfSnakeAndGetIdx(iCurPos);

                                if (iSnkIdx != m_iSnakeCnt) {
                                    m_iCurState = FSM_LEAP_MOVE_STATE;
                                    m_iLeapType = LEAP_SNAKE;
                                    m_iNewPos = m_aiSnakeTailCells[iSnkIdx];
                                    handler.postDelayed(this, SIMPLE_MOVE_TIME_WAIT);
                                    break;
                                }

                                iLadIdx = CheckIfLadderAndGetIdx(iCurPos);
                                if (iLadIdx != m_iLadderCnt) {
                                    m_iCurState = FSM_LEAP_MOVE_STATE;
                                    m_iLeapType = LEAP_LADDER;
                                    m_iNewPos = m_aiLadderTopCells[iLadIdx];
                                    handler.postDelayed(this, SIMPLE_MOVE_TIME_WAIT);
                                    break;
                                }
                                m_iCurState = FSM_ONCE_MORE_TURN_STATE;
                                handler.postDelayed(this, ONCE_MORE_TURN_TIME_WAIT);
                                break;
                            } else {
                                // The target is not reached yet, so the next step follows after
                                // the same delay.
                                handler.postDelayed(this, SIMPLE_MOVE_TIME_WAIT);
                                break;
                            }
                        }
                        // Jumps straight from the current cell, index iCurPos - 1, to the
                        // destination index in m_iNewPos and stores m_iNewPos + 1 as the position.
                        // Example: snake head 16 sets m_iNewPos to 3, so the player drops from
                        // position 17 to 4.
                        case FSM_LEAP_MOVE_STATE: {
                            ImageView imStpView = (ImageView) findViewById(m_aiGameCells[iCurPos - 1]);
                            ImageView imLodView = (ImageView) findViewById(m_aiGameCells[m_iNewPos]);
                            if (LEAP_LADDER == m_iLeapType) {
                                m_tvInfo.setText("Oops! " + sCurPlayerStr + " has climbed the ladder");
                            } else if (LEAP_SNAKE == m_iLeapType) {
                                m_tvInfo.setText("Oops! " + sCurPlayerStr + " is bitten by the snake");
                            }
                            MakeSound(LEAP_MOVE_SOUND);
                            imStpView.setImageResource(0);

                            if (m_iNewPos == iOtherPos) {
                                imLodView.setImageResource(m_iBothToken);
                            } else {
                                imLodView.setImageResource(iCurToken);
                            }

                            UpdatePlayerPos(m_iWhoseTurn, m_iNewPos + 1);

                            if (m_iMaxCellCnt == (m_iNewPos + 1)) {
                                m_iCurState = FSM_GAME_OVER_STATE;
                                handler.postDelayed(this, GAME_OVER_TIME_WAIT);
                                break;
                            }

                            m_iCurState = FSM_ONCE_MORE_TURN_STATE;
                            handler.postDelayed(this, ONCE_MORE_TURN_TIME_WAIT);
                            break;
                        }
                        // Ends the turn: it announces the next player, flips m_iWhoseTurn and
                        // rearms INIT. Only the device's turn posts again; otherwise the chain
                        // stops until the dice button is pressed.
                        case FSM_UPDATE_BUTTON_STATE:
                            UpdateButtonStatus();

                            m_iWhoseTurn = iNextTurn;

                            m_iCurState = FSM_INIT_STATE;

                            if ((PLAYER_TWO == m_iWhoseTurn) &&
                                    (PLAY_WITH_ANDROID == m_byPlayerType)) {
                                handler.postDelayed(this, PLAYER_TURN_TIME_WAIT);
                            }
                            break;

                        case FSM_ONCE_MORE_TURN_STATE:
                            // A roll of 6 grants another turn, also after a snake or ladder.
                            if (RANDOM_MAX == m_iDiceVal) {
                                m_tvInfo.setText("It's again " + sCurPlayerStr + "'s turn");

                                m_iCurState = FSM_INIT_STATE;
                                // Player one and a second human roll again with the button, while
                                // the device's repeat turn is posted straight away.
                                if (PLAYER_ONE == m_iWhoseTurn) {
                                    m_buOperDice.setEnabled(true);
                                    break;
                                } else if (PLAYER_TWO == m_iWhoseTurn) {
                                    if (PLAY_WITH_ANDROID == m_byPlayerType) {
                                        handler.postDelayed(this, PLAYER_TURN_TIME_WAIT);
                                        break;
                                    } else if (PLAY_WITH_PLAYER2 == m_byPlayerType) {
                                        m_buOperDice.setEnabled(true);
                                        break;
                                    }
                                }
                            } else {
                                // Any other value passes the turn through UPDATE_BUTTON after a
                                // pause.
                                m_iCurState = FSM_UPDATE_BUTTON_STATE;
                                handler.postDelayed(this, UPDATE_BUTTON_TIME_WAIT);
                            }

                            break;

                        // INVALID is handled by default, so once the dialog is up this chain posts
                        // nothing more.
                        case FSM_GAME_OVER_STATE:
                            EndGame();
                            m_iCurState = FSM_INVALID_STATE;
                            break;

                        default:
                            break;
                    }
                } catch (Exception ecpt) {
                }
            }
        };

        // The first step runs 100 ms after the call.
        handler.postDelayed(r, 100);

    }

    /**
     * Reads board size, sound and opponent from the launching Intent, defaulting to 6 by 6, silent
     * and the device. It then inflates the layout and binds the dice button, info text and dice
     * image. It must run before PopulateIdList and before any other findViewById; any failure here
     * calls finish.
     */
    void InitializeGame() {
        try {
            Intent inItm = getIntent();
            m_byGameType = inItm.getByteExtra("visu.suni.snakesandladders.gameType", PLAY_WITH_6_BY_6);
            m_bIsSoundEnabled = inItm.getBooleanExtra("visu.suni.snakesandladders.soundState", false);
            m_byPlayerType = inItm.getByteExtra("visu.suni.snakesandladders.playerType", PLAY_WITH_ANDROID);

            if (PLAY_WITH_6_BY_6 == m_byGameType) {
                setContentView(R.layout.main_6by6);
            }

            m_buOperDice = (Button) findViewById(R.id.player1Dice);
            m_buOperDice.setOnClickListener(this);

            m_tvInfo = (TextView) findViewById(R.id.infoBox);

            m_imDiceRes = (ImageView) findViewById(R.id.diceRes);
            m_imDiceRes.setImageResource(R.drawable.d1);

            // Created once here; EndGame sets its content only when the game ends.
            m_endGameDialog = new Dialog(SnakesAndLaddersActivity.this);
            m_endGameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ecpt) {
            finish();
        }
    }

    /**
     * Builds a fresh request and starts loading the interstitial. Until that load completes
     * isLoaded is false, so the back key and the dialog buttons act without an ad.
     */
    void RequestNewInterstitial(){
        // Create ad request.
        m_adRequest = new AdRequest.Builder().build();
        // Begin loading your interstitial.
        m_interAd.loadAd(m_adRequest);
    }

    /**
     * With an ad ready, back shows it, and the close listener then finishes the activity, because
     * m_bIsPlayAgain is false unless play again was pressed. Otherwise the default back handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        // If the interstitial ad is loaded, now show the interstitial.
        if (m_interAd.isLoaded()) {
            m_interAd.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: InitializeGame sets the layout before the tables are filled and before the
     * banner view is looked up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        InitializeGame();

        InitializeLayoutDetails();

        // Get the ad view.
        m_adView = (AdView)findViewById(R.id.adPlayMenu);
        // Begin loading your ad.
        m_adView.loadAd(new AdRequest.Builder().build());
        // Create the interstitial.
        m_interAd = new InterstitialAd(this);
        // Insert the Ad Unit ID.
        m_interAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Closing the interstitial completes the action that showed it: a restart after play
        // again, otherwise dismissing the dialog and finishing.
        m_interAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                if (m_bIsPlayAgain) {
                    PlayAgain();
                } else {
                    m_endGameDialog.dismiss();
                    finish();
                }
            }
        });
        RequestNewInterstitial();
    }

    /**
     * Restarts by launching a new instance through the activity's action string with the same
     * three extras, then finishes this one so the board starts from scratch.
     */
    void PlayAgain(){
        Intent reownAct = new Intent("visu.suni.snakesandladders.SnakesAndLaddersActivity");
        reownAct.putExtra("visu.suni.snakesandladders.gameType", m_byGameType);
        reownAct.putExtra("visu.suni.snakesandladders.soundState", m_bIsSoundEnabled);
        reownAct.putExtra("visu.suni.snakesandladders.playerType", m_byPlayerType);

        startActivity(reownAct);

        m_endGameDialog.dismiss();
        finish();
    }

    /**
     * Handles the dice button and the three end-game dialog buttons. The dice starts a turn only
     * for player one or for a human player two, and is disabled first so that a second press
     * cannot start another chain while the turn runs.
     */
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.player1Dice:
                    if (PLAYER_ONE == m_iWhoseTurn) {
                        m_buOperDice.setEnabled(false);
                        ActivateGame();
                        break;
                    } else if ((PLAYER_TWO == m_iWhoseTurn) &&
                            (PLAY_WITH_PLAYER2 == m_byPlayerType)) {
                        m_buOperDice.setEnabled(false);
                        ActivateGame();
                        break;
                    }
                    break;
                case R.id.rateGame: {
                    // Opens the game's store page through the market URI scheme.
                    Uri PUri = Uri.parse("market://details?id=visu.suni.snakesandladders");
                    Intent intRateGame = new Intent(Intent.ACTION_VIEW,PUri);
                    startActivity(intRateGame);
                    break;
                }
                case R.id.playAgain:
                    m_bIsPlayAgain = true;
                    if (m_interAd.isLoaded()) {
                        m_interAd.show();
                    } else {
                        PlayAgain();
                    }
                    break;
                // With an ad ready, finishing waits for the close listener; otherwise the dialog
                // closes and the activity finishes at once.
                case R.id.closeGame:
                    if (m_interAd.isLoaded()) {
                        m_interAd.show();
                    } else {
                        m_endGameDialog.dismiss();
                        finish();
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception ecpt) {
        }

    }

    /**
     * Releases the sound pool whenever sound is on. onResume builds a new pool, so the pool and
     * its ids live only while the activity is in front; the banner is paused too.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (m_bIsSoundEnabled) {
                m_playSound.unload(m_iSimpleSound);
                m_playSound.unload(m_iBittenSound);
                m_playSound.unload(m_iDiceRollSound);
                m_playSound.release();
            }

            m_adView.pause();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (m_bIsSoundEnabled) {
                // A pool of up to 7 streams on the music stream; the three ids it returns are what
                // MakeSound plays.
                m_playSound = new SoundPool(7, AudioManager.STREAM_MUSIC, 0);
                m_iSimpleSound = m_playSound.load(this, R.raw.simple, 1);
                m_iBittenSound = m_playSound.load(this, R.raw.bitten, 1);
                m_iDiceRollSound = m_playSound.load(this, R.raw.diceroll, 1);
            }

            m_adView.resume();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the game steps still posted, so none runs on the finished activity.
        handler.removeCallbacksAndMessages(null);
        try {
            // The banner view is released before the base class tears down the activity.
            m_adView.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
