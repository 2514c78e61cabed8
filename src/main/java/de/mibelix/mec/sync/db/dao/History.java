/*
 * Holds one timestamped entry tied to an order string, as public fields with matching getters and
 * setters. The Gson @Expose marks pick which fields go into JSON when Gson is set to serialize
 * only exposed fields. compareTo lets a list of entries be sorted into time order.
 */
package de.mibelix.mec.sync.db.dao;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.joda.time.DateTime;

public class History implements Serializable, Comparable<History> {

	public int id;

	@Expose public String uuid;

	@Expose public String order;

	@Expose public String code;

	@Expose public String text;

	@Expose public String curierTime;

	@Expose public DateTime tstamp;

	@Expose public int type;

	@Expose public int rank;

	@Expose public String deliveryName;

	@Expose public String boteZeit;

	/**
	 * Starts as "" rather than null, so getSigning on a fresh History gives an empty string.
	 * setSigning(null) can still make it null.
	 */
	@Expose public String signing = "";

	@Expose public String podext;

	@Expose public String longitude;

	@Expose public String latitude;

	@Expose public int scanned;

	@Expose public String extra1;

	@Expose public String extra2;

	public int sync;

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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCurierTime() {
		return curierTime;
	}

	public void setCurierTime(String curierTime) {
		this.curierTime = curierTime;
	}

	public DateTime getTstamp() {
		return tstamp;
	}

	public void setTstamp(DateTime tstamp) {
		this.tstamp = tstamp;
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

	public String getDeliveryName() {
		return deliveryName;
	}

	public void setDeliveryName(String deliveryName) {
		this.deliveryName = deliveryName;
	}

	public String getBoteZeit() {
		return boteZeit;
	}

	public void setBoteZeit(String boteZeit) {
		this.boteZeit = boteZeit;
	}

	public String getSigning() {
		return signing;
	}

	public void setSigning(String signing) {
		this.signing = signing;
	}

	public String getPodext() {
		return podext;
	}

	public void setPodext(String podext) {
		this.podext = podext;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public int getScanned() {
		return scanned;
	}

	public void setScanned(int scanned) {
		this.scanned = scanned;
	}

	public String getExtra1() {
		return extra1;
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	public String getExtra2() {
		return extra2;
	}

	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	/**
	 * Natural order is by tstamp, oldest first; a History without tstamp sorts before all others.
	 */
	@Override
	public int compareTo(History other) {
		// Two entries without tstamp compare as 0. A stable sort such as Collections.sort keeps
		// them in their input order.
		if (tstamp == null)
			return other.tstamp == null ? 0 : -1;
		if (other.tstamp == null)
			return 1;
		// Joda compares the instants in milliseconds. Two stamps for the same moment in different
		// time zones therefore compare as 0.
		return tstamp.compareTo(other.tstamp);
	}

}
