/*
 * Starting activity of the game. onCreate stores the activity and a data folder on external
 * storage in static fields, then calls CreateShortcutActivity.onGameStart. It builds a
 * ContentUnzip only when the CarrierDRM check reports done, passing itself as the
 * IDownloadActivity together with dialogHandler. A result through onResult either marks content
 * ready or finishes the activity, and a "show" message on dialogHandler opens the wallpaper offer.
 */
package com.ea.games.meinfiltrator_na;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ea.games.Util;
import com.eamobile.download.IDownloadActivity;

import java.io.IOException;

public class MassEffectActivity extends Activity implements IDownloadActivity
{
	private static final String TAG = "MassEffect";

	public static String SDCARD_DATA_FOLDER;
	public static Activity activity;
	public static MassEffectActivity meactivity;

	public Handler dialogHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Comparing from the literal tolerates a null obj, and any other message is ignored.
			if ("show".equals(msg.obj))
				offerWallpaper();
		}
	};

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		activity = meactivity = this;
		// For this package it gives <external storage>/Android/data/com.ea.games.meinfiltrator_na.
		SDCARD_DATA_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName();
		CreateShortcutActivity.onGameStart(this);
		if (new CarrierDRM(this, this).isDRMDone())
			new ContentUnzip(this, this, dialogHandler);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		CarrierDRM.onResume();
	}

	public void onResult(String path, int result)
	{
		// Any code other than RESULT_OK, such as RESULT_CANCELED, closes the game.
		if (result == RESULT_OK)
			Util.setContentReady(true);
		else
			finish();
	}

	private void offerWallpaper()
	{
		new AlertDialog.Builder(this)
			.setTitle(R.string.WP_TITLE)
			.setMessage(R.string.WP_MSG1)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// On an IOException the toast is skipped and the failure is only logged,
						// and the dialog still closes.
						WallpaperManager.getInstance(MassEffectActivity.this).setStream(getResources().openRawResource(R.raw.wallpaper));
						Toast.makeText(MassEffectActivity.this, R.string.WP_MSG2, Toast.LENGTH_LONG).show();
					}
					catch (IOException e)
					{
						Log.e(TAG, "Cannot set the wallpaper", e);
					}
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.show();
	}
}
