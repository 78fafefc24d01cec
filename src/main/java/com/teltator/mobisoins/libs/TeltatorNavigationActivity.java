/*
 * Hosts a navigation drawer and swaps the matching fragment into the content area when an entry is
 * picked. The drawer's entries are built from the current service's enabled modules, the user's
 * access rights, the web service version and network availability. buildMenuItems produces the
 * NavigationItem list and DrawerAdapter draws it and finds positions by fragment class.
 * selectMenuItem maps an entry's title to a new fragment, and showFragment installs it before
 * syncing title, toolbar icon and highlight. contentFragment and lastPosition are the shared state
 * linking these steps; they are saved in onSaveInstanceState and restored in onCreate, while a
 * connectivity receiver switches the title to its offline form and rebuilds the drawer.
 */
package com.teltator.mobisoins.libs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.TeltatorPreferenceActivity;
import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.PlanningActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.dialogs.ChangelogDialog;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.fragments.CareHistoryFragment;
import com.teltator.mobisoins.fragments.CommandesFragment;
import com.teltator.mobisoins.fragments.ConstantesFragment;
import com.teltator.mobisoins.fragments.EvaluationsFragment;
import com.teltator.mobisoins.fragments.GedTreeFragment;
import com.teltator.mobisoins.fragments.HomeFragment;
import com.teltator.mobisoins.fragments.InfosPagerFragment;
import com.teltator.mobisoins.fragments.MedicamentsFragment;
import com.teltator.mobisoins.fragments.PlanDeSoinsContainerFragment;
import com.teltator.mobisoins.fragments.SeanceFragment;
import com.teltator.mobisoins.fragments.TraitementsFragment;
import com.teltator.mobisoins.fragments.TransmissionsFragment;
import com.teltator.mobisoins.fragments.TransmissionsFragmentWithArgs;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.LocationHelper;
import com.teltator.mobisoins.utils.NetworkInfoReceiver;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.ResultListener;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

/**
 * Subclasses pass a title string resource to the constructor and may override getMenuItems.
 * Several paths act differently when the instance is a DossierActivity: patient data, the planning
 * hand-off, the exit lock and menu refresh.
 */
public abstract class TeltatorNavigationActivity extends TeltatorBaseActivity implements ResultListener<Object>, ConnectivityFilters, GpsLocationProvider {

    /**
     * Registered for connectivity changes only between onResume and onPause.
     */
    protected final TitleReceiver titleReceiver = new TitleReceiver();
    /**
     * Obtained in onCreate, given this activity again in onResume and stopped in onPause;
     * getGpsPosition reads from it.
     */
    public LocationHelper locationHelper;
    /**
     * Kept from onCreateOptionsMenu so the inflated options menu can be reached after creation.
     */
    public Menu optionsMenu;
    /**
     * The fragment currently shown. Its class is what findCurrentPosition looks up in the drawer,
     * and it is stored under mContentFragment on save.
     */
    protected Fragment contentFragment;
    /**
     * When non-empty, this overrides the title resource passed to the constructor; see
     * getTitleText.
     */
    protected String title = null;
    /**
     * Without saved state or a fragment set by the subclass, contentFragment starts as this
     * instance, and its class picks the starting drawer entry.
     */
    protected Fragment defaultFragment = new InfosPagerFragment();
    DrawerLayout drawerLayout;
    RelativeLayout drawerContainer;
    /**
     * Index of the selected drawer row. 1 is the Infos row, because every non-null list from
     * buildMenuItems has Home at 0 and Infos at 1.
     */
    int lastPosition = 1;
    private int titleResId;
    private RelativeLayout userDrawer;
    private ListView drawerList;
    private FragmentManager fragmentManager;
    private DrawerAdapter drawerAdapter;
    /**
     * Options menu resource inflated in onCreateOptionsMenu.
     */
    private int menuResId = R.menu.menu_dossier;
    /**
     * Consulted only for DossierActivity instances, through isExitAllowed.
     */
    private boolean exitAllowed = true;
    private Toolbar toolbar;

