/*
 * GLSurfaceView that hosts the engine's renderer and forwards every touch to native code while
 * holding the engine lock. Rendering is on demand, so frames are drawn only when requestRender is
 * called, which EngineRenderer does at the end of each frame while the engine is resumed.
 */
package jp.co.talrovo.kineticlib;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

// Flixゲーム用ビュー
//
public class EngineGLView extends GLSurfaceView {
    // 本体起動に関わる情報
    private KineticEngine engine = null;
    private EngineRenderer renderer = null;

    // コンストラクター
    //
    public EngineGLView(KineticEngine kineticEngine) {
        // The engine's activity serves as the view's Context, so it must be set before this view
        // is built.
        super(kineticEngine.activity);
        engine = kineticEngine;
        renderer = new EngineRenderer(engine);
        setRenderer(renderer);
        // setRenderMode needs the GL thread that setRenderer starts, so this order is required.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    // 画面遷移時に発生
    // オーバーライド必須：OK
    // コールバック使用：NO
    @Override
    public void onPause() {
        super.onPause();
    }

    // 画面復帰時に発生
    // オーバーライド必須：OK
    // コールバック使用：NO
    @Override
    public void onResume() {
        super.onResume();
    }

    // タッチ時に発生
    // オーバーライド必須：OK
    // コールバック使用：NO
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // エンジンが存在すればタッチ通知
        if (engine != null) {
            // The renderer takes the same lock around its native calls, so a touch is never handed
            // to native code in the middle of a frame.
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
        // The touch is consumed even with no engine or after a native error.
        return true;
    }
}
