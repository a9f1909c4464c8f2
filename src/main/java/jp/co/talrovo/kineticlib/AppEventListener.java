package jp.co.talrovo.kineticlib;

import android.content.Context;
import android.os.Bundle;

// アプリ外部連携用コールバック
//
public class AppEventListener {
    // テキスト形式データ引き渡し
    public void onStringEvent(Context context, String property, String value) {}

    // バンドル形式データ引き渡し
    public void onEvent(Context context, String event, Bundle values) {}
}
