/*
 * Started service that turns the extras of its start intent into one notification and then stops
 * itself, keeping no state between starts. The intent must carry the activity class name, icon
 * resource id, title and text under the GameConfig key names, and tapping the notification opens
 * an activity of that class.
 */
package jp.co.talrovo.kineticlib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

// サービス自動停止クラス
//
public class AutoStopService extends Service {
    // 生成時に発生
    // オーバーライド必須：OK
    // コールバック使用：NO
    @Override
    public void onStart(Intent intent, int startId) {
        // 予約された通知を表示（予約は一度に一つなので ID は固定）
        try {
            // If the named class cannot be loaded, ClassNotFoundException skips the whole
            // notification, but stopSelf below still runs.
            Intent launch = new Intent(this, Class.forName(intent.getStringExtra(GameConfig.launchClassKey)));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(intent.getIntExtra(GameConfig.iconResourceKey, 0))
                .setContentTitle(intent.getStringExtra(GameConfig.messageKey))
                .setContentText(intent.getStringExtra(GameConfig.descriptionKey))
                .setContentIntent(PendingIntent.getActivity(this, 0, launch, 0));
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());
        } catch (ClassNotFoundException e) {
        }
        // 自身の破棄指示
        stopSelf();
    }

    // バインド時に発生
    // オーバーライド必須：OK
    // コールバック使用：NO
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is reached only through start
        // requests.
        return null;
    }
}
