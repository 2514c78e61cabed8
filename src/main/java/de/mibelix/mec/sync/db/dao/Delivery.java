/*
 * Holds one stop's address, time windows and status as fields with getters and setters. It
 * implements Item, so lists can mix stops with section headers, and Parcelable, so a stop can pass
 * through an Intent or Bundle. The private Parcel constructor must read the fields in the same
 * order that writeToParcel writes them. DateTime fields go through the writeDateTime and
 * readDateTime helpers, and nextDelivery is written and read recursively, so a whole chain of
 * stops travels together.
 */
package de.mibelix.mec.sync.db.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * One stop of an order. nextDelivery, isorder and marked are kept in memory only: they are not
 * stored and not uploaded, but they travel in the parcel.
 */
public class Delivery implements Serializable, Item, Parcelable {

	public int id;

	@Expose public String uuid;

	@Expose public String order;

	public DateTime date;

	/**
	 * The address strings start empty rather than null; key and the mdt fields start as null.
	 * writeString and readString keep a null as null.
	 */
	public String haus = "";

	public String hinweis = "";

	public String key;

	public String name1 = "";

	public String name2 = "";

	public String ort = "";

	public String plz = "";

	public String strasse = "";

	public String tel = "";

	public String zusatz = "";

	public DateTime timeb;

	public DateTime timev;

	public String mdtStatus;

	public String mdtVorlaufZeit;

	public int type;

	public int rank;

	public int type2;

	@Expose public int status;

	@Expose public String statusName = "";

	@Expose public String statusTime = "";

	@Expose public DateTime statusDateTime;

	public int station;

	public int sync;

	/**
	 * Link to the following stop. The parcel carries the whole chain after this one, stop by stop.
	 */
	public Delivery nextDelivery;

	public boolean isorder;

	public boolean marked;

	public Delivery() {
	}

	/**
	 * Reads must mirror writeToParcel field by field. Reading one value out of order would shift
	 * every value that follows.
	 */
	private Delivery(Parcel in) {
		id = in.readInt();
		uuid = in.readString();
		order = in.readString();
		date = readDateTime(in);
		haus = in.readString();
		hinweis = in.readString();
		key = in.readString();
		name1 = in.readString();
		name2 = in.readString();
		ort = in.readString();
		plz = in.readString();
		strasse = in.readString();
		tel = in.readString();
		zusatz = in.readString();
		timeb = readDateTime(in);
		timev = readDateTime(in);
		mdtStatus = in.readString();
		mdtVorlaufZeit = in.readString();
		type = in.readInt();
		rank = in.readInt();
		type2 = in.readInt();
		status = in.readInt();
		statusName = in.readString();
		statusTime = in.readString();
		statusDateTime = readDateTime(in);
		station = in.readInt();
		sync = in.readInt();
		// Booleans travel as ints: 1 means true, and any other value means false.
		isorder = in.readInt() == 1;
		marked = in.readInt() == 1;
		// Rebuilds the chain recursively. For A followed by B, A's flag 1 is followed by B's
		// fields and then B's flag 0.
		if (in.readInt() == 1)
			nextDelivery = new Delivery(in);
	}

