/*
 * Serializable photo record whose order and status fields go to JSON as "order_uuid" and
 * "status_uuid".
 */
package de.mibelix.mec.sync.db.dao;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.UUID;

public class Photo implements Serializable {

	@Expose public String photo;
	@Expose public int uid;
	@Expose @SerializedName("order_uuid") public String order;
	@Expose @SerializedName("status_uuid") public String status;
	@Expose public int sync;
	@Expose @SerializedName("uuid") public String uuid;

	/**
	 * Each new Photo starts with an empty photo string and a fresh random UUID, so it has an
	 * identity before it is stored or sent.
	 */
	public Photo() {
		photo = "";
		uuid = UUID.randomUUID().toString();
	}

}
