/*
 * Binds a list of ProfileList entries to profile cards in a RecyclerView and turns each card's
 * overflow menu into block and report requests. onBindViewHolder fills a card and wires two
 * clicks: the thumbnail opens UserProfileActivity, and the overflow icon opens a popup menu whose
 * listener calls performAction with that row's uuid. performAction either blocks at once or shows
 * a full-screen report PopupWindow whose options call updateAction. updateAction shows a progress
 * dialog, sends the request on a new thread through ServiceHandler, and reports the outcome on the
 * main thread through a Handler, which closes the dialog and, for reports, the popup.
 */
package com.privavia.matecon;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RecyclerView Adapter Class for Profile list
 */
public class ProfilesAdapter extends RecyclerView.Adapter<ProfilesAdapter.MyViewHolder> {
	/**
	 * Used for Glide, menus, activity starts, the ProgressDialog and toasts, so it must be able to
	 * show dialog windows.
	 */
	private Context mContext;
    /**
     * Kept by reference, so its size and order drive getItemCount and the positions given to
     * onBindViewHolder.
     */
    private List<ProfileList> profiles;
    private String Uuid;
    /**
     * Read once from Globals here, so a later change to Globals is not seen by this adapter.
     */
    private String hostPublic;
    /**
     * Replaced each time a report popup is built and used as the view the popup is shown against.
     */
    private RelativeLayout cardProfileLayout;
    

