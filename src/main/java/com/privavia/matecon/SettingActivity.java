/*
 * Settings screen that loads the user's notification flags from the server into four switches,
 * keeps a local sound setting, and posts changes back. onCreate reads the stored uuid, starts
 * getFilters to fill the switches and capture the server's filter uuid, and wires the link, back
 * and account buttons. Saving writes the sound flag to SharedPreferences first and then posts the
 * switch values through saveFilters. Deactivation and deletion go through deactivateAccount after
 * a confirm dialog. Each network call runs off the main thread and reports back through a
 * main-looper Handler, and the shared pd field holds whichever progress dialog is currently
 * showing.
 */
package com.privavia.matecon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingActivity extends AppCompatActivity {
    private Typeface typeface;
    private SwitchCompat soundSwitch;
    private SwitchCompat nf_like;
    private SwitchCompat nf_crush;
    private SwitchCompat nf_match;
    private SwitchCompat nf_msg;
    /**
     * Application context, passed to every ServiceHandler call.
     */
    private Context context;
    /**
     * The activity itself, used for progress dialogs and toasts, which need an activity rather
     * than the application context.
     */
    private Activity activity;
    /**
     * User uuid read from the "User" preferences; null if none was stored, and sent as the uuid in
     * getFilters and the account calls.
     */
    private String Uuid;
    /**
     * Uuid of the server's filter record, set only when getFilters gets status 200; saveFilters
     * sends this value, not Uuid.
     */
    private String FilterUuid;
    /**
     * Shared by every request: each one creates a new dialog here before starting, and its
     * callback dismisses whatever dialog this field holds at that moment.
     */
    private ProgressDialog pd;
    private SharedPreferences mySharedPreferences;
    /**
     * Shows a Loading dialog, posts the uuid and type to deactivateAccount on a worker thread, and
     * handles the reply on the main thread. Type 2 shows the deactivation toast and goes to
     * HomeActivity with status 2. The screen finishes only when the server returns status 200.
     */
    public void deactivateAccount(final String uuid, final int type)
    {
        pd = new ProgressDialog(activity);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Loading");
        pd.show();
        // Bound to the main looper so the toast, startActivity and finish calls run on the UI
        // thread even though the message is sent from the worker thread.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                pd.dismiss();
                // what is 1 only for success; the dialog is dismissed first so it closes on
                // failure too.
                if(inputMessage.what != 1) {
                    Toast.makeText(activity, "Unable to connect to the server. Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(type==2) {
                    Toast.makeText(activity, "Account Deactivated Successfully", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(SettingActivity.this, HomeActivity.class);
                    intent.putExtra("status", type);
                    startActivity(intent);
                    finish();
                    return;
                }
                if(type==3)
                {
                }
                // Any type other than 2 reaches this branch; the callers in this class pass only 2
                // or 3.
                Toast.makeText(activity, "Account Deleted Successfully", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                ServiceHandler sh = new ServiceHandler();
                // The body is built by string concatenation with both values quoted, so uuid "ab"
                // and type 3 give {"uuid":"ab","status":"3"}.
                String res =sh.makeServiceCall(context,"deactivateAccount", "POST","{\"uuid\":\"" + uuid + "\",\"status\":\"" +type+"\"}");
                try {
                    JSONObject result = new JSONObject(res);
                    int status=result.getInt("status");
                    // Status 200 posts success; any other status or an unparsable body posts a
                    // failure, which keeps this screen open.
                    if(status==200)
                    {
                        handler.obtainMessage(1, "success").sendToTarget();
                        return;
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Reached on a non-200 status or a JSON parse error.
                handler.obtainMessage(0).sendToTarget();
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context=getApplicationContext();
        activity=this;
        soundSwitch = (SwitchCompat) findViewById(R.id.notification61);
        // A stored sound value of 1 turns the switch on; a missing value defaults to 0, which
        // leaves it off.
        mySharedPreferences = getSharedPreferences("User",MODE_PRIVATE);
        // An int, not a boolean, because saving stores 1 or 0 under "sound".
        int sound = mySharedPreferences.getInt("sound", 0);
        if (sound == 1) {
            soundSwitch.setChecked(true);
        }
        Uuid=mySharedPreferences.getString("uuid", null);
        // execute runs onPreExecute right away, which creates pd. onPostExecute comes later on the
        // main thread, after onCreate returns, so the nf_ switch fields assigned below are set by
        // the time it touches them.
        new getFilters().execute("");
        TextView offeredByText=(TextView) findViewById(R.id.aboutText2);
        customTextView(offeredByText);
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(),
                String.format(Locale.US, "fonts/%s", "Quicksand-Regular.ttf"));
        nf_like=(SwitchCompat)findViewById(R.id.notification1);
        nf_crush=(SwitchCompat)findViewById(R.id.notification2);
        nf_match=(SwitchCompat)findViewById(R.id.notification3);
        nf_msg=(SwitchCompat)findViewById(R.id.notification4);
        Button btn_setting_back=(Button)findViewById(R.id.setting_btn_back);
        btn_setting_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        final TextView privacy=(TextView)findViewById(R.id.other_option4);
        final TextView deactAcc=(TextView)findViewById(R.id.other_option2);
        final TextView delAcc=(TextView)findViewById(R.id.other_option3);
        final TextView terms=(TextView)findViewById(R.id.other_option5);
        final TextView blocked=(TextView)findViewById(R.id.other_option1);
        final TextView versionText=(TextView)findViewById(R.id.aboutText1);

        try
        {
            // Shows the installed versionName as "Version x". If the lookup throws, the label
            // keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionText.setText("Version "+version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }





        privacy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(SettingActivity.this, PrivacyPloicyActivity.class);
                // The same extra with value 0 is also passed to the terms screen below.
                intent.putExtra("back_to_login",0);
                startActivity(intent);
            }
        });
        blocked.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(SettingActivity.this, BlockedProfileActivity.class);
                startActivity(intent);

            }
        });
        deactAcc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the Ok button calls deactivateAccount, with type 2; Cancel just closes the
                // dialog.
                new AlertDialog.Builder(SettingActivity.this)
                        .setTitle("Deactivate Account")
                        .setMessage("Are you sure you want to deactivate your account? Your profile will be invisible for all")
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        deactivateAccount(Uuid,2);
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                        .setIcon(R.mipmap.ic_warning_black_48dp)
                        .show();
            }
        });
        delAcc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new AlertDialog.Builder(SettingActivity.this)
                        .setTitle("Delete Account")
                        .setMessage("Are you sure you want to delete your account? Your account and activies will be no longer exist.")
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Type 3 goes through the same request as deactivation,
                                        // with "3" as the status field.
                                        deactivateAccount(Uuid,3);
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                        .setIcon(R.mipmap.ic_warning_black_48dp)
                        .show();
            }
        });

        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, TermsOfUseActivity.class);
                intent.putExtra("back_to_login",0);
                startActivity(intent);
            }
        });

        Button btn_setting_save = (Button)findViewById(R.id.btn_setting_save);
        btn_setting_save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // saveFilters dismisses this same pd field once the server answers.
                pd = new ProgressDialog(activity);
                pd.setCanceledOnTouchOutside(false);
                pd.setMessage("Updating");
                pd.show();
                // Each switch maps to 1 when on and 0 when off.
                int nf_like_value=0,nf_crush_value=0,nf_match_value=0,nf_msg_value=0;
                if(nf_like.isChecked()) nf_like_value=1;
                if(nf_crush.isChecked()) nf_crush_value=1;
                if(nf_match.isChecked()) nf_match_value=1;
                if(nf_msg.isChecked()) nf_msg_value=1;
                // The sound flag is stored locally with a blocking commit before the request
                // starts, so it stays saved even if the server save fails.
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                if(soundSwitch.isChecked()){
                    editor.putInt("sound", 1);
                }else{
                    editor.putInt("sound", 0);
                }
                editor.commit();
                JSONObject postData=new JSONObject();
                try {
                    // FilterUuid is the value from getFilters and is null if that load did not
                    // succeed.
                    postData.put("uuid",FilterUuid);
                    postData.put("nf_like",nf_like_value);
                    postData.put("nf_crush",nf_crush_value);
                    postData.put("nf_match",nf_match_value);
                    postData.put("nf_msg",nf_msg_value);
                    // setting is always sent as 1.
                    postData.put("setting",1);
                    saveFilters(postData.toString());
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the filter JSON and dismisses pd; on status 200 it then opens HomeActivity with status
     * 1, else it says the save failed. Expects pd to be shown already.
     */
    public void saveFilters(final String postData)
    {
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                pd.dismiss();
                if(inputMessage.what != 1) {
                    Toast.makeText(activity, "Unable to connect to the server. Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(activity, "Filters Updated Successfully", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(activity, HomeActivity.class);
                intent.putExtra("status",1);
                startActivity(intent);
                finish();
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                ServiceHandler sh = new ServiceHandler();
                // postData is sent unchanged as the request body.
                String res =sh.makeServiceCall(context,"saveFilters", "POST",postData);
                try {
                    JSONObject result = new JSONObject(res);
                    int status=result.getInt("status");
                    if(status==200)
                    {
                        handler.obtainMessage(1, "success").sendToTarget();
                        return;
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                handler.obtainMessage(0).sendToTarget();
            }
        }).start();
    }
    /**
     * Sets the text to "Offered by " followed by a site name, and only the appended name is
     * clickable. The span starts at the total length minus the name's length: 11 characters of
     * prefix plus a 14-character name give a span from 11 to 25. A tap opens the site in a
     * browser.
     */
    private void customTextView(TextView view) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(
                "Offered by ");
        spanTxt.append("studio.example");
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example"));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);

                // super keeps the default link styling, such as the underline; only the color is
                // replaced.
                ds.setColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        }, spanTxt.length() - "studio.example".length(), spanTxt.length(), 0);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }
    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with CalligraphyContextWrapper, which the Calligraphy library
        // needs in order to apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    /**
     * Loads the saved notification flags with a GET for Uuid and applies them to the switches.
     */
    public class getFilters extends AsyncTask<String, String, String> {
        private getFilters() {}

        @Override
        public String doInBackground(String... arg0)
        {
            ServiceHandler sh = new ServiceHandler();
            String res=null;
            try
            {
                // Any exception from the call is swallowed, leaving res null.
                res = sh.makeServiceCall(context,"getFilters?uuid=" + Uuid,"GET",null);
            }catch (Exception e){}
            return res;
        }
        @Override
        public void onPostExecute(String res)
        {
            JSONObject result;
            // Closes the dialog opened in onPreExecute.
            pd.dismiss();
            try
            {
                result = new JSONObject(res);
                int status=result.getInt("status");
                // On 200, a switch is turned on for each flag equal to 1. None is turned off, so
                // the other switches keep their layout default.
                if(status==200)
                {
                    JSONObject filter=result.getJSONObject("Filters");
                    FilterUuid=filter.getString("uuid");
                    if(filter.getInt("nf_like")==1) nf_like.setChecked(true);
                    if(filter.getInt("nf_crush")==1) nf_crush.setChecked(true);
                    if(filter.getInt("nf_match")==1) nf_match.setChecked(true);
                    if(filter.getInt("nf_msg")==1) nf_msg.setChecked(true);
                }
                else
                    new AlertDialog.Builder(SettingActivity.this)
                            .setTitle("Connection Error")
                            .setMessage("Unable to connect to the server. Please try again.")
                            .setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LoginManager.getInstance().logOut();
                                        }
                                    })
                            .setIcon(R.mipmap.ic_warning_black_48dp)
                            .show();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }

        @Override
        public void onPreExecute()
        {
            // Runs on the main thread before doInBackground, so the dialog shows while the GET is
            // pending.
            pd = new ProgressDialog(activity);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Loading");
            pd.show();
        }
    }
}
