package com.teltator.mobisoins.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltator.mobisoins.libs.SoapEntityList;
import com.teltator.mobisoins.libs.SoapObjectFactory;
import com.teltator.mobisoins.libs.Validatable;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Mobi'Soins
 * Transmission format
 */
public class Transmission extends Validatable implements Parcelable, SoapObjectFactory<Transmission>, Comparable<Transmission> {
	/**
	 * The three lists start empty, so add, update and remove work on an instance built by the
	 * empty, Parcel or SoapObject constructor. The full constructor and the setters may replace
	 * them with any list, null included.
	 */
	private int id;
	private int cibleId;
	private String maladeId;
	private String serviceId;
	private boolean sociale;
	private List<Donnee> donnees = new ArrayList<Donnee>();
	private List<Action> actions = new ArrayList<Action>();
	private List<Resultat> resultats = new ArrayList<Resultat>();
	private String date;
	private Cible cible;

	// Flag set to true when built from parameters, false when read from a SoapObject
	private boolean flag;

	/**
	 * Get the transmission id
	 * 
	 * @return the transmission id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set the transmission id
	 * 
	 * @param value The transmission id
	 */
	public void setId(int value) {
		this.id = value;
	}

	/**
	 * Get the cible id
	 * 
	 * @return the cible id
	 */
	public int getCibleId() {
		return cibleId;
	}

	/**
	 * Set the cible id
	 * 
	 * @param value The cible id
	 */
	public void setCibleId(int value) {
		this.cibleId = value;
	}

	/**
	 * Get the patient id
	 * 
	 * @return the patient id
	 */
	public String getMaladeId() {
		return maladeId;
	}

	/**
	 * Set the patient id
	 * 
	 * @param value The patient id
	 */
	public void setMaladeId(String value) {
		this.maladeId = value;
	}
	
	/**
	 * Get the service id
	 * 
	 * @return The service id
	 */
	public String getServiceId() {
		return serviceId;
	}
	
	/**
	 * Set the service id
	 * 
	 * @param value The service id
	 */
	public void setServiceId(String value) {
		this.serviceId = value;
	}

	/**
	 * Get the social flag
	 * 
	 * @return the social flag
	 */
	public boolean isSociale() {
		return sociale;
	}

	/**
	 * Set the social flag
	 * 
	 * @param value The social flag
	 */
	public void setSociale(boolean value) {
		this.sociale = value;
	}

	/**
	 * Get the list of data
	 * 
	 * @return the list of data
	 */
	public List<Donnee> getDonnees() {
		// Sorts the stored list in place, in the reverse of Donnee's own ordering, and returns
		// that same list object. So every call reorders the field itself. A null list comes back
		// as null.
		if (donnees != null) {
			if (donnees.size() > 0) {
				// Sorting the data in reverse order
				Collections.sort(donnees, Collections.reverseOrder());
			}
		}

		return donnees;
	}

	/**
	 * Set the list of data
	 * 
	 * @param value The list of data
	 */
	public void setDonnees(List<Donnee> value) {
		this.donnees = value;
	}

	/**
	 * Get the list of actions
	 * 
	 * @return the list of actions
	 */
	public List<Action> getActions() {
		// Sorts the stored list in place, in reverse of Action's ordering, on every call.
		if (actions != null) {
			if (actions.size() > 0) {
				// Sorting the actions in reverse order
				Collections.sort(actions, Collections.reverseOrder());
			}
		}

		return actions;
	}

	/**
	 * Set the list of actions
	 * 
	 * @param value The list of actions
	 */
	public void setActions(List<Action> value) {
		this.actions = value;
	}

	/**
	 * Get the list of results
	 * 
	 * @return the list of results
	 */
	public List<Resultat> getResultats() {
		// Sorts the stored list in place, in reverse of Resultat's ordering. getDernierResultat
		// relies on this order.
		if (resultats != null) {
			if (resultats.size() > 0) {
				// Sorting the results in reverse order
				Collections.sort(resultats, Collections.reverseOrder());
			}
		}

		return resultats;
	}

