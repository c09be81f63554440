/*
 * Shows another user's profile, fetched from the server, and lets the viewer like, ignore, block
 * or report that user. onCreate reads the user id and a mode from the intent extras, wires the
 * views, and starts getProfile. getProfile posts to "getUserProfile" in the background, then fills
 * the text views, the tag chips and the photo slider on the UI thread; onRestart runs the fetch
 * again. Like and skip either hand a result back to the caller or call userAction, whose
 * main-looper handler shows a toast and then either the match popup or closes the screen. Block
 * and report go from the popup menu through performAction to updateAction, which posts to
 * "userProfileAction".
 */
package com.privavia.matecon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.facebook.login.LoginManager;
import com.pkmmte.view.CircularImageView;

import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Uuid and type are fixed from the extras for the screen's life. user_name and profile_picture
 * stay null until getProfile succeeds, so a like sent earlier gives the match popup an empty name
 * and the placeholder image.
 */
public class UserProfileActivity extends Activity {

    private String Uuid;
    /**
     * Mode from the extras: 1 hands like and skip back to the caller through setResult, 2 hides
     * the action buttons, and 3 sends like and ignore to the server from this screen.
     */
    private int type;
    /**
     * Progress dialog shared by getProfile and updateAction; each creates a new one before showing
     * it, and their completion code dismisses whichever dialog the field holds at that time.
     */
    private ProgressDialog pd;
    private TextView  userName , locationText, aboutText,workText,titleText,titleText1,titleText2,titleText4,educationText,religionText;
    private Context context;
    public Activity activity;
    private RelativeLayout headerbar;
    private FlowLayout flowLayout,flowLayout2;
    /**
     * Display density, used in onPostExecute to turn dp margins and padding into pixels.
     */
    private float scale;
    /**
     * hostPublic is the prefix that picture names are appended to for the slider and the match
     * popup.
     */
    private String hostPublic,profile_picture,user_name;
    public Typeface typeface,typefaceBold;
    public SliderLayout sliderLayout;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets font attributes apply to the views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // The application context serves the service calls, Glide, the PopupMenu and the tag
        // TextViews.
        context = getApplicationContext();
        // The handlers, dialogs and intents below use this field as their Context.
        activity = this;
        hostPublic = Globals.getInstance().host_public;

        scale = getResources().getDisplayMetrics().density;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Draw the layout behind a transparent status bar
            Window window = activity.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // The launching intent must carry extras; getInt returns 0 when "type" is absent, and 0
        // matches none of the checks for modes 1, 2 or 3.
        Uuid = getIntent().getExtras().getString("uuid");
        type = getIntent().getExtras().getInt("type");
        LinearLayout buttongroup = (LinearLayout) findViewById(R.id.buttongroup);
        if(type==2) { buttongroup.setVisibility(View.GONE); }

