/*
 * Shows the app's change history in a simple dialog. The inflated layout's root is cast straight
 * to a ChangeLogListView and placed in an AlertDialog that has a title and an OK button, which
 * only closes it.
 */
package com.teltator.mobisoins.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;

import com.teltator.mobisoins.R;

import it.gmariotti.changelibs.library.view.ChangeLogListView;

/**
 * Represents a dialog to displays the latest changes of the application.
 */
public final class ChangelogDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout's root must be a ChangeLogListView, or the cast throws
        // ClassCastException. Passing null as the parent is possible because AlertDialog supplies
        // the parent container when the view is set.
        ChangeLogListView changeLogListView = (ChangeLogListView) inflater.inflate(R.layout.dialog_changelog, null);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_changelog_title)
                .setView(changeLogListView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
