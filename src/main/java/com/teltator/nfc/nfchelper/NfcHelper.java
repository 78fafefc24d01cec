package com.teltator.nfc.nfchelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;

/** Librairie répondant aux problèmes récurrents au niveau de la lecture, écriture et création d'étiquettes NFC */
public final class NfcHelper {

    // ========================================
    // Statiques
    // ========================================
    private static final String TAG = "NFC Helper";

    /** Titre d'un dialogue */
    private static final int DIALOG_TITLE_RES = R.string.nfchelper_dialog_title;
    /** Message étiquette vide */
    private static final int MSG_EMPTY_TAG_RES = R.string.nfchelper_empty_tag;
    /** Message tag inconnu */
    private static final int MSG_UNKNOWN_TAG_RES = R.string.nfchelper_unknown_tag;
    /** Titre dialogue avec une action à faire */
    private static final int DIALOG_INFOTAG_TITLE_RES = R.string.nfchelper_dialog_infotag_title;
    /** Message pour demander quoi faire avec le tag */
    private static final int DIALOG_INFOTAG_MSG_RES = R.string.nfchelper_dialog_infotag_msg;


    // ========================================
    // Variables d'instances
    // ========================================
    /** Etiquette NFC */
    private Tag mTag = null;
    /** Pendding Intent */
    private PendingIntent mPendingIntent = null;
    /** Activité courante */
    private Activity mActivity;
    /** Contexte courant */
    private Context mContext;
    /** NFC Adapter */
    private NfcAdapter mAdapter;

    /** Flag indiquant si la lecture doit se faire en tache de fond */
    private boolean useAsyncTask = false;

    // Interface
    private IReadableTag mCallback = null;

    // ========================================
    // Constructeurs
    // ========================================
    /** Construit un objet NfcHelper
     * @param activity Activité courante
     */
    public NfcHelper(Activity activity) {
        mActivity = activity;
        // The application context is used for strings and toasts, while dialogs need mActivity.
        mContext = activity.getApplicationContext();

        // Nfc adapter
        mAdapter = NfcAdapter.getDefaultAdapter(mContext);

        // On ne fait pas la lecture à l'aide d'une tache de fond par défaut
        useAsyncTask = false;
    }

    /** Construit un objet NfcHelper avec callback
     * @param activity Activité courante
     * @param callback Callback (à appeler si à la lecture de l'étiquette cela a réussi)
     */
    public NfcHelper(Activity activity, IReadableTag callback) {
        this(activity);
        // Without a callback, read results are shown in a dialog.
        mCallback = callback;
    }

    /** Construit un objet NfcHelper en spécifiant si la lecture est réalisée en tache de fond
     * @param activity Activité courante
     * @param useAsyncTask Flag indiquant si la lecture doit se faire en tache de fond
     */
    public NfcHelper(Activity activity, boolean useAsyncTask) {
        // The chained constructor sets useAsyncTask to false first, and this line then overrides
        // it.
        this(activity);
        this.useAsyncTask = useAsyncTask;
    }

    // ========================================
    // Getters et setters surchargé pour l'état NFC
    // ========================================
    public final void setActivity(Activity activity) {
        mActivity = activity;
    }
    public final Activity getActivity() {
        return mActivity;
    }

    public final void setContext(Context context) {
        mContext = context;
    }
    public final Context getContext() {
        return mContext;
    }

