// Stands in for EmojiconEditText of the SuperNova emoji library (hani.momanii.supernova_emoji_library).
// A small stand-in, since the library cannot be had here: a plain EditText (emoji are ordinary
// characters to it), with the constructors layout inflation uses.
package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context) {
        super(context);
    }

    /**
     * Unlike the library, this ignores the emojicon attributes given in attrs.
     */
    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
