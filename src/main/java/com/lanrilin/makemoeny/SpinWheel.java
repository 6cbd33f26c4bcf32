/*
 * An empty screen that takes all of its behaviour from BaseActivity.
 */
package com.lanrilin.makemoeny;

import com.makemoney.realcashplaygames.LoginActivity.BaseActivity;

public class SpinWheel extends BaseActivity {
}
