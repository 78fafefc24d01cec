/*
 * Holds one line of an order (order id, consumable id, quantity, label, comment, packaging id,
 * status) and moves it between three forms. It is read from a ksoap2 SoapObject by the constructor
 * and by create, written to an Android Parcel by writeToParcel and read back through CREATOR, and
 * turned into display text by the static getDescription methods. Identity rests on id alone,
 * shared by equals and hashCode, and isValid checks the fields needed before the item is used. The
 * Parcel constructor and writeToParcel must keep the same field order.
 */
package com.teltator.mobisoins.entities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.teltator.mobisoins.R;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.StringUtils;

import org.ksoap2.serialization.SoapObject;

/**
 * Item d'une commande
 */

public class ItemCommande extends Validatable implements Parcelable, SoapObjectFactory<ItemCommande>{

    private int id;
    private int commandeId;
    private int consommableId;
    private int quantite;
    private String libelle;
    private String commentaire;
    private int conditionnementId;
    private String statut;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCommandeId() {
        return commandeId;
    }

    public void setCommandeId(int commandeId) {
        this.commandeId = commandeId;
    }

    public int getConsommableId() {
        return consommableId;
    }

    public void setConsommableId(int consommableId) {
        this.consommableId = consommableId;
    }

    public int getQuantite() {
        return quantite;
    }

