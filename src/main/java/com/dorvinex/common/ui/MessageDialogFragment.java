/*
 * Shows a message with up to three buttons, whose labels are string resource ids. newInstance
 * stores the text, labels, app name and URL in the fragment arguments, and onCreateDialog reads
 * them back to build the AlertDialog. The negative button opens the URL, the positive button
 * starts a feedback email naming the app, and the neutral button only dismisses. A label of -1
 * leaves that button out. Links found in the message text are made tappable.
 */
package com.dorvinex.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.dorvinex.common.AppUtils;
import com.dorvinex.common.R;

public class MessageDialogFragment extends DialogFragment {
    /**
     * Pass -1 as a label to omit that button. murl is used only by the negative button and appName
     * only by the positive one.
     */
    public static MessageDialogFragment newInstance(String msg, int posMsg, int negMsg, int neuMsg,
                                                    String appName, String murl) {
        MessageDialogFragment f = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putString("msg", msg);
        args.putInt("posMsg", posMsg);
        args.putInt("negMsg", negMsg);
        args.putInt("neuMsg", neuMsg);
        args.putString("appname", appName);
        args.putString("murl", murl);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are there only when the fragment came from newInstance.
        Bundle b = getArguments();
        final String msg = b.getString("msg");
        final int posMsg = b.getInt("posMsg");
        final int negMsg = b.getInt("negMsg");
        final int neuMsg = b.getInt("neuMsg");
        final String appName = b.getString("appname");
        final String url = b.getString("murl");


        SpannableString messageText = new SpannableString(msg);
        // Linkify.ALL marks web addresses, email addresses, phone numbers and map addresses in the
        // text as link spans.
        Linkify.addLinks(messageText, Linkify.ALL);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageText).setCancelable(true);

        if (negMsg != -1) {
            builder.setNegativeButton(negMsg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppUtils.openUri(getContext(), Uri.parse(url));
                    MessageDialogFragment.this.dismiss();
                }
            });
        }
        if (posMsg != -1) {
            builder.setPositiveButton(posMsg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String feedbackOn = getString(R.string.feedback_on, appName);
                    AppUtils.sendFeedbackEmail(getContext(), feedbackOn);
                    MessageDialogFragment.this.dismiss();
                }
            });
        }
        if (neuMsg != -1) {
            builder.setNeutralButton(neuMsg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MessageDialogFragment.this.dismiss();
                }
            });
        }
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // The dialog is shown first because its message view is created on show, so findViewById
        // would find nothing before that. LinkMovementMethod then makes the Linkify spans respond
        // to taps.
        dialog.show();
        try {
            View tv = dialog.findViewById(android.R.id.message);
            if (tv != null) {
                if (tv instanceof TextView) {
                    ((TextView) tv).setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }

        return dialog;
    }

}
