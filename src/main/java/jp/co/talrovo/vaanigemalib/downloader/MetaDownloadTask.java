/*
 * Downloads the files named by one or more remote list files, tracking each target with a small
 * JSON sidecar file next to it instead of a shared ledger. For each list name, doInBackground
 * fetches the list, keeps a copy under outputDir, and parses it with DownloadMeta for this
 * versionCode. processEntries then picks files that are missing, changed or incomplete,
 * startDownloader fetches them through DownloadCore, and verifyChecksums checks them. fileRecords
 * is rebuilt for each list, while totalKb keeps growing across lists. Each sidecar is written with
 * completed false before the download and rewritten with completed true once the file's MD5
 * matches.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talrovo.dialog.AppUtils;
import jp.co.talrovo.dialog.LibException;

/**
 * メタファイル用のダウンロードタスククラス
 */
public class MetaDownloadTask extends AsyncTask<Void, Integer, Boolean> implements DownloadCore.DownloadListener
{

	// ポーリングインターバル
	private static int pollDelay = 300;
	// メタファイルの拡張子
	public static String metaSuffix = "valib_meta";	
	
	// アプリケーションコンテキスト
	private Context context = null;
	// リスナー
	private MetaListener listener = null;

	/**
	 * Passed to DownloadMeta.parseDataSet to select the entries for this version.
	 */
	private int versionCode = 0;
	
	// マーケットベースディレクトリ
	private String remoteDir = null;
	/**
	 * Names of list files under remoteDir, processed in order. An empty list leaves fileRecords
	 * empty, so onEmpty is reported.
	 */
	private ArrayList<String> fileNames = null;
	// ダウンロードのルートディレクトリ
	private String outputDir = null;
	// ダウンロードのサブディレクトリ
	private String subDir = null;

	// 受信リスト
	private HashMap<String, DownloadMeta.MetaEntry> remoteMeta = null;
	// ダウンロードするファイルのリスト。キーはサブディレクトリを含むファイルパス
	private HashMap<String, DownloadMeta.FileRecord> fileRecords = null;

	// ダウンローダー
	private DownloadCore downloader = null;
	
	// ステータス保存用
	// 現在ダウンロード中のファイル名
	private String currentFile = null;
	// 完了済みファイルサイズとダウンロード済みバイトの合計
	private int progressKb = 0;
	// ダウンロードが必要な総量調整
	private int totalKb = 0;
	// タスクの処理完了フラグ 0:停止 1:データ受信中 2:ファイル受信中 3:ファイルチェック中 
	private int state = 0;
	// エラーメッセージ
	private String errorMessage = null;
	// 保留フラグ
	private boolean pending = false;
	// 終了フラグ
	private boolean finished = false;

	// リスナーのインターフェイス
	public interface MetaListener
	{
		/**
		 * Called after a run without errors when the last processed list produced at least one
		 * file record.
		 */
		public abstract void onSuccess();
		public abstract void onError(String errorMessage);
		public abstract void onAborted();
		/**
		 * Called after a run without errors when the last processed list needed no work, or when
		 * fileNames was empty.
		 */
		public abstract void onEmpty();
	}
	
	// コンストラクタ
	public MetaDownloadTask(Context context, int versionCode, String remoteDir, ArrayList<String> fileNames, String outputDir, String subDir, MetaListener listener)
	{
		// コンテキスト設定
		this.context = context.getApplicationContext();
		this.versionCode = versionCode;
		// マーケットベースディレクトリ
		this.remoteDir = remoteDir;
		this.fileNames = fileNames;
		this.outputDir = outputDir;
		// ダウンロード先のサブディレクトリ
		this.subDir = subDir;
		// リスナー設定
		this.listener = listener;

		// サブディレクトリ補正
		if (this.subDir == null) this.subDir = "";

		// 停止状態セット
		this.state = 0;
		this.fileRecords = new HashMap<String, DownloadMeta.FileRecord>();
		
		// A single DownloadCore serves every list file of the run.
		this.downloader = new DownloadCore();
	}

