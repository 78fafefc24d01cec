/*
 * Shows orders in a list, one row per Commande with a header made from its number and date, its
 * status, an urgent marker, one text line per labelled ordered item and an optional comment under
 * a divider. The constructor and refresh copy the caller's list into the adapter's own list, so
 * later changes to the caller's list appear only after refresh. getView reuses rows through a
 * holder kept as the view tag and rebuilds the item lines on every bind. For items with a
 * packaging id, it scales the quantity with a packaging record read through a ConditionnementDto
 * that is opened and closed per lookup.
 */
package com.teltator.mobisoins.entities.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Commande;
import com.teltator.mobisoins.entities.Conditionnement;
import com.teltator.mobisoins.entities.ItemCommande;
import com.teltator.mobisoins.entities.datasources.ConditionnementDto;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CommandeAdapter extends BaseAdapter
{
	private Context mContext;
	private TeltatorApplication mApplication;
	/**
	 * Initialised here so that clear and refresh always have a list to work on.
	 */
	private List<Commande> mItems = new ArrayList<Commande>();
	
	public CommandeAdapter( final Context pContext, final List<Commande> pItems )
	{
		mContext = pContext;
		
		// Copies element by element, so the adapter never shares the caller's list instance.
		for ( Commande lCommande : pItems )
			mItems.add( lCommande );
		
		// Kept for the server version that getView checks before applying packaging quantities.
		mApplication = (TeltatorApplication) mContext.getApplicationContext();
	}
	
	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public Commande getItem( int position )
	{
		return mItems.get( position );
	}

	@Override
	public long getItemId( int pPosition )
	{
		// The position is the id, so ids change whenever refresh reorders or replaces the list.
		return pPosition;
	}
	
	@Override
	public View getView( int pPosition, View pView, ViewGroup pParent )
	{
		CommandeViewHolder lHolder;
		if ( pView == null )
		{
			pView = LayoutInflater.from( mContext ).inflate( R.layout.list_item_commande, null );
			
			lHolder = new CommandeViewHolder();
			lHolder.tvHeader = (TextView) pView.findViewById( R.id.commande_item_header );
			lHolder.tvStatus = (TextView) pView.findViewById( R.id.commande_item_status );
			lHolder.layoutItems = (LinearLayout) pView.findViewById( R.id.commande_item_items_container );
			lHolder.tvEtat = (TextView) pView.findViewById( R.id.commande_item_state );
			lHolder.ivDivider = (ImageView) pView.findViewById( R.id.commande_item_divider );
			lHolder.tvComment = (TextView) pView.findViewById( R.id.commande_item_comment );
			// The holder goes into the tag so that recycled rows skip the findViewById calls.
			pView.setTag( lHolder );
		}
		else
		{
			lHolder = (CommandeViewHolder) pView.getTag();
		}
		
		Commande lCommande = getItem( pPosition );
		if ( lCommande != null )
		{
			lHolder.tvHeader.setText( mContext.getString( R.string.commande_item_header, lCommande.getNumero(), DateUtils.formatDateOnly( lCommande.getDateCommande() ) ) );
			lHolder.tvStatus.setText( lCommande.getStatut() );
			
			// Visibility is set in both branches because a recycled row may still carry the
			// previous order's state.
			if ( lCommande.isUrgent() )
				lHolder.tvEtat.setVisibility( View.VISIBLE );
			else
				lHolder.tvEtat.setVisibility( View.GONE );
			
			// Recycled rows keep their old item lines, so they are removed before adding this
			// order's lines; without this, lines would pile up on scroll.
			lHolder.layoutItems.removeAllViews();
			if ( lCommande.getItems() != null && lCommande.getItems().size() > 0 )
			{
				for ( ItemCommande item : lCommande.getItems() )
				{
					int lQuantite = item.getQuantite();
					// Packaging quantities are only applied from server version 79 on
					if ( mApplication.wsMinorVersion >= 79 && item.getConditionnementId() > 0 )
					{
						// This runs a database lookup for each packaged item on every bind, not
						// once per order.
						Conditionnement lConditionnement = this.getConditionnement( item.getConditionnementId() );
						
						if ( lConditionnement != null )
							lQuantite = lQuantite * lConditionnement.getQuantite();
					}
					
					if ( !StringUtils.isEmpty( item.getLibelle() ) )
					{
						TextView tv = new TextView( mContext );
						tv.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
						// The scaled quantity is passed in, so the description can differ from the
						// item's stored quantity.
						tv.setText( ItemCommande.getDescription( mContext, item, lQuantite ), TextView.BufferType.SPANNABLE );
						tv.setMaxLines( 3 );
						tv.setEllipsize( TextUtils.TruncateAt.MARQUEE );
						lHolder.layoutItems.addView( tv );
					}
				}
			}
			
			// The divider and the comment are shown or hidden together, so there is never a
			// divider without a comment.
			if ( !StringUtils.isEmpty( lCommande.getDescription() ) )
			{
				lHolder.ivDivider.setVisibility( View.VISIBLE );
				lHolder.tvComment.setVisibility( View.VISIBLE );
				lHolder.tvComment.setText( lCommande.getDescription() );
			}
			else
			{
				lHolder.ivDivider.setVisibility( View.GONE );
				lHolder.tvComment.setVisibility( View.GONE );
			}
		}
		
		return pView;
	}
	
	public void clear()
	{
		mItems.clear();
	}
	
	public void refresh( final List<Commande> pItems ) 
	{
		this.clear();
		
		List<Commande> lItems = new ArrayList<Commande>();
		for ( Commande commande : pItems )
			lItems.add( commande );
		
		mItems.addAll( lItems );
		// Must follow the list change so that the attached list view redraws with the new rows.
		this.notifyDataSetChanged();
	}

	/**
	 * Opens a ConditionnementDto, reads the packaging by id and closes it in finally. It returns
	 * null when no record is found or the read throws.
	 */
	private Conditionnement getConditionnement(int pId)
	{
		ConditionnementDto dto = new ConditionnementDto( mContext );
		dto.open();
		Conditionnement lConditionnement = null;
		try
		{
			lConditionnement = dto.get( pId );
		}
		catch ( Exception e )
		{
			e.getMessage();
		}
		finally
		{
			dto.close();
		}
		
		return lConditionnement;
	}
	
	/**
	 * Caches the row's child views so each bind only sets values.
	 */
	static class CommandeViewHolder
	{
		TextView tvHeader;
		TextView tvStatus;
		LinearLayout layoutItems;
		TextView tvEtat;
		ImageView ivDivider;
		TextView tvComment;
	}
}
