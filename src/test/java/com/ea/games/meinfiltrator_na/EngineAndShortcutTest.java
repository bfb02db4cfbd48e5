/*
 * Robolectric tests of what the running game exposes to its engine through Util, of the wallpaper
 * offer, and of home-screen shortcuts. Each test sets up a simulated device with Start.device and
 * starts the game with Start.launch, which drives the main looper until the install ends. The
 * tests then read Util's static state and the broadcasts, dialogs and toasts that Robolectric
 * recorded. The shortcut tests check both the picker activity's result intent and the uninstall
 * and install broadcasts sent on game start.
 */
package com.ea.games.meinfiltrator_na;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.ea.games.Util;

import device.ShadowWallpaperService;
import device.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineAndShortcutTest
{
	@Test
	public void utilAnswersTheEngineFromTheRunningGame() throws Exception
	{
		Start.device(Environment.MEDIA_MOUNTED, 2048, Start.PHONE_ID);
		Start.launch();

		// The content path must match the folder MassEffectActivity.onCreate builds from the
		// package name.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.ea.games.meinfiltrator_na").getPath(), Util.getContentPath());
		assertTrue(new File(Util.getContentPath(), "levels/level1.dat").isFile());
		assertEquals("com.ea.games.meinfiltrator_na", Util.getPackage());
		assertEquals("1.4.0", Util.getVersion());
		// Start.device makes 1536 MB available, which is 1,610,612,736 bytes, and the expected
		// 1,572,864 is that amount in kB.
		assertEquals(1536 * 1024, Util.getTotalMemory());
		// The regex needs a positive whole number with no leading zero.
		assertTrue(ShadowLog.getLogsForTag("Util").stream().anyMatch(log -> log.msg.matches("Total memory: [1-9][0-9]*")));
	}

	/**
	 * Idles the main looper so that whatever installWallpaper queued runs before the alert is
	 * looked up. If no alert shows, Start.alert returns null and the test fails on getContext.
	 */
	private static AlertDialog offerWallpaper()
	{
		Util.installWallpaper();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog offer = Start.alert();
		assertEquals(offer.getContext().getString(R.string.WP_TITLE), shadowOf(offer).getTitle().toString());
		assertEquals(offer.getContext().getString(R.string.WP_MSG1), shadowOf(offer).getMessage().toString());
		return offer;
	}

	@Test
	public void wallpaperOfferSetsTheWallpaperOnYesOnly() throws Exception
	{
		Start.device(Environment.MEDIA_MOUNTED, 2048, Start.PHONE_ID);
		MassEffectActivity game = Start.launch();
		ShadowWallpaperService wallpaper = Shadow.extract(WallpaperManager.getInstance(game));

		// No is pressed before Yes so that a null wallpaper proves No stored nothing; in the other
		// order the image from Yes would remain.
		offerWallpaper().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(wallpaper.getWallpaper());

		offerWallpaper().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The stored bytes must equal the raw wallpaper resource read afresh, and the success
		// toast must be the latest one.
		assertArrayEquals(game.getResources().openRawResource(R.raw.wallpaper).readAllBytes(), wallpaper.getWallpaper());
		assertEquals(game.getString(R.string.WP_MSG2), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launcherPickerGetsTheGamesShortcut()
	{
		Intent pick = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		Application app = RuntimeEnvironment.getApplication();
		// The manifest must route ACTION_CREATE_SHORTCUT to CreateShortcutActivity for a
		// launcher's picker to find it.
		assertEquals(CreateShortcutActivity.class.getName(), app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);

		CreateShortcutActivity picker = Robolectric.buildActivity(CreateShortcutActivity.class, pick).setup().get();
		// setup runs the activity through onResume, and by then it must already have set its
		// result and finished.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent shortcut = shadowOf(picker).getResultIntent();
		assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.icon), icon.resourceName);
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MassEffectActivity.class.getName(), target.getComponent().getClassName());
		assertTrue(target.getBooleanExtra("LaunchedFromHomeScreen", false));
	}

	private static List<String> broadcasts()
	{
		// Actions of every broadcast sent so far in this test, in send order.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().map(Intent::getAction).toList();
	}

	@Test
	public void firstGameStartReplacesTheHomeScreenShortcutOnce() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		List<String> permissions = Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		assertTrue(permissions.contains("com.android.launcher.permission.INSTALL_SHORTCUT"));
		assertTrue(permissions.contains("com.android.launcher.permission.UNINSTALL_SHORTCUT"));
		Start.device(Environment.MEDIA_MOUNTED, 2048, Start.PHONE_ID);
		List<String> replace = List.of("com.android.launcher.action.UNINSTALL_SHORTCUT", "com.android.launcher.action.INSTALL_SHORTCUT");

		Start.launch();
		assertEquals(replace, broadcasts());
		// The second launch must add nothing, so the list still holds exactly the
		// uninstall-then-install pair.
		Start.launch();
		assertEquals(replace, broadcasts());

		CreateShortcutActivity.uninstallShortcut(app);
		// Index 2 is the first broadcast after the two from the first launch.
		Intent uninstall = shadowOf(app).getBroadcastIntents().get(2);
		assertEquals(replace.get(0), uninstall.getAction());
		assertEquals(app.getString(R.string.app_name), uninstall.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}
}
