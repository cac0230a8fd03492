/*
 * Shows a cancelable alert dialog whose title, message and two button labels come from the
 * arguments stored by newInstance, and reports the pressed button with the caller's dialog id to a
 * GameActionListener: the negative button calls onGameDeleted and the positive one onGameSelected.
 * A title or button resource id of -1 leaves that part out. The listener is kept in a plain field,
 * not in the arguments bundle, so a fragment the system recreates has no callback and its buttons
 * only close the dialog.
 */
package com.dorvinex.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmDialogFragment extends android.support.v4.app.DialogFragment
{
	GameActionListener callback;
	private int dialogId;

	public static ConfirmDialogFragment newInstance(GameActionListener callback,
		int titleResId, String msg, int positiveMsg, int negativeMsg, int dlgId)
	{
		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		fragment.callback = callback;
		Bundle b = new Bundle();
		b.putInt("title", titleResId);
		b.putString("msg", msg);
		b.putInt("posMsg", positiveMsg);
		b.putInt("negMsg", negativeMsg);
		b.putInt("dlgid", dlgId);		
		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		Bundle args = getArguments();
		int titleResId = args.getInt("title");
		String msg = args.getString("msg");
		int posMsgResId = args.getInt("posMsg");
		int negMsgResId = args.getInt("negMsg");
		// Kept in a field because the button listeners run after this method returns and pass this
		// id on.
		dialogId = args.getInt("dlgid");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (titleResId != -1)
			builder.setTitle(titleResId);
		
		builder.setMessage(msg).setCancelable(true);
		
		if (negMsgResId != -1)
		{
			builder.setNegativeButton(negMsgResId, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (callback != null)
						callback.onGameDeleted(dialogId);
				}
			});
		}
		
		if (posMsgResId != -1)
		{
			builder.setPositiveButton(posMsgResId, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (callback != null)
						callback.onGameSelected(dialogId);
				}
			});
		}

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
