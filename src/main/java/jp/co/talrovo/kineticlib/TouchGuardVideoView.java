/*
 * Video view that ignores touches for three seconds after construction; later touches stop the
 * video, show the game and send the event to native code while holding the engine lock.
 */
package jp.co.talrovo.kineticlib;

import android.view.MotionEvent;
import android.widget.VideoView;

// タッチ入力防止用動画ビュー
//
public class TouchGuardVideoView extends VideoView {
    // 本体起動に関わる情報
    private KineticEngine engine = null;
    /**
     * Assigned only here in the constructor, so every touch after the first three seconds repeats
     * the stop-and-show step.
     */
    private long lastTouchTime=0;

    // コンストラクター
    //
    public TouchGuardVideoView(KineticEngine kineticEngine) {
        super(kineticEngine.activity);
        engine = kineticEngine;
        // Example: built at t=5000 ms, a touch at 8000 gives 0 and is ignored, while one at 8001
        // is handled.
        lastTouchTime = System.currentTimeMillis();
    }

    // タッチ時に発生
    // オーバーライド必須：OK
    // コールバック使用：NO
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 動画再生中のエンジンが存在すれば画像消去しタッチを通す
        if ((engine != null) && ((System.currentTimeMillis() - (lastTouchTime + 3000)) > 0)) {
            // 動画再生エンジンを停止して画像を削除してタッチ処理を渡す
            engine.stopVideoAndShowGame();
            synchronized (engine.lock) {
                try {
                    // ネイティブ関数呼び出し
                    engine.nativeInterface.JniOnTouchEvent(event);
                } catch (Exception e) {
                    // エラーを送出
                    engine.reportError(e.toString());
                }
            }
        }
        // Returns true in every case, so the video view itself never handles the touch.
        return true;
    }
}
