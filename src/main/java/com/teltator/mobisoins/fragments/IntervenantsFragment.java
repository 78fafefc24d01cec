/*
 * Shows the care team recorded on the current patient as an expandable list grouped by intervenant
 * type, gated by the INTERVENANTS permission. initViews names the layout and getPermission names
 * the permission. onCreateView keeps the root view from PermissionFragment, and initData then
 * reads the patient's intervenants from the host DossierActivity. IntervenantGroup.groupByType
 * splits them into one group per type, and IntervenantsAdapter shows each group's label as a
 * header with its members as child rows.
 */
package com.teltator.mobisoins.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.IntervenantPatient;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.enumerations.TypeIntervenant;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.PermissionFragment;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class IntervenantsFragment extends PermissionFragment
{
	Patient patient;
	ExpandableListView list;

	View view;
	
		
	
	@Override
	public void initViews()
    {
		setContentLayoutId(R.layout.fragment_infos_intervenants);
	}
	
	
	@Override
	public Permission getPermission()
    {
		return buildPermission(UserPermissions.INTERVENANTS);
	}

	
	@Override
	public void initData(Bundle savedInstanceState)
	{
		patient = ((DossierActivity) activity).patient;

		// view is the root stored by onCreateView, so initData must run after it; the host must
		// also be a DossierActivity for the cast above.
		list = (ExpandableListView) view.findViewById(R.id.list_intervenants);
		
		// A null or empty intervenant list hides the list and shows the empty-state text instead
		// of building groups.
		if ((patient.getIntervenants() != null) && (patient.getIntervenants().size() > 0))
        {
			List<IntervenantGroup> data = IntervenantGroup.groupByType(patient.getIntervenants());
			list.setAdapter(new IntervenantsAdapter(activity, data));
		}
		else
        {
			((TextView) view.findViewById(R.id.no_infos_intervenants)).setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
	{
		view = super.onCreateView(inflater, group, savedInstanceState);
		return view;
	}

	
	public final class IntervenantsAdapter extends BaseExpandableListAdapter
	{
		private List<IntervenantGroup> groups = new ArrayList<>();
		private LayoutInflater inflater;


		public IntervenantsAdapter(Context context, List<IntervenantGroup> data)
		{
			inflater = LayoutInflater.from(context);
			// The adapter keeps the caller's list itself rather than a copy, so later changes to
			// it show up in the counts.
			groups = data;
		}


	    /*
	     * (non-Javadoc)
	     * @see android.widget.ExpandableListAdapter#getGroupCount()
	     */
		@Override
		public int getGroupCount()
		{
			return groups.size();
		}

	    /*
	     * (non-Javadoc)
	     * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
	     */
		@Override
		public int getChildrenCount(int groupPosition)
		{
			// members is non-null here because groupByType runs only on a non-empty list, and
			// build then sets members for every group, possibly to an empty list.
			return getGroupAt(groupPosition).members.size();
		}

	    /*
	     * (non-Javadoc)
	     * @see android.widget.ExpandableListAdapter#getGroup(int)
	     */
		@Override
		public Object getGroup(int groupPosition)
		{
			return getGroupAt(groupPosition);
		}

	    /*
	     * (non-Javadoc)
	     * @see android.widget.ExpandableListAdapter#getChild(int, int)
	     */
		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return getChildAt(groupPosition, childPosition);
		}

	    /*
	     * (non-Javadoc)
	     * @see android.widget.ExpandableListAdapter#getGroupId(int)
	     */
		@Override
		public long getGroupId(int groupPosition)
		{
			// Ids are plain positions, which fits hasStableIds returning false.
			return groupPosition;
		}

	    /*
	     * (non-Javadoc)
	     * @see android.widget.ExpandableListAdapter#getChildId(int, int)
	     */
		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

	    /*
	     * (non-Javadoc)
	     * @see android.widget.ExpandableListAdapter#hasStableIds()
	     */
		@Override
		public boolean hasStableIds()
		{
			return false;
		}

	    /*
	     * (non-Javadoc)
	     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean,
	     * android.view.View, android.view.ViewGroup)
	     */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View aView, ViewGroup group)
		{
			View view;
			
			if (aView == null)
            {
				view = inflater.inflate(R.layout.list_item_group_infopatient, group, false);
			}
			else
            {
				view = aView;
			}


			IntervenantGroup groupType = getGroupAt(groupPosition);
			((TextView) view.findViewById(R.id.infopatient_groupe)).setText(groupType.libelle);


			return view;
		}

	    /*
	     * (non-Javadoc)
	     * @see android.widget.ExpandableListAdapter#getChildView(int, int,
	     * boolean, android.view.View, android.view.ViewGroup)
	     */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View aView, ViewGroup group)
		{
			View view;


			if (aView == null)
            {
				view = inflater.inflate(R.layout.list_item_intervenant, group, false);
			}
			else
            {
				view = aView;
			}


			IntervenantPatient intervenantPatient = getChildAt(groupPosition, childPosition);


			TextView libelle = (TextView) view.findViewById(R.id.intervenant_libelle);
			TextView fonction = (TextView) view.findViewById(R.id.intervenant_fonction);
			TextView phone = (TextView) view.findViewById(R.id.intervenant_tel);
			TextView remark = (TextView) view.findViewById(R.id.intervenant_remarques);


			// The function is capitalized and the professional phone is reduced to its digits
			// before display.
			libelle.setText(intervenantPatient.getNomPrenom());
			fonction.setText(StringUtils.capitalize(intervenantPatient.getFonction()));
			phone.setText(StringUtils.digitsOnly(intervenantPatient.getTelPro()));

			// The remark row is shown only when non-empty; setting GONE otherwise clears a
			// recycled row's earlier remark.
			if (!TextUtils.isEmpty(intervenantPatient.getRemarques()))
			{
				remark.setVisibility(View.VISIBLE);
				remark.setText(intervenantPatient.getRemarques());
			}
			else
            {
				remark.setVisibility(View.GONE);
			}


			return view;
		}

	    /*
	     * (non-Javadoc)
	     * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
	     */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return false;
		}


		private IntervenantGroup getGroupAt(int groupPosition)
		{
			return groups.get(groupPosition);
		}


		private IntervenantPatient getChildAt(int groupPosition, int childPosition)
		{
			return getGroupAt(groupPosition).members.get(childPosition);
		}
	}


	/**
	 * Groups compare by label for sorting, while equals and hashCode both use type id and label,
	 * so equal groups always share a hash code.
	 */
	public static final class IntervenantGroup implements Comparable
	{
		private int typeId;
		String libelle;
		List<IntervenantPatient> members;


	    /*
	     * (non-Javadoc)
	     * @see java.lang.Object#hashCode()
	     */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 0;

			result = prime * result + typeId;
			result = prime * result + libelle.hashCode();

			return result;
		}

		/*
	     * (non-Javadoc)
	     * @see java.lang.Comparable#compareTo(java.lang.Object)
         */

        @Override
        public int compareTo(Object another)
        {
            // The raw Comparable accepts any object, and anything other than an IntervenantGroup
            // makes this cast throw ClassCastException. Two groups of different types with the
            // same label compare as 0.
            IntervenantGroup group = (IntervenantGroup) another;

            return libelle.compareTo(group.libelle);
        }

	    /*
	     * (non-Javadoc)
	     * @see java.lang.Object#equals(java.lang.Object)
	     */
		@Override
		public boolean equals(Object obj)
		{
			boolean result = true;

	    	   		
			if (this == obj)
            {
				result = true;
			}
			else if ((obj == null) || (getClass() != obj.getClass()))
            {
				result = false;
			}
			else
            {
				IntervenantGroup other = (IntervenantGroup) obj;

				result = typeId == other.typeId && libelle.equals(other.libelle);
			}


			return result;
		}


		/**
		 * 
		 * @param data intervenants
		 * @param type type d'intervenant
		 * @return group type
		 */
		private static IntervenantGroup build(TypeIntervenant type, List<IntervenantPatient> data)
		{
			IntervenantGroup group = new IntervenantGroup();
			group.typeId = type.getId();
			group.libelle = TypeIntervenant.getLibelle(type.getId());


			// Duplicates are skipped by grouping.contains, which relies on IntervenantPatient's
			// equals. The check is linear, so grouping n matching members costs about n squared
			// comparisons.
			List<IntervenantPatient> grouping = new ArrayList<>();

			if ((data != null) && (data.size() > 0))
			{
				for (IntervenantPatient intervenantPatient : data)
				{
					if ((type.getId() == intervenantPatient.getType()) && !grouping.contains(intervenantPatient))
					{
						grouping.add(intervenantPatient);
					}
	    		}
	
	    		// members is only assigned when data is non-empty; a null or empty data list
	    		// leaves it null.
	    		group.members = grouping;
	    	}


			return group;
		}
		
		
		/**
	     * @param data List of items
	     * @return list of group types
	     */
		public static List<IntervenantGroup> groupByType(List<IntervenantPatient> data)
		{
			List<IntervenantGroup> groups = new ArrayList<>();

			// One group is always built per type (Service, Connexe and Liberal), even when no
			// intervenant matches, so a type with no members still appears as a header with no
			// children. Example: two Service and one Liberal intervenant give three groups with 2,
			// 0 and 1 members.
			groups.add(build(TypeIntervenant.Service, data));
			groups.add(build(TypeIntervenant.Connexe, data));
			groups.add(build(TypeIntervenant.Liberal, data));

			if (groups.size() > 0)
			{
				// Sorting by label means headers appear in alphabetical label order, not in the
				// order the groups were added.
				Collections.sort(groups);
			}

			return groups;
		}
	}
	
}
