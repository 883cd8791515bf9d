/*
 * Lets the user recover access by emailing a random four-digit code to one of the device's
 * accounts and typing it back. The screen has two states, switched by showCodeEntry: an account
 * choice with Recover, and a code field with Reset. Recover creates the code, switches to code
 * entry and sends the mail in the background. A send failure or a wrong code calls startOver,
 * which clears the code and returns to the account choice. A matching code opens
 * PasswordSetActivity with FirstTimePWSet true and finishes this activity.
 */
package com.evnonex.lockscreen.applock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.creativityapps.gmailbackgroundlibrary.BackgroundMail;
import com.evnonex.lockscreen.applock.Utils.AppLockUtils;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;

import moe.banana.support.ToastCompat;

public class ForgotPasswordActivity extends AppCompatActivity {
    private TextView mailtext,recvr;
    private EditText recvr_text;
    private Spinner emailSpinner;
    /**
     * Recovery_Code holds the last code sent and is null before the first Recover and after
     * startOver; mail_id is the chosen account name.
     */
    private String Recovery_Code=null,mail_id=null, Recovery_Code_user =null;
    private Button Reset,Recover_Button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window flags and features must be set before setContentView to take effect.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_forgot_password);
        showforgotActivity();
        // Only a warning; Recover checks the connection again on each press.
        if (!isConnectedToInternet()) {
            ToastCompat.makeText(getApplicationContext(), "Please Check Internet Connection..", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the theme on every resume rather than once at creation.
        AppLockUtils.setCustomTheme(this, findViewById(R.id.id_forgotPwLayout));
    }

    /**
     * Returns true if any network reports CONNECTED; a missing service, no network info or any
     * exception gives false.
     */
    private boolean isConnectedToInternet() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    private void showforgotActivity() {

        AccountManager manager = AccountManager.get(this);
        // Collects the name of every account on the device, of any type, as a mail target.
        Account[] accounts = manager.getAccounts();
        List<String> possibleEmails = new LinkedList<String>();

        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }

        emailSpinner=(Spinner) findViewById(R.id.emailSpinner);
        // With no accounts, the spinner gets no adapter, mail_id stays null and a toast explains.
        if(possibleEmails.size()>0) {
            ArrayAdapter adp1 = new ArrayAdapter<String>(this, R.layout.spinner_item, possibleEmails);
            adp1.setDropDownViewResource(R.layout.spinner_item);
            emailSpinner.setAdapter(adp1);
            // Records the first entry; the selection is read again when the mail is sent.
            mail_id=emailSpinner.getSelectedItem().toString();
        }
        else{
            Toast.makeText(this, "No email-id selected",Toast.LENGTH_SHORT).show();
        }

        recvr_text=(EditText) findViewById(R.id.recovry_code);
        recvr=(TextView) findViewById(R.id.recvr);
        mailtext=(TextView) findViewById(R.id.mailtext);
        Reset=(Button) findViewById(R.id.button_reset);
        Recover_Button=(Button) findViewById(R.id.button_recover);
        Recover_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isConnectedToInternet()) {

                    // four-digit code in the range 1000..9999
                    int randomPIN = new SecureRandom().nextInt(9000) + 1000;
                    Recovery_Code = String.valueOf(randomPIN);
                    try {

                        // Switches to code entry before sending, so the user waits on the code
                        // field; the failure callback or a thrown exception switches back.
                        showCodeEntry(true);
                        // Picks up a selection changed since onCreate.
                        if (emailSpinner.getSelectedItem() != null) {
                            mail_id = emailSpinner.getSelectedItem().toString();
                        }
                        // The callbacks run when the background send finishes; success only shows
                        // a toast, because the screen is already in code-entry state.
                        BackgroundMail.newBuilder(ForgotPasswordActivity.this)
                                .withUsername("recovery.sender@mail.example")
                                .withPassword("YOUR_MAIL_PASSWORD")
                                .withMailto(mail_id)
                                .withSubject("Lock app recovery code")
                                .withBody("This is your recovery code " + Recovery_Code)
                                .withOnSuccessCallback(new BackgroundMail.OnSuccessCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Log.i("TAG", "onSuccess: ----->");
                                        ToastCompat.makeText(getApplicationContext(), "Check your email, enter recovery code here.", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .withOnFailCallback(new BackgroundMail.OnFailCallback() {
                                    @Override
                                    public void onFail() {
                                        Log.i("TAG", "onFail: ----->");
                                        startOver("Recovery code could not be sent.");
                                    }
                                })
                                .send();
                    } catch (Exception e) {
                        Log.e("SendMail", e.getMessage(), e);
                        startOver("Recovery code could not be sent.");
                    }
                }
                else{
                    ToastCompat.makeText(getApplicationContext(), "Check your internet connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is ignored without any message.
                if(!recvr_text.getText().toString().contentEquals("")){
                    Recovery_Code_user =recvr_text.getText().toString();
                    if(Recovery_Code_user.length()==0)
                    {
                        ToastCompat.makeText(getApplicationContext(), "Please enter recovery code", Toast.LENGTH_SHORT).show();
                    }
                    else if(Recovery_Code.equals(Recovery_Code_user))
                    {
                        Intent i=new Intent(ForgotPasswordActivity.this,PasswordSetActivity.class);
                        i.putExtra("FirstTimePWSet", true);
                        startActivity(i);
                        // finish removes this screen, so Back from the password screen does not
                        // return here.
                        finish();
                    }
                    else
                    {
                        // A wrong code discards the sent one; the user must press Recover for a
                        // new code.
                        startOver("Incorrect recovery code");
                    }
                }

            }
        });

    }

    /** Drops the code and offers Recover again, after telling why. */
    private void startOver(String message) {
        ToastCompat.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        // The next Recover overwrites this with a fresh random code, so only the most recently
        // emailed code can match.
        Recovery_Code = null;
        showCodeEntry(false);
    }

    /** Shows the code field and Reset in place of the account choice and Recover, or the reverse. */
    private void showCodeEntry(boolean codeEntry) {
        // INVISIBLE keeps each hidden view's space in the layout, so the visible set does not
        // shift.
        int entry = codeEntry ? View.VISIBLE : View.INVISIBLE;
        int choice = codeEntry ? View.INVISIBLE : View.VISIBLE;
        Reset.setVisibility(entry);
        recvr_text.setVisibility(entry);
        recvr.setVisibility(entry);
        Recover_Button.setVisibility(choice);
        emailSpinner.setVisibility(choice);
        mailtext.setVisibility(choice);
    }
}
