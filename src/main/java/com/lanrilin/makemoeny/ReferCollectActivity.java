package com.lanrilin.makemoeny;

import android.os.Bundle;

import com.makemoney.realcashplaygames.LoginActivity.BaseActivity;
import com.makemoney.realcashplaygames.LoginActivity.PrefsManager;

public class ReferCollectActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new PrefsManager(this);
        // Once this screen has been seen, LoginActivity goes straight to MainActivity.
        PrefsManager.editor.putInt("referCodeActivityCheck", 2);
        PrefsManager.editor.commit();
    }
}
