/*
 * Robolectric tests of the main menu: each test launches the menu through the package's launcher
 * intent, clicks a menu button or dialog control, and then checks the dialog shown, the next
 * intent the activity started, or that the activity is finishing. The static helpers launch,
 * field, assertGameIntent and assertView are reused by the board activity tests. menu() stores the
 * controller that the lifecycle test later drives, so it must run before anything reads that
 * field.
 */
package visu.suni.snakesandladders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the manifest resolves the intent to, as the phone does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
        // resolveActivity asks the manifest which activity handles the intent, so the test fails
        // if the manifest stops declaring it; a null result makes the next line throw
        // NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The unchecked cast is only checked where callers use the result, for example with
        // instanceof.
        Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
        // setup() runs the activity through create, start, resume and visible, so its views and
        // click listeners exist when this returns.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * getDeclaredField looks only in the owner's own class, not its superclasses, and throws
     * NoSuchFieldException for an absent name.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private ActivityController<MainActivity> controller;

    private MainActivity menu() throws Exception {
        controller = launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("visu.suni.snakesandladders"));
        return controller.get();
    }

    /**
     * Each call removes and returns the oldest recorded started intent, so consecutive calls see
     * consecutive intents, and the call returns null once none are left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Checks that the intent starts the game with gameType 1 and the given sound and player type. */
    static void assertGameIntent(Intent intent, boolean sound, int playerType) {
        // The defaults are chosen so that a missing extra fails the check: !sound for soundState,
        // and 0 for the byte extras, which never equals the expected gameType 1 or player types 1
        // and 2.
        assertEquals("visu.suni.snakesandladders.SnakesAndLaddersActivity", intent.getAction());
        assertEquals(1, intent.getByteExtra("visu.suni.snakesandladders.gameType", (byte) 0));
        assertEquals(sound, intent.getBooleanExtra("visu.suni.snakesandladders.soundState", !sound));
        assertEquals(playerType, intent.getByteExtra("visu.suni.snakesandladders.playerType", (byte) 0));
    }

    static void assertView(Intent intent, String uri) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    /**
     * The click is expected to create the options dialog, so the latest dialog is taken to be that
     * one.
     */
    private static Dialog openOptions(MainActivity activity) {
        activity.findViewById(R.id.startGame).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * AdView subclass that counts pause and resume calls instead of acting on them, which shows
     * whether the activity forwards its own lifecycle calls to the banner.
     */
    static class Banner extends AdView {
        int paused, resumed;

        Banner(Activity activity) {
            super(activity, null);
        }

        @Override
        public void pause() {
            paused++;
        }

        @Override
        public void resume() {
            resumed++;
        }
    }

    @Test
    public void launcherOpensTheMenuWithItsButtonsAndBanner() throws Exception {
        MainActivity activity = menu();
        // ids and words are parallel arrays: index i pairs each button with its expected label.
        int[] ids = {R.id.startGame, R.id.rateIt, R.id.credits, R.id.apps, R.id.exit};
        String[] words = {"Start game", "Rate it", "Credits", "More apps", "Exit"};
        for (int i = 0; i < ids.length; i++) {
            Button button = activity.findViewById(ids[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(words[i], button.getText().toString());
        }
        assertTrue(activity.findViewById(R.id.adMainMenu) instanceof AdView);

        // The activity's private banner is replaced after setup, so only the single pause and
        // resume below are counted, and exactly one of each is expected.
        Field adView = MainActivity.class.getDeclaredField("m_adView");
        adView.setAccessible(true);
        Banner banner = new Banner(activity);
        adView.set(activity, banner);
        controller.pause().resume();
        assertEquals(1, banner.paused);
        assertEquals(1, banner.resumed);
    }

    @Test
    public void startGameOpensOptionsAndBackClosesThem() throws Exception {
        Dialog options = openOptions(menu());
        assertTrue(options.isShowing());
        // These three checks fix the dialog's defaults: sound on and play against Android.
        assertTrue(((CheckBox) options.findViewById(R.id.soundState)).isChecked());
        assertTrue(((RadioButton) options.findViewById(R.id.vsAndroid)).isChecked());
        assertFalse(((RadioButton) options.findViewById(R.id.vsPlayer)).isChecked());

        options.findViewById(R.id.optionBack).performClick();
        assertFalse(options.isShowing());
    }

    @Test
    public void playStartsTheGameAgainstAndroidWithSound() throws Exception {
        MainActivity activity = menu();
        Dialog options = openOptions(activity);
        options.findViewById(R.id.optionPlay).performClick();

        Intent intent = next(activity);
        assertGameIntent(intent, true, 1);
        assertFalse(options.isShowing());
        // Launching the recorded intent also checks that the manifest maps its action to the game
        // activity.
        assertTrue(launch(intent).get() instanceof SnakesAndLaddersActivity);
    }

    @Test
    public void playAgainstAPlayerWithoutSound() throws Exception {
        MainActivity activity = menu();
        Dialog options = openOptions(activity);
        // Selecting vsPlayer and toggling the checkbox from its checked default gives player type
        // 2 with sound off.
        options.findViewById(R.id.vsPlayer).performClick();
        options.findViewById(R.id.soundState).performClick();
        options.findViewById(R.id.optionPlay).performClick();

        assertGameIntent(next(activity), false, 2);
    }

    @Test
    public void rateItAndMoreAppsOpenTheMarket() throws Exception {
        MainActivity activity = menu();
        activity.findViewById(R.id.rateIt).performClick();
        // Each click records one intent, and next() consumes them in order, so the second check
        // sees only the search intent.
        assertView(next(activity), "market://details?id=visu.suni.snakesandladders");
        activity.findViewById(R.id.apps).performClick();
        assertView(next(activity), "market://search?q=pub:Jane+Doe&c=apps");
    }

    @Test
    public void creditsOpenAndClose() throws Exception {
        MainActivity activity = menu();
        activity.findViewById(R.id.credits).performClick();
        Dialog credits = ShadowDialog.getLatestDialog();
        assertTrue(credits.isShowing());
        credits.findViewById(R.id.credits_close).performClick();
        assertFalse(credits.isShowing());
    }

    @Test
    public void exitFinishesTheMenu() throws Exception {
        MainActivity activity = menu();
        activity.findViewById(R.id.exit).performClick();
        assertTrue(activity.isFinishing());
    }
}
