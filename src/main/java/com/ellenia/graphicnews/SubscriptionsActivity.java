/*
 * Shows the user's current subscription using values stored in the Session. The stored package
 * codes under "pacs" are turned into a comma-separated list by Utils.subToCommaList. The start and
 * end dates are shown as stored, or "Unknown" when absent. The subscribe button opens
 * SubscriptionActivity and closes this screen.
 */
package com.ellenia.graphicnews;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ellenia.api.ApiConstants;
import com.ellenia.api.RestfulAsync;
import com.ellenia.api.Session;

public class SubscriptionsActivity extends AppCompatActivity {

    private TextView graphics;
    private TextView from_date;
    private TextView to_date;
    private String url = ApiConstants.getUserPackage;
    private RestfulAsync call;
    private Button newSubscribeButt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);

        // The three TextViews must be bound here, before the setText calls further down use them.
        graphics = (TextView) findViewById(R.id.graphics);
        from_date = (TextView) findViewById(R.id.from_date);
        to_date = (TextView) findViewById(R.id.to_date);

        newSubscribeButt = (Button) findViewById(R.id.subscribe);
        newSubscribeButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newSubscribe();
            }
        });




        // read the stored subscription details
        final Session session = Session.getInstance(SubscriptionsActivity.this);
        // Unlike the dates, "pacs" has no fallback, so whatever Session returns for a missing key
        // goes straight to Utils.subToCommaList.
        String pacs = session.get("pacs");
        String from = session.get("from","Unknown");
        String to = session.get("to","Unknown");



        graphics.setText(Utils.subToCommaList(pacs));
        from_date.setText(from);
        to_date.setText(to);


    }

    /**
     * Start the new subscription process way
     */
    public void newSubscribe(){
        Intent intent = new Intent(SubscriptionsActivity.this, SubscriptionActivity.class);
        startActivity(intent);
        // finish() takes this screen off the back stack, so pressing Back from
        // SubscriptionActivity does not return to the old subscription summary.
        finish();
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource, so the options menu is shown but has
        // no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
