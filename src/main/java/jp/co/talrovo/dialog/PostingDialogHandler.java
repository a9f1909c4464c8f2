/*
 * Runs each callback after postCallback returns, on the looper of the thread that called it.
 */
package jp.co.talrovo.dialog;

import android.os.Handler;

/**
 * コールバックを Handler に post して実行するダイアログハンドラ
 *
 */
public class PostingDialogHandler extends DialogHandler {

	@Override
	public void postCallback(final Callback callback) {
		
		// Binds to the calling thread's Looper, so a thread without a looper cannot use this.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {

				callback.execute();
			}
		});
	}
}
