/*
 * Backs a spinner with vehicles plus a placeholder entry at position 0 whose id is -1 and whose
 * plate text is "Choix du véhicule". Real vehicles therefore sit one position after their index in
 * the given list, and getItemPosition returns positions that include the placeholder.
 */
package com.teltator.mobisoins.entities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.teltator.mobisoins.entities.Vehicule;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class VehiculeAdapter extends BaseAdapter implements SpinnerAdapter
{
	private Context mContext;
	private List<Vehicule> mItems;

	public VehiculeAdapter( final Context pContext, final List<Vehicule> pItems )
	{
		this.mContext = pContext;

		// Copied so that inserting the placeholder never changes the caller's list.
		this.mItems = new ArrayList<Vehicule>( pItems );
		this.mItems.add( 0, this.getDefaultItem() );
	}

	@Override
	public int getCount()
	{
		return this.mItems.size();
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	@Override
	public Vehicule getItem( int position )
	{
		return this.mItems.get( position );
	}

	@Override
	public View getView( int pPosition, View pConvertView, ViewGroup pParent ) 
	{
		if ( pConvertView == null )
			pConvertView = LayoutInflater.from( mContext ).inflate( android.R.layout.simple_list_item_1, null );

		TextView tvVehicule = (TextView) pConvertView.findViewById( android.R.id.text1 );
		Vehicule lVehicule = this.getItem( pPosition );
		
		String lText = null;
		// Real vehicles, with id 0 or more, have every character other than an ASCII letter or
		// digit replaced by "-", e.g. "AB 123" becomes "AB-123". The placeholder's text is shown
		// as it is.
		if ( lVehicule.getId() >= 0 )
		{
			String lValue = lVehicule.toString();
			if ( !StringUtils.isEmpty( lValue ) )
				lText = lValue.replaceAll( "[^a-zA-Z0-9]", "-" );
		}
		else
		{
			lText = lVehicule.toString();
		}
		
		tvVehicule.setText( lText );
		// The Vehicule is stored on the TextView so selection code can read it back from the view.
		tvVehicule.setTag( lVehicule );

		return pConvertView;
	}

	public int getItemPosition( final String pImmatriculation )
	{
		if ( this.mItems != null && this.mItems.size() > 0 )
		{
			for ( int i = 0; i < this.mItems.size(); i++ )
			{
				// The search includes the placeholder, so passing its text returns 0; -1 means no
				// match.
				if ( this.getItem( i ).getImmatriculation().equals( pImmatriculation ) )
					return i;
			}
		}

		return -1;
	}

	private Vehicule getDefaultItem()
	{
		Vehicule v = new Vehicule();
		v.setId( -1 );
		v.setImmatriculation( "Choix du véhicule" );

		return v;
	}
}
