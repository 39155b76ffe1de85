package com.pelbevio.example;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.TabHostShadow;
import com.pelbevio.main.SplashActivity;
import com.pelbevio.stub.BackendServer;

/**
 * The host's part of a start under Robolectric, this machine's Android: it starts the backend stand-in,
 * launches SplashActivity as Android's launcher does, lets time pass, follows each activity that starts and
 * prints the screen that shows with its visible texts. It starts the app twice: first start, next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHostShadow.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {

	@Test
	public void start() throws Exception {
		BackendServer.start();
		System.out.println("== first start");
		launch();
		System.out.println("== next start");
		launch();
	}

	private static void launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		for (int n = 0; activity != null && n < 6; n++) {
			settle();
			show(activity);
			Intent next = shadowOf(activity).getNextStartedActivity();
			ViewPager guide = (ViewPager) activity.findViewById(R.id.guidePages);
			if (next == null && guide != null) {
				System.out.println("  (swipes to the last page and taps its start button)");
				guide.setCurrentItem(guide.getAdapter().getCount() - 1);
				settle();
				show(activity);
				View start = null;
				for (int i = 0; i < guide.getChildCount(); i++) {
					View b = guide.getChildAt(i).findViewById(R.id.btn_start);
					start = b.isShown() ? b : start;
				}
				start.performClick();
				next = shadowOf(activity).getNextStartedActivity();
			}
			activity = next == null ? null
					: (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	/** Lets one second pass on the main thread and gives the background loads time to answer. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(100);
		}
	}

	private static void show(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println(activity.getClass().getSimpleName() + ":" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
