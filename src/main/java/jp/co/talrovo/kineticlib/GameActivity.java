/*
 * Sets the app up before the base activity starts. It reads names, the data address and version,
 * ids and keys from resources and writes them into the static GameConfig, AppUtils and
 * PurchaseStore settings. It then gives the base class its pre, load and auth steps, billing
 * store, event listener and logger.
 */
package jp.co.talrovo.kineticlib;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import jp.co.talrovo.billing.GooglePlayBilling;
import jp.co.talrovo.dialog.AppUtils;
import jp.co.talrovo.dialog.PostedStep;
import jp.co.talrovo.dialog.PostingDialogHandler;
import jp.co.talrovo.vaanigemalib.downloader.DownloadController;

// アプリの起動 Activity。設定を読み込み、各段階の処理を渡してから開始する。
//
public class GameActivity extends KineticActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Resources res = getResources();
        String appName = getString(R.string.app_name);
        String dataUrl = getString(R.string.data_url);
        // dataVersion and dialogIdBase are each read once and used twice: both go to GameConfig,
        // then dataVersion also goes to the auth step and dialogIdBase to AppUtils.
        int dataVersion = res.getInteger(R.integer.data_version);
        int dialogIdBase = res.getInteger(R.integer.dialog_id_base);

        GameConfig.configure(appName, getString(R.string.app_tag), dataVersion, dataUrl, "",
                R.drawable.logo, R.drawable.__vamarketlib__dl_notification, getClass().getName(), Build.MODEL,
                dialogIdBase, res.getInteger(R.integer.download_notification_id), false);
        GameConfig.bannerEnabled = res.getBoolean(R.bool.banner_enabled);
        GameConfig.bannerUnitId = getString(R.string.banner_unit_id);

        AppUtils.ShortcutInfo shortcut = new AppUtils.ShortcutInfo();
        shortcut.className = getClass().getName();
        shortcut.name = appName;
        shortcut.iconResource = R.drawable.logo;
        AppUtils.init(this, dialogIdBase, res.getInteger(R.integer.request_code), shortcut);

        PurchaseStore.keyPrefix = getString(R.string.point_store_key);

        setPreStep(new PostingDialogHandler());
        setLoadStep(new PostedStep());
        // The auth step is given the same appName, dataUrl and dataVersion that GameConfig
        // received.
        setAuthStep(new DownloadController(this, getClass().getName(), appName, dataUrl,
                getString(R.string.data_ledger), dataVersion, null, false, 0));
        setStore(new GooglePlayBilling(getString(R.string.google_play_key)));
        setEventListener(new AppEventListener());
        setLogger(new ScriptCallbacks());

        // Called only after every setting and step above is in place.
        super.onCreate(savedInstanceState);
    }
}
