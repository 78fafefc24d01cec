/*
 * Lists follow-up entries (InfoSuivi) in a dialog and returns the id of the tapped one to the
 * target fragment. newInstance stores the list, the follow-up type and the had flag as arguments,
 * and onCreate reads them back. onCreateDialog picks the title from the type and flag and inflates
 * the layout into dialogView, which onActivityCreated then searches for the list to attach
 * SuiviAdapter. A tap sends the entry id through getTargetFragment().onActivityResult and
 * dismisses the dialog, so the caller must set a target fragment beforehand.
 */
package com.teltator.mobisoins.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.InfoSuivi;
import com.teltator.mobisoins.entities.enumerations.TypeSuivi;
import com.teltator.mobisoins.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public final class SuiviDialog extends DialogFragment {

	/**
	 * Replaced by the argument list in onCreate when arguments exist.
	 */
	ArrayList<InfoSuivi> suivis = new ArrayList<InfoSuivi>();
	ListView listView;
	SuiviAdapter adapter;
	View dialogView;
	TypeSuivi suiviType;
	/**
	 * Chooses the title variant for INFIRMIER, MEDECIN and the default case.
	 */
	boolean had;
	
	/**
	 * Creates a new instance displaying the given follow-ups.
	 *
	 * @return A new instance of fragment SuiviDialog.
	 */
	public static SuiviDialog newInstance(final ArrayList<InfoSuivi> suivis, final TypeSuivi type, final boolean had) {
        final SuiviDialog f = new SuiviDialog();

        // Supply the follow-ups as arguments.
        final Bundle args = new Bundle();
        // The keys "suivis", "type" and "had" must match the reads in onCreate(Bundle).
        args.putParcelableArrayList("suivis", suivis);
        // The enum is stored as a Serializable and cast back to TypeSuivi in onCreate.
        args.putSerializable("type", type);
        args.putBoolean("had", had);
        f.setArguments(args);

        return f;
    }
	
	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
			final Bundle args = this.getArguments();
	        
			if (args != null) {
				this.suivis = args.getParcelableArrayList("suivis");
				// If no arguments were set, suiviType stays null, and the switch in onCreateDialog() then
				// throws a NullPointerException.
				this.suiviType = (TypeSuivi) args.getSerializable("type");
				// Defaults to false when the key is absent.
				this.had = args.getBoolean("had");
			}
	    }
	
	  @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	  
	        int titleId;
	        // Example: MEDECIN with had true gives dialog_suivi_medecin_title_had; SOCIAL and PSY
	        // always take their had title whatever the flag.
	        switch (suiviType) {
	            case INFIRMIER:
	                titleId = had ? R.string.dialog_suivi_infirmier_title_had : R.string.dialog_suivi_infirmier_title;
	                break;
	            case MEDECIN:
	                titleId = had ? R.string.dialog_suivi_medecin_title_had : R.string.dialog_suivi_medecin_title;
	                break;
	            case SOCIAL:
	                titleId = R.string.dialog_suivi_social_title_had;
	                break;
	            case PSY:
	                titleId = R.string.dialog_suivi_psy_title_had;
	                break;
	            default:
	                titleId = had ? R.string.dialog_suivi_autres_title_had : R.string.dialog_suivi_autres_title;
	        }
	        builder.setTitle(titleId);
	        
			final LayoutInflater inflater = getActivity().getLayoutInflater();
			final int R_layout_dialog = R.layout.dialog_info_suivis;
			this.dialogView = inflater.inflate(R_layout_dialog, null);
	        // Builds dialog
	        builder.setView(dialogView);
	        
	    	// The OK button has no listener and simply closes the dialog.
	    	builder.setPositiveButton(android.R.string.ok, null);
	        
	        return builder.create();
	    }
	  
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	 
	        // Gets the list from the dialog view
	        
	        final SuiviDialog self = this;
	        
	        this.listView = (ListView) dialogView.findViewById(R.id.list_suivis);

			// Initializing the ListView by setting custom adapter
			if (this.suivis != null && this.suivis.size() > 0) {

				// The adapter and click listener are set only when there is at least one
				// follow-up; otherwise a toast appears and the list stays empty.
				adapter = new SuiviAdapter(getActivity(), this.suivis);
				listView.setAdapter(adapter);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The id is the InfoSuivi id from SuiviAdapter.getItemId.
						final long lid = adapter.getItemId(position);
						
						final Intent intent = new Intent();
		    			intent.putExtra("idSuivi", lid);
		    			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		    			// The result is delivered before the dialog is dismissed.
		    			self.dismiss();
					}
				});
							
				
			} else {
				Toast.makeText(getActivity(), "Aucun suivi à afficher", Toast.LENGTH_SHORT).show();
			}
	    }
	    
	    
	    /**
	     * Read-only adapter over the follow-up list, showing one two-line row per entry: date on
	     * the first line, user on the second.
	     */
	    public final class SuiviAdapter extends BaseAdapter {
	    	
	    	private List<InfoSuivi> suivis = new ArrayList<InfoSuivi>();
	    	private Context context;
	    	
			public SuiviAdapter(Context context, List<InfoSuivi> suivis) {
				super();
				this.context = context;
				this.suivis = suivis;
			}

			@Override
			public int getCount() {
				return suivis.size();
			}

			@Override
			public Object getItem(int position) {
				return getSuivi(position);
			}
			
			
			private InfoSuivi getSuivi(int position) {
				return suivis.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				InfoSuivi g = getSuivi(position);
				return g.getId();
			}


			@Override
			public View getView(int position, final View convertView, final ViewGroup parent) {
				
				View view = convertView;
				ViewHolder holder;
				
				if (view == null) {
					LayoutInflater inf = LayoutInflater.from(context);
					// Built-in two-line row layout; text1 and text2 are its two text views.
					view = inf.inflate(android.R.layout.simple_list_item_2, null);
					
					// Caching views
					holder = new ViewHolder();
					holder.dateView = (TextView) view.findViewById(android.R.id.text1);
					holder.userView = (TextView) view.findViewById(android.R.id.text2);
					
					view.setTag(holder);
				} else {
					// A recycled row already carries its ViewHolder, so no findViewById lookups
					// are needed.
					holder = (ViewHolder) view.getTag();
				}
				
				final InfoSuivi suivi = getSuivi(position);
				
				// In this pattern 'Le' and 'à' are quoted literal text around the day/month/year
				// and the hour:minute fields.
				final String format = "'Le' dd/MM/yyyy 'à' HH:mm";
				String date = DateUtils.reformatDateTime(suivi.getDate(), format);
				
				holder.dateView.setText(date);
				holder.userView.setText(suivi.getUser());

				return view;
			}

		}
	    
	    /**
	     * Keeps the two text views of a row so that recycled rows can be refilled directly.
	     */
	    public static final class ViewHolder {

			TextView dateView;
			TextView userView;
	    }
	    
}
