package io.dcloud.share.mm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the WeChat share module's callback screen (the WeChat SDK and the share service are
 * not rebuilt here): it takes the share result intent, logs its error code and closes.
 */
public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleResult(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleResult(intent);
    }

    /**
     * Only logs; the real screen reports results onward.
     */
    private void handleResult(Intent intent) {
        Log.d("WXCallback", "share result errCode=" + intent.getIntExtra("_wxapi_baseresp_errcode", 0));
        finish();
    }
}
