package com.ea.games.meinfiltrator_na;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public final class CreateShortcutActivity extends Activity
{
	private static String TAG = "MassEffect";
	protected static Language language = null;
	
	@Override
	public void onCreate( Bundle bundle )
	{
		
        super.onCreate(bundle);
        
        // First, build the intent to represent what's going to happen when
        // the shortcut is selected from the LauncherActivity.
        Intent result = createShortcutIntent(this, true); 

        setResult(RESULT_OK, result);
       
        finish();
	}
	
	public static final void onGameStart(Context ctx)
	{
    	SharedPreferences sharedPref = ctx.getSharedPreferences("ShortcutsInstallation", MODE_PRIVATE);
    	
    	if (sharedPref != null)
    	{
    		boolean shortcutInstalation = sharedPref.getBoolean("V140_Shortcuts_Handled", false);
    		
    		if (shortcutInstalation == false)
    		{ 
    			try
    			{
    				// uninstall old shortcut
					uninstallDeadShortcuts(ctx);
					
					installShortcut(ctx);
				} catch (Throwable e)
				{
					e.printStackTrace();
				}
				
    			SharedPreferences.Editor edit = sharedPref.edit();
    			edit.putBoolean("V140_Shortcuts_Handled", true);
    			edit.commit();
    		}
    	}
    }

	// install shortcut at home screen
	public static final void installShortcut(Context ctx)
	{
		Intent intent = createShortcutIntent(ctx, true /*installed*/);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		ctx.sendBroadcast(intent);		
	}

	// uninstall shortcut at home screen
	public static final void uninstallShortcut(Context ctx)
	{
		Intent intent = createShortcutIntent(ctx, false /*installed*/);
		intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		ctx.sendBroadcast(intent);		
	}

	// build intent to be used with install/uninstall shortcut
	protected static final Intent createShortcutIntent(Context ctx, boolean install)
	{
        Intent shortcutIntent = new Intent();
        
        // Set the intent to be delivered from the launcher
        shortcutIntent.addCategory( Intent.CATEGORY_LAUNCHER );
        
        // Target the main game activity
        ComponentName cn = new ComponentName(ctx.getPackageName(),
        		MassEffectActivity.class.getName());
        shortcutIntent.setComponent(cn);
        
        // Launch as the main entry point
        shortcutIntent.setAction( Intent.ACTION_MAIN );

        shortcutIntent.putExtra( "LaunchedFromHomeScreen", true );
        
        // Set the result
     	Intent result = new Intent();

     	// Set the intent to be delivered from the launcher
     	result.putExtra( Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent );

     	// If constructing shortcut
     	if ( install )
     	{
     		// Install the icon
     		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
     				.fromContext(ctx, R.drawable.icon);
     		result.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon );
     	}
     	
     	// Set the name of the shortcut; this name will be shown under the icon
     	String shortcutName = ctx.getResources().getString(R.string.app_name);
     	result.putExtra( Intent.EXTRA_SHORTCUT_NAME, shortcutName );

		return result;
	}	
	
	// remove old shortcuts
	protected static final void uninstallDeadShortcuts(Context ctx)
	{
        Intent shortcutIntent = new Intent();
        
        // Set the intent to be delivered from the launcher
        shortcutIntent.addCategory( Intent.CATEGORY_LAUNCHER );
        
        // Target the main game activity
        ComponentName cn = new ComponentName(ctx.getPackageName(),
        		MassEffectActivity.class.getName());
        shortcutIntent.setComponent(cn);
        
        // Launch as the main entry point
        shortcutIntent.setAction( Intent.ACTION_MAIN );

        String shortcutName = ctx.getResources().getString(R.string.app_name);
     	
     	Intent result = new Intent();

     	// Set the intent to be delivered from the launcher
     	result.putExtra( Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent );
     	
     	// Set the name of the shortcut; this name will be shown under the icon
     	result.putExtra( Intent.EXTRA_SHORTCUT_NAME, shortcutName );
     	result.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
     	ctx.sendBroadcast(result);
	}
}