	/**
	 * Parcelable needs this public static CREATOR to rebuild objects from a parcel.
	 */
	public static final Parcelable.Creator<Delivery> CREATOR = new Parcelable.Creator<Delivery>() {
		@Override
		public Delivery createFromParcel(Parcel in) {
			return new Delivery(in);
		}

		@Override
		public Delivery[] newArray(int size) {
			return new Delivery[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public DateTime getDate() {
		return date;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}

	public String getHaus() {
		return haus;
	}

	public void setHaus(String haus) {
		this.haus = haus;
	}

	public String getHinweis() {
		return hinweis;
	}

	public void setHinweis(String hinweis) {
		this.hinweis = hinweis;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName1() {
		return name1;
	}

	public void setName1(String name1) {
		this.name1 = name1;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public String getOrt() {
		return ort;
	}

	public void setOrt(String ort) {
		this.ort = ort;
	}

	public String getPlz() {
		return plz;
	}

	public void setPlz(String plz) {
		this.plz = plz;
	}

	public String getStrasse() {
		return strasse;
	}

	public void setStrasse(String strasse) {
		this.strasse = strasse;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getZusatz() {
		return zusatz;
	}

	public void setZusatz(String zusatz) {
		this.zusatz = zusatz;
	}

	public DateTime getTimeb() {
		return timeb;
	}

	public void setTimeb(DateTime timeb) {
		this.timeb = timeb;
	}

	public DateTime getTimev() {
		return timev;
	}

	public void setTimev(DateTime timev) {
		this.timev = timev;
	}

	public String getMdtStatus() {
		return mdtStatus;
	}

	public void setMdtStatus(String mdtStatus) {
		this.mdtStatus = mdtStatus;
	}

	public String getMdtVorlaufZeit() {
		return mdtVorlaufZeit;
	}

	public void setMdtVorlaufZeit(String mdtVorlaufZeit) {
		this.mdtVorlaufZeit = mdtVorlaufZeit;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getType2() {
		return type2;
	}

	public void setType2(int type2) {
		this.type2 = type2;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public String getStatusTime() {
		return statusTime;
	}

	public void setStatusTime(String statusTime) {
		this.statusTime = statusTime;
	}

	public DateTime getStatusDateTime() {
		return statusDateTime;
	}

	public void setStatusDateTime(DateTime statusDateTime) {
		this.statusDateTime = statusDateTime;
	}

	public int getStation() {
		return station;
	}

	public void setStation(int station) {
		this.station = station;
	}

	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	public Delivery getNextDelivery() {
		return nextDelivery;
	}

	public void setNextDelivery(Delivery nextDelivery) {
		this.nextDelivery = nextDelivery;
	}

	public boolean isIsorder() {
		return isorder;
	}

	public void setIsorder(boolean isorder) {
		this.isorder = isorder;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	/**
	 * A Delivery is always a row, never a header.
	 */
	@Override
	public boolean isSection() {
		return false;
	}

	@Override
	public int describeContents() {
		// 0, because the parcel holds no file descriptors.
		return 0;
	}

	/**
	 * Writes every field, the in-memory ones included; nextDelivery follows as a nested Delivery
	 * after a 1, or a 0 stands for none.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(uuid);
		dest.writeString(order);
		writeDateTime(dest, date);
		dest.writeString(haus);
		dest.writeString(hinweis);
		dest.writeString(key);
		dest.writeString(name1);
		dest.writeString(name2);
		dest.writeString(ort);
		dest.writeString(plz);
		dest.writeString(strasse);
		dest.writeString(tel);
		dest.writeString(zusatz);
		writeDateTime(dest, timeb);
		writeDateTime(dest, timev);
		dest.writeString(mdtStatus);
		dest.writeString(mdtVorlaufZeit);
		dest.writeInt(type);
		dest.writeInt(rank);
		dest.writeInt(type2);
		dest.writeInt(status);
		dest.writeString(statusName);
		dest.writeString(statusTime);
		writeDateTime(dest, statusDateTime);
		dest.writeInt(station);
		dest.writeInt(sync);
		dest.writeInt(isorder ? 1 : 0);
		dest.writeInt(marked ? 1 : 0);
		// Written after every other field, so the nested stop's data follows directly.
		dest.writeInt(nextDelivery != null ? 1 : 0);
		if (nextDelivery != null)
			nextDelivery.writeToParcel(dest, flags);
	}

	/**
	 * A null DateTime is written as a single 0; otherwise a 1 is followed by the epoch
	 * milliseconds.
	 */
	private static void writeDateTime(Parcel dest, DateTime dateTime) {
		dest.writeInt(dateTime != null ? 1 : 0);
		if (dateTime != null)
			dest.writeLong(dateTime.getMillis());
	}

	private static DateTime readDateTime(Parcel in) {
		// Only the instant comes back; new DateTime(long) uses the default time zone, not the zone
		// of the written value.
		return in.readInt() == 1 ? new DateTime(in.readLong()) : null;
	}

}
