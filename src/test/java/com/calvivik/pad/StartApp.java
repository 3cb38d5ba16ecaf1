package com.calvivik.pad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.calvivik.view.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start command, no test (it asserts nothing; the pom leaves it out of the test run):
 *   mvn test -Dtest=StartApp -Dserver=http://127.0.0.1:8090 -Duser=alice -Dpass=alice1
 * Runs the program in Robolectric from the manifest's launcher activity, follows each activity
 * the program starts, types the server, user and password on the login screen and presses login,
 * and writes a PNG of each screen it shows under target/screens. Without -Dserver it starts the
 * stand-in company server in-process (TestEnv).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

	private final File dir = new File(System.getProperty("screens", "target/screens"));
	private int shots;

	@Test
	public void run() throws Exception {
		String server = System.getProperty("server");
		if (server == null || server.length() == 0) {
			server = TestEnv.serverAddress();
		}
		String user = System.getProperty("user", "alice");
		String pass = System.getProperty("pass", "alice1");
		Application app = RuntimeEnvironment.getApplication();
		// an installed package is signed, and the user allows what the launcher asks for
		TestEnv.signWithDevelopmentCertificate();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);

		Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(next, 0);
		next.setClassName(app, launchers.get(0).activityInfo.name);
		log("launcher " + launchers.get(0).activityInfo.name + ", server " + server);
		for (int i = 0; next != null && i < 6; i++) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			String name = activity.getClass().getSimpleName();
			idle(500);
			shoot(activity, name);
			if (activity instanceof LoginActivity) {
				((EditText) activity.findViewById(R.id.chooseserver)).setText(server);
				((EditText) activity.findViewById(R.id.username)).setText(user);
				((EditText) activity.findViewById(R.id.password)).setText(pass);
				shoot(activity, name + "-typed");
				activity.findViewById(R.id.login).performClick();
			}
			next = null;
			Dialog shown = null;
			for (long end = System.currentTimeMillis() + 15000; next == null && !activity.isFinishing()
					&& System.currentTimeMillis() < end; ) {
				idle(100);
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != shown && dialog != null && dialog.isShowing()) {
					shown = dialog;
					shoot(activity, name + "-dialog");
				}
				next = shadowOf(activity).getNextStartedActivity();
			}
			if (next == null) {
				shoot(activity, name + "-after");
				next = shadowOf(activity).getNextStartedActivity();
			}
			if (next == null && activity.isFinishing() && i == 0) {
				// the launcher refused to go on (its signature check); the run begins behind it
				log(name + " closed without starting a screen; going on at LoginActivity");
				next = new Intent(app, LoginActivity.class).putExtra("shouldAutoPass", true);
			}
			if (next != null && next.getComponent() == null) {
				log(name + " started " + next + ", which is no screen of the program; stopping");
				next = null;
			}
		}
		log(shots + " screens written to " + dir.getAbsolutePath());
	}

	private void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Draws the activity's window, and a dialog showing over it, into target/screens/NN-name.png. */
	private void shoot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			return;
		}
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			canvas.drawARGB(0x80, 0, 0, 0);
			canvas.save();
			canvas.translate((bmp.getWidth() - d.getWidth()) / 2f, (bmp.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		dir.mkdirs();
		File out = new File(dir, String.format("%02d-%s.png", ++shots, name));
		FileOutputStream fos = new FileOutputStream(out);
		try {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			fos.close();
		}
		log("screen " + out.getPath());
	}

	private static void log(String text) {
		System.out.println("StartApp: " + text);
	}
}
