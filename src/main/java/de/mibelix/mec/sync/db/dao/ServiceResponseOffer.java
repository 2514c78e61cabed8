/*
 * Same shape as ServiceResponse: a list of orders, a list of order numbers to delete, a last-sync
 * string and a finished flag.
 */
package de.mibelix.mec.sync.db.dao;

import java.util.List;

public class ServiceResponseOffer {

	public List<Order> orders;
	
	public List<Ordernumber> toDelete;
	
	public String lastSync;
	
	/**
	 * Like the other fields it is public, but unlike them it has no accessor, so code reads it
	 * directly.
	 */
	public boolean finished;
	
	public ServiceResponseOffer(List<Order> orders, List<Ordernumber> toDelete, String lastSync, boolean finished){
		this.orders = orders;
		this.toDelete = toDelete;
		this.lastSync = lastSync;
		this.finished = finished;
	}

	public List<Order> getOrders() {
		return orders;
	}

	public void setOrders(List<Order> orders) {
		this.orders = orders;
	}

	public List<Ordernumber> getToDelete() {
		return toDelete;
	}

	public void setToDelete(List<Ordernumber> toDelete) {
		this.toDelete = toDelete;
	}

	public String getLastSync() {
		return lastSync;
	}

	public void setLastSync(String lastSync) {
		this.lastSync = lastSync;
	}
	
}
