/*
 * Asks for a new PGN file name in a given directory and reports the chosen path to the target
 * fragment. newInstance stores the directory in the arguments under "currentdir", onCreate reads
 * it back, and onCreateDialog builds the dialog whose OK button turns the typed name into a full
 * path. A path is sent only when no file exists there, through onActivityResult with request code
 * 1, RESULT_OK and the path under "iefnm", so a target fragment must be set before the dialog is
 * shown.
 */
package com.dorvinex.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvinex.common.R;

import java.io.File;

public class NewFileDialogFragment extends android.support.v4.app.DialogFragment {

	private static final String TAG = "e";

	private String directory;

	/**
	 * Kept so the button listeners can reach the dialog's own view for the text field and dismiss
	 * it.
	 */
	android.support.v7.app.AlertDialog dialog;

	Handler handler = new Handler();

	public static NewFileDialogFragment newInstance(final String directory) {
		NewFileDialogFragment fragment = new NewFileDialogFragment();
		Bundle args = new Bundle();
		args.putString("currentdir", directory);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		directory = getArguments().getString("currentdir");
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.new_file_name);

		builder.setView(R.layout.layout_enter_filename);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				EditText text = (EditText) NewFileDialogFragment.this.dialog.findViewById(R.id.etFileName);
				if (text != null && text.getText() != null) {
					String filename = text.getText().toString();
					// Names of three characters or fewer are ignored, and the length is checked
					// before ".pgn" is added, so "game" in "/sdcard" becomes "/sdcard/game.pgn"
					// while "ab" does nothing.
					if (filename.length() > 3) {
						String fullpath = directory + File.separator + filename;
						if (!fullpath.endsWith(".pgn")) {
							fullpath += ".pgn";
						}

						File file = new File(fullpath);
						// An existing file is never overwritten here; the user gets a toast and no
						// path is sent.
						if (!file.exists()) {
							Intent intent = new Intent();
							intent.putExtra("iefnm", fullpath);
							getTargetFragment()
									.onActivityResult(1, Activity.RESULT_OK, intent);
							NewFileDialogFragment.this.dialog.dismiss();
						} else {
							Toast.makeText(getContext(),
									R.string.file_exists, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Hides the soft keyboard before the dialog closes.
				NewFileDialogFragment.this.dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				NewFileDialogFragment.this.dialog.dismiss();
			}
		});

		dialog = builder.create();
		dialog.show();

		return dialog;
	}
}
