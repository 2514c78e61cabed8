/*
 * Lets one list hold Section and Pks entries, told apart by isSection.
 */
package de.mibelix.mec.sync.db.dao;

public interface Item {
	boolean isSection();
}
