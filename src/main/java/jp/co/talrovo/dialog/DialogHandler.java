/*
 * Base class for dialog handlers in which every method is empty, and createDialog returns null.
 * Subclasses override only the hooks they need, as PostingDialogHandler does for postCallback.
 */
package jp.co.talrovo.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

/**
 * ダイアログ処理の基本クラス
 *
 */
public class DialogHandler {
	
	/**
	 * Work passed to postCallback; the base class never runs it.
	 */
	public interface Callback {
		
		public void execute();
	}


	
	//実際に表示する前にダイアログを準備
	public void prepareDialog(int id, Dialog dialog, Bundle args) {}
	
	//ダイアログを生成
	public Dialog createDialog(int id, Bundle args) { return null; }
	
	//コールバックを実行（基本クラスでは何もしない）
	public void postCallback(Callback callback) {}
	
	public void onNewIntent(Intent newIntent) {}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	//現在の状態を保存します。
	public void onSaveState(Bundle data) {}
	
	public void onPositive() {}
	
	public void onNegative() {}

}
