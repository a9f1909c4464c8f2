/*
 * Downloads remote files over HTTP into local files in byte-range chunks, and can also fetch a
 * response body as text. downloadAll seeds a shared byte counter from items' saved progress, then
 * calls downloadData for each unfinished item. downloadData resumes by appending to the file and
 * requests one Range chunk per connection until the file is complete. The listener is polled for
 * cancellation throughout and receives the running total. All network and file failures are turned
 * into LibException messages.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talrovo.dialog.AppUtils;
import jp.co.talrovo.dialog.LibException;
import jp.co.talrovo.vaanigemalib.AppConfig;

/**
 * ダウンロードコア
 */
public class DownloadCore {
	/**
	 * コンストラクタ
	 */
	public DownloadCore(){
	}
	/**
	 * ダウンロード済サイズ
	 */
	private long downloadedBytes = 0L;
	/**
	 * ダウンロードアイテム
	 */
	public class DownloadItem{
		/**
		 * downloadedSize is the number of bytes already on disk for this item; downloadAll skips
		 * the item when it is not below totalSize, and otherwise resumes from that offset by
		 * appending to filePath.
		 */
		public String url = null;
		public String name = null;
		public long totalSize = 0L;
		public long downloadedSize = 0L;
		public String filePath = null;
	}
	/**
	 * ダウンロード1
	 * ※Range 指定と途中取消を実装
	 * @param context Context
	 * @param url String
	 * @param name String
	 * @param totalSize long
	 * @param downloadedSize long
	 * @param filePath String
	 * @param listener DownloadListener
	 * @throws LibException
	 */
	@SuppressWarnings("resource")
	private void downloadData(Context context, String url, String name, long totalSize, long downloadedSize, String filePath, DownloadCore.DownloadListener listener) throws LibException{
		// ログ
		AppUtils.logWithTag("[VAAnigemaLibDownloadCore3]","download_data() url = " + url);
		// ダウンロード(ファイル)
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		// json is declared outside the try so the JSONException handler can append the raw error
		// body to its message.
		String json = null;
		try {
			{
				// ファイル開く
				File file = new File(filePath);
				// Creating the parent folders lets a first download write into a new directory; if
				// the file still cannot be opened, FileOutputStream throws FileNotFoundException,
				// which is reported with code 70001.
				file.getParentFile().mkdirs();
				// Append mode keeps bytes left by an earlier run, so new chunks continue at the
				// downloadedSize offset.
				fos = new FileOutputStream(file, true);
			}
			// ダウンロード
			while(downloadedSize < totalSize){
				// 中断
				if(listener.isDownloadCancelled()){
					// Cancelling leaves the partial file on disk and returns normally, without an
					// exception; finally still closes everything.
					break;
				}
				// Range 指定
				long endRange = downloadedSize + AppConfig.maxSizeBytes;
				// The last chunk is clipped to the file end: if maxSizeBytes were 1000 and
				// totalSize 2500, the ranges would be 0-999, 1000-1999 and 2000-2499.
				if(endRange > totalSize){
					endRange = totalSize;
				}
				// 処理
				{
					// The previous chunk's stream and connection are released first.
					if(is != null) IOUtils.closeQuietly(is);
					if(conn != null) conn.disconnect();
					// 準備
					URL _url = new URL(url);
					conn = (HttpURLConnection)_url.openConnection();
					conn.setRequestMethod("GET");
					// HTTP Range ends are inclusive, so the exclusive endRange is sent as endRange
					// - 1.
					conn.setRequestProperty("Range", "bytes=" + downloadedSize + "-" + (endRange - 1));
					// 通信開始
					conn.connect();
					// ダウンロード結果
					int code = conn.getResponseCode();
					// A 450 response carries JSON whose error.message becomes the exception text;
					// a body that does not parse rethrows JSONException, which the outer handler
					// wraps together with the raw body.
					if(code == 450){
						// エラーレスポンス
						json = AppUtils.readStream(conn.getErrorStream());
						// 通信エラー
						try {
			    			JSONObject jsonObj = new JSONObject(json);
			    			JSONObject error_object = jsonObj.getJSONObject("error");
			    			String errorMessage = error_object.getString("message");
							throw new LibException(errorMessage);
						} catch (JSONException e) {
							// 解析エラー
							throw e;
						}
					}else{
						if(code == HttpURLConnection.HTTP_OK ||
							code == HttpURLConnection.HTTP_PARTIAL) {
							// A 200 to a request past the start means the server ignored Range and
							// sends the whole file, so it is written again from the beginning.
							if(code == HttpURLConnection.HTTP_OK && downloadedSize > 0){
								fos.getChannel().truncate(0);
								// This keeps the cumulative counter right: with downloadedBytes
								// 5000, of which 3000 came from this file, it drops to 2000 and
								// the file restarts at 0.
								downloadedBytes -= downloadedSize;
								downloadedSize = 0;
							}
							// 取得
							is = conn.getInputStream();
							byte[] data = new byte[1024];
						      // Reading stops when read returns -1; if the chunk's stream ends
						      // early, the outer loop asks for the next range from the updated
						      // offset.
						      int size = is.read(data);
						      while (size > 0) {
						        if(listener.isDownloadCancelled()){
									break;
								}
						        fos.write(data, 0, size);
						        downloadedSize += size;
						        downloadedBytes += size;
						        // 進捗報告
						    	listener.onProgress(name, downloadedBytes);
						        size = is.read(data);
						      }
						}else {
							throw new LibException("ダウンロードに失敗しました。(" + Integer.toString(code) + ")");
						}
					}
				}
			}
		}catch(FileNotFoundException e){
			// Subclasses must be caught before IOException, and ConnectException before its parent
			// SocketException; code 70001 marks this chunked download, and 70000 marks
			// downloadText.
			throw new LibException("ファイルが見つかりませんでした。" + e.toString() + " [70001]");
		}catch (UnknownHostException e) {
			throw new LibException("ホストが見つかりませんでした。ネットワークが ON になっているかを確認して下さい。[70001]");
		}catch (ConnectException e) {
			throw new LibException("通信エラーが発生しました。ネットワークが ON になっているかを確認して下さい。[70001]");
		}catch (SocketTimeoutException e) {
			throw new LibException("タイムアウトが発生しました。電波状態の良好なところで再度お試し下さい。[70001]");
		}catch(SocketException e){
			throw new LibException("ソケットエラーが発生しました。電波状態が不安定な可能性があります。[70001]");
		}catch(IOException e){
			throw new LibException("IO エラーです。" + e.toString() + " [70001]");
		}catch(JSONException e){
			throw new LibException("受信データの解析に失敗しました。[70001]" + json);
		}finally{
			// This runs on success, on cancellation and on every exception, so the file and the
			// last connection are always released.
			if(fos != null) IOUtils.closeQuietly(fos);
			if(is != null) IOUtils.closeQuietly(is);
			if(conn != null) conn.disconnect();
		}
	}
	/**
	 * ダウンロードして文字列化
	 * @param url String
	 * @param name String
	 * @param filePath String
	 * @throws LibException
	 */
	@SuppressWarnings("resource")
	public String downloadText(Context context, String url, String name, String filePath) throws LibException{
		// ログ
		AppUtils.logWithTag("[VAAnigemaLibDownloadCore3]","download_text() url = " + url);
		// ダウンロード(ファイル)
		HttpURLConnection conn = null;
		InputStream is = null;
		String result = null;
		String json = null;
		try {
			// 処理
			{
				// 準備
				URL _url = new URL(url);
				// A single request without Range: the whole body is read in one go.
				conn = (HttpURLConnection)_url.openConnection();
				conn.setRequestMethod("GET");
				// 通信開始
				conn.connect();
				// ダウンロード結果
				int code = conn.getResponseCode();
				if(code == 450){
					// エラーレスポンス
					json = AppUtils.readStream(conn.getErrorStream());
					// 通信エラー
					try {
		    			JSONObject jsonObj = new JSONObject(json);
		    			JSONObject error_object = jsonObj.getJSONObject("error");
		    			String errorMessage = error_object.getString("message");
						throw new LibException(errorMessage);
					} catch (JSONException e) {
						// 解析エラー
						throw e;
					}
				}else{
					if(code == HttpURLConnection.HTTP_OK ||
						code == HttpURLConnection.HTTP_PARTIAL) {
						// 取得
						result = AppUtils.readStream(conn.getInputStream());
						// ファイルに保存
						if(filePath != null){
							// The text is saved only when filePath is non-null, and is returned
							// either way.
							AppUtils.writeFile(filePath, result);
						}
					}else {
						throw new LibException("ダウンロードに失敗しました。(" + Integer.toString(code) + ")");
					}
				}
			}
		}catch(FileNotFoundException e){
			throw new LibException("ファイルが見つかりませんでした。" + e.toString() + " [70000]");
		}catch (UnknownHostException e) {
			throw new LibException("ホストが見つかりませんでした。ネットワークが ON になっているかを確認して下さい。[70000]");
		}catch (ConnectException e) {
			throw new LibException("通信エラーが発生しました。ネットワークが ON になっているかを確認して下さい。[70000]");
		}catch (SocketTimeoutException e) {
			throw new LibException("タイムアウトが発生しました。電波状態の良好なところで再度お試し下さい。[70000]");
		}catch(SocketException e){
			throw new LibException("ソケットエラーが発生しました。電波状態が不安定な可能性があります。[70000]");
		}catch(IOException e){
			throw new LibException("IO エラーです。" + e.toString() + " [70000]");
		}catch(JSONException e){
			throw new LibException("受信データの解析に失敗しました。[70000]" + json);
		}finally{
			if(is != null) IOUtils.closeQuietly(is);
			if(conn != null) conn.disconnect();
		}
		return result;
	}
	/**
	 * ダウンロードして文字列化
	 * @param url String
	 * @param name String
	 * @param filePath String
	 */
	public String downloadTextOrNull(Context context, String url, String name, String filePath) {
		String text = null;
		try {
			// Any LibException is discarded here, so callers receive null on every failure.
			text = downloadText(context, url, name, filePath);
		} catch (LibException e) {
			// 握りつぶす
		}
		return text;
	}
	/**
	 * ダウンロード群
	 * @param context Context
	 * @param items ArrayList<DownloadItem>
	 * @param listener DownloadListener
	 * @throws LibException
	 */
	public void downloadAll(Context context, ArrayList<DownloadItem> items,DownloadCore.DownloadListener listener)
			throws LibException{
		// 初期化
		downloadedBytes = 0L;
		// Seeding with bytes already downloaded makes progress cumulative: items at 100 and 0
		// bytes start reporting from 100.
		for(DownloadItem item : items){
			downloadedBytes += item.downloadedSize;
		}
		// ダウンロード
		for(DownloadItem item : items){
			// 中断
			if(listener.isDownloadCancelled()){
				break;
			}
			// 未完了のみ処理
			if(item.downloadedSize < item.totalSize){
				// A LibException from one item stops the loop, so later items are not attempted.
				downloadData(context, item.url, item.name, item.totalSize, item.downloadedSize, item.filePath, listener);
			}
		}
	}
	/**
	 * ダウンロードリスナー
	 */
	public interface DownloadListener{
		/**
		 * Polled before each item, before each chunk and before each buffer write.
		 */
		public boolean isDownloadCancelled();
		/**
		 * downloadedSize here is the running total across all items.
		 */
		public void onProgress(String name, long downloadedSize);
	}
}
