package com.teltator.mobisoins.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.AppConfig;
import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.MessageActivity;
import com.teltator.mobisoins.MessagerieActivity;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.MessageInterne;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Personnel;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.MessageInterneDto;
import com.teltator.mobisoins.entities.datasources.PatientDto;
import com.teltator.mobisoins.entities.datasources.PersonnelDto;
import com.teltator.mobisoins.libs.BaseFragment;
import com.teltator.mobisoins.libs.MultiSpinner;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;
import com.teltator.mobisoins.webservice.KeyValueEntry;
import com.teltator.mobisoins.webservice.ResultCallback;
import com.teltator.mobisoins.webservice.WsServiceTask;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.ksoap2.serialization.SoapPrimitive;

/**
 * Fragment allowing the user to compose a new message
 * 
 */
public final class MessageFormFragment extends BaseFragment implements ResultCallback<Object>
{
    /**
     * Creates and instance of {@link MessageFormFragment} passing {@code message} as arguments to use.
     * 
     * @param message  Initial message to add as content of mail reply
     * @return  A newly created MessageFormFragment instance
     */
    public static MessageFormFragment newInstance(MessageInterne message)
    {
        // Same as newInstance(message, false): a plain reply, or a new message when message is
        // null.
        return newInstance(message, false);
    }

    /**
     * Creates and instance of {@link MessageFormFragment} passing {@code message} as arguments to use.
     * 
     * @param message  Initial message to add as content of mail reply
     * @param replyToAll  Whether all recipients should be addressed in reply
     * @return  A newly created MessageFormFragment instance
     */
    public static MessageFormFragment newInstance(MessageInterne message, boolean replyToAll)
    {
        MessageFormFragment fragment = new MessageFormFragment();

        Bundle arguments = new Bundle();
        // Both keys are read back in onActivityCreated; a null message means a new composition
        // rather than a reply.
        arguments.putParcelable("message", message);
        arguments.putBoolean("replyToAll", replyToAll);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Creates an empty instance of {@link MessageFormFragment}, passing arguments to use.
     * 
     * @return  A newly created MessageFormFragment instance
     */
    public static MessageFormFragment newEmptyInstance()
    {
        return newInstance(null, false);
    }

    private EditText subjectEdit;
    private EditText bodyEdit;
    private TextView destView;
    private MessageInterneDto messageDto;
    private PersonnelDto personnelDto;
    private LinearLayout patientLayout;
    private MessageInterne originalMessage;
    List<Personnel> personnels;
    List<Patient> patients;
    private ProgressDialog progressDialog;
    /**
     * Updated draft instance to be sent
     */
    private final MessageInterne draft = new MessageInterne();
    /**
     * {@code true} if the current message is a reply, {@code false} otherwise.
     */
    private boolean isReply;
    /**
     * {@code true} if draft should be sent to every recipient, {@code false} otherwise
     */
    private boolean replyToAll;
    /**
     * Currently logged in user.
     */
    Utilisateur user;
    Spinner recipientSpinner;
    MultiSpinner personnelMultiSpinner;
    Spinner patientSpinner;
    String recipient;
    List<String> otherRecipients;
    String patientId;
    private View rootView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_form_message, container, false);
        
        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // The casts assume the fragment is hosted by MessageActivity.
        user = ((TeltatorApplication) ((MessageActivity) activity).getApplication()).currentUser;
        messageDto = new MessageInterneDto(activity);
        personnelDto = new PersonnelDto(activity);

        subjectEdit = (EditText) rootView.findViewById(R.id.form_msg_objet);
        bodyEdit = (EditText) rootView.findViewById(R.id.form_msg_message);
        recipientSpinner = (Spinner) rootView.findViewById(R.id.form_spinner_liste_personnel);
        patientSpinner = (Spinner) rootView.findViewById(R.id.form_spinner_liste_patient);
        personnelMultiSpinner = (MultiSpinner) rootView.findViewById(R.id.form_spinner_liste_personnel_2);
        patientLayout = (LinearLayout) rootView.findViewById(R.id.form_patient_layout);
        destView = (TextView) rootView.findViewById(R.id.form_msg_dest);

