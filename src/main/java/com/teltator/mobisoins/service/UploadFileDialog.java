/*
 * Asks the user for a file title and a theme, then hands both back to the fragment that opened the
 * dialog. newInstance stores the ThemeGed tree in the arguments, and onCreate prefixes sub-theme
 * labels with dashes by depth and flattens the tree depth-first into the spinner's list.
 * onCreateDialog builds the AlertDialog, and onActivityCreated wires the spinner and an OK handler
 * that validates and then calls the target fragment's onActivityResult with RESULT_OK and the
 * extras fileName and fileTheme. Cancel only closes the dialog.
 */
package com.teltator.mobisoins.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.ThemeGed;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class UploadFileDialog extends DialogFragment {
    /**
     * After onCreate this holds the flattened, label-prefixed list, which the spinner shows in
     * order.
     */
    private List<ThemeGed> themes;
    private AlertDialog dialog;
    private View dialogView;
    private EditText fileTitleInput;
    /**
     * Set by the spinner's selection listener; it stays null until a row is selected.
     */
    private ThemeGed selectedTheme = null;

    /**
     * The caller must also call setTargetFragment before showing, since OK reports to
     * getTargetFragment().
     */
    public static UploadFileDialog newInstance(ArrayList<ThemeGed> themes) {
        UploadFileDialog fragment = new UploadFileDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("Themes", themes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            themes = getArguments().getParcelableArrayList("Themes");
        }
        if (themes != null && themes.size() > 0) {
            List<ThemeGed> temp = new ArrayList<>();
            if (themes != null && themes.size() > 0) {
                // setLibelle changes the ThemeGed objects the arguments hold, so when onCreate
                // runs again for the same arguments the labels already carry their dashes; the
                // flag keeps them from getting a second prefix.
                if (!getArguments().getBoolean("ThemesIndented", false)) {
                    for (ThemeGed theme : themes) {
                        indentSubThemes(theme, "");
                    }
                    getArguments().putBoolean("ThemesIndented", true);
                }
                // Each root is followed by its whole subtree, so the spinner lists parents before
                // their children.
                for (int i = 0; i < themes.size(); i++) {
                    temp.addAll(flattenThemes(themes.get(i)));
                }
            }
            themes = temp;
        }
    }

    /**
     * Pre-order walk: the root, then each child's subtree in list order, so a chain A to B to C
     * comes out as A, B, C.
     */
    private List<ThemeGed> flattenThemes(ThemeGed root) {
        List<ThemeGed> output = new ArrayList<>();
        if (root != null) {
            output.add(root);
            if (root.getSubThemes() != null && root.getSubThemes().size() > 0) {
                for (ThemeGed child : root.getSubThemes()) {
                    output.addAll(flattenThemes(child));
                }
            }
        }
        return output;
    }

    /**
     * Root labels stay as they are; each level down adds two more dashes. Example: under root A,
     * child B becomes '-- B' and its child C becomes '---- C'.
     */
    private void indentSubThemes(ThemeGed theme, String currentSpacer) {
        if (theme == null) {
            return;
        }
        if (theme.getSubThemes() == null || theme.getSubThemes().size() <= 0) {
            return;
        }
        String _spacer = String.format("%s--", currentSpacer);
        for (ThemeGed subTheme : theme.getSubThemes()) {
            subTheme.setLibelle(String.format("%s %s", _spacer, subTheme.getLibelle()));
            indentSubThemes(subTheme, _spacer);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.dialog_upload_file_title));

        dialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_upload_file, null);
        builder.setView(dialogView);

        // Null listeners here, with the positive button's click handler replaced in onShow, let a
        // failed check return without the dialog closing.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        dialog = builder.create();
        return dialog;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The buttons can only be fetched once the dialog is shown, so the OK handler is attached
        // in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {

                Button buttonOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // The theme is checked before the title; no selection or a negative id
                        // gives null, a toast, and a dialog that stays open. Example: a selected
                        // theme with id 7 gives fileTheme 7.
                        final String fileTitle = fileTitleInput.getText().toString();
                        final String fileTheme = selectedTheme == null || selectedTheme.getId() < 0 ? null :
                                String.valueOf(selectedTheme.getId());
                        if (TextUtils.isEmpty(fileTheme)) {
                            Toast.makeText(getActivity(), R.string.error_no_themeged, Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                        if (StringUtils.isEmpty(fileTitle)) {
                            Toast.makeText(getActivity(), R.string.error_empty_filename, Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }

                        Intent intent = new Intent();
                        intent.putExtra("fileName", fileTitle);
                        intent.putExtra("fileTheme", fileTheme);

                        // The result goes straight to the target fragment's onActivityResult, and
                        // the dialog closes only after a valid entry.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        dialog.dismiss();
                    }
                });
            }
        });

        // Looked up here, before DialogFragment shows the dialog in onStart, so the OK handler can
        // read it.
        fileTitleInput = (EditText) dialogView.findViewById(R.id.file_title);

        Spinner themeInput = (Spinner) dialogView.findViewById(R.id.spinner_themes);
        themeInput.setAdapter(new ThemeAdapter(getActivity(), themes));
        themeInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the tag getView put on the row's TextView; in simple_list_item_1 that
                // TextView is the row itself. A Spinner reports its initial selection, so the
                // first theme counts as selected without user action.
                selectedTheme = (ThemeGed) view.getTag();
            }

            @Override
            public final void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Shows each theme's label; getDropDownView is inherited from BaseAdapter, which uses getView,
     * so drop-down rows carry the same tags.
     */
    public final class ThemeAdapter extends BaseAdapter implements SpinnerAdapter {
        private Context context;
        private List<ThemeGed> themes;

        public ThemeAdapter(Context context, List<ThemeGed> themes) {
            this.themes = new ArrayList<>();
            this.context = context;
            this.themes = themes;
        }

        @Override
        public final int getCount() {
            return themes.size();
        }

        @Override
        public final Object getItem(int i) {
            return getThemeAt(i);
        }

        private ThemeGed getThemeAt(int position) {
            return themes.get(position);
        }

        @Override
        public final long getItemId(int i) {
            return getThemeAt(i).getId();
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when one is given and inflates a new one otherwise; the text
            // and tag are reset either way.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            ThemeGed theme = getThemeAt(i);
            tv.setText(theme.getLibelle());
            // The tag is how the selection listener gets the ThemeGed back.
            tv.setTag(theme);

            return view;
        }
    }
}
