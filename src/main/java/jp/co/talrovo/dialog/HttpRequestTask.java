/*
 * Runs one HTTP exchange on an AsyncTask and reports it through a RequestCallback on the main
 * thread. start stores the connection, body, progress message and callback, then executes the
 * task. onPreExecute shows the progress dialog and doInBackground runs sendRequest. Then
 * onPostExecute or onCancelled closes the dialog unless silent and calls the callback. sendRequest
 * leaves the response text in result and any failure text in errorMessage, and deliverResult picks
 * onError whenever that message is set.
 */
package jp.co.talrovo.dialog;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class HttpRequestTask extends AsyncTask {

    /**
     * リクエストの結果に応じて呼び出されるコールバックです。
     */
    public interface RequestCallback {
        /**
         * リクエストの完了時に呼び出されます。
         *
         * @param responseText レスポンスのテキスト
         */
        void onSuccess(String responseText);

        /**
         * リクエストの実行に失敗した場合に呼び出されます。
         *
         * @param errorMessage エラーメッセージ
         */
        void onError(String errorMessage);

        /**
         * リクエストがキャンセルされた場合に呼び出されます。
         */
        void onCancel();
    }

    private Activity activity = null;
    /**
     * Arrives configured by the caller; sendRequest writes to it or connects it, reads it, and
     * disconnects it in finally, so it serves only one request.
     */
    private HttpURLConnection connection = null;
    /**
     * Writing a body needs output enabled on the connection beforehand; otherwise getOutputStream
     * throws a ProtocolException, which is reported as an IO error.
     */
    private byte[] body = null;
    private String message = null;
    private boolean silent = false;
    private RequestCallback listener = null;
    
    /**
     * Set on the background thread and read in deliverResult; AsyncTask runs doInBackground before
     * onPostExecute, which orders these accesses.
     */
    private String result = null;
    private String errorMessage = null;
    
    /**
     * バックグラウンドでリクエストを実行します。
     *
     * @param params 未使用
     *
     * @return 常に {@code true}
     */
    protected Boolean runInBackground(Void... params) {
        result = sendRequest();
        return true;
    }
    
    /**
     * Returns the body text only for HTTP 200 and null otherwise, with errorMessage set on every
     * failure path; it works on the fields stored by start.
     */
    public String sendRequest() {
        String requestResult = null;
        try {
            errorMessage = null;

            // リクエストと接続
            if (body != null) {
                // Opening the output stream connects implicitly, so connect is only needed when
                // there is no body.
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.flush();
                os.close();
            } else {
                connection.connect();
            }

            // レスポンス取得
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line terminators and none are added back, so a body of a, newline, b
            // comes back as ab.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            AppUtils.logDebug("response = " + builder.toString());

            int responseCode = connection.getResponseCode();
            // Only reached when the input stream could be read, so a code such as 201 or 204 still
            // becomes an error and its body is discarded.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // HTTP OK : 200 以外
                errorMessage = "HTTP エラーです。(" + Integer.toString(responseCode) + ")";
                // 処理を抜ける
                requestResult = null;
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                // HTTP OK : 200 なら正常。
                requestResult = builder.toString();
            }
        } catch (FileNotFoundException exFile) {
            // errorStream へのアクセス
            try {
                // getInputStream throws FileNotFoundException for error statuses such as 404, so
                // the server's body is read from the error stream instead. That is null when the
                // answer has no body.
                InputStream errorStream = connection.getErrorStream();
                // Without an error stream an empty one is read, so a 404 with no body yields the
                // code line followed by a bare newline.
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                AppUtils.logWithTag("VALibRequester2", "response = " + builder.toString());

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // HTTP OK : 200 以外
                    errorMessage = "HTTP エラーです。(" + Integer.toString(responseCode) + ")\n" + builder.toString();
                    // 処理を抜ける
                    requestResult = null;
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    // A 200 that still raised FileNotFoundException keeps requestResult null and
                    // reports the missing-file message.
                    errorMessage = "ダウンロードしようとしたファイルが見つかりませんでした。";
                }
            } catch (IOException ex) {
                // Quotes the original FileNotFoundException, not the failure that happened while
                // reading the error stream.
                errorMessage = "IO エラーです。" + exFile.toString();
            }
        } catch (UnknownHostException exHost) {
            errorMessage = "ホストが見つかりませんでした。ネットワークが ON になっているかを確認して下さい。";
        } catch (ConnectException exConnect) {
            // 接続に失敗した
            errorMessage = "通信エラーが発生しました。ネットワークが ON になっているかを確認して下さい。";
        } catch (SocketTimeoutException exTimeout) {
            // ソケット処理でタイムアウトが発生した。
            errorMessage = "ソケット処理でタイムアウトが発生しました。電波状態の良好なところで再度お試し下さい。";
        } catch (SocketException exSocket) {
            // ConnectException extends SocketException, so its catch must stay above this one;
            // SocketTimeoutException does not extend it and needs its own catch.
            errorMessage = "ソケットエラーが発生しました。電波状態の良好なところで再度お試し下さい。";
        } catch (IOException ex) {
            errorMessage = "IO エラーです。" + ex.toString();
        } finally {
            // 処理終了時有無にかかわらず、念のためリソース開放
            if (connection != null)
                connection.disconnect();
        }
        
        return requestResult;
    }

    /**
     * Call on the main thread, and only once per instance: AsyncTask refuses a second execute with
     * IllegalStateException.
     */
    public void start(Activity activity, HttpURLConnection connection, byte[] body, String message, boolean silent, RequestCallback listener) {
        this.activity = activity;
        this.connection = connection;
        this.body = body;
        this.message = message;
        this.silent = silent;
        this.listener = listener;

        result = null;
        errorMessage = null;
        
        execute(new Void[0]);
    }
    
    /**
     * メインスレッドでコールバックを呼び出します。
     *
     * @param result リクエストの結果
     */
    protected void deliverResult(Boolean result) {
        if (!silent) {
            AppUtils.endProgress(activity);
        }
        // The branch depends on errorMessage alone; each path of sendRequest sets either a message
        // or a non-null result.
        if (errorMessage != null) {
            listener.onError(errorMessage);
        } else {
            listener.onSuccess(this.result);
        }
    }

    /**
     * 進捗の更新時に呼び出されます。何もしません。
     *
     * @param progress 進捗の値
     */
    protected void handleProgress(Integer... progress) {}

    @Override
    protected Object doInBackground(Object[] params) {
        // start passes a Void[] array and varargs forwards that same array, so this cast holds.
        return runInBackground((Void[])params);
    }

    @Override
    protected void onCancelled() {
        if (!silent) {
            AppUtils.endProgress(activity);
        }
        // A cancelled task never reaches onPostExecute, so neither onSuccess nor onError follows.
        listener.onCancel();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Boolean)result);
    }

    @Override
    protected void onPreExecute() {
        // Shown when silent too: a silent request leaves closing it to its caller, so one dialog
        // stays up across the requests of a flow.
        AppUtils.showProgress(activity, message);
    }

    @Override
    protected void onProgressUpdate(Object... progress) {
        handleProgress((Integer[])progress);
    }
}
