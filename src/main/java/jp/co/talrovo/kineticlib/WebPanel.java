package jp.co.talrovo.kineticlib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

// ウェブビューパネルクラス
//
public class WebPanel {
    // WebActionエンジンコールバック情報
    public interface WebActionListener {
        void onNativeCall(String url);
        /**
         * Called after close has already detached the panel.
         */
        void onClose();
    }

    // メンバ変数
    public RelativeLayout container = null;
    public RelativeLayout parentLayout = null;
    public WebActionListener listener = null;
    public WebView webView = null;
    public LinearLayout buttonBar = null;
    public Button closeButton = null;
    public Button reloadButton = null;
    public ImageView logo = null;
    /**
     * Non-null only while the spinner overlay is attached; onPageFinished and close clear it, and
     * reload tests it so it never stacks a second overlay.
     */
    public LinearLayout loadingOverlay = null;
    public ProgressBar progressBar = null;

    // コンストラクタ
    public WebPanel(final Activity activity,RelativeLayout parent, String url, String closeButtonText, WebActionListener webActionListener) {
        // Final local copy that the anonymous listeners below capture to add and remove the
        // overlay.
        final RelativeLayout parentLayout=parent;
        container = parent;
        listener = webActionListener;

        // ボタンバー
        buttonBar = new LinearLayout(activity);
        // The fixed id lets the web view be placed above this bar with a RelativeLayout rule.
        buttonBar.setId(999);
        buttonBar.setGravity(Gravity.RIGHT);
        buttonBar.setBackgroundColor(Color.BLACK);
        // レイアウト設定
        RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Bar spans the full width at the bottom and is as tall as its contents.
        parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parent.addView(buttonBar, parentLayoutParams);

        // 更新ボタン
        reloadButton = new Button(activity);
        reloadButton.setText("更新");
        reloadButton.setTextColor(Color.WHITE);
        reloadButton.setBackgroundColor(Color.BLACK);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a load finishes the overlay has been removed and nulled, so reload builds
                // a fresh one; a reload during loading reuses the one still shown.
                if(loadingOverlay == null) {
                    // プログレス画像レイアウト
                    loadingOverlay = new LinearLayout(activity);
                    loadingOverlay.setGravity(Gravity.CENTER);
                    loadingOverlay.setBackgroundColor(Color.TRANSPARENT);
                    RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // Added last to the parent, so it is drawn over the web view and the bar.
                    parentLayout.addView(loadingOverlay, parentLayoutParams);
                    LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    progressBar = new ProgressBar(activity);
                    loadingOverlay.addView(progressBar, progressLayoutParams);
                }
                // Webビューリロード
                webView.reload();
            }
        });
        buttonBar.addView(reloadButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // 閉じるボタン
        closeButton = new Button(activity);
        closeButton.setText(closeButtonText);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setBackgroundColor(Color.BLACK);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close runs first, so the listener sees the panel already detached with its
                // fields null.
                close();
                listener.onClose();
            }
        });
        buttonBar.addView(closeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // ロゴ画像
        logo = new ImageView(activity);
        // Read when the panel is built, so GameConfig.configure must run before this.
        logo.setImageResource(GameConfig.logoResource);
        buttonBar.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Webビュー
        webView = new WebView(activity);
        webView.setBackgroundColor(Color.BLACK);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // レイアウト設定
                if (parentLayout != null && loadingOverlay != null) {
                    parentLayout.removeView(loadingOverlay);
                    loadingOverlay = null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean consume = false;
                // ページ遷移ではなくネイティブ側を呼び出すURLの場合
                if (url.startsWith("native://")) {
                    // 情報を渡して独自処理
                    consume = true;
                    listener.onNativeCall(url);
                }
                // Returning false lets the WebView load the URL itself.
                return consume;
            }
        });
        // ナビゲーションバー直上に配置
        RelativeLayout.LayoutParams webViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Keeps the page above the bar; it depends on the bar having id 999 in the same parent.
        webViewLayout.addRule(RelativeLayout.ABOVE,999);
        parent.addView(webView, webViewLayout);

        // プログレス画像レイアウト
        loadingOverlay = new LinearLayout(activity);
        loadingOverlay.setGravity(Gravity.CENTER);
        loadingOverlay.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams overlayLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parent.addView(loadingOverlay, overlayLayoutParams);
        LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressBar = new ProgressBar(activity);
        loadingOverlay.addView(progressBar, progressLayoutParams);

        // 指定URLを開く
        webView.loadUrl(url);
    }

    // WebPanelの破棄
    public void close() {
        // A null container means close already ran, so repeated calls do nothing.
        if (container != null) {
            // 各Viewの保有ViewGroupを全て解放
            if (loadingOverlay != null) loadingOverlay.removeAllViews();
            if (buttonBar != null) buttonBar.removeAllViews();
            // レイアウトから削除
            if (loadingOverlay != null) container.removeView(loadingOverlay);
            if (buttonBar != null) container.removeView(buttonBar);
            // The web view leaves the layout before destroy is called, the order WebView.destroy
            // expects.
            if (webView != null) container.removeView(webView);
            // The detached page is released with its scripts and native resources.
            if (webView != null) webView.destroy();
            // Viewオブジェクト破棄
            loadingOverlay = null;
            progressBar = null;
            closeButton = null;
            reloadButton = null;
            logo = null;
            buttonBar = null;
            webView = null;
            // Nulling container last marks the panel closed for the check at the top.
            container = null;
        }
    }
}
