/*
 * Serializable wrapper around one order number, written to and read from JSON under the "oovorder"
 * name.
 */
package de.mibelix.mec.sync.db.dao;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Ordernumber implements Serializable {

	@Expose
	@SerializedName("oovorder")
	public String oovorder;
	
	public Ordernumber(String oovorder)
	{
		this.oovorder = oovorder;
	}
	
	public String getOovorder() {
		return oovorder;
	}

	public void setOovorder(String oovorder) {
		this.oovorder = oovorder;
	}


}