    public final void setAdapter(NfcAdapter nfcAdapter) {
        mAdapter = nfcAdapter;
    }
    public final NfcAdapter getAdapter() {
        return mAdapter;
    }
    public final void setTag(Tag tag) {
        mTag = tag;
    }
    public final Tag getTag() {
        return mTag;
    }
    /** Indique si l'essentiel pour le bon déroulement du NFC est initialisé */
    private boolean isUsable() {
        // All three are required. Each setter can break this by passing null.
        return (mActivity != null
                && mContext != null
                && mAdapter != null);
    }
    /** Indique si le périphérique est compatible NFC
     * @return Vrai si le périphérique est compatible NFC (NfcAdapter disponible)
     */
    public final boolean isNfcReady() {
        return mAdapter != null;
    }
    /** Indique si le NFC est activé et accessible
     * @return Vrai si le NFC est activé
     */
    public final boolean isNfcEnabled() {
        // isNfcReady() short-circuits before the adapter is dereferenced.
        return (isNfcReady() && mAdapter.isEnabled());
    }
    /** Indique si le périphérique est compatible NFC (static)
     * @param context Contexte
     * @return Vrai si le périphérique est compatible NFC
     */
    public static boolean isNfcReady(Context context) {
        return NfcAdapter.getDefaultAdapter(context) != null;
    }
    public static boolean isNfcEnabled(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // This fetches the adapter again, without any instance state.
        return (adapter != null && adapter.isEnabled());
    }

    // ========================================
    // On Create Activité
    // ========================================
    /**
     * Mise en écoute du NFC pour écrire des étiquettes.
     * @param enable Activer NFC
     * @return La valeur de enable, ou faux si le NFC n'est pas utilisable
     */
    public final boolean writeModeEnable(boolean enable) {
        if (!isUsable()) return false;

        // FLAG_ACTIVITY_SINGLE_TOP makes the tag intent go to the running instance through
        // onNewIntent instead of starting a new one. In this mode only ACTION_TAG_DISCOVERED is
        // filtered.
        if (enable) {

            // Pending Intent (avec configuration du "singleTop" pour le mode de lancement de l'activité)
            mPendingIntent = PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            // Intent filter TAG_DISCOVERED
            IntentFilter[] intentFilter = new IntentFilter[]{
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
            };

            // Activation mode écriture pour le lancement de l'activité
            mAdapter.enableForegroundDispatch(mActivity, mPendingIntent, intentFilter, null);

        } else {
            // Désactivation mode écriture...
            mAdapter.disableForegroundDispatch(mActivity);
        }

        // When isUsable() holds, this returns the requested state, not the adapter's state.
        return enable;
    }

