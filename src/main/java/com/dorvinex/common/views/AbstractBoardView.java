/*
 * Abstract Android View base for boards: subclasses implement setColor, and the public pieceSize
 * and pieces fields carry the square size and board contents.
 */
package com.dorvinex.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class AbstractBoardView extends View {
    public AbstractBoardView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public abstract void setColor(int newColor);

    /**
     * Size information
     */
    public int pieceSize;

    /**
     * Pieces on the board
     */
    public byte[] pieces;
}