    public void setQuantite(int quantite) {
        this.quantite = quantite;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public String getCommentaire() {
        return commentaire;
    }

    public void setCommentaire(String commentaire) {
        this.commentaire = commentaire;
    }

    public int getConditionnementId() {
        return conditionnementId;
    }

    public void setConditionnementId(int conditionnementId) {
        this.conditionnementId = conditionnementId;
    }

    public String getStatut() {
        return statut;
    }

    public void setStatut(String statut) {
        this.statut = statut;
    }

    public ItemCommande() {

    }

    /**
     * A missing or null Id, CommandeId or ConsommableId becomes -1, and a missing Quantite or
     * ConditionnementId becomes 0. A present but non-numeric value makes Integer.parseInt throw
     * NumberFormatException. Only ConditionnementId is also guarded by hasProperty.
     */
    public ItemCommande(SoapObject soapObject){
        this.id = soapObject.getProperty("Id") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Id")) : -1;
        this.commandeId = soapObject.getProperty("CommandeId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("CommandeId")) : -1;
        this.consommableId = soapObject.getProperty("ConsommableId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("ConsommableId")) : -1;
        this.quantite = soapObject.getProperty("Quantite") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("Quantite")) : 0;
        this.libelle = soapObject.getPropertySafelyAsString("Libelle");
        this.commentaire = soapObject.getPropertySafelyAsString("Commentaire");
        this.conditionnementId = soapObject.hasProperty("ConditionnementId") && soapObject.getProperty("ConditionnementId") != null ? Integer.parseInt(soapObject.getPropertySafelyAsString("ConditionnementId")) : 0;
        this.statut = soapObject.getPropertySafelyAsString("Statut");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: four ints, two strings, an int,
     * then a string. Any change to one side must be mirrored in the other, or every later field is
     * read from the wrong position.
     */
    public ItemCommande(Parcel in){
        this.id=in.readInt();
        this.commandeId=in.readInt();
        this.consommableId=in.readInt();
        this.quantite=in.readInt();
        this.libelle=in.readString();
        this.commentaire=in.readString();
        this.conditionnementId=in.readInt();
        this.statut=in.readString();
    }

    /**
     * Implements SoapObjectFactory by delegating to the SoapObject constructor, so an existing
     * instance can produce new ones.
     */
    @Override
    public ItemCommande create(SoapObject soapObject) {
        return new ItemCommande(soapObject);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i){
        parcel.writeInt(this.id);
        parcel.writeInt(this.commandeId);
        parcel.writeInt(this.consommableId);
        parcel.writeInt(this.quantite);
        parcel.writeString(this.libelle);
        parcel.writeString(this.commentaire);
        parcel.writeInt(this.conditionnementId);
        parcel.writeString(this.statut);
    }

    /**
     * Creator Android uses to rebuild items from a Parcel; newArray only allocates, leaving every
     * slot null.
     */
    public static Parcelable.Creator<ItemCommande> CREATOR = new Creator<ItemCommande>() {
        @Override
        public ItemCommande createFromParcel(Parcel parcel) {
            return new ItemCommande(parcel);
        }

        @Override
        public ItemCommande[] newArray(int i) {
            return new ItemCommande[i];
        }
    };

    /**
     * Two items are equal when their ids match, whatever their other fields, so
     * default-constructed items, which all share id 0, are equal to each other.
     */
    @Override
    public boolean equals(Object o){
        if (o == null){
            return false;
        }
        if (!(o instanceof ItemCommande)){
            return false;
        }
        ItemCommande ic = (ItemCommande) o;
        return this.getId() == ic.getId();
    }

    /**
     * Returns the id itself, so items that equals treats as the same always hash alike.
     */
    @Override
    public int hashCode(){
        return this.getId();
    }

    /**
     * An item is valid only when id, commandeId and consommableId are non-zero, libelle is
     * non-empty and quantite is at least 1.
     */
    @Override
    public boolean isValid(){
        return this.getId() != 0 && this.getCommandeId() != 0 && this.getConsommableId() != 0 && !StringUtils.isEmpty(this.getLibelle()) && this.getQuantite() > 0;
    }

    @Deprecated
    public static Spannable getDescription(Context context, ItemCommande itemCommande){
        String template = context.getString(R.string.commande_item_item_description, itemCommande.getQuantite(), itemCommande.getLibelle());
        StringBuilder sb = new StringBuilder(template);
        // The italic span starts the appendix's length before the end. For example, a 9-character
        // template plus " [bleu]" (7 characters) gives italics over 9..16. With no appendix the span
        // is empty and sits at the end.
        int appendixLength = 0;
        if (!TextUtils.isEmpty(itemCommande.getCommentaire())){
            String appendix =  String.format(" [%s]", itemCommande.getCommentaire());
            sb.append(appendix);
            appendixLength = appendix.length();
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
        StyleSpan ss = new StyleSpan(Typeface.ITALIC);
        ssb.setSpan(ss, ssb.length() - appendixLength, ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return ssb;
    }

    /**
     * Builds the same italic-suffixed description as the deprecated overload, but takes the
     * quantity from qt instead of the item. The bracketed suffix comes from getAppendice, which
     * joins status and comment. For example, qt 3 with status "livré" and comment "bleu" appends "
     * [livré - bleu]" and italicises those 15 characters.
     */
    public static Spannable getDescription(Context context, ItemCommande itemCommande, int qt){
        String template = context.getString(R.string.commande_item_item_description, qt, itemCommande.getLibelle());
        StringBuilder sb = new StringBuilder(template);
        int appendixLength = 0;
        String commentaireStatut = getAppendice(itemCommande);
        if (!TextUtils.isEmpty(commentaireStatut)){
            String appendix =  String.format(" [%s]", commentaireStatut);
            sb.append(appendix);
            appendixLength = appendix.length();
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
        StyleSpan ss = new StyleSpan(Typeface.ITALIC);
        // SPAN_EXCLUSIVE_INCLUSIVE means text later appended at the end of the returned Spannable
        // also becomes italic, while text inserted before the span's start does not.
        ssb.setSpan(ss, ssb.length() - appendixLength, ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return ssb;
    }

    /**
     * Joins status and comment with " - " when both are non-empty, returns whichever one is
     * present otherwise, and returns the empty string when neither is. For example, an empty
     * status with comment "bleu" gives "bleu".
     */
    private static String getAppendice(ItemCommande itemCommande){
        String result = "";
        if (TextUtils.isEmpty(itemCommande.getStatut()) == false){
            result = itemCommande.getStatut();
        }
        if (!TextUtils.isEmpty(itemCommande.getCommentaire())) {
            if (TextUtils.isEmpty(result)){
                result = result + itemCommande.getCommentaire();
            }
            else {
                result = result + " - " + itemCommande.getCommentaire();
            }
        }
        return result;
    }
}
