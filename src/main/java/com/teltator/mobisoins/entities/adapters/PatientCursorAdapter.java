/*
 * Binds a patient cursor to one-line rows, using the platform's multiple-choice row when built
 * with pMultiple. Flags 0 means the adapter neither auto-requeries nor registers a content
 * observer. Each row shows the "nom" column followed by "prenom", and the cursor must also have
 * the "_id" column that CursorAdapter needs.
 */
package com.teltator.mobisoins.entities.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltator.mobisoins.utils.StringUtils;

public class PatientCursorAdapter extends CursorAdapter
{
    private boolean multiple;

    public PatientCursorAdapter(Context context, Cursor c)
    {
        this(context, c, false);
    }

    public PatientCursorAdapter(Context context, Cursor c, boolean pMultiple)
    {
        super(context, c, 0);
        this.multiple = pMultiple;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        final LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(this.multiple ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        TextView text = (TextView) view.findViewById(android.R.id.text1);

        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column.
        String lName = cursor.getString(cursor.getColumnIndexOrThrow("nom"));
        String lSurname = cursor.getString(cursor.getColumnIndexOrThrow("prenom"));

        // An empty first name gives the last name followed by a trailing space, e.g. "X ".
        String lText = String.format("%s %s", lName, StringUtils.isEmpty(lSurname) ? "" : lSurname);
        text.setText(lText);
    }
}