        // The draft gets a temporary id one below the value from getLastCreatedMessageId, so it
        // can be stored locally before the server assigns the real id in deliver.
        draft.setId(nextDraftId());
        draft.setUserId(user.getId());
        draft.setOutbox(true);
        draft.setBrouillon(true);
        draft.setExpediteur(user.getEmailInterne());
        draft.setLu(true); // Sent messages are marked as read by default

        if (getArguments() != null)
        {
            originalMessage = getArguments().getParcelable("message");
            // getBoolean gives false when the key is absent.
            replyToAll = getArguments().getBoolean("replyToAll");
        }

        if (originalMessage != null)
        {
            // Sent to the server as the "isReply" parameter.
            isReply = true;

            // Show dest view as fixed
            recipientSpinner.setVisibility(View.GONE);
            personnelMultiSpinner.setVisibility(View.GONE);
            destView.setVisibility(View.VISIBLE);
            patientLayout.setVisibility(View.GONE);

            // A reply always goes to the original sender and keeps the original patient.
            recipient = originalMessage.getExpediteur();
            patientId = originalMessage.getPatient();
            
            if (replyToAll)
            {
                // The view shows every address, but recipient stays the original sender;
                // fillDraftFromForm removes the sender from otherRecipients so it is not addressed
                // twice.
                otherRecipients = buildAutresDestinaires(originalMessage);
                destView.setText(StringUtils.join(otherRecipients, MultiSpinner.SEPARATOR));
            }
            else
            {
                // A plain reply addresses only the original sender.
                otherRecipients = null;
                destView.setText(recipient);
            }

            String title = String.format("Re : %s", originalMessage.getTitre());
            subjectEdit.setText(title);
            bodyEdit.setText(StringUtils.formatQuotedMessage(originalMessage));
        }
        else
        {
            // If this is not an answer, fetch available contacts to fill-in the spinner
            recipientSpinner.setVisibility(View.VISIBLE);
            personnelMultiSpinner.setVisibility(View.VISIBLE);
            destView.setVisibility(View.GONE);
            patientLayout.setVisibility(View.VISIBLE);

            // Fetch list of contacts
            progressDialog = ProgressDialog.show(activity, null, "Chargement des données");
            // Contacts and patients load off the UI thread; the spinners are only touched inside
            // runOnUiThread.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    personnels = loadPersonnels();

                    // Remove current user from contact list
                    personnels.remove(user);

                    // Fetch list of patients
                    patients = loadPatients();

                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                PersonnelAdapter adapter = new PersonnelAdapter(activity, personnels);
                                recipientSpinner.setAdapter(adapter);
                                recipientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                                {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                                    {
                                        // The tag is the internal email that
                                        // PersonnelAdapter.getView sets on each row.
                                        recipient = (String) view.getTag();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView)
                                    {
                                    }
                                });

