/*
 * Shows one internal message passed in the fragment arguments and, when it is still unread, marks
 * it read in memory, in the user's message list and in the local database, then asks the web
 * service to record the status. The service's answer comes back through deliver, which on a "true"
 * reply saves the message again with its pending-update flag cleared. initData reads rootView,
 * which only onCreateView assigns, so the view must exist before data is initialised. With no
 * message argument, the activity is switched to an empty compose form instead.
 */
package com.teltator.mobisoins.fragments;

import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.MessageActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.MessageInterne;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.MessageInterneDto;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.libs.PermissionFragment;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;

import java.util.LinkedHashMap;

import org.ksoap2.serialization.SoapPrimitive;

/**
 * Fragment showing a message's details.
 * 
 */
public final class MessageDetailFragment extends PermissionFragment implements ResultCallback<Object>
{
    /**
     * Creates an new instance of {@link MessageDetailFragment} passing the specified Message instance
     * 
     * @param message The message to show.
     */
    public static MessageDetailFragment newInstance(MessageInterne message)
    {
        MessageDetailFragment fragment = new MessageDetailFragment();

        Bundle arguments = new Bundle();
        // The key must match the one read in initData; a null message there makes initData open
        // the compose form.
        arguments.putParcelable("message", message);
        fragment.setArguments(arguments);

        return fragment;
    }

    private TextView expediteurView;
    private TextView destView;
    private TextView autresDestView;
    private TextView dateView;
    private TextView messageView;
    private TextView patientView;
    private MessageInterne message;
    private Utilisateur user;
    private MessageInterneDto messageDto;
    private View rootView;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void initViews()
    {
        setContentLayoutId(R.layout.fragment_details_message);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void initData(Bundle savedInstanceState)
    {
        // Needed so onPrepareOptionsMenu runs and can toggle the reply item.
        setHasOptionsMenu(true);

        // The hosting activity must be a MessageActivity, otherwise this cast throws
        // ClassCastException.
        user = ((TeltatorApplication) ((MessageActivity) activity).getApplication()).currentUser;
        messageDto = new MessageInterneDto(activity);

        // Bind views
        expediteurView = (TextView) rootView.findViewById(R.id.message_expdt);
        // rootView is null if onCreateView has not run yet, which would make these lookups fail.
        destView = (TextView) rootView.findViewById(R.id.message_dest);
        autresDestView = (TextView) rootView.findViewById(R.id.message_autres_dest);
        dateView = (TextView) rootView.findViewById(R.id.message_date);
        messageView = (TextView) rootView.findViewById(R.id.message_show_message);
        patientView = (TextView) rootView.findViewById(R.id.message_patient);

        if (getArguments() != null)
        {
            message = getArguments().getParcelable("message");
        }

        if (message != null)
        {
            // fill view
            expediteurView.setText(message.getExpediteur());
            destView.setText(message.getDestinataire());

            // Other recipients are shown only for a non-empty list, joined with commas, e.g.
            // ["a","b"] gives "a,b".
            if (message.getAutresDestinataires() != null && message.getAutresDestinataires().size() > 0)
                autresDestView.setText(StringUtils.join(message.getAutresDestinataires(), ","));

            dateView.setText(DateUtils.formatDateTimeShort(message.getDateEmission()));
            messageView.setText(message.getMessage());
            patientView.setText(message.getPatient());

            // Only an unread message triggers the update, so reopening a read message writes and
            // sends nothing.
            if (!message.isLu())
            {
                if (message != null)
                {
                    message.setLu(true);
                    // The in-memory list is updated before the database write, so it shows the
                    // message as read even if that write fails.
                    user.updateMessageStatusInList(message);

                    try
                    {
                        // true flags the local row as changed but not yet confirmed; deliver
                        // clears the flag once the server acknowledges.
                        updateStatus(true);
                    }
                    catch (Exception e)
                    {
                        // The status is not sent when it could not be saved locally
                        return;
                    }
                    catch (Throwable e)
                    {
                        if (AppUtils.isNetworkAvailable(activity, false))
                            sendStatusUpdate();

                        throw e;
                    }

                    // The server is contacted only after the local save succeeded and when the
                    // network check passes; otherwise the row keeps its updated flag.
                    if (AppUtils.isNetworkAvailable(activity, false))
                        sendStatusUpdate();
                }
            }
        }
        else
        {
            // Aucun message selectionné : show form
            ((MessageActivity) activity).showFragment(MessageFormFragment.newInstance(null, false));
        }
    }
    
    @Override
    public final Permission getPermission()
    {
        return buildPermission(UserPermissions.MESSAGERIE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept so initData can bind its views from the inflated layout.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        
        MenuItem replyMenu = menu.findItem(R.id.action_reply_message);
        if (replyMenu != null)
            replyMenu.setVisible(AppUtils.isNetworkAvailable(activity, false) && buildPermission(UserPermissions.MESSAGERIE).canCreate());
    }

    private void sendStatusUpdate()
    {
        LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

        // The id is sent as a decimal string, e.g. 42 becomes "42".
        parameters.put("messageId", Integer.toString(message.getId()));

        // The method name must match the key checked in deliver, or the reply is ignored.
        WsServiceTask task = new WsServiceTask(activity, this, ((TeltatorApplication) activity.getApplication()).credentials, "UpdateMessageStatus",
                parameters, true, "Envoi des données");
        task.execute();
    }

    @Override
    public final void deliver(Object result)
    {
        // The callback is only expected to receive KeyValueEntry results; any other type would
        // throw ClassCastException.
        KeyValueEntry entry = (KeyValueEntry) result;

        // Replies from other web-service methods routed to this callback are ignored.
        if (!entry.key.equals("UpdateMessageStatus"))
            return;

        if (entry.getValue() instanceof SoapPrimitive)
        {
            SoapPrimitive value = (SoapPrimitive) entry.getValue();
            // Boolean.valueOf yields true only for "true" in any letter case; any other reply
            // counts as failure and leaves the flag set.
            boolean success = Boolean.valueOf(value.toString());

            if (success)
            {
                try
                {
                    updateStatus(false);
                }
                catch (Exception e)
                {
                    // A failed save is only logged, so the local row stays flagged as updated.
                    Log.e("MessageDetailFragment", String.format("Erreur MAJ statut du message #%d", message.getId()), e);
                }
            }
        }
    }

    private void updateStatus(boolean isUpdated) throws Exception
    {
        // The flag is set on the in-memory message before the write, so it keeps the new value
        // even when the database update fails.
        message.setUpdated(isUpdated);

        // Opened before the try so the finally block always closes a connection that was actually
        // opened.
        messageDto.open();
        try
        {
            messageDto.update(message);
        }
        catch (SQLException e)
        {
            // SQLException is wrapped in a checked Exception with a readable message; other
            // runtime exceptions pass through unwrapped.
            throw new Exception("Impossible de mettre à jour le statut du message", e);
        }
        finally
        {
            // Closing here releases the database on success and on failure alike.
            messageDto.close();
        }
    }
}
