/*
 * Shows the server's history of profiles in a two-column grid that loads more pages as the user
 * scrolls down. Each getHistory task posts the page number and the filter picked by the three
 * checked tabs, then appends the returned rows to profileData, the list the adapter is given. The
 * loading flag and the page counter are shared by the scroll listener, the filter tabs and the
 * task. The listener clears loading before it asks for a page, so it cannot ask twice.
 * onPostExecute sets loading again when more pages exist, or when a request failed and page was
 * stepped back. A filter tap restarts from page 1 with an empty list.
 */
package com.privavia.matecon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HistoryActivity extends AppCompatActivity {

    /**
     * Refreshed on every downward scroll and used only there, to spot when the grid's last item is
     * on screen.
     */
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    private ProgressDialog pd;
    private RecyclerView recyclerView;
    private ProfilesAdapter adapter;
    private List<ProfileList> profileData;
    private Context context;
    private Activity activity;
    private String hostPublic;
    private CheckedTextView filterOption1, filterOption2, filterOption3;
    InterstitialAd mInterstitialAd;

    /**
     * Converts dp to whole pixels for the screen density; 10 dp on a density of 2.0 gives 20 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    public Typeface typeface;

    /**
     * True while the next page may be requested; the scroll listener clears it before asking, so
     * later scroll events don't send the same page again.
     */
    private boolean loading = true;
    /**
     * 1-based page number sent with each request; it is advanced before a scroll request and
     * stepped back when a request fails.
     */
    private Integer page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        context = getApplicationContext();
        activity = this;

        hostPublic = Globals.getInstance().host_public;

        recyclerView = (RecyclerView) findViewById(R.id.profile_list);

        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(),
                String.format(Locale.US, "fonts/%s", "Quicksand-Bold.ttf"));

        filterOption1 = (CheckedTextView) findViewById(R.id.filterOption1);
        filterOption2 = (CheckedTextView) findViewById(R.id.filterOption2);
        filterOption3 = (CheckedTextView) findViewById(R.id.filterOption3);

        filterOption1.setTypeface(typeface);
        filterOption2.setTypeface(typeface);
        filterOption3.setTypeface(typeface);

        profileData = new ArrayList<>();
        // The task and the filter tabs change the grid by changing profileData and then notifying
        // this adapter.
        adapter = new ProfilesAdapter(this, profileData);

        final RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 2);

        recyclerView.setLayoutManager(mLayoutManager);
        // Two columns, matching the layout manager above, with 10 dp gaps that include the outer
        // edges.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(10), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Requests the first page; the filter is read from the tabs' checked state when the task
        // runs.
        new getHistory().execute(page);

        Button backBtn = (Button) findViewById(R.id.history_btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Load the next page once the last item scrolls into view
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Only downward scrolls can start a page request.
                if (dy > 0) {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    if (loading) {
                        // Example: 6 items on screen starting at position 14, out of 20 items,
                        // gives 6 + 14 = 20, so the last item is visible and the next page is
                        // requested.
                        if ( (visibleItemCount + pastVisiblesItems) == totalItemCount) {
                            loading = false;
                            page = page + 1;
                            new getHistory().execute(page);
                        }
                    }
                }
            }
        });

        // Each tab restarts paging: page 1, an emptied grid, and this tab checked with the others
        // cleared. The checks are set before the task starts because the task reads them to choose
        // the filter. The chosen tab is then drawn dark and the others grey.
        filterOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page = 1;
                profileData.clear();
                adapter.notifyDataSetChanged();
                ((CheckedTextView) v).setChecked(true);
                filterOption2.setChecked(false);
                filterOption3.setChecked(false);
                new getHistory().execute(page);
                ((CheckedTextView) v).setTextColor(getResources().getColor(R.color.colorDark));
                filterOption2.setTextColor(getResources().getColor(R.color.com_facebook_button_background_color_disabled));
                filterOption3.setTextColor(getResources().getColor(R.color.com_facebook_button_background_color_disabled));
            }
        });
        // Same reset as the first tab; checking this tab makes the task send filter 1.
        filterOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page = 1;
                profileData.clear();
                adapter.notifyDataSetChanged();
                ((CheckedTextView) v).setChecked(true);
                filterOption1.setChecked(false);
                filterOption3.setChecked(false);
                new getHistory().execute(page);
                ((CheckedTextView) v).setTextColor(getResources().getColor(R.color.colorDark));
                filterOption1.setTextColor(getResources().getColor(R.color.com_facebook_button_background_color_disabled));
                filterOption3.setTextColor(getResources().getColor(R.color.com_facebook_button_background_color_disabled));
            }
        });
        // Same reset again; this tab makes the task send filter 2.
        filterOption3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page = 1;
                profileData.clear();
                adapter.notifyDataSetChanged();
                ((CheckedTextView) v).setChecked(true);
                filterOption2.setChecked(false);
                filterOption1.setChecked(false);
                new getHistory().execute(page);
                ((CheckedTextView) v).setTextColor(getResources().getColor(R.color.colorDark));
                filterOption2.setTextColor(getResources().getColor(R.color.com_facebook_button_background_color_disabled));
                filterOption1.setTextColor(getResources().getColor(R.color.com_facebook_button_background_color_disabled));
            }
        });
    }

    /**
     * Pads grid cells so every gap is spacing wide, including the outer edges when includeEdge is
     * set; integer division can lose a pixel when spacing does not divide evenly by spanCount.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With 2 columns and spacing 20, column 0 gets left 20 and right 10, and column 1
                // gets left 10 and right 20, so the middle gap is 10 + 10 = 20, like the edges.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top padding; each row's bottom padding supplies the gap
                // below it.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // No outer edges: with 2 columns and spacing 20, column 0 gets right 10 and column
                // 1 gets left 10, and from the second row on each cell is spaced from the row
                // above.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Fetches one page in the background, taking the page number as its first argument, and
     * applies the answer on the main thread; onPostExecute relies on onPreExecute having set pd.
     */
    public class getHistory extends AsyncTask<Integer, String, String> {

        private getHistory() {}

        @Override
        public String doInBackground(Integer... integers) {
            // A call that throws answers as a failed one.
            String result = "{'status': 500}";

            try {
                // 0 when neither the second nor the third tab is checked; the first tab's state is
                // never read.
                int filter = 0;

                if(filterOption2.isChecked()){
                    filter = 1;
                }else if(filterOption3.isChecked()){
                    filter = 2;
                }

                JSONObject postData = new JSONObject();
                // type goes as a string, and page and filter go as numbers.
                postData.put("type", "1");
                postData.put("page", integers[0]);
                postData.put("filter", filter);
                // The returned text is parsed in onPostExecute as a JSON object with a status
                // field; org.json also accepts the single-quoted fallback used when the call
                // throws.
                result = new ServiceHandler().makeServiceCall(context, "getHistory", "POST", postData.toString());
            } catch (Exception e) {

            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            // Closes the loading dialog first, so it goes away even when the answer fails to
            // parse.
            pd.dismiss();
            try {
                JSONObject res = new JSONObject(result);
                RelativeLayout noData = (RelativeLayout) findViewById(R.id.noData);

                if (res.getInt("status") == 200) {
                    loading = true;

                    // Every row needs name, picture, uuid and updated_at; a missing one stops the
                    // loop with a JSONException and keeps the rows already added.
                    JSONArray likes = res.getJSONArray("Likes");
                    if (likes.length() > 0) {
                        for (int i = 0; i < likes.length(); i++) {
                            JSONObject row = likes.getJSONObject(i);

                            ProfileList pList = new ProfileList(row.getString("name"), row.getString("picture"), row.getString("uuid"), row.getString("updated_at"));
                            profileData.add(pList);

                            // The adapter is notified after each added row, not once per page.
                            adapter.notifyDataSetChanged();
                        }
                        noData.setVisibility(View.GONE);
                    }else{
                        // An empty Likes array shows the no-data panel whatever the page number,
                        // loading the bold font again for its text.
                        Typeface typefaceBold = Typeface.createFromAsset(getApplicationContext().getAssets(), String.format(Locale.US, "fonts/%s", "Quicksand-Bold.ttf"));
                        TextView noDataText = (TextView) findViewById(R.id.nodatatext);
                        noDataText.setTypeface(typefaceBold);
                        noData.setVisibility(View.VISIBLE);
                    }

                    // Any load_more other than 1 stops further page requests; a missing load_more
                    // throws and leaves paging armed.
                    if(res.getInt("load_more") != 1){
                        loading = false;
                    }

                } else {
                    // The page that failed is asked for again on the next scroll.
                    page--;
                    loading = true;
                    // Shown for any status but 200, including the 500 used when the call threw;
                    // its Ok button also logs the user out through the Facebook LoginManager.
                    new AlertDialog.Builder(activity)
                            .setTitle("Connection Error")
                            .setMessage("Unable to connect to the server. Please try again.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LoginManager.getInstance().logOut();
                                }
                            })
                            .setIcon(R.mipmap.ic_warning_black_48dp)
                            .show();
                }
            } catch (JSONException e) {
                // An answer that failed before its status was read is asked for again on the next
                // scroll; one whose rows failed has paging armed already.
                if (!loading) {
                    page--;
                    loading = true;
                }
            }
        }

        @Override
        public void onPreExecute() {
            // A new dialog for each task, shown before doInBackground starts; a touch outside it
            // does not close it.
            pd = new ProgressDialog(activity);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Loading");
            pd.show();
        }
    }

    /**
     * Wraps the base context for Calligraphy so it can apply its fonts to the views this activity
     * inflates.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
