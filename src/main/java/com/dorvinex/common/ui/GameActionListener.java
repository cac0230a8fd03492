package com.dorvinex.common.ui;

/**
 * Callbacks for selecting or deleting a game, each identified by its index.
 */
public interface GameActionListener {
	public abstract void onGameSelected(final int gameIndex);

	public abstract void onGameDeleted(final int deletedGameIndex);
}
