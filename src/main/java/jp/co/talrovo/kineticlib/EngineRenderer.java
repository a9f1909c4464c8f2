/*
 * GL renderer that paces frames and drives the engine's native draw, resize and surface-creation
 * calls, each made only while the engine is resumed and under the engine lock. onDrawFrame sleeps
 * 10 ms on each early frame, then sleeps more to keep at least renderSleepMillis between frame
 * starts, draws, and requests the next frame itself. That request is what keeps the on-demand view
 * drawing continuously until the engine stops being resumed.
 */
package jp.co.talrovo.kineticlib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// Flixゲーム本体用描画レンダラ
//
public class EngineRenderer implements GLSurfaceView.Renderer {
    // 本体起動に関わる情報
    private KineticEngine engine = null;
    /**
     * Frames drawn so far; compared with 200 to end the start-up delay.
     */
    private int frameCount = 0;
    /**
     * Start time of the previous frame in milliseconds, 0 before the first frame.
     */
    private long lastFrameTime = 0;

    // コンストラクター
    //
    public EngineRenderer(KineticEngine kineticEngine) {
        engine=kineticEngine;
        frameCount = 0;
        lastFrameTime = 0;
    }

    // フレーム描画時に発生
    // オーバーライド必須：OK
    // コールバック使用：NO
    @Override
    public void onDrawFrame(GL10 gl) {
        // Captured before any sleeping, so the limit below spaces frame starts rather than frame
        // ends.
        long startTime = System.currentTimeMillis();
        // 初期描画時は少し待つ
        frameCount++;
        // frameCount is incremented first, so frames 1 through 199 each sleep 10 ms, and from
        // frame 200 on this delay stops.
        if (frameCount < 200) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e2) {
            }
        }
        // フレームレート制限
        if ((startTime - lastFrameTime) < engine.renderSleepMillis) {
            // For example, 33 with a frame starting 20 ms after the previous one sleeps 13 ms. On
            // the first frame lastFrameTime is 0, so there is no sleep.
            try {
                // An interrupted sleep just ends early and the frame goes on.
                Thread.sleep(engine.renderSleepMillis - (startTime - lastFrameTime));
            } catch (InterruptedException e2) {
            }
        }
        // アクティビティ再開中の場合のみ実行
        if (engine != null) {
            synchronized (engine.lock) {
                // When not resumed, the native draw is skipped but the pacing sleeps above have
                // already run.
                if (engine.resumed) {
                    try {
                        // ネイティブ関数呼び出し
                        // (フレーム描画)
                        engine.nativeInterface.JniOnDrawFrame();
                    } catch (Exception e) {
                        // エラーを送出
                        engine.reportError(e.toString());
                    }
                }
            }
        }
        // 再描画要求
        if(engine.resumed && engine.gameView!=null){
            // Requesting a render from inside onDrawFrame keeps frames coming; once resumed is
            // false no request is made and drawing stops until something else requests a render.
            engine.gameView.requestRender();
        }
        // 現時刻を保存
        lastFrameTime = startTime;
    }

    // ス表面リサイズ時に発生
    // オーバーライド必須：OK
    // コールバック使用：NO
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // アクティビティ再開中の場合のみ実行
        if (engine != null) {
            synchronized (engine.lock) {
                // A resize that happens while the engine is not resumed is not reported to native
                // code.
                if (engine.resumed) {
                    try {
                        // ネイティブ関数呼び出し
                        // (表面リサイズ引き渡し)
                        engine.nativeInterface.JniOnSurfaceChanged(width, height);
                    } catch (Exception e) {
                        // エラーを送出
                        engine.reportError(e.toString());
                    }
                }
            }
        }
    }

    // サーフェス生成時に発生
    // オーバーライド必須：OK
    // コールバック使用：NO
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // アクティビティ再開中の場合のみ実行
        if (engine != null) {
            synchronized (engine.lock) {
                // Surface creation is likewise dropped when the engine is not resumed.
                if (engine.resumed) {
                    try {
                        // ネイティブ関数呼び出し
                        // (サーフェス生成引き渡し)
                        engine.nativeInterface.JniOnSurfaceCreated();
                    } catch (Exception e) {
                        // エラーを送出
                        engine.reportError(e.toString());
                    }
                }
            }
        }
    }
}