	/**
	 * Set the list of results
	 * 
	 * @param value The list of results
	 */
	public void setResultats(List<Resultat> value) {
		this.resultats = value;
	}

	/**
	 * Get the date
	 * 
	 * @return the date
	 */
	public String getDate() {
		return date;
	}

	/**
	 * Set the date
	 * 
	 * @param value The date
	 */
	public void setDate(String value) {
		this.date = value;
	}

	/**
	 * Get the cible
	 * 
	 * @return the cible
	 */
	public Cible getCible() {
		return cible;
	}

	/**
	 * Set the cible
	 * 
	 * @param value The cible
	 */
	public void setCible(Cible value) {
		this.cible = value;
	}

	/**
	 * Get the flag
	 * 
	 * @return the boolean flag
	 */
	public boolean isFlag() {
		return flag;
	}

	/**
	 * Set the flag
	 * 
	 * @param value The flag
	 */
	public void setFlag(boolean value) {
		this.flag = value;
	}

	/**
	 * Empty constructor
	 */
	public Transmission() {

	}

	/**
	 * Constructor with every parameter
	 * 
	 * @param id The transmission id
	 * @param cibleId The target id
	 * @param maladeId The patient id
	 * @param serviceId The service id
	 * @param sociale The social flag
	 * @param donnees The list of data
	 * @param actions The list of actions
	 * @param resultats The list of results
	 * @param date The creation date
	 * @param cible The target
	 */
	public Transmission(int id, int cibleId, String maladeId,
			String serviceId, boolean sociale, List<Donnee> donnees, List<Action> actions,
			List<Resultat> resultats, String date, Cible cible) {
		this.id = id;
		this.cibleId = cibleId;
		this.maladeId = maladeId;
		this.serviceId = serviceId;
		this.sociale = sociale;
		this.donnees = donnees;
		this.actions = actions;
		this.resultats = resultats;
		this.date = date;
		this.cible = cible;
		// Only this constructor sets flag to true. The SoapObject constructor sets it false and
		// the empty constructor leaves it false.
		this.flag = true;
	}

	/**
	 * Constructor used by Parcel
	 * 
	 * @param in Parcel parameter
	 */
	public Transmission(Parcel in) {
		// Reads must follow exactly the order and types written by writeToParcel. Any change must
		// be made in both places.
		this.id = in.readInt();
		this.cibleId = in.readInt();
		this.maladeId = in.readString();
		this.serviceId = in.readString();
		this.sociale = in.readByte() != 0;
		// readList appends to the lists created by the field initializers, which is why they must
		// not be null here.
		in.readList(donnees, Donnee.class.getClassLoader());
		in.readList(actions, Action.class.getClassLoader());
		in.readList(resultats, Resultat.class.getClassLoader());
		this.date = in.readString();
		this.cible = in.readParcelable(Cible.class.getClassLoader());
		this.flag = in.readByte() != 0;
	}

