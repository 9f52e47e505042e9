/*
 * Each path is deleted in turn on the background thread and the results are ANDed, so a single
 * failure makes the whole result false.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback, on the main thread, whether every one
 * of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted(boolean deleted);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			// The non-short-circuit &= still tries every file after a failure; with no paths the
			// result stays true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}
	
	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleted(deleted);
	}
}
