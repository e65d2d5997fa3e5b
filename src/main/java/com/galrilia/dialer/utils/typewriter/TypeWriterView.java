package com.galrilia.dialer.utils.typewriter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Label that types its text out one character at a time.
 */
public class TypeWriterView extends AppCompatTextView {

    /**
     * Milliseconds between two characters.
     */
    public static final long CHARACTER_DELAY = 40;

    public String mPrintingText;
    public int mIndex;

    public final Runnable mCharacterAdder = new Runnable() {
        @Override
        public void run() {
            setText(mPrintingText.substring(0, ++mIndex));
            if (mIndex < mPrintingText.length())
                postDelayed(this, CHARACTER_DELAY);
        }
    };

    public TypeWriterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts typing text from its first character; a typing still under way is dropped.
     */
    public void animateText(String text) {
        removeCallbacks(mCharacterAdder);
        mPrintingText = text == null ? "" : text;
        mIndex = 0;
        setText("");
        if (!mPrintingText.isEmpty())
            postDelayed(mCharacterAdder, CHARACTER_DELAY);
    }

    public String getPrintingText() {
        return mPrintingText;
    }

    /**
     * Stops the typing and shows the whole text at once.
     */
    public void removeAnimation() {
        removeCallbacks(mCharacterAdder);
        if (mPrintingText != null)
            setText(mPrintingText);
    }
}
