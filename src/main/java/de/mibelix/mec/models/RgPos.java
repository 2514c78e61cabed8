/*
 * Plain data holder: public fields with matching getters and setters and no logic of its own.
 * order links a line to its order and uuid names the line. Because it is Serializable, a line or a
 * list of lines can travel whole in a Bundle or Intent.
 */
package de.mibelix.mec.models;

import java.io.Serializable;

/**
 * Common type of the price lines Posvk and Poskk, so both can share one list and one adapter.
 * bold and overwritePrice only affect how a line is shown and are not stored.
 */
public class RgPos implements Serializable {

	public int id;

	public String order;

	public String uuid;

	public int num;

	public int product;

	public String text;

	public String textLg;

	public int typ;

	public String addSub;

	/**
	 * value, mwst and faktor are float, so sums of them carry float rounding.
	 */
	public float value;

	public float mwst;

	public float faktor;

	public int sync;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getProduct() {
		return product;
	}

	public void setProduct(int product) {
		this.product = product;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTextLg() {
		return textLg;
	}

	public void setTextLg(String textLg) {
		this.textLg = textLg;
	}

	public int getTyp() {
		return typ;
	}

	public void setTyp(int typ) {
		this.typ = typ;
	}

	public String getAddSub() {
		return addSub;
	}

	public void setAddSub(String addSub) {
		this.addSub = addSub;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public float getMwst() {
		return mwst;
	}

	public void setMwst(float mwst) {
		this.mwst = mwst;
	}

	public float getFaktor() {
		return faktor;
	}

	public void setFaktor(float faktor) {
		this.faktor = faktor;
	}

	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	/**
	 * False by default; set while building a list for display.
	 */
	public boolean bold;

	/**
	 * Starts as an empty string, not null.
	 */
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
