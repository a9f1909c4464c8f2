/*
 * Builds a dialog that cannot be cancelled, from the title, message and button labels stored in
 * the fragment's arguments, and sends button clicks to the listener held in the static
 * AppUtils.fragmentListener. Callers create it with newInstance or newInstanceWithNegative and
 * then call showWithListener, which stores the listener before showing the fragment.
 * onCreateDialog reads the arguments, and each button's click handler reads the static listener,
 * clears it, calls it and then cancels the dialog.
 */
package jp.co.talrovo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmDialogFragment extends DialogFragment {
	
	// Dialog Fragment クラスとのデータ受け渡し
	
	public interface ButtonListener {

		void onPositive();
		void onNegative();
	}
	
	private ButtonListener getListener() {
		
		//ダイアログ作成時に指定されたリスナを返す（nullの場合あり）
		return AppUtils.fragmentListener;
	}

	/**
	 * No "negative_text" is stored here, so onCreateDialog finds null and shows only the positive
	 * button.
	 */
	public static ConfirmDialogFragment newInstance(String title, String message, String positiveLabel) {

		Bundle extras = new Bundle();
		extras.putString("title", title);
		extras.putString("message", message);
		extras.putString("positive_text", positiveLabel);

		ConfirmDialogFragment f = new ConfirmDialogFragment();
		f.setArguments(extras);

		return f;
	}

	/**
	 * If negativeLabel is null, getString later returns null and the dialog has no negative
	 * button, the same as with newInstance.
	 */
	public static ConfirmDialogFragment newInstanceWithNegative(String title, String message, String positiveLabel, String negativeLabel) {

		Bundle extras = new Bundle();
		extras.putString("title", title);
		extras.putString("message", message);
		extras.putString("positive_text", positiveLabel);
		extras.putString("negative_text", negativeLabel);

		ConfirmDialogFragment f = new ConfirmDialogFragment();
		f.setArguments(extras);

		return f;
	}

	/**
	 * The listener may be null; clicks then only close the dialog.
	 */
	public void showWithListener(FragmentManager manager, String tag, ButtonListener listener) {
		
		//静的変数でリスナを登録して表示
		AppUtils.fragmentListener = listener;
		super.show(manager, tag);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// 引数から必要な情報を読み出し
		String title = null;
		String message = null;
		String positiveText = null;
		String negativeText = null;

		Bundle extras = getArguments();
		// Arguments are null if the fragment was made with the plain constructor; all four values
		// then stay null, giving no title or message, an "OK" button and no negative button.
		if (extras != null) {

			title = extras.getString("title");
			message = extras.getString("message");
			positiveText = extras.getString("positive_text");
			negativeText = extras.getString("negative_text");
		}

		// ポジティブボタン指定があれば利用。なければデフォルト値を設定し、
		// ポジティブボタンを表示。
		if (positiveText == null) positiveText = "OK";
			
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// タイトル、メッセージを設定
		builder.setCancelable(false);
		if (title != null) builder.setTitle(title);
		if (message != null) builder.setMessage(message);

		// ポジティブボタン、ネガティブボタンを設定
		if (positiveText != null) {

			builder.setPositiveButton(positiveText, new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
	
					// The listener is copied to a local before the field is cleared, so it still
					// runs, and a new listener set by showWithListener inside the callback is not
					// wiped afterwards.
					ButtonListener listener = getListener();
					// Cleared once used, so the listener and what it holds are not kept after close.
					AppUtils.fragmentListener = null;
					if (listener != null) listener.onPositive();

					// Runs after the callback, so the dialog closes once the caller has handled
					// the choice.
					dialog.cancel();
				}
			});
		}

		if (negativeText != null) {

			builder.setNegativeButton(negativeText, new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
	
					ButtonListener listener = getListener();
					AppUtils.fragmentListener = null;
					if (listener != null) listener.onNegative();

					dialog.cancel();
				}
			});
		}
		
		// ダイアログ生成
		Dialog dialog = builder.create();

		// キャンセルと選択外タッチでは閉じない
		dialog.setCancelable(false);
		// The fragment hands its own flag to the dialog after this, so it is cleared as well.
		setCancelable(false);
		// Taps outside the dialog also leave it open, so a button press is the only way to close
		// it.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}
}
