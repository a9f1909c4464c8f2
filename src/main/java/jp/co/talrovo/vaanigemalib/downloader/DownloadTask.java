/*
 * Runs on a background thread: it fetches one list file, saves it, and then checks whether every
 * data file that list names is already fully present on disk. runDownload fetches baseDir/fileName
 * through DownloadCore, writes the text to destDir/fileName, and then runs isCacheValid on that
 * saved copy. The step results pass to the UI-thread delivery through the shared fields result and
 * errorMessage. Cancellation is checked before each step, and a cancelled task reports through
 * onCancelled.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

import jp.co.talrovo.dialog.AppUtils;

public class DownloadTask extends AsyncTask<Void, Integer, Boolean> implements
		DownloadCore.DownloadListener {
	/**
	 * onSuccess carries the verdict of the cache check, not whether anything was downloaded.
	 * onError carries the collected error text.
	 */
	public interface DownloadCallback {
		public void onSuccess(boolean cacheStatus);

		public void onError(String message);

		public void onCancelled();
	}

	private Context context;
	private String baseDir;
	private String fileName;
	/**
	 * Set only by the cache check in runDownload, so it stays false if the task is cancelled
	 * before that step.
	 */
	private boolean result;
	/**
	 * A non-null value marks failure, and runDownload derives its return value from this field
	 * alone.
	 */
	private String errorMessage;
	private DownloadCore core;
	private String destDir;
	private String dataFolderName;
	private DownloadCallback callback;
	private int revision;

	/**
	 * @param baseDir URL the main file is fetched under
	 * @param destDir directory it is saved in, beside the data folder
	 */
	public DownloadTask(Context context, String baseDir, String fileName, int revision,
			String destDir, String dataFolderName, DownloadCallback callback) {
		this.context = context;
		this.baseDir = baseDir;
		this.fileName = fileName;
		this.revision = revision;
		this.destDir = destDir;
		this.dataFolderName = dataFolderName;
		this.callback = callback;
		this.core = new DownloadCore();
	}

	/**
	 * ファイルの更新が必要かどうかを調べる
	 * 
	 * @param json_file_name
	 * @param revision
	 * @param external_dir_path
	 * @param dataFolderName
	 * @return
	 */
	public static boolean isCacheValid(String json_file_name,
			int revision, String external_dir_path, String dataFolderName)
			throws IOException, JSONException {
		// The list file must exist and its text must be non-empty, or the method returns false. A
		// parsed set with no entries returns true, because the loop has nothing to reject.
		String json_file_path = external_dir_path + "/" + json_file_name;
		if (AppUtils.fileExists(json_file_path)) {
			String file_text = AppUtils.readFile(json_file_path);
			if (!file_text.equals("")) {
				// メタを解析する
				Map<String, DownloadMeta.MetaEntry> set = DownloadMeta.parseDataSet(
						file_text, revision);
				// すべてのファイルのステータスを確認する
				for (Map.Entry<String, DownloadMeta.MetaEntry> e : set.entrySet()) {
					DownloadMeta.MetaEntry meta_entry = e.getValue();
					// ダウンロード済みかどうかチェック
					String download_folder = external_dir_path + "/" + dataFolderName;
					// An entry counts as cached only if several checks pass. Its data file and its
					// status sidecar (file name plus "." plus metaSuffix) must both exist, the
					// status must say completed, the stored size must equal the listed size, and
					// the MD5 must match. The first check that fails returns false.
					if (!AppUtils.fileExists(download_folder + "/"
							+ meta_entry.fileName)) {
						return false;
					} else {
						if (!AppUtils.fileExists(download_folder
								+ "/" + meta_entry.fileName
								+ "." + DownloadMeta.metaSuffix)) {
							return false;
						}
						// readFileStatus receives a path relative to external_dir_path, unlike the
						// absolute paths used by the existence checks above.
						DownloadMeta.LocalFileStatus status = DownloadMeta
								.readFileStatus(dataFolderName + "/"
										+ meta_entry.fileName,
										external_dir_path);

						// 完了状態・サイズ・MD5チェック
						if (!status.completed) {
							return false;
						}
						if (status.originalSize != meta_entry.fileSize) {
							return false;
						}
						String expected_md5 = meta_entry.md5;
						String actual_md5 = status.md5;
						// compareTo is case-sensitive, so two hashes that differ only in letter
						// case count as a mismatch.
						if (actual_md5.compareTo(expected_md5) != 0) {
							return false;
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected Boolean doInBackground(Void... v) {
		return runDownload(v);
	}

	protected void onProgressUpdate(Integer... progress) {
		publishProgressValues(progress);
	}

	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute once cancel() has been called, so a
		// cancelled task does not reach onSuccess or onError.
		callback.onCancelled();
	}

	@Override
	public boolean isDownloadCancelled() {
		// Exposes the AsyncTask cancellation flag under the DownloadCore.DownloadListener
		// contract.
		return super.isCancelled();
	}

	protected void onPostExecute(Boolean success) {
		deliverResult(success);
	}

	@Override
	public void onProgress(String status, long totalBytes) {
		// NOP
	}

	protected Boolean runDownload(Void... params) {
		try {
			// Mainファイルのダウンロード
			String mainFileText = null;
			// The list file is fetched from baseDir + "/" + fileName, and the same name is used to
			// save it under destDir.
			String mainFilePath = fileName;
			if (!isCancelled()) {
				mainFileText = core.downloadTextOrNull(context, baseDir
						+ "/" + mainFilePath, mainFilePath, null);
			}
			// Mainファイルの保存
			String f = destDir + "/" + mainFilePath;
			if (!isCancelled()) {
				// A null download result leaves any earlier copy in destDir untouched, so the
				// cache check below then reads that older file.
				if (mainFileText != null) {
					AppUtils.writeFile(f, mainFileText);
				}
			}
			// キャッシュのステータスを調べる
			if (!isCancelled()) {
				result = DownloadTask.isCacheValid(mainFilePath,
						revision, destDir, dataFolderName);
			}
		} catch (JSONException e) {
			// A parse failure gets a fixed message prefix followed by the exception text, while an
			// I/O failure uses the exception text alone.
			errorMessage = "\u60c5\u5831\u306e\u89e3\u6790\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002" + e.toString();
		} catch (IOException e) {
			errorMessage = e.toString();
		}
		// 結果を返す
		return errorMessage != null ? false : true;
	}

	protected void deliverResult(Boolean success) {
		// success only means no error was recorded. The cache verdict travels separately in
		// result.
		if (success) {
			// ダウンロード終了後の処理（resultを元にしてUIスレッドで実行したい処理）
			callback.onSuccess(result);
		} else {
			callback.onError(errorMessage);
		}
	}

	protected void publishProgressValues(Integer... progress) {
	}
}
