package com.teltator.mobisoins.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.d;
import android.support.v7.app.a_2;
import android.view.LayoutInflater;

import com.teltator.mobisoins.R;

import it.gmariotti.changelibs.library.view.ChangeLogListView;

/**
 * Represents a dialog to displays the latest changes of the application.
 */
public final class ChangelogDialog extends d
{
    @Override
    public Dialog b()
    {
        LayoutInflater inflater = (LayoutInflater) i().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout's root view must be a ChangeLogListView for this cast to succeed.
        ChangeLogListView changeLogListView = (ChangeLogListView) inflater.inflate(R.layout.dialog_changelog, null);

        return new a_2.a_3(i())
                .a(R.string.dialog_changelog_title)
                .a(changeLogListView)
                .a(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The only button just closes the dialog. Nothing is returned to the
                        // caller.
                        dialog.dismiss();
                    }
                })
                .b();
    }
}
