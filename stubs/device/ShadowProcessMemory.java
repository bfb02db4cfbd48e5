/*
 * Stand-in for the device's per-process memory figures, which Robolectric's ActivityManager does not give:
 * each process asked for answers the memory that this JVM uses, in kB, as its proportional set size.
 */
package device;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager
{
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
	{
		Runtime runtime = Runtime.getRuntime();
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++)
		{
			infos[i] = new Debug.MemoryInfo();
			// Every pid gets this JVM's used memory in kB, unlike Android's per-process figures.
			infos[i].dalvikPss = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
		}
		return infos;
	}
}
