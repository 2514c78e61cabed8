/*
 * Holds a server reply in which the Rollkarte lists are grouped in a HashMap under Integer keys.
 * Deletions are plain Integer values rather than Ordernumber objects.
 */
package de.mibelix.mec.sync.db.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServiceResponseRollkarte {

	/**
	 * Each Integer key maps to its own list of Rollkarte entries. Lookups for an absent key return
	 * null, not an empty list.
	 */
	public HashMap<Integer, ArrayList<Rollkarte>> rollkarten;
	
	public List<Integer> toDelete;
	
	public String lastSync;
	
	/**
	 * Public with no accessor, as in the other response types.
	 */
	public boolean finished;
	
	public ServiceResponseRollkarte(HashMap<Integer, ArrayList<Rollkarte>> rollkarten, List<Integer> toDelete, String lastSync, boolean finished){
		this.rollkarten = rollkarten;
		this.toDelete = toDelete;
		this.lastSync = lastSync;
		this.finished = finished;
	}

	public HashMap<Integer, ArrayList<Rollkarte>> getRollkarten() {
		return rollkarten;
	}

	public void setRollkarten(HashMap<Integer, ArrayList<Rollkarte>> rollkarten) {
		this.rollkarten = rollkarten;
	}
	
	public List<Integer> getToDelete() {
		return toDelete;
	}

	public void setToDelete(List<Integer> toDelete) {
		this.toDelete = toDelete;
	}

	public String getLastSync() {
		return lastSync;
	}

	public void setLastSync(String lastSync) {
		this.lastSync = lastSync;
	}
	
}
