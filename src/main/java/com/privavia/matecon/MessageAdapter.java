/*
 * Turns a list of chat messages into RecyclerView rows, choosing one of seven layouts from each
 * message's type and whether its sender matches the constructor's identifier. getItemViewType
 * picks the type, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder
 * resets image rows before calling the holder's bind. An image row shows the file from the app's
 * private media directory when it is present; otherwise loadImage downloads it on a new thread,
 * saveToInternalStorage writes it there, and a main-thread handler displays it. The tag set on
 * each image during binding tells a finished download whether its row still shows that message.
 */
package com.privavia.matecon;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends RecyclerView.Adapter {
    /**
     * Used for Glide, file access, assets and starting the zoom activity. It should be an Activity
     * context, since the zoom intent sets no new-task flag.
     */
    private Context mContext;
    /**
     * Read by position on every count, type and bind call. Changes to it must be followed by the
     * matching RecyclerView notify call so the view sees them.
     */
    private List<MessageData> messageList;
    /**
     * The current user's identifier: a message whose sender equals it is drawn as sent, and any
     * other as received.
     */
    private String Uuid;
    /**
     * View type codes. Each maps to one layout and holder class in onCreateViewHolder and to one
     * cast in onBindViewHolder, so all three places must change together.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    private static final int VIEW_TYPE_MESSAGE_SENT_IMG = 3;
    private static final int VIEW_TYPE_MESSAGE_SENT_TXT_IMG = 4;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED_IMG = 5;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED_TXT_IMG = 6;
    private static final int VIEW_TYPE_UNREAD = 7;
    /**
     * localPath is the private media directory that cached images are read from. hostPublic is the
     * server base that download addresses are built on.
     */
    private String localPath,hostPublic;
    private RelativeLayout cardProfileLayout;

    /**
     * Copies the server base once, so a later change to the global value does not reach an adapter
     * that already exists.
     */
    public MessageAdapter(Context context, List<MessageData> messageList, String uuid) {
        mContext = context;
        hostPublic = Globals.getInstance().host_public;
        this.messageList = messageList;
        Uuid = uuid;
        // getDir creates the media directory when it is missing, so localPath points at a real
        // directory before any image is saved.
        ContextWrapper cw = new ContextWrapper(mContext.getApplicationContext());
        File directory = cw.getDir("media", Context.MODE_PRIVATE);
        localPath = directory.getAbsolutePath();
    }

    private int dpToPx(int dp) {
        Resources r = mContext.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    public int getItemCount() {
        // One row per list entry, unread markers included.
        return messageList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout messageBlock;
        protected TextView fromMessage;
        protected TextView fromDate;

        protected MyViewHolder(final View v) {
            super(v);
            messageBlock = (RelativeLayout) v.findViewById(R.id.messageBlock);
            fromMessage = (TextView) v.findViewById(R.id.fromMessage);
            fromDate = (TextView) v.findViewById(R.id.fromDate);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageData message = messageList.get(position);
        // Holders are recycled, so each image row is reset to the placeholder before binding.
        // Without that, the previous message's picture stays visible until the new one loads. Each
        // cast relies on onCreateViewHolder having built the holder class that matches this view
        // type. An image row is also tagged with the image it now shows, and its spinner hidden
        // until bind starts a download, so a download started for an earlier message leaves it alone.
        View media = holder.itemView.findViewById(R.id.mediaImage);
        if (media != null) {
            media.setTag(R.id.mediaImage, message.getUrl());
            // Every layout that has a mediaImage view is assumed to hold a loadingProgress view
            // too, or this lookup returns null.
            holder.itemView.findViewById(R.id.loadingProgress).setVisibility(View.GONE);
        }
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_SENT_IMG:
                ((SentImgHolder) holder).mediaImage.setImageResource(R.drawable.no_image2);
                ((SentImgHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_SENT_TXT_IMG:
                ((SentMessageImgHolder) holder).mediaImage.setImageResource(R.drawable.no_image2);
                ((SentMessageImgHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED_IMG:
                ((ReceivedImgHolder) holder).mediaImage.setImageResource(R.drawable.no_image2);
                ((ReceivedImgHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED_TXT_IMG:
                ((ReceivedMessageImgHolder) holder).mediaImage.setImageResource(R.drawable.no_image2);
                ((ReceivedMessageImgHolder) holder).bind(message);
                break;
            case VIEW_TYPE_UNREAD:
                ((UnreadHolder) holder).bind(message);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        MessageData message = messageList.get(position);
        int viewType = 0;
        // Unread markers are tested first, so their sender is never compared.
        if (message.getType().equals("unread")) {
            viewType = VIEW_TYPE_UNREAD;
        } else {
            // Uuid is the receiver of equals, so a message with a null sender counts as received.
            // Type matching is exact and case-sensitive. Example: a sender equal to Uuid with type
            // "img" gives 3, which onCreateViewHolder inflates as message_card_right_img with a
            // SentImgHolder.
            if (Uuid.equals(message.getFrom())) {
                if (message.getType().equals("txt")) {
                    viewType = VIEW_TYPE_MESSAGE_SENT;
                } else if (message.getType().equals("img")) {
                    viewType = VIEW_TYPE_MESSAGE_SENT_IMG;
                } else if (message.getType().equals("txtimg")) {
                    viewType = VIEW_TYPE_MESSAGE_SENT_TXT_IMG;
                }
            } else {
                if (message.getType().equals("txt")) {
                    viewType = VIEW_TYPE_MESSAGE_RECEIVED;
                } else if (message.getType().equals("img")) {
                    viewType = VIEW_TYPE_MESSAGE_RECEIVED_IMG;
                } else if (message.getType().equals("txtimg")) {
                    viewType = VIEW_TYPE_MESSAGE_RECEIVED_TXT_IMG;
                }
            }
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            // Sent types use the right-hand card layouts and received types the left-hand ones.
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_card_right, parent, false);
            holder = new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_card_left, parent, false);
            holder = new ReceivedMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_SENT_IMG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_card_right_img, parent, false);
            holder = new SentImgHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED_IMG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_card_left_img, parent, false);
            holder = new ReceivedImgHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_SENT_TXT_IMG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_card_right_txt_img, parent, false);
            holder = new SentMessageImgHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED_TXT_IMG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_card_left_txt_img, parent, false);
            holder = new ReceivedMessageImgHolder(view);
        } else if (viewType == VIEW_TYPE_UNREAD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_unread, parent, false);
            holder = new UnreadHolder(view);
        }
        return holder;
    }

    /**
     * Text-only sent row. bind shows the message text and the stored timestamp string as given,
     * with no formatting.
     */
    private class SentMessageHolder extends RecyclerView.ViewHolder {
        protected ImageView mediaImage;
        protected ProgressBar progress;
        protected RelativeLayout messageBlock;
        protected TextView fromMessage;
        protected TextView fromDate;

        SentMessageHolder(View itemView) {
            super(itemView);

            messageBlock = (RelativeLayout) itemView.findViewById(R.id.messageBlock);
            fromMessage = (TextView) itemView.findViewById(R.id.fromMessage);
            fromDate = (TextView) itemView.findViewById(R.id.fromDate);
        }

        void bind(MessageData message) {
            fromMessage.setText(message.getMessage());
            fromDate.setText(message.getDatetime());
        }
    }

    /**
     * Text-only received row, bound like the sent one but built on the left-hand layout.
     */
    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout messageBlock;
        protected TextView fromMessage;
        protected TextView fromDate;

        ReceivedMessageHolder(View itemView) {
            super(itemView);

            messageBlock = (RelativeLayout) itemView.findViewById(R.id.messageBlock);
            fromMessage = (TextView) itemView.findViewById(R.id.fromMessage);
            fromDate = (TextView) itemView.findViewById(R.id.fromDate);
        }

        void bind(MessageData message) {
            fromMessage.setText(message.getMessage());
            fromDate.setText(message.getDatetime());
        }
    }

    /**
     * Image-only sent row. It has no message text view, so only the date and image are bound.
     */
    private class SentImgHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout messageBlock;
        protected TextView fromDate;
        protected ImageView mediaImage;
        protected ProgressBar progress;

        SentImgHolder(View itemView) {
            super(itemView);

            messageBlock = (RelativeLayout) itemView.findViewById(R.id.messageBlock);
            fromDate = (TextView) itemView.findViewById(R.id.fromDate);
            mediaImage=(ImageView) itemView.findViewById(R.id.mediaImage);
            progress=(ProgressBar) itemView.findViewById(R.id.loadingProgress);
        }

        void bind(final MessageData message) {
            fromDate.setText(message.getDatetime());
            // The cache file name is the message's url as given: url "a.png" becomes <media
            // dir>/a.png. loadImage and saveToInternalStorage build the same name, so all three
            // must agree.
            File imgFile = new File(localPath + "/" + message.getUrl());
            if (imgFile.exists()) {
                // A cached file is handed to Glide straight away, and the spinner stays hidden as
                // onBindViewHolder left it.
                Glide.with(mContext).load(Uri.fromFile(imgFile)).into(mediaImage);
            } else {
                // The spinner is shown only when a download starts. The main-thread handler hides
                // it if the row still shows this url.
                progress.setVisibility(View.VISIBLE);
                loadImage(message.getUrl(), mediaImage, progress);
            }
            // A new listener replaces the old one on every bind, so a recycled row opens the image
            // of the message now bound. The extra carries the file name, not a full path.
            mediaImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ImageZoomActivity.class);
                    intent.putExtra("image", message.getUrl());
                    mContext.startActivity(intent);
                }
            });
        }
    }

    /**
     * Image-only received row. Binding works like SentImgHolder's, including the cache lookup, the
     * download and the click behaviour.
     */
    private class ReceivedImgHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout messageBlock;
        protected TextView fromDate;
        protected ImageView mediaImage;
        protected ProgressBar progress;

        ReceivedImgHolder(View itemView) {
            super(itemView);

            messageBlock = (RelativeLayout) itemView.findViewById(R.id.messageBlock);
            fromDate = (TextView) itemView.findViewById(R.id.fromDate);
            mediaImage=(ImageView) itemView.findViewById(R.id.mediaImage);
            progress=(ProgressBar) itemView.findViewById(R.id.loadingProgress);
        }

        void bind(final MessageData message) {
            fromDate.setText(message.getDatetime());
            File imgFile = new File(localPath + "/" + message.getUrl());
            if (imgFile.exists()) {
                Glide.with(mContext).load(Uri.fromFile(imgFile)).into(mediaImage);
            } else {
                progress.setVisibility(View.VISIBLE);
                loadImage(message.getUrl(), mediaImage, progress);
            }
            mediaImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ImageZoomActivity.class);
                    intent.putExtra("image", message.getUrl());
                    mContext.startActivity(intent);
                }
            });
        }
    }

    /**
     * Sent row with both text and an image. It sets the text and date, then follows the same
     * cache-or-download and click steps as the image-only rows.
     */
    private class SentMessageImgHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout messageBlock;
        protected TextView fromMessage;
        protected TextView fromDate;
        protected ImageView mediaImage;
        protected ProgressBar progress;

        SentMessageImgHolder(View itemView) {
            super(itemView);

            messageBlock = (RelativeLayout) itemView.findViewById(R.id.messageBlock);
            fromMessage = (TextView) itemView.findViewById(R.id.fromMessage);
            fromDate = (TextView) itemView.findViewById(R.id.fromDate);
            mediaImage=(ImageView) itemView.findViewById(R.id.mediaImage);
            progress=(ProgressBar) itemView.findViewById(R.id.loadingProgress);
        }

        void bind(final MessageData message) {
            fromMessage.setText(message.getMessage());
            fromDate.setText(message.getDatetime());
            File imgFile = new File(localPath + "/" + message.getUrl());
            if (imgFile.exists()) {
                Glide.with(mContext).load(Uri.fromFile(imgFile)).into(mediaImage);
            } else {
                progress.setVisibility(View.VISIBLE);
                loadImage(message.getUrl(), mediaImage, progress);
            }
            mediaImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ImageZoomActivity.class);
                    intent.putExtra("image", message.getUrl());
                    mContext.startActivity(intent);
                }
            });
        }
    }

    /**
     * Received counterpart of SentMessageImgHolder, bound the same way.
     */
    private class ReceivedMessageImgHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout messageBlock;
        protected TextView fromMessage;
        protected TextView fromDate;
        protected ImageView mediaImage;
        protected ProgressBar progress;

        ReceivedMessageImgHolder(View itemView) {
            super(itemView);

            messageBlock = (RelativeLayout) itemView.findViewById(R.id.messageBlock);
            fromMessage = (TextView) itemView.findViewById(R.id.fromMessage);
            fromDate = (TextView) itemView.findViewById(R.id.fromDate);
            mediaImage=(ImageView) itemView.findViewById(R.id.mediaImage);
            progress=(ProgressBar) itemView.findViewById(R.id.loadingProgress);
        }

        void bind(final MessageData message) {
            fromMessage.setText(message.getMessage());
            fromDate.setText(message.getDatetime());
            File imgFile = new File(localPath + "/" + message.getUrl());
            if (imgFile.exists()) {
                Glide.with(mContext).load(Uri.fromFile(imgFile)).into(mediaImage);
            } else {
                progress.setVisibility(View.VISIBLE);
                loadImage(message.getUrl(), mediaImage, progress);
            }
            mediaImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ImageZoomActivity.class);
                    intent.putExtra("image", message.getUrl());
                    mContext.startActivity(intent);
                }
            });
        }
    }

    // Downloads the image on a background thread, caches it locally, then shows it on the main thread.
    public void loadImage(final String Url, final ImageView mediaImage, final ProgressBar progress) {

        // Bound to the main looper so handleMessage runs on the UI thread, where views may be
        // touched. The message's what and text are never read.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                // The row was recycled for another message while the download ran.
                if (!Url.equals(mediaImage.getTag(R.id.mediaImage))) {
                    return;
                }
                // Reads the file that saveToInternalStorage has just written. The spinner is
                // hidden here only when the tag still matches; a row rebound in the meantime
                // already had its spinner reset in onBindViewHolder.
                File imgFile = new File(localPath + "/" + Url);
                progress.setVisibility(View.GONE);
                Glide.with(mContext).load(Uri.fromFile(imgFile)).into(mediaImage);
            }
        };

        // The network fetch and the file write run off the main thread. The handler is signalled
        // whether or not a bitmap arrived.
        Runnable runnable = new Runnable() {
            public void run() {
                // Example: with server base B and url "a.png", the request goes to
                // B/uploads/messages/a.png.
                Bitmap bitmap = new getImageBitmap().getImageBitmapFromUrl(hostPublic + "/uploads/messages/" + Url);
                if(bitmap!=null) {
                    saveToInternalStorage(bitmap, Url);
                }
                handler.obtainMessage(1, "success").sendToTarget();
            }
        };
        // Each uncached bind starts its own thread, so a row bound again for the same url may
        // start a second download.
        new Thread(runnable).start();
    }

    /**
     * Writes the bitmap as PNG under the given name in the private media directory, the same
     * directory localPath names.
     */
    protected void saveToInternalStorage(Bitmap bitmapImage, String filename) {
        ContextWrapper cw = new ContextWrapper(mContext);
        File directory = cw.getDir("media", Context.MODE_PRIVATE);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // filename comes from message data, so the resolved path is checked to stay inside the
        // media directory. A name such as "../x" resolves outside it, and nothing is written.
        File mypath = new File(directory, filename);
        if (!isInsideDirectory(directory, mypath)) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // PNG is lossless, so the quality argument 100 has no effect. The file is PNG whatever
            // extension the name carries.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // A part-written file would pass for the cached image.
            mypath.delete();
        } finally {
            // The stream is closed whether the write succeeded or not, and a failure to close is
            // only logged.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. The trailing separator
     * stops a sibling such as media2/x from passing as inside media, and means the directory
     * itself does not count as inside. Any IOException while resolving counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Marker row that shows bold text only.
     */
    private class UnreadHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout messageBlock;
        protected TextView fromMessage;

        UnreadHolder(View itemView) {
            super(itemView);

            messageBlock = (RelativeLayout) itemView.findViewById(R.id.messageBlock);
            fromMessage = (TextView) itemView.findViewById(R.id.fromMessage);
            // The typeface is read from assets each time a holder is created. The format call
            // yields "fonts/Quicksand-Bold.ttf".
            Typeface typefaceBold = Typeface.createFromAsset(mContext.getAssets(), String.format(Locale.US, "fonts/%s", "Quicksand-Bold.ttf"));
            fromMessage.setTypeface(typefaceBold);
        }

        /**
         * Shows only the marker's message text; its date and url are ignored.
         */
        void bind(MessageData message) {
            fromMessage.setText(message.getMessage());
        }
    }
}
