/*
 * Polls the web service for new internal messages at a fixed rate, stores them and tells the rest
 * of the app. The scheduled runnable sends a GetMessages request whose minDate is the last
 * synchronisation marker in the database. The reply reaches deliver, which inserts the messages,
 * updates the current user's list, saves the new marker, broadcasts NEW_MESSAGES_ACTION and may
 * post a notification. The schedule is created in onCreate and torn down in onDestroy.
 */
package com.teltator.mobisoins.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.MessagerieActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.DbMarker;
import com.teltator.mobisoins.entities.MessageInterne;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.DbMarkerDto;
import com.teltator.mobisoins.entities.datasources.MessageInterneDto;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.Credentials;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.ksoap2.serialization.SoapPrimitive;

/**
 * Service synchronisant périodiquement la messagerie interne.
 */
public class UpdaterService extends Service implements ResultCallback<Object> {

	static final String			TAG	= String.format("%s: %s", "MOBISOINS", "UpdaterService (messagerie interne)");

	public static String NEW_MESSAGES_ACTION = "com.teltator.mobisoins.action.new_messages";

	private MessageInterneDto		messageDto;

	private DbMarker				marker;

	TeltatorApplication					app;

	private NotificationManagerCompat		notificationManager;

	private DbMarkerDto				markerDto;

	private ScheduledExecutorService			executor	= Executors.newScheduledThreadPool(5);

	/**
	 * Handle of the periodic job, used to skip rescheduling and to cancel the job in onDestroy.
	 */
	private ScheduledFuture<?>			syncTask;

	@Override
	public void onCreate() {
		super.onCreate();

		app = (TeltatorApplication) getApplication();
		notificationManager = TeltatorApplication.getNotificationManager();

		if (syncTask == null) {
			// Minutes between polls come from a string preference, 5 by default, and the first
			// poll also waits this long. A non-numeric value throws NumberFormatException.
			int delayMinutes = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("messagerie_sync_time", "5"));
			syncTask = executor.scheduleAtFixedRate(syncRunnable, delayMinutes, delayMinutes, TimeUnit.MINUTES);
			Log.i(TAG, String.format("Service started (running every %d minute(s)).", delayMinutes));
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = null;

		executor.shutdown();

		Log.i(TAG, "Service stopped.");
	}

	private final IBinder	binder			= new LocalBinder();

	/**
	 * Binder with no methods; binding gives callers only the connection.
	 */
	public final class LocalBinder extends Binder {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Only a GetMessages reply is handled; its SoapPrimitive text is JSON that maps the server's
	 * synchronisation stamp to the new messages.
	 */
	@Override
	public final void deliver(Object result) {
		KeyValueEntry entry = (KeyValueEntry) result;
		if (entry.key.equals("GetMessages")) {
			Object soapResult = entry.getValue();
			if (soapResult != null && soapResult instanceof SoapPrimitive) {
				SoapPrimitive primitive = (SoapPrimitive) soapResult;

				String lastSynchro = null;
				List<MessageInterne> messagesInternes = null;

				HashMap<String, ArrayList<MessageInterne>> map = new Gson().fromJson(primitive.toString(), new TypeToken<HashMap<String, ArrayList<MessageInterne>>>() {}.getType());

				// Only the entry visited last is kept, so with several entries HashMap iteration
				// order decides which one.
				for (Map.Entry<String, ArrayList<MessageInterne>> e : map.entrySet()) {
					lastSynchro = e.getKey();
					messagesInternes = e.getValue();
				}

				// An empty map leaves this null, and nothing is stored, marked or broadcast.
				if (messagesInternes != null) {
					getMessageDto().open();
					try {
						try {
							Utilisateur user = app.currentUser;

							// A poll brings only the new messages: they are added and the others kept.
							getMessageDto().insertList(messagesInternes);
							// Each message is also merged into the current user's in-memory list.
							for (MessageInterne messageInterne : messagesInternes) {
								user.updateMessageInList(messageInterne);
							}

							app.currentUser = user;

						} catch (Exception e) {
							// Returning without saving the marker means the next poll asks again
							// from the previous minDate.
							Log.e(TAG, "Message update failed.", e);
							return;
						} catch (Throwable t) {
							// For an Error rather than an Exception, the marker, broadcast and
							// notification still happen before it is rethrown.
							saveLastSynchro(lastSynchro);
							sendNewMessagesBroadcast();

							if (isNotificationEnabled() && messagesInternes.size() > 0) {
								notificationManager.notify(1, buildNotification(messagesInternes.size()));
							}
							throw t;
						}
						// Marquer le dernier enregistrement envoyé par le serveur
						saveLastSynchro(lastSynchro);
						sendNewMessagesBroadcast();

						// The fixed id 1 makes each new notification replace the previous one
						// instead of stacking.
						if (isNotificationEnabled() && messagesInternes.size() > 0) {
							notificationManager.notify(1, buildNotification(messagesInternes.size()));
						}
					} catch (SQLException e) {
						e.getMessage();
					} finally {
						// Closes the message store on every path, including the early return.
						getMessageDto().close();
					}
				}
			}
		}
	}