    /**
     * title is a string resource id, used by getTitleText whenever the title field is empty.
     */
    public TeltatorNavigationActivity(int title) {
        this.titleResId = title;
    }

    /**
     * ResultListener callback; this class does nothing with the result.
     */
    @Override
    public void onResult(Object result) {

    }

    /**
     * Gives null for any subclass other than DossierActivity, so callers check before reading
     * patient or planning.
     */
    private DossierActivity asDossierActivity() {
        if (this instanceof DossierActivity) {
            return (DossierActivity) this;
        }
        return null;
    }

    /**
     * Entries are appended in a fixed order: Home, then Infos, then each further module only when
     * the service enables it and the user holds the matching right. A null theService means the
     * application's current service. It returns null after a toast when the service or current
     * user is missing, and onCreate then sends the user to the planning screen. Some entries
     * depend on network state, so the result can change between calls; that is why refreshMenu
     * rebuilds it on connectivity changes.
     */
    public final List<NavigationItem> buildMenuItems(boolean withSeances, Service theService) {
        Service service = theService == null ? ((TeltatorApplication) getApplication()).currentService : theService;
        Utilisateur user = ((TeltatorApplication) getApplication()).currentUser;
        List<NavigationItem> items = new ArrayList<NavigationItem>();
        if (service == null || user == null) {
            Toast.makeText(this, R.string.error_missing_service, Toast.LENGTH_LONG).show();
            return null;
        }
        items.add(new NavigationItem(getString(R.string.slidingmenu_item_home), HomeFragment.class));
        items.add(new NavigationItem(getString(R.string.slidingmenu_item_info), R.drawable.ic_menu_dossier, InfosPagerFragment.class));
        if (user.canAccessToEvenements(getApplicationContext(), service)) {
            items.add(new NavigationItem(getString(R.string.slidingmenu_item_plans), R.drawable.ic_menu_plans, PlanDeSoinsContainerFragment.class));
            if (withSeances) {
                items.add(new NavigationItem(getString(R.string.slidingmenu_item_seances), R.drawable.ic_menu_seances, SeanceFragment.class));
            }
            // Care history search needs the network, so it is listed only while connected.
            if (AppUtils.isNetworkAvailable(this, false)) {
                items.add(new NavigationItem(getString(R.string.slidingmenu_item_search_plannings), R.drawable.ic_menu_search, CareHistoryFragment.class));
            }
        }
        if (!WsVersion.isAtLeast("1.84.0.0") || !service.utiliseExternalisationTraitement()) {
            if (service.getLogiciel().equals("Anthadine") && hasMedicationTreatments()) {
                if (user.canAccessToInfoMedicales(getApplicationContext(), service)) {
                    items.add(new NavigationItem(getString(R.string.slidingmenu_item_medicaments), R.drawable.ic_menu_suivis_medicament, MedicamentsFragment.class));
                }
            }
        } else {
            if (user.canAccesToTraitements(getApplicationContext(), service)) {
                items.add(new NavigationItem(getString(R.string.slidingmenu_item_traitements), R.drawable.ic_menu_suivis_medicament, TraitementsFragment.class));
            }
        }

        if (service.isTransmissions()) {
            if (user.canAccesToTransmissions(getApplicationContext(), service)) {
                items.add(new NavigationItem(getString(R.string.slidingmenu_item_transciblees), R.drawable.ic_menu_trans, TransmissionsFragment.class));
            }
        }

        if (service.isTransmissionsNarratives()) {
            if (user.canAccesToTransmissions(getApplicationContext(), service)) {
                // Narrative transmissions are hidden only for Anthadine services on a web service
                // older than 1.84.0.0.
                if (WsVersion.isAtLeast("1.84.0.0") || !service.getLogiciel().equals("Anthadine")) {
                    items.add(new NavigationItem(getString(R.string.slidingmenu_item_transmissions_sociales), R.drawable.ic_menu_trans_general,
                            TransmissionsFragmentWithArgs.class));
                }
            }
        }

        if (service.isConstantes()) {
            if (user.canAccessToConstantes(getApplicationContext(), service)) {
                items.add(new NavigationItem(getString(R.string.slidingmenu_item_constantes), R.drawable.ic_menu_chart, ConstantesFragment.class));
            }
        }
        if (service.isEvaluations()) {
            if (user.canAccessToEvaluations(getApplicationContext(), service)) {
                items.add(new NavigationItem(getString(R.string.slidingmenu_item_evaluations), R.drawable.ic_menu_dossier, EvaluationsFragment.class));
            }
        }

        if (service.isConsommables()) {
            if (user.canAccessToCommandes(getApplicationContext(), service)) {
                items.add(new NavigationItem(getString(R.string.slidingmenu_item_commandes), R.drawable.ic_menu_cart, CommandesFragment.class));
            }
        }
        // The document tree also needs the network, so it comes and goes with connectivity.
        if (AppUtils.isNetworkAvailable(this, false)) {
            if (service.isGed() && user.canAccessToGed(getApplicationContext(), service)) {
                items.add(new NavigationItem(getString(R.string.slidingmenu_item_ged), R.drawable.ic_menu_ged, GedTreeFragment.class));
            }
        }
        return items;
    }

