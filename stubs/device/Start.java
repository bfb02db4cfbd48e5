/*
 * Stand-in for the phone and its home screen: the game started on a device under Robolectric. The device has a
 * mounted storage card with free space, a phone id, READ_PHONE_STATE granted as at install, and available memory;
 * the game is started by the launcher's MAIN/LAUNCHER intent, the main looper runs until the install has ended,
 * then what the engine reads through Util is printed, with the files installed. Run: mvn test -Dtest=Start
 */
package device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ea.games.Util;
import com.ea.games.meinfiltrator_na.MassEffectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static final String PHONE_ID = "356938035643809";

	// The device: the card's state and free space, the phone's id, and 1.5 GB of memory available.
	public static void device(String cardState, int freeMegabytes, String phoneId)
	{
		ShadowEnvironment.setExternalStorageState(cardState);
		int blocks = freeMegabytes * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		// Total card size is always twice the free space, unlike a real card.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 * blocks, blocks, blocks);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(phoneId);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 1536L * 1024 * 1024;
		shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
	}

	// Starts the game from the home screen, as a new process, and runs the main looper until the install has
	// ended: the content is ready, the game has finished, or an alert shows.
	public static MassEffectActivity launch() throws InterruptedException
	{
		Util.setContentReady(false);
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MassEffectActivity game = Robolectric.buildActivity(MassEffectActivity.class, home).setup().get();
		// Gives up after 1000 rounds of idling and a 10 ms sleep, so a stalled install returns the
		// game in whatever state it reached.
		for (int i = 0; i < 1000 && !Util.isContentReady() && !game.isFinishing() && alert() == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return game;
	}

	// The alert that shows, if any (a progress dialog is none).
	public static AlertDialog alert()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	@Test
	public void start() throws Exception
	{
		device(Environment.MEDIA_MOUNTED, 4096, PHONE_ID);
		launch();
		System.out.println("content ready: " + Util.isContentReady());
		System.out.println("content path: " + Util.getContentPath());
		System.out.println("version: " + Util.getVersion());
		Path content = Paths.get(Util.getContentPath());
		Files.walk(content).filter(Files::isRegularFile).sorted().forEach(file ->
			System.out.println("installed: " + content.relativize(file) + " (" + file.toFile().length() + " bytes)"));
		assertTrue(Util.isContentReady());
	}
}
