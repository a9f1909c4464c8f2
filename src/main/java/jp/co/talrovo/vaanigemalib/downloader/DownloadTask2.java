/*
 * Brings a local download folder in line with a remote file list, running as a background job. It
 * reads a JSON ledger at rootDir/listPath, then fetches the remote list or takes presetJson. For
 * each file it decides whether to fetch afresh, resume or skip, downloads through DownloadCore,
 * and checks each new file against its MD5. doInBackground runs parseDataSet, planDownload,
 * waitForCompletion, startDownloader and verifyFiles in that order, and localFiles, remoteFiles
 * and fileRecords carry state between these steps. After planning, the task sets state 4 and
 * blocks until another thread calls stopPolling or cancels, so a caller can read getTotalBytes or
 * getRemainingBytes before the download starts.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talrovo.dialog.AppUtils;
import jp.co.talrovo.dialog.LibException;

/**
 * ダウンロードのタスククラス。
 * ダウンロードは、台帳ファイルの file_list に記録された情報と、マーケットから受信した情報を比較して更新の要否を判断します。
 */
public class DownloadTask2 extends AsyncTask<Void, Integer, Boolean> implements DownloadCore.DownloadListener
{
	// テキストファイル台帳ファイル名
	private String textListName;
	// JSON台帳ファイル名
	private String jsonListName;
	// このタスクのポーリング間隔
	private int pollDelay;
	// アプリケーションコンテキスト
	private Context context = null;
	/**
	 * Only data_set blocks whose version_code equals this value are read by parseDataSet; blocks
	 * for other codes are ignored.
	 */
	private int versionCode = 0;
	// マーケットベースディレクトリ
	private String baseDir = null;
	// マーケットリストファイルのパス
	private String listPath = null;
	// 直接指定のJSON
	private String presetJson = null;
	// ダウンロードのルートディレクトリ
	private String rootDir = null;
	// ダウンロードのサブディレクトリ
	private String subDir = null;

	// リスナー
	private DownloadListener listener = null;

	// 受信リスト。キーはファイル名
	private HashMap<String, RemoteEntry> remoteFiles = null;
	// ローカルの既存ファイルリスト。キーはサブディレクトリを含むファイル名
	private HashMap<String, FileState> localFiles = null;
	// ダウンロードするファイルのキー。キーはファイル名（サブディレクトリ名無し）
	private HashMap<String, FileRecord> fileRecords = null;

	// ダウンロードクラス
	private DownloadCore downloader = null;

	// ステータス保存用
	// 現在ダウンロード中のファイル名
	private String currentFile = null;
	// 完了済みファイルサイズとダウンロード済みバイトの合計
	private int progressKb = 0;
	// ダウンロードが必要な総量調整
	private int totalKb = 0;
	// タスクの処理完了フラグ
	// 0:停止 1:データ取得中 2:ファイル取得中 3:ファイルチェック中 4:変更要否検査中
	private int state = 0;
	// エラーメッセージ
	private String errorMessage = null;
	// ポーリングの終了とメインスレッドへの結果通知のフラグ
	private volatile boolean waiting = false;
	// ポーリング中フラグ
	private volatile boolean polling = false;
	// 更新不要だった
	private boolean updateNeeded = false;
	// 必要なファイルのみ処理するフラグ
	private boolean essentialOnly = false;

	// リスナーのインターフェイス
	public interface DownloadListener
	{
		/**
		 * Called from onPostExecute when doInBackground ended with no error message and
		 * updateNeeded stayed false.
		 */
		public abstract void onSuccess();
		/**
		 * Receives errorMessage, which holds either a caught exception's text or the
		 * corrupted-file report built by verifyFiles.
		 */
		public abstract void onError(String errorMessage);
		/**
		 * Called from onCancelled, which AsyncTask runs in place of onPostExecute once the task
		 * has been cancelled.
		 */
		public abstract void onAborted();
		/**
		 * Called when updateNeeded was set: planDownload found nothing to fetch, or in
		 * essential-only mode the remote list came back null while the ledger already showed every
		 * essential file complete.
		 */
		public abstract void onUpToDate();
	}

