package de.mibelix.mec.models;

import java.io.Serializable;

/**
 * Common type of the price lines Posvk and Poskk, so both can share one list and one adapter.
 * bold and overwritePrice only affect how a line is shown and are not stored.
 */
public class RgPos implements Serializable {

	public boolean bold;

	public String overwritePrice = "";

	public boolean getBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public String getOverwritePrice() {
		return overwritePrice;
	}

	public void setOverwritePrice(String overwritePrice) {
		this.overwritePrice = overwritePrice;
	}

}
