/*
 * Shows the messaging screen: a toolbar with an up button and a tab strip bound to a pager of
 * message folders. The BaseActivity constructor arguments supply the title and menu resources, and
 * initLayout installs the layout and toolbar. onCreate then wires the pager and tabs to each
 * other. The current user is read lazily from the application object, and a non-null user given to
 * the setter is stored back on it.
 */
package com.teltator.mobisoins;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.fragments.MessagesFragment;
import com.teltator.mobisoins.libs.BaseActivity;

public class MessagerieActivity extends BaseActivity {
	
	ViewPager viewPager;
	TabLayout tabLayout;
	
	/**
	 * Cached current user; stays null until getUtilisateur or setUtilisateur fills it.
	 */
	Utilisateur utilisateur;

	/**
	 * Passes the screen title string and the main menu resource to BaseActivity.
	 */
	public MessagerieActivity() {
		super(R.string.title_activity_messagerie, R.menu.menu_main);
	}

	@Override
	public final void initLayout(Bundle savedInstanceState) {
		setContentView(R.layout.activity_messagerie);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// The up button is enabled only when an action bar is actually present.
		if (getSupportActionBar() != null)
        {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
	}
	
	/**
	 * @return the utilisateur
	 */
	public final Utilisateur getUtilisateur() {
		// While the cache is null, each call re-reads currentUser from the application; once it
		// holds a user, later changes on the application are not seen here.
		if(utilisateur == null){
			utilisateur = ((TeltatorApplication)getApplication()).currentUser;
		}
		return utilisateur;
	}

	/**
	 * @param utilisateur the utilisateur to set
	 */
	public final void setUtilisateur(Utilisateur utilisateur) {
		
		this.utilisateur = utilisateur;
		// A null argument clears only this activity's cache; the application's currentUser keeps
		// its previous value.
		if (this.utilisateur != null) {
			((TeltatorApplication) getApplication()).currentUser = utilisateur;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fills the cached user before the pages are built.
		utilisateur = getUtilisateur();
		
		// These lookups need the activity_messagerie layout from initLayout to be in place
		// already.
		viewPager = (ViewPager) findViewById(R.id.viewPager_mail);
		// The adapter decides how many pages exist and which folder each shows.
		viewPager.setAdapter(new MailPagerAdapter(getSupportFragmentManager()));
		
		/**
		 * Connexion entre le pager et les tabs
		 */
		tabLayout = (TabLayout) findViewById(R.id.tabs_mail);
		// Fixed mode with fill gravity spreads the tabs evenly across the width;
		// setupWithViewPager takes the tab titles from the adapter's getPageTitle.
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		tabLayout.setupWithViewPager(viewPager);
		
		// Keeps the highlighted tab in step when the user swipes the pager.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		
		//set a select listener to viewPager when a tab is selected
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Selecting a tab moves the pager to the page at the tab's position.
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}
	
	/**
	 * Builds one MessagesFragment per tab; the page count comes from the infos_tabs_mail string
	 * array, not from the number of folders.
	 */
	public final class MailPagerAdapter extends FragmentPagerAdapter
	{
		private String[] tabTitles;
		private int tabCount;

		/**
		 * @param fm
		 */
		public MailPagerAdapter(FragmentManager fm) {
			super(fm);
			// Titles and count are read once at construction; getPageTitle indexes this array, so
			// positions must stay below its length.
			tabTitles = getResources().getStringArray(R.array.infos_tabs_mail);
			tabCount = tabTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Only position 1 maps to the sent folder; every other position shows received
			// messages, so with three titles both page 0 and page 2 would show RECUS.
			if(position != 1 ){
				return MessagesFragment.newInstance(MessagesFragment.MessageFolder.RECUS);
			}else{
				return MessagesFragment.newInstance(MessagesFragment.MessageFolder.ENVOYES);
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public int getCount() {
			return tabCount;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		// Every menu item is left to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
