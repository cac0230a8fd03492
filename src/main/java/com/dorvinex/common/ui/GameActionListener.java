package com.dorvinex.common.ui;

/**
 * Callbacks for a confirm dialog's positive (onGameSelected) and negative (onGameDeleted)
 * buttons, each given the dialog's id.
 */
public interface GameActionListener {
	public abstract void onGameSelected(final int dialogId);

	public abstract void onGameDeleted(final int dialogId);
}
