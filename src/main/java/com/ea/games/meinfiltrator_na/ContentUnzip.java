/*
 * Extracts the bundled "data.zip" asset into Android/data/<package> on external storage on a
 * background thread, after checking that the card is mounted and has at least 750 MB free; if
 * either check fails, only an error alert is shown. A "done" marker file holds the int hash of the
 * app's version string: with no marker the archive is installed, with a different hash it is rerun
 * as an update that rewrites only entries missing on disk or whose timestamps differ, and with a
 * matching hash nothing is extracted. UI work (progress dialog, alerts) is posted to the supplied
 * handler, and the outcome reaches the IDownloadActivity as onResult with RESULT_OK, or
 * RESULT_CANCELED once an alert's OK is pressed. A back press on the progress dialog sets a static
 * cancel flag that the extraction loop and the result handler both check.
 */
package com.ea.games.meinfiltrator_na;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;

import com.ea.games.Util;
import com.eamobile.download.IDownloadActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ContentUnzip implements Runnable {

	private static final String TAG = "";
	
	private Thread thr = null;
	
	private ProgressDialog progress = null;
	
	private Activity activity = null;
	
	private Handler handler;
	private IDownloadActivity downloadActivity = null;
	
	/**
	 * Relative part only; the constructor prepends the storage root and appends the package name,
	 * giving for example /mnt/sdcard/Android/data/pkg.
	 */
	private String UNPACK_FOLDER = "/Android/data/";
	
	/**
	 * Marker file inside the unpack folder; it stores the version hash as a 4-byte int.
	 */
	private static final String 	FLAG_UNPACK_DONE = "done";
	
	/**
	 * Progress bar maximum; each non-directory entry advances the bar by one step.
	 */
	private static final int PACK_SIZE = 982;
	
	/**
	 * Steps counted while the progress dialog does not exist yet, applied in one call once it
	 * does.
	 */
	private int increment;
	
	/**
	 * Read by the posted runnable when it runs, not when showAlert is called.
	 */
	private static String errorMessage = null;
	
	private static boolean userCancel = false;
	
	/**
	 * True when the marker exists but its hash differs from the current version; it picks the
	 * dialog message and skips the data-folder creation.
	 */
	private static boolean checkingForUpdates = false;

	public ContentUnzip(Activity main,IDownloadActivity da,Handler hdr) {
		activity = main;
		downloadActivity = da;
		handler = hdr;

		UNPACK_FOLDER = Environment.getExternalStorageDirectory().getPath() + UNPACK_FOLDER + main.getPackageName();
		//check availability of predefined size
		boolean isSdCardAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(isSdCardAvailable == false){
			//alert message no memory card
			showAlert("Storage card is not found. Please insert storage card and restart application.");		
		}else{
			File path = Environment.getExternalStorageDirectory(); 
			StatFs stat = new StatFs(path.getPath()); 
			long blockSize = stat.getBlockSize(); 
			long availableBlocks = stat.getAvailableBlocks(); 
			// Free space in whole megabytes: 200000 blocks of 4096 bytes is 819200000 bytes, which
			// gives 781 and passes the 750 check.
			long availableSize = availableBlocks * blockSize / 1024 / 1024; 
			Log.d(TAG, "availableSize = " + availableSize);
	
			Log.d(TAG, "path=" + path.toString());
			Log.d(TAG, "available blocks="+availableBlocks+" total blocks="+stat.getBlockCount() +" size="+stat.getBlockSize());
			if(availableSize < 750){
				//alert message not enough free space
				showAlert("750MB is required for your game. Insert or clear space on your SD memory card.");
			} else {
				// The worker starts only when both checks pass; otherwise run never executes and
				// the alert alone drives onResult.
				thr = new Thread(this);
				thr.start();
			}
		}
	}
	
	private void showAlert(String message)
	{
		errorMessage = message;
		// The dialog is built on the handler's thread; its OK button posts RESULT_CANCELED to the
		// download activity.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try{
					Log.e(TAG, errorMessage);
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(activity);
					alt_bld.setMessage(errorMessage)
					       .setCancelable(false)
					       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									handler.post(new Runnable() {
										@Override
										public void run() {
											downloadActivity.onResult(UNPACK_FOLDER, Activity.RESULT_CANCELED);
										}
									});
					           }
					       });
					AlertDialog alert = alt_bld.create();
					alert.show();
				}
				catch (Exception e) 
				{
					Log.e(TAG, "showAlert(" + errorMessage + ")", e);
				}
			}
		});
	}
	
	public void run() {
		
		// Runs on the worker thread; unpack returns null on success or an error message.
		final String unpacked = unpack();
		// The result is handled on the handler, after the progress dialog's post, with or without a dialog.
		handler.post(new Runnable() {
			@Override
			public void run() {
				String result = unpacked;
				if(progress != null)
					progress.dismiss();
				// A user cancel takes precedence over any result; a null result reports RESULT_OK,
				// and an error text is replaced by the missing-card message if the card has been
				// unmounted by then.
				if(userCancel)
					showAlert("Installation canceled by user.");
				else{
					if (result == null){
						handler.post(new Runnable() {
							@Override
							public void run() {
								downloadActivity.onResult(UNPACK_FOLDER, Activity.RESULT_OK);
							}
						});
					}
					else {
						if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
							result = "Storage card is not found. Please insert storage card and restart application.";
						}
						showAlert(result);
					}
				}
			}
		});
		// Cleared when the worker finishes.
		thr = null;
	}
	
	private String getOutFilePath(String filename) {
		return UNPACK_FOLDER + "/" + filename;
	}

	/**
	 * Unpack zip file into sdcard.
	 * @return Null if unpacking success or error description on fail.
	 */
	private String unpack()
	{
		File fdone = new File(getOutFilePath(FLAG_UNPACK_DONE));

		String errorMsg = "Cannot open file \"data.zip\"";
		
		InputStream istr;
		
		try
		{
			// The asset opens first, so a missing archive is an error even if the marker exists.
			istr = activity.getAssets().open("data.zip");
		} catch (IOException e)
		{
			return errorMsg;
		}

		if (fdone.exists())
		{
			FileInputStream fileIn = null;
			DataInputStream dis;
			int version;
			try
			{
				fileIn = new FileInputStream(fdone);
				dis = new DataInputStream(fileIn);
				// readInt needs 4 bytes; a short or unreadable marker closes both streams and
				// returns an error.
				version = dis.readInt();
			} catch (Exception e)
			{
				try
				{
					if (fileIn != null) fileIn.close();
					istr.close();
				} catch (Exception ce)
				{
				}
				return "Cannot read version \"" + fdone.getName() + "\"";
			}
			
			try
			{
				dis.close();
				fileIn.close();
			} catch (Exception e)
			{
			}

			// A marker written under one version name and read after the app reports another holds
			// a different hash, so this run becomes an update.
			checkingForUpdates = version != Util.getVersion().hashCode();
		}
		
		// Otherwise the asset stream is closed and null is returned, which run treats as success.
		if (!fdone.exists() || checkingForUpdates)
		{
			// The dialog is created later on the handler's thread, so progress may still be null
			// during the first entries; increment covers that gap.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					progress = new ProgressDialog(activity)
					{
						@Override
						public void onBackPressed()
						{
							super.onBackPressed();
							// The dialog is not cancelable, so super leaves it open; the flag is
							// what stops the loop before its next entry.
							userCancel = true;
						}
						@Override
						public boolean onKeyUp(int keyCode, android.view.KeyEvent event)
						{
							// The search key is consumed so it does not reach the default
							// handling.
							if (keyCode == KeyEvent.KEYCODE_SEARCH)
								return true;
							else
								return super.onKeyUp(keyCode, event);
						}
					};
					progress.setCancelable(false);
					progress.setIcon(R.drawable.icon);
					progress.setTitle(R.string.app_name);
					if (!checkingForUpdates)
						progress.setMessage("Installing...");
					else
						progress.setMessage("Checking for updates...");
					progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progress.setMax(PACK_SIZE);
					progress.show();
				}
			});

			if (!checkingForUpdates)
			{
				// Created only on a first install; the path is "/sdcard" followed by the
				// data-folder constant.
				File tmpFile = new File("/sdcard" + MassEffectActivity.SDCARD_DATA_FOLDER);
				try
				{
					tmpFile.mkdirs();
				} catch (Exception e)
				{
					return "Cannot create directory \"" + tmpFile.getName() + "\"";
				}
			}

			ZipInputStream zin = new ZipInputStream(istr);

			ZipEntry entry;

			int len;
			byte[] buffer = new byte[1024];
			
			increment = 1;
			
			// Cancellation is checked between entries, so an entry already being copied is
			// finished first.
			while (!userCancel)
			{
				try
				{
					// Lets other threads run between entries.
					Thread.yield();
				} catch (Exception e)
				{
				}
				
				errorMsg = "Error reading entry from zip";
				try
				{
					entry = zin.getNextEntry();
				} catch (IOException e)
				{
					return errorMsg;
				}
				if (entry == null)
					break;

				File tmpFile = new File(getOutFilePath(entry.getName()));

				// Only extract entries that are missing or changed
				if (!tmpFile.exists() || entry.getTime() != tmpFile.lastModified())
				{
					// Directory entries only create folders; file entries also create any missing
					// parent folder.
					if (entry.isDirectory())
					{
						try
						{
							tmpFile.mkdirs();
						} catch (Exception e)
						{
							return "Cannot create directory \"" + tmpFile.getName() + "\"";
						}
					} else
					{
						File dir = tmpFile.getParentFile();

						if (!dir.exists())
						{
							try
							{
								dir.mkdirs();
							} catch (Exception e)
							{
								return "Cannot create directory \"" + dir.getName() + "\"";
							}
						}

						OutputStream ostr;
						try
						{
							ostr = new FileOutputStream(tmpFile);
						} catch (Exception e)
						{
							return "Cannot open \"" + tmpFile.getName() + "\" for writing.";
						}

						try
						{
							// Copies through a 1024-byte buffer until read returns no more bytes
							// for the current entry.
							while ((len = zin.read(buffer)) > 0)
							{
								ostr.write(buffer, 0, len);
							}
							ostr.flush();
						} catch (Exception e)
						{
							e.printStackTrace();
							try
							{
								ostr.close();
							} catch (Exception ce)
							{
							}
							return "Error writing file \"" + tmpFile.getName() + "\"";
						}

						try
						{
							ostr.close();
						} catch (Exception e)
						{
						}
					}

					// Matching the file's modified time to the entry's time is what lets a later
					// update skip this entry by the comparison above.
					tmpFile.setLastModified(entry.getTime());
				}
				// Every file entry counts toward progress, whether it was extracted or skipped;
				// directories do not.
				if (!entry.isDirectory())
				if (progress != null)
				{
					progress.incrementProgressBy(increment);
					increment = 1;
				}
				else
				{
					increment++;
				}	
			}

			try
			{
				if (zin != null) zin.close();
				if (istr != null) istr.close();
			} catch (Exception e)
			{
			}

			// The marker is written only after a complete pass, so a cancelled run starts over on
			// the next launch.
			if (!userCancel)
			{
				OutputStream ostr;
				DataOutputStream dos;
				try
				{
					ostr = new FileOutputStream(fdone);
					dos = new DataOutputStream(ostr);
					// Stores the current version's hash for the comparison on the next launch.
					dos.writeInt(Util.getVersion().hashCode());
					dos.flush();
				} catch (Exception e)
				{
					return "Error writing file \"" + fdone.getName() + "\"";
				}
				try
				{
					if (dos != null) dos.close();
					if (ostr != null) ostr.close();
				} catch (Exception e)
				{
				}
			}

		}
		else
		{
			try
			{
				istr.close();
			} catch (Exception e)
			{
			}
		}

		// Also returned after a cancel; run checks userCancel before looking at this value.
		return null;
	}
}
