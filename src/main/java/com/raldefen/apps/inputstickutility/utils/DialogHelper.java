/*
 * Shows the app's three plain alert dialogs, for information, errors and success, as
 * DialogFragments. Each static show method packs its inputs into a Bundle under the EXTRA_ keys,
 * and the matching fragment reads them back in onCreateDialog, so text and options survive the
 * fragment being recreated. A non-null help tag adds a Help button that opens that entry through
 * HelpUtils. The info and success fragments are not shown again while a fragment tagged with their
 * class name is attached, while the error fragment has no such check.
 */
package com.raldefen.apps.inputstickutility.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.raldefen.apps.inputstickutility.R;
import com.raldefen.utils.help.HelpUtils;

public class DialogHelper {

    private final static String EXTRA_TITLE = "dialog_title";
    private final static String EXTRA_MESSAGE = "dialog_message";
    private final static String EXTRA_HELP_TAG = "dialog_help_tag";
    private final static String EXTRA_FINISH = "dialog_finish";

    /**
     * Info dialog without a Help button.
     */
    public static void showInfoDialog(FragmentManager fragmentManager, String title, String message) {
        showInfoDialog(fragmentManager, title, message, null);
    }

    public static void showInfoDialog(FragmentManager fragmentManager, String title, String message, String tag) {
        InfoDialogFragment dialogFragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_MESSAGE, message);
        args.putString(EXTRA_HELP_TAG, tag); //can be null - no help button will be displayed
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager);
    }

    /**
     * Error dialog without a Help button. The title is always the generic error title, so only the
     * message is passed in.
     */
    public static void showErrorDialog(FragmentManager fragmentManager, String message) {
        showErrorDialog(fragmentManager, message, null);
    }

    public static void showErrorDialog(FragmentManager fragmentManager, String message, String tag) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_MESSAGE, message);
        args.putString(EXTRA_HELP_TAG, tag); //can be null - no help button will be displayed
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager);
    }

    /**
     * When finishActivityOnCancel is true, the host activity finishes both when OK is pressed and
     * when the dialog is cancelled, for example by a back press.
     */
    public static void showSuccessDialog(FragmentManager fragmentManager, String message, boolean finishActivityOnCancel) {
        SuccessDialogFragment dialogFragment = new SuccessDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_MESSAGE, message);
        args.putBoolean(EXTRA_FINISH, finishActivityOnCancel);
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager);
    }







    public static class SuccessDialogFragment extends DialogFragment {

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            super.onCancel(dialog);
            final boolean finish = getArguments().getBoolean(EXTRA_FINISH);
            if (finish) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity;
            final String message;
            final AlertDialog.Builder builder;
            final boolean finish;

            activity = requireActivity();
            message = getArguments().getString(EXTRA_MESSAGE);
            // Copied into a final local so the OK listener, created now but run later, can use it.
            finish = getArguments().getBoolean(EXTRA_FINISH);
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.title_action_completed);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (finish) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                }
            });
            return builder.create();
        }

        /**
         * The class name is the tag, so a second call while a success dialog is still attached
         * does nothing instead of stacking another one.
         */
        public void show(FragmentManager fragmentManager) {
            final String TAG = getClass().getSimpleName();
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                show(fragmentManager, TAG);
            }
        }
    }

    public static class ErrorDialogFragment extends DialogFragment {

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity;
            final String message;
            final String helpTag;
            final AlertDialog.Builder builder;

            activity = requireActivity();
            message = getArguments().getString(EXTRA_MESSAGE);
            helpTag = getArguments().getString(EXTRA_HELP_TAG);
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.title_error);
            builder.setMessage(message);
            if (helpTag != null) {
                builder.setNeutralButton(R.string.action_help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        HelpUtils.showHelpEntry(activity, helpTag);
                    }
                });
            }
            // A null listener still closes the dialog when the button is pressed.
            builder.setPositiveButton(R.string.action_ok, null);

            return builder.create();
        }

        public void show(FragmentManager fragmentManager) {
            // There is no check for an existing tag here, so each call adds another error dialog
            // even if one is already showing.
            show(fragmentManager, getClass().getSimpleName());
        }


    }

    public static class InfoDialogFragment extends DialogFragment {

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity;
            String title;
            final String message;
            final String helpTag;
            final AlertDialog.Builder builder;

            activity = requireActivity();
            title = getArguments().getString(EXTRA_TITLE);
            message = getArguments().getString(EXTRA_MESSAGE);
            helpTag = getArguments().getString(EXTRA_HELP_TAG);
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            if (helpTag != null) {
                builder.setNeutralButton(R.string.action_help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        HelpUtils.showHelpEntry(activity, helpTag);
                    }
                });
            }
            builder.setPositiveButton(R.string.action_ok, null);

            return builder.create();
        }

        /**
         * Same tag check as the success dialog: repeated calls do not stack info dialogs.
         */
        public void show(FragmentManager fragmentManager) {
            final String TAG = getClass().getSimpleName();
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                show(fragmentManager, TAG);
            }
        }
    }

}
