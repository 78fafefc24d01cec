/*
 * Builds the patient-record screen as tabs: a ViewPager whose pages are chosen by position and
 * whose titles come from a string-array resource. onCreateView reads the patient from the host
 * DossierActivity, loads and sorts that patient's Entretien records and sets the isHad flag. Only
 * then does it create InfosPagerAdapter, whose constructor and getItem both read these fields. The
 * adapter picks one of four tab layouts from the web-service version check, the service's
 * externalisation flag and isHad, and uses the same conditions in getItem so titles and pages stay
 * in line. onDetach clears the support Fragment's child fragment manager field by reflection.
 */
package com.teltator.mobisoins.fragments;

import android.database.SQLException;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Entretien;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.datasources.EntretienDto;
import com.teltator.mobisoins.entities.enumerations.TypeSuivi;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.libs.WsVersion;
import com.teltator.mobisoins.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import org.acra.ACRA;

public class InfosPagerFragment extends BaseFragment
{
	boolean isHad;
	Patient patient;

	ViewPager m_ViewPager;
	ArrayList<Entretien> entretiens =  new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_informations_viewpager, group, false);

        // These three assignments must stay before the adapter is created: its constructor reads
        // isHad, and getItem passes patient and entretiens to each SuiviFragment.
        patient = ((DossierActivity) activity).patient;
        entretiens = loadEntretiens();
        isHad = usesDotNet(patient);

		m_ViewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// The child fragment manager is used because the pages are fragments nested inside this
		// one.
		m_ViewPager.setAdapter(new InfosPagerAdapter(getChildFragmentManager()));

        TabLayout  tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Scrollable mode lets the tab strip run wider than the screen when the chosen title array
        // is long.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // setupWithViewPager builds the tabs from the adapter's getCount and getPageTitle, so the
        // adapter must be set before this call.
        tabLayout.setupWithViewPager(m_ViewPager);
		m_ViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		return view;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
    }


    @Override
    public final void onDetach()
    {
        super.onDetach();
        // Resets Fragment's private "mChildFragmentManager" field by reflection
        try
        {
            // getDeclaredField throws NoSuchFieldException when Fragment has no field named "mChildFragmentManager" in
            // the linked support library. Both reflection failures are rethrown unchecked, so they
            // end in a crash rather than being ignored.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            // The field is private in Fragment, so it must be made accessible before set can write
            // it.
            childFragmentManager.setAccessible(true);
            // Writing null drops this fragment's reference to its child manager once it is
            // detached.
            childFragmentManager.set(this, null);
        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }


    private ArrayList<Entretien> loadEntretiens()
    {
        ArrayList<Entretien> list = new ArrayList<>();

        // With no patient the DTO is never opened and an empty list is returned.
        if (patient != null)
        {
            EntretienDto entretienDto = new EntretienDto(activity);
            entretienDto.open();

            try
            {
                list = entretienDto.getEntretiensByPatientId(patient.getId());
            }
            catch (SQLException e)
            {
                // A failed query is reported to ACRA and the method still returns the empty list
                // created above; the finally block closes the DTO in both cases.
                ACRA.getErrorReporter().handleException(e);
            }
            finally
            {
                entretienDto.close();
            }
        }

        // reverseOrder inverts Entretien's own compareTo ordering, so the sort relies on Entretien
        // being Comparable. This sorted list is what every SuiviFragment receives.
        Collections.sort(list, Collections.reverseOrder());

        return list;
    }


    /**
	 * Ajout des différents onglets
	 */
	public final class InfosPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
    {
		/**
		 * Holds the tab titles for the chosen layout; their count fixes how many pages the pager
		 * shows.
		 */
		private String[] titles;
		WsVersion config;
        Service service;

        private int count;

		InfosPagerAdapter(FragmentManager fm)
		{
			super(fm);

			int tabId;

            config = getApplicationInstance().wsVersion;
            service = getApplicationInstance().currentService;

            if (WsVersion.isAtLeast("1.84.0.0") && service.utiliseExternalisationTraitement())
            {
                tabId = isHad? R.array.infos_tabs_had_84 : R.array.infos_tabs_84;
            }
            else
            {
                tabId =  isHad? R.array.infos_tabs_had : R.array.infos_tabs;
            }

			// Resources come from the enclosing fragment, so it must be attached when the adapter
			// is built.
			titles = InfosPagerFragment.this.getResources().getStringArray(tabId);
            // getCount returns this cached length, so getItem's switch cases only matter up to
            // count minus one.
            count = titles.length;
		}

		@Override
		public Fragment getItem(int i)
        {
            // Position 0 and any unlisted position fall to default and get a DefaultInfosFragment,
            // so every position yields a fragment. Each case number must match the order of titles
            // in the selected array; adding a title means adding or shifting a case in the
            // matching block.
            Fragment fragmentItem = null;
            if (WsVersion.isAtLeast("1.84.0.0") && service.utiliseExternalisationTraitement())
            {

                // This is the HAD layout with externalisation. For example, position 7 gives
                // HadInfosFragment, while positions 5, 6 and 8 to 12 give SuiviFragment instances
                // for the follow-up types named in each case.
                if (isHad)
                {
                    switch (i)
                    {
                        case 1 /* Entourage */:
                            fragmentItem =  new EntourageFragment();
                            break;
                        case 2 /*intervenants */:
                            fragmentItem =  new IntervenantsFragment();
                            break;
                        case 3:
                            fragmentItem =  new ExtraInfosFragment();
                            break;
                        case 4:
                            fragmentItem = new InfosMedicalesFragment();
                            break;
                        case 5  /*Suivi Medecin */:
                            fragmentItem =  SuiviFragment.newInstance(TypeSuivi.MEDECIN, patient, entretiens);
                            break;
                        case 6 /* suivi infirmier */:
                            fragmentItem =  SuiviFragment.newInstance(TypeSuivi.INFIRMIER, patient, entretiens);
                            break;
                        case 7:
                            fragmentItem = new HadInfosFragment();
                            break;
                        case 8/* social */:
                            fragmentItem =  SuiviFragment.newInstance(TypeSuivi.SOCIAL, patient, entretiens);
                            break;
                        case 9 /*psychologue*/:
                            fragmentItem =  SuiviFragment.newInstance(TypeSuivi.PSY, patient, entretiens);
                            break;
                        case 10 /*dieteticien*/:
                            fragmentItem =  SuiviFragment.newInstance(TypeSuivi.DIETETIQUE, patient, entretiens);
                            break;
                        case 11 /* preadmission */:
                            fragmentItem =  SuiviFragment.newInstance(TypeSuivi.PREADMISSION, patient, entretiens);
                            break;
                        case 12 /* autres soins */:
                            fragmentItem =  SuiviFragment.newInstance(TypeSuivi.AUTRES, patient, entretiens);
                            break;
                        default:
                            fragmentItem = new DefaultInfosFragment();
                            break;
                    }
                }
                else
                {
                    // The non-HAD layout with externalisation has no ExtraInfosFragment, so
                    // medical information sits at 3 and the three SuiviFragment types sit at 4 to
                    // 6.
                    switch (i)
                    {
                         case 1 /* Entourage */:
                             fragmentItem =  new EntourageFragment();
                             break;
                         case 2 /*intervenants */:
                             fragmentItem =  new IntervenantsFragment();
                             break;
                         case 3:
                             fragmentItem = new InfosMedicalesFragment();
                             break;
                         case 4:  /*Suivi Medecin */
                             fragmentItem =  SuiviFragment.newInstance(TypeSuivi.MEDECIN, patient, entretiens);
                             break;
                         case 5 /* suivi infirmier */:
                             fragmentItem =  SuiviFragment.newInstance(TypeSuivi.INFIRMIER, patient, entretiens);
                             break;
                         case 6 /* autres soins */:
                             fragmentItem =  SuiviFragment.newInstance(TypeSuivi.AUTRES, patient, entretiens);
                             break;
                         default:
                             fragmentItem = new DefaultInfosFragment();
                             break;
                     }
                }
           }
            else
           if (isHad)
            {
                // Without the version or externalisation condition, the HAD layout keeps exactly
                // the same positions as the externalised HAD block above.
                switch (i)
                {
                    case 1 /* Entourage */:
                        fragmentItem =  new EntourageFragment();
                        break;
                    case 2 /*intervenants */:
                        fragmentItem =  new IntervenantsFragment();
                        break;
                    case 3:
                        fragmentItem =  new ExtraInfosFragment();
                        break;
                    case 4:
                        fragmentItem = new InfosMedicalesFragment();
                        break;
                    case 5  /*Suivi Medecin */:
                        fragmentItem =  SuiviFragment.newInstance(TypeSuivi.MEDECIN, patient, entretiens);
                        break;
                    case 6 /* suivi infirmier */:
                        fragmentItem =  SuiviFragment.newInstance(TypeSuivi.INFIRMIER, patient, entretiens);
                        break;
                    case 7:
                        fragmentItem = new HadInfosFragment();
                        break;
                    case 8/* social */:
                        fragmentItem =  SuiviFragment.newInstance(TypeSuivi.SOCIAL, patient, entretiens);
                        break;
                    case 9 /*psychologue*/:
                        fragmentItem =  SuiviFragment.newInstance(TypeSuivi.PSY, patient, entretiens);
                        break;
                    case 10 /*dieteticien*/:
                        fragmentItem =  SuiviFragment.newInstance(TypeSuivi.DIETETIQUE, patient, entretiens);
                        break;
                    case 11 /* preadmission */:
                        fragmentItem =  SuiviFragment.newInstance(TypeSuivi.PREADMISSION, patient, entretiens);
                        break;
                    case 12 /* autres soins */:
                        fragmentItem =  SuiviFragment.newInstance(TypeSuivi.AUTRES, patient, entretiens);
                        break;
                    default:
                        fragmentItem = new DefaultInfosFragment();
                        break;
                }
			}

			else
			 {
				 // The plain non-HAD layout keeps ExtraInfosFragment at 3, which shifts medical
				 // information to 4 and the three follow-up pages to 5 to 7. For example, position
				 // 5 here gives a MEDECIN SuiviFragment, while the externalised non-HAD block maps
				 // 5 to INFIRMIER.
				 switch (i)
				 {
					 case 1 /* Entourage */:
						 fragmentItem =  new EntourageFragment();
						 break;
					 case 2 /*intervenants */:
						 fragmentItem =  new IntervenantsFragment();
						 break;
					 case 3:
						 fragmentItem = new ExtraInfosFragment();
						 break;
					 case 4:
						 fragmentItem = new InfosMedicalesFragment();
						 break;
					 case 5:  /*Suivi Medecin */
						 fragmentItem =  SuiviFragment.newInstance(TypeSuivi.MEDECIN, patient, entretiens);
						 break;
					 case 6 /* suivi infirmier */:
						 fragmentItem =  SuiviFragment.newInstance(TypeSuivi.INFIRMIER, patient, entretiens);
						 break;
					 case 7 /* autres soins */:
						 fragmentItem =  SuiviFragment.newInstance(TypeSuivi.AUTRES, patient, entretiens);
						 break;
					 default:
						 fragmentItem = new DefaultInfosFragment();
						 break;
				 }
			 }

			return fragmentItem;
		}

		@Override
		public int getCount()
		{
			return count;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
            CharSequence charTitle = titles[position];

            // TextUtils.isEmpty covers null as well as "", so null or empty titles are returned
            // unchanged and only real titles are capitalized.
            if (!TextUtils.isEmpty(charTitle))
            {
                charTitle = StringUtils.capitalize(charTitle.toString());
            }

			return charTitle;
		}
	}
}