    /**
     * Request code 1 is the settings screen started from onOptionsItemSelected. When it returns
     * RESULT_OK with the goToPlanning extra set, this activity finishes; a null data intent counts
     * as false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Boolean goToParent = data != null && data.getBooleanExtra("goToPlanning", false);
                if (goToParent) {
                    finish();
                }
            }
        }
    }

    /**
     * Order matters: the layout must be set before the toolbar and drawer views are looked up, and
     * the adapter must exist before any position lookup or selection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationHelper = LocationHelper.getInstance(this);
        fragmentManager = getSupportFragmentManager();
        // Sets the activity title from getTitleText before the layout is attached.
        setTitle(getTitleText());
        setContentView(R.layout.teltator_navigation_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        drawerList = (ListView) findViewById(R.id.listDrawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.layoutDrawer);
        drawerContainer = (RelativeLayout) findViewById(R.id.relativeDrawer);

        userDrawer = (RelativeLayout) findViewById(R.id.userDrawer);
        // Tapping the user header area only closes the drawer.
        userDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        // getMenuItems may be overridden. A null or empty list means no content can be shown, so
        // the planning screen replaces this activity.
        final List<NavigationItem> items = getMenuItems();
        if (items == null || items.size() == 0) {
            openPlanningAndFinish();
        } else {
            drawerAdapter = new DrawerAdapter(this, items);
            // A subclass may already have set contentFragment; otherwise defaultFragment decides
            // the starting entry.
            if (contentFragment == null) {
                contentFragment = defaultFragment;
            }
            // This is -1 when the starting fragment's class is not among the entries.
            // selectMenuItem then takes its negative-position fallback.
            lastPosition = drawerAdapter.findPositionByClass(contentFragment.getClass());
            drawerList.setAdapter(drawerAdapter);
            // A row click records the position and installs the matching fragment. The drawer then
            // closes 15 ms later through a Handler on this thread.
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    lastPosition = position;
                    selectMenuItem(lastPosition);
                    // close the drawer once the new content has been requested
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.closeDrawer(drawerContainer);
                        }
                    }, 15);
                }
            });
            // On recreation the saved fragment is restored rather than rebuilt. Only title, icon
            // and highlight are reapplied. The restored fragment's own row is used when it is
            // still listed; otherwise a saved position past the end of the freshly built list
            // falls back to Infos at 1, which is then opened.
            if (savedInstanceState != null) {
                // The fragment manager gives back the fragment saved under mContentFragment, so no
                // new instance is created here.
                contentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "mContentFragment");
                lastPosition = savedInstanceState.getInt("lastPosition");
                settlePosition(contentFragment != null ? findCurrentPosition() : -1);
                applyMenuItem(lastPosition);
                drawerAdapter.clearHighlights();
                drawerAdapter.highlightItem(lastPosition);
            } else {
                // Fresh start: with the default InfosPagerFragment, lastPosition is 1 and Infos is
                // opened. A -1 sends selectMenuItem to its fallback.
                selectMenuItem(lastPosition);
            }
        }
    }

    /**
     * Back first pops a nested back stack. When the activity's own back stack is not empty, the
     * first visible fragment whose child manager has entries pops one, and the press ends there.
     * Otherwise, if exit is allowed, a press opens the drawer, and a press while it is open goes
     * to the planning screen and finishes. With exit locked, only a toast is shown.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            List<Fragment> fragments = fm.getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    FragmentManager childFm = fragment.getChildFragmentManager();
                    if (childFm != null && childFm.getBackStackEntryCount() > 0) {
                        childFm.popBackStack();
                        return;
                    }
                }
            }
        }
        if (isExitAllowed()) {
            if (drawerLayout.isDrawerOpen(drawerContainer)) {
                openPlanningAndFinish();
            } else {
                toggleDrawer();
            }
        } else {
            Toast.makeText(this, R.string.cannot_exit_dossier_patient, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Errors from stopping updates or unregistering are reported through ACRA instead of crashing;
     * unregisterReceiver throws when the receiver is not registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            locationHelper.stopUpdates();
            unregisterReceiver(titleReceiver);
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
        }
    }


    /**
     * The menu resource comes from menuResId, and the inflated menu is kept in optionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(menuResId, menu);
        this.optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The home button toggles the drawer rather than navigating up. action_back reuses the back
     * logic, including its exit lock.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case android.R.id.home:
                toggleDrawer();
                return true;
            case R.id.action_back:
                onBackPressed();
                return true;
            case R.id.action_disconnect:
            // Both disconnect and quit clear the application's NFC flag before calling logout.
            case R.id.action_quit:
                ((TeltatorApplication) getApplication()).nfcEnabled = false;
                logout();
                return true;
            case R.id.action_settings:
                intent = new Intent(this, TeltatorPreferenceActivity.class);
                // Request code 1 is the one onActivityResult checks.
                startActivityForResult(intent, 1);
                return true;
            case R.id.action_changelog:
                ChangelogDialog changelogDialog = new ChangelogDialog();
                changelogDialog.show(getSupportFragmentManager(), "changelog");
                return true;
            // After its toast, this case gets the default handling.
            case R.id.action_change_service:
                Toast.makeText(this, "c'est cool", Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebinds the location helper to this activity and registers the connectivity receiver with
     * the filter from ConnectivityFilters; onPause undoes both. Failures go to ACRA.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            locationHelper.setContext(this);
            registerReceiver(titleReceiver, CONNECTIVITY_CHANGE_FILTER);
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
        }
    }

    /**
     * Saves the row index and the current fragment through the fragment manager, so onCreate can
     * restore both without rebuilding the fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lastPosition", lastPosition);
        fragmentManager.putFragment(outState, "mContentFragment", contentFragment);
    }

    /**
     * Example: with title null or empty and the resource reading "Dossier", the result is
     * "Dossier"; once title is set to "Planning", that wins.
     */
    public final String getTitleText() {
        return StringUtils.isEmpty(title) ? getResources().getString(titleResId) : title;
    }

