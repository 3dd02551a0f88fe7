// Stand-in for the phone, under Robolectric: it starts the app as the launcher icon would, reports the speech
// engine ready, presses each key or menu item named in -Dkeys (`restart` closes the app and starts it again),
// and prints what a person would see and hear.
package pg.talkingcalculator.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class Phone {
	private final List<String> spoken = new ArrayList<>();

	@Test
	public void run() throws Exception {
		ActivityController<? extends Activity> app = start();
		for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
			Activity activity = app.get();
			if (key.equals("restart")) {
				TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
				app.pause().stop().destroy();
				// A device runs posted work by itself; here the main looper is idled so the app's
				// closing stop and shutdown happen before they are reported.
				shadowOf(Looper.getMainLooper()).idle();
				spoken.addAll(shadowOf(tts).getSpokenTextList());
				System.out.println("closed: speech engine stopped " + shadowOf(tts).isStopped() + ", shut down "
						+ shadowOf(tts).isShutdown());
				app = start();
			} else if (!key.isEmpty()) {
				int id = activity.getResources().getIdentifier(key, "id", activity.getPackageName());
				View view = activity.findViewById(id);
				if (view != null) {
					view.performClick();
				} else {
					shadowOf(activity).clickMenuItem(id);
				}
			}
		}
		Activity activity = app.get();
		spoken.addAll(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
		System.out.println("display: " + ((TextView) activity.findViewById(pg.talkingcalculator.R.id.editText1)).getText());
		System.out.println("history rows:\n" + ((TextView) activity.findViewById(pg.talkingcalculator.R.id.textView)).getText());
		System.out.println("spoken: " + spoken);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		System.out.println("vibrated: " + (shadowOf(vibrator).getMilliseconds() > 0 ? shadowOf(vibrator).getMilliseconds() + " ms" : "no"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
		}
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			System.out.println("started: " + describe(started));
		}
	}

	/** Starts the launcher's activity and reports the speech engine ready, as a device does. */
	private ActivityController<? extends Activity> start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> app = Robolectric.buildActivity(main, launch).setup();
		// A device's engine calls this listener later, on its own; here it is called with SUCCESS
		// at once, right after setup.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return app;
	}

	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(intent.getAction());
		if (intent.getType() != null) {
			text.append(" (").append(intent.getType()).append(")");
		}
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
			Object value = extras.get(key);
			text.append("\n  ").append(key).append(" = ").append(value instanceof Intent ? describe((Intent) value) : value);
		}
		return text.toString();
	}
}
