package de.mibelix.mec.sync.db.dao;

import de.mibelix.mec.models.RgPos;

/**
 * A service line of an order; only lines with show = 1 are listed on the detail screen.
 */
public class Posvk extends RgPos {

	public int id;

	public String order;

	public String uuid;

	public int num;

	public int product;

	public String text;

	public String textLg;

	public int typ;

	public String addSub;

	public float value;

	public float mwst;

	public float faktor;

	public int sync;

	public int show;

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

	public int getShow() {
		return show;
	}

	public void setShow(int show) {
		this.show = show;
	}

}