    /**
     * Appends the offline marker in parentheses, so "Dossier" gives "Dossier (hors-ligne)".
     * TitleReceiver applies it when the network drops.
     */
    public final String getOfflineTitle() {
        return String.format("%s (%s)", getTitleText(), "hors-ligne");
    }

    /**
     * Returns -1 when contentFragment's class has no drawer entry; contentFragment must not be
     * null here.
     */
    private int findCurrentPosition() {
        return drawerAdapter.findPositionByClass(contentFragment.getClass());
    }

    /**
     * The entry is matched by its title string, not its class, and each match creates a new
     * fragment. A negative position is replaced by the Infos row, or by Home when only one row
     * exists, and the call is marked as a fallback. Picking the Home entry leaves fragment null,
     * so the activity goes to the planning screen and finishes. The toast appears only when a
     * fallback position ended on that path.
     */
    public final void selectMenuItem(int position) {
        BaseFragment fragment = null;
        boolean alert = false;
        if (position < 0) {
            alert = true;
            position = drawerAdapter.findPositionByClass(drawerAdapter.getCount() > 1 ? InfosPagerFragment.class : HomeFragment.class);
        }
        String title = drawerAdapter.getItemAt(position).title;
        if (title.equals(getString(R.string.slidingmenu_item_info))) {
            fragment = new InfosPagerFragment();
        } else if (title.equals(getString(R.string.slidingmenu_item_seances))) {
            fragment = new SeanceFragment();
        } else if (title.equals(getString(R.string.slidingmenu_item_transciblees))) {
            fragment = new TransmissionsFragment();
        } else if (title.equals(getString(R.string.slidingmenu_item_transmissions_sociales))) {
            // TransmissionsFragmentWithArgs is opened with sociale set to true.
            Bundle bundle = new Bundle();
            bundle.putBoolean("sociale", true);
            fragment = TransmissionsFragmentWithArgs.newInstance(bundle);
        } else if (title.equals(getString(R.string.slidingmenu_item_evaluations))) {
            fragment = new EvaluationsFragment();
        } else if (title.equals(getString(R.string.slidingmenu_item_constantes))) {
            fragment = new ConstantesFragment();
        } else if (title.equals(getString(R.string.slidingmenu_item_commandes))) {
            fragment = new CommandesFragment();
        } else if (title.equals(getString(R.string.slidingmenu_item_search_plannings))) {
            fragment = new CareHistoryFragment();
        } else if (title.equals(getString(R.string.slidingmenu_item_ged))) {
            fragment = new GedTreeFragment();
        } else if (title.equals(getString(R.string.slidingmenu_item_plans))) {
            fragment = new PlanDeSoinsContainerFragment();
        } else if (title.equals(getString(R.string.slidingmenu_item_medicaments))) {
            fragment = new MedicamentsFragment();
        } else if (title.equals(getString(R.string.slidingmenu_item_traitements))) {
            fragment = new TraitementsFragment();
        } else if (!title.equals(getString(R.string.slidingmenu_item_home))) {
            fragment = new HomeFragment();
        }
        if (fragment != null) {
            showFragment(fragment);
        } else {
            if (alert) {
                Toast.makeText(this, R.string.acces_dossier_impossible, Toast.LENGTH_SHORT).show();
            }
            openPlanningAndFinish();
        }
    }

