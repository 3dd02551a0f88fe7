/*
 * Drives the TalkingCalculator activity under Robolectric as a user would: buttons are pressed by
 * id through performClick, menu items through the activity's shadow, and results are read back
 * from the display and history TextViews, the shadow speech engine, the vibrator, dialogs and
 * started intents. Each test begins with a freshly set-up activity from start(), and restart()
 * tears it down and builds a new one so that settings which must survive a relaunch can be
 * checked.
 */
package pg.talkingcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TalkingCalculatorTest {
	/**
	 * Both are replaced by restart(), so views fetched before a restart belong to the destroyed
	 * activity.
	 */
	private ActivityController<TalkingCalculator> app;
	private TalkingCalculator calc;

	@Before
	public void start() {
		app = Robolectric.buildActivity(TalkingCalculator.class).setup();
		calc = app.get();
	}

	private void restart() {
		// The full pause, stop and destroy teardown comes first, so whatever the old activity
		// saves is what the rebuilt one reads back in the vibration, colour and talk tests.
		app.pause().stop().destroy();
		start();
	}

	private void press(int... ids) {
		for (int id : ids) {
			calc.findViewById(id).performClick();
		}
	}

	private void menu(int id) {
		shadowOf(calc).clickMenuItem(id);
	}

	private String display() {
		return ((TextView) calc.findViewById(R.id.editText1)).getText().toString();
	}

	private String rows() {
		return ((TextView) calc.findViewById(R.id.textView)).getText().toString();
	}

	private ShadowTextToSpeech speech() {
		// After a restart this is the new activity's engine, so its spoken list starts empty.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	private List<String> spoken() {
		return speech().getSpokenTextList();
	}

	private View banner() {
		LinearLayout base = calc.findViewById(R.id.base);
		return base.getChildAt(base.getChildCount() - 1);
	}

	private void engineReady() {
		// Robolectric never fires the init listener itself, so this stands in for the engine
		// finishing its start-up.
		speech().getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	@Test
	public void startGreetsOnlyWhenTheEngineIsReadyAndAddsTheBanner() {
		assertTrue(banner() instanceof AdView);
		assertEquals(View.INVISIBLE, calc.findViewById(R.id.WebView).getVisibility());
		// A failed start must stay silent; only SUCCESS brings the greeting.
		speech().getOnInitListener().onInit(TextToSpeech.ERROR);
		assertTrue(spoken().isEmpty());
		engineReady();
		assertEquals(List.of("Talking Calculator ready for input"), spoken());
	}

	@Test
	public void keysAppendToTheDisplay() {
		press(R.id.IB0, R.id.IB1, R.id.IB2, R.id.IB3, R.id.IB4, R.id.IB5, R.id.IB6, R.id.IB7, R.id.IB8,
				R.id.IB9, R.id.IM_PLUS, R.id.IM_MINUS, R.id.IM_MULT, R.id.IM_DIV, R.id.IM_PT, R.id.IBBRO, R.id.IBRC);
		assertEquals("0123456789+-*/.()", display());
	}

	@Test
	public void equalsShowsSpeaksAndRecordsTheResult() {
		press(R.id.IBBRO, R.id.IB2, R.id.IM_PLUS, R.id.IB3, R.id.IBRC, R.id.IM_MULT, R.id.IB4, R.id.IM_EQ);
		assertEquals("20", display());
		assertEquals("Result 20", speech().getLastSpokenText());
		// The rows view holds the three newest entries, newest last; with one entry the first two
		// lines are empty, hence the two leading newlines.
		assertEquals("\n\n(2+3)*4=20\n", rows());
	}

	@Test
	public void equalsWithoutAValidExpressionChangesNothing() {
		press(R.id.IM_EQ);
		assertEquals("", display());
		// "2+" cannot be evaluated, so = leaves the text, the rows and the speech untouched.
		press(R.id.IB2, R.id.IM_PLUS, R.id.IM_EQ);
		assertEquals("2+", display());
		assertEquals("", rows());
		assertTrue(spoken().isEmpty());
	}

	@Test
	public void afterEqualsADigitStartsAnewAndAnOperatorGoesOn() {
		// 1+1= shows 2, and the next digit 5 replaces it rather than giving 25.
		press(R.id.IB1, R.id.IM_PLUS, R.id.IB1, R.id.IM_EQ, R.id.IB5);
		assertEquals("5", display());
		// 5+1= shows 6, and * continues from it, so pressing 3 gives 6*3.
		press(R.id.IM_PLUS, R.id.IB1, R.id.IM_EQ, R.id.IM_MULT, R.id.IB3);
		assertEquals("6*3", display());
	}

	@Test
	public void backDropsTheLastCharacterAndLeavesAnEmptyDisplay() {
		press(R.id.IB1, R.id.IB2, R.id.bBACK);
		assertEquals("1", display());
		press(R.id.bBACK, R.id.bBACK);
		assertEquals("", display());
	}

	@Test
	public void acEmptiesTheDisplayAndKeepsHistoryAndMemory() {
		// 7= shows 7, M+ stores it, 8 starts a new entry, and AC clears only that entry.
		press(R.id.IB7, R.id.IM_EQ, R.id.IB_MP, R.id.IB8, R.id.IM_AC);
		assertEquals("", display());
		assertEquals("\n\n7=7\n", rows());
		press(R.id.IB_MR);
		assertEquals("7", display());
	}

	@Test
	public void memoryStoresRecallsAndClears() {
		engineReady();
		press(R.id.IB1, R.id.IB2, R.id.IB_MP);
		assertEquals("Stored in memory", speech().getLastSpokenText());
		View mr = calc.findViewById(R.id.IB_MR);
		assertEquals(R.drawable.mrs, shadowOf(mr.getBackground()).getCreatedFromResId());
		// MR appends the stored 12 after an operator.
		press(R.id.IM_PLUS, R.id.IB_MR);
		assertEquals("12+12", display());
		// = gives 24, and MR, like a digit, then replaces the result with 12.
		press(R.id.IM_EQ, R.id.IB_MR);
		assertEquals("12", display());
		// After MC, MR appends 0 to the 12, giving 120, and the button drops back to its plain
		// drawable.
		press(R.id.IB_MC, R.id.IB_MR);
		assertEquals("120", display());
		assertEquals(R.drawable.mr, shadowOf(mr.getBackground()).getCreatedFromResId());
	}

	@Test
	public void historyListsNineEntriesOldestFirst() {
		int[] digits = {R.id.IB0, R.id.IB1, R.id.IB2, R.id.IB3, R.id.IB4, R.id.IB5, R.id.IB6, R.id.IB7, R.id.IB8, R.id.IB9};
		for (int digit : digits) {
			// Ten entries, 0= to 9=, are made; the dialog keeps the nine newest, so 0=0 is gone,
			// while the rows view keeps three.
			press(digit, R.id.IM_EQ);
		}
		press(R.id.bHIS);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("History", dialog.getTitle().toString());
		assertEquals("1=1\n2=2\n3=3\n4=4\n5=5\n6=6\n7=7\n8=8\n9=9\n", dialog.getMessage().toString());
		assertEquals("7=7\n8=8\n9=9\n", rows());
	}

	@Test
	public void mailSendsTheThreeNewestEntries() {
		// Four entries are made, and only 2=, 3= and 4= reach the mail text.
		press(R.id.IB1, R.id.IM_EQ, R.id.IB2, R.id.IM_EQ, R.id.IB3, R.id.IM_EQ, R.id.IB4, R.id.IM_EQ, R.id.Mail);
		Intent chooser = shadowOf(calc).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Free Calculator Calculation", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("2=2\n3=3\n4=4\n", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private boolean buzzes() {
		// Advancing the clock a second lets any earlier 30 ms buzz run out, so isVibrating
		// reflects only this press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		press(R.id.IB1);
		Vibrator vibrator = (Vibrator) calc.getSystemService(Context.VIBRATOR_SERVICE);
		return shadowOf(vibrator).isVibrating() && shadowOf(vibrator).getMilliseconds() == 30;
	}

	@Test
	public void vibrationIsSavedAndBuzzesOnlyWhenOn() {
		assertFalse(buzzes());
		menu(R.id.vibon);
		assertTrue(buzzes());
		restart();
		assertTrue(buzzes());
		menu(R.id.viboff);
		assertFalse(buzzes());
		restart();
		assertFalse(buzzes());
	}

	private void assertDisplayColour(int colour) {
		assertEquals(new PorterDuffColorFilter(calc.getResources().getColor(colour), PorterDuff.Mode.MULTIPLY),
				calc.findViewById(R.id.editText1).getBackground().getColorFilter());
	}

	@Test
	public void displayColourIsAppliedSavedAndRestored() {
		menu(R.id.pdispon);
		assertDisplayColour(R.color.pink);
		menu(R.id.udison);
		assertDisplayColour(R.color.purple);
		restart();
		// The purple choice is stored as 3 and survives the restart; white is stored as 0.
		assertEquals(3, calc.iTextPink);
		assertDisplayColour(R.color.purple);
		menu(R.id.wdison);
		assertDisplayColour(R.color.white);
		restart();
		assertEquals(0, calc.iTextPink);
	}

	@Test
	public void talkOffSilencesEverythingUntilTalkOn() {
		menu(R.id.talkoff);
		press(R.id.IB1, R.id.IM_EQ, R.id.IB_MP);
		// Only the acknowledgement is spoken; the result and the memory notice are not.
		assertEquals(List.of("Ok, talking is off"), spoken());
		restart();
		engineReady();
		press(R.id.IB1, R.id.IM_EQ);
		// The off setting survives a restart even with the engine ready.
		assertTrue(spoken().isEmpty());
		menu(R.id.talkon);
		assertEquals(List.of("Thanks, talking is on"), spoken());
	}

	@Test
	public void pauseResumeAndExitReachBannerAndSpeech() {
		View banner = banner();
		app.pause();
		// The activity pauses and resumes the banner along with itself; the ad stub shows this by
		// disabling the view.
		assertFalse(banner.isEnabled());
		app.resume();
		assertTrue(banner.isEnabled());
		List<String> spokenAtTeardown = new ArrayList<>();
		// This proxy records the last spoken text as the activity is destroyed, before any work
		// posted to the main looper runs.
		calc.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
					if (method.getName().equals("onActivityDestroyed")) {
						spokenAtTeardown.add(speech().getLastSpokenText());
					}
					return null;
				}));
		app.pause().stop().destroy();
		assertEquals(List.of("Goodbye"), spokenAtTeardown);
		// Stop and shutdown happen only once the main looper is idled, after the Goodbye has been
		// spoken.
		assertFalse(speech().isStopped());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(speech().isStopped());
		assertTrue(speech().isShutdown());
	}
}