	private DbMarkerDto getMarkerDto() {
		if (markerDto == null) {
			markerDto = new DbMarkerDto(getApplicationContext());
		}
		return markerDto;
	}

	/**
	 * When the table returns nothing, the marker loaded earlier is kept, and that marker is null
	 * before any load.
	 */
	final DbMarker getMarker() {
		getMarkerDto().open();
		try {
			DbMarker m = markerDto.getMarkers();
			if (m != null) {
				marker = m;
			}
		} catch (SQLException e) {} finally {
			getMarkerDto().close();
		}
		return marker;
	}

	/**
	 * An empty stamp is replaced by the current time as yyyy-MM-dd HH:mm:ss. Nothing is written
	 * while getMarker has loaded no marker.
	 */
	private void saveLastSynchro(String lastSynchro) {
		if (StringUtils.isEmpty(lastSynchro)) {
			lastSynchro = DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss");
		}
		if (marker != null) {
			marker.setLastSynchro(lastSynchro);
			getMarkerDto().open();
			try {
				getMarkerDto().updateLastSynchro(marker);
			} finally {
				getMarkerDto().close();
			}
		}
	}

	private MessageInterneDto getMessageDto() {
		if (messageDto == null) {
			messageDto = new MessageInterneDto(getApplicationContext());
		}
		return messageDto;
	}

	private void sendNewMessagesBroadcast() {
		Intent intent = new Intent(NEW_MESSAGES_ACTION);
		sendBroadcast(intent);
	}

	private boolean isNotificationEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("messagerie_notification", false);
	}

	/**
	 * The count picks the plural text, and 0 falls back to the no-new-message string. Tapping
	 * opens MessagerieActivity, and FLAG_UPDATE_CURRENT reuses the same pending intent.
	 */
	private Notification buildNotification(int size) {
		NotificationCompat.Builder builder = AppUtils.createNotificationBuilder(this, "com.teltator.mobisoins.MESSAGERIE");
		builder.setContentTitle(getResources().getString(R.string.notif_messagerie_title));
		builder.setContentText((size > 0) ? getResources().getQuantityString(R.plurals.numberOfNewMessages, size, size) : getResources().getString(R.string.no_new_message));

		Intent intent = new Intent(this, MessagerieActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		return builder.build();
	}

	final Runnable syncRunnable = new Runnable() {
		@Override
		public final void run() {
			UpdaterService service = UpdaterService.this;
			try {

				// Nothing is requested while the application holds no current user or credentials.
				if (service.app.currentUser != null && service.app.credentials != null) {
					Log.i(TAG, DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + " -> CallMessageUpdate()");

					Credentials credentials = service.app.credentials;
					LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
					params.put("indi_code", service.app.currentUser.getId());
					// minDate is read from the database marker on each run, so it follows the
					// stamp that deliver saved last.
					params.put("minDate", service.getMarker().getLastSynchro());

					// The service is both the context and the callback, so the reply reaches
					// deliver.
					new SoapMessagesTask(service, service, credentials, params).execute();
				}
			} catch (Exception ex) {
				ex.getMessage();
			}
		}
	};

	/**
	 * GetMessages request whose inherited timeoutEnabled flag is set to false.
	 */
	static final class SoapMessagesTask extends WsServiceTask {

		SoapMessagesTask(Context context, ResultCallback<Object> callback, Credentials credentials, LinkedHashMap<String, String> params) {
			super(context, callback, credentials, "GetMessages", params);
			timeoutEnabled = false;
		}

	}

}
