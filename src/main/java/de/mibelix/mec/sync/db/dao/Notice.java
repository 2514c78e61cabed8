/*
 * Holds one dated notice, keyed by uuid and order, as public fields with getters and setters and
 * no logic of its own. Every field except id and sync carries Gson's @Expose, so a Gson that
 * serializes only exposed fields leaves those two out.
 */
package de.mibelix.mec.sync.db.dao;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Notice implements Serializable {

	public int id;

	@Expose public String uuid;

	@Expose public String order;

	@Expose public DateTime date;

	@Expose public String art;

	@Expose public String user;

	@Expose public String partner;

	@Expose public String txt;

	@Expose public int status;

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

	public DateTime getDate() {
		return date;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}

	public String getArt() {
		return art;
	}

	public void setArt(String art) {
		this.art = art;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getTxt() {
		return txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

}
