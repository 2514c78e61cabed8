/*
 * Holds a server reply with orders to store, order numbers to delete, a last-sync string and a
 * finished flag.
 */
package de.mibelix.mec.sync.db.dao;

import java.util.List;

public class ServiceResponse {

	public List<Order> orders;
	
	public List<Ordernumber> toDelete;
	
	public String lastSync;
	
	/**
	 * Has no getter or setter; callers read the public field directly.
	 */
	public boolean finished;
	
	public ServiceResponse(List<Order> orders, List<Ordernumber> toDelete, String lastSync, boolean finished){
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