	// コンストラクタ
	public DownloadTask2(Context context, int versionCode, String marketPath, String listPath, String presetJson, String downloadDir, String subDir, boolean essentialOnly, DownloadListener listener)
	{
		// Delay passed to AppUtils.sleep on each turn of the waitForCompletion loop.
		this.pollDelay = 300;
		// Both ledger names are resolved under rootDir: importTextList reads the tab-separated
		// text ledger, and saveListFile writes the JSON copy.
		this.textListName = "___DL.txt";
		this.jsonListName = "___DL.json";

		// コンテキスト設定
		this.context = context.getApplicationContext();
		// マーケットベースディレクトリ
		this.baseDir = marketPath;
		// 自身のバージョンコード
		this.versionCode = versionCode;
		// マーケットのファイルリストのパス
		this.listPath = listPath;
		// 直接指定のJSONデータ
		this.presetJson = presetJson;
		// ダウンロード先ディレクトリ
		this.rootDir = downloadDir;
		// ダウンロード先のサブディレクトリ
		this.subDir = subDir;
		// 最小セット判定
		this.essentialOnly = essentialOnly;
		// リスナー設定
		this.listener = listener;

		// サブディレクトリ補正
		if (this.subDir == null) this.subDir = "";

		// 停止状態セット
		this.state = 0;

		// インスタンス確保
		this.localFiles = new HashMap<String, FileState>();
		// Nothing later sets fileRecords to null, so getTotalBytes and getRemainingBytes return 0
		// until planDownload has filled it.
		this.fileRecords = new HashMap<String, FileRecord>();
	}

	// /で接続
	private static String joinPath(String path1, String path2, String delimiter)
	{
		// Empty parts are dropped rather than leaving a stray delimiter: joinPath("", "a.bin",
		// "/") gives "a.bin", joinPath("root", "", "/") gives "root", and joinPath("root",
		// "a.bin", "/") gives "root/a.bin".
		if (!path1.equals(""))
		{
			if (path2.equals(""))
			{
				path2 = path1;
			}
			else
			{
				path2 = path1 + delimiter + path2;
			}
		}
		return path2;
	}

	// /で接続 3つ用
	private static String joinThree(String path1, String path2, String path3, String delimiter)
	{
		// Folds from the left, so joinThree("root", "", "x.bin", "/") becomes "root/x.bin" with
		// the empty subdirectory skipped.
		return joinPath(joinPath(path1, path2, delimiter), path3, delimiter);
	}

	// 指定ディレクトリ配下のパスか
	private static boolean isWithinDir(String dir, String name)
	{
		try
		{
			// An empty dir is treated as the working directory, so getCanonicalPath has a real
			// path to resolve.
			String basePath = new File(dir.equals("") ? "." : dir).getCanonicalPath();
			// The trailing separator stops a sibling such as "data/sub2" from passing as inside
			// "data/sub" through a plain prefix match.
			if (!basePath.endsWith(File.separator)) basePath += File.separator;
			// Traversal is resolved before the comparison: with dir "data/sub", a name of "../x"
			// canonicalises to data/x and fails. An empty name yields the directory itself, which
			// lacks the trailing separator, so it fails too.
			return new File(joinPath(dir, name, "/")).getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved counts as outside, so parseDataSet rejects it.
			return false;
		}
	}

