/*
 * Builds list rows for events, either as a planning's day view (EVENEMENT) or as planned sessions
 * (SEANCE_PREVUE). getListItems wraps each Evenement in an EvenementListItem, which reads its
 * service label and personnel type from local DTOs when it is created. It also drops
 * CONSIGNE_GEOSOIN entries from the events, numbers runs of linked sessions and puts the
 * planning's consignes first. getView picks setDataSeancePrevue or setDataEvenement from the
 * adapter's Type. It then stores a map in the row under tag_event_data holding the event and, in
 * EVENEMENT mode, the event of the row above. planningId stays 0 unless a planning constructor
 * sets it, and it controls the date label in setDataEvenement.
 */
package com.teltator.mobisoins.entities.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltator.mobisoins.TeltatorApplication;
import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.Evenement;
import com.teltator.mobisoins.entities.Patient;
import com.teltator.mobisoins.entities.Planning;
import com.teltator.mobisoins.entities.TypeEvenement;
import com.teltator.mobisoins.entities.TypePersonnel;
import com.teltator.mobisoins.entities.datasources.PatientDto;
import com.teltator.mobisoins.entities.datasources.ServiceDto;
import com.teltator.mobisoins.entities.datasources.TypePersonnelDto;
import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.libs.WsVersion;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.IconUtils;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.Iconics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

public class EvenementAdapter extends BaseAdapter
{
    private List<EvenementListItem> items = new ArrayList<EvenementListItem>();
    protected Context context;

    private Type type;
    /**
     * Compared with an event's session-date id and round id, and also passed to
     * DateUtils.parseDateInt, so it uses the same integer date encoding as those ids; 0 turns the
     * date label logic off.
     */
    private int planningId;

    public EvenementAdapter(Context context, Planning planning)
    {
        this.context = context;
        this.type = Type.EVENEMENT;
        this.planningId = planning.getId();
        // Only this constructor and refresh(Planning) pass consignes. No patient is given, so on
        // older servers the service-key flag stays false.
        this.items = getListItems(planning.getEvenements(), planning.getConsignes(), null);
    }

    public EvenementAdapter(Context context, List<Evenement> evenements, Type type, Patient pPatient)
    {
        this.context = context;
        // The patient is attached to every item and is used for the service-key flag when the
        // server is older than the version checked in setDataEvenement.
        this.items = getListItems(evenements, pPatient);
        this.type = type;
    }

    public EvenementAdapter(Context context, List<Evenement> evenements)
    {
        this(context, evenements, Type.EVENEMENT);
    }

    public EvenementAdapter(Context context, List<Evenement> evenements, int pPlanningId)
    {
        this(context, evenements, Type.EVENEMENT);
        // Set after delegation because the delegated constructor leaves planningId at 0.
        this.planningId = pPlanningId;
    }

    public EvenementAdapter(Context context, List<Evenement> evenements, Type type)
    {
        this(context, evenements, type, null);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        super.registerDataSetObserver(observer);
    }
    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public EvenementListItem getItem(int position)
    {
        return items.get(position);
    }

