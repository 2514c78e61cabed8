package de.mibelix.mec.sync.db.dao;

import de.mibelix.mec.models.OrderPks;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a package pull for a client: the orders with their package barcodes, or on failure
 * an error message and an empty list.
 */
public class ServiceResponseGetPackages {

	public List<OrderPks> data;
	
	public boolean success;
	
	public String error;
	
	public ServiceResponseGetPackages(List<OrderPks> data){
		this.data = data;
		this.success = true;
	}
	
	public ServiceResponseGetPackages(String error){
		this.data = new ArrayList<OrderPks>();
		this.success = false;
		this.error = error;
	}

	public List<OrderPks> getData() {
		return data;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getError() {
		return error;
	}
	
}
