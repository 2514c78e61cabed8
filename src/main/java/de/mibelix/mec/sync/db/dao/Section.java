/*
 * Section marker for mixed Item lists. It carries an int type and an item count and always reports
 * itself as a section.
 */
package de.mibelix.mec.sync.db.dao;

public class Section implements Item{

	/**
	 * Protected so subclasses can read type and nrOfItems directly.
	 */
	protected int type;
	protected int nrOfItems;
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getNrOfItems() {
		return nrOfItems;
	}

	public void setNrOfItems(int nrOfItems) {
		this.nrOfItems = nrOfItems;
	}

	public Section(int type, int nrOfItems){
		this.type = type;
		this.nrOfItems = nrOfItems;
	}
	
	@Override
	public  boolean isSection() {
		return true;
	}
}
