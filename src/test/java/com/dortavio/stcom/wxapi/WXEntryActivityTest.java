/*
 * Checks the manifest entry for the share-result activity: it must be exported, use the
 * translucent DCloud theme and carry the app's label. It then starts the activity with a result
 * intent and expects it to finish at once.
 */
package com.dortavio.stcom.wxapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.dortavio.stcom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void opensFromItsManifestEntryOnAShareResultAndCloses() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // The intent names the activity by package and class, as another app would. The errcode
        // extra of 0 marks the share result as a success.
        Intent intent = new Intent().setComponent(new ComponentName("com.dortavio.stcom", WXEntryActivity.class.getName()))
                .putExtra("_wxapi_baseresp_errcode", 0);
        ActivityInfo info = packageManager.getActivityInfo(intent.getComponent(), 0);
        assertTrue(info.exported);
        assertEquals(R.style.DCloudTranslucentTheme, info.getThemeResource());
        assertEquals("stcom", info.loadLabel(packageManager).toString());

        Activity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        // isFinishing is true after setup, so the activity closed itself during creation without
        // waiting for user input.
        assertTrue(activity.isFinishing());
    }
}
