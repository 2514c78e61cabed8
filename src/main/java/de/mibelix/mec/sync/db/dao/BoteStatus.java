/*
 * Holds one courier status change as public fields with getters and setters. With a Gson instance
 * that only serializes fields marked @Expose, bote, time, text, code, plz, latitude and longitude
 * go into the JSON, while id and sync stay local. It is Serializable, so it can also travel in a
 * Bundle.
 */
package de.mibelix.mec.sync.db.dao;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * One courier status change; time is in epoch milliseconds.
 */
public class BoteStatus implements Serializable {

	public int id;

	@Expose public String bote;

	@Expose public long time;

	@Expose public String text;

	@Expose public String code;

	@Expose public String plz;

	/**
	 * Coordinates are kept as strings, exactly as they were set.
	 */
	@Expose public String latitude;

	@Expose public String longitude;

	/**
	 * Local flag; like id, it is left out of the JSON.
	 */
	public int sync;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBote() {
		return bote;
	}

	public void setBote(String bote) {
		this.bote = bote;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPlz() {
		return plz;
	}

	public void setPlz(String plz) {
		this.plz = plz;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

}
