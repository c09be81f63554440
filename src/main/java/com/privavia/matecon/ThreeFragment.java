/*
 * Shows the user's matches in a paged list: page 1 is requested as soon as the view is built, and
 * each later page is requested when a downward scroll reaches the last row. Each request runs in a
 * getMatches task, which posts the page number and then, on the main thread, appends the returned
 * rows to the list given to the adapter and refreshes it. The loading flag and page counter are
 * shared by the scroll listener, the task and myActivityResult. The listener starts no new request
 * until the previous answer clears the flag, and a failed answer rolls the page back.
 * myActivityResult with code 211 empties the list and reloads from page 1.
 */
package com.privavia.matecon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreeFragment extends Fragment {

    private List<MatchData> profileData;
    private RecyclerView recyclerView;
    private RelativeLayout noData;
    private TextView noDataText;
    private MyMatchAdapter adapter;
    public static Activity activity;
    private String Uuid,city,country;
    private Context context;
    private SharedPreferences mySharedPreferences;
    private ProgressDialog pd;

    /**
     * Converts density-independent pixels to pixels with the display density and rounds the
     * result, so 8 dp at density 2.0 gives 16 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_three, container, false);

        context = getActivity();

        // The uuid, city and country values come from the private "User" preferences and are null
        // when a key was never stored.
        mySharedPreferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        Uuid = mySharedPreferences.getString("uuid", null);
        city = mySharedPreferences.getString("city", null);
        country = mySharedPreferences.getString("country", null);

        recyclerView = (RecyclerView) v.findViewById(R.id.profile_list);
        noData = (RelativeLayout) v.findViewById(R.id.noData);
        noDataText = (TextView) v.findViewById(R.id.nodatatext);

        // Rows are later added to this same list, followed by notifyDataSetChanged.
        profileData = new ArrayList<MatchData>();
        adapter = new MyMatchAdapter(context, profileData);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // The first request uses page 1, the initial value of page.
        new getMatches().execute(page);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(dy > 0)
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    // This is the position of the first visible row. Adding the visible count to
                    // it gives the position just past the last visible row.
                    pastVisiblesItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    if (loading) {
                        // With 5 rows visible from position 15 and 20 in total, 5 + 15 equals 20,
                        // so the last row is on screen and the next page is fetched.
                        if ((visibleItemCount + pastVisiblesItems) == totalItemCount) {
                            // Clearing the flag before the request stops further scroll events
                            // from starting duplicate requests until onPostExecute sets it again.
                            loading = false;
                            page++;
                            new getMatches().execute(page);
                        }
                    }
                }
            }
        });

        return  v;
    }

    /**
     * True means another page may be requested. It is false while a scroll-triggered request is
     * pending, and also after the server reports no more pages.
     */
    private boolean loading = true;
    private int pastVisiblesItems;
    private int visibleItemCount, totalItemCount;
    /**
     * Holds the number of the last page requested.
     */
    private Integer page = 1;

    public void myActivityResult(int resultCode, int requestCode, Intent data){
        // Only result code 211 clears the rows and restarts paging at page 1. Any other code is
        // ignored.
        if(resultCode == 211) {
            profileData.clear();
            adapter.notifyDataSetChanged();
            page = 1;
            new getMatches().execute(page);
        }
    }

    /**
     * doInBackground runs the call off the main thread. onPostExecute then parses the returned
     * text on the main thread, where touching the views is allowed.
     */
    public class getMatches extends AsyncTask<Integer, String, String>{

        private getMatches() {}

        @Override
        public void onPreExecute(){}
        @Override
        public String doInBackground(Integer... page){
            // A call that throws answers as a failed one.
            String result = "{'status': 500}";
            try {
                final JSONObject postData = new JSONObject();
                // The request body is a JSON object with the page number, for example {"page":3}.
                postData.put("page", page[0]);

                ServiceHandler sh = new ServiceHandler();
                result = sh.makeServiceCall(context, "getMatches", "POST", postData.toString());
            }catch (Exception e){
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            // the screen was left while the request ran
            if(getActivity() == null)
                return;
            JSONObject res;
            try {
                // org.json accepts the single-quoted fallback text, so a failed call reads as
                // status 500 and reaches the dialog branch.
                res = new JSONObject(result);

                if(res.getInt("status") == 200){
                    // Setting the flag back on here re-arms paging before any row is parsed.
                    loading = true;
                    JSONArray matches = res.getJSONArray("matches");
                    // Matches hide the no-data panel; an empty first page shows it.
                    if(matches.length() > 0){
                        for(int i=0; i<matches.length(); i++){
                            JSONObject row = matches.getJSONObject(i);
                            // Each row must have string fields name, picture, uuid and city and an
                            // integer messages field. If a field is missing, JSONException is
                            // thrown, and the rows already added stay in the list.
                            MatchData pList = new MatchData(row.getString("name"), row.getString("picture"), row.getString("uuid"), row.getString("city"), row.getInt("messages"));
                            profileData.add(pList);
                        }
                        adapter.notifyDataSetChanged();
                        noData.setVisibility(View.GONE);
                    }
                    else if(profileData.isEmpty()){
                        // The bold font is loaded from assets/fonts/Quicksand-Bold.ttf for the
                        // no-data text.
                        Typeface typefaceBold = Typeface.createFromAsset(context.getAssets(), String.format(Locale.US, "fonts/%s", "Quicksand-Bold.ttf"));
                        noDataText.setTypeface(typefaceBold);
                        noData.setVisibility(View.VISIBLE);
                    }
                    // If load_more is any value other than 1, scrolling stops asking for pages
                    // until myActivityResult resets the list.
                    if(res.getInt("load_more") != 1)
                        loading = false;
                }
                else{
                    // Any status other than 200 shows this dialog, and pressing Ok also logs the
                    // user out of the Facebook session. The page that failed is asked for again
                    // on the next scroll.
                    page--;
                    loading = true;
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Connection Error")
                            .setMessage("Unable to connect to the server. Please try again.")
                            .setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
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
    }
}
