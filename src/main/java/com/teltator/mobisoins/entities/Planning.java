/*
 * Holds one user's planning: an id, a numeric état, a list of events, a separate list of consignes
 * and the vehicle used. It is built from a SOAP response, from a Parcel or through plain
 * constructors. The query methods read the event list to filter it by type or état, to find the
 * event before or after a date, and to decide whether the planning is started, complete or
 * synchronized. Many queries go through getEvenements, which sorts the stored list in place, so
 * those reads reorder the list callers hold. Parcel reading and writing must keep the same field
 * order.
 */
package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.entities.enumerations.Etat;
import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Planning extends Validatable implements Parcelable, SoapObjectFactory<Planning>, Comparable<Planning> {
	private int id;
	private String userId;
	/**
	 * Holds the id of an Etat value rather than the enum itself, so every comparison goes through
	 * GetId().
	 */
	private int etat;
	/**
	 * Starts as an empty list so the Parcel constructor can readList into it and addEvenement can
	 * add without a null check; setEvenements can replace it with any list, including null.
	 */
	private List<Evenement> evenements = new ArrayList<Evenement>();
	/**
	 * Besides its getter, only getAllEvents and the Parcel code use this list, and the SOAP
	 * constructor leaves it empty.
	 */
	private List<Evenement> consignes = new ArrayList<Evenement>();
	private String vehiculeUtilise;


	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public int getEtat() {
		return etat;
	}
	public void setEtat(int etat) {
		this.etat = etat;
	}
	public List<Evenement> getEvenements() {
		// Sorts the stored list in place with Evenement's natural order before returning it, so
		// every query built on this getter sees the list sorted and leaves it sorted; null and
		// empty lists are returned as they are.
		if (this.evenements != null && this.evenements.size() > 0) {
			Collections.sort(this.evenements);
		}
		return evenements;
	}
	public void setEvenements(List<Evenement> evenements) {
		this.evenements = evenements;
	}
	public String getVehiculeUtilise() {
		return vehiculeUtilise;
	}
	public void setVehiculeUtilise(String vehiculeUtilise) {
		this.vehiculeUtilise = vehiculeUtilise;
	}


	public List<Evenement> getConsignes() {
		return consignes;
	}


	public void setConsignes(List<Evenement> consignes) {
		this.consignes = consignes;
	}

	// UTILS
	public List<Evenement> getAllEvents() {
		// Returns a new list with the sorted events first and the consignes after them, so
		// changing the result leaves both fields untouched.
		List<Evenement> list = new ArrayList<Evenement>();
		if (this.getEvenements() != null && this.getEvenements().size() > 0) {
			list.addAll(this.getEvenements());
		}
		if (this.getConsignes() != null && this.getConsignes().size() > 0) {
			list.addAll(this.getConsignes());
		}
		return list;
	}

	public List<Evenement> getEvenementsPatient() {
		List<Evenement> list = new ArrayList<Evenement>();
		if (this.getEvenements() != null && this.getEvenements().size() > 0) {
			for (Evenement e : this.getEvenements()) {
				// Keeps only events of type VISITE_PATIENT, in sorted order; consignes are not
				// looked at.
				if (e.getTypeEvenementId() == TypeEvenement.Type.VISITE_PATIENT.getId()) {
					list.add(e);
				}
			}
		}
		return list;
	}

	public List<Evenement> getEvenementsNonRealises() {
		List<Evenement> list = new ArrayList<Evenement>();
		if (this.getEvenements() != null && this.getEvenements().size() > 0) {
			for (Evenement e : this.getEvenements()) {
				// Excludes CONSIGNE_GEOSOIN events and keeps those whose état is in the
				// non-réalisé set; the result is in sorted order because getEvenements sorted the
				// source list.
				if (e.getTypeEvenementId() != TypeEvenement.Type.CONSIGNE_GEOSOIN.getId() && Etat.getEtatsNonRealises().contains(e.getEtat())) {
					list.add(e);
				}
			}
		}
		return list;
	}

	public List<Evenement> getEvenementsRealises() {
		List<Evenement> list = new ArrayList<Evenement>();
		if (this.getEvenements() != null && this.getEvenements().size() > 0) {
			for (Evenement e : this.getEvenements()) {
				// Same filter as getEvenementsNonRealises but with the réalisé set; an état in
				// neither set lands in neither list.
				if (e.getTypeEvenementId() != TypeEvenement.Type.CONSIGNE_GEOSOIN.getId() && Etat.getEtatsRealises().contains(e.getEtat())) {
					list.add(e);
				}
			}
		}
		return list;
	}

	// DATETIME
	private List<Evenement> getEvenementsBefore(Evenement currentEvenement) {
		// With no reference event the current time is used, so isStarted() looks at everything
		// before now.
		Date currentDate = null;
		if (currentEvenement != null) {
			currentDate = currentEvenement.getDatetime();
		} else {
			currentDate = GregorianCalendar.getInstance().getTime();
		}
		return getEvenementsBefore(currentDate);
	}

	private List<Evenement> getEvenementsBefore(Date currentDate) {
		List<Evenement> list = new ArrayList<Evenement>();
		// Walks the stored list directly, skips CONSIGNE_GEOSOIN events, and keeps those whose
		// date string, parsed with the yyyy-MM-dd HH:mm:ss pattern, is strictly earlier than
		// currentDate, so an event at exactly that instant is left out. The result is sorted so
		// callers can take its last entry.
		for (Evenement e : evenements) {
			if (e.getTypeEvenementId() != TypeEvenement.Type.CONSIGNE_GEOSOIN.getId()) {
				Date now = DateUtils.parseDate(e.getDate(), "yyyy-MM-dd HH:mm:ss");
				Calendar c1 = Calendar.getInstance();
				Calendar c2 = Calendar.getInstance();
				c1.setTime(now);
				c2.setTime(currentDate);
				if (c1.getTimeInMillis() < c2.getTimeInMillis()) {
					list.add(e);
				}
			}
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Renvoi l'évenement précédent à la date courrant
	 * @return
	 */
	public Evenement getEvenementPrecedentBefore(Date currentDate) {
		// Takes the last of the sorted earlier events, or returns null when nothing is earlier.
		List<Evenement> list = getEvenementsBefore(currentDate);
		if (list.size() > 0) {
			return list.get(list.size() - 1);
		} else {
			return null;
		}
	}

	public Evenement getEvenementRealisePrecedentBefore(Date currentDate) {
		// Compares dates the same way as getEvenementsBefore but starts from the réalisé events,
		// then returns the last one after sorting, or null.
		List<Evenement> list = new ArrayList<Evenement>();
		List<Evenement> listEvenements = getEvenementsRealises();
		for (Evenement e : listEvenements) {
			Date now = DateUtils.parseDate(e.getDate(), "yyyy-MM-dd HH:mm:ss");
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			c1.setTime(now);
			c2.setTime(currentDate);
			if (c1.getTimeInMillis() < c2.getTimeInMillis()) {
				list.add(e);
			}
		}
		Collections.sort(list);
		if (list.size() > 0) {
			return (Evenement) list.get(list.size() - 1);
		} else {
			return null;
		}

	}

	public Evenement getEvenementNonRealisePrecedentBefore(Date currentDate) {
		// Same steps as getEvenementRealisePrecedentBefore, restricted to non-réalisé events.
		List<Evenement> list = new ArrayList<Evenement>();
		List<Evenement> listEvenements = getEvenementsNonRealises();
		for (Evenement e : listEvenements) {
			Date now = DateUtils.parseDate(e.getDate(), "yyyy-MM-dd HH:mm:ss");
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			c1.setTime(now);
			c2.setTime(currentDate);
			if (c1.getTimeInMillis() < c2.getTimeInMillis()) {
				list.add(e);
			}
		}
		Collections.sort(list);
		if (list.size() > 0) {
			return (Evenement) list.get(list.size() - 1);
		} else {
			return null;
		}

	}
	

	public Evenement getDernierEvenementRealise() {
		Collections.sort(getEvenementsRealises());
		// getEvenementsRealises is rebuilt on each call from the sorted event list, so the element
		// returned is the last réalisé event in that order; null when there is none.
		if (getEvenementsRealises().size() > 0) {
			return getEvenementsRealises().get(getEvenementsRealises().size()-1);
		} else {
			return null;
		}

	}

	/**
	 * Renvoi l'évenement précédent à l'évenement courant
	 * @param currentEvenement
	 * @return
	 */
	public Evenement getEvenementPrecedent(Evenement currentEvenement) {
		// The reference is the event's getDatetime value, while candidates are compared through
		// their parsed getDate string.
		return getEvenementPrecedentBefore(currentEvenement.getDatetime());
	}

	/**
	 * Renvoi l'évenement qui suit immédiatement l'évenement en paramètre
	 * @param currentEvenement
	 * @return
	 */
	public Evenement getEvenementSuivant(Evenement currentEvenement) {
		List<Evenement> list = new ArrayList<Evenement>();
		// Collects non-consigne events strictly after the reference event's getDatetime and
		// returns the first one after sorting, so an event at the same instant is never returned;
		// null when nothing follows. currentEvenement must be non-null.
		for (Evenement e : this.evenements) {
			if (e.getTypeEvenementId() != TypeEvenement.Type.CONSIGNE_GEOSOIN.getId()) {
				Date date = DateUtils.parseDate(e.getDate(), "yyyy-MM-dd HH:mm:ss");
				Calendar c1 = Calendar.getInstance();
				Calendar c2 = Calendar.getInstance();
				c1.setTime(date);
				c2.setTime(currentEvenement.getDatetime());
				if (c1.getTimeInMillis() > c2.getTimeInMillis()) {
					list.add(e);
				}
			}
		}
		Collections.sort(list);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Renvoi la dernière balise de début non réalisée du planning
	 * @return
	 */
	public Evenement getDerniereBaliseFin() {
		// Among the non-réalisé events keeps only BALISE_DEBUT ones and returns the last after
		// sorting, or null when there is no such balise left.
		ArrayList<Evenement> list = new ArrayList<Evenement>();
		List<Evenement> listEvenements = getEvenementsNonRealises();
		for (Evenement e : listEvenements) {
			if (e.getTypeEvenementId() == TypeEvenement.Type.BALISE_DEBUT.getId()) {
				list.add(e);
			}
		}

		Collections.sort(list);

		if (list.size() > 0) {
			return list.get(list.size() - 1);
		} else {
			return null;
		}
	}

	// UTILS
	public boolean isComplete() {
		boolean isComplete = false;

		// A planning still in état Nouveau is never complete, and neither is one without events;
		// otherwise it is complete only when no event has a non-réalisé état. Example: two events,
		// one réalisé and one non-réalisé, give false; once the second becomes réalisé the result
		// is true.
		if (this.getEtat() != Etat.Nouveau.GetId()) {
			isComplete = false;
			if (this.getEvenements() != null && this.getEvenements().size() > 0) {
				isComplete = true; // Tous les évenements non réalisés deviennent réalisés ou sont réalisé
				for (Evenement e : this.getEvenements()) {
					if (Etat.getEtatsNonRealises().contains(e.getEtat())) {
						isComplete = false;
					}
				}
			}
		}
		return isComplete;
	}

	public boolean isSynchronized() {
		boolean isSynchronized = false;
		// Traité on the planning itself is enough; otherwise the planning must be complete and
		// each event must itself be in état Traité, with the loop stopping at the first that is
		// not.
		if (this.getEtat() == Etat.Traité.GetId()) {
			isSynchronized = true; // Le planning est traité
		} else {
			if (this.isComplete()) {
				isSynchronized = false;
				if (this.getEvenements() != null && this.getEvenements().size() > 0) {
					isSynchronized = true; // Tous les évenements synchronisés et traités
					for (Evenement e : this.getEvenements()) {
						if (e.getEtat() != Etat.Traité.GetId()) {
							isSynchronized = false;
							break;
						}
					}
				}
			}
		}

		return isSynchronized;
	}

	public boolean isEmpty() {
		// Treats a null list and an empty list alike.
		return this.getEvenements() == null || this.getEvenements().size() == 0;
	}

	public boolean isStarted(Evenement currentEvenement) {
		// Each earlier BALISE_DEBUT overwrites the flag in sorted order, so only the last one
		// counts; with no earlier balise the planning counts as started. Example: a sorted earlier
		// list [balise réalisé, visit, balise non-réalisé] gives false.
		List<Evenement> list = getEvenementsBefore(currentEvenement);
		boolean isStarted = true;
		if (list != null && list.size() > 0) {
			for (Evenement e : list) {
				if (e.getTypeEvenementId() == TypeEvenement.Type.BALISE_DEBUT.getId()) {
					isStarted = Etat.getEtatsRealises().contains(e.getEtat());
				}
			}
		}
		return isStarted;
	}

	public boolean isStarted() {
		return isStarted(null);
	}

	public List<Evenement> getAllPlannedEvenement() {
		List<Evenement> list = new ArrayList<Evenement>();
		for (Evenement e : this.getEvenements()) {
			// Keeps events whose état is in the supprimable set and that are not en cours.
			if (Etat.getEtatsEvenementsSupprimables().contains(e.getEtat()) && !e.isEnCours()) {
				list.add(e);
			}
		}
		return list;
	}

	public void removeAllPlannedEvenement() {
		// Iterates the separate list from getAllPlannedEvenement, so evenements is never modified
		// while being iterated, which would throw ConcurrentModificationException; each remove
		// drops the first element equal to e.
		for (Evenement e : getAllPlannedEvenement()) {
			this.evenements.remove(e);
		}
	}

	public void removeEvenementNonPrevu(Evenement e) {
		// Removes the event only when its état is NonPrévu; any other état leaves the list
		// unchanged.
		if (e.getEtat() == Etat.NonPrévu.GetId()) {
			evenements.remove(e);
		}
	}

	public boolean isSupprimable() {
		// A planning may be deleted exactly when isSynchronized reports true.
		return this.isSynchronized();
	}

	public boolean isFirstEventPaid(Evenement currentEvenement) {
		return isFirstEventPaid(currentEvenement.getDatetime());
	}
	public boolean isFirstEventPaid(Date currentDate) {
		boolean isFirst = true;
		List<Evenement> listEvenements = getEvenementsRealises();
		Collections.sort(listEvenements);
		// Reads réalisé events in sorted order up to the first one not strictly before
		// currentDate. A BALISE_DEBUT resets the answer to true because a balise is not billed,
		// and an earlier event whose type is null or paid sets it to false. Example: sorted
		// [balise at 08:00, paid visit at 09:00] gives false for 10:00 and true for 08:30.
		for (Evenement e : listEvenements) {
			if (e.getDatetime().getTime() - currentDate.getTime() < 0) {
				if (e.getTypeEvenementId() == TypeEvenement.Type.BALISE_DEBUT.getId()) { // Lorsqu'on tombe sur une balise, on recommence le test car ce n'est pas un évenement à facturer
					isFirst = true;
					continue;
				}
				if (e.getTypeEvenement() == null || e.getTypeEvenement().isPaye()) {
					isFirst = false;
				}
			} else {
				// On s'arrête au premier évenement qui n'est pas antérieur à la date
				return isFirst;
			}
		}
		return isFirst;
	}

	@Deprecated
	public boolean isFirstEventPaid() {
		boolean isFirst = true;
		List<Evenement> listEvenements = getEvenementsRealises();
		Collections.sort(listEvenements);
		for (Evenement e : listEvenements) {
			if (e.getTypeEvenementId() == TypeEvenement.Type.BALISE_DEBUT.getId()) { // Lorsqu'on tombe sur une balise, on recommence le test car ce n'est pas un évenement à facturer
				isFirst = true;
				continue;
			}
			if (e.getTypeEvenement().isPaye()) {
				isFirst = false;
			}
		}
		return isFirst;
	}

	public boolean isFirstSeance(Evenement e) {
		return isFirstSeance(e.getDatetime());
	}
	public boolean isFirstSeance(Date currentDate) {
		boolean isFirst = false;
		// A null date gives false; otherwise the previous non-consigne event before the date is
		// looked up.
		if (currentDate != null) {
			Evenement precedent = getEvenementPrecedentBefore(currentDate);
			isFirst = isFirstSeance(precedent, currentDate);
		}
		return isFirst;
	}

	public boolean isFirstSeance(Evenement precedent, Date currentDate) {
		boolean isFirst = false;
		// True when nothing precedes the date or when no paid event lies between the last earlier
		// balise and the date.
		if (precedent == null || isFirstEventPaid(currentDate)) {
			isFirst = true;
		}
		return isFirst;
	}


	public boolean isFirstSeance(Evenement precedent,
			Evenement currentEvenement) {
		Date currentDate = null;
		// A null current event falls back to the current time.
		if (currentEvenement != null) {
			currentDate = currentEvenement.getDatetime();
		} else {
			currentDate = GregorianCalendar.getInstance().getTime();
		}
		return isFirstSeance(precedent, currentDate);
	}

	public boolean hasEventStarted() {
		boolean hasEventStarted = false;
		for (Evenement evenement : getEvenements()) {
			// True when any event is en cours while its état is still non-réalisé; the loop does
			// not stop at the first match.
			if (evenement.isEnCours() && Etat.getEtatsNonRealises().contains(evenement.getEtat())) {
				hasEventStarted = true;
			}
		}
		return hasEventStarted;
	}

	// CONSTRUCTORS
	public Planning() {
	}

	/**
	 * Numbered plannings start in état Nouveau, while the no-argument constructor leaves état at 0
	 * and userId null.
	 */
	public Planning(int id) {
		this.id = id;
		this.etat = Etat.Nouveau.GetId();
	}
	
	public Planning(int id, String userId) {
		this.id = id;
		this.userId = userId;
		this.etat = Etat.Nouveau.GetId();
	}

	public Planning(int id, String userId, int etat) {
		super();
		this.id = id;
		this.userId = userId;
		this.etat = etat;
	}

	public Planning(SoapObject object) {
		Integer id = -1;
		// Id defaults to -1 when absent; a present but non-numeric Id makes Integer.parseInt throw
		// NumberFormatException.
		if (object.getProperty("Id") != null) {
			id = Integer.parseInt(object.getPropertySafelyAsString("Id"));
		}
		this.setId(id);
		this.setUserId(object.getPropertySafelyAsString("User_id"));
		// The state is set to Planning whatever the SOAP content says; consignes and vehiculeUtilise are
		// not read here and stay empty and null.
		this.setEtat(Etat.Planning.GetId());

		// Without an Evenements node the field keeps its initial empty list.
		SoapObject evenements = (SoapObject) object.getProperty("Evenements");
		if (evenements != null) {
			this.setEvenements(new SoapEntityList<Evenement>(Evenement.class).fromSoapObject(evenements));
		}
	}

	public Planning(Parcel in) {
		// Reads fields in the exact order writeToParcel writes them; readList appends into the
		// lists the field initializers created.
		this.id = in.readInt();
		this.userId = in.readString();
		this.etat = in.readInt();
		in.readList(evenements, Evenement.class.getClassLoader());
		this.vehiculeUtilise = in.readString();
		in.readList(consignes, Evenement.class.getClassLoader());
	}

	@Override
	public Planning create(SoapObject object) {
		return new Planning(object);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must stay in step with the Parcel constructor, or fields are read into the
		// wrong slots.
		dest.writeInt(this.id);
		dest.writeString(this.userId);
		dest.writeInt(this.etat);
		dest.writeList(this.evenements);
		dest.writeString(this.vehiculeUtilise);
		dest.writeList(this.consignes);
	}

	public static final Parcelable.Creator<Planning> CREATOR = new Parcelable.Creator<Planning>() {
		public Planning createFromParcel(Parcel in) {return new Planning(in);}
		public Planning[] newArray(int size) {return new Planning[size];}
	};

	@Override
	public int compareTo(Planning another) {
		int ret = -1;
		// Orders plannings by id ascending only, returning -1, 0 or 1; userId plays no part here.
		if (this.getId() == another.getId()) {
			ret = 0;
		} else if (this.getId() > another.getId()) {
			ret = 1;
		}
		return ret;
	}

	@Override
	public int hashCode() {
		// Multiplies id by 441 and adds the userId hash, using the same fields equals compares.
		// Example: id 2 with a null userId gives 882.
		int hash = id;
		hash *= 21;
		hash *= 21;
		hash += (userId == null ? 0 : userId.hashCode());
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		Planning p = (Planning) obj;
		// Equal when both id and userId match, with two null userIds counting as equal; events are
		// not compared.
		return this.getId() == p.getId() && (this.getUserId() == null ? p.getUserId() == null : this.getUserId().equals(p.getUserId()));
	}



	public void addEvenement(Evenement evenement) {
		// Ignores null and any event already in the list by equals, so adding the same event twice
		// keeps one copy.
		if (evenement != null && !this.evenements.contains(evenement)) {
			this.evenements.add(evenement);
		}
	}
	
	public void addEvenements(List<Evenement> evenements) {
		// A null or empty argument does nothing; each incoming event is checked against the
		// growing list, so duplicates inside the argument are added once.
		if (evenements != null && evenements.size() > 0) {
			for (Evenement evenement : evenements) {
				if (!this.evenements.contains(evenement)) {
					this.evenements.add(evenement);
				}
			}
		}
	}
}
