package com.bravetor.zontes.navi_m.activity;

import android.content.Intent;
import android.os.Bundle;

import com.bravetor.zontes.navi_m.config.URLConstants;
import com.bravetor.zontes.navi_m.utils.VersionCheckUtil;

import java.util.Map;

/**
 * Shown after the welcome video: checks the server for a new version, then goes on to
 * MainActivity unless an update is being installed.
 */
public class CheckVersionActivity extends CheckPermissionsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new VersionCheckUtil(this, URLConstants.NEW_VERSION_URL) {
            @Override
            public void noNewVersion(Map<String, Object> versionData) {
                toMainActivity();
            }

            @Override
            public void checkError() {
                toMainActivity();
            }

            @Override
            public void cancelUpdate() {
                toMainActivity();
            }

            @Override
            public void beforeInstall() {
                finish();
            }
        };
    }

    private void toMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
