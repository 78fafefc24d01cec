/*
 * Shows the orders (Commande) of either the current user or the patient of a DossierActivity,
 * chosen by the commandesSoignant argument, and lets the user add, edit and delete them.
 * onActivityCreated binds the list to the in-memory list held by the user or the patient, sets the
 * add button from permissions, and calls fetchCommandes when sync is possible. Web-service replies
 * come back through deliver, which writes them to the local CommandeDto database inside a
 * transaction, updates the owner's in-memory list and calls refreshList. Create and edit run in a
 * CommandeFragment targeted at this fragment with request code 1, whose result arrives in
 * onActivityResult. selectedCommande, set by the context menu, is shared by the edit, delete and
 * result paths.
 */
package com.teltator.mobisoins.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.CommandesSoignantActivity;
import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.dialogs.CommandeModeleDialog;
import com.teltator.mobisoins.entities.Commande;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Service;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.adapters.CommandeAdapter;
import com.teltator.mobisoins.entities.datasources.CommandeDto;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.libs.PermissionActivity;
import com.teltator.mobisoins.libs.PermissionFragment;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public final class CommandesFragment2 extends BaseFragment implements ResultCallback<Object> {
	private View rootView;
	private ListView listView;
	private Button addButton;
	private TextView emptyMessage;

	private CommandeAdapter adapter;
	private Patient patient;
	private Utilisateur user;
	private Service service;
	/**
	 * Row chosen in onCreateContextMenu; it is read again by the edit action, by the
	 * SupprimeCommande branch of deliver and by onActivityResult to tell an edited order from a
	 * new one.
	 */
	private Commande selectedCommande = null;
	/**
	 * Shown by fetchCommandes and dismissed at the end of deliver.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Order returned by CommandeFragment, kept until the ValideCommande reply so deliver can tell
	 * an update (id > 0) from a local draft that must be replaced by the server copy.
	 */
	private Commande nouvelleCommande;
	/**
	 * Same list object the adapter was built with, taken from the user or the patient;
	 * updateEmptyState reads it.
	 */
	private List<Commande> commandes;

	/**
	 * flag déterminant si nous sommes dans la liste des commandes soignant ou patient
	 */
	public boolean commandesSoignant = false;
	
	/**
	 * Manager that shows the template dialog and CommandeFragment: this fragment's own manager for
	 * the user's orders, the parent fragment's child manager for a patient's orders.
	 */
	private android.support.v4.app.FragmentManager fragmentManager;

	/**
	 * Returns the parent fragment cast to CommandesFragment, or null when there is none. Callers check for null before
	 * asking it for permissions or a title update.
	 */
	private CommandesFragment getDossierFragment() { 
        if (getParentFragment() != null) {
            return (CommandesFragment)getParentFragment();
        }
        return null;
	}

  /**
   * The mode travels in the arguments so it is restored when the fragment is re-created;
   * onActivityCreated reads it back with false as default.
   */
  public static CommandesFragment2 newInstance(boolean commandesSoignant) {
    CommandesFragment2 fragment = new CommandesFragment2();
      Bundle args = new Bundle();
      args.putBoolean("commandesSoignant", commandesSoignant);
      fragment.setArguments(args);
      return  fragment;
  }

  /**
   * Saves patient, user and service as parcelables; onActivityCreated takes them again from the
   * application or the host activity, not from this bundle.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putParcelable("patient", patient);
      outState.putParcelable("user", user);
      outState.putParcelable("service", service);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      rootView = inflater.inflate(R.layout.fragment_commandes_list, container, false);
      return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      if(getArguments() != null){
          commandesSoignant = getArguments().getBoolean("commandesSoignant", false);
      }

    listView = (ListView) rootView.findViewById(R.id.commandes_liste);
    addButton = (Button) rootView.findViewById(R.id.commandes_btn_addcommande);
    emptyMessage = (TextView) rootView.findViewById(R.id.commandes_list_message);

      // The two modes differ in where the data comes from: the application's current user and
      // service for the user's orders, the hosting DossierActivity for a patient's orders. Patient
      // mode needs the activity to be a DossierActivity and a parent fragment to exist.
      if(commandesSoignant){

          // UTILISATEUR & SERVICE
          user = getApplicationInstance().currentUser;
          service = getApplicationInstance().currentService;
          commandes = user.getCommandes();
          fragmentManager = getFragmentManager();
          emptyMessage.setText(R.string.commandes_list_message_soignant);

      }else {
          // PATIENT
          DossierActivity patientActivity = (DossierActivity) activity;
          patient = patientActivity.patient;
          user = patientActivity.user;
          service = patientActivity.getService();
          commandes = patient.getCommandes();
          fragmentManager = getParentFragment().getChildFragmentManager();
          emptyMessage.setText(R.string.commandes_list_message);
      }

    CommandesFragment dossierFragment = getDossierFragment();
    if (dossierFragment != null) {
        dossierFragment.updateTitle();
    }

      // Runs before the adapter exists; it reads only the commandes list.
      updateEmptyState();
      adapter = new CommandeAdapter(activity, commandes);
      listView.setAdapter(adapter);
      listView.setOnCreateContextMenuListener(this);

      // Add button rule: in patient mode the parent CommandesFragment must allow creation; in user
      // mode the host CommandesSoignantActivity must be offline or hold a permission that allows
      // creation. With no parent or no activity it stays hidden.
      boolean vis = false;

      if(!commandesSoignant) {
          if (getDossierFragment() != null) {
              vis = getDossierFragment().canCreate();
          }
      }else {
          if (getActivity() != null) {
              PermissionActivity f = (CommandesSoignantActivity) getActivity();
              vis = f.isOffline() || (f.getPermission() != null && f.getPermission().canCreate());
          }
      }

      if (vis) {
          addButton.setVisibility(View.VISIBLE);
      } else {
          addButton.setVisibility(View.GONE);
      }

      // Captured so the anonymous listener can pass this fragment as dialog callback and as target
      // of CommandeFragment.
      final CommandesFragment2 fragment = this;
      addButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

              // When the service has order templates, a CommandeModeleDialog lets the user pick
              // one; otherwise, and always in user mode since getModeleCommandes returns null
              // there, a blank CommandeFragment replaces the list and the back stack entry returns
              // to it.
              ArrayList<Commande> commandes = getModeleCommandes();
              if(commandes != null && commandes.size() > 0) {
                  CommandeModeleDialog dialog = CommandeModeleDialog.newInstance(commandes,fragment,patient, service,user);
                  dialog.show(fragmentManager, "modeleCommandeDialog");
              }else {

                  CommandeFragment f = CommandeFragment.newInstance(patient, service, user, commandesSoignant);
                  f.setTargetFragment(fragment, 1);

                  fragmentManager.beginTransaction()
                          .replace(R.id.commandes_container, f,"fragToLoad")
                          .addToBackStack("commande_list")
                          .commit();
              }
          }
      });

      // Initial refresh from the server runs only when AppUtils reports that sync is possible;
      // otherwise the locally held orders are shown as they are.
      if (AppUtils.isSyncPossible(activity)) {
          fetchCommandes();
      }
  }

  /**
   * Permet de décider de l'affichage de l'action {@link R.id#action_update}
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The refresh action is shown only when the parent fragment (patient mode) or the host
    // activity (user mode) grants access.
    MenuItem item = menu.findItem(R.id.action_update);
    if(item != null) {
        item.setVisible(!commandesSoignant ? getDossierFragment() != null && getDossierFragment().canAccess()
                : (getActivity() != null && (((CommandesSoignantActivity) getActivity()).canAccess())));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int menuItemId = item.getItemId();
    if (menuItemId == R.id.action_update) {
      // The manual refresh only requires a network connection, while the automatic one in
      // onActivityCreated uses isSyncPossible.
      if (AppUtils.isNetworkAvailable(activity, false)) {
        fetchCommandes();
      } else {
        Toast.makeText(
            getActivity(),
            R.string.error_need_valid_connection,
            Toast.LENGTH_SHORT).show();
      }
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /*
   * gestion du menu contextuel
   * 
   * @see
   * android.support.v4.app.Fragment#onCreateContextMenu(android.view.ContextMenu
   * , android.view.View, android.view.ContextMenu.ContextMenuInfo)
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (v.getId() == listView.getId()) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // info.position indexes the adapter, so selectedCommande is the order under the long press.
      selectedCommande = adapter.getItem(info.position);

        if (selectedCommande == null) {
            return;
        }

        // Checks run in order and each one ends without adding any item: orders that are not
        // deletable get no action at all, and orders with a server id (> 0) need the network
        // because their deletion is sent to the web service. Local orders (id <= 0) can be handled
        // offline.
        if(!selectedCommande.isSupprimable()){
            Toast.makeText(activity, R.string.error_command_actions_impossible, Toast.LENGTH_SHORT).show();
            return;
        }

        if (selectedCommande.getId() > 0 && !AppUtils.isNetworkAvailable(activity, false)) {
            Toast.makeText(activity, R.string.error_command_no_action_available, Toast.LENGTH_SHORT).show();
            return;
        }

        menu.setHeaderTitle(getString(R.string.commande_context_menu_title, selectedCommande.getNumero()));

        // Items get ids 0, 1, ... in list order, so with only delete allowed, delete gets id 0;
        // onContextItemSelected matches on the title, not on the id.
        List<String> actions = new ArrayList<String>();

        // Edit rule: the parent fragment must allow updates in patient mode; in user mode the
        // activity must be offline or have a permission allowing updates.
        boolean vis1 = false;
        if(!commandesSoignant){
            if(getDossierFragment() != null && getDossierFragment().canUpdate()){
                vis1 = true;
            }
        }else{
            if(getActivity() != null){
                PermissionActivity f = (CommandesSoignantActivity) getActivity();
                if(f.isOffline() || (f.getPermission() != null && f.getPermission().canUpdate())){
                    vis1 = true;
                }
            }
        }

        if(vis1){
            // Edition
            actions.add(getString(R.string.btn_modifier));
        }

        // Delete follows the same pattern with canDelete, and being offline grants it in both
        // modes.
        boolean vis2 = false;
        if(!commandesSoignant) {
            if(getDossierFragment() != null){
                PermissionFragment f = getDossierFragment();
                if(f.isOffline() || (f.getPermission() != null && f.getPermission().canDelete())){
                    vis2 = true;
                }
            }
        }else{
            if(getActivity() != null){
                PermissionActivity f = (CommandesSoignantActivity) getActivity();
                if(f.isOffline() || (f.getPermission() != null && f.getPermission().canDelete())){
                    vis2 = true;
                }
            }

        }

        if(vis2){
             // Deletion
            actions.add(getString(R.string.btn_supprimer));
        }

      for (int i = 0; i < actions.size(); i++) {
        menu.add(0, i, i, actions.get(i));
      }

    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.support.v4.app.Fragment#onContextItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Titles are compared upper-cased against the same string resources used to build the menu.
    String selectedAction = item.getTitle().toString().toUpperCase(), edit_action = getString(
        R.string.btn_modifier).toUpperCase(),
        del_action = getString(R.string.btn_supprimer)
            .toUpperCase();
    if (selectedAction.equals(edit_action)) {

      // Edit reuses CommandeFragment with the selected order; its result comes back in
      // onActivityResult under request code 1.
      CommandeFragment f = CommandeFragment.newInstance(
          this.patient, this.service, this.user, this.selectedCommande, this.commandesSoignant);
      f.setTargetFragment(this, 1);

      fragmentManager.beginTransaction()
          .replace(R.id.commandes_container, f,"fragToLoad")
          .addToBackStack("commande_list")
          .commit();

    } else if(selectedAction.equals(del_action)) {
      // Captures the order chosen now; the dialog callback uses this copy rather than the field.
      final Commande selectedCommande = this.selectedCommande;
      new android.support.v7.app.AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle(R.string.alert_dialog_delete_title).setMessage(
              getString(
                  R.string.alert_dialog_delete_msg,
                  "cette commande"))
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Orders with a server id are deleted remotely first, and local removal happens in
              // deliver only when the server answers true. Local-only orders are removed at once.
              // With a server id but no network, the confirmation does nothing.
              if (selectedCommande.getId() > 0)
              {
                if (AppUtils.isNetworkAvailable(activity, false)) {
                  LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                  params.put("jsonCommandeId", String.valueOf(selectedCommande.getId()));
                  WsServiceTask task = new WsServiceTask(activity,
                      CommandesFragment2.this, getSession(),
                      "SupprimeCommande", params);
                  task.execute();
                }
              }
              else
                removeCommande(selectedCommande);
            }
          }).setNegativeButton(android.R.string.cancel, null).show();
    }
    return true;
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 is the one set on every CommandeFragment launched from this fragment.
    switch (requestCode) {
      case 1:
        if (resultCode == Activity.RESULT_OK) {
          if (data != null) {
            // When sync is possible the order is sent as JSON to ValideCommande and local state is
            // updated in deliver. Otherwise it is added to the owner's list unless it has the same
            // id as selectedCommande, which marks an edit of an order already in the list.
            nouvelleCommande = data.getParcelableExtra("nouvelleCommande");
            if (AppUtils.isSyncPossible(getActivity())) {
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                params.put("jsonCommande", new com.google.gson.Gson().toJson(nouvelleCommande));
                WsServiceTask task = new WsServiceTask(activity, this,
                    getSession(), "ValideCommande", params);
                task.execute();
            } else {
              if(selectedCommande == null || nouvelleCommande.getId() != selectedCommande.getId()) {
                if(commandesSoignant)
                  this.user.addCommande(nouvelleCommande);
                else
                  this.patient.addCommande(nouvelleCommande);
              }
              refreshList();
            }
          } else {
            // An OK result without data only refreshes the list.
            refreshList();
          }
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  public void deliver(Object response) {
    // Each reply carries the web-service method name as key; a branch runs only when both the key
    // and the expected value type match. Every reply, matched or not, ends with the progress
    // dialog dismissed and the list refreshed.
    KeyValueEntry entry = (KeyValueEntry) response;
    if (entry.key.equals("ValideCommande")
        && entry.getValue() instanceof SoapPrimitive) {
      SoapPrimitive soapPrimitive = (SoapPrimitive) entry.getValue();

      Commande commande = new com.google.gson.Gson().fromJson(soapPrimitive.toString(),
          Commande.class);
      CommandeDto commandeDs = new CommandeDto(activity.getApplicationContext());
      commandeDs.open();
      // All local writes for one reply share a transaction; endTransaction in finally rolls back
      // unless setTransactionSuccessful was reached.
      commandeDs.getDatabase().beginTransaction();
      try {
        // An order that already had a server id is updated in place. A local draft is replaced:
        // the server copy is inserted and added to the owner, then the draft is removed from the
        // owner and from the database.
        if(nouvelleCommande.getId() > 0)
          commandeDs.update(commande);
        else {
          commandeDs.insert(commande);
          if(commandesSoignant){
              this.user.addCommande(commande);
              this.user.deleteCommande(nouvelleCommande);
          }else {
              this.patient.addCommande(commande);
              this.patient.deleteCommande(nouvelleCommande);
          }
          commandeDs.delete(nouvelleCommande);
        }

        commandeDs.getDatabase().setTransactionSuccessful();
      } catch (Exception e) {

        StringBuilder sb = new StringBuilder();
        sb.append("Erreur lors de la modification de la commande #")
          .append(nouvelleCommande);
      }
      finally {
        commandeDs.getDatabase().endTransaction();
        commandeDs.close();
      }

    } else if ((entry.key.equals("GetCommandes")
        && entry.getValue() instanceof SoapObject)) {
        SoapObject result = (SoapObject) entry.getValue();

        SoapEntityList<Commande> commandesWS = new SoapEntityList<Commande>(
          Commande.class).fromSoapObject(result);

        CommandeDto dal = new CommandeDto(activity.getApplicationContext());
        dal.open();
        dal.getDatabase().beginTransaction();
        try {
          // Replaces the stored orders for this patient and service with the server list and swaps
          // in the new list as the patient's in-memory list.
          dal.updateList(commandesWS, this.patient.getId(), this.service.getId());
          this.patient.setCommandes(commandesWS);

          dal.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {

          StringBuilder sb = new StringBuilder();
          sb.append("Erreur lors de la mise à jour des commandes du patient #")
          .append(this.patient.getId());

        } finally {
          dal.getDatabase().endTransaction();
          dal.close();
        }

    }else if((entry.key.equals("GetCommandesSoignant")
            && entry.getValue() instanceof SoapObject)){

      SoapObject result = (SoapObject) entry.getValue();

      SoapEntityList<Commande> commandesWS = new SoapEntityList<Commande>(
              Commande.class).fromSoapObject(result);

      CommandeDto dal = new CommandeDto(activity.getApplicationContext());
      dal.open();
      dal.getDatabase().beginTransaction();
      try {
          // Same replacement for the user's orders; the extra true argument selects the user-side
          // variant of updateList.
          dal.updateList(commandesWS, this.user.getId(), this.service.getId(), true);
          this.user.setCommandes(commandesWS);

          dal.getDatabase().setTransactionSuccessful();
      } catch (Exception e) {

          StringBuilder sb = new StringBuilder();
          sb.append("Erreur lors de la mise à jour des commandes du soignant #")
                  .append(this.user.getId());

      } finally {
          dal.getDatabase().endTransaction();
          dal.close();
      }

      }else if (entry.key.equals("SupprimeCommande")
              && entry.getValue() instanceof SoapPrimitive) {

          SoapPrimitive soapPrimitive = (SoapPrimitive) entry.getValue();
          // The server answers a boolean as text; only "true", in any letter case, removes the
          // order locally.
          boolean res = Boolean.parseBoolean(soapPrimitive.toString());
          if (res) {
              removeCommande(selectedCommande);
          }
      }

      if(progressDialog != null && progressDialog.isShowing())
          progressDialog.dismiss();

      refreshList();
  }

  private void updateEmptyState() {
    if (this.commandes.isEmpty()) {
      emptyMessage.setVisibility(View.VISIBLE);
    } else {
      emptyMessage.setVisibility(View.GONE);
    }
  }

  private void refreshList() {
    // Reads the owner's current list rather than the commandes field, because deliver may have
    // swapped it through setCommandes.
    adapter.refresh(commandesSoignant ? this.user.getCommandes() : this.patient.getCommandes());
    updateEmptyState();
  }

  /**
   * Deletes the order from the database and from the owner's list; an SQLException is ignored and
   * the list is refreshed in every case.
   */
  private void removeCommande(Commande commande) {
    CommandeDto commandeDs = new CommandeDto(
        activity.getApplicationContext());
    commandeDs.open();
    try {
      commandeDs.delete(commande);
      if(commandesSoignant)
          this.user.deleteCommande(commande);
      else
          this.patient.deleteCommande(commande);

    } catch (SQLException ex) {
    } finally {
      commandeDs.close();
      refreshList();
    }

  }

  /**
   * User mode sends the user id as data; patient mode sends a JSON array holding the single
   * patient id, e.g. ["42"]. Both add serv_code with the service id, and the reply reaches deliver
   * keyed by the method name.
   */
  private void fetchCommandes() {
      String method;
      LinkedHashMap<String, String> getParams = new LinkedHashMap<String, String>();

      if(commandesSoignant){
          method = "GetCommandesSoignant";
          getParams.put("data", user.getId());
      }else{
          method = "GetCommandes";
          List<String> idPatients = new ArrayList<String>();
          idPatients.add(this.patient.getId());
          getParams.put("data", new com.google.gson.Gson().toJson(idPatients));
      }

      getParams.put("serv_code", this.service.getId());
      WsServiceTask task = new WsServiceTask(activity, this, getSession(), method, getParams);
      progressDialog = ProgressDialog.show(getContext(),null,
              "Mise à jour des commandes");
      task.execute();
  }

    /**
     * Returns null in user mode, an empty list when there is no service or the lookup throws, and
     * otherwise the templates stored for the service.
     */
    private ArrayList<Commande> getModeleCommandes(){
        if(commandesSoignant)
            return null;
        ArrayList<Commande> lst = new ArrayList<Commande>();
        if(service != null) {
            CommandeDto dal = new CommandeDto(getActivity());
            dal.open();
            try {
                lst = dal.getListModele(this.service.getId());
            } catch (Exception e) {
                e.getMessage();
            } finally {
                dal.close();
            }
        }
        return  lst;
    }

}
