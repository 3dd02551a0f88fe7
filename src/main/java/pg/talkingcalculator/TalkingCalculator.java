/*
 * Runs a talking calculator screen: the digit, operator, bracket and memory buttons build an
 * expression as plain text in the display, and the equals button hands that text to a hidden
 * WebView page for evaluation. The page reports its result through a JavaScript alert, which
 * onJsAlert catches to show it, speak it and complete the history line that the equals button
 * opened. Up to nine history lines are kept in sHistory, with the latest three shown in a text
 * view and offered for sharing by mail. Vibration, display tint and speech settings are read from
 * the default shared preferences at start and written by the options menu. The text-to-speech
 * engine is created in onCreate after init and clear, and is shut down in onDestroy, after the
 * goodbye when speech is on.
 */
package pg.talkingcalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class TalkingCalculator extends Activity implements TextToSpeech.OnInitListener {
	/**
	 * Net count of opening minus closing brackets typed; clear does not reset it.
	 */
	public int iKL = 0;
	/**
	 * When true, the AC button re-enables the buttons through setEnableStatus(true) and restores
	 * the display text size to 30.
	 */
	public boolean bDisableState = false;
	public boolean bGCDMode = false;
	public boolean bLCMMode = false;
	public boolean bModMode = false;
	/**
	 * Checked by vib() on every button press.
	 */
	public boolean bVib = true;
	/**
	 * Tint code as read in onCreate: 1 is pink, 2 is grey, 3 is purple, and any other value means
	 * no tint. The menu handlers store the code in preferences but set this field to 0.
	 */
	public int iTextPink = 0;

	/**
	 * Gates every call to speakOut. When false, nothing is spoken and onDestroy releases the
	 * engine at once.
	 */
	public boolean bTalk = true;
	/**
	 * Set by equals so that the next digit or memory recall starts a new expression; operators
	 * clear the flag without clearing the display, so they append to the shown result.
	 */
	public boolean bHitGleich = false;
	public long lfirstParam = 0;
	public String txtMerkNewVal = "n";
	public String sMEMORY = "0";

	/**
	 * addHistoryEntry writes only slots 0 to 9 and reads up to slot 10 while shifting, so slot 10
	 * and above are never written.
	 */
	public String[] sHistory = new String[15];
	/**
	 * Counts completed entries and is also the slot where the pending entry from equals is
	 * written. It is at most 9 after any call to addHistoryEntry.
	 */
	public int iHistory = 0;

	private AdView adView;
	
	private TextToSpeech tts;

	/** implements OnInitListener */
	public void onInit(int status) {
		// Once the engine reports SUCCESS, the app name followed by the Input prompt is spoken as
		// a greeting. On failure nothing is said.
		if (status == TextToSpeech.SUCCESS) {
			speakOut(getText(R.string.app_name).toString() + getText(R.string.Input).toString());
		}
	}

	public void onDestroy() {
		adView.destroy();
		// With talk on, the engine is stopped and shut down once the goodbye is done, so that it is heard.
		if (tts != null && bTalk) {
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				public void onStart(String utteranceId) {
				}

				public void onDone(String utteranceId) {
					tts.stop();
					tts.shutdown();
				}

				// An error finishes the utterance the same way as success does, so the engine is
				// still stopped and released if the goodbye fails.
				public void onError(String utteranceId) {
					onDone(utteranceId);
				}
			});
		}
		// The listener must be set before this call so that the goodbye's completion reaches
		// onDone. With talk off, speakOut does nothing and no callback follows.
		speakOut(getText(R.string.bye).toString());
		// With talk off, no utterance is pending, so the engine is released here directly.
		if (tts != null && !bTalk) {
			tts.stop();
			tts.shutdown();
		}
		super.onDestroy();

	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		TextView txtCalc = (TextView) findViewById(R.id.editText1);
		txtCalc.setCursorVisible(false);

		init();
		clear(); // clear display

		// speakOut uses tts without a null check, so nothing may speak before this line. init()
		// and clear() do not speak.
		// The application's context keeps the engine bound after this screen is gone, until the goodbye is done.
		tts = new TextToSpeech(getApplicationContext(), this);
		
		// Any exception while reading preferences is swallowed. Settings not yet read keep their
		// field defaults, and the display stays untinted.
		try {

			// The stored flag defaults to false on first run, which overrides the field's initial
			// true.
			bVib = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext()).getBoolean(
							"vibration", false);

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			iTextPink = prefs.getInt("textpink", 0);

			// MULTIPLY blends the chosen colour into the existing background drawable rather than
			// replacing it.
			if (iTextPink == 1) {
				txtCalc.getBackground().setColorFilter(
						getResources().getColor(R.color.pink),
						PorterDuff.Mode.MULTIPLY);
			}
			if (iTextPink == 2) {
				txtCalc.getBackground().setColorFilter(
						getResources().getColor(R.color.grey),
						PorterDuff.Mode.MULTIPLY);
			}
			if (iTextPink == 3) {
				txtCalc.getBackground().setColorFilter(
						getResources().getColor(R.color.purple),
						PorterDuff.Mode.MULTIPLY);
			}

			// Read last, so a failure earlier in this block leaves speech at its default of true.
			bTalk = prefs.getBoolean("talk", true);
		} catch (Exception e) {
		}
		
		
		//Create the banner adds
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);
		LinearLayout layout = (LinearLayout) findViewById(R.id.base);
		// The banner is appended to the base layout, after the calculator views.
		layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

	}

	@Override
	public void onPause() {
		// The banner is paused before the activity's own pause step and resumed after its resume
		// step.
		adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}
	

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menubar, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		TextView txtCalc = (TextView) findViewById(R.id.editText1);

		// Each choice is saved with commit. The saved tint is what onCreate applies on the next
		// start, and the saved talk flag is read there too.
		switch (item.getItemId()) {
		case R.id.vibon: // Vibon
			bVib = true;
			editor.putBoolean("vibration", true);
			editor.commit();
			break;
		case R.id.viboff: // Vibof
			bVib = false;
			editor.putBoolean("vibration", false);
			editor.commit();
			break;
		case R.id.pdispon: // PINK
			// The field is reset to 0 while the stored code becomes 1, so the stored code only
			// reaches iTextPink on a restart.
			iTextPink = 0;
			editor.putInt("textpink", 1);
			editor.commit();
			txtCalc.getBackground().setColorFilter(
					getResources().getColor(R.color.pink),
					PorterDuff.Mode.MULTIPLY);
			break;
		case R.id.wdison:
			iTextPink = 0;
			editor.putInt("textpink", 0);
			editor.commit();
			// White under MULTIPLY leaves the background colours as they are, which undoes an
			// earlier tint. Stored code 0 means no tint on the next start.
			txtCalc.getBackground().setColorFilter(
					getResources().getColor(R.color.white),
					PorterDuff.Mode.MULTIPLY);
			break;
		case R.id.gdison:
			iTextPink = 0;
			editor.putInt("textpink", 2);
			editor.commit();
			txtCalc.getBackground().setColorFilter(
					getResources().getColor(R.color.grey),
					PorterDuff.Mode.MULTIPLY);
			break;
		case R.id.udison:
			iTextPink = 0;
			editor.putInt("textpink", 3);
			editor.commit();
			txtCalc.getBackground().setColorFilter(
					getResources().getColor(R.color.purple),
					PorterDuff.Mode.MULTIPLY);
			break;

		case R.id.talkon:
			iTextPink = 0;
			editor.putBoolean("talk", true);
			editor.commit();
			// bTalk is set before speaking so that the thanks is heard.
			bTalk = true;
			speakOut(getText(R.string.Thanks).toString());
			break;
		case R.id.talkoff:
			iTextPink = 0;
			editor.putBoolean("talk", false);
			editor.commit();
			// The confirmation is spoken while bTalk still holds its old value, and only then is
			// speech turned off.
			speakOut(getText(R.string.Ok).toString());
			bTalk = false;
			break;
		
		}
		return true;
	}

	private void resetIfOP() {
		TextView txtCalc = (TextView) findViewById(R.id.editText1);
		txtCalc.getText().toString();

	}

	/**
	 * Empties the display and sets all three mode flags to false. History, memory and the bracket
	 * count are left as they are.
	 */
	private void clear() {
		TextView txtCalc = (TextView) findViewById(R.id.editText1);
		txtCalc.setText("");
		resetIfOP();
		bGCDMode = false;
		bLCMMode = false;
		bModMode = false;
	}

	/**
	 * Shows an error dialog whose single OK button only dismisses it. The equals handler uses it
	 * for exceptions raised on the Java side.
	 */
	private void showAlert(CharSequence message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.Error);
		alertDialog.setMessage(message);

		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		alertDialog.setCancelable(true);
		alertDialog.show();

	}

	/**
	 * Same dialog shape as showAlert, titled with the history string and showing the text it is
	 * given.
	 */
	private void showHistory(CharSequence message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.HISTORY);
		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		alertDialog.setCancelable(true);
		alertDialog.show();

	}

	/**
	 * Buzzes for 30 ms when vibration is on. The service is looked up again on every call.
	 */
	private void vib() {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (bVib)
			v.vibrate(30);
	}

	/**
	 * Builds history lines in two steps. Option 0 writes "expr=" into slot iHistory without
	 * advancing, and option 1 appends the result to that slot and advances. Option 2 stores a
	 * finished line in one step. For example, equals on "2+3" stores "2+3=", then the alert result
	 * "5" turns it into "2+3=5" and iHistory goes from 0 to 1.
	 */
	public void addHistoryEntry(String sEntry, int iOption) {
		if (iOption == 0) {
			sHistory[iHistory] = sEntry + "=";
		}

		if (iOption == 1) {
			sHistory[iHistory] = sHistory[iHistory] + sEntry;
			iHistory++;
			// On reaching 10 entries, each slot takes the next one down, which drops the oldest
			// line from slot 0. Slot 9 then receives the never-written slot 10 and is overwritten
			// by the next entry, so nine lines remain.
			if (iHistory == 10) {
				for (int i = 0; i < iHistory; i++) {
					sHistory[i] = sHistory[i + 1];
				}
				iHistory = 9;
			}
		}
		if (iOption == 2) {
			sHistory[iHistory] = sEntry;
			iHistory++;
			if (iHistory == 10) {
				for (int i = 0; i < iHistory; i++) {
					sHistory[i] = sHistory[i + 1];
				}
				iHistory = 9;
			}
		}
		// The summary is refreshed after every option, including option 0, when the pending slot
		// is not yet counted and so not shown.
		setTextView();

	}

	/**
	 * Shows the last three completed entries. With one or two entries, leading newlines push them
	 * to the bottom of the three-line view, and with none the view is emptied.
	 */
	public void setTextView() {
		TextView bTextView = (TextView) findViewById(R.id.textView);

		String sOut = "";

		if (iHistory == 1) {
			sOut = "\n\n" + sHistory[0] + "\n";
		}
		if (iHistory == 2) {
			sOut = "\n" + sHistory[0] + "\n" + sHistory[1] + "\n";
		}
		if (iHistory > 2) {
			sOut = sHistory[iHistory - 3] + "\n";
			sOut = sOut + sHistory[iHistory - 2] + "\n";
			sOut = sOut + sHistory[iHistory - 1] + "\n";
		}

		bTextView.setText(sOut);

	}

	public void init() {

		ImageButton b0 = (ImageButton) findViewById(R.id.IB0);
		ImageButton b1 = (ImageButton) findViewById(R.id.IB1);
		ImageButton b2 = (ImageButton) findViewById(R.id.IB2);
		ImageButton b3 = (ImageButton) findViewById(R.id.IB3);
		ImageButton b4 = (ImageButton) findViewById(R.id.IB4);
		ImageButton b5 = (ImageButton) findViewById(R.id.IB5);
		ImageButton b6 = (ImageButton) findViewById(R.id.IB6);
		ImageButton b7 = (ImageButton) findViewById(R.id.IB7);
		ImageButton b8 = (ImageButton) findViewById(R.id.IB8);
		ImageButton b9 = (ImageButton) findViewById(R.id.IB9);
		ImageButton bAdd = (ImageButton) findViewById(R.id.IM_PLUS);
		ImageButton bSub = (ImageButton) findViewById(R.id.IM_MINUS);
		ImageButton bMul = (ImageButton) findViewById(R.id.IM_MULT);
		ImageButton bDiv = (ImageButton) findViewById(R.id.IM_DIV);
		ImageButton bEQ = (ImageButton) findViewById(R.id.IM_EQ);
		ImageButton bCA = (ImageButton) findViewById(R.id.IM_AC);
		ImageButton bPT = (ImageButton) findViewById(R.id.IM_PT);
		ImageButton bBrO = (ImageButton) findViewById(R.id.IBBRO);
		ImageButton bBrC = (ImageButton) findViewById(R.id.IBRC);
		ImageButton bBack = (ImageButton) findViewById(R.id.bBACK);
		ImageButton bHis = (ImageButton) findViewById(R.id.bHIS);
		ImageButton bMC = (ImageButton) findViewById(R.id.IB_MC);
		ImageButton bMR = (ImageButton) findViewById(R.id.IB_MR);
		ImageButton bMP = (ImageButton) findViewById(R.id.IB_MP);

		ImageButton bEmail = (ImageButton) findViewById(R.id.Mail);

		final WebView browser = (WebView) findViewById(R.id.WebView);
		browser.setWebChromeClient(new WebChromeClient());

		WebSettings settings = browser.getSettings();

		// JavaScript must be on for the page's functions and for the javascript: URLs sent by the
		// equals button to run.
		settings.setJavaScriptEnabled(true);
		browser.clearCache(true);

		// This client replaces the plain one set above, and it treats every alert from the page as
		// a result.
		browser.setWebChromeClient(new WebChromeClient() {

			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {

				TextView txtCalc = (TextView) findViewById(R.id.editText1);
				// Confirming the JsResult lets the page's script continue. Returning true stops
				// the WebView from showing its own dialog.
				result.confirm();
				txtCalc.setText(message);
				speakOut(getText(R.string.Result).toString() + message);
				// Option 1 completes the pending "expr=" line that the equals handler opened.
				addHistoryEntry(message, 1);
				return true;
			}

		});

		// The page can call into a CalculatorHandler instance under the name calc.
		browser.addJavascriptInterface(new CalculatorHandler(), "calc");

		browser.loadUrl("file:///android_asset/index.html");

		// The WebView only evaluates, and results reach the display through onJsAlert.
		browser.setVisibility(View.INVISIBLE);
		final TextView txtCalc = (TextView) findViewById(R.id.editText1);

		bHis.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// history
				vib();

				String sOut = "";
				// Lists every completed entry, oldest first. The pending slot at iHistory is not
				// included.
				for (int i = 0; i < iHistory; i++) {
					sOut = sOut + sHistory[i] + "\n";
				}

				showHistory(sOut);

			}
		});

		bEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String sOut = "";

				// Same last-three selection as setTextView, so the mail body matches the on-screen
				// summary.
				if (iHistory == 1) {
					sOut = "\n\n" + sHistory[0] + "\n";
				}
				if (iHistory == 2) {
					sOut = "\n" + sHistory[0] + "\n" + sHistory[1] + "\n";
				}
				if (iHistory > 2) {
					sOut = sHistory[iHistory - 3] + "\n";
					sOut = sOut + sHistory[iHistory - 2] + "\n";
					sOut = sOut + sHistory[iHistory - 1] + "\n";
				}
				Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Free Calculator Calculation");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sOut);
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));

			}
		});

		bMR.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView txtCalc = (TextView) findViewById(R.id.editText1);
				vib();
				// After equals, recalled memory starts a new expression instead of joining the
				// result.
				if (bHitGleich)
					clear();
				bHitGleich = false;
				String s1 = txtCalc.getText().toString();
				// Memory is text, so recall inserts it literally. If "2+3" was stored, the display
				// "4*" becomes "4*2+3".
				s1 = s1 + sMEMORY;
				txtCalc.setText(s1);

			}
		});

		bMC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				bHitGleich = false;
				// Resetting to "0" means a later recall appends a zero. The MR icon switches back
				// to the mr drawable, while MP sets mrs.
				sMEMORY = "0";
				ImageButton b_mr = (ImageButton) findViewById(R.id.IB_MR);
				b_mr.setBackgroundResource(R.drawable.mr);
			}
		});

		bMP.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView txtCalc = (TextView) findViewById(R.id.editText1);
				vib();
				bHitGleich = false;
				// Stores the whole display text, which may be an expression or empty, not an
				// evaluated number.
				sMEMORY = txtCalc.getText().toString();
				ImageButton b_mr = (ImageButton) findViewById(R.id.IB_MR);
				b_mr.setBackgroundResource(R.drawable.mrs);
				speakOut(getText(R.string.ren).toString());
			}
		});

		bBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				String txtC = txtCalc.getText().toString();
				bHitGleich = false;
				// Removes one character. Empty text and text ending in ">" are left unchanged.
				if (txtC.length() > 0) {
					if (txtC.endsWith(">") == false) {
						txtC = txtC.substring(0, txtC.length() - 1);
						txtCalc.setText(txtC);
					}

				}
			}
		});

		b0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				// Each digit key repeats this pattern. After equals the display is cleared first,
				// so pressing 7 after a result of 5 shows "7", not "57".
				if (bHitGleich)
					clear();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "0";
				txtCalc.setText(txtC);

			}
		});

		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				if (bHitGleich)
					clear();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "1";
				txtCalc.setText(txtC);

			}
		});

		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				if (bHitGleich)
					clear();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "2";
				txtCalc.setText(txtC);

			}
		});
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				if (bHitGleich)
					clear();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "3";
				txtCalc.setText(txtC);

			}
		});
		b4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				if (bHitGleich)
					clear();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "4";
				txtCalc.setText(txtC);

			}
		});
		b5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				if (bHitGleich)
					clear();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "5";
				txtCalc.setText(txtC);

			}
		});
		b6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				if (bHitGleich)
					clear();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "6";
				txtCalc.setText(txtC);

			}
		});
		b7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				if (bHitGleich)
					clear();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "7";
				txtCalc.setText(txtC);

			}
		});
		b8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				if (bHitGleich)
					clear();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "8";
				txtCalc.setText(txtC);

			}
		});
		b9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				if (bHitGleich)
					clear();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "9";
				txtCalc.setText(txtC);

			}
		});
		// Operators never clear the display, so after equals they extend the shown result: a
		// result of 5 followed by + gives "5+".
		bAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "+";
				txtCalc.setText(txtC);

			}
		});

		bSub.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "-";
				txtCalc.setText(txtC);

			}
		});

		bMul.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "*";
				txtCalc.setText(txtC);
			}
		});

		bDiv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "/";
				txtCalc.setText(txtC);
			}
		});

		bBrO.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + "(";
				txtCalc.setText(txtC);
				// The bracket count changes only here and in the closing-bracket handler.
				iKL += 1;
			}
		});

		bBrC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + ")";
				txtCalc.setText(txtC);
				iKL -= 1;
			}
		});

		bPT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();
				bHitGleich = false;
				String txtC = txtCalc.getText().toString();
				txtC = txtC + ".";
				txtCalc.setText(txtC);
			}
		});

		bCA.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView txtCalc = (TextView) findViewById(R.id.editText1);
				vib();

				clear();

				if (bDisableState == true) {
					setEnableStatus(true);
					bDisableState = false;
					txtCalc.setTextSize(30);
				}
			}
		});

		bEQ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib();

				try {
					String s = txtCalc.getText().toString();

					// The "expr=" line is opened before evaluation, and onJsAlert appends the
					// result later. An empty display still records "=" but runs nothing. Because
					// the slot is not advanced, the next equals overwrites that line.
					addHistoryEntry(s, 0);

					if (s.equals("")) {
					} else {
						// The display text is inserted unquoted as the call's argument, so
						// JavaScript evaluates the expression itself before the function runs. The
						// result comes back later through onJsAlert.
						browser.loadUrl("javascript:PerformSimpleCalculation("
								+ s + ");");
					}
					// Set right after the request, before the result arrives, so the next digit
					// press clears whatever is shown by then.
					bHitGleich = true;

				} catch (Exception e) {

					// Only exceptions thrown on the Java side reach this handler.
					showAlert(getText(R.string.MISC_Error) + " ..."
							+ e.getMessage());
				}

			}
		});

	}

	/**
	 * Enables or disables the digit, operator, equals, point, bracket, back, MR and MP buttons
	 * together. AC, MC, history and mail are not touched, so AC stays usable after a disable.
	 */
	void setEnableStatus(boolean bStatus) {
		// LightingColorFilter multiplies by CF1, which keeps every channel, and adds CF2, which
		// raises each RGB channel by 0x55 and washes the button out. Passing null removes the
		// filter.
		int CF1 = 0xffffffff;
		int CF2 = 0xff555555;

		ImageButton b0 = (ImageButton) findViewById(R.id.IB0);
		ImageButton b1 = (ImageButton) findViewById(R.id.IB1);
		ImageButton b2 = (ImageButton) findViewById(R.id.IB2);
		ImageButton b3 = (ImageButton) findViewById(R.id.IB3);
		ImageButton b4 = (ImageButton) findViewById(R.id.IB4);
		ImageButton b5 = (ImageButton) findViewById(R.id.IB5);
		ImageButton b6 = (ImageButton) findViewById(R.id.IB6);
		ImageButton b7 = (ImageButton) findViewById(R.id.IB7);
		ImageButton b8 = (ImageButton) findViewById(R.id.IB8);
		ImageButton b9 = (ImageButton) findViewById(R.id.IB9);
		ImageButton bAdd = (ImageButton) findViewById(R.id.IM_PLUS);
		ImageButton bSub = (ImageButton) findViewById(R.id.IM_MINUS);
		ImageButton bMul = (ImageButton) findViewById(R.id.IM_MULT);
		ImageButton bDiv = (ImageButton) findViewById(R.id.IM_DIV);
		ImageButton bEQ = (ImageButton) findViewById(R.id.IM_EQ);
		ImageButton bPT = (ImageButton) findViewById(R.id.IM_PT);
		ImageButton bBrO = (ImageButton) findViewById(R.id.IBBRO);
		ImageButton bBrC = (ImageButton) findViewById(R.id.IBRC);
		ImageButton bBack = (ImageButton) findViewById(R.id.bBACK);
		ImageButton bMP = (ImageButton) findViewById(R.id.IB_MP);
		ImageButton bMR = (ImageButton) findViewById(R.id.IB_MR);

		bMR.setClickable(bStatus);
		bMR.setEnabled(bStatus);
		if (bStatus == false)
			bMR.getBackground().setColorFilter(
					new LightingColorFilter(CF1, CF2));
		else
			bMR.getBackground().setColorFilter(null);

		bMP.setClickable(bStatus);
		bMP.setEnabled(bStatus);
		if (bStatus == false)
			bMP.getBackground().setColorFilter(
					new LightingColorFilter(CF1, CF2));
		else
			bMP.getBackground().setColorFilter(null);

		b0.setClickable(bStatus);
		b0.setEnabled(bStatus);
		if (bStatus == false)
			b0.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		else
			b0.getBackground().setColorFilter(null);

		b1.setClickable(bStatus);
		b1.setEnabled(bStatus);
		if (bStatus == false)
			b1.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		else
			b1.getBackground().setColorFilter(null);

		b2.setClickable(bStatus);
		b2.setEnabled(bStatus);
		if (bStatus == false)
			b2.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		else
			b2.getBackground().setColorFilter(null);

		b3.setClickable(bStatus);
		b3.setEnabled(bStatus);
		if (bStatus == false)
			b3.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		else
			b3.getBackground().setColorFilter(null);

		b4.setClickable(bStatus);
		b4.setEnabled(bStatus);
		if (bStatus == false)
			b4.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		else
			b4.getBackground().setColorFilter(null);

		b5.setClickable(bStatus);
		b5.setEnabled(bStatus);
		if (bStatus == false)
			b5.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		else
			b5.getBackground().setColorFilter(null);

		b6.setClickable(bStatus);
		b6.setEnabled(bStatus);
		if (bStatus == false)
			b6.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		else
			b6.getBackground().setColorFilter(null);

		b7.setClickable(bStatus);
		b7.setEnabled(bStatus);
		if (bStatus == false)
			b7.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		else
			b7.getBackground().setColorFilter(null);

		b8.setClickable(bStatus);
		b8.setEnabled(bStatus);
		if (bStatus == false)
			b8.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		else
			b8.getBackground().setColorFilter(null);

		b9.setClickable(bStatus);
		b9.setEnabled(bStatus);
		if (bStatus == false)
			b9.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		else
			b9.getBackground().setColorFilter(null);

		bAdd.setClickable(bStatus);
		bAdd.setEnabled(bStatus);
		if (bStatus == false)
			bAdd.getBackground().setColorFilter(
					new LightingColorFilter(CF1, CF2));
		else
			bAdd.getBackground().setColorFilter(null);

		bSub.setClickable(bStatus);
		bSub.setEnabled(bStatus);
		if (bStatus == false)
			bSub.getBackground().setColorFilter(
					new LightingColorFilter(CF1, CF2));
		else
			bSub.getBackground().setColorFilter(null);

		bMul.setClickable(bStatus);
		bMul.setEnabled(bStatus);
		if (bStatus == false)
			bMul.getBackground().setColorFilter(
					new LightingColorFilter(CF1, CF2));
		else
			bMul.getBackground().setColorFilter(null);

		bDiv.setClickable(bStatus);
		bDiv.setEnabled(bStatus);
		if (bStatus == false)
			bDiv.getBackground().setColorFilter(
					new LightingColorFilter(CF1, CF2));
		else
			bDiv.getBackground().setColorFilter(null);

		bEQ.setClickable(bStatus);
		bEQ.setEnabled(bStatus);
		if (bStatus == false)
			bEQ.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		else
			bEQ.getBackground().setColorFilter(null);

		bPT.setClickable(bStatus);
		bPT.setEnabled(bStatus);
		if (bStatus == false)
			bPT.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		else
			bPT.getBackground().setColorFilter(null);

		bBrO.setClickable(bStatus);
		bBrO.setEnabled(bStatus);
		if (bStatus == false)
			bBrO.getBackground().setColorFilter(
					new LightingColorFilter(CF1, CF2));
		else
			bBrO.getBackground().setColorFilter(null);

		bBrC.setClickable(bStatus);
		bBrC.setEnabled(bStatus);
		if (bStatus == false)
			bBrC.getBackground().setColorFilter(
					new LightingColorFilter(CF1, CF2));
		else
			bBrC.getBackground().setColorFilter(null);

		bBack.setClickable(bStatus);
		bBack.setEnabled(bStatus);
		if (bStatus == false)
			bBack.getBackground().setColorFilter(
					new LightingColorFilter(CF1, CF2));
		else
			bBack.getBackground().setColorFilter(null);

	}

	/**
	 * Disables the operators, point, brackets, AC and both memory buttons, while the digits,
	 * equals and back stay usable. Unlike setEnableStatus, this also covers AC.
	 */
	void setEnableNum() {
		int CF1 = 0xffffffff;
		int CF2 = 0xff555555;

		ImageButton bAdd = (ImageButton) findViewById(R.id.IM_PLUS);
		ImageButton bSub = (ImageButton) findViewById(R.id.IM_MINUS);
		ImageButton bMul = (ImageButton) findViewById(R.id.IM_MULT);
		ImageButton bDiv = (ImageButton) findViewById(R.id.IM_DIV);

		ImageButton bPT = (ImageButton) findViewById(R.id.IM_PT);
		ImageButton bBrO = (ImageButton) findViewById(R.id.IBBRO);
		ImageButton bBrC = (ImageButton) findViewById(R.id.IBRC);

		ImageButton bAC = (ImageButton) findViewById(R.id.IM_AC);

		ImageButton bMP = (ImageButton) findViewById(R.id.IB_MP);
		ImageButton bMR = (ImageButton) findViewById(R.id.IB_MR);

		bMR.setClickable(false);
		bMR.setEnabled(false);
		bMR.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));

		bMP.setClickable(false);
		bMP.setEnabled(false);
		bMP.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));

		bAdd.setClickable(false);
		bAdd.setEnabled(false);
		bAdd.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		bSub.setClickable(false);
		bSub.setEnabled(false);
		bSub.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		bMul.setClickable(false);
		bMul.setEnabled(false);
		bMul.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		bDiv.setClickable(false);
		bDiv.setEnabled(false);
		bDiv.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		bPT.setClickable(false);
		bPT.setEnabled(false);
		bPT.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		bBrO.setClickable(false);
		bBrO.setEnabled(false);
		bBrO.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		bBrC.setClickable(false);
		bBrC.setEnabled(false);
		bBrC.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));
		bAC.setClickable(false);
		bAC.setEnabled(false);
		bAC.getBackground().setColorFilter(new LightingColorFilter(CF1, CF2));

	}

	/**
	 * QUEUE_FLUSH drops any speech still queued, so each call interrupts the previous one. The
	 * text doubles as the utterance id that the listener set in onDestroy receives.
	 */
	private void speakOut(String text) {
		if (bTalk) {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
		}
	}

}
