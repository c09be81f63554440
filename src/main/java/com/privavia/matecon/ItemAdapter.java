/*
 * Adapts a draggable list of (number, bitmap) pairs for the draglistview library. Each cell shows
 * the bitmap with its number as text, and the number doubles as the item's stable id. Tapping a
 * cell opens MyCropImageActivity for that number and the stored user id, with request code 1, so
 * the result returns to the activity that owns the tapped view. Long presses are consumed and do
 * nothing else.
 */
package com.privavia.matecon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

class ItemAdapter extends DragItemAdapter<Pair<Integer, Bitmap>, ItemAdapter.ViewHolder> {
    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private String userId;

    /**
     * Stable ids come from the pair's number, so numbers must be distinct within the list for
     * drags and animations to track the right item.
     */
    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first;
    }

    ItemAdapter(ArrayList<Pair<Integer, Bitmap>> list, int layoutId, int grabHandleId, boolean dragOnLongPress, String userid) {
        mLayoutId = layoutId;
        userId = userid;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public void onBindViewHolder(ItemAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Bitmap bitmap = mItemList.get(position).second;
        int id = mItemList.get(position).first;
        // The number shown here is what onItemClicked reads back, so this text carries the id to
        // the crop screen.
        holder.mText.setText(String.valueOf(id));
        holder.mImage.setImageBitmap(bitmap);
        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        public TextView mText;
        public ImageView mImage;

        ViewHolder(final View itemView) {
            // The grab handle id and the long-press flag go to the library's ViewHolder, which
            // uses them to decide how a drag starts.
            super(itemView, mGrabHandleId, mDragOnLongPress);

            mText = (TextView) itemView.findViewById(R.id.text);
            mImage = (ImageView) itemView.findViewById(R.id.image);
        }

        @Override
        public void onItemClicked(View view) {

            final Context con = view.getContext();

            Intent intent = new Intent(con, MyCropImageActivity.class);
            // getText() returns a CharSequence, so the extra is stored as a CharSequence rather
            // than a String.
            intent.putExtra("id", mText.getText());
            intent.putExtra("user_id", userId);

            ((Activity) con).startActivityForResult(intent, 1);

        }

        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }

    }
}
