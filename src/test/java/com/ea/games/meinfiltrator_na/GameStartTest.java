/*
 * Checks a first launch with a mounted card and 2048 MB free. The content must end ready, with the
 * game still open and its last dialog closed. Every data.zip asset entry must exist under the
 * content path as a directory or as a file with identical bytes, and the done file must start with
 * the hashCode of the version string.
 */
package com.ea.games.meinfiltrator_na;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ea.games.Util;

import device.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest
{
	@Test
	public void firstLaunchInstallsEveryEntryAndTellsTheGameTheContentIsReady() throws Exception
	{
		Start.device(Environment.MEDIA_MOUNTED, 2048, Start.PHONE_ID);
		MassEffectActivity game = Start.launch();

		assertTrue(Util.isContentReady());
		assertFalse(game.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ZipInputStream data = new ZipInputStream(game.getAssets().open("data.zip"));
		for (ZipEntry entry; (entry = data.getNextEntry()) != null; )
		{
			File file = new File(Util.getContentPath(), entry.getName());
			if (entry.isDirectory())
				assertTrue(entry.getName(), file.isDirectory());
			else
				assertArrayEquals(entry.getName(), data.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
		DataInputStream flag = new DataInputStream(new FileInputStream(new File(Util.getContentPath(), "done")));
		assertEquals(Util.getVersion().hashCode(), flag.readInt());
		flag.close();
	}
}
