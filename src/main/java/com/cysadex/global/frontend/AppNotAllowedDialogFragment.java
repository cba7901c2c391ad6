package com.cysadex.global.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.log.Logger;

/**
 * Tells the user why the app cannot be used. With hideTabs the user may not use the app at all:
 * the dialog cannot be cancelled, OK closes the screen and Log out logs out through the helper.
 * Without it (a PPS fatal error) OK just dismisses the dialog.
 */
public class AppNotAllowedDialogFragment extends DialogFragment
{
    private static final Logger log = new Logger(AppNotAllowedDialogFragment.class);

    private MainTabHelper callback;

    public static AppNotAllowedDialogFragment newInstance(String reason,
                                                          boolean hideTabs,
                                                          int titleResId,
                                                          MainTabHelper callback)
    {
        AppNotAllowedDialogFragment fragment = new AppNotAllowedDialogFragment();
        Bundle args = new Bundle();
        args.putString("reason", reason);
        args.putBoolean("hideTabs", hideTabs);
        args.putInt("titleResId", titleResId);
        fragment.setArguments(args);
        fragment.setCancelable(!hideTabs);
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = requireArguments();
        boolean hideTabs = args.getBoolean("hideTabs");

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
            .setTitle(args.getInt("titleResId"))
            .setMessage(args.getString("reason"))
            .setPositiveButton(R.string.global_OK, (dialog, which) -> {
                log.user("Clicked OK on app not allowed dialog");
                if (hideTabs)
                {
                    requireActivity().finish();
                }
            });

        // The helper is not kept across re-creation, so Log out is only offered while it is known.
        if (hideTabs && (callback != null))
        {
            builder.setNegativeButton(R.string.main_logout, (dialog, which) -> {
                log.user("Clicked Log out on app not allowed dialog");
                callback.logout();
            });
        }

        return builder.create();
    }
}
