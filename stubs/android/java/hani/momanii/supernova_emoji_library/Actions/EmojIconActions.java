// Stands in for EmojIconActions of the SuperNova emoji library (hani.momanii.supernova_emoji_library).
// A small stand-in, since the library cannot be had here: the emoji button opens a small popup of
// emoji whose taps type into the edit text, and shows the keyboard icon while the popup is open,
// the smiley icon otherwise. Only the members this app calls.
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {

    /** Told when the emoji picker opens and closes. */
    public interface KeyboardListener {
        /**
         * In the library these two report the soft keyboard opening and closing; here they follow
         * only the emoji popup in showPicker.
         */
        void onKeyboardOpen();

        void onKeyboardClose();
    }

    /**
     * Sixteen fixed emoji in one grid; the library's picker has category pages, recents and a
     * backspace key.
     */
    private static final String[] EMOJI = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE09", "\uD83D\uDE0A",
            "\uD83D\uDE0D", "\uD83D\uDE18", "\uD83D\uDE0E", "\uD83D\uDE1C",
            "\uD83D\uDE22", "\uD83D\uDE2E", "\uD83D\uDE21", "\uD83D\uDE34",
            "\uD83D\uDC4D", "\uD83D\uDC4B", "\u2764\uFE0F", "\uD83C\uDF39"
    };

    private Context context;
    private View rootView;
    private EmojiconEditText editText;
    private ImageView emojiButton;
    private int keyboardIconId;
    private int smileyIconId;
    private KeyboardListener keyboardListener;
    private PopupWindow popup;

    public EmojIconActions(Context ctx, View rootView, EmojiconEditText editText, ImageView emojiButton) {
        this.context = ctx;
        this.rootView = rootView;
        this.editText = editText;
        this.emojiButton = emojiButton;
    }

    /**
     * Makes the emoji button open the picker, or close it when it is open.
     */
    public void ShowEmojIcon() {
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                } else {
                    showPicker();
                }
            }
        });
    }

    public void setIconsIds(int keyboardIconId, int smileyIconId) {
        this.keyboardIconId = keyboardIconId;
        this.smileyIconId = smileyIconId;
        emojiButton.setImageResource(popup != null && popup.isShowing() ? keyboardIconId : smileyIconId);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.keyboardListener = listener;
    }

    private void showPicker() {
        GridView grid = new GridView(context);
        grid.setNumColumns(8);
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, EMOJI));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Replaces the selection, or types at the cursor (at the end when there is none).
                Editable text = editText.getText();
                int start = Math.max(editText.getSelectionStart(), 0);
                int end = Math.max(editText.getSelectionEnd(), 0);
                text.replace(Math.min(start, end), Math.max(start, end), EMOJI[position]);
            }
        });

        int width = rootView != null && rootView.getWidth() > 0 ? rootView.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
        // The popup drops below the button and takes focus; the library's popup takes the soft
        // keyboard's place at the bottom, sized to its height.
        popup = new PopupWindow(grid, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (smileyIconId != 0) {
                    emojiButton.setImageResource(smileyIconId);
                }
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardClose();
                }
            }
        });
        popup.showAsDropDown(emojiButton);
        if (keyboardIconId != 0) {
            emojiButton.setImageResource(keyboardIconId);
        }
        if (keyboardListener != null) {
            keyboardListener.onKeyboardOpen();
        }
    }
}