                                PatientAdapter patientAdapter = new PatientAdapter(activity, patients);
                                patientSpinner.setAdapter(patientAdapter);
                                patientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                                {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                                    {
                                        // The "Aucun patient" entry carries a null id, so choosing
                                        // it leaves patientId empty and fillDraftFromForm sets no
                                        // patient.
                                        patientId = (String) view.getTag();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView)
                                    {
                                    }
                                });

                                PersonnelAdapter otherAdapter = new PersonnelAdapter(activity, personnels);
                                personnelMultiSpinner.setSelectedItems(null);
                                personnelMultiSpinner.setAdapter(otherAdapter, new MultiSpinner.MultiSpinnerListener()
                                {
                                    @Override
                                    public void onItemsSelected(SpinnerAdapter adapter, boolean[] selected)
                                    {
                                        // The list is rebuilt on every selection. Staff without an
                                        // internal email are skipped and the main recipient is
                                        // dropped, e.g. selecting A and B while A is the recipient
                                        // gives [B].
                                        otherRecipients = new ArrayList<String>();

                                        for (int i = 0; i < selected.length; i++)
                                        {
                                            if (selected[i])
                                            {
                                                Personnel personnel = (Personnel) adapter.getItem(i);
                                                if (personnel != null && !TextUtils.isEmpty(personnel.getEmailInterne()))
                                                    otherRecipients.add(personnel.getEmailInterne());
                                            }
                                        }

                                        if (otherRecipients.size() > 0 && otherRecipients.contains(recipient))
                                            otherRecipients.remove(recipient);
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                e.getMessage();
                            }
                            finally
                            {
                                // Dismissing in finally closes the dialog even when binding the
                                // adapters throws.
                                dismissProgress();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Builds the recipients of a reply to all: the original sender first, then the other recipients and the
     * original recipient, without the current user.
     */
    private List<String> buildAutresDestinaires(MessageInterne message)
    {
        // Order: other recipients, then the original recipient, with the sender first and the
        // current user removed. For example, sender s, recipient me and others ["", x] give [s, x,
        // me] and finally [s, x].
        List<String> list = new ArrayList<String>();

        if (message != null)
        {
            if (message.getAutresDestinataires() != null)
                list.addAll(message.getAutresDestinataires());

            // Only a leading empty entry is dropped; empty strings further on remain.
            if (list.size() > 0 && list.get(0).equals(""))
                list.remove(0);

            list.add(message.getDestinataire());
            list.add(0, message.getExpediteur());

            // List.remove drops only the first occurrence of the user's address.
            if (user != null && list.contains(user.getEmailInterne()))
                list.remove(user.getEmailInterne());
        }

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        MenuItem sendMenuItem = menu.findItem(R.id.action_send_message);
        MenuItem replyMenuItem = menu.findItem(R.id.action_reply_message);

        // The form always offers sending and never replying.
        replyMenuItem.setVisible(false);
        sendMenuItem.setVisible(true);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_send_message:

                // Fill-in draft from composition form
                fillDraftFromForm();

                // Fill-in message details
                draft.setDateEmission(DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));

                try
                {
                    // Validity is checked after the first fill, so an invalid draft is reported
                    // by a toast and the form stays open, without being saved or sent.
                    if (!draft.isValid())
                        throw new Exception("Le message n'est pas valide");

                    fillDraftFromForm();

                    if (!StringUtils.isEmpty(draft.getMessage()))
                    {
                        // Save draft into database
                        messageDto.open();
                        try
                        {
                            // The row is inserted under the temporary negative or decremented id
                            // set in onActivityCreated.
                            messageDto.insert(draft);
                        }
                        catch (SQLException e)
                        {
                            // The draft is still sent when it could not be saved locally
                        }
                        finally
                        {
                            messageDto.close();
                        }
                    }
                    else
                    {
                        throw new Exception("Le contenu du message est vide");
                    }
                }
                catch (Exception e)
                {
                    // Any Exception, whether an invalid draft or an empty body, shows its message,
                    // keeps the form open without sending and consumes the menu event.
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return true;
                }
                catch (Throwable e)
                {
                    // A non-Exception Throwable still triggers sending or closing before it is
                    // rethrown.
                    if (AppUtils.isNetworkAvailable(activity, false))
                        sendDraft();
                    else
                        closeAndReturn();

                    throw e;
                }

                // Don't send or update draft if there's no connectivity
                if (AppUtils.isNetworkAvailable(activity, false))
                    sendDraft();
                else
                    closeAndReturn();

                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Fill-in current message instance with form attributes
     */
    private void fillDraftFromForm()
    {
        String subject = subjectEdit.getText().toString();
        String body = bodyEdit.getText().toString();

        draft.setTitre(subject);
        draft.setMessage(body);
        draft.setDestinataire(recipient);
        
        if (otherRecipients != null && otherRecipients.size() > 0)
        {
            if (otherRecipients.contains(recipient))
                otherRecipients.remove(recipient);
            
            draft.setAutresDestinataires(otherRecipients);
        }

        if (!TextUtils.isEmpty(patientId))
        {
            draft.setPatient(patientId);
        }
    }

    /**
     * Sends the draft to the web service if it is valid
     */
    private void sendDraft()
    {
        if (draft.isValid())
        {
            LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

            Gson gson = new Gson();
            // The whole draft is serialized, including its temporary id and draft flag.
            String json = gson.toJson(draft);

            parameters.put("jsonMessage", json);
            parameters.put("isReply", Boolean.toString(isReply));

            WsServiceTask task = new WsServiceTask(activity, this, ((TeltatorApplication) activity.getApplication()).credentials, "SendMessage", parameters,
                    true, "Envoi des données");
            task.execute();
        }
        else
        {
            Toast.makeText(getActivity(), "Le message n'est pas valide", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void deliver(Object result)
    {
        KeyValueEntry entry = (KeyValueEntry) result;

        if (!entry.key.equals("SendMessage"))
            return;

        if (entry.getValue() instanceof SoapPrimitive)
        {
            SoapPrimitive primitive = (SoapPrimitive) entry.getValue();
            // The reply is the server's id for the message; any value above 0 means it was sent.
            // Integer.valueOf throws NumberFormatException on a non-numeric reply.
            int serverId = Integer.valueOf(primitive.toString());
            boolean sent = serverId > 0;

            if (sent)
            {
                int oldDraftId = draft.getId();

                draft.setId(serverId);
                draft.setBrouillon(false);

                messageDto.open();
                try
                {
                    // The local row is found by its temporary id and rewritten with the server id
                    // and the draft flag cleared.
                    messageDto.update(draft, oldDraftId);
                }
                catch (SQLException e)
                {
                    // The message has been sent even if the local copy could not be updated
                }
                finally
                {
                    messageDto.close();

                    // Close current fragment after sending successfully.
                    closeAndReturn();
                }
            }
            else
            {
                Toast.makeText(getActivity(), "ERREUR : Le message n'a pas été envoyé", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Generates the next draft id, one below the last created message id
     * 
     * @return int The value to use as draft id
     */
    private int nextDraftId()
    {
        int latestId = 0;

        messageDto.open();

        try
        {
            latestId = messageDto.getLastCreatedMessageId();
        }
        catch (SQLException e)
        {
            latestId = 0;
        }
        finally
        {
            messageDto.close();
        }

        // Pre-decrement returns one less than the stored id, e.g. 12 gives 11; a SQLException
        // gives -1.
        return --latestId;
    }

    final List<Personnel> loadPersonnels()
    {
        List<Personnel> list = null;

        personnelDto.open();
        try
        {
            list = personnelDto.getEmailContacts();
        }
        catch (SQLException e)
        {
            list = null;
        }
        finally
        {
            personnelDto.close();
        }

        // Sorting uses the natural order of Personnel; if it fails, a toast is shown and the list
        // is returned unsorted.
        if (list != null && list.size() > 0)
        {
            try
            {
                Collections.sort(list);
            }
            catch (Exception e)
            {
                Toast.makeText(activity, R.string.error_cant_sort_personnels, Toast.LENGTH_SHORT).show();
            }
        }

        // May be null when the query fails.
        return list;
    }

    /**
     * Load all Patient.
     * 
     * @return List<Patient>
     */
    final List<Patient> loadPatients()
    {
        List<Patient> list = null;
        PatientDto dto = new PatientDto(activity);

        try
        {
            list = dto.getList();
        }
        catch (SQLException e)
        {
            list = null;
        }
        finally
        {
            dto.close();
        }

        try
        {
            // The placeholder is added only to a non-empty list; an empty list stays empty.
            if (list != null && list.size() > 0)
            {
                Collections.sort(list);

                // Entry standing for no patient
                Patient defaultValue = new Patient();
                defaultValue.setId(null);
                defaultValue.setNom("Aucun patient");

                // The placeholder goes at index 0 so it is the spinner's initial selection.
                list.add(0, defaultValue);
            }
        }
        catch (Exception e)
        {
            Toast.makeText(activity, "Tri des patients impossible", Toast.LENGTH_SHORT).show();
        }

        return list;
    }

    /**
     * Dismiss progress dialog if visible
     */
    final void dismissProgress()
    {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Adapter holding the personnel the end-user can select as recipients in the form
     */
    public final class PersonnelAdapter extends BaseAdapter implements SpinnerAdapter
    {
        private List<Personnel> personnels = new ArrayList<Personnel>();

        @Override
        public final Object getItem(int index)
        {
            return getPersonnel(index);
        }

        private Context context;

        /**
         * Creates an adapter using {@code newPersonnels}
         * 
         * @param ctx
         *            The activity context
         * @param newPersonnels
         *            The list of personnel
         */
        public PersonnelAdapter(Context ctx, List<Personnel> newPersonnels)
        {
            context = ctx;
            // The adapter keeps the given list itself, so later changes to that list show up here.
            personnels = newPersonnels;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int getCount()
        {
            return personnels.size();
        }

        /**
         * Get a Personnel instance by its {@code position} in list.
         * 
         * @param position
         *            The position of the personnel in the adapter list
         */
        private Personnel getPersonnel(final int position)
        {
            return personnels.get(position);
        }

        @Override
        public final long getItemId(int position)
        {
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent)
        {

            TextView v = null;

            if (view == null)
            {
                LayoutInflater vi = LayoutInflater.from(context);
                // A row is inflated only when the spinner passes no view to reuse.
                view = vi.inflate(android.R.layout.simple_list_item_1, null);
            }

            v = (TextView) view.findViewById(android.R.id.text1);

            Personnel element = getPersonnel(position);
            v.setText(element.toString());
            // The email in the tag is what the recipient listener reads back.
            v.setTag(element.getEmailInterne());

            return view;
        }
    }

    public final class PatientAdapter extends BaseAdapter implements SpinnerAdapter
    {
        private List<Patient> patients = new ArrayList<Patient>();

        @Override
        public final Object getItem(int index)
        {
            return getPatient(index);
        }

        private Context context;

        /**
         * Creates an adapter using {@code newList}
         * 
         * @param ctx
         *            The activity context
         * @param newList
         *            The list of patients
         */
        public PatientAdapter(Context ctx, List<Patient> newList)
        {
            context = ctx;
            patients = newList;
        }

        @Override
        public final int getCount()
        {
            return patients.size();
        }

        /**
         * Get a Patient from instance by its {@code position} in list.
         * 
         * @param position
         *            The position of the patient in the adapter list
         */
        private Patient getPatient(final int position)
        {
            return patients.get(position);
        }

        @Override
        public final long getItemId(int position)
        {
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent)
        {
            TextView v = null;

            if (view == null)
            {
                LayoutInflater vi = LayoutInflater.from(context);
                view = vi.inflate(android.R.layout.simple_list_item_1, null);
            }

            v = (TextView) view.findViewById(android.R.id.text1);

            Patient element = getPatient(position);
            String name;

            // Shows the surname uppercased in AppConfig.locale, followed by the capitalized first
            // name only when that is not empty.
            if (TextUtils.isEmpty(StringUtils.capitalize(element.getPrenom())))
                name = element.getNom().toUpperCase(AppConfig.locale);
            else
                name = String.format("%s %s", element.getNom().toUpperCase(AppConfig.locale), StringUtils.capitalize(element.getPrenom()));

            v.setText(name);
            // The tag is the patient id, which is null for the placeholder entry.
            v.setTag(element.getId());

            return view;
        }
    }

    /**
     * Opens the message list and closes the current activity
     */
    private void closeAndReturn()
    {
        // The message list is launched before this activity finishes, so the user lands on it.
        AppUtils.launchActivity(activity, MessagerieActivity.class, null, -1);
        activity.finish();
    }
}