        // The regular face styles the tag chips and the bold face styles the section titles.
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(),
                String.format(Locale.US, "fonts/%s", "Quicksand-Regular.ttf"));
        typefaceBold = Typeface.createFromAsset(getApplicationContext().getAssets(),
                String.format(Locale.US, "fonts/%s", "Quicksand-Bold.ttf"));

        StickyScrollView view = (StickyScrollView) findViewById(R.id.StickyScrollView);

        userName = (TextView)findViewById(R.id.userNameText);
        locationText = (TextView)findViewById(R.id.locationText);
        aboutText = (TextView)findViewById(R.id.aboutText);
        workText = (TextView)findViewById(R.id.workText);
        titleText = (TextView)findViewById(R.id.titleText);
        titleText1 = (TextView)findViewById(R.id.titleText1);
        titleText2 = (TextView)findViewById(R.id.titleText2);
        titleText4 = (TextView)findViewById(R.id.titleText4);
        educationText = (TextView)findViewById(R.id.educationText);
        religionText = (TextView)findViewById(R.id.religionText);

        titleText.setTypeface(typefaceBold);
        titleText1.setTypeface(typefaceBold);
        titleText2.setTypeface(typefaceBold);
        titleText4.setTypeface(typefaceBold);

            // The task starts before the slider and flow layouts are looked up, but onPostExecute
            // runs on the main thread only after onCreate returns, so those fields are set by
            // then.
            new getProfile().execute("");

            sliderLayout = (SliderLayout) findViewById(R.id.slider);

            // This one-shot listener makes the slider square: after the first layout pass the
            // height is set to the measured width (1080 px wide gives 1080 px high). The listener
            // removes itself first, so changing the height does not trigger it again.
            final ViewTreeObserver vto = sliderLayout.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    sliderLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int width = sliderLayout.getMeasuredWidth();
                    sliderLayout.getLayoutParams().height=width;
                }
            });

            sliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
            sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Top);
            sliderLayout.setCustomIndicator((PagerIndicator) findViewById(R.id.android_indicator));
            // Auto-cycling stays off; onStop stops it again.
            sliderLayout.stopAutoCycle();

            flowLayout = (FlowLayout)findViewById(R.id.tagsgroup);
            flowLayout2 = (FlowLayout)findViewById(R.id.commontagsgroup);


            headerbar = (RelativeLayout) findViewById(R.id.headerbar);
            Button btn_back = (Button) findViewById(R.id.btn_back);
            Button btn_profile_menu = (Button) findViewById(R.id.btn_profile_menu);

            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back button: result code 0 with no data.
                    setResult(0, null);
                    finish();
                }
            });

            btn_profile_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {   showPopupMenu(v, Uuid); }
            });

            ImageView button_skip = (ImageView) findViewById(R.id.button_skip);
            button_skip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // In mode 1 the skip is not sent to the server here; the caller gets result
                    // code 12 and an intent whose data is "skip".
                    if(type==1) {
                        Intent intent1 = new Intent(activity, HomeActivity.class);
                        intent1.setData(Uri.parse("skip"));
                        setResult(12, intent1);
                    }
                    // In mode 3 the ignore request is sent and the screen closes without waiting.
                    // The toast appears later through the activity field.
                    if(type==3) { userAction(Uuid,1,null,null); }
                    finish();
                }
            });

            ImageView button_like = (ImageView) findViewById(R.id.button_like);
            button_like.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Mode 1 returns result code 1 with data "like" and closes. In mode 3 the
                    // screen stays open until the server reply chooses between the match popup and
                    // finish.
                    if(type==1) {
                        Intent intent = new Intent(activity, HomeActivity.class);
                        intent.setData(Uri.parse("like"));
                        setResult(1, intent);
                        finish();
                    }
                    if(type==3) { userAction(Uuid,2,user_name,profile_picture); }
                }
            });
    }

    /**
     * Posts the action to "userAction" on a new thread, with a body built by string concatenation
     * from match_uuid, the action number and a fixed count of "2". The type parameter hides the
     * mode field: here 1 means ignore and 2 means like.
     */
    public void userAction(final String uuid, final int type, final String name, final String url) {

        // The handler is bound to the main looper, so the toast, the popup and finish run on the
        // UI thread.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (type==1) Toast.makeText(activity, "Profile Ignored", Toast.LENGTH_SHORT).show();
                if (type==2) {
                    Toast.makeText(activity, "Profile Liked", Toast.LENGTH_SHORT).show();
                    // An is_match of 1 opens the match popup; any other value closes this screen.
                    if(message.arg1==1){ showMatchPopup(uuid,name,url); }
                    else {
                        finish();
                    }
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A message reaches the handler only when the reply parses and its status is 200;
                // arg1 carries is_match.
                Message msg = new Message();
                ServiceHandler serviceHandler = new ServiceHandler();
                String response = serviceHandler.makeServiceCall(context, "userAction", "POST","{\"match_uuid\":\""+uuid+"\",\"action\":\""+type+"\",\"count\":\"2\"}");
                try {

                    JSONObject res1 = new JSONObject(response);
                    int status = res1.getInt("status");

                    if(status == 200) {
                        msg.arg1 = res1.getInt("is_match");
                        handler.sendMessage(msg);
                    }

                } catch (JSONException e) { e.printStackTrace(); }
            }
        }).start();
    }

    /**
     * Shows a full-screen popup centred over the header bar, with the matched user's name and
     * picture. Both buttons dismiss the popup and finish; the message button first opens
     * ChatActivity for that user.
     */
    public void showMatchPopup(final String uuid, final String name, final String url) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.match_popup,null);

        final PopupWindow popup = new PopupWindow(layout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){ popup.setElevation(5.0f); }

        TextView userName = (TextView) layout.findViewById(R.id.userName);
        CircularImageView matchPicture = (CircularImageView) layout.findViewById(R.id.matchPicture);
        Button msgBtn = (Button) layout.findViewById(R.id.msgBtn);
        Button contBtn = (Button) layout.findViewById(R.id.contBtn);

        userName.setText(name);
        // The thumbnail URL is hostPublic + url + "_350.jpg", so "abc" loads hostPublic +
        // "abc_350.jpg". A null, empty or literal "null" url loads the no_image drawable instead.
        if(url != null && !url.isEmpty() && !url.equals("null")) { Glide.with(context).load(hostPublic + url+"_350.jpg").into(matchPicture); }
        else { Glide.with(context).load(R.drawable.no_image).into(matchPicture); }

        popup.showAtLocation(headerbar, Gravity.CENTER , 0, 0);

        contBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                finish();
            }
        });

        msgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();

                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("user_uuid", uuid);
                // finish() runs right after the chat is started, so this profile screen is removed
                // and going back from the chat does not return to it.
                startActivityForResult(intent, 211);

                finish();
            }
        });
    }

    /**
     * Builds the profile menu on the tapped view and passes the user id to the listener that
     * handles its items.
     */
    private void showPopupMenu(View v, String uuid) {
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.profile_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(uuid));
        popup.show();
    }

    /**
     * Maps the block item to performAction(1) and the report item to performAction(2). Any other
     * item returns false, leaving it unhandled.
     */
    public class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        public String user_uuid;

        public MyMenuItemClickListener(String uuid) { this.user_uuid = uuid; }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.block: {
                    performAction(1,user_uuid);
                    return true;

                }
                case R.id.report: {
                    performAction(2,user_uuid);
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * type 1 (block) sends action 4 at once. type 2 (report) opens a popup with three reasons: the
     * first two send actions 1 and 2, and the third switches to a free-text form whose submit
     * button sends action 3 with the entered text.
     */
    public void performAction(final int type, final String uuid) {

        // The null popup is never touched, because updateAction's handler dismisses the popup only
        // for actions 1 to 3.
        if(type==1) { updateAction(4,uuid,null); }

        if(type==2){
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.report_user,null);

            final PopupWindow popup = new PopupWindow(layout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){ popup.setElevation(5.0f); }

            RelativeLayout cardProfileLayout = (RelativeLayout) layout.findViewById(R.id.reportTitleBlock);

            final RelativeLayout reportOptionBlock = (RelativeLayout) layout.findViewById(R.id.reportOptionBlock);
            final RelativeLayout reportOtherOptionsBlock = (RelativeLayout) layout.findViewById(R.id.reportOtherOptionsBlock);

            RelativeLayout actionList31 = (RelativeLayout) layout.findViewById(R.id.actionList31);
            RelativeLayout actionList32 = (RelativeLayout) layout.findViewById(R.id.actionList32);
            RelativeLayout actionList33 = (RelativeLayout) layout.findViewById(R.id.actionList33);

            final TextView SubTitleText = (TextView) layout.findViewById(R.id.SubTitleText);
            ImageView closePopup = (ImageView) layout.findViewById(R.id.closePopup);

            final Button submitOterOption = (Button) layout.findViewById(R.id.submitOterOption);
            final EditText other_option_text = (EditText) layout.findViewById(R.id.other_option_text);

            popup.showAtLocation(cardProfileLayout, Gravity.CENTER , 0, 0);

            closePopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });

            actionList31.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateAction(1,uuid,popup);
                }
            });

            actionList32.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateAction(2,uuid,popup);
                }
            });

            actionList33.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportOptionBlock.setVisibility(View.GONE);
                    reportOtherOptionsBlock.setVisibility(View.VISIBLE);
                    SubTitleText.setText("Help us to understand the problem");
                    // A PopupWindow is created unfocusable, so the EditText cannot take keyboard
                    // input until the popup is made focusable and update() applies the change.
                    popup.setFocusable(true);
                    popup.update();
                }
            });

            submitOterOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String opt = other_option_text.getText().toString();
                    // The text is sent as entered, even when it is empty.
                    updateAction(3,uuid,popup,opt);
                }
            });
        }
    }

    /**
     * Overload for actions that carry no description.
     */
    public void updateAction(final int action, final String uuid, final PopupWindow popup) { updateAction(action,uuid,popup,null); }

    /**
     * Shows the shared progress dialog, then posts user_uuid, action and, for action 3, the
     * description to "userProfileAction" on a new thread. The main-looper handler dismisses the
     * dialog, shows an error toast unless msg.what is 1, and on success closes the report popup
     * for actions 1 to 3 and shows a confirmation toast.
     */
    public void updateAction(final int action, final String uuid, final PopupWindow popup , final String description) {

        pd = new ProgressDialog(activity);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Loading");
        pd.show();

        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                pd.dismiss();
                if (msg.what != 1) {
                    Toast.makeText(activity, "Unable to connect to the server. Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String msg2 = "";
                // Actions 1 to 3 come from the report popup, which is closed here; action 4 comes
                // from block and has no popup.
                if (action==1 || action==2 || action==3) { popup.dismiss(); msg2 = "User reported Successfully"; }
                if (action==4) { msg2 = "User Successfully Blocked"; }
                Toast.makeText(activity, msg2, Toast.LENGTH_SHORT).show();
            }

        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject postData = new JSONObject();
                    postData.put("user_uuid",uuid);
                    postData.put("action",action);

                    if (action==3) { postData.put("description",description); }

                    ServiceHandler serviceHandler = new ServiceHandler();
                    String response = serviceHandler.makeServiceCall(context, "userProfileAction", "POST", postData.toString());

                    JSONObject res1 = new JSONObject(response);
                    int status = res1.getInt("status");

                    // A status of 200 reaches the handler as success; anything else, or an
                    // unparsable reply, as a failure that dismisses the progress dialog.
                    if(status == 200) { handler.obtainMessage(1, "success").sendToTarget(); return; }

                } catch (JSONException e) { e.printStackTrace(); }
                handler.obtainMessage(0).sendToTarget();
            }
        }).start();
    }

    /**
     * onPreExecute shows the progress dialog. doInBackground posts user_uuid to "getUserProfile"
     * and returns the raw reply, or null if anything throws. onPostExecute parses the reply and
     * fills the screen on the UI thread.
     */
    public class getProfile extends AsyncTask<String, String, String> {

        private getProfile() {}

        @Override
        public String doInBackground(String... params) {
            String result=null;

            try {

                ServiceHandler serviceHandler = new ServiceHandler();
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("user_uuid",Uuid);

                result = serviceHandler.makeServiceCall(context, "getUserProfile", "POST" ,postDataParams.toString());

            } catch (Exception e) {
            }

            return result;
        }

        @Override
        public void onPostExecute(String result) {
            // On status 200 the screen is filled; any other status shows an error dialog. A
            // JSONException from any missing field stops the fill at that point, and the views
            // after it keep their old content.
            try {
                JSONObject res1 = new JSONObject(result);
                int status = res1.getInt("status");

                if (status == 200) {
                    JSONObject user = res1.getJSONObject("User");

                    // Name and age are joined with a comma: "Ana" and "27" give "Ana, 27"; an
                    // empty age leaves just the name.
                    String username = user.getString("name");
                    user_name = user.getString("name");
                    if (!TextUtils.isEmpty(user.getString("age"))) { username+= ", " + user.getString("age"); }
                    userName.setText(username);

                    // Height comes first, then a foot mark and the city: height "5" and city
                    // "Paris" give "5', Paris".
                    String userDetails = user.getString("height");
                    if(!TextUtils.isEmpty(user.getString("city"))) { userDetails += "', " + user.getString("city"); }
                    locationText.setText(userDetails);

                    if (!TextUtils.isEmpty(user.getString("about")) && !user.getString("about").equals("null")) { aboutText.setText(user.getString("about")); }
                    else { aboutText.setVisibility(View.GONE); }

                    // A work entry reads "position at work", so "Designer" and "Studio" give
                    // "Designer at Studio"; a literal "null" position leaves only the work name.
                    if (user.has("work") && !(user.getString("work").equals("null"))){
                        String position = "";
                        if (!user.getString("position").equals("null"))  { position = user.getString("position")+ " at "; }
                         workText.setText(position + user.getString("work"));
                    }
                    else { workText.setVisibility(View.GONE); }

                    if (user.has("education") && !user.getString("education").equals("null")) { educationText.setText(user.getString("education")); }
                    else { educationText.setVisibility(View.GONE); }

                    // Unlike the fields above, a null or empty religion keeps the layout's default
                    // text rather than hiding the view.
                    if (!user.isNull("religion") && !TextUtils.isEmpty(user.getString("religion"))) { religionText.setText(user.getString("religion")); }

                    // Clearing first stops the refetch in onRestart from adding a second set of
                    // chips.
                    flowLayout.removeAllViews();
                    JSONArray tags = user.getJSONArray("tags");
                    // dp to px with rounding: at density 2.0, margin = (int)(8.5) = 8 px and
                    // padding = (int)(16.5) = 16 px.
                    int margin = (int) (4 * scale + 0.5f);
                    int padding = (int) (8 * scale + 0.5f);

                    // Each tag becomes a centred chip: white text on the ovals background, set in
                    // the regular face.
                    for(int i=0;i<tags.length();i++){
                        JSONObject tag = tags.getJSONObject(i);
                        TextView t = new TextView(context);
                        FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,FlowLayout.LayoutParams.WRAP_CONTENT);
                        param.setMargins(margin, margin,margin, margin);
                        t.setPadding(padding,padding,padding,padding);
                        t.setLayoutParams(param);
                        t.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                        t.setText(tag.getString("name"));
                        t.setTextColor(Color.parseColor("#ffffff"));
                        t.setBackgroundResource(R.drawable.ovals);
                        t.setTypeface(typeface);
                        flowLayout.addView(t);
                    }

                    // Common tags get the same chip styling in the second flow layout.
                    flowLayout2.removeAllViews();
                    JSONArray ctags = user.getJSONArray("commonTags");

                    for(int i=0;i<ctags.length();i++){
                        JSONObject tag = ctags.getJSONObject(i);
                        TextView t = new TextView(context);
                        FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,FlowLayout.LayoutParams.WRAP_CONTENT);
                        param.setMargins(margin, margin,margin, margin);
                        t.setPadding(padding,padding,padding,padding);
                        t.setLayoutParams(param);
                        t.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                        t.setText(tag.getString("name"));
                        t.setTextColor(Color.parseColor("#ffffff"));
                        t.setBackgroundResource(R.drawable.ovals);
                        t.setTypeface(typeface);
                        flowLayout2.addView(t);
                    }

                    // The slider is rebuilt on each fetch. The first picture's name is kept as
                    // profile_picture for the match popup, and an empty list gives a single
                    // placeholder slide.
                    sliderLayout.removeAllSliders();
                    JSONArray pictures = user.getJSONArray("pictures");
                    if (pictures.length() > 0) {
                        for (int i = 0; i < pictures.length(); i++) {

                            JSONObject picture = pictures.getJSONObject(i);
                            if (i==0) { profile_picture = picture.getString("name"); }

                            DefaultSliderView slide = new DefaultSliderView(activity);
                            // Slides load hostPublic plus the plain picture name, while the match
                            // popup adds the "_350.jpg" suffix.
                            slide.image(hostPublic + picture.getString("name")).setScaleType(BaseSliderView.ScaleType.CenterInside);

                            sliderLayout.addSlider(slide);
                        }
                    } else {
                        DefaultSliderView slide = new DefaultSliderView(activity);
                            slide.image(R.drawable.no_image).setScaleType(BaseSliderView.ScaleType.CenterInside);
                        sliderLayout.addSlider(slide);
                    }

                    // Jumps back to the first slide without animation.
                    sliderLayout.setCurrentPosition(0,false);

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Connection Error").setMessage("Unable to connect to the server. Please try again.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Pressing OK logs out through the Facebook LoginManager; the
                                    // dialog closes and the screen stays open.
                                    LoginManager.getInstance().logOut();
                                }
                            })
                            .setIcon(R.mipmap.ic_warning_black_48dp)
                            .show();
                }
            } catch (JSONException e) { e.printStackTrace(); }
            // Runs after the success branch, the error branch and a caught JSONException.
            pd.dismiss();
        }

        @Override
        public void onPreExecute() {
            pd = new ProgressDialog(activity);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Loading");
            pd.show();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Fetching again on restart shows current data when the user comes back from another
        // screen.
        new getProfile().execute("");
    }

    public void onSliderClick(BaseSliderView slider) { }
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
    public void onPageSelected(int position) { }
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onStop() {
        // Auto-cycling is stopped while the screen is not visible.
        sliderLayout.stopAutoCycle();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // In mode 1, back also sets result code 0 with no data, as the back button does.
        if(type == 1) { setResult(0, null); finish(); }
        else { finish(); }
    }
}
