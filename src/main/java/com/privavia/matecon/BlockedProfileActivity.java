/*
 * Lists the members this member blocked as cards, two per row, fetched from getHistory one page at
 * a time. onCreate hands an empty list to ProfilesAdapter and requests page 1. The scroll listener
 * requests the next page when the last card shows and the loading flag allows it. Each getBlocked
 * task posts its page in the background. Back on the main thread it appends the rows to the shared
 * list, refreshes the adapter and resets loading from the answer's load_more.
 */
package com.privavia.matecon;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The members this member blocked (getHistory type 2), as profile cards, paged on scroll.
 */
public class BlockedProfileActivity extends AppCompatActivity {

    private ProgressDialog pd;
    private ProfilesAdapter adapter;
    private List<ProfileList> profileData;
    private Context context;
    private RelativeLayout noData;
    private GridLayoutManager mLayoutManager;

    /**
     * Gate for the next page. It is cleared before each scroll-triggered request and set again
     * only when an answer carries load_more 1. So at most one scroll request is in flight, and a
     * final or failed page stops further paging.
     */
    private boolean loading = true;
    /**
     * Page last requested; starts at 1 and is raised before each scroll-triggered request.
     */
    private Integer page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_profile);

        context = getApplicationContext();
        Typeface typefaceBold = Typeface.createFromAsset(getAssets(), String.format(Locale.US, "fonts/%s", "Quicksand-Bold.ttf"));
        ((TextView) findViewById(R.id.blocked_title)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.nodatatext)).setTypeface(typefaceBold);
        noData = (RelativeLayout) findViewById(R.id.noData);

        // One list shared with the adapter. getBlocked appends to it in place, so the adapter
        // shows new rows after notifyDataSetChanged without being rebuilt.
        profileData = new ArrayList<>();
        adapter = new ProfilesAdapter(this, profileData);
        mLayoutManager = new GridLayoutManager(this, 2);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.profile_list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        new getBlocked().execute(page);

        // Load the next page once the last card scrolls into view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: with 10 cards the last index is 9, so a downward scroll that brings
                // position 9 into view requests the next page. Upward scrolls (dy < 0) never do.
                if (dy > 0 && loading && mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 1) {
                    loading = false;
                    page = page + 1;
                    new getBlocked().execute(page);
                }
            }
        });

        Button backBtn = (Button) findViewById(R.id.blocked_btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public class getBlocked extends AsyncTask<Integer, String, String> {

        private getBlocked() {}

        @Override
        public void onPreExecute() {
            pd = new ProgressDialog(BlockedProfileActivity.this);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Loading");
            pd.show();
        }

        @Override
        public String doInBackground(Integer... integers) {
            try {
                JSONObject postData = new JSONObject();
                postData.put("type", "2");
                postData.put("page", integers[0]);
                postData.put("filter", 0);
                return new ServiceHandler().makeServiceCall(context, "getHistory", "POST", postData.toString());
            } catch (Exception e) {
                // A failure to build or send the request yields null. Parsing null in
                // onPostExecute then throws, which lands in its catch and shows the toast.
                return null;
            }
        }

        @Override
        public void onPostExecute(String result) {
            pd.dismiss();
            try {
                JSONObject res = new JSONObject(result);
                // Any status other than 200 becomes an exception, so it takes the same toast path
                // as a network or parse failure. The list and the loading flag stay as they were.
                if (res.getInt("status") != 200)
                    throw new Exception("status " + res.getInt("status"));
                JSONArray likes = res.getJSONArray("Likes");
                for (int i = 0; i < likes.length(); i++) {
                    JSONObject row = likes.getJSONObject(i);
                    profileData.add(new ProfileList(row.getString("name"), row.getString("picture"), row.getString("uuid"), row.getString("updated_at")));
                }
                adapter.notifyDataSetChanged();
                // The empty-state panel shows only when no rows have arrived across all pages so
                // far, not just this one.
                noData.setVisibility(profileData.isEmpty() ? View.VISIBLE : View.GONE);
                loading = res.optInt("load_more") == 1;
            } catch (Exception e) {
                Toast.makeText(BlockedProfileActivity.this, "Unable to connect to the server. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
