/*
 * Controller with no behaviour: the constructor, setListener and the three button methods have
 * empty bodies, and createDialog returns null.
 */
package jp.co.talrovo.dialog;

import android.app.Dialog;
import android.os.Bundle;

/**
 * ダイアログコントローラ
 *
 */
public class DialogController {


	/**
	 * ダイアログコントローラリスナ
	 *
	 */
	public interface DialogListener {
	
		//ボタンが押されたときにコールされます。
		public void onPositive();
		public void onNegative();
		public void onNeutral();
	}

	public DialogController() {
		
	}

	/**
	 * The listener is not kept, so calling this has no effect.
	 */
	public void setListener(DialogListener listener) {
		
	}

	
	//実際に表示する前にダイアログを準備
	public void prepareDialog(int id, Dialog dialog, Bundle args) {}
	
	//ダイアログを生成
	public Dialog createDialog(int id, Bundle args) { return null; }


	public void onPositive() {

	}

	public void onNegative() {

	}

	public void onNeutral() {

	}
}
