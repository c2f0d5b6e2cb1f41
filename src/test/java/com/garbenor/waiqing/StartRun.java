/*
 * Walks the app's start from the launcher to the main screen against the stub server, in the order
 * a phone shows it. Each later screen is built from the intent the one before it started, which
 * StartTestSupport.nextStarted returns. The clicks stand in for the user: enter on the guide,
 * agree on the privacy dialog, then the terms tick and OK on the login. show is called once per
 * step; it prints the step's visible texts and writes a PNG, numbered through the shared counter
 * mIndex.
 */
package com.garbenor.waiqing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.waiqing.activity.StartActivity;
import com.garbenor.waiqing_core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README, "Start"): the app started as a phone would, against the stub server.
 * WQApplication, then the launcher's StartActivity; each screen reached is printed (its texts) and
 * drawn to target/start/N-name.png. The privacy policy is agreed where the login screen asks, and
 * the seeded user admin logs in. Runs only with -Dstart=true.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

	/**
	 * Relative to the working directory; start creates it before the first show writes into it.
	 */
	private final File mDir = new File("target/start");
	/**
	 * Pre-incremented in show, so the files are 1-splash, 2-guide, 3-privacy, 4-login and 5-main
	 * in call order.
	 */
	private int mIndex;

	@Test
	public void start() throws Exception {
		// Boolean.getBoolean is true only when the system property "start" is "true", ignoring
		// case; otherwise Assume marks the test skipped, not failed.
		Assume.assumeTrue(Boolean.getBoolean("start"));
		mDir.mkdirs();
		// Comes before any activity is built, so the app's first requests already go to the stub.
		String base = StartTestSupport.useStubServer();
		System.out.println("stub server: " + base);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		show("splash", splash.getWindow().getDecorView());
		// Moves the main looper's clock forward by StartActivity.RemainTime milliseconds, so the
		// splash's delayed work runs; that work starts the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartActivity.RemainTime));

		Activity guide = open(StartTestSupport.nextStarted());
		show("guide", guide.getWindow().getDecorView());
		// Matches the button by its exact shown text, login_enter_app formatted with app_name. If
		// the text differs, find returns null and the click throws.
		TextView enter = find(guide.getWindow().getDecorView(), guide.getString(R.string.login_enter_app, guide.getString(R.string.app_name)));
		enter.performClick();

		Activity login = open(StartTestSupport.nextStarted());
		// The privacy dialog is the latest dialog because open idled the looper after setting up
		// the login screen.
		Dialog privacy = ShadowDialog.getLatestDialog();
		show("privacy", privacy.getWindow().getDecorView());
		final TextView agree = (TextView) privacy.findViewById(R.id.dialog_privacy_policy_tv_sure);
		// Clicks only once agree is enabled; waitFor keeps the looper running and fails after 20
		// s.
		StartTestSupport.waitFor(() -> agree.isEnabled());
		agree.performClick();
		show("login", login.getWindow().getDecorView());

		((EditText) login.findViewById(R.id.etCompany)).setText(StartTestSupport.Company);
		((EditText) login.findViewById(R.id.etUser)).setText("admin");
		((EditText) login.findViewById(R.id.etPwd)).setText("123456");
		// The terms tick comes before OK; LoginActivityTest shows that btnOK stays disabled until
		// img_agree is clicked.
		login.findViewById(R.id.img_agree).performClick();
		login.findViewById(R.id.btnOK).performClick();

		Activity main = open(StartTestSupport.nextStarted());
		// The main screen counts as loaded once the no-function notice is visible or the function
		// list has at least one child, whichever comes first.
		StartTestSupport.waitFor(() -> main.findViewById(R.id.tvNoFunction).getVisibility() == View.VISIBLE
				|| ((ViewGroup) main.findViewById(R.id.llFunctions)).getChildCount() > 0);
		show("main", main.getWindow().getDecorView());
	}

	/**
	 * Needs an intent with a component, which nextStarted guarantees. The class is loaded by name
	 * and built with the intent itself, so its extras reach the screen; idle then runs what setup
	 * posted.
	 */
	private static Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Depth-first and in child order, so the first TextView whose text has these exact characters
	 * wins; null when none does. contentEquals lets styled text match a plain String.
	 */
	private static TextView find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView tv = find(((ViewGroup) v).getChildAt(i), text);
				if (tv != null) {
					return tv;
				}
			}
		}
		return null;
	}

	/**
	 * Prints the screen's shown texts and draws it to a PNG.
	 */
	private void show(String name, View root) throws Exception {
		// Runs pending main-looper work first, so the texts and the drawing show the latest state.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder sb = new StringBuilder();
		texts(root, sb);
		File file = new File(mDir, (++mIndex) + "-" + name + ".png");
		// A view that was never laid out has width 0, so it falls back to 480 by 800; a laid-out
		// decor view keeps its own size.
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		// Measuring exactly and laying out to the same bounds gives draw the size of the bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// sb starts each text with a newline and two spaces, so each text prints indented on its
		// own line under the header.
		System.out.println("== " + name + " (" + file.getPath() + ")" + sb);
	}

	/**
	 * A view that isn't VISIBLE (INVISIBLE or GONE) is skipped together with its whole subtree. An
	 * empty TextView prints its hint instead, so an empty EditText shows its hint.
	 */
	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence t = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (t != null && t.length() > 0) {
				sb.append("\n  ").append(t);
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
