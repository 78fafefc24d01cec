/*
 * Shows the people around the current patient as a list read from the local database. onCreateView
 * inflates and keeps the root view. Once the host activity exists, onActivityCreated takes the
 * patient from the host DossierActivity and loads its Entourage rows through EntourageDto. It then
 * either fills the list with an EntourageAdapter or shows the empty-state text. The adapter copies
 * each Entourage into an EntourageItem up front, binds those copies to recycled rows and
 * highlights the main carer.
 */
package com.teltator.mobisoins.fragments;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Entourage;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.datasources.EntourageDto;
import com.teltator.mobisoins.libs.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

public final class EntourageFragment extends BaseFragment
{
	EntourageDto dao;

	View view;
	Patient patient;
	ListView listView;
	List<Entourage> entourages;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
	{
		// The root view is kept in a field because onActivityCreated looks up the list and the
		// empty-state text in it, so that method must run after this one.
		view = inflater.inflate(R.layout.fragment_infos_entourage, group, false);

		return view;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The cast requires the host to be a DossierActivity; any other host throws
		// ClassCastException here.
		patient = ((DossierActivity) activity).patient;

		listView = (ListView) view.findViewById(R.id.list_entourages);

        // The DTO is opened before the query and closed in finally, so the connection is released
        // whether the query succeeds or throws.
        dao = new EntourageDto(activity.getApplicationContext());
		dao.open();
		
		try
        {
			entourages = dao.getEntouragesByPatientId(patient.getId());
		}
        catch (SQLException e)
        {
			e.getMessage();
			// On SQLException the error goes to ACRA and entourages keeps its previous value, null
			// on a first run, which leads to the empty-state branch below.
			ACRA.getErrorReporter().handleException(e);
		}
        finally
        {
			dao.close();
		}
		
		// Null and empty results are treated alike: the list is hidden and the empty-state text is
		// shown instead.
		if ((entourages != null) && (entourages.size() > 0))
        {
			listView.setAdapter(new EntourageAdapter(activity, entourages));
		}
		else
        {
			((TextView) view.findViewById(R.id.no_infos_entourages)).setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}


	public final class EntourageAdapter extends BaseAdapter
	{
		private List<EntourageItem> items = new ArrayList<>();
		private Context context;


		public EntourageAdapter(Context context, List<Entourage> entourages)
		{
			this.context = context;


			for (Entourage entourage : entourages)
            {
				// Each Entourage becomes an EntourageItem holding copies of the fields getView
				// needs, so binding reads no entity getters.
				items.add(new EntourageItem(entourage));
			}
		}

	    /*
	     * (non-Javadoc)
	     * @see android.widget.Adapter#getCount()
	     */
		@Override
		public int getCount()
		{
			return items.size();
		}

	    /*
	     * (non-Javadoc)
	     * @see android.widget.Adapter#getItem(int)
	     */
		@Override
		public Object getItem(int position)
		{
			return itemAt(position);
		}

	    /*
	     * (non-Javadoc)
	     * @see android.widget.Adapter#getItemId(int)
	     */
		@Override
		public long getItemId(int position)
		{
			return 0;
		}


		private EntourageItem itemAt(int position)
		{
			return items.get(position);
		}


	    /*
	     * (non-Javadoc)
	     * @see android.widget.Adapter#getView(int, android.view.View,
	     * android.view.ViewGroup)
	     */
		@Override
		public View getView(int position, View aView, ViewGroup group)
		{
			View view = aView;


			if (view == null)
            {
				view = LayoutInflater.from(context).inflate(R.layout.list_item_entourage, group, false);
			}


			EntourageItem item = itemAt(position);


			TextView nom = (TextView) view.findViewById(R.id.entourage_nom);
			TextView lien = (TextView) view.findViewById(R.id.entourage_lien);
			TextView comment = (TextView) view.findViewById(R.id.entourage_comment);
			TextView tel = (TextView) view.findViewById(R.id.entourage_tel);
			TextView telPortable = (TextView) view.findViewById(R.id.entourage_tel_portable);


			// Recycled rows keep their previous styling, so both branches set colour and typeface.
			// The else branch restores the defaults of a fresh TextView; otherwise a row reused
			// after a main carer would stay blue and bold.
			if (item.isMainCarer)
            {
                nom.setTextColor(ContextCompat.getColor(getContext(), R.color.teltator_blue));
                nom.setTypeface(nom.getTypeface(), Typeface.BOLD);
			}
			else
            {
                nom.setTextColor(new TextView(getActivity()).getTextColors());
				nom.setTypeface(new TextView(getActivity()).getTypeface());
			}


			nom.setText(item.name);
			lien.setText(item.relation);


			// Comment, phone and mobile rows are each shown only when non-empty. Setting GONE in
			// the else branch stops a recycled row from showing an earlier contact's value.
			if (!TextUtils.isEmpty(item.comment))
            {
				comment.setVisibility(View.VISIBLE);
				comment.setText(item.comment);
			}
			else
            {
				comment.setVisibility(View.GONE);
			}


			if (!TextUtils.isEmpty(item.phone))
            {
				tel.setVisibility(View.VISIBLE);
				tel.setText(item.phone);
			}
			else
            {
				tel.setVisibility(View.GONE);
			}


			if (!TextUtils.isEmpty(item.mobilePhone))
            {
				telPortable.setVisibility(View.VISIBLE);
				telPortable.setText(item.mobilePhone);
			}
			else
            {
				telPortable.setVisibility(View.GONE);
			}


			return view;
		}


		public final class EntourageItem
        {
			String relation;
			String name;
			String phone;
			String mobilePhone;
			String comment;
			boolean isMainCarer;


            public EntourageItem(Entourage entourage)
            {
                name = entourage.getNomPrenom();
                phone = entourage.getTel();
                mobilePhone = entourage.getTelPortable();
                relation = entourage.getLien();
                comment = entourage.getCommentaire();
                isMainCarer = entourage.isAidantPrincipal();
            }
		}
	}
	
}
