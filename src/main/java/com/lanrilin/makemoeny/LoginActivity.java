/*
 * Registers a user. The user must accept the terms, by ticking the checkbox or by pressing Done in
 * the terms dialog, and must enter a name. A successful login grants 100 coins through CoinManager
 * and stores a random referral code, a logged-in flag and the name in preferences. It then opens
 * either the main screen or the referral screen, depending on a stored flag, shows a StartApp ad
 * and finishes this activity.
 */
package com.lanrilin.makemoeny;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.makemoney.realcashplaygames.LoginActivity.AppUtils;
import com.makemoney.realcashplaygames.LoginActivity.BaseActivity;
import com.makemoney.realcashplaygames.LoginActivity.CoinManager;
import com.makemoney.realcashplaygames.LoginActivity.PrefsManager;
import com.startapp.sdk.adsbase.StartAppAd;

import java.util.Random;

public class LoginActivity extends BaseActivity {

    public EditText nameEditText;
    public Button loginButton;
    /**
     * Static, so the last name entered stays reachable from other classes after this activity
     * finishes.
     */
    public static String userName;
    public CoinManager coinManager;
    public CheckBox termsCheckBox;
    public TextView termsTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        coinManager = new CoinManager(this);
        new PrefsManager(this);
        nameEditText = findViewById(R.id.NameEdittext);
        loginButton = findViewById(R.id.LoginButton);

        // The listener reads termsCheckBox, which is assigned only further down in onCreate; this
        // works because clicks can only arrive after onCreate returns.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the terms are not accepted, nothing is saved and only a toast is shown.
                if (termsCheckBox.isChecked()) {
                    AppUtils.init(LoginActivity.this);
                    userName = nameEditText.getText().toString();
                    // Only an empty string is rejected; a name made only of spaces passes this
                    // check and is stored unchanged.
                    if (userName.isEmpty())
                        nameEditText.setError("Enter Name");
                    else {
                        coinManager.addCoins("Registration Coin", 100);
                        // nextInt(9000000) yields 0 to 8999999, so adding 1000000 gives 1000000 to
                        // 9999999, always seven digits; for example, 0 becomes 1000000.
                        int refercode = new Random().nextInt(9000000)+1000000;

                        PrefsManager.editor.putInt("refercode",refercode);
                        // LoginORnot set to 1 marks the user as logged in; userMail holds the
                        // entered name, not an email address.
                        PrefsManager.editor.putInt("LoginORnot",1);
                        PrefsManager.editor.putString("userMail",userName);
                        // All values are committed before the flag below is read and before the
                        // next screen starts.
                        PrefsManager.editor.commit();
                        int check = PrefsManager.prefs.getInt("referCodeActivityCheck",-1);
                        // The flag defaults to -1 when it was never stored; only the value 2 leads
                        // to MainActivity, and any other value, including the default, leads to
                        // ReferCollectActivity.
                        if (check==2){
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            StartAppAd.showAd(LoginActivity.this);
                            finish();
                        }else{
                            Intent intent = new Intent(LoginActivity.this, ReferCollectActivity.class);
                            startActivity(intent);
                            StartAppAd.showAd(LoginActivity.this);
                            finish();
                        }

                    }
                } else {
                    Toast.makeText(LoginActivity.this, "Accept Terms and Conditions", Toast.LENGTH_SHORT).show();


                }
            }
        });
        termsCheckBox = findViewById(R.id.tcCheckBoc);
        termsTextView = findViewById(R.id.tcTextView);
        // Tapping the terms text opens a dialog with the full terms; the dialog is shown first and
        // its text is set afterwards.
        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(LoginActivity.this);
                dialog.setContentView(R.layout.tc_item);
                TextView termsText = dialog.findViewById(R.id.tconditionTextview);
                Button doneButton =  dialog.findViewById(R.id.doneButton);
                dialog.show();
                termsText.setText("Terms of Service\n" +
                        "\n" +
                        "Eran money : Free Cash app Terms of Service\n" +
                        "\n" +
                        "India\n" +
                        "\n" +
                        "Eran money : Free Cash app is a provided by \"Account name\", Located at Gujarat,India.\n" +
                        "\n" +
                        "Your Use of Eran money : Free Cash app\n" +
                        "\n" +
                        "You Must have a valid Eran money : Free Cash app Account. You will receive notifications on the same device on which the Eran money : Free Cash app app is installed.\n" +
                        "\n" +
                        "Information Collected from you\n" +
                        "\n" +
                        "Your Collected Information From Eran money : Free Cash app is not provided to third party. If you send illegal(wrong) information may be your Eran money : Free Cash app account is disabled by admin and you are responsible for that situations.\n" +
                        "May be you collect coins from illegal ways that time admin disable your accounts.\n" +
                        "\n" +
                        "Rewards & Redeem Coins\n" +
                        "\n" +
                        "If you collect coins by completing task after we send money as we decided. if you collect coin by wrong way that time we not able to send money of you or its happen again and again may be your account is disabled by us, so collect coins in right way to earn money.");
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pressing Done counts as acceptance: it ticks the checkbox that the login
                        // button checks, then closes the dialog.
                        termsCheckBox.setChecked(true);
                        dialog.dismiss();
                    }
                });

            }
        });
    }
}