	// メタファイルリストからの作成
	private void processEntries(String outputDir, String subDir) throws IOException, JSONException
	{
		// 受信リストを1つずつ検査
		for (Entry<String, DownloadMeta.MetaEntry> entry: remoteMeta.entrySet())
		{
			DownloadMeta.MetaEntry rfile = entry.getValue();

			// 処理対象か
			boolean processNeeded = false;
			// ダウンロードが必要か
			boolean downloadNeeded = false;
			DownloadMeta.LocalFileStatus lfile = null;
			
			// resourcePath is relative to outputDir and is also the fileRecords key; its sidecar
			// is resourcePath + "." + metaSuffix.
			String resourcePath = subDir + "/" + rfile.fileName;

			// A file name that resolves outside outputDir/subDir aborts the run with an
			// IOException before that entry touches the disk.
			if (!isWithinDir(outputDir + "/" + subDir, rfile.fileName))
			{
				throw new IOException("受信データのファイル名が不正です。" + rfile.fileName);
			}
			
			// Local state is trusted only when both the file and its sidecar exist; if either is
			// missing, the file is fetched from byte 0.
			if (
				// ローカルにファイルが存在するか？
				AppUtils.fileExists(outputDir + "/" + resourcePath)
				&& AppUtils.fileExists(outputDir + "/" + resourcePath + "." + metaSuffix)
			)
			{
				// 状態を取得
				lfile = DownloadMeta.readFileStatus(resourcePath, outputDir);
				
				// ローカルとフラグを検査
				// 一致していない？
				if (!lfile.md5.equals(rfile.md5))
				{
					// 処理ファイルへの追加
					processNeeded = true;
					// A changed MD5 forces a fresh download, and a matching but incomplete file is
					// resumed. A matching complete file gets no record, so it is neither
					// downloaded nor rechecked.
					downloadNeeded = true;
				}
				// 前回ダウンロードで完了していない？
				else if (!lfile.completed)
				{
					// 完了していないので再ダウンロード必要
					processNeeded = true;
				}
			}
			else
			{
				// ローカルにファイルが存在しない
				processNeeded = true;
				downloadNeeded = true;
			}
			
			if (processNeeded)
			{
				// 新しい記録を作成
				DownloadMeta.FileRecord updateFile = new DownloadMeta.FileRecord();
				updateFile.inPath = rfile.inFileName;
				updateFile.size = rfile.fileSize;
				// lfile is non-null whenever downloadNeeded is false, because that case arises
				// only from the incomplete branch, which read it. Its currentSize becomes the
				// resume offset.
				updateFile.downloadedSize = (downloadNeeded ? 0 : lfile.currentSize);
				// The output path is relative to outputDir and is also the map key.
				updateFile.md5 = rfile.md5;
				// 出力はsubDirとパスを補って保持する
				updateFile.outputPath = resourcePath;
				// 保存
				this.fileRecords.put(updateFile.outputPath, updateFile);

				// ダウンロードが必要な場合
				if (downloadNeeded)
				{
					// 1. ファイルを削除
					if (AppUtils.fileExists(outputDir + "/" + resourcePath))
					{
						// The old file and sidecar are removed before a fresh fetch, so no stale
						// bytes or completed flag survive.
						AppUtils.deleteFile(outputDir + "/" + resourcePath);
					}
					// 2. メタファイルを削除
					if (AppUtils.fileExists(outputDir + "/" + resourcePath + "." + metaSuffix))
					{
						AppUtils.deleteFile(outputDir + "/" + resourcePath + "." + metaSuffix);
					}
				}

				// 3. メタファイルを作成rfileの情報で対象ファイルの作成
				lfile = new DownloadMeta.LocalFileStatus();
				lfile.originalSize = rfile.fileSize;
				lfile.md5 = rfile.md5;
				// The sidecar is rewritten with completed false even for resumed files, so an
				// interrupted run is seen as incomplete the next time.
				lfile.completed = false;
				
				// メタファイル作成
				writeStatusFile(resourcePath + "." + metaSuffix, lfile, outputDir);
			}
		}
	}

