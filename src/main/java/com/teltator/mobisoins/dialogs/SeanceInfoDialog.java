/*
 * Shows the sessions of one planning day in a dialog as an expandable list, with one group per
 * Evenement and one child per Detail of that event. newInstance packs the events, the day label
 * and the user-planning flag into the arguments, and onCreate unpacks them. onCreateDialog builds
 * the titled dialog and keeps the inflated layout in dialogView. onActivityCreated, which runs
 * afterwards, finds the list inside that view and attaches EventAdapter and the click, long-press,
 * expand and collapse listeners; expandedGroup is the state shared by the last two. Child labels
 * are resolved through SoinDto, which is opened and closed once for each lookup.
 */
package com.teltator.mobisoins.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Detail;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.datasources.SoinDto;
import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.libs.TeltatorBaseActivity;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;

import org.acra.ACRA;

/**
 * Fenêtre dialog affichant les séances d'une journée du planning.
 * 
 */
public final class SeanceInfoDialog extends DialogFragment {

	/**
	 * Events shown as groups; each Evenement's getDetails() list supplies that group's children.
	 */
	private ArrayList<Evenement> events;
	private String date;
	private ExpandableListView eventList;
	private View dialogView;
	/**
	 * When true, group headers show the event's own libellé instead of the user label or the
	 * personnel-type label (see getGroupView).
	 */
	private boolean userPlanning;
	/**
	 * Set in onActivityCreated from the hosting activity's application; nothing here reads it
	 * afterwards.
	 */
	public TeltatorApplication app;
	
	/**
	 * Convenience factory for the non-user planning: delegates with isUserPlanning set to false.
	 */
	public static SeanceInfoDialog newInstance(final ArrayList<Evenement> evts, final String date) {
		return newInstance(evts, date, false);
	}
	
	/**
	 * The three values go into one Bundle under the keys "events", "date" and "isUserPlanning".
	 * onCreate(Bundle) reads them back with the same keys, so renaming a key on one side only loses that
	 * value.
	 */
	public static SeanceInfoDialog newInstance(final ArrayList<Evenement> evts, final String date, final boolean isUserPlanning) {
        final SeanceInfoDialog f = new SeanceInfoDialog();

        // Liste des évenements.
        final Bundle evenementsBundle = new Bundle();
        evenementsBundle.putParcelableArrayList("events", evts);
        
        // Supply date as input.
        final Bundle dateBundle = new Bundle();
        dateBundle.putString("date", date);
        
        final Bundle isUserPlanningBundle = new Bundle();
        isUserPlanningBundle.putBoolean("isUserPlanning", isUserPlanning);
        
        // Merge bundles
        dateBundle.putAll(evenementsBundle);
        // putAll copies the entries of the events and flag bundles into dateBundle, which becomes
        // the single arguments bundle; the three keys differ, so no entry overwrites another.
        dateBundle.putAll(isUserPlanningBundle);
        
        // Set bundles in fragment
        f.setArguments(dateBundle);
        
        return f;
    }
	
	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
				final Bundle args = this.getArguments();
		        
