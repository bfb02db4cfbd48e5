/*
 * Ties an installation to one device by storing the hex MD5 of a fixed prefix plus the telephony
 * device ID, and checks that digest on every construction. The constructor first loads localized
 * strings once per process, then decides where the key file lives: a file under the external data
 * folder when storage is writable, otherwise a private app file of the same name. If a stored key
 * reads back and matches, or no key can be read and a new one is saved, isDRMDone reports true; on
 * a mismatch the screen is blanked and a dialog is shown whose cancel and button both finish the
 * activity and exit the process. The static activity and dialog fields let onResume re-show that
 * dialog.
 */
package com.ea.games.meinfiltrator_na;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CarrierDRM
{
	/**
	 * Holds the digest text read back from the key file, not a raw device ID.
	 */
	private String mSavedIMEI; 
	private String FILENAME = "dynamic_text.prefabs.sb";
	private String TRASH1 = "", TRASH2 = "";
	
	private String GameExtraID = "MassEffectGameID";
	
	/**
	 * Shared by the static dialog methods and the private-file fallbacks, so the constructor must
	 * run before showAlert or onResume.
	 */
	private static Activity instance = null;
	File file = null;
	private String mFilePath = "";
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	
	/**
	 * Set to true only after a matching key or a first-run save.
	 */
	private boolean DRM_DONE = false;

	/**
	 * Marks that the blocking dialog was shown, so onResume can bring it back if it is no longer
	 * showing.
	 */
	public static boolean isOnAlert = false;
	public static AlertDialog drmAlert;
	
	protected static Language language;
	private String mLocale = "";
	private String Device_IMEI;
	protected static final String RESOURCES_PATH = "multilang/";
	
    public CarrierDRM(Context context, Activity aInstance)
    {
    	setInstance(aInstance);
    	mFilePath = MassEffectActivity.SDCARD_DATA_FOLDER + "/published/data";
    	DRM_DONE = false;
    	
    	// language is static, so strings load only for the first instance in the process; lookup
    	// tries the full locale such as "en_US", then the language code "en", then the empty
    	// default.
    	if (language == null)
    	{
    		language = new Language();
    		
    		mLocale = context.getResources().getConfiguration().locale.toString();
    		String mLocaleDev = context.getResources().getConfiguration().locale.getLanguage();
    		
    		if (!language.loadStrings(mLocale))
    		{
    			if (!language.loadStrings(mLocaleDev))
    			{
    				mLocale = "";
    				language.loadStrings(mLocale);
    			}
    		}
    	}
		//get device unique ID
		TelephonyManager mTelephonyMgr = (TelephonyManager)instance.getSystemService(Context.TELEPHONY_SERVICE);
    	// This string is the input to getMd5Hash; the saved key is its digest.
    	Device_IMEI = GameExtraID + mTelephonyMgr.getDeviceId();

		String state = Environment.getExternalStorageState();
	    // A mounted card allows reading and writing, a read-only mount allows reading only, and
	    // any other state allows neither.
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    }
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    }
	    else
	    {
	        // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
	    
	    // file stays null when the card is not writable, which sends both saveHashKey and
	    // restoreHashKey to the private app file.
	    if (mExternalStorageWriteable)
	    {
	    	String newPath = mFilePath;
	    	File appDirectory = new File( newPath );
	    	appDirectory.mkdirs();
	    	file = new File(appDirectory,FILENAME);	     	
	    }
		// A read failure or missing file counts as a first run: the current device's key is saved
		// and the check passes.
		if (restoreHashKey())
		{
			if (!compareMd5Hash(mSavedIMEI, Device_IMEI))
			{
				// An empty layout replaces the content view before the dialog appears.
				instance.setContentView(new LinearLayout(context));
				showAlert();
				DRM_DONE = false;
			}
			else
			{
				DRM_DONE = true;
			}
		}
		else
	    {
			saveHashKey();
			DRM_DONE = true;
	    }
    }
    
    public boolean isDRMDone()
    {
		return this.DRM_DONE;
    }
    
	protected static void setInstance(Activity aInstance)
    {
        instance = aInstance; 
    }
	
	/**
	 * Hashes actual and compares it with savedHash, which must not be null because equals is
	 * called on it.
	 */
	public static boolean compareMd5Hash(String savedHash,String actual)
	{
		String Hash_actual = getMd5Hash(actual);
		return savedHash.equals(Hash_actual);
	}	

	public static void onResume()
	{
		// Re-shows only when a dialog was already created, is still flagged, and is not currently
		// visible.
		if ((drmAlert != null) && (isOnAlert == true)&&(drmAlert.isShowing() == false))
		{
			showAlert();
		}
	}
	public static void showAlert()
	{
		isOnAlert = true;
		// Each call builds a fresh dialog and replaces the previous reference in drmAlert.
		drmAlert = new AlertDialog.Builder(instance).create();
		drmAlert.setCancelable(true);
		// Language strings 0, 1 and 2 supply the title, the message and the button label.
		drmAlert.setTitle(Language.getString(0));
		drmAlert.setMessage(Language.getString(1));
		drmAlert.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				dialog.dismiss();
				instance.finish();
				System.exit(0);
				isOnAlert = false;
			}
		});
		drmAlert.setButton(Language.getString(2), new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialog, int which)
			{ 
				dialog.dismiss(); 
				instance.finish();
				System.exit(0);				
				isOnAlert = false;
			} 
		}); 
		drmAlert.show();	
	}

	/**
	 * Returns the lowercase hex MD5 of the input's default-charset bytes, or null if MD5 is
	 * unavailable; BigInteger drops leading zero digits, so a digest starting with byte 0x0a
	 * yields 31 hex characters and the loop adds one "0" to reach 32.
	 */
	public static String getMd5Hash(String input)
	{
		String md5 = null;
		try
		{
			//Create MessageDigest object
			MessageDigest digest = MessageDigest.getInstance("MD5");

			//Converts message digest value in base 16 (hex) 
			md5 = new BigInteger(1, digest.digest(input.getBytes())).toString(16);	
			
			while(md5.length() < 32 ) 
			{
				md5 = "0"+md5;
			}
		}
		catch(NoSuchAlgorithmException e)
		{
		}
		return md5;
	}
	
	/**
	 * The external file gets the digest between TRASH1 and TRASH2, while the private file gets the
	 * digest alone; exceptions are swallowed, so a failed write leaves no key and the next run
	 * again counts as a first run.
	 */
	public void saveHashKey()
	{
		try
		{
			FileOutputStream fos;
			if(mExternalStorageWriteable && file != null)
			{
				fos = new FileOutputStream(file);	
				fos.write(TRASH1.getBytes());
				fos.write(getMd5Hash(this.Device_IMEI).getBytes());
				fos.write(TRASH2.getBytes());
				fos.close();
			}
			else
			{
				fos = instance.openFileOutput(FILENAME,Context.MODE_PRIVATE);	
				fos.write(getMd5Hash(this.Device_IMEI).getBytes());
				fos.close();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	private boolean restoreHashKey()
	{
		boolean result = false;
		FileInputStream fis;
		try
		{
			StringBuilder inb = new StringBuilder();
			int ch;
			// Reads the external file only under the same writable condition that saveHashKey
			// used, so both methods pick the same location; a read-only card falls back to the
			// private file.
			if(mExternalStorageAvailable && mExternalStorageWriteable && file != null)
			{
				fis = new FileInputStream(file);
				if (fis != null)
				{
					while( (ch = fis.read()) != -1)
					{
						// Each byte becomes one char, which keeps hex digits intact.
						inb.append((char)ch);
					}
	
					fis.close();
					// Removes as many leading characters as TRASH1 has bytes and as many trailing
					// ones as TRASH2 has, leaving only the digest.
					inb.delete(0,TRASH1.getBytes().length);
					inb.delete(inb.length()-TRASH2.getBytes().length,inb.length());
				}
				else
				{
					return result;
				}
			}
			else
			{
				// openFileInput throws FileNotFoundException when the file is absent; the catch
				// below then returns false.
				fis = instance.openFileInput(FILENAME);
				if (fis != null)
				{
					while( (ch = fis.read()) != -1)
					{
						inb.append((char)ch);
					}
	
					fis.close();
				}
				else
				{
					return result;
				}
			}
			mSavedIMEI = inb.toString();
			fis.close();
			// Reached only when a file was fully read, so true means mSavedIMEI holds stored text.
			result = true;
		}
		catch (Exception e)
		{
		}
		return result;
	}
	

	protected static Activity getInstance()
    {
        return instance;
    }
}