	// 指定ディレクトリ配下のパスか
	private static boolean isWithinDir(String dir, String name)
	{
		try
		{
			// The canonical base gets a trailing separator so that "out/sub2" does not pass as
			// inside "out/sub"; a name of "../x" under out/sub resolves to out/x and fails.
			String basePath = new File(dir).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) basePath += File.separator;
			return new File(dir + "/" + name).getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	// メタファイルを書き出す
	private static void writeStatusFile(String metaPath, DownloadMeta.LocalFileStatus fileEntry, String outputDir) throws IOException, JSONException
	{
		// JSONオブジェクトを作成
		JSONObject jsonEntry = new JSONObject();
		// The sidecar stores only the expected size, the MD5 and the completed flag.
		jsonEntry.put("original_size", fileEntry.originalSize);
		jsonEntry.put("md5", fileEntry.md5);
		jsonEntry.put("completed", fileEntry.completed);

		// 出力
		AppUtils.writeFile(outputDir + "/" + metaPath, jsonEntry.toString());
	}

	// ダウンロードしたファイルをチェックサムで検査
	private boolean verifyChecksums(String outputDir)
		throws IOException, NoSuchAlgorithmException, JSONException
	{
		// MD5ダイジェストアルゴリズムを作成
		MessageDigest digest = MessageDigest.getInstance("MD5");

		// 全てのファイルキーでループ
		for (Entry<String, DownloadMeta.FileRecord> recordEntry: this.fileRecords.entrySet())
		{
			// Every record of this list is hashed, including resumed files whose earlier bytes
			// came from a previous run.
			DownloadMeta.FileRecord remoteFile = recordEntry.getValue();

			// ファイルを読み込んでMD5チェックサムを生成
			FileInputStream stream = new FileInputStream(outputDir + "/" + remoteFile.outputPath);
			byte[] buffer = new byte[4096];
			while (true)
			{
				int readSize = stream.read(buffer, 0, buffer.length);
				if (readSize < 0) break;
				digest.update(buffer, 0, readSize);
			}
			stream.close();

			// 現在の値と比較してエラー処理
			String crcValue = "";
			crcValue = AppUtils.digestToHex(digest);

			// A mismatch deletes the file and returns false with errorMessage set. doInBackground
			// ignores the return value and goes on to the next list, but the stored message still
			// ends the run in onError.
			if (!remoteFile.md5.equals(crcValue))
			{
				// ユーザの表示
				this.errorMessage = "ファイルが破損しています！ (" + remoteFile.outputPath + ")" + "\n正: " + remoteFile.md5 + "\n現: " + crcValue;
				// ファイルを削除
				AppUtils.deleteFile(outputDir + "/" + remoteFile.outputPath);
				return false;
			}
			
			// On a match the sidecar is rewritten as completed, which processEntries checks on the
			// next run.
			DownloadMeta.LocalFileStatus lfile = new DownloadMeta.LocalFileStatus();
			lfile.originalSize = remoteFile.size;
			lfile.md5 = remoteFile.md5;
			lfile.completed = true;
			
			// メタファイル作成
			writeStatusFile(remoteFile.outputPath + "." + metaSuffix, lfile, outputDir);			
		}
		return true;
	}

	// ダウンローダーモジュールの開始処理
	private void startDownloader() throws LibException
	{
		// ダウンロードリストの作成
		ArrayList<DownloadCore.DownloadItem> downloadList = new ArrayList<DownloadCore.DownloadItem>();

		// 全体の総サイズを計算
		for (Entry<String, DownloadMeta.FileRecord> entry: this.fileRecords.entrySet())
		{
			DownloadMeta.FileRecord info = entry.getValue();
			// totalKb is reset only at the start of doInBackground, so across several lists it
			// holds the sum of all their per-file truncated KB sizes.
			this.totalKb += (int)(info.size / 1024);
		}

		// リストの作成ループ
		for (Entry<String, DownloadMeta.FileRecord> entry: this.fileRecords.entrySet())
		{
			DownloadMeta.FileRecord info = entry.getValue();
			DownloadCore.DownloadItem record = downloader.new DownloadItem();
			// ファイルURLの作成
			record.url = this.remoteDir + "/" + info.inPath;
			record.name = info.inPath;
			record.totalSize = info.size;
			record.downloadedSize = info.downloadedSize;
			// ダウンロード先を補正
			record.filePath = this.outputDir + "/" + info.outputPath;
			// リストに保存
			downloadList.add(record);
		}

		// ダウンロード開始
		this.downloader.downloadAll(this.context, downloadList, this);
	}

	// メインメソッドタスク
	@Override
	protected Boolean doInBackground(Void... param)
	{
		// ステータスクリア
		this.progressKb = 0;
		this.totalKb = 0;
		this.errorMessage = null;

		// 受信待ち状態セット
		this.state = 1;

		// ダウンロード発生
		try
		{
			// 共通設定
			SharedPreferences preferences;
			preferences = this.context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);

			for (String fileName: fileNames)
			{
				// Per-list state is reset here, so after the loop fileRecords describes only the
				// last list, which onPostExecute uses to choose between onSuccess and onEmpty.
				this.remoteMeta = null;
				this.fileRecords = new HashMap<String, DownloadMeta.FileRecord>();
				
				this.state = 1;
				
				// 台帳をダウンロード
				String dataJson;
				
				// Cancellation is checked before every step, including the save of the list copy
				// under outputDir. After a cancel, the loop still visits the remaining names but
				// does nothing for them.
				dataJson = (isCancelled() ? null
					: downloader.downloadText(this.context, this.remoteDir + "/" + fileName, fileName, null));
				// 台帳を保存
				if (!this.isCancelled()) AppUtils.writeFile(outputDir + "/" + fileName, dataJson);
				
				if (!this.isCancelled()) remoteMeta = DownloadMeta.parseDataSet(dataJson, versionCode);
				if (!this.isCancelled()) this.processEntries(this.outputDir, this.subDir);

				// キャンセルされた？
				if (!this.isCancelled())
				{
					// ダウンロード状態に設定
					this.state = 2;
					this.startDownloader();
				}

				// キャンセルされた？
				if (!this.isCancelled())
				{
					// ダウンロード検証状態にする
					this.state = 3;
					// MD5ダイジェストアルゴリズムを作成してダウンロード済みのファイルの検証
					this.verifyChecksums(this.outputDir);
				}
			}
		}
		// ライブラリエラー発生
		catch (LibException e)
		{
			// Any caught exception ends the whole loop, so lists after the failing one are not
			// processed.
			this.errorMessage = e.toString();
		}
		// アルゴリズムが見つからない
		catch (NoSuchAlgorithmException e)
		{
			this.errorMessage = "アルゴリズムが見つかりませんでした。" + e.toString();
		}
		// JSON解析
		catch (JSONException e)
		{
			this.errorMessage = "情報の解析に失敗しました。" + e.toString();
		}
		// 入出力エラー
		catch (IOException e)
		{
			this.errorMessage = e.toString();
		}

		// エラーが発生したか？
		if (this.errorMessage != null)
			return false;
		else
			return true;
	}

