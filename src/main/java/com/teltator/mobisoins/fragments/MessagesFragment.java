/*
 * Shows the sent or received internal messages of the user held by the host MessagerieActivity,
 * reading them from that user after it is synced with the local database. initData reads the
 * folder from the "type" argument, finds the list and empty views, loads the messages, and
 * attaches the adapter and click handlers only if that first load found messages. A click opens
 * MessageActivity with the message, and a confirmed long click stores selectedMessage and starts
 * the server deletion. deliver then removes that same message from the local database and
 * refreshes the list.
 */
package com.teltator.mobisoins.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.MessageActivity;
import com.teltator.mobisoins.MessagerieActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.MessageInterne;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.MessageInterneDto;
import com.teltator.mobisoins.entities.datasources.UtilisateurDto;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.PermissionFragment;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.libs.WsVersion;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.ksoap2.serialization.SoapPrimitive;

/**
 * Lists the internal messages of one folder for the current user. Long-click deletion goes through
 * the web service, and the reply arrives in deliver.
 */
public final class MessagesFragment extends PermissionFragment implements
		ResultCallback<Object> {
	List<MessageInterne> messages = new ArrayList<MessageInterne>();
	MessageAdapter adapter;
	ListView listView;
	TextView emptyView;
	View rootView;
	MessagerieActivity messagerieActivity;
	Utilisateur utilisateur;
	/**
	 * Set only when the user confirms deletion, and read by deliver when the server answers.
	 */
	private MessageInterne selectedMessage;
	/**
	 * Chosen by the "type" argument and set to RECUS when that argument holds null.
	 */
	private MessageFolder folder;

	public static enum MessageFolder {
		RECUS, ENVOYES
	}

	@Override
	public final void initViews() {
		this.setContentLayoutId(R.layout.fragment_messages);
	}

	@Override
	public final void initData(Bundle savedInstanceState) {
		// The host activity must be a MessagerieActivity, because the user is read from it and
		// written back to it.
		messagerieActivity = (MessagerieActivity) activity;
		utilisateur = messagerieActivity.getUtilisateur();
		if (getArguments() != null) {
			folder = (MessageFolder) getArguments()
					.getSerializable("type");
			if (folder == null) {
				folder = MessageFolder.RECUS;
			}
		}

		// The views are found before refreshMessages runs, because that method toggles their
		// visibility.
		listView = (ListView) rootView.findViewById(R.id.listview_messages);
		emptyView = (TextView) rootView.findViewById(R.id.empty_messages_list);

		// Chargement des messages du user
		refreshMessages();

		// The adapter and both item listeners are created only when the first load finds messages.
		// Otherwise only the empty view is shown.
		if ((messages != null) && (messages.size() > 0)) {
			// Bind MessageAdapter to listView
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			adapter = new MessageAdapter(activity, messages);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					MessageInterne m = adapter.getMessageAt(position);
					Bundle bundle = new Bundle();
					// Envoi du message en tant que parametre
					bundle.putParcelable("message", m);
					// Lancement de l'activite d'affichage du message
					AppUtils.launchActivity(getActivity(),
							MessageActivity.class, bundle, -1);
				}
			});
			// Deletion by long click is offered only when credentials exist and the web service is
			// at least version 1.79.9.17.
			if ((getApplicationInstance().credentials != null)
					&& WsVersion.isAtLeast("1.79.9.17")) {
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int i, long l) {
						// Stored in the field only once the user confirms, because deliver deletes
						// that message locally once the server confirms.
						final MessageInterne message = (MessageInterne) parent.getAdapter()
								.getItem(i);
						if (message != null) {
							new AlertDialog.Builder(activity)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle(R.string.alert_dialog_delete_title)
									.setMessage(
											activity.getResources()
													.getString(
															R.string.alert_dialog_delete_msg,
															"ce message"))
									.setPositiveButton(android.R.string.yes,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Stored before the task starts, so deliver deletes
													// this exact message locally.
													selectedMessage = message;
													new MessageDeleteListener(
															MessagesFragment.this,
															message).onClick(dialog, which);
												}
											})
									.setNegativeButton(android.R.string.no,
											null).create().show();
						} else {
							Toast.makeText(activity,
									R.string.error_deleting_message,
									Toast.LENGTH_SHORT).show();
						}
						// Returning true consumes the long click, so the item click that opens the
						// message does not also fire.
						return true;
					}
				});
			}
		} else {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	public final Permission getPermission() {
		return buildPermission(UserPermissions.MESSAGERIE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field because initData looks up its views in this root.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem newMessage = menu.findItem(R.id.action_new_message);
		if (newMessage != null) {
			// Recomputed each time the menu is prepared. The item shows only with a network and
			// with create permission on MESSAGERIE.
			newMessage.setVisible(AppUtils.isNetworkAvailable(
					messagerieActivity.getApplicationContext(), false)
					&& buildPermission(UserPermissions.MESSAGERIE).canCreate());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_new_message:
			Bundle bundle = new Bundle();
			// On envoie un message vide pour la création. Permet de distinguer
			// la création de l'affichage.
			bundle.putParcelable("message", null);
			// Lancement de l'activite d'affichage (et creation du nouveau
			// message)
			AppUtils.launchActivity(getActivity(), MessageActivity.class,
					bundle, -1);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final void deliver(Object result) {
		// The result is cast to KeyValueEntry, whose key names the web-service method that
		// answered.
		KeyValueEntry compoundResult = (KeyValueEntry) result;

		if (compoundResult.key.equals("SupprimeMessage")) {
			Object obj = compoundResult.getValue();
			// Only a SoapPrimitive whose text parses as "true" (case ignored) counts as success.
			// Any other reply leaves the local data untouched.
			if (obj instanceof SoapPrimitive) {
				if (Boolean.parseBoolean(((SoapPrimitive) obj).toString())) {
					// Le message est supprimé côté serveur. On le supprime
					// aussi dans la base locale
					MessageInterneDto messageInterneDto = new MessageInterneDto(
							activity.getApplicationContext());
					messageInterneDto.open();
					// A failed local delete is reported, and the database is closed either way.
					try {
						// A failed local delete shows a toast, and the refresh below still runs.
						messageInterneDto.delete(selectedMessage);
					} catch (Exception e) {
						Toast.makeText(activity,
								R.string.error_deleting_message,
								Toast.LENGTH_SHORT).show();
					} finally {
						messageInterneDto.close();
					}
				}
			}
		}
		// On force le rafraichissement de la liste dans tous les cas
		refreshMessages();
	}

	/**
	 * Stores the folder under "type", the key initData reads back.
	 */
	public static MessagesFragment newInstance(MessageFolder type) {
		MessagesFragment fragment = new MessagesFragment();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Makes sure the current user exists in the local database, inserting it if missing, then
	 * reloads it by key so its messages come from the database. On success the reloaded user is
	 * pushed back to the activity. On SQLException the database is closed and the activity is not
	 * updated. Any other throwable closes the database, pushes the current user to the activity
	 * and is rethrown.
	 */
	private void loadUtilisateur() {
		boolean isOk = false;
		UtilisateurDto utilisateurDao = new UtilisateurDto(getActivity());
		utilisateurDao.open();
		try {
			if (utilisateur != null) {
				if (!utilisateurDao.exists(utilisateur)) {
					utilisateurDao.insert(utilisateur);
				}
				utilisateur = utilisateurDao.get(utilisateur.getCle());
				isOk = true;
			}
		} catch (SQLException e) {
			utilisateurDao.close();
			return;
		} catch (Throwable e) {
			utilisateurDao.close();
			messagerieActivity.setUtilisateur(utilisateur);
			throw e;
		}
		utilisateurDao.close();
		if (isOk) {
			messagerieActivity.setUtilisateur(utilisateur);
		}
	}

	/**
	 * Reloads the user, then takes its sent list for ENVOYES and its received list for anything
	 * else. If the user is null, nothing changes, including visibility. The adapter is updated
	 * only when it was created during initData.
	 */
	private void refreshMessages() {
		loadUtilisateur();
		if (utilisateur != null) {
			switch (folder) {
			case ENVOYES:
				messages = utilisateur.getMessagesEnvoyes();
				break;
			case RECUS:
			default:
				messages = utilisateur.getMessagesRecus();
			}
			if ((messages != null) && (messages.size() > 0)) {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				if (adapter != null) {
					adapter.setMessages(messages);
				}
			} else {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Caches the four text views of a row so recycled rows skip findViewById.
	 */
	public static final class MessageViewHolder {
		TextView expDateView;
		TextView dateView;
		TextView titleView;
		TextView messageView;
	}

	public final class MessageAdapter extends BaseAdapter {
		private Context context;
		/**
		 * The constructor replaces this with the fragment's list itself, so the two start out as
		 * the same list object.
		 */
		private List<MessageInterne> items = new ArrayList<MessageInterne>();

		MessageAdapter(Context context, List<MessageInterne> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getMessageAt(position);
		}

		public MessageInterne getMessageAt(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the message's own id.
			return getMessageAt(position).getId();
		}

		private void clearItems() {
			items.clear();
		}

		public void setMessages(List<MessageInterne> messages) {
			// The messages are copied before items is cleared because items can be the same list
			// object as the argument. Clearing first would then empty the source and leave the
			// adapter empty.
			List<MessageInterne> listeMessages = new ArrayList<MessageInterne>();
			for (MessageInterne message : messages) {
				listeMessages.add(message);
			}
			clearItems();
			items.addAll(listeMessages);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			// A new row is inflated only when no recycled view is supplied. Its holder is stored
			// as the view's tag, and recycled rows reuse that tag.
			if (convertView == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.list_item_message, parent, false);

				MessageViewHolder viewHolder = new MessageViewHolder();
				viewHolder.expDateView = (TextView) view
						.findViewById(R.id.msg_expdt);
				viewHolder.dateView = (TextView) view
						.findViewById(R.id.msg_date);
				viewHolder.titleView = (TextView) view
						.findViewById(R.id.msg_titre);
				viewHolder.messageView = (TextView) view
						.findViewById(R.id.msg_message);

				view.setTag(viewHolder);
			} else {
				view = convertView;
			}

			MessageViewHolder holder = (MessageViewHolder) view.getTag();

			MessageInterne message = getMessageAt(position);
			// The emission date is parsed as a day and compared with today truncated to midnight.
			// When they are equal, the row shows only the time, for example "14:05". On any other
			// day, or if parsing gives null, it shows only the date.
			Date dateEnvoi = DateUtils.parseDate(message.getDateEmission(),
					"yyyy-MM-dd");
			Date today = DateUtils.truncateToDay(GregorianCalendar
					.getInstance().getTime());
			String dateMessage;
			if ((dateEnvoi != null)
					&& (dateEnvoi.getTime() == today.getTime())) {
				// C'est aujourd'hui
				dateMessage = DateUtils.reformatDateTime(
						message.getDateEmission(), "HH:mm");
			} else {
				// C'est un autre jour
				dateMessage = DateUtils
						.formatDateOnly(message.getDateEmission());
			}

			// Sent messages show the recipient, all others show the sender.
			holder.expDateView.setText(message.isOutbox() ? message
					.getDestinataire() : message.getExpediteur());
			holder.dateView.setText(dateMessage);
			holder.titleView.setText(message.getTitre());
			holder.messageView.setText(message.getMessage());

			// Gestion du style en fonction de l'etat du message (lu ou non)
			if (message.isInbox() && !message.isLu()) {
				// Nouveau
				holder.expDateView.setTextColor(ContextCompat.getColor(context,
						R.color.teltator_blue));
				holder.expDateView.setTypeface(null, Typeface.BOLD_ITALIC);
				holder.titleView.setTextColor(ContextCompat.getColor(context,
						R.color.teltator_blue));
				holder.titleView.setTypeface(null, Typeface.BOLD_ITALIC);
			} else {
				// Déjà lu
				holder.expDateView.setTextColor(ContextCompat.getColor(context,
						android.R.color.primary_text_dark));
				holder.expDateView.setTypeface(null, Typeface.NORMAL);
				holder.titleView.setTextColor(ContextCompat.getColor(context,
						android.R.color.primary_text_dark));
				holder.titleView.setTypeface(null, Typeface.NORMAL);
			}

			return view;
		}
	}
}