    public Evenement getRealItem(int position)
    {
        EvenementListItem item = getItem(position);
        return item != null ? item.evenement : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public void clear()
    {
        this.items.clear();
    }

    public void refresh(List<Evenement> pEvenements)
    {
        this.clear();
        if (pEvenements != null && pEvenements.size() > 0)
        {
            // No consignes and no patient are passed, so items rebuilt here lose any patient given
            // to the constructor.
            List<EvenementListItem> lEvenements = getListItems(pEvenements, null, null);
            items.addAll(lEvenements);
        }
        this.notifyDataSetChanged();
    }

    public void refresh(Planning pPlanning)
    {
        this.clear();
        // A null planning leaves the list empty, and the view is still notified.
        if (pPlanning != null)
        {
            List<EvenementListItem> lEvenements = getListItems(pPlanning.getEvenements(), pPlanning.getConsignes(), null);
            items.addAll(lEvenements);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        EvenementItemViewHolder oViewHolder;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_evenement, parent, false);
            oViewHolder = new EvenementItemViewHolder();

            oViewHolder.container = (RelativeLayout) convertView.findViewById(R.id.item_evenement_heure);
            oViewHolder.heure = (TextView) convertView.findViewById(R.id.item_evenement_heure_value);
            oViewHolder.datePlanning = (TextView) convertView.findViewById(R.id.item_evenement_heure_date);
            oViewHolder.libelle = (TextView) convertView.findViewById(R.id.item_evenement_libelle);
            oViewHolder.service = (TextView) convertView.findViewById(R.id.item_evenement_service);
            oViewHolder.creneau = (TextView) convertView.findViewById(R.id.item_evenement_creneau);

            // A keyed tag is used because the same row also carries the data map under
            // tag_event_data.
            convertView.setTag(R.id.tag_event_holder, oViewHolder);
        }
        else
        {
            oViewHolder = (EvenementItemViewHolder) convertView.getTag(R.id.tag_event_holder);
        }

        final EvenementListItem item = getItem(position);
        EvenementListItem previousItem = null;

        // The first row has no previous item, so evenementPrecedent is stored as null for it.
        if (position > 0)
            previousItem = getItem(position - 1);

        switch (type)
        {
            case SEANCE_PREVUE:
                setDataSeancePrevue(oViewHolder, item);
                break;
            default:
                setDataEvenement(oViewHolder, item);
                break;
        }

        // A new map is made on every bind. Anything that reads tag_event_data finds the event
        // under "evenement".
        HashMap<String, Evenement> data = new HashMap<String, Evenement>();
        data.put("evenement", item.evenement);

        // Only EVENEMENT rows get the "evenementPrecedent" key; in SEANCE_PREVUE mode it is
        // absent.
        if (type.equals(Type.EVENEMENT))
        {
            Evenement lPreviousEvenement = null;
            if (previousItem != null)
                lPreviousEvenement = previousItem.evenement;

            data.put("evenementPrecedent", lPreviousEvenement);
        }

        convertView.setTag(R.id.tag_event_data, data);

        return convertView;
    }

    private List<EvenementListItem> getListItems(List<Evenement> evenements, Patient pPatient)
    {
        return getListItems(evenements, null, pPatient);
    }

    private List<EvenementListItem> getListItems(List<Evenement> evenements, List<Evenement> consignes, Patient pPatient)
    {
        List<EvenementListItem> lEvenements = new ArrayList<EvenementListItem>();
        List<EvenementListItem> lConsignes = new ArrayList<EvenementListItem>();

        if (consignes != null && consignes.size() > 0)
        {
            // Consignes are wrapped as they are, without the type filter applied to events.
            for (Evenement consigne : consignes)
                lConsignes.add(new EvenementListItem(consigne, pPatient));
        }

        if (evenements != null && evenements.size() > 0)
        {
            for (Evenement evenement : evenements)
            {
                // Events of the consigne type are left out here; consignes appear only through the
                // separate consignes list.
                if (evenement.getTypeEvenementId() != TypeEvenement.Type.CONSIGNE_GEOSOIN.getId())
                    lEvenements.add(new EvenementListItem(evenement, pPatient));
            }

            // Number consecutive linked sessions
            int i = 0;
            // Numbers runs of consecutive linked sessions, and any unlinked event resets the
            // count. E.g. linked, linked, unlinked, linked gives orders 1, 2, 0, 1, where 0 is the
            // constructor's default.
            for (EvenementListItem item : lEvenements)
            {
                if (item.evenement.getSeanceLiee() != null)
                {
                    i++;

                    item.setOrder(i);
                }
                else
                    i = 0;
            }
        }

        if (lConsignes.size() > 0)
            lEvenements.addAll(0, lConsignes);

        return lEvenements;
    }