	// メインメソッドタスク
	@Override
	protected Boolean doInBackground(Void... params)
	{
		// ステータスクリア
		progressKb = 0;
		// The totals must be reset here because startDownloader only ever adds to totalKb.
		totalKb = 0;
		errorMessage = null;

		// 受信待ち状態セット
		state = 1;

		// ダウンロード発生
		try
		{
			// 共通設定
			SharedPreferences preferences;
			preferences = context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);

			// テキストのダウンロード台帳を受信取り込みしていた場合はインポート処理
			importTextList();

			// 設定の台帳をJSONファイルに保存
			saveListFile();

			// essentialOnly判定
			if (essentialOnly && isDownloadComplete(listPath, rootDir))
			{
				// ローカルファイルリスト取得
				loadLocalFiles(listPath, rootDir);

				// インターネットアクセス用のクラスを作成
				downloader = new DownloadCore();

				// This branch runs when essential-only mode is on and the ledger shows every
				// essential file complete. A null list here is treated as up to date rather than
				// as an error.
				String dataJson;
				if (presetJson == null)
					// 台帳をダウンロード
					dataJson = downloader.downloadTextOrNull(context, joinPath(baseDir, listPath, "/"), listPath, null);
				else
					// 既にあるデータを使用
					dataJson = presetJson;

				// 取得出来た？
				if (dataJson != null)
					runDownload(dataJson);

				// アップデートなし
				else
					updateNeeded = true;
			}
			else
			{
				// ローカルファイルリスト取得
				loadLocalFiles(listPath, rootDir);

				// インターネットアクセス用のクラスを作成
				downloader = new DownloadCore();

				// Any other case must obtain a list. If presetJson is given, the network fetch is
				// skipped and that JSON is planned against instead.
				String dataJson;
				if (presetJson == null)
					// 台帳をダウンロード
					dataJson = downloader.downloadText(context, joinPath(baseDir, listPath, "/"), listPath, null);
				else
					// 既にあるデータを使用
					dataJson = presetJson;

				// 取得出来た？
				if (dataJson != null)
					runDownload(dataJson);
			}
		}
		// ライブラリエラー発生
		catch (LibException e)
		{
			// Each catch records a message instead of rethrowing. verifyFiles also sets
			// errorMessage on a bad checksum without throwing, and any non-null message turns the
			// result into false and the listener call into onError.
			errorMessage = e.toString();
		}
		// アルゴリズムが見つからない
		catch (NoSuchAlgorithmException e)
		{
			errorMessage = "アルゴリズムが見つかりませんでした。" + e.toString();
		}
		// JSON解析
		catch (JSONException e)
		{
			errorMessage = "情報の解析に失敗しました。" + e.toString();
		}
		// 入出力エラー
		catch (IOException e)
		{
			errorMessage = e.toString();
		}

