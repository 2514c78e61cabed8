/*
 * Holds one row that ties an order and one of its packages, by id and by reference, to a courier,
 * tour and position. It also keeps date strings and a from/to time window. It is a plain
 * Serializable record with public fields, getters and setters. Nothing here parses the date or
 * time strings or relates them to each other.
 */
package de.mibelix.mec.sync.db.dao;

import java.io.Serializable;

public class Rollkarte implements Serializable {

	public int id;

	public int number;

	public String order;

	public int packageId;

	public String packageRef;

	public int courier;

	public int tour;

	/**
	 * No range is checked. 0 is also the value of a row whose position was never set.
	 */
	public int position;

	public String date;

	public String timeFrom;

	public String timeTo;

	/**
	 * A separate string from date, and the class gives neither of them a format.
	 */
	public String rkDate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public int getPackageId() {
		return packageId;
	}

	public void setPackageId(int packageId) {
		this.packageId = packageId;
	}

	public String getPackageRef() {
		return packageRef;
	}

	public void setPackageRef(String packageRef) {
		this.packageRef = packageRef;
	}

	public int getCourier() {
		return courier;
	}

	public void setCourier(int courier) {
		this.courier = courier;
	}

	public int getTour() {
		return tour;
	}

	public void setTour(int tour) {
		this.tour = tour;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTimeFrom() {
		return timeFrom;
	}

	public void setTimeFrom(String timeFrom) {
		this.timeFrom = timeFrom;
	}

	public String getTimeTo() {
		return timeTo;
	}

	public void setTimeTo(String timeTo) {
		this.timeTo = timeTo;
	}

	public String getRkDate() {
		return rkDate;
	}

	public void setRkDate(String rkDate) {
		this.rkDate = rkDate;
	}

}
