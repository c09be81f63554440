/*
 * Runs a one-to-one chat screen. It reads the signed-in user's uuid, token and two stored cipher
 * strings from the "User" preferences, and takes the other party's uuid from the intent extras.
 * Message history is fetched page by page through a service call, while a WebSocket carries live
 * messages and presence. Outgoing messages are JSON whose text is Base64 of its UTF-8 bytes; the
 * JSON is then AES/CBC encrypted with hh1 as the key and hh2 as the IV, and the frame is
 * hex-encoded. messageList is shared by the adapter, the history loader, which prepends, and the
 * send and receive paths, which append, all on the UI thread. A crop fragment overlays the chat
 * for picking and sending a photo, and a popup menu drives block, unmatch and report calls.
 */
package com.privavia.matecon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChatActivity extends AppCompatActivity {
    private RelativeLayout cropView;
    private Activity activity;
    private Context context;
    private MessageAdapter adapter;
    private ProgressDialog pd;
    private RecyclerView recyclerView;
    /**
     * Filled by the scroll listener on upward scrolls; only pastVisiblesItems is read, to detect
     * that the top of the list is visible.
     */
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    protected RecyclerView.LayoutManager mLayoutManager;
    private SharedPreferences mySharedPreferences;
    private ImageView profile_picture;
    private TextView user_name;
    private TextView sceenStatus;
    /**
     * Uuid is the signed-in user and is the sender id in outgoing frames; UserUuid is the chat
     * partner. hh1 is passed as the AES key and hh2 as the IV. websoc is the socket base URL, and
     * hostPublic prefixes profile picture names.
     */
    private String Uuid, token, hh1, hh2, UserUuid, hostPublic, websoc;
    private ArrayList<MessageData> messageList;
    private ImageView button_message_send, button_message_send2, emojiImageView, emojiImageView2;
    private EmojiconEditText emojiconEditText;
    private EmojiconEditText emojiconEditImgText;
    private EmojIconActions emojIcon, emojIcon2;
    private WebSocketClient mWebSocketClient;
    /**
     * Set true in onOpen and false in onClose and onError. These run on the socket client's
     * thread, while the send paths read the flag on the UI thread.
     */
    private boolean connection = false;
    /**
     * The history page most recently requested; it starts at 1 and is incremented before each
     * request for an older page.
     */
    public Integer page = 1;
    /**
     * Gate for requesting older pages. It is closed while a page request is in flight and also
     * when the server reports no further pages, and every 200 response reopens it first.
     */
    private boolean loading = true;
    private int missed = 0;
    private View rootView;
    /* openImage using CropImage */
    private CropFragment mCurrentFragment;
    /**
     * Holds the picked image while a read-storage permission request is pending, so
     * onRequestPermissionsResult can hand it to the crop fragment.
     */
    private Uri mCropImageUri;
    private CropImageViewOptions mCropImageViewOptions = new CropImageViewOptions();
    /**
     * Converts density-independent pixels to pixels with the current display metrics and rounds
     * the result; at a density of 2.0, 10 dp becomes 20 px.
     */
    private int dpToPx(int dp)
    {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Load the fragment.
        if (savedInstanceState == null) {
            // Only on first creation; after a recreation the fragment manager restores the crop
            // fragment itself.
            setMainFragmentByPreset(CropDemoPreset.RECT);
        }
        // Register some screen objects to the class-object...
        activity = this;
        context = getApplicationContext();
        hostPublic = Globals.getInstance().host_public;
        websoc = Globals.getInstance().websoc;
        rootView = findViewById(R.id.chat_activity_layout);
        cropView = (RelativeLayout) findViewById(R.id.crop_act_block);
        profile_picture = (ImageView) findViewById(R.id.screenImage);
        user_name = (TextView) findViewById(R.id.sceenTitle);
        sceenStatus = (TextView) findViewById(R.id.sceenStatus);
        emojiImageView = (ImageView) findViewById(R.id.emoji_btn);
        emojiImageView2 = (ImageView) findViewById(R.id.emoji_btn2);
        button_message_send = (ImageView) findViewById(R.id.button_message_send);
        button_message_send2 = (ImageView) findViewById(R.id.button_message_send2);
        emojiconEditText = (EmojiconEditText) findViewById(R.id.emojicon_edit_text);

        // Each EmojIconActions instance ties one emoji button to one input field. This one serves
        // the chat text box, and the second serves the caption box in the crop overlay.
        emojIcon = new EmojIconActions(this, rootView, emojiconEditText, emojiImageView);
        emojIcon.ShowEmojIcon();
        emojIcon.setIconsIds(R.drawable.keyboard_icon, R.drawable.icon_sm);
        emojIcon.setKeyboardListener(new EmojIconActions.KeyboardListener() {
            @Override
            public void onKeyboardOpen() {
            }

            @Override
            public void onKeyboardClose() {
            }
        });

        emojiconEditImgText = (EmojiconEditText) findViewById(R.id.emojicon_edit_img_text);
        emojIcon2 = new EmojIconActions(this, rootView, emojiconEditImgText, emojiImageView2);
        emojIcon2.ShowEmojIcon();
        emojIcon2.setIconsIds(R.drawable.keyboard_icon, R.drawable.icon_sm);
        emojIcon2.setKeyboardListener(new EmojIconActions.KeyboardListener() {
            @Override
            public void onKeyboardOpen() {
            }

            @Override
            public void onKeyboardClose() {
            }
        });

        /* Get SharedPreferences */
        mySharedPreferences = getSharedPreferences("User", MODE_PRIVATE);
        // May be null when the preference is absent. It is used as from_uuid in every outgoing
        // frame and in the socket URL.
        Uuid = mySharedPreferences.getString("uuid", null);
        /* Get Intent Extras */
        UserUuid = getIntent().getExtras().getString("user_uuid");
        // The token is only sent as a query parameter when the socket connects.
        token = mySharedPreferences.getString("token", null);
        // Both strings feed the AES cipher through getBytes(). The key must come out at 16, 24 or
        // 32 bytes and the IV at 16 bytes, otherwise Cipher.init throws and nothing is sent or
        // decoded.
        hh1 = mySharedPreferences.getString("hash1", null);
        hh2 = mySharedPreferences.getString("hash2", null);
        /* Reclear Message params */
        recyclerView = (RecyclerView) findViewById(R.id.message_list);
        messageList = new ArrayList<>();
        messageList.clear();
        // The adapter is handed the list object itself, so every add to messageList must be
        // followed by a notify call on the UI thread.
        adapter = new MessageAdapter(activity, messageList, Uuid);

        mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Right after this, the first history page is requested with scroll flag 1, which makes
        // the result scroll to the unread marker or to the bottom.
        recyclerView.setAdapter(adapter);

        // Get Messages:
        new getMessages().execute(page, 1);

        Button back_btn = (Button) findViewById(R.id.btn_back_chat);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the socket before leaving and returns result code 211 with a HomeActivity
                // intent; onBackPressed does the same.
                mWebSocketClient.close();
                Intent intent = new Intent(activity, HomeActivity.class);
                setResult(211, intent);
                finish();
            }
        });

        Button btn_profile_menu = (Button) findViewById(R.id.btn_profile_menu);
        btn_profile_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The menu acts on the chat partner, whose uuid is captured by the listener.
                showPopupMenu(v, UserUuid);
            }
        });

        CardView screenImageB = (CardView) findViewById(R.id.screenImageB);
        screenImageB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The header picture and the title both open the partner's profile with the same
                // extras.
                Intent intent = new Intent(activity, UserProfileActivity.class);
                intent.putExtra("uuid", UserUuid);
                intent.putExtra("type", 2);
                startActivity(intent);

            }
        });

        TextView sceenTitle = (TextView) findViewById(R.id.sceenTitle);
        sceenTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, UserProfileActivity.class);
                intent.putExtra("uuid", UserUuid);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });

        /* Attachment button opens the CropImage picker */
        (findViewById(R.id.button_attachment)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chooser's result comes back to onActivityResult under
                // PICK_IMAGE_CHOOSER_REQUEST_CODE.
                CropImage.startPickImageActivity(activity);
            }
        });

        /* Scroll Listener */
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only upward scrolls, where dy is negative, can trigger a request for older
                // history.
                if (dy < 0) {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    // Fires once the first visible item is position 0. The gate is closed at once
                    // so repeated scroll events cannot queue duplicate requests; for example, with
                    // page 1 loaded, reaching the top requests page 2 with scroll flag 0.
                    if (loading && (pastVisiblesItems == 0)) {
                        loading = false;
                        page++;
                        new getMessages().execute(page, 0);
                    }
                }
            }
        });

        button_message_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast does not stop the handler; the send below is separately guarded by
                // connection, so a disconnected tap only shows the toast.
                if (!connection) {
                    Toast.makeText(activity, "Disconnected", Toast.LENGTH_SHORT).show();
                }
                String newText = emojiconEditText.getText().toString();
                if (connection && !TextUtils.isEmpty(newText)) {
                    JSONObject content = new JSONObject();
                    try {
                        // The text goes out as Base64 of its UTF-8 bytes, and the whole JSON
                        // object is then encrypted, so the server sees the text only after
                        // decrypting and decoding.
                        content.put("message", Base64.encodeToString(newText.getBytes("UTF-8"), Base64.DEFAULT));
                        content.put("type", "txt");
                        content.put("media", "");
                        content.put("status", "1");
                        content.put("from_uuid", Uuid);
                        // encrypt takes its arguments as (text, iv, key), so hh2 is the IV and hh1
                        // the key; decrypt uses the same order.
                        mWebSocketClient.send(encrypt(content.toString(), hh2, hh1));

                        // Append to List..
                        Date currentDateTime = Calendar.getInstance().getTime();
                        String dateTime = Globals.getInstance().dateFormat(currentDateTime.toString(), 2);
                        // The message is echoed locally straight after send() without waiting for
                        // any server reply. Local echoes carry false as the last argument, while
                        // server-loaded and received rows carry true.
                        MessageData newMsg = new MessageData(newText, 1, "txt", Uuid, dateTime, "", false);
                        messageList.add(newMsg);
                        adapter.notifyDataSetChanged();
                        // The box is cleared only after the send succeeds; if encrypt or send
                        // throws, the catch keeps the typed text.
                        emojiconEditText.getText().clear();
                        // Scroll
                        mLayoutManager.scrollToPosition(messageList.size() - 1);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        /* The crop view's send button uploads the cropped photo; with no photo picked it does nothing */
        button_message_send2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentFragment.sendImage()) {
                    cropView.setVisibility(View.GONE);
                }
            }
        });

        // The history request and the socket run in parallel. Live messages are appended at the
        // end and history pages are inserted at the front, so either may arrive first without
        // breaking the order.
        connectWebSocket();
    }

    private void showPopupMenu(View v, String uuid) {
        // Inflates chat_menu each time; the listener carries the uuid chosen at the tap.
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.chat_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(uuid));
        popup.show();
    }

    /**
     * Maps menu items to performAction codes: block to 1 and unmatch to 3, each behind a
     * confirmation dialog, and report to 2, which opens the report popup directly.
     */
    public class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        public String user_uuid;

        public MyMenuItemClickListener(String uuid) {
            user_uuid = uuid;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.block:
                    new AlertDialog.Builder(activity)
                            .setTitle("Block ")
                            .setMessage("Are you sure you want to Block. You may loss your conversation")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    performAction(1, user_uuid);
                                }
                            })
                            .setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(R.mipmap.ic_warning_black_48dp).show();
                    return true;
                case R.id.unmatch:
                    new AlertDialog.Builder(activity)
                            .setTitle("Unmatch ")
                            .setMessage("Are you sure you want to Unmatch. You may loss your conversation")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    performAction(3, user_uuid);
                                }
                            })
                            .setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(R.mipmap.ic_warning_black_48dp).show();
                    return true;
                case R.id.report:
                    performAction(2, user_uuid);
                    return true;
                default:
            }
            // Unhandled ids return false so the menu's default handling still applies.
            return false;
        }
    }

    /**
     * Translates a menu code into a server action: code 1 sends action 4 and code 3 sends action
     * 5, both with no popup. Code 2 shows the report popup, whose choices send actions 1, 2 or 3,
     * the last with free text.
     */
    public void performAction(int type, String uuid) {
        if (type == 1) {
            updateAction(4, uuid, null);
        } else if (type == 2) {
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.report_user, null);

            // Covers the whole window; every exit path closes it through dismiss, either from the
            // close icon or from updateAction on success.
            final PopupWindow popup = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popup.setElevation(5.0f);
            }

            RelativeLayout cardProfileLayout = (RelativeLayout) layout.findViewById(R.id.reportTitleBlock);

            RelativeLayout reportOptionBlock = (RelativeLayout) layout.findViewById(R.id.reportOptionBlock);
            RelativeLayout reportOtherOptionsBlock = (RelativeLayout) layout.findViewById(R.id.reportOtherOptionsBlock);

            RelativeLayout actionList31 = (RelativeLayout) layout.findViewById(R.id.actionList31);
            RelativeLayout actionList32 = (RelativeLayout) layout.findViewById(R.id.actionList32);
            RelativeLayout actionList33 = (RelativeLayout) layout.findViewById(R.id.actionList33);

            TextView SubTitleText = (TextView) layout.findViewById(R.id.SubTitleText);

            ImageView closePopup = (ImageView) layout.findViewById(R.id.closePopup);
            Button submitOterOption = (Button) layout.findViewById(R.id.submitOterOption);
            final EditText other_option_text = (EditText) layout.findViewById(R.id.other_option_text);

            popup.showAtLocation(cardProfileLayout, Gravity.CENTER, 0, 0);

            closePopup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popup.dismiss();
                }
            });

            actionList31.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateAction(1, uuid, popup);
                }
            });

            actionList32.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateAction(2, uuid, popup);
                }
            });

            actionList33.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Swaps the fixed reasons for the free-text form. A PopupWindow is not
                    // focusable by default, so focus is enabled and update() applied so the
                    // EditText can take keyboard input.
                    reportOptionBlock.setVisibility(View.GONE);
                    reportOtherOptionsBlock.setVisibility(View.VISIBLE);
                    SubTitleText.setText("Help us to understand the problem");
                    popup.setFocusable(true);
                    popup.update();
                }
            });

            submitOterOption.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String opt = other_option_text.getText().toString();
                    // Only action 3 sends a description; the other report choices use the overload
                    // that passes null.
                    updateAction(3, uuid, popup, opt); // Other
                }
            });
        } else if (type == 3) {
            updateAction(5, uuid, null);
        }
    }

    /**
     * Convenience overload for actions that carry no description.
     */
    public void updateAction(final int actionType, final String uuid, final PopupWindow popup) {
        updateAction(actionType, uuid, popup, null);
    }

    /**
     * Shows a progress dialog and posts {user_uuid, action, and description for action 3} to
     * userProfileAction on a worker thread. The outcome returns through a main-looper handler:
     * what=1 on a 200 status, what=0 otherwise.
     */
    public void updateAction(final int actionType, final String uuid, final PopupWindow popup, String description) {
        pd = new ProgressDialog(activity);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Loading");
        pd.show();
        // Bound to the main looper so that dismissing the dialog, closing the popup and showing
        // toasts all happen on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message message) {
                pd.dismiss();
                if (message.what != 1) {
                    Toast.makeText(context, "Unable to connect to the server. Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String msg = "";
                // Actions 1 to 3 come from the report popup, which is always passed in for them;
                // actions 4 and 5 pass a null popup and never reach this dismiss.
                if (actionType == 1 || actionType == 2 || actionType == 3) {
                    popup.dismiss();
                    msg = "User reported Successfully";
                }
                if (actionType == 4) {
                    msg = "User Successfully Blocked";

                }
                if (actionType == 5) {
                    msg = "User Unmatched Successfully";
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        };
        // Copied into a final local so the anonymous Runnable can capture it.
        final String desc = description;
        new Thread(new Runnable() {

            public void run() {
                try {
                    JSONObject postData1 = new JSONObject();
                    postData1.put("user_uuid", uuid);
                    postData1.put("action", actionType);
                    if (actionType == 3)
                        postData1.put("description", desc);
                    String res = new ServiceHandler().makeServiceCall(context,"userProfileAction", "POST", postData1.toString());
                    JSONObject jObj = new JSONObject(res);

                    // Only status 200 counts as success. Any other status, or a JSONException,
                    // falls through to message 0 and the connection toast.
                    if (jObj.getInt("status") == 200) {
                        handler.obtainMessage(1, "success").sendToTarget();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handler.obtainMessage(0).sendToTarget();
            }
        }).start();
    }

    /**
     * Loads one history page. It is executed with (page, scrollFlag), does the service call in the
     * background, and then fills the header and prepends the rows on the UI thread.
     */
    public class getMessages extends AsyncTask<Integer, String, String> {
        private int scrollDown = 0;

        private getMessages() {
        }

        public String doInBackground(Integer... page) {
            // A flag of 1 marks the first load, which scrolls to the unread marker or bottom; a
            // flag of 0 marks an older page.
            scrollDown = page[1];
            String jsonStr = null;
            try {
                JSONObject postData = new JSONObject();
                postData.put("page", page[0]);
                postData.put("user_uuid", UserUuid);
                jsonStr = new ServiceHandler().makeServiceCall(context,"getMessages", "POST", postData.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonStr;
        }

        public void onPreExecute() {
            // Shares the pd field with updateAction, so a second dialog shown while one is open
            // replaces the reference to the first.
            pd = new ProgressDialog(activity);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Loading");
            pd.show();
        }

        public void onPostExecute(final String result) {
            pd.dismiss();
            JSONObject res = null;
            try {
                res = new JSONObject(result);
                if (res.getInt("status") == 200) {
                    // The paging gate is reopened on every 200 response, then closed again below
                    // if load_more is not 1.
                    loading = true;
                    JSONObject match = res.getJSONObject("match");
                    // When picture is absent or JSON null, the header image is left unchanged;
                    // otherwise the URL is hostPublic + name + "_350.jpg".
                    if (!match.isNull("picture")) {
                        JSONObject picture = match.getJSONObject("picture");
                        Glide.with(context)
                                .load(hostPublic + picture.getString("name") + "_350.jpg")
                                .into(profile_picture);
                    }
                    user_name.setText(match.getString("name"));
                    JSONArray messages = res.getJSONArray("messages");
                    if (messages.length() > 0) {
                        Boolean use_unread = true;
                        int scrollpos = 0;
                        // Each row is inserted at index 0, so rows end up in reverse array order
                        // above everything already listed; rows [a, b, c] produce a list starting
                        // c, b, a.
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject row = messages.getJSONObject(i);
                            String dateTime = Globals.getInstance().dateFormat(row.getString("datetime"), 1);
                            String msgstr = row.getString("message");
                            try {
                                // Decodes the Base64 text with the platform charset; if the value
                                // is not valid Base64, the raw string read above is kept.
                                msgstr = new String(Base64.decode(row.getString("message"), Base64.DEFAULT));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            MessageData pList = new MessageData(msgstr, row.getInt("status"), row.getString("type"),
                                    row.getString("from_uuid"), dateTime, row.getString("media_url"), true);
                            messageList.add(0, pList);
                            // Adds an "Unread Messages" row directly above the row whose id equals
                            // first_unread, but only for a row sent by the partner, and use_unread
                            // limits this to one marker per page.
                            if (row.getInt("id") == res.getInt("first_unread") && row.getString("from_uuid").equals(UserUuid) && use_unread) {
                                MessageData pList2 = new MessageData("Unread Messages", 0, "unread",
                                        "", "", "", false);
                                messageList.add(0, pList2);
                                // This is the marker's final index when the list started empty.
                                // With 20 rows and the marker at i=4, the 15 later rows are
                                // inserted above it, so scrollpos = 20 - 5 = 15.
                                scrollpos = messages.length() - (i + 1);
                                use_unread = false;
                            }

                        }
                        adapter.notifyDataSetChanged();
                        // Without a marker the first load scrolls to the last item. A marker
                        // computed at index 0, from the last array row, also takes this branch.
                        if (scrollpos == 0) scrollpos = messageList.size() - 1; // Decrease one array size
                        if (scrollDown == 1) {
                            mLayoutManager.scrollToPosition(scrollpos);
                        }else if(scrollDown == 0) {
                            mLayoutManager.scrollToPosition(51);
                        }

                    }
                    // Any load_more other than 1 closes the gate, so further upward scrolls
                    // request nothing.
                    if (res.getInt("load_more") != 1) {
                        loading = false;
                    }
                } else {
                    // A non-200 status shows an error dialog; its Ok button logs out of Facebook
                    // but leaves this screen open.
                    new AlertDialog.Builder(activity)
                            .setTitle("Connection Error")
                            .setMessage("Unable to connect to the server. Please try again.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LoginManager.getInstance().logOut(); // logout from facebook
                                }
                            })
                            .setIcon(R.mipmap.ic_warning_black_48dp).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a photo message for an already uploaded media URL. The type is "txtimg" when the
     * caption box has text and "img" when it is empty, and the caption is Base64-encoded either
     * way.
     */
    public void sendImageMessage(String mediaUrl) {
        if (!connection) {
            Toast.makeText(activity, "Disconnected", Toast.LENGTH_SHORT).show();
        }
        String newText = emojiconEditImgText.getText().toString();
        if (connection) {
            JSONObject content = new JSONObject();
            try {
                String type = "txtimg";
                if (TextUtils.isEmpty(newText)) {
                    type = "img";
                }

                content.put("message", Base64.encodeToString(newText.getBytes("UTF-8"), Base64.DEFAULT));
                content.put("type", type);
                content.put("media", mediaUrl);
                content.put("status", "1");
                content.put("from_uuid", Uuid);
                mWebSocketClient.send(encrypt(content.toString(), hh2, hh1));

                // Append to List..
                Date currentDateTime = Calendar.getInstance().getTime();
                String dateTime = Globals.getInstance().dateFormat(currentDateTime.toString(), 2);
                // A local echo as in the text path, but carrying the media URL so the row can show
                // the image.
                MessageData newMsg = new MessageData(newText, 1, type, Uuid, dateTime, mediaUrl, false);
                messageList.add(newMsg);
                adapter.notifyDataSetChanged();
                emojiconEditImgText.getText().clear();
                // Scroll
                mLayoutManager.scrollToPosition(messageList.size() - 1);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void connectWebSocket() {
        URI uri;
        try {
            // The query values are concatenated as they are. A URISyntaxException returns before
            // any client is built, so connection stays false.
            uri = new URI(websoc + "?uuid=" + Uuid + "&user_uuid=" + UserUuid + "&token=" + token);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        // Uses the RFC 6455 draft. Callbacks run on the client's own thread, so onMessage and
        // onError hop to the UI thread before touching views or the list.
        mWebSocketClient = new WebSocketClient(uri, new Draft_6455()) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                connection = true;
            }

            @Override
            public void onMessage(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Every frame is decrypted before JSON parsing. "online" and "offline"
                            // update the status line, "is_online" is answered with an encrypted
                            // {"type":"online"}, and any other type is treated as a chat message.
                            JSONObject msg = new JSONObject(decrypt(message, hh2, hh1));
                            if (msg.getString("type").equals("online")) {
                                sceenStatus.setText("Online");
                            } else if (msg.getString("type").equals("is_online")) {
                                mWebSocketClient.send(encrypt("{\"type\":\"online\"}", hh2, hh1));
                            } else if (msg.getString("type").equals("offline")) {
                                sceenStatus.setText("Offline");
                            } else {
                                // Append to List:
                                String dateTime = Globals.getInstance().dateFormat(msg.getString("datetime"), 1);
                                // A chat frame must carry message, type, from, datetime and
                                // media_url; a missing key throws JSONException, and that frame is
                                // dropped.
                                MessageData newMsg = new MessageData(msg.getString("message"), 1, msg.getString("type"),
                                        msg.getString("from"), dateTime, msg.getString("media_url"), true);
                                messageList.add(newMsg);
                                adapter.notifyDataSetChanged();
                                // Scroll
                                mLayoutManager.scrollToPosition(messageList.size() - 1);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // After a close, both send paths refuse to send; the socket is only connected from
                // onCreate.
                connection = false;
            }

            @Override
            public void onError(Exception e) {
                // Marks the socket as disconnected and shows a dialog on the UI thread; the Ok
                // button only dismisses it.
                connection = false;
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                                .setTitle("Server Error")
                                .setMessage("Server Error. Please try again.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(R.mipmap.ic_warning_black_48dp).show();
                    }
                });
            }
        };
        // Returns at once; the handshake proceeds on the client's thread, and onOpen later sets
        // connection.
        mWebSocketClient.connect();
    }

    /**
     * Set the fragment to be used in the sample.
     */
    public void setCurrentFragment(CropFragment fragment) {
        // mCurrentFragment stays null until this is called, yet the crop send button,
        // onActivityResult, setCurrentOptions and the permission handler all dereference it.
        mCurrentFragment = fragment;
    }

    /**
     * Set the options to be used for cropping.<br>
     */
    public void setCurrentOptions(CropImageViewOptions options) {
        // Whatever options arrive, the aspect ratio is unlocked, the scale type is CENTER_INSIDE
        // and the ratio is set to 1:1, and the result is pushed to the current fragment.
        mCropImageViewOptions = options;
        mCropImageViewOptions.fixAspectRatio = false;
        mCropImageViewOptions.scaleType = CropImageView.ScaleType.CENTER_INSIDE;
        mCropImageViewOptions.aspectRatio = new Pair<>(1, 1);
        mCurrentFragment.setCropImageViewOptions(mCropImageViewOptions);
    }

    /**
     * Handles the picked image: shows the crop view and loads the image into the crop fragment.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser's result is handled here; a cancelled pick leaves the overlay hidden.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Shows the crop overlay with a fresh crop rectangle and flattens the header,
                // whose setElevation call needs API 21, hence the lint suppression.
                cropView.setVisibility(View.VISIBLE);
                mCurrentFragment.resetCropRect();
                RelativeLayout TopMenu = (RelativeLayout) findViewById(R.id.headerbar);
                TopMenu.setElevation(0.0f);
                Uri imageUri = CropImage.getPickImageResultUri(this, data);
                // For API >= 23 we need to check specifically that we have permissions to read external storage.
                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    // request permissions and handle the result in onRequestPermissionsResult()
                    mCropImageUri = imageUri;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                } else {
                    // no permissions required or already grunted, can start crop image activity
                    mCurrentFragment.setImageUri(imageUri);
                }
            }
        }
    }

    /**
     * On request for permissions result, if request is cancelled the result arrays are empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2011 reopens the image picker once permission is granted.
        if (requestCode == 2011) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(this);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // Uses the URI saved in onActivityResult; if it is null or the permission is refused,
            // the overlay stays open with no image.
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mCurrentFragment.setImageUri(mCropImageUri);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Set the main fragment to the given crop demo preset.
     */
    private void setMainFragmentByPreset(CropDemoPreset demoPreset) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Puts a fresh CropFragment for the preset into the crop_act container of the overlay.
        fragmentTransaction.replace(R.id.crop_act, CropFragment.newInstance(demoPreset));
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // However the screen goes (back, rotation, the system), its chat socket goes with it.
        mWebSocketClient.close();
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Back first closes the crop overlay if it is visible; otherwise it closes the socket and
        // returns result 211, as the header back button does.
        int backCrop = cropView.getVisibility();
        if (backCrop == View.VISIBLE) {
            cropView.setVisibility(View.GONE);
        } else {
            mWebSocketClient.close();
            Intent intent = new Intent(activity, HomeActivity.class);
            setResult(211, intent);
            super.onBackPressed();
        }
    }


    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * AES/CBC/PKCS5Padding with the IV and key taken as default-charset bytes; the ciphertext is
     * returned as lowercase hex, two digits per byte. Empty or null text returns null, as it also
     * does when the algorithm or padding is unavailable; other cipher errors propagate to the
     * caller.
     */
    private String encrypt(String text, String iv, String key) throws Exception {
        IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());
        SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
        byte[] encrypted = null;

        if (text == null || text.length() == 0) {
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            encrypted = cipher.doFinal(text.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return bytesToHex(encrypted);
    }

    /**
     * The mirror of encrypt in cipher and parameter order, but it reads its input as Base64, not
     * hex, and converts the plaintext with the default charset. Empty or null input returns an
     * empty string.
     */
    private String decrypt(String code, String iv, String key) throws Exception {
        IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());
        SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
        byte[] decrypted = null;
        String s = "";

        if (code == null || code.length() == 0)
            return s;

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            decrypted = cipher.doFinal(Base64.decode(code, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        s = bytesToString(decrypted);
        return s;
    }

    private String bytesToString(byte[] data) {
        // Uses the platform default charset.
        return new String(data);
    }

    /**
     * Hex-encodes each byte as two lowercase digits; {0x0A, 0xFF} becomes "0aff". A null array
     * gives null.
     */
    private String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        } else {
            int len = data.length;
            String str = "";
            for (int i = 0; i < len; i++) {
                // Values below 16 need a leading zero so every byte takes exactly two characters;
                // 0x0A gives "0a", not "a".
                if ((data[i] & 0xFF) < 16)
                    str = str + "0" + java.lang.Integer.toHexString(data[i] & 0xFF);
                else
                    str = str + java.lang.Integer.toHexString(data[i] & 0xFF);
            }
            return str;
        }
    }

    /**
     * Reads the string two characters at a time, so "0aff" becomes {10, -1}. An odd trailing
     * character is ignored, and null or strings shorter than 2 return null.
     */
    private byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                // The narrowing cast wraps values above 127, so "ff" = 255 is stored as -1.
                buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        }
    }

    /**
     * Appends spaces up to the next multiple of 16, and a full block of 16 when the length is
     * already a multiple: 5 characters become 16, and 16 become 32.
     */
    private String padString(String source) {
        char paddingChar = ' ';
        int size = 16;
        int x = source.length() % size;
        int padLength = size - x;

        for (int i = 0; i < padLength; i++) {
            source += paddingChar;
        }

        return source;
    }
}