				if (args != null) {
					// May be null if the key is absent; onActivityCreated treats null and empty
					// the same way.
					this.events = args.getParcelableArrayList("events");
					this.date = args.getString("date");
					// A missing flag falls back to false, as in the two-argument factory. Without
					// arguments, events stays null and onActivityCreated() only shows the "NO EVENTS" toast.
					this.userPlanning = args.getBoolean("isUserPlanning", false);
				}
	    }
	
	  @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	  
	        // String concatenation turns a null date into the text "null", so the title then reads
	        // "Journée du null".
	        final String title = "Journée du " + date;
	        builder.setTitle(title);
	        
			final LayoutInflater inflater = getActivity().getLayoutInflater();
			final int R_layout_dialog = R.layout.dialog_info_seance;
			// The inflated view is kept because onActivityCreated() looks up the list inside it; if this
			// assignment has not happened, findViewById there throws a NullPointerException.
			this.dialogView = inflater.inflate(R_layout_dialog, null);
	        // Builds dialog
	        builder.setView(dialogView);
	        
	    	// The OK button has no listener; the AlertDialog button click dismisses the dialog on
	    	// its own.
	    	builder.setPositiveButton(android.R.string.ok, null);
	        
	        return builder.create();
	    }
	  
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	 
	        // Gets the list from the dialog view
	        
	        int RID_eventlist = R.id.info_seance_listv;
			// dialogView was set in onCreateDialog, which the fragment runs before
			// onActivityCreated, so the list can be found here.
			this.eventList = (ExpandableListView) dialogView.findViewById(RID_eventlist);
			
			// Throws ClassCastException if getActivity() returns anything other than a TeltatorBaseActivity.
			final TeltatorBaseActivity activity = (TeltatorBaseActivity) getActivity();
			this.app = (TeltatorApplication) activity.getApplication();

			// Initializing the ListView by setting custom adapter
			if (this.events != null && this.events.size() > 0) {

				
				// The adapter and all listeners are attached only when there is at least one
				// event; otherwise the list stays empty and only a toast appears.
				this.eventList.setAdapter(new EventAdapter(getActivity(), this.events));
				
				
				// Long press on an event shows its notes in a second dialog, or a toast when it
				// has none.
				final AdapterView.OnItemLongClickListener listener = new AdapterView.OnItemLongClickListener() {
	                @Override
	                public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

	                	
	                	// The position is a flat list position, so the item may be a group or a
	                	// child; only Evenement items (groups) react, anything else is ignored.
	                	final Object obj = parent.getAdapter().getItem(position);
	                	
	                	if (obj instanceof Evenement) {
	                		final Evenement evt = (Evenement) obj;
	                		if (!StringUtils.isEmpty(evt.getNotes())) {
	                	        final AlertDialog.Builder shorcutDialogBuilder = new AlertDialog.Builder(getActivity());
	                			final int resId = R.string.dialog_infoseance_info_comment_title;
								shorcutDialogBuilder.setTitle(resId)
	    	                	                .setMessage(evt.getNotes())
	    	                	                .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
	    	                	                            @Override
	    	                	                            public void onClick(final DialogInterface dialog, final int which) {
	    	                	                                dialog.dismiss();
	    	                	                            }
	    	                	                        }
	    	                	                )
	    	                	                .show();
	                		} else {
	                			Toast.makeText(getActivity(), R.string.dialog_infoseance_info_comment_none, Toast.LENGTH_SHORT).show();
	                		}
	                	}
	                    // Returning true consumes the long press in every case, so no further
	                    // long-click handling runs.
	                    return true;
	                }
				};
				this.eventList.setOnItemLongClickListener(listener);
				
				
				// Blocks expansion of events whose personnel type is not one of the three handled
				// codes.
				this.eventList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					
					@Override
					public boolean onGroupClick(ExpandableListView parent, final View v, int groupPosition, final long id) {
						
	                	final Object obj = parent.getExpandableListAdapter().getGroup(groupPosition);
						
	                	if (obj instanceof Evenement) {
	                		final Evenement evt = (Evenement) obj;
	                		// Types de personnel : 1 = IDE, 2 = AS, 129 = entourage/patient
	                		if (evt.getTypePersonnelSeance() != 1 
	                			&& evt.getTypePersonnelSeance() != 2
	                			&& evt.getTypePersonnelSeance() != 129) {
	                			Toast.makeText(getActivity(), R.string.error_db_soins, Toast.LENGTH_SHORT).show();
	                			// Returning true consumes the click, so the group does not expand;
	                			// returning false below lets the list expand or collapse it as
	                			// usual.
	                			return true;
	                		}
	                	}
						
						return false;
					}
				});
				
				
				// Listener on collapsing groups
				this.eventList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
					@Override
					public void onGroupCollapse(final int groupPosition) {
						// -1 means no group is recorded as expanded.
						expandedGroup = -1;
					}
				});
				
				
	            // Listener on expanding groups
				this.eventList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					@Override
					public void onGroupExpand(final int groupPosition) {
						// Collapses the group recorded in expandedGroup before recording the new
						// one.
						if (expandedGroup != -1 || groupPosition != expandedGroup) {
							eventList.collapseGroup(expandedGroup);
						}
						expandedGroup = groupPosition;
						
						Evenement evt = (Evenement) eventList.getAdapter().getItem(groupPosition);
						if (evt != null ) {
                			// Unlike the group click listener, this only warns: the group stays
                			// expanded.
                			if (evt.getTypePersonnelSeance() != 1
                					&& evt.getTypePersonnelSeance() != 2
                					&& evt.getTypePersonnelSeance() != 129) {
                				Toast.makeText(getActivity(), R.string.error_db_soins, Toast.LENGTH_SHORT).show();
                			}
						}

					}
				});
				
				
			} else {
				// Reached when events is null or empty.
				Toast.makeText(getActivity(), "NO EVENTS", Toast.LENGTH_SHORT).show();
			}
	    }
	    
	    
	    /**
	     * Adapter over the shared events list: groups are events, children are each event's
	     * details, with display labels built on the fly.
	     */
	    private class EventAdapter extends BaseExpandableListAdapter {
	    	
	    	private ArrayList<Evenement> events;
	    	private LayoutInflater inflater;
	    	private Context context;
	    	
	    	public EventAdapter(final Context ctx, final ArrayList<Evenement> evts) {
	    		events = evts;
	    		context = ctx;
	    		inflater = LayoutInflater.from(ctx);
	    	}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return getChildItem(groupPosition, childPosition);
			}

			@Override
			public Object getGroup(int groupPosition) {
				return getGroupItem(groupPosition);
			}

			@Override
			public int getGroupCount() {
				return events.size();
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				try {
					// An event whose details list is null counts as having 0 children instead of
					// failing.
					return events.get(groupPosition).getDetails().size();
			    } catch (NullPointerException e) {
			        return 0;
			    }
			    
				
			}

			private Evenement getGroupItem(int groupPosition) {
				return events.get(groupPosition);
			}
			
			/**
			 * Returns null when the event has no details list; an index outside an existing list
			 * is not caught.
			 */
			private Detail getChildItem(int groupPosition, int childPosition) {
				
				try {
					return events.get(groupPosition).getDetails().get(childPosition);
			    } catch (NullPointerException e) {
			        return null;
			    }
					
			}
			
			@Override
			public long getGroupId(int groupPosition) {
				Evenement g = getGroupItem(groupPosition);
				// Group ids are the event ids; with hasStableIds false the list does not rely on
				// them across data changes.
				return g.getId();
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				Detail d = getChildItem(groupPosition, childPosition);
				if (d != null) {
					return d.getId();
				}
				// 0 stands for a missing detail.
				return 0;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				// Reuses the recycled row when one is given and inflates a new one only otherwise.
				if (convertView == null) {
				    convertView = inflater.inflate(R.layout.list_item_infoseance_group, parent, false);
				}
				
				final Evenement group = getGroupItem(groupPosition);
				TextView txtView = (TextView)convertView.findViewById(R.id.infoseance_groupe);
				TextView etatView = (TextView)convertView.findViewById(R.id.infoseance_etat);
				
				String h = DateUtils.getTimeOfDay(group.getDate());
				String type = "";
				// The label is chosen in order: the event libellé on a user planning, then a
				// non-empty user label, then a label from the personnel type.
				if (userPlanning) {
					type = group.getLibelle(); 
				} else if (!StringUtils.isEmpty(group.getUserLibelle())) {
					type = group.getUserLibelle();
				} else {
					// Example: type 2 with no user label on a non-user planning gives "VISITE AS";
					// any code other than 1, 2 or 129 gives "VISITE (AUTRE)".
					switch (group.getTypePersonnelSeance()) {
						case 1:
							type = "VISITE" + " IDE";
							break;
							
						case 2:
							type = "VISITE" + " AS";
							break;
							
						case 129:
							type = "ENTOURAGE/PATIENT";
							break;
							
						default:
							type = "VISITE" + " (AUTRE)";
							break;
					}
					
				}
				
				// The event counts as done when its state is in Etat.getEtatsRealises(); otherwise
				// it keeps the default "Non réalisée".
				String etat = "Non réalisée";
				final ArrayList<Integer> etatsRealises = Etat.getEtatsRealises();
				if (etatsRealises.contains(group.getEtat())) {
					etat = "Réalisée";
				}
				
				// Example: if getTimeOfDay returns "09:30" and the type is 1, the row reads "09:30
				// - VISITE IDE".
				txtView.setText(h + " - " + type);
				etatView.setText(etat);
				return convertView;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				if (convertView == null) {
				    convertView = inflater.inflate(R.layout.list_item_infoseance, parent, false);
				}
				
				final Detail item = getChildItem(groupPosition, childPosition);
				TextView txtView = (TextView)convertView.findViewById(R.id.infoseance_libelle);
				TextView etatView = (TextView)convertView.findViewById(R.id.infoseance_etat);
				TextView commentView = (TextView)convertView.findViewById(R.id.infoseance_comment);
				String value = "";
				// Detail types other than 3, 4, 5 and 6 match no case and keep an empty label.
				final int typeDetail = item.getTypesoin();
						
				switch (typeDetail) {
					case 3:
					case 4:
						value = getSoinLibelle(item.getSoinId());
						break;
						
					case 5:
						String soin = getSoinLibelle(item.getSoinId());
						String traitement = getResources().getString(R.string.traitement_inconnu);
						if (!StringUtils.isEmpty(item.getTraitement())) {
							traitement = item.getTraitement();
						}
						String info = item.getAdministration();
						if (!StringUtils.isEmpty(info)) {
							// Example: soin "Pansement", treatment "Paracétamol" and
							// administration "oral" give "Pansement + Paracétamol (oral)"; without
							// administration it is "Pansement + Paracétamol".
							value = String.format("%s + %s (%s)", soin, traitement, info);
						} else {
							value = String.format("%s + %s", soin, traitement);
						}
						break;
						
					case 6:
						value = getResources().getString(R.string.traitement_inconnu);
						if (!StringUtils.isEmpty(item.getTraitement())) {
							value = item.getTraitement();
						}
						break;
				}
				txtView.setText(value);
				
				// Same test as for the group, with the masculine form used for a detail.
				String etat = "Non réalisé";
				ArrayList<Integer> etats = Etat.getEtatsRealises();
				if (etats.contains(item.getEtat())) {
					etat = "Réalisé";
				}
				
				etatView.setText(etat);
				
				// The comment line is shown only when there is a comment and hidden with GONE
				// otherwise, so a recycled row does not keep an old comment.
				if (!StringUtils.isEmpty(item.getCommentaire())) {
					commentView.setText(item.getCommentaire());
					commentView.setVisibility(View.VISIBLE);
				} else {
					commentView.setVisibility(View.GONE);
				}
				
				return convertView;
			}
			
			/**
			 * Returns the care name for a soin id, or the "unknown care" string when the id is -1,
			 * the record is missing or the query throws; the dto opened here is closed in finally
			 * on every path.
			 */
			private String getSoinLibelle(int id) {
				String value = "";
				if (id != -1) {
					SoinDto dto = new SoinDto(context);
					dto.open();
					try {
						if (dto.get(id) == null)
							throw new Exception("Le soin n'existe pas en BDD");
						value = dto.get(id).getLibelle();
					} catch (SQLException e) {
						 value = getResources().getString(R.string.soin_inconnu);
						 ACRA.getErrorReporter().handleException(e);
					} catch (Exception e) {
						value = getResources().getString(R.string.soin_inconnu);
						String ex = e.getMessage();
					} finally {
						dto.close();
					}
				} else {
					value = getResources().getString(R.string.soin_inconnu);
				}
				return value;
			}
			
			/**
			 * Children are display only and cannot be selected.
			 */
			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return false;
			}


		}
	    
	    /**
	     * Position of the last expanded group, or -1 when none is recorded; shared by the expand
	     * and collapse listeners.
	     */
	    private int expandedGroup = -1;

}
