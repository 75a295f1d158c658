/*
 * Decides at launch whether the "news_user_preference" preferences already hold a user key. If
 * they do, it forwards to HomeActivity or SubscriptionActivity according to the "subscribe" flag;
 * otherwise it shows a sign-up form. The form fills a spinner with e-mail names taken from the
 * device's accounts, asking for GET_ACCOUNTS when needed, and shows a free-text e-mail field only
 * when the "other" entry is picked. attemptSignUp validates the fields and sends a POST through
 * RestfulAsync. CallHandler then stores the returned apiKey and the e-mail and leaves through
 * accessApp, sharing the signUpCall and mSubscribe fields with the form code.
 */
package com.ellenia.graphicnews;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ellenia.api.ApiConstants;
import com.ellenia.api.RestCallHandler;
import com.ellenia.api.RestfulAsync;
import com.ellenia.api.ResultSet;
import com.ellenia.api.Row;
import com.ellenia.api.RowSet;
import com.ellenia.api.Session;
import com.ellenia.api.AppConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

import org.apache.commons.io.FileUtils;

public class SignUpActivity extends Activity {

    private Spinner accountSpinner;
    /**
     * emailView starts hidden, and its text replaces the spinner item only while isOtherSelected
     * is true.
     */
    private EditText emailView,passEdit,confEdit;
    private FancyButton signUpButt;
    private String mUserEmail = "",
            mPassword = "";
    /**
     * Holds the request built by the latest attempt; CallHandler sets it back to null on both
     * success and error.
     */
    private RestfulAsync signUpCall;
    private CallHandler callHandler = new CallHandler();
    private String signUpURL = ApiConstants.registerUrl;
    /**
     * Read once in onCreate and used later by accessApp to choose the next screen, so a change to
     * the preference after onCreate is not seen here.
     */
    private boolean mSubscribe;
    private AccountManager accountManager;
    /**
     * Set by the spinner listener; when true, attemptSignUp reads the typed e-mail and requires it
     * to be non-empty.
     */
    protected boolean isOtherSelected;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the
     * GET_ACCOUNTS request.
     */
    private static final int PERMISSIONS_REQUEST_GET_ACCOUNTS = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setUserRegisteredKey writes this same file and key, so after a successful sign-up the
        // next launch skips the form.
        SharedPreferences settings = getSharedPreferences("news_user_preference", MODE_PRIVATE);
        String key = settings.getString("user_key", "");
        mSubscribe = settings.getBoolean("subscribe", false);
        // Three routes: key present and subscribed goes home, key present but not subscribed goes
        // to subscription, and no key shows the form; finish() keeps Back from returning here.
        if(!"".equals(key) && mSubscribe){
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }else if(!"".equals(key)){
            Intent intent = new Intent(this, SubscriptionActivity.class);
            startActivity(intent);
            finish();
        }else{
            setContentView(R.layout.activity_sign_up);
            accountSpinner = (Spinner) findViewById(R.id.spinner1);
            emailView = (EditText) findViewById(R.id.emailEdit);
            passEdit = (EditText) findViewById(R.id.pass);
            confEdit = (EditText) findViewById(R.id.confpass);
            signUpButt = (FancyButton) findViewById(R.id.signUpButt);

            emailView.setVisibility(View.GONE);

            // Asks only when the permission is missing and no rationale is due; when a rationale
            // is due, nothing is requested and the list below uses whatever access already exists.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)){
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.GET_ACCOUNTS
                }, PERMISSIONS_REQUEST_GET_ACCOUNTS);
            }

            accountManager = AccountManager.get(getApplicationContext());
            // Accounts are read at once, before any permission answer arrives;
            // onRequestPermissionsResult rebuilds the spinner once access is granted.
            Account[] accounts = accountManager.getAccounts();
            Log.i("SUA", "accounts- "+accounts.length);
            String possibleEmail;
            ArrayList<String> accountList = new ArrayList<String>();
            for (int i = 0; i<accounts.length; i++){
                possibleEmail = accounts[i].name;
                Log.i("SUA", "account name is " + possibleEmail);
                if(possibleEmail.contains("@")){
                    if(!accountList.contains(possibleEmail)){
                        accountList.add(possibleEmail);
                    }
                }
            }
            Utils.populateAccountSpinner(getApplicationContext(), accountList, accountSpinner);
            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapter, final View v, int position, long id) {
                    String email = adapter.getItemAtPosition(position).toString();
                    // Detection compares the shown text with the other_email string resource, so
                    // that entry must carry exactly that text.
                    if(getString(R.string.other_email).equals(email)){
                        emailView.setVisibility(View.VISIBLE);
                        isOtherSelected = true;
                    }else{
                        emailView.setVisibility(View.GONE);
                        isOtherSelected = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            signUpButt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    attemptSignUp();

                }
            });
            // Both folder steps run only on the form path, not when the activity forwards to
            // another screen.
            createDir();
            createSampleDir();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults){
        switch (requestCode){
            case PERMISSIONS_REQUEST_GET_ACCOUNTS:
                // Only a non-empty result whose first entry is granted rebuilds the spinner, using
                // the same "@" and duplicate filter as onCreate.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    accountManager = AccountManager.get(getApplicationContext());
                    Account[] accounts = accountManager.getAccounts();
                    Log.i("SUA", "accounts- "+accounts.length);
                    String possibleEmail;
                    ArrayList<String> accountList = new ArrayList<String>();
                    for (int i = 0; i<accounts.length; i++){
                        possibleEmail = accounts[i].name;
                        Log.i("SUA", "account name is " + possibleEmail);
                        if(possibleEmail.contains("@")){
                            if(!accountList.contains(possibleEmail)){
                                accountList.add(possibleEmail);
                            }
                        }
                    }
                    Utils.populateAccountSpinner(getApplicationContext(), accountList, accountSpinner);

                    System.out.println("----------------------------------------------- permission granted");
                }
        }
    }

    public void createDir() {
        // A failed mkdirs only shows a toast; the activity carries on.
        File mydir = new File(Utils.getFullPath(""));
        if (!mydir.exists()) {
            if (!mydir.mkdirs()) {
                Toast.makeText(this, "Could not create directory", Toast.LENGTH_LONG)
                        .show();
            }
        }

    }

    public void createSampleDir() {
        // The bundled asset is copied once; an existing file is left as it is, and an IOException
        // is only printed.
        File sample = new File(Utils.getFullPath(AppConstants.SAMPLE_DIR + "/" + SampleActivity.SAMPLE_FILE));
        try {
            if (!sample.exists()) {
                FileUtils.copyInputStreamToFile(getAssets().open(SampleActivity.SAMPLE_FILE), sample);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sample(View view) {
        Intent intent = new Intent(this, SampleActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Unlike sample, this finishes the sign-up screen, so Back from the login screen does not
     * return here.
     */
    public void login(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Uses the mSubscribe value read in onCreate; the key just saved does not change it.
     */
    private void accessApp() {
        Intent i;
        if(mSubscribe)
             i = new Intent(this, HomeActivity.class);
        else
            i = new Intent(this, SubscriptionActivity.class);
	startActivity(i);
	finish();
    }

    public void attemptSignUp(){
        if(signUpCall != null){
        }
        // The e-mail comes from the typed field or from the spinner's current item, depending on
        // the "other" choice.
        if(isOtherSelected){
            mUserEmail = emailView.getText().toString();
        }else{
            mUserEmail = (String) accountSpinner.getSelectedItem();
        }
        mUserEmail = mUserEmail.trim();

        mPassword = passEdit.getText().toString();
        String mConfirm = confEdit.getText().toString();

        // Checks run from the lowest field up, and each overwrites focusView, so the highest field
        // with an error gets focus; with an empty password and a mismatched confirmation, passEdit
        // wins.
        boolean cancel = false;
        View focusView = null;

        // The mismatch check runs before the empty check, so an empty confirmation ends up showing
        // "required", because the later setError replaces the earlier one.
        if(!mConfirm.equals(mPassword)){
            confEdit.setError(getString(R.string.error_mismatch_passwords));
            focusView = confEdit;
            cancel = true;
        }

        // Check that the password confirmation was entered.
        if (TextUtils.isEmpty(mConfirm)) {
            confEdit.setError(getString(R.string.error_field_required));
            focusView = confEdit;
            cancel = true;
        }

        if (TextUtils.isEmpty(mPassword)) {
            passEdit.setError(getString(R.string.error_field_required));
            focusView = passEdit;
            cancel = true;
        }

        // Emptiness is flagged only for the typed field; a spinner choice is not checked here.
        if (TextUtils.isEmpty(mUserEmail) && isOtherSelected) {
            emailView.setError(getString(R.string.error_field_required));
            focusView = emailView;
            cancel = true;
        }

        // focusView is never null in this branch, because each check that sets cancel also sets
        // focusView.
        if (cancel) {
            // There was an error; don't attempt sign-up and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                    Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            String gcmId = Session.getInstance(this).getGcmToken();
            // The e-mail goes into the URL through Utils.setMsisdnInUrl and is also sent as the
            // "Email" property; the URL passes through Utils.encodeUrl before use.
            String loginUrl = Utils.setMsisdnInUrl(signUpURL, mUserEmail);
            // Each attempt builds a new request; responses go to the single callHandler instance.
            signUpCall = new RestfulAsync(this, false);
            signUpCall.usePost(true);
            signUpCall.showProgressDialog(true);
            signUpCall.setURL(Utils.encodeUrl(loginUrl));

            signUpCall.addProperty("Email", mUserEmail);
            signUpCall.addProperty("Password", mPassword);
            signUpCall.addProperty("DeviceID",deviceId);
            signUpCall.addProperty("GcmID",gcmId);
            signUpCall.addCallHandler(callHandler);
            signUpCall.execute();
        }
    }

    /**
     * Being an inner class, it writes signUpCall and calls accessApp on the enclosing activity
     * directly.
     */
    private class CallHandler implements RestCallHandler{
        @Override
        public void onCallReturned(Object object, ResultSet result)
        {
            signUpCall = null;
            // Scans the "data" rows for the first non-empty apiKey; if there is none, the user
            // stays on the form with no message.
            RowSet rset = result.get("data");

            Row[] rows = rset.getAllRows();
            for(Row row: rows){
                String key = row.get("apiKey");
                if(!"".equals(key)){
                    setUserRegisteredKey(key);
                    accessApp();
                    // Stopping at the first key makes accessApp, which finishes the activity, run
                    // at most once per response.
                    break;
                }
            }
        }

        @Override
        public void onError(Object object, com.ellenia.api.Error error)
        {
            signUpCall = null;
            // The server's error text is shown as a short toast, and the form stays open for
            // another try.
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void setUserRegisteredKey(String key) {
        SharedPreferences settings = getSharedPreferences("news_user_preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("user_key", key);
        editor.putString("user_email", mUserEmail);
        // commit writes synchronously, and it runs before accessApp starts the next screen, so
        // user_key and user_email are saved by the time that screen opens.
        editor.commit();
    }
}
