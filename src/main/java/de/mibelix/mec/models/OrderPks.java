package de.mibelix.mec.models;

import java.util.ArrayList;

/**
 * An order number with the barcodes of its packages, as the server lists them for a client.
 */
public class OrderPks {

	public String orderNum;

	public ArrayList<String> packages = new ArrayList<String>();

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public ArrayList<String> getPackages() {
		return packages;
	}

	public void addPackage(String podext) {
		packages.add(podext);
	}

}
