/*
 * Update prompt that shows what a new version offers and lets the user accept or dismiss it.
 * onCreate builds the feature-list address from the "version" extra and keys its own preference
 * file by "FeatureList" plus that address. A cached list is shown at once. Otherwise a
 * DownloadManager fetch starts, and onSuccess stores the text and sends uiHandler message 1 to
 * display it. An "isBock" extra of 1 turns the negative button into an exit button.
 */
package cn.syvilor.messenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.download.DownloadListener;
import cn.syvilor.messenger.download.DownloadManager;
import cn.syvilor.messenger.protocol.http.HttpNetManager;
import cn.syvilor.messenger.support.DebugLog;

public class UpdateDialogActivity extends Activity implements DownloadListener {

    private String prefsName = "cn.syvilor.updateFeature";
    private SharedPreferences featurePrefs;
    String versionUrl;
    int blockFlag;
    TextView contentText;
    String featureList = null;
    private String featureKey = null;
    private TextView titleText;
    private Button positiveButton;
    private Button negativeButton;
    ProgressBar loadingProgress;
    private int requestId;
    private Handler uiHandler = new UpdateDialogHandler(this);

    /**
     * Responses with another request id or no body are ignored. The body is decoded with the
     * platform default charset, and CRLF breaks are folded, so "a\r\nb" becomes "a\nb" before
     * caching.
     */
    @Override
    public final void onSuccess(int id, byte[] data, boolean isCompress,
            String contentEncoding) {
        if (requestId == id && data != null) {
            featureList = new String(data);

            featureList = featureList.replace("\r\n", "\n");

            if (versionUrl != null && featureList != null) {
                SharedPreferences.Editor prefsEditor = featurePrefs.edit();
                prefsEditor.putString(featureKey, featureList);
                prefsEditor.commit();

            }

            // No view is touched here; showing the text is left to uiHandler.
            uiHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public final void onFailed(int id, String errorMessage) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_dialog);

        Intent intent = getIntent();
        String curVersion = null;
        String mobile = intent.getStringExtra("email");
        blockFlag = intent.getIntExtra("isBock", 0);
        curVersion = intent.getStringExtra("version");
        DebugLog.logError("!!!!!!!!!!!!!!!!!!CURRENT URL　IS :"
                + "http://updates.example:9940/version/" + curVersion
                + "_201c.txt" + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        versionUrl = "http://updates.example:9940/version/" + curVersion
                + "_201c.txt";

        featurePrefs = getSharedPreferences(prefsName, MODE_PRIVATE);

        if (versionUrl != null) {
            // The key holds the full address, so each version caches its own feature list.
            featureKey = "FeatureList" + versionUrl;
        }

        loadingProgress = (ProgressBar) findViewById(R.id.uDialog_loadingProgress);

        titleText = (TextView) findViewById(R.id.uDialog_contentTitle);
        String titleString = getString(R.string.Upgrade_tip_content1)
                + curVersion + getString(R.string.Upgrade_tip_content2);
        titleText.setText(titleString);

        positiveButton = (Button) findViewById(R.id.uDialog_Button_Positive);
        negativeButton = (Button) findViewById(R.id.uDialog_Button_Negative);
        String negativeButtonText;
        if (blockFlag == 1) {
            negativeButtonText = getString(R.string.exit);
        } else {
            negativeButtonText = getString(R.string.alert_dialog_cancel);
        }

        negativeButton.setText(negativeButtonText);
        contentText = (TextView) findViewById(R.id.uDialog_contentText);

        // A cache hit skips the download entirely, so requestId stays 0 and onSuccess is never
        // expected.
        featureList = featurePrefs.getString(featureKey, null);

        if (featureList == null) {
            DownloadManager downloadManager;
            // The download mode follows whether HttpNetManager has a proxy set.
            if (HttpNetManager.proxy != null) {
                downloadManager = new DownloadManager(true);
            } else {
                downloadManager = new DownloadManager(false);
            }
            // Kept so onSuccess can match its callback to this request.
            requestId = downloadManager.download2(versionUrl, this);
        } else {
            contentText.setText(featureList);
            loadingProgress.setVisibility(View.GONE);
            contentText.setVisibility(View.VISIBLE);
        }

        positiveButton.setOnClickListener(new UpdateDialogLinkListener(this,
                mobile));
        negativeButton.setOnClickListener(new UpdateDialogCloseListener(this));
    }
}
