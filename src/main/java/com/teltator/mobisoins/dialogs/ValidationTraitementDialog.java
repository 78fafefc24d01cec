/*
 * Records the administration and verification results of a treatment session and saves them.
 * onCreateDialog reads the session and user from the arguments and checks the TRAITEMENTS rights;
 * when all of them are missing it builds a disabled, cancel-only dialog. onActivityCreated then
 * binds the widgets, chooses which of the two sections to show and fills them from the session.
 * onStart installs the OK handler, which calls saveTraitement and closes the dialog only on true,
 * handing the updated session to the target fragment through onActivityResult. The widget fields
 * and traitement are package-visible because the four checkbox listeners change them directly.
 */
package com.teltator.mobisoins.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.MotifRefus;
import com.teltator.mobisoins.entities.Permission;
import com.teltator.mobisoins.entities.SeanceTraitement;
import com.teltator.mobisoins.entities.Utilisateur;
import com.teltator.mobisoins.entities.datasources.MotifRefusDto;
import com.teltator.mobisoins.entities.datasources.SeanceTraitementDto;
import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.entities.enumerations.UserPermissions;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import net.sqlcipher.SQLException;

import org.acra.ACRA;

public final class ValidationTraitementDialog extends android.support.v4.app.DialogFragment {

    /**
     * The session being edited. saveTraitement modifies it in place, and it is the object sent
     * back in the result; the refusal listeners also clear its motif fields.
     */
    SeanceTraitement traitement;
    EditText quantiteInput;
    EditText commentaireAdministrationInput;
    EditText commentaireVerificationInput;
    TextView administrationMessage;
    TextView verificationMessage;
    CheckBox administrationOkCheck;
    CheckBox administrationRefusCheck;
    CheckBox verificationOkCheck;
    CheckBox verificationRefusCheck;
    Spinner motifRefusAdministrationSpinner;
    Spinner motifRefusVerificationSpinner;
    LinearLayout administrationContainer;
    LinearLayout verificationContainer;
    Utilisateur utilisateur;
    /**
     * Filled by loadMotifsRefus, with the default motif at index 0 followed by the stored reasons.
     */
    List<MotifRefus> motifsRefus = new ArrayList<MotifRefus>();

    View dialogView;