	// バックグラウンド処理結果の通知
	@Override
	protected void onPostExecute(Boolean result)
	{
		if (result)
		{
			// 成功時の通知
			if (fileRecords.isEmpty())
			{
				this.listener.onEmpty();
			}
			else
			{
				this.listener.onSuccess();
			}
		}
		else
		{
			// 失敗時の通知
			this.listener.onError(this.errorMessage);
		}
	}

	// ダウンローダーリスナーの実装 開始
	@Override
	public void onProgress(String filename, long progress)
	{
		// ステータスを設定する
		this.currentFile = filename;

		// progressをkbyteに変換して通知する
		this.publishProgress((int)(progress / 1024));
	}

	// キャンセルされた場合の処理
	@Override
	protected void onCancelled()
	{
		// キャンセルされたの通知
		this.listener.onAborted();
	}

	// バックグラウンド処理途中経過の通知
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		// ステータスを設定する
		// 完了済みファイルサイズとダウンロード済みバイトの合計
		this.progressKb = progress[0];
	}

	// キャンセルフラグのアクセッサ
	@Override
	public boolean isDownloadCancelled()
	{
		// Handed to DownloadCore as the cancel check it polls during downloadAll.
		return this.isCancelled();
	}


	// 各種プロパティ

	// バックグラウンド処理状態
	// * 0 : 停止、1 : 要求準備中、2 : ダウンロード中、3 : ファイル検証中
	public int getState() {return this.state;}
	// 完了済みファイルサイズとダウンロード済みバイトの合計
	public int getProgress() {return this.progressKb;}
	// 全体サイズ
	public int getTotalKb() {return this.totalKb;}
}
