package de.mibelix.mec.sync.db.dao;

import de.mibelix.mec.models.RgPos;

/**
 * A service line of an order; only lines with show = 1 are listed on the detail screen.
 */
public class Posvk extends RgPos {

	public int show;

	public int getShow() {
		return show;
	}

	public void setShow(int show) {
		this.show = show;
	}
}