    /**
     * Both objects travel in the arguments Bundle and are read back in onCreateDialog.
     */
    public static ValidationTraitementDialog newInstance(SeanceTraitement traitement, Utilisateur user){
        ValidationTraitementDialog dialog = new ValidationTraitementDialog();
        Bundle args = new Bundle();
        args.putParcelable("traitement", traitement);
        args.putParcelable("user", user);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are read here, before any use. traitement must be non-null because its libelle
        // becomes the title, and the user is needed later for the author checks and for stamping
        // the save.
        if(getArguments() != null){
            utilisateur = getArguments().getParcelable("user");
            traitement = getArguments().getParcelable("traitement");
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(traitement.getLibelle());

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_validation_traitement, null);
        builder.setView(dialogView);

        // Rights are tried in turn: being offline counts as full right, then canCreate, then
        // canUpdate, then canUpdateIfAuthor, and the first one that is true builds the full dialog
        // with OK. For example, an online user holding only canUpdateIfAuthor on TRAITEMENTS still
        // gets the OK button.
        boolean canCreate = isOffline();
        if(!canCreate){
            getPermission(UserPermissions.TRAITEMENTS);
            canCreate = getPermission(UserPermissions.TRAITEMENTS).canCreate();
        }
        if(!canCreate){
            boolean canUpdate = isOffline();
            if(!canUpdate){
                getPermission(UserPermissions.TRAITEMENTS);
                canUpdate = getPermission(UserPermissions.TRAITEMENTS).canUpdate();
            }

            if(!canUpdate){
                boolean canUpdateIfAuthor = isOffline();
                if(!canUpdateIfAuthor){
                    getPermission(UserPermissions.TRAITEMENTS);
                    canUpdateIfAuthor = getPermission(UserPermissions.TRAITEMENTS).canUpdateIfAuthor();
                }

                // Without any of the three rights, the form is disabled and only Cancel is
                // offered. onActivityCreated still runs on this disabled view.
                if(!canUpdateIfAuthor)
                {
                    Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
                    AppUtils.setViewEnabled(dialogView, false);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    return builder.create();
                }
            }
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(saveTraitement()){
                    Intent iResult = new Intent();
                    iResult.putExtra("traitement", traitement);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, iResult);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onStart(){
        super.onStart();
        // DialogFragment.onStart shows the dialog, and getButton only returns the buttons from
        // then on, so the OK handler is attached here, after super.onStart.
        final android.support.v7.app.AlertDialog alertDialog = (android.support.v7.app.AlertDialog) getDialog();
        if(alertDialog == null)
            return;
        Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(okButton == null)
            return;
        // The dialog stays open when the save is refused, so the entered data is kept.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(saveTraitement()){
                    Intent iResult = new Intent();
                    iResult.putExtra("traitement", traitement);
                    // Whoever showed this dialog must have set the target fragment and request
                    // code. The traitement extra carries the updated session.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, iResult);
                    alertDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        quantiteInput = (EditText) dialogView.findViewById(R.id.traitement_quantite_value);
        commentaireAdministrationInput = (EditText) dialogView.findViewById(R.id.traitement_commentaire_administration_value);
        commentaireVerificationInput = (EditText) dialogView.findViewById(R.id.traitement_commentaire_verification_value);
        administrationContainer = (LinearLayout) dialogView.findViewById(R.id.traitement_administration_container);
        verificationContainer = (LinearLayout) dialogView.findViewById(R.id.traitement_verification_container);
        administrationOkCheck = (CheckBox) dialogView.findViewById(R.id.traitement_administration_chk_yes);
        administrationRefusCheck = (CheckBox) dialogView.findViewById(R.id.traitement_administration_chk_no);
        verificationOkCheck = (CheckBox) dialogView.findViewById(R.id.traitement_verification_chk_yes);
        verificationRefusCheck = (CheckBox) dialogView.findViewById(R.id.traitement_verification_chk_no);
        administrationMessage = (TextView) dialogView.findViewById(R.id.traitement_administration_message);
        verificationMessage = (TextView) dialogView.findViewById(R.id.traitement_verification_message);
        motifRefusAdministrationSpinner = (Spinner) dialogView.findViewById(R.id.traitement_motifs_refus_administration);
        motifRefusVerificationSpinner = (Spinner) dialogView.findViewById(R.id.traitement_motifs_refus_verification);

        // Each listener keeps its yes/no pair exclusive. They are attached before the boxes are
        // prefilled below, so the setChecked calls there also run them whenever a state changes.
        administrationOkCheck.setOnCheckedChangeListener(new AdministrationOkListener(this));
        administrationRefusCheck.setOnCheckedChangeListener(new AdministrationRefusListener(this));
        verificationOkCheck.setOnCheckedChangeListener(new VerificationOkListener(this));
        verificationRefusCheck.setOnCheckedChangeListener(new VerificationRefusListener(this));

        // With both read rights, the shown section follows the stored results. With no result yet,
        // administration is shown. With both results recorded, verification is shown, but only to
        // the recorded verificateur while isATraiter holds. With only an administration result,
        // administration is shown again to its administrateur while isATraiter holds, and
        // verification to anyone else. With only a verification result, verification is shown to
        // its verificateur. With a single read right, each section follows its own right, so both
        // can end up hidden.
        try{
            if(canReadAdministration() && canReadVerification()){
                if(traitement.getAdministrationOK() == null && traitement.getVerificationOK() == null){
                    administrationContainer.setVisibility(View.VISIBLE);
                    verificationContainer.setVisibility(View.GONE);
                }
                else if(traitement.getAdministrationOK() != null){
                    if(traitement.getVerificationOK() != null){
                        if (!(utilisateur.getId().equals(traitement.getVerificateurId()) && traitement.isATraiter()))
                            throw new Exception(getString(R.string.access_denied));
                        administrationContainer.setVisibility(View.GONE);
                        verificationContainer.setVisibility(View.VISIBLE);
                    }
                    else if (utilisateur.getId().equals(traitement.getAdministrateurId()) && traitement.isATraiter()) {
                        administrationContainer.setVisibility(View.VISIBLE);
                        verificationContainer.setVisibility(View.GONE);
                    }
                    else {
                        administrationContainer.setVisibility(View.GONE);
                        verificationContainer.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    if (!(utilisateur.getId().equals(traitement.getVerificateurId()) && traitement.isATraiter()))
                        throw new Exception(getString(R.string.access_denied));
                    administrationContainer.setVisibility(View.GONE);
                    verificationContainer.setVisibility(View.VISIBLE);
                }
            }
            else{
                administrationContainer.setVisibility(canReadAdministration()? View.VISIBLE : View.GONE);
                verificationContainer.setVisibility(canReadVerification()? View.VISIBLE : View.GONE);
            }
        }
        catch(Exception ex){
            // A refused case closes the dialog and shows the access-denied text as a toast,
            // skipping the spinner setup and the prefill.
            dismiss();
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        // One adapter backs both spinners, so both list the same reasons with the default motif at
        // position 0.
        motifsRefus = loadMotifsRefus();
        ArrayAdapter<MotifRefus> adapter = new ArrayAdapter<MotifRefus>(getActivity(), android.R.layout.simple_spinner_item, motifsRefus);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        motifRefusAdministrationSpinner.setAdapter(adapter);
        motifRefusVerificationSpinner.setAdapter(adapter);

        if(!StringUtils.isEmpty(traitement.getQuantite()))
            quantiteInput.setText(traitement.getQuantite());
        // A stored refusal checks the refusal box and selects the stored motif, found in the
        // adapter by getPosition, or position 0 when no motif with a positive id is stored. A
        // stored acceptance checks the yes box. No stored result only hides the spinner.
        if(traitement.getAdministrationOK() != null){
            if(!traitement.getAdministrationOK()){
                administrationRefusCheck.setChecked(true);
                motifRefusAdministrationSpinner.setVisibility(View.VISIBLE);
                if(traitement.getMotifRefusAdministration() != null && traitement.getMotifRefusAdministrationId() > 0){
                    int selectedPosition = adapter.getPosition(traitement.getMotifRefusAdministration());
                    motifRefusAdministrationSpinner.setSelection(selectedPosition);
                }
                else
                    motifRefusAdministrationSpinner.setSelection(0);
            }
            else{
                administrationOkCheck.setChecked(true);
                motifRefusAdministrationSpinner.setVisibility(View.GONE);
            }
        }
        else{
            motifRefusAdministrationSpinner.setVisibility(View.GONE);
        }
        // The same prefill is done for verification, using the verification motif and its id
        // field.
        if(traitement.getVerificationOK() != null){
            if(!traitement.getVerificationOK()){
                verificationRefusCheck.setChecked(true);
                motifRefusVerificationSpinner.setVisibility(View.VISIBLE);
                if(traitement.getMotifRefusVerification() != null && traitement.getMotifRefusVerificationAdministrationId() > 0){
                    int selectedPosition = adapter.getPosition(traitement.getMotifRefusVerification());
                    motifRefusVerificationSpinner.setSelection(selectedPosition);
                }
                else
                    motifRefusVerificationSpinner.setSelection(0);
            }
            else{
                verificationOkCheck.setChecked(true);
                motifRefusVerificationSpinner.setVisibility(View.GONE);
            }
        }
        else{
            motifRefusVerificationSpinner.setVisibility(View.GONE);
        }
        if(!StringUtils.isEmpty(traitement.getCommentaireAdministration()))
            commentaireAdministrationInput.setText(traitement.getCommentaireAdministration());
        if(!StringUtils.isEmpty(traitement.getCommentaireVerification()))
            commentaireVerificationInput.setText(traitement.getCommentaireVerification());
    }

    /**
     * Returns true only after the database update succeeds. It shows a toast and returns false
     * when traitement is null, when a shown section is refused without a motif, or when the update
     * throws SQLException; in that last case traitement already holds the new values.
     */
    private boolean saveTraitement(){
        if(traitement == null) {
            Toast.makeText(getActivity(), "Traitement non valide", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Each pair gives a tri-state result: true for yes, false for refused, null when neither
        // box is checked. The listeners keep both boxes of a pair from being checked at once.
        Boolean admin = null;
        if(administrationOkCheck.isChecked()){
            admin = true;
        }
        else if(administrationRefusCheck.isChecked()){
            admin = false;
        }
        Boolean verif = null;
        if(verificationOkCheck.isChecked()){
            verif = true;
        }
        else if(verificationRefusCheck.isChecked()){
            verif = false;
        }

        // Whoever records a result in a shown section becomes its author, and the date is stamped
        // now with the pattern "yyyy-MM-dd HH:mm:ss". A section the dialog hides keeps its stored
        // author, date, comment and motif.
        boolean administrationShown = administrationContainer.getVisibility() == View.VISIBLE;
        boolean verificationShown = verificationContainer.getVisibility() == View.VISIBLE;
        // This check runs before any field of traitement is written, so a refusal without a motif
        // (id below zero) leaves the session untouched.
        if((administrationShown && admin != null && !admin
                && ((MotifRefus) motifRefusAdministrationSpinner.getSelectedItem()).getId() < 0)
                || (verificationShown && verif != null && !verif
                && ((MotifRefus) motifRefusVerificationSpinner.getSelectedItem()).getId() < 0)) {
            Toast.makeText(getActivity(), "le motif de refus est obligatoire",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // A shown section with a result takes the current user as its author. A refusal stores the
        // selected motif, and an acceptance clears it to null and -1.
        if(administrationShown && admin != null){
            traitement.setAdministrateurId(utilisateur.getId());
            traitement.setResumeAdministrateur(SeanceTraitement.ResumeName(utilisateur.getPrenom(), utilisateur.getNom()));
            traitement.setDateAdministration(DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
            traitement.setCommentaireAdministration(commentaireAdministrationInput.getText().toString());

            if(!admin) {
                MotifRefus motifRefus = (MotifRefus) motifRefusAdministrationSpinner.getSelectedItem();
                if(motifRefus.getId() < 0) {
                    Toast.makeText(getActivity(), "le motif de refus est obligatoire",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                traitement.setMotifRefusAdministration(motifRefus);
                traitement.setMotifRefusAdministrationId(motifRefus.getId());
            }
            else{
                traitement.setMotifRefusAdministration(null);
                traitement.setMotifRefusAdministrationId(-1);
            }
        }
        else if(administrationShown){
            traitement.setAdministrateurId(null);
            traitement.setResumeAdministrateur(null);
            traitement.setDateAdministration(null);
            traitement.setCommentaireAdministration(null);
            traitement.setMotifRefusAdministration(null);
            traitement.setMotifRefusAdministrationId(-1);
        }
        if(verificationShown && verif != null){
            traitement.setVerificateurId(utilisateur.getId());
            traitement.setResumeVerificateur(SeanceTraitement.ResumeName(utilisateur.getPrenom(),utilisateur.getNom()));
            traitement.setDateVerification(DateUtils.formatDate(GregorianCalendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
            traitement.setCommentaireVerification(commentaireVerificationInput.getText().toString());

            if(!verif) {
                MotifRefus motifRefus = (MotifRefus) motifRefusVerificationSpinner.getSelectedItem();
                if(motifRefus.getId() < 0) {
                    Toast.makeText(getActivity(), "le motif de refus est obligatoire",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                traitement.setMotifRefusVerification(motifRefus);
                traitement.setMotifRefusVerificationAdministrationId(motifRefus.getId());
            }
            else{
                traitement.setMotifRefusVerification(null);
                traitement.setMotifRefusVerificationAdministrationId(-1);
            }
        }
        else if(verificationShown){
            traitement.setVerificateurId(null);
            traitement.setResumeVerificateur(null);
            traitement.setDateVerification(null);
            traitement.setCommentaireVerification(null);
            traitement.setMotifRefusVerification(null);
            traitement.setMotifRefusVerificationAdministrationId(-1);
        }

        // With no result in either pair the state is Prévu; otherwise SeanceTraitement.getEtat
        // derives it from the four boxes. Hidden sections count too, since their boxes were
        // prefilled from the stored results: an accepted administration hidden behind the
        // verification section still reads as checked here.
        Etat etat = null;
        if(admin == null && verif == null){
            etat = Etat.Prévu;
            traitement.setEtat(etat.GetId());
        }
        else{
            etat = SeanceTraitement.getEtat(administrationOkCheck.isChecked(), administrationRefusCheck.isChecked(),
                    verificationOkCheck.isChecked(), verificationRefusCheck.isChecked());
            traitement.setEtat(etat.GetId());
        }

        // admin and verif are written even for a hidden section. Because that section's boxes hold
        // the prefilled values, its stored result is kept.
        traitement.setAdministrationOK(admin);
        traitement.setVerificationOK(verif);
        traitement.setQuantite(quantiteInput.getText().toString());
        traitement.setATraiter(true);

        boolean success = true;
        // The data source is closed in every case. A SQLException is reported through ACRA and
        // turns the result into false, while other exceptions propagate to the caller.
        SeanceTraitementDto dataSource = new SeanceTraitementDto(getActivity().getApplicationContext());
        dataSource.open();
        try{
            dataSource.update(traitement);
        }
        catch (SQLException ex){
            success = false;
            ex.getMessage();
            ACRA.getErrorReporter().handleException(ex);
        }
        finally {
            dataSource.close();
        }

        if(!success)
            Toast.makeText(getActivity(), "Erreur lors de la validation du traitement", Toast.LENGTH_SHORT).show();

        return success;
    }

    /**
     * Loads every refusal reason, sorts them by the natural order of MotifRefus and puts the
     * default motif in front, so an empty table yields a list holding only the default. The data
     * source is closed even if getList throws.
     */
    private List<MotifRefus> loadMotifsRefus(){
        List<MotifRefus> motifs = new ArrayList<MotifRefus>();

        MotifRefusDto dataSource = new MotifRefusDto(getActivity().getApplicationContext());

        dataSource.open();
        try{
            motifs = dataSource.getList();
        }finally {
            dataSource.close();
        }

        if(motifs.size() > 0)
            Collections.sort(motifs);

        motifs.add(0, MotifRefus.getDefault());
        return motifs;
    }

    /**
     * Without a server configuration the dialog treats the user as offline and grants every right
     * it checks.
     */
    private boolean isOffline(){
        return !TeltatorApplication.hasServerConfig(getActivity().getApplicationContext());
    }

    /**
     * Builds a fresh Permission for the given code from the application's current user and service
     * on each call.
     */
    private Permission getPermission(UserPermissions permissionCode){
        TeltatorApplication application = TeltatorApplication.getInstance(getActivity().getApplicationContext());
        return new Permission(application.currentUser, application.currentService, permissionCode);
    }

    /**
     * Reading is always allowed offline; otherwise the read right on TRAITEMENTS_ADMINISTRATION
     * decides.
     */
    private boolean canReadAdministration(){
        boolean readAdministration = isOffline();
        if(!readAdministration){
            getPermission(UserPermissions.TRAITEMENTS_ADMINISTRATION);
            readAdministration = getPermission(UserPermissions.TRAITEMENTS_ADMINISTRATION).canRead();
        }
        return readAdministration;
    }

    /**
     * Reading is always allowed offline; otherwise the read right on TRAITEMENTS_VERIFICATION
     * decides.
     */
    private boolean canReadVerification(){
        boolean readVerification = isOffline();
        if(!readVerification){
            getPermission(UserPermissions.TRAITEMENTS_VERIFICATION);
            readVerification = getPermission(UserPermissions.TRAITEMENTS_VERIFICATION).canRead();
        }
        return readVerification;
    }

}
