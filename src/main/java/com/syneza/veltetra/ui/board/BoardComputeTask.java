/*
 * Runs reloadBitmaps of one BoardRenderer on a background thread and, only when it returns true,
 * calls onBoardComputed on the main thread. The callback is held weakly so the task does not keep
 * it alive.
 */
package com.syneza.veltetra.ui.board;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class BoardComputeTask extends AsyncTask<BoardRenderer, Void, Boolean>{

	private final WeakReference<BoardComputeCallback> callbackRef;

	interface BoardComputeCallback {
		void onBoardComputed();
	}

	BoardComputeTask(BoardComputeCallback callback) {
		this.callbackRef = new WeakReference<>(callback);
	}

	@Override
	protected Boolean doInBackground(BoardRenderer... params) {
		return params[0].reloadBitmaps();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if(result){
			BoardComputeCallback callback = callbackRef.get();
			if(callback != null) {
				callback.onBoardComputed();
			}
		}
	}
}
