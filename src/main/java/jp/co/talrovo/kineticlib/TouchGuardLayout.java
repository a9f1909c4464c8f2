/*
 * Layout that swallows touches for the first three seconds after it is built; after that each
 * touch stops the engine's video, shows the game and passes the event to native code under the
 * engine lock.
 */
package jp.co.talrovo.kineticlib;

import android.view.MotionEvent;
import android.widget.LinearLayout;

// タッチ入力防止ビュー
//
public class TouchGuardLayout extends LinearLayout {
    // 本体起動に関わる情報
    private KineticEngine engine = null;
    /**
     * Set only in the constructor, so the window counts from creation, not from the last touch.
     */
    private long lastTouchTime = 0;

    // コンストラクター
    //
    public TouchGuardLayout(KineticEngine kineticEngine) {
        super(kineticEngine.activity);
        engine = kineticEngine;
        // Example: built at t=10000 ms, a touch at 12500 gives -500 and is ignored, one at 13001
        // gives 1 and is handled.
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
            // ネイティブ関数呼び出し
            // (タッチイベント引き渡し)
            synchronized (engine.lock) {
                try {
                    engine.nativeInterface.JniOnTouchEvent(event);
                } catch (Exception e) {
                    engine.reportError(e.toString());
                }
            }
        }
        // Always consumed, so touches inside the window reach no view underneath.
        return true;
    }
}