    private void setDataEvenement(EvenementItemViewHolder pHolder, EvenementListItem pItem)
    {
        WsVersion lServerConfig = TeltatorApplication.getInstance(context).wsVersion;
        boolean hasCleAuService = false;

        if (lServerConfig != null && WsVersion.isAtLeast("1.79.9.9"))
            hasCleAuService = pItem.hasCleAuService;
        else
        {
            if (pItem.patient != null)
                hasCleAuService = pItem.patient.isCleAuService();
        }

        // Both branches set size, typeface and text because rows are recycled between consignes
        // and other events.
        if (pItem.type != TypeEvenement.Type.CONSIGNE_GEOSOIN.getId())
        {
            pHolder.heure.setText(pItem.heure);
            pHolder.heure.setTypeface(null, Typeface.BOLD_ITALIC);
            pHolder.heure.setTextSize(this.getDefaultTextSize());
        }
        else
        {
            pHolder.heure.setTextSize(24);
            pHolder.heure.setTypeface(null, Typeface.NORMAL);

            // The icon's name is written as text first. The Iconics builder then turns it into the
            // glyph from the icon font.
            pHolder.heure.setText(IconUtils.getIconName(FontAwesome.Icon.faw_exclamation_circle));
            // Apply the icon font to the view
            Iconics.IconicsBuilder lIconBuilder = new Iconics.IconicsBuilder();
            lIconBuilder.ctx(pHolder.heure.getContext());
            lIconBuilder.on(pHolder.heure).build();
        }

        // Visits get a blue header with dark gray time text, or dark red when they have notes and
        // are in a not-done state. Consignes get green when done and red otherwise. All other
        // types get dark gray with white time text.
        if (pItem.type != TypeEvenement.Type.VISITE_PATIENT.getId())
        {
            if (pItem.type == TypeEvenement.Type.CONSIGNE_GEOSOIN.getId())
            {
                if (Etat.getEtatsRealises().contains(pItem.etat))
                    pHolder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.teltator_green));
                else
                    pHolder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.teltator_red));
            }
            else
                pHolder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.teltator_darkgray));

            pHolder.heure.setTextColor(Color.WHITE);
        }
        else
        {
            pHolder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.teltator_blue));

            if (!TextUtils.isEmpty(pItem.evenement.getNotes()) && Etat.getEtatsNonRealises().contains(pItem.etat))
                pHolder.heure.setTextColor(ContextCompat.getColor(context, R.color.teltator_darkred));
            else
                pHolder.heure.setTextColor(Color.DKGRAY);
        }

        boolean isDateVisible = false;
        int lDate = 0;

        // Chooses which date to show next to the time. With planningId 5: session 5 and round 5
        // shows nothing; session 5 and round 3 shows 3; session 7 shows 7; session 4 shows the
        // round id.
        if (planningId > 0)
        {
            lDate = pItem.evenement.getTourneeId();

            if (pItem.evenement.getDateSeanceId() == planningId)
            {
                if (pItem.evenement.getDateSeanceId() == pItem.evenement.getTourneeId())
                    isDateVisible = false;
                else
                {
                    isDateVisible = true;

                    if (pItem.evenement.getDateSeanceId() > pItem.evenement.getTourneeId())
                        lDate = pItem.evenement.getTourneeId();
                    else if (pItem.evenement.getDateSeanceId() < pItem.evenement.getTourneeId())
                        lDate = pItem.evenement.getDateSeanceId();
                }

            }
            else
            {
                isDateVisible = true;

                if (pItem.evenement.getDateSeanceId() > planningId)
                    lDate = pItem.evenement.getDateSeanceId();
                else
                    lDate = pItem.evenement.getTourneeId();
            }

            // The date is only formatted as "(dd/MM)" when the server's minor version is at least
            // 79; below that the label is hidden.
            if (lServerConfig != null && WsVersion.minor >= 79)
            {
                String lPlanningDate = DateUtils.formatDate(DateUtils.parseDateInt(lDate), "dd/MM");
                pHolder.datePlanning.setText(String.format("(%s)", lPlanningDate));
                pHolder.datePlanning.setTextColor(ContextCompat.getColor(context, R.color.teltator_yellow));
            }
            else
                isDateVisible = false;

            pHolder.datePlanning.setVisibility(isDateVisible ? View.VISIBLE : View.GONE);
        }

        pHolder.libelle.setText(pItem.libelle);

        // The warning icon is cleared in the else branch so a recycled row doesn't keep it.
        if (pItem.isWarning)
            pHolder.libelle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_red_warning, 0, 0, 0);
        else
            pHolder.libelle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // Done events are struck through, and the Traité state is also shown blue and bold italic.
        // Events not done get the default style, and the strike flag is masked off rather than the
        // flags being reset.
        if (Etat.getEtatsRealises().contains(pItem.etat))
        {
            pHolder.libelle.setPaintFlags(pHolder.libelle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            if (pItem.etat == Etat.Traité.GetId())
            {
                pHolder.libelle.setTextColor(ContextCompat.getColor(context, R.color.teltator_blue));
                pHolder.libelle.setTypeface(null, Typeface.BOLD_ITALIC);
            }
            else
            {
                pHolder.libelle.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_dark));
                pHolder.libelle.setTypeface(null, Typeface.NORMAL);
            }
        }
        else
        {
            pHolder.libelle.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_dark));
            pHolder.libelle.setTypeface(null, Typeface.NORMAL);
            pHolder.libelle.setPaintFlags(pHolder.libelle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

        if (hasCleAuService)
        {
            // Prefixes the service label with a key glyph; setIconText renders the glyph name as
            // an icon.
            String lService = String.format("%s %s", IconUtils.getIconName(FontAwesome.Icon.faw_key), pItem.service);
            IconUtils.setIconText(pHolder.service, lService);
        }
        else
        {
            String lService = pItem.service;
            pHolder.service.setText(lService);
        }

        if (pItem.isCreneau)
        {
            pHolder.creneau.setVisibility(View.VISIBLE);
            pHolder.creneau.setTextColor(ContextCompat.getColor(context, R.color.teltator_blue));

            // Shows the time window, e.g. "Entre 08:00 et 10:00" after a clock glyph.
            String lCreneau = String.format("%s Entre %s et %s", IconUtils.getIconName(FontAwesome.Icon.faw_clock_o), pItem.heureDebutCreneau, pItem.heureFinCreneau);
            IconUtils.setIconText(pHolder.creneau, lCreneau);
        }
        else
            pHolder.creneau.setVisibility(View.GONE);
    }

    private void setDataSeancePrevue(EvenementItemViewHolder pHolder, EvenementListItem pItem)
    {
        // Date and service are hidden first, so a recycled row only shows them when this item's
        // data asks for them.
        pHolder.datePlanning.setVisibility(View.GONE);
        pHolder.service.setVisibility(View.GONE);
        pHolder.heure.setText(pItem.heure);

        pHolder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.teltator_blue));

        if (pItem.order > 0)
        {
            pHolder.heure.setTextColor(Color.WHITE);
            // Here the date label holds the linked-session order, e.g. "(2)", rather than a date.
            pHolder.datePlanning.setText(String.format("(%d)", pItem.order));
            pHolder.datePlanning.setTextColor(Color.WHITE);
            pHolder.datePlanning.setVisibility(View.VISIBLE);
        }
        else
        {
            pHolder.datePlanning.setVisibility(View.GONE);
            pHolder.heure.setTextColor(Color.DKGRAY);
        }

        // Liberal sessions get " libéral(e)" after the personnel type.
        String lFormat = pItem.isLiberale ? "%s libéral(e)" : "%s";
        pHolder.libelle.setText(String.format(lFormat, pItem.typePersonnel));

        if (!TextUtils.isEmpty(pItem.evenement.getUserLibelle()))
        {
            pHolder.service.setVisibility(View.VISIBLE);
            // The service line is reused to name the planned staff member, and it is shown only
            // when the event has a user label.
            pHolder.service.setText(context.getString(R.string.list_seances_prevues_personnel_prevu, pItem.evenement.getUserLibelle()));
        }

        if (pItem.isCreneau)
        {
            pHolder.creneau.setVisibility(View.VISIBLE);
            pHolder.creneau.setTextColor(ContextCompat.getColor(context, R.color.teltator_blue));

            String lCreneau = String.format("%s Entre %s et %s", IconUtils.getIconName(FontAwesome.Icon.faw_clock_o), pItem.heureDebutCreneau, pItem.heureFinCreneau);
            IconUtils.setIconText(pHolder.creneau, lCreneau);
        }
        else
            pHolder.creneau.setVisibility(View.GONE);
    }

    /**
     * Reads a fresh TextView's default size in pixels and divides it by the screen density. E.g.
     * 42 px at density 3 gives 14, which is then passed to setTextSize(float), a method that takes
     * a scaled unit rather than pixels.
     */
    private float getDefaultTextSize()
    {
        float px = new TextView(context).getTextSize();
        float dp = px / context.getResources().getDisplayMetrics().density;

        return dp;
    }

    public enum Type
    {
        EVENEMENT, SEANCE_PREVUE
    }

    static class EvenementItemViewHolder
    {
        RelativeLayout container;
        TextView datePlanning;
        TextView heure;
        TextView libelle;
        TextView service;
        TextView creneau;
    }

    /**
     * Not static, so it can use the adapter's context for its DTO lookups. Each instance opens a
     * ServiceDto and a TypePersonnelDto when it is built.
     */
    class EvenementListItem
    {
        public String libelle;
        public String heure;
        public Evenement evenement;

        public int type;
        public int etat;

        public boolean isCreneau;
        public String heureDebutCreneau;
        public String heureFinCreneau;

        /**
         * Position within a run of linked sessions, set by getListItems; 0 means the event is not
         * part of a run.
         */
        public int order;

        public String typePersonnel;
        public boolean isWarning;
        public boolean isLiberale;
        public String service;

        public Patient patient;
        public boolean hasCleAuService;

        public void setOrder(int order)
        {
            this.order = order;
        }

        public EvenementListItem(Evenement evenement)
        {
            this(evenement, null);
        }

        public EvenementListItem(Evenement evenement, Patient pPatient)
        {
            this.libelle = evenement.getLibelle();
            this.service = getService(evenement);
            this.heure = DateUtils.getTimeOfDay(evenement.getDate());
            this.evenement = evenement;

            this.type = evenement.getTypeEvenementId();
            this.etat = evenement.getEtat();

            this.isCreneau = evenement.isCreneau();
            this.heureDebutCreneau = DateUtils.getTimeOfDay(evenement.getCreneauMin());
            this.heureFinCreneau = DateUtils.getTimeOfDay(evenement.getCreneauMax());

            this.typePersonnel = getTypePersonnel(evenement);

            this.isWarning = evenement.isWarning();
            this.isLiberale = evenement.isSeanceLiberale();

            this.patient = pPatient == null ? null : pPatient;

            this.hasCleAuService = evenement.isCleAuService();

            this.order = 0;
        }

        /**
         * An unknown service id gives "(id) - Non membre du service". An SQLException is sent to
         * ACRA and the method returns null. dto.get runs twice when the service exists.
         */
        private String getService(Evenement pEvenement)
        {
            ServiceDto dto = new ServiceDto(context);
            dto.open();
            try
            {
                return dto.get(pEvenement.getServiceId()) != null ? dto.get(pEvenement.getServiceId()).getLibelle() : String.format("(%s) - Non membre du service", pEvenement.getServiceId());
            }
            catch (SQLException e)
            {
                e.getMessage();
                ACRA.getErrorReporter().handleException(e);
            }
            finally
            {
                dto.close();
            }

            return null;
        }

        /**
         * Returns an empty Patient rather than null when the id is unknown or the read fails.
         */
        @Deprecated
        public Patient getPatient(Evenement pEvenement)
        {
            Patient lPatient = new Patient();

            PatientDto dto = new PatientDto(context);
            dto.open();
            try
            {
                if (dto.get(pEvenement.getMaladeId()) != null)
                    lPatient = dto.get(pEvenement.getMaladeId());
            }
            catch (SQLException e)
            {
                e.getMessage();
                ACRA.getErrorReporter().handleException(e);
            }
            finally
            {
                dto.close();
            }

            return lPatient;
        }

        /**
         * Returns the personnel type's label, or null when the type isn't found or the read throws
         * after being reported to ACRA.
         */
        private String getTypePersonnel(Evenement pEvenement)
        {
            TypePersonnelDto dto = new TypePersonnelDto(context);
            dto.open();

            try
            {
                TypePersonnel lTypePersonnel = dto.get(pEvenement.getTypePersonnelSeance());
                return lTypePersonnel != null ? lTypePersonnel.getLibelle() : null;
            }
            catch (SQLException e)
            {
                e.getMessage();
                ACRA.getErrorReporter().handleException(e);
            }
            finally
            {
                dto.close();
            }

            return null;
        }
    }
}
