/*
 * Robolectric tests of launches after the first, each set up with Start.device and Start.launch. A
 * relaunch with a matching done flag installs nothing. A stale version flag triggers an update
 * check that restores only missing or changed files. A card installed under another phone id is
 * refused. Strings follow the device locale. A missing card or too little space gives an alert
 * whose button closes the game. Several tests rewrite installed files or the done flag between
 * launches to force one of these paths.
 */
package com.ea.games.meinfiltrator_na;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.ea.games.Util;

import device.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RelaunchAndDeviceCheckTest
{
	/**
	 * Recognisable content, so a file still holding it after a launch was not extracted again.
	 */
	private static final byte[] MARK = "written by the test".getBytes();

	// Overwrites an installed file and keeps its time, so that it still counts as up to date.
	private static File mark(String name) throws Exception
	{
		File file = new File(Util.getContentPath(), name);
		long time = file.lastModified();
		Files.write(file.toPath(), MARK);
		// The time is restored after the write because the write itself updates it.
		file.setLastModified(time);
		return file;
	}

	@Test
	public void relaunchOnTheSameDevicePassesAndDoesNotInstallAgain() throws Exception
	{
		Start.device(Environment.MEDIA_MOUNTED, 2048, Start.PHONE_ID);
		Start.launch();
		File level = mark("levels/level1.dat");
		// The install dialog from the first launch; assertSame later proves the relaunch opened no
		// new one.
		Dialog install = ShadowDialog.getLatestDialog();

		MassEffectActivity game = Start.launch();
		assertTrue(Util.isContentReady());
		assertFalse(game.isFinishing());
		assertSame(install, ShadowDialog.getLatestDialog());
		assertArrayEquals(MARK, Files.readAllBytes(level.toPath()));
	}

	@Test
	public void anotherVersionChecksForUpdatesAndExtractsMissingOrChangedEntries() throws Exception
	{
		Start.device(Environment.MEDIA_MOUNTED, 2048, Start.PHONE_ID);
		Start.launch();
		byte[] version = Files.readAllBytes(new File(Util.getContentPath(), "version.txt").toPath());
		byte[] level2 = Files.readAllBytes(new File(Util.getContentPath(), "levels/level2.dat").toPath());
		File upToDate = mark("levels/level1.dat");
		File changed = mark("version.txt");
		// A new time makes version.txt the changed entry, while level1.dat keeps its old time
		// despite its new bytes.
		changed.setLastModified(System.currentTimeMillis());
		File missing = new File(Util.getContentPath(), "levels/level2.dat");
		missing.delete();
		File flag = new File(Util.getContentPath(), "done");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(flag));
		// A flag holding another version's hashCode forces the update check instead of a plain
		// relaunch.
		out.writeInt("0.9".hashCode());
		out.close();

		Start.launch();
		ShadowProgressDialog progress = shadowOf((ProgressDialog) ShadowDialog.getLatestDialog());
		assertEquals("Checking for updates...", progress.getMessage().toString());
		assertTrue(Util.isContentReady());
		assertArrayEquals(version, Files.readAllBytes(changed.toPath()));
		assertArrayEquals(level2, Files.readAllBytes(missing.toPath()));
		// The marked file keeps the test's bytes, so the update does not compare contents.
		assertArrayEquals(MARK, Files.readAllBytes(upToDate.toPath()));
		DataInputStream in = new DataInputStream(new FileInputStream(flag));
		assertEquals(Util.getVersion().hashCode(), in.readInt());
		in.close();
	}

	@Test
	public void theSameCardInAnotherDeviceIsRefusedInTheDevicesLanguage() throws Exception
	{
		Start.device(Environment.MEDIA_MOUNTED, 2048, "another phone");
		// Static fields keep their values across launches in one JVM, so language is cleared
		// before a launch whose locale matters.
		CarrierDRM.language = null;
		Start.launch();
		Start.device(Environment.MEDIA_MOUNTED, 2048, Start.PHONE_ID);
		// Without the flag the next launch, now with the right phone id, cannot pass as a plain
		// relaunch and meets the card installed under the other id.
		new File(Util.getContentPath(), "done").delete();

		MassEffectActivity game = Start.launch();
		CarrierDRM.isOnAlert = false;
		AlertDialog alert = Start.alert();
		assertEquals("Device check failed", shadowOf(alert).getTitle().toString());
		assertEquals("This copy of the game was installed on another device and cannot run on this one.", shadowOf(alert).getMessage().toString());
		assertEquals("Exit", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertFalse(Util.isContentReady());
		assertFalse(new File(Util.getContentPath(), "done").exists());
		// The alert is only shown, not answered, so the game stays open.
		assertFalse(game.isFinishing());
	}

	@Test
	@Config(qualifiers = "fr-rCA")
	public void languageFallsBackToTheLanguageThenToTheDefaultStrings() throws Exception
	{
		Start.device(Environment.MEDIA_MOUNTED, 2048, Start.PHONE_ID);
		CarrierDRM.language = null;
		Start.launch();
		assertEquals("Quitter", Language.getString(2));

		RuntimeEnvironment.setQualifiers("de-rDE");
		CarrierDRM.language = null;
		Start.launch();
		// After the switch to de-DE, id 2 must be the default English text, as in the device-check
		// alert.
		assertEquals("Exit", Language.getString(2));
	}

	@Test
	public void noCardOrTooLittleSpaceGivesAnAlertWhoseButtonClosesTheGame() throws Exception
	{
		// Both cases get 500 MB free. With the card removed the card message is expected, and with
		// it mounted the space message, since 500 MB is below the 750 MB asked for.
		String[][] cases = {
			{Environment.MEDIA_REMOVED, "Storage card is not found. Please insert storage card and restart application."},
			{Environment.MEDIA_MOUNTED, "750MB is required for your game. Insert or clear space on your SD memory card."}};
		for (String[] c : cases)
		{
			Start.device(c[0], 500, Start.PHONE_ID);
			MassEffectActivity game = Start.launch();
			AlertDialog alert = Start.alert();
			assertEquals(c[1], shadowOf(alert).getMessage().toString());
			Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			assertEquals(View.VISIBLE, ok.getVisibility());
			assertFalse(ok.getText().toString().isEmpty());
			ok.performClick();
			// Idling runs the click's handler, after which the game must be finishing with no
			// content ready.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(game.isFinishing());
			assertFalse(Util.isContentReady());
		}
	}
}