    /**
     * Caches the four card views found once per inflated card, so binding does not look them up
     * again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, date;
        public ImageView thumbnail,overflow;
 
        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            overflow = (ImageView) view.findViewById(R.id.overflow);
        }
    }
    
    
    public ProfilesAdapter(Context mContext, List<ProfileList> profleList) {
    	this.mContext = mContext;
        hostPublic = Globals.getInstance().host_public;
        this.profiles = profleList;
    }


    /**
     * A fresh menu is built on each tap and anchored to the tapped icon; the uuid rides in the
     * listener so the choice acts on the row that was tapped.
     */
    private void showPopupMenu(View view, String uuid) {
        // inflate menu
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.profile_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(uuid));
        popup.show();
    }

    /**
     * Click listener for popup menu items
     */
    public class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        //To send the uuid value for the user which needs to be blocked or reported.
        public String user_uuid;

        public MyMenuItemClickListener(String user_uuid) {
            this.user_uuid = user_uuid;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Block becomes performAction code 1 and report code 2; any other item returns false
            // so the menu framework handles it.
            switch (menuItem.getItemId()) {
                case R.id.block:
                    performAction(1, user_uuid);
                    return true;
                case R.id.report:
                    performAction(2, user_uuid);
                    return true;
                default:
            }
            return false;
        }
    }
    
    
    @Override
    public int getItemCount() {
        return profiles.size();
    }
    
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The position RecyclerView passes indexes the profiles list directly.
        final ProfileList profile = profiles.get(position);
        //Setting name
        holder.title.setText(profile.getName());
        //Setting date
        holder.date.setText(Globals.getInstance().getFormatDate(profile.getDate()));
        //To pass uuid values for action
        final String uuid = profile.getUuid();
        //Setting profile pic
        if(!profile.getPicture().equals("null")) {
            // Builds the image URL from the public host, the picture key and a size suffix, e.g.
            // picture "abc" loads hostPublic + "abc_350.jpg".
            Glide.with(mContext).load(hostPublic + profile.getPicture() + "_350.jpg")
                    .into(holder.thumbnail);
        }
        else {
            // A picture holding the text "null" shows the bundled no_image drawable instead.
            Glide.with(mContext).load(R.drawable.no_image)
                    .into(holder.thumbnail);
        }
        //Setting click for profile pic
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Start activity
                Intent intent = new Intent(mContext, UserProfileActivity.class);
                // Both click listeners are set again on every bind, so a recycled holder always
                // acts on the uuid of the row it now shows.
                intent.putExtra("uuid", uuid);
                intent.putExtra("type", 3);
                mContext.startActivity(intent);
            }
        });
        //Overflow menu ontclick
        holder.overflow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row's uuid is handed to the menu so block or report targets this profile.
                showPopupMenu(holder.overflow,uuid);

            }
        });
    }



    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the card itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_card, parent, false);
        ImageView thumb = (ImageView) itemView.findViewById(R.id.thumbnail);
        //Dynamically adjusting the height of the image for a square view
        int height = ((getScreenWidth()/2) - 40 );
        // Only the height is set, to half the screen width minus 40 px; e.g. a 1080 px wide screen
        // gives 540 - 40 = 500 px.
        thumb.getLayoutParams().height = height;
        
        return new MyViewHolder(itemView);
    }

   

    /*
     * To get devices width
     */
    public static int getScreenWidth() {
    	// Resources.getSystem() reports the whole display in pixels without needing a context, so
    	// it can be static.
    	return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Common function for all actions
     */
    public void performAction(int actionId, final String uuid) {
        /**
         * Action for profile list - block/report.                 
         */
        if(actionId == 1) {
            // Blocking goes straight to updateAction as action 4 with no popup; the null popup is
            // never touched, since the handler dismisses it only for actions 1 to 3.
            updateAction(4, uuid, null);
        }
        else if(actionId == 2) {
            /****************************************************************************************/
            /*
             * Template for report
             */
            LayoutInflater lInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because it becomes the PopupWindow's whole content.
            View reportView = lInflater.inflate(R.layout.report_user, null);

            // create the popup window
            int popupWidth = WindowManager.LayoutParams.MATCH_PARENT;
            int popupHeight = WindowManager.LayoutParams.MATCH_PARENT;
            // MATCH_PARENT on both sides makes the report window cover the screen.
            final PopupWindow popup = new PopupWindow(reportView, popupWidth, popupHeight);

            //Setting elevation in lollipop and above devices.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                popup.setElevation(5.0f);
            }

            //Setting Popup windows views
            cardProfileLayout = (RelativeLayout) reportView.findViewById(R.id.reportTitleBlock);
            final RelativeLayout reportOptionBlock = (RelativeLayout) reportView.findViewById(R.id.reportOptionBlock);
            final RelativeLayout reportOtherOptionsBlock = (RelativeLayout) reportView.findViewById(R.id.reportOtherOptionsBlock);
            RelativeLayout actionList31 = (RelativeLayout) reportView.findViewById(R.id.actionList31);
            RelativeLayout actionList32 = (RelativeLayout) reportView.findViewById(R.id.actionList32);
            RelativeLayout actionList33 = (RelativeLayout) reportView.findViewById(R.id.actionList33);
            final TextView SubTitleText = (TextView) reportView.findViewById(R.id.SubTitleText);
            ImageView closePopup = (ImageView) reportView.findViewById(R.id.closePopup);
            Button submitOterOption = (Button) reportView.findViewById(R.id.submitOterOption);
            final EditText other_option_text = (EditText) reportView.findViewById(R.id.other_option_text);

            // show the popup window
            popup.showAtLocation(cardProfileLayout, Gravity.CENTER, 0, 0);

            //Closing the report popup window
            closePopup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Closing sends nothing to the server.
                    popup.dismiss();
                }
            });

            /**
             * 1/2/3 --> report
             */
            //Click action1 in report popup
            actionList31.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Report options 1 and 2 send at once; the popup is passed so a successful
                    // reply can close it.
                    updateAction(1, uuid, popup);
                }
            });

            //Click action2 in report popup
            actionList32.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateAction(2, uuid, popup);
                }
            });

            //Click action3 in report popup
            actionList33.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Option 3 sends nothing yet; it swaps the option list for the free-text block
                    // and changes the subtitle.
                    reportOptionBlock.setVisibility(View.GONE);
                    reportOtherOptionsBlock.setVisibility(View.VISIBLE);
                    SubTitleText.setText("Help us to understand the problem");
                    //Changing due to the view about issue in popup window
                    popup.setFocusable(true);
                    // A PopupWindow is not focusable by default, so the EditText could not take
                    // keyboard input; update() applies the new focus setting to the window already
                    // showing.
                    popup.update();
                }
            });

            //Click report and flag user in popup
            submitOterOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String opt = other_option_text.getText().toString();
                    // The typed text is sent as the description of action 3; empty text is sent as
                    // an empty string.
                    updateAction(3, uuid, popup, opt);
                }
            });
            /*
             * End of Template for report
             */
            /****************************************************************************************/
        }
    }


    /**
     * Action on each Profile list click.
     */
    public void updateAction(int actionID, String uuid, PopupWindow popup) {
        // Passes a null description, which is fine because the request body includes it only for
        // action 3.
        updateAction(actionID,uuid,popup,null);
    }
    
    /**
     * Action on each Profile list click.
     */
     public void updateAction(int actionID, String uuid, final PopupWindow popup, final String description) {

        /**
         * Loading dialog
         */
        final ProgressDialog pd =new ProgressDialog(mContext);
        // The dialog cannot be closed by a touch outside it; only the handler's message dismisses
        // it.
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Loading");
        pd.show();
        // Copied into finals so the anonymous Handler and Runnable can read them.
        final String useruuid = uuid;
        final int action = actionID;

        /**
         * Handler To handle the report & block actions result
         */
        final Handler handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg ){
                // Dismissed first so the dialog closes on success and failure alike.
                pd.dismiss();
                // what is 1 only when the server answered status 200; every other outcome arrives
                // as 0 and leaves any popup open for another try.
                if(msg.what != 1) {
                    Toast.makeText(mContext, "Unable to connect to the server. Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String message = "";
                // Actions 1 to 3 are reports and need a non-null popup, which is closed only here
                // on success.
                if(action == 1 || action == 2 || action == 3) {
                    popup.dismiss();
                    message = "User reported Successfully";
                }
                if(action == 4) {
                    // Action 4 shows the block message and has no popup to close.
                    message = "User Successfully Blocked";
                }
                Toast toast=Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
                toast.show();

            }
        };

        /**
         * Post data with Actions - report/block request and results are notified via handler.
         */
        new Thread(new Runnable() {
            public void run(){
                try {
                    // Builds a body such as {"user_uuid":"u1","action":3,"description":"text"};
                    // for actions 1, 2 and 4 there is no description key.
                    JSONObject postData1 = new JSONObject();
                    postData1.put("user_uuid", useruuid);
                    postData1.put("action", action);
                    if(action == 3)
                        postData1.put("description", description);
                    ServiceHandler sh = new ServiceHandler();
                    // Runs on this worker thread because makeServiceCall blocks on network I/O.
                    String response = sh.makeServiceCall(mContext,"userProfileAction", "POST", postData1.toString());

                    // The fallback text ServiceHandler returns on failure parses to status 500, so
                    // it also ends in message 0 below.
                    JSONObject jresponse = new JSONObject(response);
                    if(jresponse.getInt("status") == 200) {
                        Message m = handler.obtainMessage(1, "success");
                        m.sendToTarget();
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when the status is not 200 or the reply could not be parsed as JSON.
                handler.obtainMessage(0).sendToTarget();
            }
        }).start();

    }
}
