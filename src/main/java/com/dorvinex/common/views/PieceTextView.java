/*
 * A TextView that, when constructed, sets its typeface to the ChessCases.ttf font obtained through
 * FontLoader.loadTypeface, so all its text renders in that font.
 */
package com.dorvinex.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PieceTextView extends TextView {
    public PieceTextView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        applyPieceTypeface(context);
    }

    private void applyPieceTypeface(final Context context) {
        this.setTypeface(FontLoader.loadTypeface(context, "ChessCases.ttf"));
    }
}