    /**
     * Any fragment may be passed. If its class has no drawer entry, syncMenuSelection leaves
     * title, icon and highlight as they were.
     */
    public final void showFragment(Fragment fragment) {
        contentFragment = fragment;
        AppUtils.replaceFragment(getSupportFragmentManager(), contentFragment);
        syncMenuSelection();
    }

    /**
     * Brings lastPosition, the toolbar icon and title, and the single highlighted row in line with
     * contentFragment.
     */
    private void syncMenuSelection() {
        int position = findCurrentPosition();
        if (position != -1) {
            lastPosition = position;
            applyMenuItem(position);
            drawerAdapter.clearHighlights();
            drawerAdapter.highlightItem(position);
        }
    }

    /**
     * The toolbar's navigation icon becomes the entry's icon, so the home button shows the current
     * section.
     */
    private void applyMenuItem(int position) {
        NavigationItem item = drawerAdapter.getItemAt(position);
        setNavigationIcon(item.iconResId);
        setActionBarTitle(item.title);
    }

    private void setActionBarTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    private void setNavigationIcon(int icon) {
        if (toolbar != null) {
            toolbar.setNavigationIcon(icon);
        }
    }

    /**
     * Used by the home button and by back. Opening here is what lets a second back press leave.
     */
    private void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(drawerContainer)) {
            drawerLayout.closeDrawer(drawerContainer);
        } else {
            drawerLayout.openDrawer(drawerContainer);
        }
    }

    /**
     * Null when there is no helper or location is off; otherwise the helper's location string.
     */
    public final String getGpsPosition() {
        if (this.locationHelper != null && this.locationHelper.isLocationEnabled()) {
            return this.locationHelper.getLocationString();
        }
        return null;
    }

    /**
     * Only DossierActivity instances rebuild; for other subclasses the drawer stays as built in
     * onCreate. The adapter's list is replaced in place, then highlights are recomputed. Example:
     * while the document tree at row 7 is shown, the network drops and that row disappears.
     * findCurrentPosition gives -1, and because 7 is not below the new count of 7 or fewer rows,
     * Infos at 1 is opened.
     */
    public final void refreshMenu() {
        if (this instanceof DossierActivity) {
            DossierActivity activity = (DossierActivity) this;
            List<NavigationItem> items = activity.getMenuItems();
            drawerAdapter.items.clear();
            drawerAdapter.items.addAll(items);
            drawerAdapter.notifyDataSetChanged();
            drawerAdapter.clearHighlights();
            settlePosition(findCurrentPosition());
            drawerAdapter.highlightItem(lastPosition);
        }
    }

    /**
     * The current fragment's row, when it is listed (position is not -1), becomes lastPosition.
     * Otherwise a lastPosition past the end of the list falls back to Infos at 1, which is opened.
     */
    private void settlePosition(int position) {
        if (position != -1) {
            lastPosition = position;
        } else if (lastPosition >= drawerAdapter.getCount()) {
            lastPosition = 1;
            selectMenuItem(lastPosition);
        }
    }

    /**
     * Hands the DossierActivity's planning, or null for other subclasses, to PlanningActivity with
     * the started-event dialog suppressed, then finishes. With exit locked, it only shows a toast
     * and stays.
     */
    private void openPlanningAndFinish() {
        if (isExitAllowed()) {
            Bundle b = new Bundle();
            DossierActivity dossierActivity = asDossierActivity();
            b.putParcelable("planning", dossierActivity != null ? dossierActivity.planning : null);
            b.putBoolean("showStartedEventDialog", false);
            AppUtils.launchActivity(this, PlanningActivity.class, b, -1);
            finish();
        } else {
            Toast.makeText(this, R.string.cannot_exit_dossier_patient, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * False for any other subclass or when no patient is loaded; true only when the patient has at
     * least one medication follow-up.
     */
    private boolean hasMedicationTreatments() {
        DossierActivity dossierActivity = asDossierActivity();
        return dossierActivity != null && dossierActivity.patient != null
                && dossierActivity.patient.getSuivisMedicamenteux().size() > 0;
    }

    /**
     * Only a DossierActivity can be locked; every other subclass may always exit.
     */
    private boolean isExitAllowed() {
        if (this instanceof DossierActivity) {
            return exitAllowed;
        }
        return true;
    }

    /**
     * The default entries include sessions and use the application's current service; subclasses
     * may override this.
     */
    public List<NavigationItem> getMenuItems() {
        return buildMenuItems(true, null);
    }

    /**
     * One drawer row: its label, icon, counter badge, highlight state, and the fragment class used
     * for position lookup.
     */
    public final class NavigationItem {
        boolean highlighted;
        String title;
        int counter;
        int iconResId;
        boolean isHeader;
        private boolean initialized;
        Class targetClass;
        boolean isDefault;

        private NavigationItem(String title, int iconResId, Class targetTo) {
            // initialized is still false here, so a new item starts highlighted
            this.highlighted = !this.initialized;
            this.title = title;
            this.counter = 0;
            this.iconResId = iconResId;
            this.isHeader = false;
            this.initialized = true;
            this.targetClass = targetTo;
            this.isDefault = false;
        }

        /**
         * This is used only for Home. It gets the home icon and isDefault, and isDefault draws it
         * in teltator_blue.
         */
        NavigationItem(String title, Class targetTo) {
            this(title, R.drawable.ic_menu_home, targetTo);
            this.isDefault = true;
        }

    }

    /**
     * Adapter over a list that refreshMenu replaces in place. Lookups go by class and then by
     * title, and highlight state lives on the items, so getView reflects it after
     * notifyDataSetChanged.
     */
    final class DrawerAdapter extends BaseAdapter {

        List<NavigationItem> items;
        private Context context;
        private int defaultTextColor;

        DrawerAdapter(Context context, List<NavigationItem> items) {
            this.context = context;
            this.items = items;
        }

        public final NavigationItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public final Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        /**
         * Header rows cannot be clicked.
         */
        @Override
        public final boolean isEnabled(int position) {
            return !getItemAt(position).isHeader;
        }

        /**
         * Views are reused through the ViewHolder stored as the tag. The layout is picked from
         * isHeader when a row is inflated, and any view missing from that layout is left
         * untouched.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            NavigationItem it = items.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                int layoutResId = (it.isHeader) ? R.layout.navigation_header : R.layout.navigation_item;
                convertView = LayoutInflater.from(context).inflate(layoutResId, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.counterView = (TextView) convertView.findViewById(R.id.counter);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.divider = convertView.findViewById(R.id.viewNavigation);
                holder.menuRow = (LinearLayout) convertView.findViewById(R.id.ns_menu_row);
                // One text color is kept for the whole adapter. Rows that are not Home get it back
                // after a recycled Home row was drawn in teltator_blue.
                defaultTextColor = holder.titleView.getTextColors().getDefaultColor();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (holder.titleView != null) {
                holder.titleView.setText(it.title);
                if (it.isDefault) {
                    holder.titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(TeltatorNavigationActivity.this.getApplicationContext(),
                            R.color.teltator_blue));
                } else {
                    holder.titleView.setTextColor(defaultTextColor);
                }
            }
            if (holder.counterView != null) {
                // A counter of 0 or less hides the badge.
                if (it.counter > 0) {
                    holder.counterView.setVisibility(View.VISIBLE);
                    holder.counterView.setText(String.valueOf(it.counter));
                } else {
                    holder.counterView.setVisibility(View.GONE);
                }
            }
            if (holder.iconView != null) {
                // An icon id of 0 hides the icon.
                if (it.iconResId != 0) {
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.iconView.setImageResource(it.iconResId);
                } else {
                    holder.iconView.setVisibility(View.GONE);
                }
            }

            // Only non-header rows show the divider, which marks the highlighted row, and get the
            // selector background.
            if (!it.isHeader) {
                if (it.highlighted) {
                    holder.divider.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.GONE);
                }
                convertView.setBackgroundResource(R.drawable.selector_item_navigation);
            }
            return convertView;
        }


        /**
         * Index of the first row with the same title, or 0 when none matches. findPositionByClass
         * passes an item taken from this list, so it always finds one.
         */
        private int findItemPosition(NavigationItem item) {
            for (int i = 0; i < items.size(); i++) {
                if (item.title.equals(getItemAt(i).title)) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Finds the first row whose target class equals clss, then its index by title, or -1 when
         * no row targets that class. Example: for Home, Infos, Plans, InfosPagerFragment.class
         * gives 1 and GedTreeFragment.class gives -1.
         */
        final int findPositionByClass(Class clss) {
            NavigationItem tmpItem = null;
            for (NavigationItem menuItem : items) {
                if (menuItem.targetClass.equals(clss)) {
                    tmpItem = menuItem;
                    break;
                }
            }
            return (tmpItem != null) ? findItemPosition(tmpItem) : -1;
        }

        /**
         * A -1 highlights lastPosition instead; notifying redraws the list.
         */
        final void highlightItem(int position) {
            if (position != -1) {
                items.get(position).highlighted = true;
            } else {
                items.get(lastPosition).highlighted = true;
            }
            notifyDataSetChanged();
        }

        /**
         * Called before highlightItem so that only one row stays highlighted.
         */
        final void clearHighlights() {
            for (NavigationItem menuItem : items) {
                menuItem.highlighted = false;
            }
            notifyDataSetChanged();
        }

        final class ViewHolder {
            TextView titleView;
            TextView counterView;
            ImageView iconView;
            View divider;
            LinearLayout menuRow;
        }
    }

    /**
     * Connectivity callbacks switch the title between its normal and offline forms and rebuild the
     * drawer, because the search and document entries depend on the network.
     */
    final class TitleReceiver extends NetworkInfoReceiver {

        @Override
        public final void onNetworkUnavailable() {
            setTitle(getOfflineTitle());
            refreshMenu();
        }

        @Override
        public final void onNetworkAvailable() {
            setTitle(getTitleText());
            refreshMenu();
        }
    }

}
