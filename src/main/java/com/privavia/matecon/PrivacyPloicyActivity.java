/*
 * Downloads an HTML page from the server's public host and shows it as styled text. pageName and
 * pageTitle are the only points a subclass changes. onCreate sets the title, shows a progress
 * dialog and fetches the page on a worker thread. It hands the text, or null, to a main-thread
 * Handler that renders it or shows a toast.
 */
package com.privavia.matecon;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the server's privacy policy page. TermsOfUseActivity reuses it for the terms of use.
 */
public class PrivacyPloicyActivity extends AppCompatActivity {

    private ProgressDialog pd;

    /** The page's name on the server, under host_public. */
    protected String pageName() {
        // Appended directly to host_public, so it keeps its leading slash.
        return "/privacy-policy.html";
    }

    protected String pageTitle() {
        return "Privacy Policy";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);

        TextView title = (TextView) findViewById(R.id.pageTitle);
        title.setText(pageTitle());
        title.setTypeface(Typeface.createFromAsset(getAssets(), String.format(Locale.US, "fonts/%s", "Quicksand-Bold.ttf")));
        final TextView pageText = (TextView) findViewById(R.id.pageText);
        pageText.setTypeface(Typeface.createFromAsset(getAssets(), String.format(Locale.US, "fonts/%s", "Quicksand-Regular.ttf")));

        Button back = (Button) findViewById(R.id.pageBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The dialog goes up before the fetch starts and is dismissed in the handler on success
        // and on failure alike.
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Loading");
        pd.show();

        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                pd.dismiss();
                if (inputMessage.obj != null)
                    pageText.setText(Html.fromHtml((String) inputMessage.obj));
                else
                    Toast.makeText(PrivacyPloicyActivity.this, "Unable to connect to the server. Please try again.", Toast.LENGTH_SHORT).show();
            }
        };

        // Built on the main thread, so the worker only reads a final string.
        final String url = Globals.getInstance().host_public + pageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String page = null;
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    // 15 s to connect and 15 s per read; either timeout throws, is caught below,
                    // and ends as the failure toast.
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(15000);
                    // Any status other than 200 leaves page null and shows the toast; no body is
                    // read then.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Read as UTF-8 line by line. The newlines added back do not matter,
                        // because Html.fromHtml treats them as plain spacing.
                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null)
                            sb.append(line).append('\n');
                        br.close();
                        page = sb.toString();
                    }
                    con.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // null marks failure. The handler tells only null from text, so an empty page
                // shows as empty text.
                handler.obtainMessage(1, page).sendToTarget();
            }
        }).start();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