    /** Active le foreground dispatch
     * Ainsi l'activité au premier plan reçoit les étiquettes détectées
     */
    @SuppressWarnings("ConstantConditions")
    public final void setupForegroundDispatch() {
        if (!isUsable()) return;

        Intent intent = new Intent(mContext, mActivity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        mPendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

        try {
            ndef.addDataType(NFC.MIME_TYPE);
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType only throws on a malformed type, so the checked exception is rethrown
            // unchecked.
            throw new RuntimeException("Check your mime type");
        }

        // Autre
        IntentFilter tag_detected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        tag_detected.addCategory(Intent.CATEGORY_DEFAULT);

        IntentFilter[] intentFilters = new IntentFilter[] {ndef, tag_detected};

        // Android requires this to be called from the main thread while the activity is in the
        // foreground, usually in onResume.
        mAdapter.enableForegroundDispatch(mActivity, mPendingIntent, intentFilters, null);
    }

    /** Désactive le foreground dispatch */
    public final void stopForegroundDispatch() {
        if (!isUsable()) return;

        // Android requires this before the activity leaves the foreground, usually in onPause.
        mAdapter.disableForegroundDispatch(mActivity);
    }


    // ========================================
    // Gérer intent
    // ========================================
    /** Lit l'étiquette de l'intent si c'est une étiquette avec le type namespace.
     * On peut ensuite utiliser les méthodes readTag, isEmptyTag et les autres pour répondre au cas.
     *
     * A placer dans le onResume (ou onCreate)?
     *
     * Exemple d'utilisation:
     * <pre>
     * public class MainActivity extends Activity {
     *  // L'objet
     *  private NfcHelper mNfc;
     *  ....
     *
     *      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
     *      if (adapter != null) {
     *          boolean active = adapter.isEnabled();
     *          if (!active)
     *              Toast("Veuillez activer NFC");
     *      } else {
     *          Toast("Ce téléphone n'est pas équipé de NFC");
     *      }
     *      mNfc = new NfcHelper(this);
     *  ....
     *
     *    @Override
     *    protected void onResume() {
     *        super.onResume();
     *
     *        // On passe simplement l'intent courant à la méthode
     *        mNfc.handleIntent(getIntent());
     *    }
     *  ....
     *
     * }
     *
     * </pre>
     * @param intent Intent qui provient en théorie d'une étiquette NFC (si elle ne contient pas de tag null sinon)
     */
    public final void handleIntent(Intent intent) {
        if (!isUsable()) return;

        // intent must not be null.
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        // Intents without extras are ignored. Beyond that, only tags that do not read as empty get
        // past the check below, so an empty tag produces nothing.
        if (extras != null) {
            // On a pu extraire les informations du Tag
            mTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            // Puis on peut vérifier si le tag est vide
            if (!isEmptyTag()) {

                // Le tag ne contient aucun message, (appropriée?)
                if (intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES) == null) {
                    // The tag is present but the intent carries no NDEF messages, so the empty-tag
                    // text is shown.
                    showNfcMessage(mTag, mContext.getString(MSG_EMPTY_TAG_RES));
                    return;
                }

                // Etiquette NDEF (1)
                if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

                    // On a notre type, on peut donc le lire tranquil
                    if (NFC.MIME_TYPE.equals(intent.getType())) {

                        // Async task (support)
                        if (useAsyncTask) {
                            // Creation de la task
                            new NdefReaderTask(mActivity).execute(mTag);
                        }

                        else {
                            // This synchronous path reads on the calling thread. The callback may
                            // receive null. The background path above never calls mCallback and
                            // only shows a dialog.
                            if (mCallback != null)
                                mCallback.onTagReadSuccess(readTag());

                            else
                                showNfcMessage(readTag());
                        }



                    // Un type non définis, on réagit en fonction
                    } else {
                        // Utile à la vérif du type du tag (à voir...)
                        showNfcMessage(mContext.getString(MSG_UNKNOWN_TAG_RES));
                    }

                // Etiquette avec type non définit (2)
                } else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

                    // With TAG_DISCOVERED the MIME type is not checked, so any readable record is
                    // passed on.
                    if (mCallback != null)
                        mCallback.onTagReadSuccess(readTag());
                    else
                        showNfcMessage(readTag());

                // Ni l'un ni l'autre, on dira que celà est un type inconnu (3)
                } else {
                    // Any other action, for example TECH_DISCOVERED, is reported as an unknown
                    // tag.
                    showNfcMessage(mContext.getString(MSG_UNKNOWN_TAG_RES));
                }

            }
        }
    }

    // ========================================
    // Méthodes utilisant directement les variables d'instances
    // ========================================
    /** Lit le texte de l'étiquette
     * @return String contenu dans l'étiquette ou null si vide
     */
    public final String readTag() {
        // A tag that reads as empty gives null here, not the empty-tag text.
        return (mTag != null && !isEmptyTag()) ? readTag(mContext, mTag) : null;
    }
    /** Ecrit un texte dans l'étiquette
     * @param text Texte à écrire
     * @return Vrai si le texte a pu être écrit
     */
    public final boolean writeTag(String text) {
        // A null mTag gives false without attempting a write.
        return mTag != null && writeTag(mTag, text);
    }
    /** Ecrit un texte dans l'étiquette
     * @param text Texte à écrire
     * @return RESULT_ERROR (0) / RESULT_SUCCESS (1) si l'étiquette ne contient rien, RESULT_NOT_EMPTY (-1) sinon
     */
    public final int writeTagWithEmptyCheck(String text) {
        // This only writes to a tag that reads as empty. A null mTag counts as empty, so it falls
        // through to RESULT_ERROR.
        if (!isEmptyTag()) return NFC.RESULT_NOT_EMPTY;

        return (mTag != null && writeTag(text)) ? NFC.RESULT_SUCCESS : NFC.RESULT_ERROR;
    }

    /** Efface le contenu de l'étiquette
     * @return RESULT_ERROR (0) ou RESULT_SUCCESS (1) si l'étiquette est vide, RESULT_NOT_EMPTY (-1) sinon
     */
    public final int clearTagWithEmptyCheck() {
        // This only clears a tag that already reads as empty, and returns RESULT_NOT_EMPTY
        // otherwise.
        if (!isEmptyTag()) return NFC.RESULT_NOT_EMPTY;

        return (mTag != null && clearTag()) ? NFC.RESULT_SUCCESS : NFC.RESULT_ERROR;
    }

    /** Efface le contenu de l'étiquette
     * @return Vrai si l'étiquette a été effacée
     */
    public final boolean clearTag() {
        // A null mTag gives false without attempting to clear.
        return (mTag != null && clearTag(mTag));
    }
    /** Détermine si une étiquette est vide
     * @return Vrai si l'étiquette ne contient rien
     */
    public final boolean isEmptyTag() {
        // The tag counts as empty when there is no tag, it has no Ndef technology, it has no
        // cached message, or every record is TNF_EMPTY. The cached message is the one read when
        // the tag was discovered, so a write or clear is not reflected until the tag is discovered
        // again.
        if (mTag == null)
            return true;

        Ndef ndef = Ndef.get(mTag);
        if (ndef != null) {
            NdefMessage message = ndef.getCachedNdefMessage();
            if (message != null) {
                for (NdefRecord record : message.getRecords()) {
                    // Type non vide donc pas vide
                    if (record.getTnf() != NdefRecord.TNF_EMPTY)
                        return false;
                }
                return true;
            }
        }

        return true;
    }

    /** Affiche un dialog avec l'icône NFC
     * @param dialog Dialog à afficher (show() est appelée)
     */
    public final void showDialog(AlertDialog dialog) {
        dialog.setIcon(NFC.ICON);
        dialog.show();
    }
    /** Afficher un dialog simple
     * @param resId Ressource String à afficher
     */
    public final void showNfcMessage(int resId) {
        // resId must be a string resource.
        showNfcMessage(mContext.getString(resId));
    }
    /** Afficher un dialog simple
     * @param text Texte à afficher
     */
    public final void showNfcMessage(String text) {
        if (!isUsable()) return;

        String msg = "";
        // When a tag exists and the text is null or "", the tag id is shown in hex, for example
        // bytes {0x04, 0xA1} give "Tag id: 04A1". Otherwise the text is used as given, even when
        // it is null.
        if (mTag != null && (text == null || text.equals(""))) {
            // Aucun message: on affiche l'id du tag
            msg = String.format("Tag id: %s", NfcHelper.getTagId(mTag.getId()));
        } else {
            msg = text;
        }

        new AlertDialog.Builder(mActivity)
                .setIcon(NFC.ICON)
                .setTitle(mContext.getString(DIALOG_TITLE_RES))
                .setMessage(msg)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    // Méthodes internes
    /** Afficher un dialog simple
     * @param tag Tag
     * @param resId Ressource String
     */
    private void showNfcMessage(Tag tag, int resId) {
        showNfcMessage(tag, mContext.getString(resId));
    }

    /** Afficher un dialog simple
     * @param tag Tag NFC
     * @param message Texte à afficher
     */
    private void showNfcMessage(Tag tag, String message) {
        if (!isUsable()) return;

        String newMessage = "";
        // This uses the same fallback rule as showNfcMessage(String), but with the tag passed in
        // rather than mTag.
        if (tag != null && (message == null || message.equals(""))) {
            // Aucun message: on affiche l'id du tag
            newMessage = String.format("Tag id: %s", NfcHelper.getTagId(tag.getId()));
        } else {
            newMessage = message;
        }

        new AlertDialog.Builder(mActivity)
                .setIcon(NFC.ICON)
                .setTitle(mContext.getString(DIALOG_TITLE_RES))
                .setMessage(newMessage)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    /** Afficher un dialog simple
     * @param context Contexte
     * @param message Texte à afficher
     */
    private static void showNfcMessage(Context context, String message) {
        // This is static so the background task can show a result without a helper instance.
        new AlertDialog.Builder(context)
                .setIcon(NFC.ICON)
                .setTitle(context.getString(DIALOG_TITLE_RES))
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    /** Affiche un dialog pour confirmer qu'une action sera éffectuée sur l'étiquette
     * @param action Action à faire sur le tag NFC
     * @param param Paramètre de cette action (null si aucun)
     * @param successMsg Message de succès affiché si l'action a été réalisé avec succès
     * @param errorMsg Message d'erreur affiché si l'action a rencontré une erreur
     */
    public final void showConfirmEmptyTagActionDialog(int action, final String param, String successMsg, String errorMsg) {
        if (!isUsable()) return;



        /*
         * Variables
         */
        boolean found = true;
        Method method;
        // Final copies let the anonymous listener capture the messages.
        final String successMessage = successMsg;
        final String errorMessage = errorMsg;

        // Any action other than ACTION_WRITE or ACTION_CLEAR returns below without showing a
        // dialog.
        switch (action) {
            case NFC.ACTION_WRITE:
                try {
                    // getMethod only finds public methods. It matches the public instance
                    // writeTag(String), not the static writeTag(Tag, String).
                    method = getClass().getMethod("writeTag", String.class);
                } catch (NoSuchMethodException e1) {
                    Toast.makeText(mContext, "Erreur: L'action voulue est introuvable", Toast.LENGTH_SHORT).show();
                    method = null;
                    found = false;
                }
                break;

            case NFC.ACTION_CLEAR:
                try {
                    method = getClass().getMethod("clearTag");
                } catch (NoSuchMethodException e) {
                    Toast.makeText(mContext, "Erreur: L'action voulue est introuvable", Toast.LENGTH_SHORT).show();
                    method = null;
                    found = false;
                }
                break;

            default:
                method = null;
                found = false;
                break;
        }

        if (!found) {
            return;
        }

        // This is a final copy of method for the listener. It is never null past the found check.
        final Method calledMethod = method;

        new AlertDialog.Builder(mActivity)
                .setIcon(NFC.ICON)
                .setTitle(mContext.getString(DIALOG_INFOTAG_TITLE_RES))
                .setMessage(mContext.getString(DIALOG_INFOTAG_MSG_RES))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the action runs, so the result dialog or
                        // toast appears on its own.
                        dialog.dismiss();

                        try {
                            if (calledMethod != null) {
                                // A non-null param calls writeTag(String), and a null param calls
                                // clearTag(). Passing a param with ACTION_CLEAR makes invoke
                                // throw, and the catch below handles it.
                                Object obj = (param != null) ? calledMethod.invoke(NfcHelper.this, param) : calledMethod.invoke(NfcHelper.this);
                                if (obj != null) {
                                    // Both reflected methods return boolean, so the boxed result
                                    // is always a Boolean here.
                                    boolean res = (boolean)obj;
                                    showNfcMessage(res ? successMessage : errorMessage);
                                }
                            }

                        }
                        catch (Exception e) {
                            // Invocation failures and a null result type end in this toast instead
                            // of the success or error message.
                            Toast.makeText(mContext, "Erreur: Problème lors du traitement", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();

    }

    // ========================================
    // Méthodes statiques lecture / écriture / vérification d'étiquette
    // ========================================
    /** Lit le texte de l'étiquette
     * @param context Contexte (pour récupérer le message par défaut si l'étiquette est vide)
     * @param tag Etiquette à lire
     * @return String contenu dans l'étiquette ou null si vide
     */
    public static String readTag(Context context, Tag tag) {

        Ndef ndef = Ndef.get(tag);
        if (ndef == null) return null;

        NdefMessage message = ndef.getCachedNdefMessage();
        if (message == null) return null;

        // Records are scanned in order, and the first MIME, RTD_TEXT or TNF_EMPTY record decides
        // the result. A text record with an unsupported encoding is skipped, and other TNF values
        // are ignored.
        for (NdefRecord ndefRecord : message.getRecords()) {

            // Cas Mime
            if (ndefRecord.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
                // Any MIME record is read here, whatever its type, not only MIME_TYPE.
                return readMessage(ndefRecord);
            }
            // RTD_TEXT
            else
            if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                try {
                    return readTextMessage(ndefRecord);
                } catch (UnsupportedEncodingException e) {
                    // Encodage non supporté: on passe à l'enregistrement suivant
                }
            }
            // On considère l'étiquette comme vide
            else
            if (ndefRecord.getTnf() == NdefRecord.TNF_EMPTY) {
                // context is only used here, so a null context only matters for a TNF_EMPTY
                // record.
                return context.getString(MSG_EMPTY_TAG_RES);
            }
        }

        return null;
    }

    /** Lit le texte contenu dans un ndefRécord avec le type Mime de l'application
     * @param ndefRecord Le ndefRecord concerné par la lecture
     * @return Le texte depuis le ndefRecord
     */
    public static String readMessage(NdefRecord ndefRecord) {
        // This decodes with the platform default charset. createRecord encodes with MSG_CHARSET.
        String text = new String(ndefRecord.getPayload());
        return text;
    }

    /** Lit le texte contenu dans un ndefRécord avec le type RTD_TEXT
     * @param ndefRecord Le ndefRecord concerné par la lecture
     * @return Le texte depuis le ndefRecord
     */
    public static String readTextMessage(NdefRecord ndefRecord) throws UnsupportedEncodingException {
        /*
         * bit_7 defines encoding
         * bit_6 reserved for future use, must be 0
         * bit_5..0 length of IANA language code
         */
        byte[] payload = ndefRecord.getPayload();
        // Bit 7 of the status byte (octal 0200, 0x80) selects the encoding: clear means UTF-8, set
        // means UTF-16.
        String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
        // The low six bits (octal 0077, 0x3F) give the length of the language code that follows
        // the status byte. For example, 0x02 means a two-byte code such as "en".
        int languageCodeLength = payload[0] & 0077;
        // The text starts after the status byte and the language code. For a payload 0x02 'e' 'n'
        // 'h' 'i', the offset is 3 and the length is 5 - 2 - 1 = 2, which gives "hi". The payload
        // must hold at least 1 + languageCodeLength bytes, or this line throws.
        String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);

        return text;
    }

    /** Ecrit un texte dans l'étiquette
     * @param nfcTag Etiquette à écrire
     * @param text Texte à écrire
     * @return Vrai l'écriture s'est déroullé correctement
     */
    public static boolean writeTag(Tag nfcTag , String text) {
        return writeTag(createMessage(createRecord(text)), nfcTag);
    }

    /** Ecrit un message NDEF sur l'étiquette
     * @param message Message à écrire
     * @param nfcNdefTag Etiquette à modifier
     * @return Vrai l'écriture s'est déroullé correctement
     */
    public static boolean writeTag(NdefMessage message, Tag nfcNdefTag) {
        // The size is measured before connecting, so a message larger than getMaxSize() returns
        // false without writing anything.
        int size = message.toByteArray().length;

        try {
            Ndef ndef = Ndef.get(nfcNdefTag);
            if (ndef != null) {
                ndef.connect();
                if (!ndef.isWritable()) {
                    return false;
                }

                if (ndef.getMaxSize() < size) {
                    return false;
                }

                ndef.writeNdefMessage(message);
                return true;

            } else {
                // A tag without Ndef is formatted with the message in one step when it supports
                // NdefFormatable. Otherwise the result is false.
                NdefFormatable format = NdefFormatable.get(nfcNdefTag);
                if (format != null) {
                    try {
                        format.connect();
                        format.format(message);
                        return true;
                    } catch (IOException e) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            // Any failure, including I/O, format or tag-lost errors, is reported as false.
            return false;
        }
    }

    /** Efface le contenu de l'étiquette
     * @param nfcTag Etiquette à effacer
     * @return Vrai si l'étiquette a été effacée
     */
    public static boolean clearTag(Tag nfcTag) {
        try {
            Ndef ndef = Ndef.get(nfcTag);
            // A tag without Ndef leaves ndef null. The resulting exception is caught below and
            // gives false.
            ndef.connect();
            if (ndef.isWritable()) {
                // This writes a single TNF_EMPTY record, which isEmptyTag treats as empty once the
                // tag is read again.
                ndef.writeNdefMessage(getEmptyNdef());
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** Renvoie un NdefMessage vide (sur un TNF_EMPTY)
     * @return Un message vide
     */
    public static NdefMessage getEmptyNdef() {
        byte[] empty = new byte[0];
        // TNF_EMPTY records carry empty type, id and payload arrays.
        NdefRecord emptyRecord = new NdefRecord(NdefRecord.TNF_EMPTY, empty, empty, empty);
        NdefMessage msg = new NdefMessage(new NdefRecord[] { emptyRecord });
        return msg;
    }
    /** Crée un NdefMessage avec le NdefRecord passé en paramètre
     * @param record Ndef Record
     * @return Le message
     */
    public static NdefMessage createMessage(NdefRecord record) {
        return new NdefMessage(new NdefRecord[] { record });
    }
    /** Crée un Ndef Record avec le texte et le type NFC.MIME_TYPE
     * @param text Texte à transmettre à travers l'étiquette
     * @return Le record
     */
    public static NdefRecord createRecord(String text) {
        // The type is encoded in TYPE_CHARSET, the id is empty, and the payload is the text in
        // MSG_CHARSET. text must not be null.
        NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, NFC.MIME_TYPE.getBytes(Charset.forName(NFC.TYPE_CHARSET)), new byte[0], text.getBytes(Charset.forName(NFC.MSG_CHARSET)));
        return record;
    }

    /** Renvoie une string correspondant à l'id du Tag
     * @param myTag Id du Tag
     * @return String String correspondante
     */
    public static String getTagId(byte[] myTag) {
        String tagId = ByteArrayToHexString(myTag);
        return tagId;
    }

    public static String ByteArrayToHexString(byte [] inarray) { // Converts byte array to hex string
        int i, j, in;
        String [] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        String out= "";

        for(j = 0 ; j < inarray.length ; ++j)
        {
            in = (int) inarray[j] & 0xff;
            // Each byte becomes two hex digits, high nibble first. The byte is masked with 0xff
            // before this, so a negative byte like -1 gives "FF" and 0x3C gives "3C". An empty
            // array gives "".
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }


    // ========================================
    // Tache de fond
    // ========================================
    /** Async Task permettant de lire le tag sans tourner dans le thread principal */
    static class NdefReaderTask extends AsyncTask<Tag, Void, String> {

        /**
         * The weak reference keeps the task from holding the activity alive, so get() may return
         * null once the activity is gone.
         */
        private WeakReference<Activity> weakActivity;

        /** Construit la tache de fond
         * @param activity Activité courante
         */
        public NdefReaderTask(Activity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Tag... params) {

            Tag tag = params[0];

            // This runs off the main thread. A null activity only affects the TNF_EMPTY case of
            // readTag.
            return readTag(weakActivity.get(), tag);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                // This runs on the main thread. A null result shows nothing. This dialog has no
                // tag-id fallback.
                showNfcMessage(weakActivity.get(), result);
            }
        }
    }

    // ========================================
    // Interface callback ou écoute
    // ========================================
    /** Interface où les classes désirant implémenter cette librairie pourront être notifié de certains événements */
    public interface IReadableTag {
        public void onTagReadSuccess(String message);
    }
}
