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

import com.dorvinex.common.AppResources;

import java.io.File;

public class NewFileDialogFragment extends android.support.v4.app.e {

	private static final String TAG = "e";

	private String directory;

	android.support.v7.app.d dialog;

	Handler handler = new Handler();

	public static NewFileDialogFragment newInstance(final String directory) {
		NewFileDialogFragment fragment = new NewFileDialogFragment();
		Bundle args = new Bundle();
		args.putString("currentdir", directory);
		fragment.g(args);
		return fragment;
	}

	@Override
	public void a(final Bundle savedInstanceState) {
		super.a(savedInstanceState);

		directory = j().getString("currentdir");
	}

	@Override
	public Dialog c(final Bundle savedInstanceState) {
		android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(n());
		builder.a(AppResources.StringRes.new_file_name);

		builder.b(AppResources.Layout2.layout_enter_filename);
		builder.a(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				EditText text = (EditText) NewFileDialogFragment.this.dialog.findViewById(AppResources.Id.etFileName);
				if (text != null && text.getText() != null) {
					String filename = text.getText().toString();
					// Names of three characters or fewer are ignored and the dialog stays open.
					// The length is checked before ".pgn" is added, so "game" becomes "game.pgn".
					if (filename.length() > 3) {
						String fullpath = directory + File.separator + filename;
						if (!fullpath.endsWith(".pgn")) {
							fullpath += ".pgn";
						}

						File file = new File(fullpath);
						// An existing file is never returned; a toast is shown and the dialog
						// stays open for another name.
						if (!file.exists()) {
							Intent intent = new Intent();
							// The full path, extension included, goes back in the "iefnm" extra.
							intent.putExtra("iefnm", fullpath);
							s()
									.a(1, Activity.RESULT_OK, intent);
							NewFileDialogFragment.this.dialog.dismiss();
						} else {
							Toast.makeText(l(),
									AppResources.StringRes.file_exists, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});

		builder.b(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The keyboard is hidden before dismissing so it does not stay up over the screen
				// below.
				NewFileDialogFragment.this.dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				NewFileDialogFragment.this.dialog.dismiss();
			}
		});

		dialog = builder.b();
		dialog.show();

		return dialog;
	}
}
