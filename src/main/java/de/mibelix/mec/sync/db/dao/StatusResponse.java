/*
 * Reply to a status push; StatusAdapter resets local sync values only when finished is true.
 */
package de.mibelix.mec.sync.db.dao;

public class StatusResponse {

	
	public boolean finished;
	
	public StatusResponse(boolean finished){
		this.finished = finished;
	}
	
}
