/*
 * Lets the user choose packages with six checkboxes and one duration from six radio buttons split
 * across two RadioGroups, then POSTs the choice with the session e-mail to
 * ApiConstants.getUserPackage. setPackages joins the checked boxes into the pac string, and the
 * checked radio button gives the duration; both survive recreation through onSaveInstanceState and
 * onCreate. The static CallHandler tells the subscription request from the logout request by
 * comparing the returned object with the call and LogOutCall fields. It then opens
 * ConfirmSubscriptionActivity with the first returned row, or clears preferences and goes to
 * LoginActivity. The options menu and the popup menu open other screens or start a logout.
 */
package com.ellenia.graphicnews;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ellenia.api.ApiConstants;
import com.ellenia.api.AppConstants;
import com.ellenia.api.RestCallHandler;
import com.ellenia.api.RestfulAsync;
import com.ellenia.api.ResultSet;
import com.ellenia.api.Row;
import com.ellenia.api.RowSet;
import com.ellenia.api.Session;
import com.ellenia.model.Graphic;
import com.ellenia.model.SubTime;

import java.util.HashMap;

/**
 * The View.OnClickListener part serves the six duration radio buttons, and the PopupMenu listener
 * part is onMenuItemClick.
 */
public class SubscriptionActivity extends ActionBarActivity implements
        AppConstants,View.OnClickListener,PopupMenu.OnMenuItemClickListener{

    private CheckBox dgCheck,gsCheck,tmCheck,
            gspCheck,gbusCheck,juniorCheck;
    private Button subscribeButt;
    private RadioButton dailyRad,weeklyRad,monthlyRad,
            quarterlyRad,halfRad,yearlyRad;
    /**
     * The durations sit in two groups, so neither group alone limits the choice to one; onClick
     * clears the other group to keep at most one duration checked.
     */
    private RadioGroup leftGroup,rightGroup;
    /**
     * CallHandler compares the returned object with these fields to tell which request answered,
     * and sets the matching field to null.
     */
    private RestfulAsync call,LogOutCall;
    private String url = ApiConstants.getUserPackage;
    private String logoutUrl = ApiConstants.logoutUrl;

    /**
     * Bundle keys shared by onSaveInstanceState and the restore code in onCreate.
     */
    private final String TIME = "time", PACS = "pacs";
    /**
     * subscribe sets duration, and toSubscribeConfirm reads it later; pac is rebuilt by
     * setPackages before each save or request.
     */
    private String duration = "", pac;
    /**
     * Maps each checkbox to the name of one Graphic constant; setPackages joins these names in a
     * fixed order.
     */
    private HashMap<CheckBox, String> checkMap = new HashMap<CheckBox, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscription);

        dgCheck = (CheckBox) findViewById(R.id.dailyCheck);
        gsCheck = (CheckBox) findViewById(R.id.gshowCheck);
        tmCheck = (CheckBox) findViewById(R.id.mirrorCheck);
        gspCheck = (CheckBox) findViewById(R.id.gsportsCheck);
        gbusCheck = (CheckBox) findViewById(R.id.gbusCheck);
        juniorCheck = (CheckBox) findViewById(R.id.juniorCheck);

        leftGroup = (RadioGroup) findViewById(R.id.leftGroup);
        rightGroup = (RadioGroup) findViewById(R.id.rightGroup);

        subscribeButt = (Button) findViewById(R.id.subscribe);

        subscribeButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subscribe();
            }
        });

        checkMap.put(dgCheck, Graphic.A.name());
        checkMap.put(gspCheck, Graphic.B.name());
        checkMap.put(gsCheck, Graphic.C.name());
        checkMap.put(tmCheck, Graphic.D.name());
        checkMap.put(gbusCheck, Graphic.E.name());
        checkMap.put(juniorCheck, Graphic.F.name());

        dailyRad = (RadioButton) findViewById(R.id.dailyRad);
        weeklyRad = (RadioButton) findViewById(R.id.weeklyRad);
        monthlyRad = (RadioButton) findViewById(R.id.monthlyRad);
        quarterlyRad = (RadioButton) findViewById(R.id.quarterlyRad);
        halfRad = (RadioButton) findViewById(R.id.halfRad);
        yearlyRad = (RadioButton) findViewById(R.id.yearlyRad);

        dailyRad.setOnClickListener(this);
        weeklyRad.setOnClickListener(this);
        monthlyRad.setOnClickListener(this);
        quarterlyRad.setOnClickListener(this);
        halfRad.setOnClickListener(this);
        yearlyRad.setOnClickListener(this);

        // Restoring happens only on recreation; a fresh start leaves every box and radio button as
        // the layout defines it.
        if(savedInstanceState != null){
            pac = savedInstanceState.getString(PACS);
            // Each constant name is looked for as a substring of the joined pac, so a saved "AD"
            // ticks dgCheck and tmCheck again.
            if(pac != null && !"".equals(pac)){
                if(pac.contains(Graphic.A.name()))
                    dgCheck.setChecked(true);
                if(pac.contains(Graphic.B.name()))
                    gspCheck.setChecked(true);
                if(pac.contains(Graphic.C.name()))
                    gsCheck.setChecked(true);
                if(pac.contains(Graphic.D.name()))
                    tmCheck.setChecked(true);
                if(pac.contains(Graphic.E.name()))
                    gbusCheck.setChecked(true);
                if(pac.contains(Graphic.F.name()))
                    juniorCheck.setChecked(true);
            }
            // TIME is absent when nothing was checked at save time, because onSaveInstanceState
            // stores it only when non-null; that case falls to the else branch that checks daily.
            String time = savedInstanceState.getString(TIME);
            if(time != null && !"".equals(time)){
                if(time.equals(SubTime.Daily.name())){
                    dailyRad.setChecked(true);
                }else if(time.equals(SubTime.Weekly.name())){
                    weeklyRad.setChecked(true);
                }else if(time.equals(SubTime.Monthly.name())){
                    monthlyRad.setChecked(true);
                }else if(time.equals(SubTime.Quarterly.name())){
                    quarterlyRad.setChecked(true);
                }else if(time.equals(SubTime.Half_Yearly.name())){
                    halfRad.setChecked(true);
                }else if(time.equals(SubTime.Yearly.name())){
                    yearlyRad.setChecked(true);
                }else{
                    monthlyRad.setChecked(true);
                }
            }
            else{
                dailyRad.setChecked(true);
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    public void onPause(){
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate){
        super.onSaveInstanceState(outstate);
        // pac is rebuilt from the current boxes first, so the saved state matches the screen
        // rather than the last subscribe call.
        setPackages();
        outstate.putString(PACS, pac);
        SubTime time = getSelectedTime();
        if(time != null){
            outstate.putString(TIME, time.name());
        }
    }

    /**
     * Tests the buttons in a fixed order and returns the first checked one, or null when none is
     * checked; subscribe treats null as a missing duration.
     */
    private SubTime getSelectedTime(){
        return dailyRad.isChecked()?SubTime.Daily:
                (weeklyRad.isChecked()?SubTime.Weekly:
                (monthlyRad.isChecked()?SubTime.Monthly:
                (quarterlyRad.isChecked()?SubTime.Quarterly:
                (halfRad.isChecked()?SubTime.Half_Yearly:
                (yearlyRad.isChecked()?SubTime.Yearly:null)))));
    }

    private void  setPackages(){
        // Starting from "" keeps repeated calls from piling up names; with dgCheck and gbusCheck
        // checked, pac becomes "A" + "E" = "AE", and with none checked it stays empty.
        pac = "";
        if(dgCheck.isChecked()){
            pac = pac+checkMap.get(dgCheck);
        }
        if(gspCheck.isChecked()){
            pac = pac+checkMap.get(gspCheck);
        }
        if(gsCheck.isChecked()){
            pac = pac+checkMap.get(gsCheck);
        }
        if(tmCheck.isChecked()){
            pac = pac+checkMap.get(tmCheck);
        }
        if(gbusCheck.isChecked()){
            pac = pac+checkMap.get(gbusCheck);
        }
        if(juniorCheck.isChecked()){
            pac = pac+checkMap.get(juniorCheck);
        }
    }
    public void subscribe(){
        setPackages();
        // Follows the same order as getSelectedTime, so the two always agree, and duration stays
        // "" exactly when getSelectedTime returns null.
        duration = "";
        if (dailyRad.isChecked()) {
            duration = SubTime.Daily.name();
        } else if (weeklyRad.isChecked()) {
            duration = SubTime.Weekly.name();
        } else if (monthlyRad.isChecked()) {
            duration = SubTime.Monthly.name();
        } else if (quarterlyRad.isChecked()) {
            duration = SubTime.Quarterly.name();
        } else if (halfRad.isChecked()) {
            duration = SubTime.Half_Yearly.name();
        } else if (yearlyRad.isChecked()) {
            duration = SubTime.Yearly.name();
        }
        // The package check runs last, so when both are missing the checkbox, not the radio
        // button, gets focus.
        boolean cancel = false;
        View focusView = null;
        if(getSelectedTime() == null){
            dailyRad.setError(getString(R.string.error_field_required));
            focusView = dailyRad;
            cancel = true;
        }
        if(TextUtils.isEmpty(pac)){
            dgCheck.setError(getString(R.string.error_field_required));
            focusView = dgCheck;
            cancel = true;
        }
        if(cancel){
            focusView.requestFocus();
        }else{
            // This request takes the e-mail from Session, while logout reads it from the
            // preferences written at sign-up.
            String email = Session.getInstance(this).getEmail();
            call = new RestfulAsync(this, false);
            call.setURL(url);
            call.usePost(true);
            call.showProgressDialog(true, "checking subscription ...");
            call.addProperty("package_name", pac);
            call.addProperty("package_type", duration);
            call.addProperty("Email",email);
            // Each request gets its own CallHandler; the response is matched to call by identity.
            call.addCallHandler(new CallHandler(this));
            call.execute();
        }
    }

    /**
     * Static, so it keeps an explicit reference to the activity and reaches its fields through it.
     */
    static class CallHandler implements RestCallHandler {
        private  SubscriptionActivity activity;
        public CallHandler(SubscriptionActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCallReturned(Object object, ResultSet result) {
            // A response whose object matches neither field, such as one for a request already
            // cleared, is ignored.
            if (activity.LogOutCall == object) {
                activity.LogOutCall = null;
                RowSet rset = result.get("data");
                // The logout rows are fetched but not used; reset follows whatever they contain.
                rset.getAllRows();
                activity.reset();
            }else if(activity.call == object){
                activity.call = null;
                RowSet rset = result.get("data");
                // Only the first row is used; an empty result does nothing and shows no message.
                if(rset != null && rset.hasNext()){
                    Row row = rset.next();
                    activity.toSubscribeConfirm(row);
                }
            }
        }

        @Override
        public void onError(Object object, com.ellenia.api.Error error) {
            if (activity.LogOutCall == object) {
                activity.LogOutCall = null;
                Toast.makeText(activity, error.getMessage(),
                        Toast.LENGTH_LONG).show();
            }else if(activity.call == object){
                activity.call = null;
                Toast.makeText(activity, error.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void toSubscribeConfirm(Row row) {
        Intent intent = new Intent(this, ConfirmSubscriptionActivity.class);
        // The extras use the "com.graphic." prefix, so the receiving screen must read the same
        // keys; missing row fields default to "", except currency, which is read without a
        // default.
        intent.putExtra("com.graphic.package_id", row.get("package_id", ""));
        intent.putExtra("com.graphic.package", row.get("package", ""));
        intent.putExtra("com.graphic.price", row.get("price", ""));
        intent.putExtra("com.graphic.from_date", row.get("date_from", ""));
        intent.putExtra("com.graphic.to_date", row.get("date_to", ""));
        // The duration comes from the field set in subscribe, not from the response row.
        intent.putExtra("com.graphic.duration", duration);
        intent.putExtra("com.graphic.currency", row.get("currency"));
        intent.putExtra("com.graphic.transaction_id", row.get("transactionID", ""));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.subscription, menu);
        return true;
    }


    /**
     * Returns true for the five listed screens, but false for terms, logout and unknown ids, even
     * when it acted on them.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.subscription) {
            Intent intent = new Intent(this, SubscriptionsActivity.class);
            startActivity(intent);
        } else if (id == R.id.checkLatest) {
            Intent intent = new Intent(this, DownloadLatestActivity.class);
            startActivity(intent);
        } else if (id == R.id.feedback) {
            Intent intent = new Intent(this, FeebackActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.archives) {
            Intent intent = new Intent(this, ArchivesActivity.class);
            startActivity(intent);
        } else {
            if (id == R.id.terms) {
                Intent intent = new Intent(this, TermsActivity.class);
                startActivity(intent);
            }
            if (id == R.id.logout) {
                logout();
            }
            return false;
        }
        return true;
    }

    /**
     * Uses the "user_email" value that sign-up saved in the shared preference file.
     */
    private void logout(){
        String mUserEmail = getSharedPreferences("news_user_preference", MODE_PRIVATE).getString("user_email", "");
        LogOutCall = new RestfulAsync(this, false);
        LogOutCall.usePost(true);
        LogOutCall.showProgressDialog(true);
        LogOutCall.setURL(Utils.encodeUrl(logoutUrl));

        LogOutCall.addProperty("Email", mUserEmail);
        LogOutCall.addCallHandler(new CallHandler(this));
        LogOutCall.execute();
    }

    /**
     * clear() removes every key, user_key included, so the next SignUpActivity launch shows the
     * form again; finish() keeps Back from returning here.
     */
    public void reset(){
        SharedPreferences settings = getSharedPreferences("news_user_preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Same routing as onMenuItemClick, except that terms, logout and unknown ids take their return
     * value from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = true;
        int id = item.getItemId();
        if (id == R.id.subscription) {
            Intent intent = new Intent(this, SubscriptionsActivity.class);
            startActivity(intent);
        } else if (id == R.id.checkLatest) {
            Intent intent = new Intent(this, DownloadLatestActivity.class);
            startActivity(intent);
        } else if (id == R.id.feedback) {
            Intent intent = new Intent(this, FeebackActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if(id == R.id.archives){
            Intent intent = new Intent(this, ArchivesActivity.class);
            startActivity(intent);
        } else {
            if (id == R.id.terms) {
                Intent intent = new Intent(this, TermsActivity.class);
                startActivity(intent);
            }
            if (id == R.id.logout) {
                logout();
            }
            isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
    }

    @Override
    public void onClick(View view) {
        // The cast relies on this listener being set only on the six radio buttons, as onCreate
        // does. Checking a left-group button clears the right group and the other way round, so
        // picking Weekly after Yearly unchecks Yearly.
        CompoundButton button = (CompoundButton) view;
        if(button == dailyRad || button == weeklyRad || button == monthlyRad){
            rightGroup.clearCheck();
        }else  if(button == quarterlyRad || button == halfRad || button == yearlyRad){
            leftGroup.clearCheck();
        }
    }

}
