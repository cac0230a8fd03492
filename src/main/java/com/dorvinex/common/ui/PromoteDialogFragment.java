/*
 * Shows a single-choice list from the promote string array and, on the first tap, sends the tapped
 * index back to the target fragment as extra "wh" with request code 1 and RESULT_OK, then cancels
 * the dialog. The caller must set a target fragment before showing it.
 */
package com.dorvinex.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dorvinex.common.R;

public class PromoteDialogFragment extends android.support.v4.app.DialogFragment
{
	public static PromoteDialogFragment newInstance() {
		PromoteDialogFragment fragment = new PromoteDialogFragment();

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String[] mStrings = getResources().getStringArray(R.array.promote);
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		
		builder.setTitle(getString(R.string.promote_to));
		// Item 0 starts checked, and a tap reports at once since the dialog has no confirm button.
		builder.setSingleChoiceItems(mStrings, 0, new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which)
				{
					// pass the chosen piece back to the target fragment
					Intent i = new Intent();
					i.putExtra("wh", which);
					getTargetFragment().onActivityResult(1, Activity.RESULT_OK, i);
					dialog.cancel();
				}
			});

		return builder.create();
	}
}