		// エラーが発生したか？
		if (errorMessage != null)
			return false;
		else
			return true;
	}

	// ファイルをダウンロードするかどうかの判断とダウンロード実行
	// dataJson	受信したマーケットデータ（JSON形式）
	private void runDownload(String dataJson) throws IOException, NoSuchAlgorithmException, LibException, JSONException
	{
		// 受信データを解析してファイルレコードを構築
		parseDataSet(dataJson);

		// 受信データとローカルデータを比較
		if (planDownload(listPath, rootDir, subDir))
		{
			// ダウンロード発生状態設定
			state = 4;

			// ポーリングが停止されるまで待機
			waitForCompletion();

			// キャンセルされた？
			if (!isCancelled())
			{
				// ダウンロード状態に設定
				state = 2;

				// ダウンローダー作成と起動
				startDownloader();
			}

			// キャンセルされた？
			if (!isCancelled())
			{
				// ダウンロード検証状態にする
				state = 3;

				// MD5ダイジェストアルゴリズムを作成してダウンロード済みのファイルの検証
				verifyFiles(listPath, rootDir, subDir);
			}
		}
		else
		{
			// アップデートなし
			updateNeeded = true;
		}
	}

	// 台帳上の必須ファイルがすべて完了しているか
	public static boolean isDownloadComplete(String listPath, String rootDir) throws IOException, JSONException
	{
		// Reads the same ledger that saveFileList writes. A missing or empty ledger returns false,
		// so the caller takes the full download path.
		String listFileName = joinPath(rootDir, listPath, "/");
		if (AppUtils.fileExists(listFileName))
		{
			// ファイル読み込み
			String listJson = AppUtils.readFile(listFileName);
			if (!listJson.equals(""))
			{
				// JSON形式の場合
				JSONObject listObject = new JSONObject(listJson);

				// 完了したものをチェック
				JSONArray fileList = null;
				fileList = listObject.getJSONArray("file_list");
				for (int i = 0; i < fileList.length(); i++)
				{
					JSONObject fileObject = fileList.getJSONObject(i);
					// An entry without an essential flag counts as essential, matching how
					// loadLocalFiles defaults it to true.
					if (fileObject.has("essential") ? fileObject.getBoolean("essential") : true)
					{
						// A missing completed flag counts as not complete.
						if (!fileObject.has("completed")
							|| !fileObject.getBoolean("completed"))
						{
							// 未完了のファイルがある
							return false;
						}
					}
				}
				// Also reached for an empty file_list, which therefore counts as complete.
				return true;
			}
		}
		return false;
	}

	// 受信データをメンバ変数に読み込み解析
	private void parseDataSet(String dataJson) throws LibException
	{
		try
		{
			// インスタンス生成
			remoteFiles = new HashMap<String, RemoteEntry>();

			// JSON取り出し
			JSONObject dataObject = new JSONObject(dataJson);
			// Only the data arrays of data_set blocks with a matching version_code are merged.
			// Entries are keyed by file_name, so a later duplicate replaces an earlier one.
			JSONArray dataSetObjects = dataObject.getJSONArray("data_set");
			for (int i = 0; i < dataSetObjects.length(); i++)
			{
				JSONObject objeData = dataSetObjects.getJSONObject(i);

				// バージョンコードが処理するものと同じものを処理
				if (objeData.getInt("version_code") == versionCode)
				{
					JSONArray dataObjects = objeData.getJSONArray("data");
					for (int m = 0; m < dataObjects.length(); m++)
					{
						JSONObject fileDataObject = dataObjects.getJSONObject(m);
						RemoteEntry entry = new RemoteEntry();
						entry.inFileName = fileDataObject.getString("in_file_name");
						entry.fileName = fileDataObject.getString("file_name");
						// Every remote file name must resolve inside rootDir/subDir; a single
						// escaping name aborts the whole parse before any file on disk is touched.
						if (!isWithinDir(joinPath(rootDir, subDir, "/"), entry.fileName))
						{
							throw new LibException("受信データのファイル名が不正です。" + entry.fileName);
						}
						entry.size = fileDataObject.getLong("file_size");
						entry.md5 = fileDataObject.getString("md5");
						remoteFiles.put(entry.fileName, entry);
					}
				}
			}
		}
		// 解析失敗
		catch (JSONException e)
		{
			// The raw received JSON is appended to the message, which onError later receives.
			throw new LibException("受信データの解析に失敗しました。" + dataJson);
		}
	}

	// メンバ変数にファイル一覧を読み込む
	private void loadLocalFiles(String listPath, String rootDir) throws IOException, JSONException
	{
		// インスタンス生成
		localFiles = new HashMap<String, FileState>();

		// 指定の台帳ファイルが存在するかどうかを確認
		String listFileName = joinPath(rootDir, listPath, "/");

		// A ledger that fails to parse is deleted before the JSONException is rethrown, so the
		// next run starts from an empty ledger.
		try
		{
			if (AppUtils.fileExists(listFileName))
			{
				String listJson = AppUtils.readFile(listFileName);
				if (!listJson.equals(""))
				{
					// JSON形式の場合
					JSONObject listObject = new JSONObject(listJson);

					// リスト作成
					JSONArray fileList = null;
					fileList = listObject.getJSONArray("file_list");
					for (int i = 0; i < fileList.length(); i++)
					{
						JSONObject fileObject = fileList.getJSONObject(i);

						// ファイルの存在があるなればファイルリストに追加
						File targetFile = new File(joinPath(rootDir, fileObject.getString("file_name"), "/"));
						// Ledger entries whose file is gone are left out, so planDownload treats
						// those files as missing and fetches them from byte 0.
						if (targetFile.exists())
						{
							FileInputStream targetStream = new FileInputStream(targetFile);
							// The byte count from available() becomes localSize, which
							// planDownload uses as the resume offset for incomplete files.
							long targetSize = targetStream.available();
							targetStream.close();

							FileState state = new FileState();
							state.path = fileObject.getString("file_name");
							state.originalSize = fileObject.getLong("original_size");
							state.md5 = fileObject.getString("md5");
							state.localSize = targetSize;
							state.essential = true;
							state.completed = false;
							// 冒頭のスラッシュは無し
							if (state.path.startsWith("/")) state.path = state.path.substring(1);
							if (fileObject.has("essential")) state.essential = fileObject.getBoolean("essential");
							if (fileObject.has("completed")) state.completed = fileObject.getBoolean("completed");

							localFiles.put(state.path, state);
						}
					}
				}
			}
		}
		// 何処かの情報エラーが発生
		catch (JSONException e)
		{
			// ファイルは削除
			AppUtils.deleteFile(listFileName);

			// 例外発生
			throw e;
		}
	}

	// 真は更新が必要なものがある完全ではなくなったファイルがある
	private boolean planDownload(String listPath, String rootDir, String subDir) throws IOException, JSONException
	{
		// Returns true if any file must be fetched, refetched or resumed. Every remote file gets a
		// FileRecord and a fresh ledger state, whether or not it needs work.
		boolean updateNeed = false;
		// FileStateのessentialの判定
		if (essentialOnly)
		{
			// In essential-only mode, ledger entries whose path is not a remoteFiles key are
			// marked non-essential. The remote pass below then overwrites the entries it shares
			// with the list.
			for (Entry<String, FileState> entry: localFiles.entrySet())
			{
				FileState fileState = entry.getValue();
				if (!remoteFiles.containsKey(fileState.path))
				{
					fileState.essential = false;
				}
			}
		}

		// 受信リストを1つずつ検査
		for (Entry<String, RemoteEntry> entry: remoteFiles.entrySet())
		{
			RemoteEntry info = entry.getValue();
			// サブディレクトリ対応版
			FileState state = new FileState();
			// Ledger paths include subDir, while remoteFiles and fileRecords keys do not: with
			// subDir "sub" and file "a.bin", the ledger key is "sub/a.bin".
			state.path = joinPath(subDir, info.fileName, "/");
			state.originalSize = info.size;
			state.localSize = 0;
			state.md5 = info.md5;
			// Entries from the remote list are marked essential only when this task runs in
			// essential-only mode.
			state.essential = essentialOnly;
			state.completed = false;

			// 更新が必要か
			boolean update = false;
			// ローカルにファイルが存在するか？
			if (!AppUtils.fileExists(joinPath(rootDir, state.path, "/")))
			{
				// 無いので更新必要
				update = true;
				// The checks run in order (missing on disk, absent from the ledger, MD5 changed,
				// then incomplete) and the first match decides. The two middle cases delete the
				// existing file first, so the download restarts from byte 0.
				updateNeed = true;
			}
			// 台帳に登録されていない？
			else if (!localFiles.containsKey(state.path))
			{
				// フォルダ／ファイルの削除
				AppUtils.deleteFile(joinPath(rootDir, state.path, "/"));
				// 登録なしのため新規で追加したので更新が必要
				update = true;
				updateNeed = true;
			}
			// ファイルのMD5が一致しない？
			else if (!localFiles.get(state.path).md5.equals(info.md5))
			{
				// フォルダ／ファイルの削除
				AppUtils.deleteFile(joinPath(rootDir, state.path, "/"));
				// ファイルの中身が違うので再ダウンロード
				update = true;
				updateNeed = true;
			}
			// 前回ダウンロードで完了していない？
			else if (!localFiles.get(state.path).completed)
			{
				// 前回のサイズとステートを設定
				state.localSize = localFiles.get(state.path).localSize;
				// Resume case: the file is kept, and update stays false so doneBytes keeps the
				// previous byte count as the starting offset.
				state.completed = false;
				// 完了していないので再ダウンロード必要
				updateNeed = true;
			}
			else
			{
				// 前回のサイズとステートを設定
				state.localSize = localFiles.get(state.path).localSize;
				// Only this branch, with a matching MD5 and the completed flag set, leaves the
				// file marked complete, and verifyFiles then skips it.
				state.completed = true;
			}

			// 新しい記録を作成
			FileRecord record = new FileRecord();
			// remotePath (in_file_name) is the path under baseDir used to build the URL; fileName
			// is where the file lands under rootDir/subDir.
			record.remotePath = info.inFileName;
			record.fileName = info.fileName;
			// Example: for a 2,048,000-byte file with 1,024,000 bytes present and not complete,
			// doneBytes becomes 1,024,000, and getRemainingBytes counts the other 1,024,000.
			record.size = info.size;
			// 更新が必要か
			if (update)
				record.doneBytes = 0;
			else
				// ローカルのファイルサイズを取得
				record.doneBytes = localFiles.get(state.path).localSize;
			// 記録
			fileRecords.put(record.fileName, record);

			// 状態を記録
			localFiles.put(state.path, state);
		}

		// ダウンロード台帳をローカルデータで更新
		saveFileList(listPath, rootDir);

		// このベースフォルダに更新必要なファイルある？
		return updateNeed;
	}

	// ローカルのデータでファイルリストを保存
	private void saveFileList(String listPath, String rootDir) throws IOException, JSONException
	{
		// JSONオブジェクトを作成
		JSONObject domNew = new JSONObject();
		// Rebuilds the whole ledger from localFiles and overwrites rootDir/listPath. Entries kept
		// from the old ledger and states set by planDownload or verifyFiles are all written
		// together.
		JSONArray listNew = new JSONArray();
		domNew.put("file_list", listNew);

		// ファイルリストを追加
		for (Entry<String, FileState> entry: localFiles.entrySet())
		{
			FileState state = entry.getValue();

			JSONObject prop = new JSONObject();
			prop.put("file_name", state.path);
			prop.put("original_size", state.originalSize);
			prop.put("md5", state.md5);
			prop.put("essential", state.essential);
			prop.put("completed", state.completed);
			listNew.put(prop);
		}

		// 出力
		AppUtils.writeFile(joinPath(rootDir, listPath, "/"), domNew.toString());
	}

	// ダウンロードしたファイルをチェックサムで検査
	private boolean verifyFiles(String listPath, String rootDir, String subDir) throws IOException, NoSuchAlgorithmException, JSONException
	{
		// One digest instance serves every file in the loop; each file's hex value is taken
		// through AppUtils.digestToHex before the next file is read.
		MessageDigest digest = MessageDigest.getInstance("MD5");
		// 全てのファイルキーでループ
		for (Entry<String, RemoteEntry> recordEntry: remoteFiles.entrySet())
		{
			RemoteEntry remoteFile = recordEntry.getValue();
			// The lookup uses the subDir-joined key that planDownload stored for every remote
			// file, so an entry exists for each one.
			FileState localFile = localFiles.get(joinPath(subDir, remoteFile.fileName, "/"));
			// 完了していない場合に実行
			if (!localFile.completed)
			{
				// ファイルを読み込んでMD5チェックサムを生成
				String targetFileName = joinPath(rootDir, localFile.path, "/");
				// Only entries left incomplete by planDownload reach this point; files already
				// complete with a matching MD5 are not reread.
				FileInputStream stream = new FileInputStream(targetFileName);
				// The file is read in 4096-byte blocks until read returns -1, so large files are
				// hashed without loading them whole.
				byte[] buffer = new byte[4096];
				while (true)
				{
					int readSize = stream.read(buffer, 0, buffer.length);
					if (readSize < 0) break;
					digest.update(buffer, 0, readSize);
				}
				stream.close();
	
				// 現在の値と比較してエラー処理
				String crcValue;
				crcValue = AppUtils.digestToHex(digest);
	
				// ユーザの表示
				if (!localFile.md5.equals(crcValue))
				{
					// On a mismatch the message lists the expected and actual hashes, and the file
					// is deleted. The method returns before the ledger is saved, so entries
					// verified earlier in this pass stay marked incomplete on disk. This message
					// is what makes doInBackground report failure.
					errorMessage = "ファイルが破損しています！ (" + localFile.path + ")" + "\n正: " + localFile.md5 + "\n現: " + crcValue;
					// ファイルを削除
					AppUtils.deleteFile(joinPath(rootDir, localFile.path, "/"));
					return false;
				}

				// 完了した設定
				localFile.completed = true;
			}
		}

		// ファイルリストを更新
		saveFileList(listPath, rootDir);
		return true;
	}

	// ポーリング停止またはキャンセルまで待機
	private void waitForCompletion()
	{
		// waiting tells a caller that the plan is ready and stays true until clearWaiting is
		// called. The loop ends only when stopPolling clears polling from another thread or the
		// task is cancelled; polling is volatile, so the change is seen here.
		waiting = true;
		polling = true;
		while (polling)
		{
			if (isCancelled()) break;
			// 少し待つ
			AppUtils.sleep(pollDelay);
		}
	}

	// テキストのダウンロード台帳を受信取り込みしていた場合はインポート処理
	private void importTextList() throws IOException, JSONException
	{
		// 受信済みデータが無いかチェック
		SharedPreferences preferences = context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
		// The text ledger is imported only when nothing is stored yet under the download
		// preference, so a list already stored is never replaced.
		String downloadJson = preferences.getString("download", "");
		if (downloadJson.equals(""))
		{
			// テキストファイルで受信しているかチェック
			String textListFile = joinPath(rootDir, textListName, "/");
			if (AppUtils.fileExists(textListFile))
			{
				FileInputStream fileStream = new FileInputStream(textListFile);
				InputStreamReader streamReader = new InputStreamReader(fileStream);
				BufferedReader bufferedReader = new BufferedReader(streamReader);
				// 解析
				String line;
				// JSON作成
				JSONObject listObject = new JSONObject();
				JSONArray fileList = new JSONArray();
				listObject.put("file_list", fileList);
				while (true)
				{
					line = bufferedReader.readLine();
					if (line == null) break;

					// 読み込み
					String[] columns = line.split("\t");
					// Lines without a tab are skipped. Four-column lines become entries built from
					// columns 0, 2 and 3, and any other column count is ignored.
					if (columns.length == 1)
					{
						continue;
					}
					else if (columns.length == 4)
					{
						JSONObject fileRecord = new JSONObject();
						fileRecord.put("file_name", columns[0].toString());
						fileRecord.put("original_size", Integer.parseInt(columns[2]));
						fileRecord.put("md5", columns[3].toString());
						// Imported entries start as essential and not completed.
						fileRecord.put("completed", false);
						fileRecord.put("essential", true);
						fileList.put(fileRecord);
					}
				}
				bufferedReader.close();
				streamReader.close();
				fileStream.close();

				// 設定を保存
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("download", listObject.toString());
				// commit writes the preference synchronously, so saveListFile, which runs next,
				// sees the imported list.
				editor.commit();
			}
		}
	}

	// 設定されたファイルリストをファイルに保存
	private void saveListFile() throws IOException
	{
		// 共通設定
		SharedPreferences preferences = context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
		String downloadJson = preferences.getString("download", "");
		if (!downloadJson.equals(""))
		{
			// The stored list is copied to ___DL.json under rootDir only if that file does not
			// exist yet; an existing file is left as it is.
			String jsonFile = joinPath(rootDir, jsonListName, "/");
			if (!AppUtils.fileExists(jsonFile))
			{
				AppUtils.writeFile(jsonFile, downloadJson);
			}
		}
	}

	// ダウンローダーモジュールの開始処理
	private void startDownloader() throws LibException
	{
		// ダウンロードリストの作成
		ArrayList<DownloadCore.DownloadItem> downloadList = new ArrayList<DownloadCore.DownloadItem>();

		// 全体の総サイズを計算
		for (Entry<String, FileRecord> entry: fileRecords.entrySet())
		{
			FileRecord info = entry.getValue();
			// Sizes are truncated to whole KB per file before summing: files of 1,500 and 800
			// bytes add 1 and 0. Completed files are included, so this total covers the whole
			// list.
			totalKb += (int)(info.size / 1024);
		}

		// リストの作成ループ
		for (Entry<String, FileRecord> entry: fileRecords.entrySet())
		{
			FileRecord info = entry.getValue();
			// DownloadItem is an inner class of DownloadCore, so each item is created through the
			// downloader instance.
			DownloadCore.DownloadItem record = downloader.new DownloadItem();
			// ファイルURLの作成
			record.url = joinPath(baseDir, info.remotePath, "/");
			record.name = info.remotePath;
			record.totalSize = info.size;
			// doneBytes from planDownload is handed over as the already-downloaded count: 0 after
			// a delete or for a missing file, otherwise the local size recorded in the ledger.
			record.downloadedSize = info.doneBytes;
			// ダウンロード先を補正
			record.filePath = joinThree(rootDir, subDir, info.fileName, "/");
			// リストに保存
			downloadList.add(record);
		}

		// ダウンロード開始
		downloader.downloadAll(context, downloadList, this);
	}

	// 内部使用クラス 受信したファイルリスト
	private class RemoteEntry
	{
		/**
		 * Path under baseDir, used to build the download URL.
		 */
		String inFileName = null;
		/**
		 * Target name under rootDir/subDir; it is checked by isWithinDir and used as the
		 * remoteFiles key.
		 */
		String fileName = null;
		/**
		 * Expected size in bytes, taken from file_size.
		 */
		long size = 0;
		String md5 = null;
	}

	// 内部使用クラス 既にダウンロード済みファイルリスト
	private class FileState
	{
		/**
		 * Path relative to rootDir, subDir included, with no leading slash.
		 */
		String path = null;
		long originalSize = 0;
		/**
		 * Bytes present on disk; planDownload uses this as the resume offset for incomplete files.
		 */
		long localSize = 0;
		String md5 = null;
		/**
		 * Defaults to true when read back from a ledger entry that lacks the flag;
		 * isDownloadComplete checks only entries where it is true.
		 */
		boolean essential = false;
		boolean completed = false;
	}

	// 内部使用クラス ダウンロード台帳
	private class FileRecord
	{
		String remotePath = null;
		String fileName = null;
		long size = 0;
		/**
		 * Bytes already on disk at planning time. It is not updated while downloading, so
		 * getRemainingBytes reflects the plan.
		 */
		long doneBytes = 0;
	}

	// ダウンローダーリスナーの実装 開始
	@Override
	public void onProgress(String filename, long progress)
	{
		// ステータスを設定する
		currentFile = filename;

		// progressをkbyteに変換して通知する
		publishProgress((int)(progress / 1024));
	}

	// バックグラウンド処理結果の通知
	@Override
	protected void onPostExecute(Boolean result)
	{
		// An updateNeeded value of true means planning found no work, so onUpToDate is chosen over
		// onSuccess.
		if (result)
		{
			if (updateNeeded)
			{
				// 更新不要の通知
				listener.onUpToDate();
			}
			else
			{
				// 成功時の通知
				listener.onSuccess();
			}
		}
		else
		{
			// 失敗時の通知
			listener.onError(errorMessage);
		}
	}

	// キャンセルされた場合の処理
	@Override
	protected void onCancelled()
	{
		// キャンセルされたの通知
		listener.onAborted();
	}

	// バックグラウンド処理途中経過の通知
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		// ステータスを設定する
		// 完了済みファイルサイズとダウンロード済みバイトの合計
		progressKb = progress[0];
	}

	// キャンセルフラグのアクセッサ
	@Override
	public boolean isDownloadCancelled()
	{
		// Lets DownloadCore poll this task's cancel flag while downloadAll runs.
		return isCancelled();
	}


	// ファイルリストのサイズ合計を計算バイト
	public long getTotalBytes()
	{
		// Sums every planned file in bytes, whether complete or not.
		long totalSize = 0;
		if (fileRecords != null)
		{
			for (Entry<String, FileRecord> entry: fileRecords.entrySet())
			{
				FileRecord remoteFile = entry.getValue();
				totalSize += remoteFile.size;
			}
		}
		return totalSize;
	}

	// 残りサイズ
	public long getRemainingBytes()
	{
		long totalSize = 0;
		if (fileRecords != null)
		{
			for (Entry<String, FileRecord> entry: fileRecords.entrySet())
			{
				FileRecord remoteFile = entry.getValue();
				// Each record adds size minus doneBytes: a 5,000-byte file with 3,000 bytes
				// present adds 2,000, and a fresh file adds its full size.
				totalSize += remoteFile.size - remoteFile.doneBytes;
			}
		}
		return totalSize;
	}




	// 各種プロパティ

	// 処理状態
	public int getState() {return state;}
	// 完了済みファイルサイズとダウンロード済みバイトの合計
	public int getProgress() {return progressKb;}
	// 全体サイズ
	public int getTotalKb() {return totalKb;}
	// 待機フラグ
	public boolean isWaiting() {return waiting;}
	// 待機フラグを解除
	public void clearWaiting() {waiting = false;}
	// ポーリング停止
	public void stopPolling() {polling = false;}
}
