/*
 * Stand-in for the device's wallpaper service under Robolectric, whose own WallpaperManager shadow fails at sdk 35:
 * it keeps the image that the game hands to WallpaperManager, so that a run can read it back.
 */
package device;

import android.app.WallpaperManager;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(WallpaperManager.class)
public class ShadowWallpaperService
{
	private byte[] wallpaper;

	@Implementation
	protected int setStream(InputStream bitmapData, Rect visibleCropHint, boolean allowBackup, int which) throws IOException
	{
		wallpaper = bitmapData.readAllBytes();
		// Always 1, unlike Android, which returns the new wallpaper's id.
		return 1;
	}

	public byte[] getWallpaper()
	{
		return wallpaper;
	}
}