	/**
	 * Constructor using SoapObject
	 * 
	 * @param type SoapObject instance
	 */
	public Transmission(SoapObject type) {
		// A missing code gives -1. A present but non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		this.id = type.getProperty("Tcib_code") != null ? Integer.parseInt(type.getPropertySafelyAsString("Tcib_code")) : -1;
		this.cibleId = type.getProperty("Cibl_code") != null ? Integer.parseInt(type.getPropertySafelyAsString("Cibl_code")) : -1;
		this.maladeId = type.getPropertySafelyAsString("Mala_code");
		this.serviceId = type.getPropertySafelyAsString("Serv_code");
		// Boolean.valueOf gives true only for "true" in any case. Any other text gives false.
		this.sociale = type.getProperty("Sociale") != null ? Boolean.valueOf(type.getPropertySafelyAsString("Sociale")) : false;
		this.date = type.getPropertySafelyAsString("Date");
		this.flag = false;

		// A missing "Donnees" keeps the initial empty list. A non-object value makes the cast
		// throw ClassCastException.
		SoapObject tmpData = (SoapObject) type.getProperty("Donnees");
		if (tmpData != null) {
			this.donnees = new SoapEntityList<Donnee>(Donnee.class).fromSoapObject(tmpData);
		}

		SoapObject tmpActions = (SoapObject) type.getProperty("Actions");
		if (tmpActions != null) {
			this.actions = new SoapEntityList<Action>(Action.class).fromSoapObject(tmpActions);
		}

		// "Resultats" takes precedence. A single "Resultat" is read only when "Resultats" is
		// absent, and it becomes the sole entry of the initial empty list.
		if (type.hasProperty("Resultats")) {
			SoapObject tmpResults = (SoapObject) type.getProperty("Resultats");
			if (tmpResults != null) {
				this.resultats = new SoapEntityList<Resultat>(Resultat.class).fromSoapObject(tmpResults);
			}
		} else {
			if (type.hasProperty("Resultat")) {
				SoapObject tmpResultat = (SoapObject) type.getProperty("Resultat");

				if (tmpResultat != null) {
					this.resultats.add(new Resultat(tmpResultat));
				}
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel output, int flag) {
		// Write order must match the Parcel constructor field for field. The lists go through
		// writeList, so their elements must be types Parcel can write.
		output.writeInt(this.id);
		output.writeInt(this.cibleId);
		output.writeString(this.maladeId);
		output.writeString(this.serviceId);
		output.writeByte((byte) (this.sociale ? 1 : 0));
		output.writeList(this.donnees);
		output.writeList(this.actions);
		output.writeList(this.resultats);
		output.writeString(this.date);
		output.writeParcelable(this.cible, flag);
		output.writeByte((byte) (this.flag ? 1 : 0));
	}

	public static final Parcelable.Creator<Transmission> CREATOR = new Parcelable.Creator<Transmission>() {
		public Transmission createFromParcel(Parcel in) {
			return new Transmission(in);
		}

		public Transmission[] newArray(int size) {
			return new Transmission[size];
		}
	};

	@Override
	public Transmission create(SoapObject soap) {
		return new Transmission(soap);
	}

	@Override
	public int compareTo(Transmission another) {
		// Variables
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		Date date1 = DateUtils.parseDate(this.date, "yyyy-MM-dd HH:mm:ss");
		Date date2 = DateUtils.parseDate(another.getDate(), "yyyy-MM-dd HH:mm:ss");

		cal1.setTime(date1);
		cal2.setTime(date2);

		if (cal1.getTimeInMillis() == cal2.getTimeInMillis()) {
			return 0;
		} else if (cal1.getTimeInMillis() > cal2.getTimeInMillis()) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Get a list of transmissions from a service
	 * 
	 * @param transmissions The list of transmissions
	 * @param serviceId The service id
	 * @return a list of transmissions
	 */
	public static SoapEntityList<Transmission> getListByServiceId(List<Transmission> transmissions, String serviceId) {
		// Always returns a non-null list. It is empty when the input is null or empty or when
		// serviceId is empty. Matching ignores case. Every transmission in the input must have a
		// non-null service id.
		SoapEntityList<Transmission> myTransmissions = new SoapEntityList<Transmission>(Transmission.class);

		if (transmissions != null && transmissions.size() > 0) {
			if (!StringUtils.isEmpty(serviceId)) {
				for (Transmission transmission : transmissions) {
					if (transmission.getServiceId().equalsIgnoreCase(serviceId)) {
						myTransmissions.add(transmission);
					}
				}
			}
		}

		return myTransmissions;
	}

	/**
	 * Get the last result affected for a transmission
	 * 
	 * @return the last result affected
	 */
	public Resultat getDernierResultat() {
		// Variables
		Resultat myResultat = null;

		// Takes the first element after getResultats has sorted in reverse, so the result returned
		// is the one that ranks highest under Resultat's ordering. As a side effect, the stored
		// results list is reordered.
		if (this.resultats != null && this.resultats.size() > 0) {
			myResultat = getResultats().get(0);
		}

		return myResultat;
	}

	/**
	 * Add a data to the list
	 * 
	 * @param data The data
	 */
	public void addDonnee(Donnee data) {
		this.donnees.add(data);
	}
	
	/**
	 * Update an existing data in the list
	 * 
	 * @param data The data
	 */
	public void updateDonnee(Donnee data) {
		// Variables
		Donnee previousData = null;
		
		// Only the first element with the same id is replaced. The new element is appended at the
		// end, and with no match this acts as a plain add.
		for (Donnee tmpData : this.donnees) {
			if (tmpData.getId() == data.getId()) {
				previousData = tmpData;
				break;
			}
		}
		
		if (previousData != null) {
			this.removeDonnee(previousData);
		}
		
		this.addDonnee(data);
	}

	/**
	 * Add an action to the list
	 * 
	 * @param action The action
	 */
	public void addAction(Action action) {
		this.actions.add(action);
	}
	
	/**
	 * Update an existing action in the list
	 * 
	 * @param action The action
	 */
	public void updateAction(Action action) {
		// Variables
		Action previousAction = null;
		
		// Same rule as updateDonnee: the first action with a matching id is removed and the new
		// one is appended.
		for (Action tmpAction : this.actions) {
			if (tmpAction.getId() == action.getId()) {
				previousAction = tmpAction;
				break;
			}
		}
		
		if (previousAction != null) {
			this.removeAction(previousAction);
		}
		
		this.addAction(action);
	}

	/**
	 * Remove a data from the list
	 * 
	 * @param data The data
	 */
	public void removeDonnee(Donnee data) {
		this.donnees.remove(data);
	}

	/**
	 * Remove an action from the list
	 * 
	 * @param action The action
	 */
	public void removeAction(Action action) {
		this.actions.remove(action);
	}

	/**
	 * Add a result to the last position of the list
	 * 
	 * @param resultat The result
	 */
	public void addResultat(Resultat resultat) {
		this.resultats.add(resultat);
	}
	
	/**
	 * Update an existing result in the list
	 * 
	 * @param resultat The result
	 */
	public void updateResultat(Resultat resultat) {
		// Variables
		Resultat previousResult = null;
		
		// Same rule as updateDonnee: the first result with a matching id is removed and the new
		// one is appended.
		for (Resultat tmpResult : this.resultats) {
			if (tmpResult.getId() == resultat.getId()) {
				previousResult = tmpResult;
				break;
			}
		}
		
		if (previousResult != null) {
			this.removeResultat(previousResult);
		}
		
		this.addResultat(resultat);
	}

	/**
	 * Remove a result from the list
	 * 
	 * @param resultat The result
	 */
	public void removeResultat(Resultat resultat) {
		this.resultats.remove(resultat);
	}

	/**
	 * Check if current transmission is deletable
	 * 
	 * @return true if it is deletable, false otherwise
	 */
	public boolean isSupprimable() {
		// Variables
		boolean isEffacable = false;

		// Ids of 0 or below count as not deletable. That covers the default 0 and the -1 given
		// when the SOAP code is missing.
		isEffacable = this.getId() > 0;

		return isEffacable;
	}

	@Override
	public int hashCode() {
		// Variables
		int multiplier = 5;
		// Depends only on id, which keeps it consistent with equals. For id 3 the hash is the
		// string's hash plus 15, and int overflow wraps silently.
		String append = "MOBISOINS";
		int coef3 = append.hashCode();
		int total = 0;

		total = coef3 + (this.id * multiplier);

		return total;
	}

	/**
	 * Two transmissions are equal when their ids match, whatever their date, lists or target.
	 * Subclass instances also pass the instanceof check.
	 */
	@Override
	public boolean equals(Object other) {
		// Variables
		boolean result = true;

		// Entry tests
		if (other == null) {
			return false;
		} else if (!(other instanceof Transmission)) {
			return false;
		}

		// Objects casting
		Transmission transmission = (Transmission) other;

		// Comparisons
		if (this.getId() != transmission.getId()) {
			result = false;
		}

		// Return
		return result;
	}

}
