/*
 * Callback through which download code hands back a path and a result code.
 */
package com.eamobile.download;

public interface IDownloadActivity
{
	void onResult(String path, int result);
}
