/*
 * Autocomplete adapter that looks up interest tags for typed text on the server and shows each
 * result as a tappable chip. Its Filter calls findTags off the main thread, then publishResults
 * swaps in the new list and refreshes the views. getView binds each (id, name) pair to a
 * CheckedTextView. A tap styles that chip as selected, passes the id and name to the hosting
 * ProfileEdit through attachTag, and fades the chip out. The uuid read from SharedPreferences at
 * construction goes into every query.
 */
package com.privavia.matecon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagFilterAdapter extends BaseAdapter implements Filterable {
    private static final int MAX_RESULTS = 10;
    private Context mContext;
    /**
     * Screen density, read again on every getView, used to turn dp values into pixels.
     */
    private float scale;
    private String Uuid;
    private ArrayList<Pair<Integer,String>> resultList = new ArrayList<>();
    private ArrayList<Integer> tagsSelected;

    /**
     * The context must be a ProfileEdit activity, since a chip's click handler casts it to that
     * type.
     */
    public TagFilterAdapter(Context context) {
        mContext = context;
        SharedPreferences mySharedPreferences = mContext.getSharedPreferences("User", Context.MODE_PRIVATE);
        Uuid=mySharedPreferences.getString("uuid", null);
        tagsSelected=new ArrayList<>();
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Pair<Integer,String> getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when a new result list is published.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.simple_dropdown_item_2line, parent, false);
        }
        scale = mContext.getResources().getDisplayMetrics().density;
        final Pair<Integer,String> tagData=resultList.get(position);
        final CheckedTextView tagText= (CheckedTextView) convertView.findViewById(R.id.checkListNew);
        tagText.setText(tagData.second);
        tagText.setTextColor(Color.parseColor("#000000"));
        tagText.setBackgroundResource(R.drawable.selectable);
        // Rows are recycled, so check state, styling and the visibility a click took away are
        // reset on every bind.
        tagText.setVisibility(View.VISIBLE);
        tagText.setChecked(false);
        tagText.setClickable(true);
        tagText.setFocusable(true);
        tagText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Clears the check if it is set, then restyles the chip as selected with white
                // text on the oval background.
                if(((CheckedTextView)view).isChecked())
                    ((CheckedTextView)view).toggle();
                ((CheckedTextView)view).setTextColor(Color.parseColor("#ffffff"));
                ((CheckedTextView)view).setBackgroundResource(R.drawable.ovals);
                ((ProfileEdit)mContext).attachTag(tagData.first,tagData.second);
                // After a 1000 ms fade the chip is set to GONE; the next bind of this row makes it
                // visible again.
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setInterpolator(new AccelerateInterpolator());
                fadeOut.setDuration(1000);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }
                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationStart(Animation animation) {}
                });
                view.startAnimation(fadeOut);
            }
        });
        // Converts 4 dp and 8 dp to pixels, rounded by adding 0.5 before truncating. At density
        // 2.0 that gives 8 and 16 pixels; at 1.5 it gives 6 and 12.
        int px = (int) (4 * scale + 0.5f);
        int px1 = (int) (8 * scale + 0.5f);

        // FlowLayout parameters so each chip wraps its text and gets a 4 dp margin inside a
        // FlowLayout parent.
        FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT
        );
        param.setMargins(px, px, px, px);

        tagText.setPadding(px1, px1, px1, px1);
        tagText.setLayoutParams(param);
        tagText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Runs on the filter's worker thread, which is why findTags can block on the
                // network. A null constraint returns zero results.
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    List<Pair<Integer,String>> tags =
                            findTags(mContext, constraint.toString());

                    // Assign the data to the FilterResults
                    filterResults.values = tags;
                    filterResults.count = tags.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    // findTags builds an ArrayList, so the raw cast holds for its results.
                    resultList = (ArrayList) results.values;
                    notifyDataSetChanged();
                } else {
                    // With no results, resultList is left unchanged and the views are only
                    // invalidated.
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }


    /**
     * Blocking GET, so it must run off the main thread. Status 200 gives one (id, name) pair per
     * entry in "tags". Any other status gives an empty list, and a JSON parse error gives null.
     */
    private ArrayList<Pair<Integer,String>> findTags(Context context, String query) {
        String res;
        ServiceHandler sh = new ServiceHandler();

        // Uri.encode escapes the typed text, so "rock music" is sent as "rock%20music". The uuid
        // is appended unencoded.
        res = sh.makeServiceCall(context,"getInterest?key=" + Uri.encode(query)+"&uuid="+Uuid, "GET","");
        ArrayList<Pair<Integer,String>> tags= new ArrayList<>();
        JSONObject result;
        try
        {
            result = new JSONObject(res);
            int status = result.getInt("status");
            if(status==200)
            {
                JSONArray arr=result.getJSONArray("tags");
                for(int i=0;i<arr.length();i++)
                {
                    JSONObject row=arr.getJSONObject(i);
                    tags.add(new Pair(row.getInt("id"),row.getString("name")));
                }
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            tags=null;
        }
        return tags;

    }
}
