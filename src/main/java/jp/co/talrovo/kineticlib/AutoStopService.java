package jp.co.talrovo.kineticlib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// サービス自動停止クラス
//
public class AutoStopService extends Service {
    // 生成時に発生
    // オーバーライド必須：OK
    // コールバック使用：NO
    @Override
    public void onStart(Intent intent, int startId) {
        // 自身の破棄指示
        stopSelf();
    }

    // バインド時に発生
    // オーバーライド必須：OK
    // コールバック使用：NO
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused. Each start stops the service at once, in onStart.
        return null;
    }
}
