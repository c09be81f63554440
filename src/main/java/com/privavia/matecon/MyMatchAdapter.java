/*
 * Binds a list of MatchData into cards that show name, city, an unread-count badge and a
 * Glide-loaded thumbnail. Tapping a card opens ChatActivity for that user with request code 211. A
 * profile popup menu maps block and report to performAction, which either blocks straight away or
 * opens a full-screen report window whose choices lead to updateAction. updateAction posts the
 * user uuid and a numeric action code to the "userProfileAction" service on a worker thread and
 * reports the outcome on the main thread through a Handler. The context passed in must be an
 * Activity, since chat launches cast it to one.
 */
package com.privavia.matecon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

public class MyMatchAdapter extends RecyclerView.Adapter<MyMatchAdapter.MyViewHolder> {

    private Context mContext;
    private List<MatchData> profiles;
    /**
     * URL prefix for profile pictures, read once from Globals when the adapter is built; picture
     * names are appended to it.
     */
    private String hostPublic;
    private RelativeLayout cardProfileLayout;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, city, messageCount;
        public ImageView thumbnail;
        public RelativeLayout overflow ;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            city = (TextView) view.findViewById(R.id.city);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            // The card area cardLaout1; its click listener, set in onBindViewHolder, opens the
            // chat for that row.
            overflow = (RelativeLayout) view.findViewById(R.id.cardLaout1);
            messageCount = (TextView) view.findViewById(R.id.messageCount);
        }
    }


    public MyMatchAdapter(Context mContext, List<MatchData> profleList) {
        this.mContext = mContext;
        this.hostPublic = Globals.getInstance().host_public;
        this.profiles = profleList;
    }

    /**
     * Shows the profile popup menu for the given user
     */
    private void showPopupMenu(View view, String uuid) {
        // inflate menu
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.profile_menu, popup.getMenu());
        // The listener keeps the uuid, so the chosen item acts on the profile this menu was opened
        // for.
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(uuid));
        popup.show();
    }

    /**
     * Click listener for popup menu items
     */
    public class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        public String user_uuid ;

        public MyMenuItemClickListener(String uuid) {
        user_uuid = uuid;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Translates the menu choice into performAction's type: block is 1 and report is 2.
            // Any other item is left unhandled and returns false.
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
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final MatchData profile = profiles.get(position);
        holder.title.setText(profile.getName());
        holder.city.setText(profile.getCity());
        // Visibility is set in both branches because holders are reused, and a badge left visible
        // from an earlier row would otherwise show here. For example, 3 messages shows "3" and 0
        // hides the badge.
        if(profile.getMessages() > 0){
            holder.messageCount.setVisibility(View.VISIBLE);
            holder.messageCount.setText(""+profile.getMessages());
        }else {
            holder.messageCount.setVisibility(View.GONE);
        }
        // Loading profile image
        final String uuid = profile.getUuid();
        // The literal string "null" marks a profile without a picture. Otherwise the 350 file is
        // built from the name, so picture "ab12" loads hostPublic + "ab12_350.jpg".
        if(!profile.getPicture().equals("null")) {
            Glide.with(mContext).load(hostPublic + profile.getPicture()+"_350.jpg")
                    .into(holder.thumbnail);
        }else{
            Glide.with(mContext).load(R.drawable.no_image)
                    .into(holder.thumbnail);
        }
        // overflow clicked
        holder.overflow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ChatActivity.class);
                intent.putExtra("user_uuid", uuid);
                ((Activity) mContext).startActivityForResult(intent,211);
            }

        });
    }

    @Override
    public MyMatchAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // infalte the card layout
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_match_card, parent, false);
        return new MyMatchAdapter.MyViewHolder(itemView);
    }

    public void performAction(int type, final String uuid){
        // Type 1 blocks at once as server action 4 with no popup, type 2 opens the report window,
        // and any other type does nothing.
        if(type == 1){
            updateAction(4, uuid,null);
        }else if(type == 2){
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View popupView = layoutInflater.inflate(R.layout.report_user, null);
            // The report window fills the screen. Its views are looked up through popupView
            // because they are not part of any activity layout.
            final PopupWindow  popup = new PopupWindow(
                    popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popup.setElevation(5.0f);
            }
            cardProfileLayout = (RelativeLayout)  popupView.findViewById(R.id.reportTitleBlock);
            final RelativeLayout reportOptionBlock = (RelativeLayout)  popupView.findViewById(R.id.reportOptionBlock);
            final RelativeLayout reportOtherOptionsBlock = (RelativeLayout)  popupView.findViewById(R.id.reportOtherOptionsBlock);
            RelativeLayout actionList31 = (RelativeLayout) popupView.findViewById(R.id.actionList31);
            RelativeLayout actionList32 = (RelativeLayout) popupView.findViewById(R.id.actionList32);
            RelativeLayout actionList33 = (RelativeLayout) popupView.findViewById(R.id.actionList33);
            final TextView SubTitleText = ((TextView)popupView.findViewById(R.id.SubTitleText));

            final ImageView closePopup = (ImageView) popupView.findViewById(R.id.closePopup);
            final Button submitOterOption = (Button) popupView.findViewById(R.id.submitOterOption);
            final EditText other_option_text = (EditText) popupView.findViewById(R.id.other_option_text);


            popup.showAtLocation(cardProfileLayout, Gravity.CENTER, 0, 0);

            closePopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                }
            });

            // The first two fixed reasons send server actions 1 and 2 straight away, passing the
            // popup so that it can be closed on success.
            actionList31.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateAction(1, uuid,popup);
                }
            });
            actionList32.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateAction(2, uuid,popup);
                }
            });
            actionList33.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportOptionBlock.setVisibility(View.GONE);
                    reportOtherOptionsBlock.setVisibility(View.VISIBLE);
                    SubTitleText.setText("Help us to understand the problem");
                    // A PopupWindow is not focusable by default, so the text field could not take
                    // keyboard input. Making it focusable and calling update applies that change
                    // to the window already on screen.
                    popup.setFocusable(true);
                    popup.update();

                }
            });
            submitOterOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String opt = other_option_text.getText().toString();
                    // The free-text report is action 3, and the entered text is sent as the
                    // description even when it is empty.
                    updateAction(3, uuid,popup,opt);
                }
            });
        }
    }

    /**
     * Shorthand for actions without a description; only action 3 sends one.
     */
    public void updateAction(final int type, final String uuid, final PopupWindow popup){
        updateAction(type,  uuid, popup,null);
    }
    /**
     * popup may be null only for action 4, because the success path dismisses it for actions 1, 2
     * and 3. Each call starts its own worker thread and progress dialog.
     */
    public void updateAction(final int type, final String uuid, final PopupWindow popup,final String description){
        final ProgressDialog pd = new ProgressDialog(mContext);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Loading");
        pd.show();
        // On the main looper, so dismissing the dialog and popup and showing toasts happen on the
        // UI thread. A what of 1 means success; anything else shows the connection toast and
        // leaves the popup open.
        final Handler handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message message) {
                pd.dismiss();
                if (message.what != 1) {
                    Toast.makeText(mContext, "Unable to connect to the server. Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String msg = "";
                // The report actions share one message and close the report window, while a block
                // has no window to close. For example, a successful action 2 closes the popup and
                // shows "User reported Successfully".
                if(type == 1 || type == 2 || type == 3){
                    popup.dismiss();
                    msg = "User reported Successfully";
                }
                if(type == 4){
                    msg = "User Successfully Blocked";
                }
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();

            }
        };
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject postData = new JSONObject();
                    postData.put("user_uuid", uuid);
                    // A block sends a body like {"user_uuid":"…","action":4}, and "description" is
                    // added only for action 3.
                    postData.put("action",type);
                    if(type == 3) {
                        postData.put("description",description);
                    }

                    ServiceHandler sh = new ServiceHandler();
                    String response = sh.makeServiceCall(mContext, "userProfileAction", "POST", postData.toString());
                    JSONObject result = new JSONObject(response);
                    // A missing or non-numeric "status", or a response that is not JSON, throws
                    // JSONException and ends at the failure message below.
                    int status = result.getInt("status");
                    // Any other status or unparsable response posts a failure: the progress
                    // dialog goes and the popup stays open.
                    if (status == 200) {
                        handler.obtainMessage(1, "success").sendToTarget();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handler.obtainMessage(0).sendToTarget();
            }
        });
        thread.start();
    }
}
