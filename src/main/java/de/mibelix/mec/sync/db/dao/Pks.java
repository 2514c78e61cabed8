/*
 * Serializable record for one Pks entry that can sit in the same list as a Section through the
 * Item interface. Its public fields hold numeric measurements as floats, several descriptive
 * values as strings, and pickup and delivery scan values. Only the fields marked @Expose appear in
 * JSON from a Gson instance set to honor that annotation. The rest, including order, id and sync,
 * stay local to the app.
 */
package de.mibelix.mec.sync.db.dao;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Pks implements Serializable, Item {

	public String order;
	
	public int id;
	
	/**
	 * This uuid is the only field equals and hashCode read, so it must be assigned before a Pks
	 * goes into a HashSet or HashMap, or is compared.
	 */
	@Expose	public String uuid;
	
	public int sync;
	
	/**
	 * Not exposed to JSON, unlike the scan values below.
	 */
	public int subkey;
	
	public float gewicht;
	
	public String verpackung;
	
	public String inhalt;
	
	public String wert;
	
	public String wertc;
	
	public float lang;
	
	public float breit;
	
	public float hoch;
	
	public float volumenGewicht;
	
	@Expose public String subPodExt;
	
	public String goods;
	
	public String gurtmass;
	
	public String stdArtikel;
	
	public String kVolumenGewicht;
	
	public String verpackungLang;
	
	/**
	 * The pickup and delivery scan values and addresses are exposed, so they travel in JSON along
	 * with uuid and subPodExt.
	 */
	@Expose public int puScanStatus;
	
	@Expose public String puAddress;
	
	@Expose public int dlScanStatus;
	
	@Expose public String dlAddress;
	
	/**
	 * An int scan value, kept apart from the exposed subPodExt string above it.
	 */
	@Expose public int scanSubPodExt;
	
	/**
	 * Identity rests on uuid alone: two Pks with the same uuid are equal whatever their other
	 * fields hold. uuid must be set before comparing, or a NullPointerException follows. Anything
	 * but a Pks is not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Pks))
			return false;
		Pks other = (Pks) o;
		if (!uuid.equals(other.uuid))
			return false;
		return true;
	}
	
	/**
	 * Hashes only uuid, so it agrees with equals. Changing uuid while the object sits in a hash
	 * collection makes it unreachable there.
	 */
	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	public int getSubkey() {
		return subkey;
	}

	public void setSubkey(int subkey) {
		this.subkey = subkey;
	}

	public float getGewicht() {
		return gewicht;
	}

	public void setGewicht(float gewicht) {
		this.gewicht = gewicht;
	}

	public String getVerpackung() {
		return verpackung;
	}

	public void setVerpackung(String verpackung) {
		this.verpackung = verpackung;
	}

	public String getInhalt() {
		return inhalt;
	}

	public void setInhalt(String inhalt) {
		this.inhalt = inhalt;
	}

	public String getWert() {
		return wert;
	}

	public void setWert(String wert) {
		this.wert = wert;
	}

	public String getWertc() {
		return wertc;
	}

	public void setWertc(String wertc) {
		this.wertc = wertc;
	}

	public float getLang() {
		return lang;
	}

	public void setLang(float lang) {
		this.lang = lang;
	}

	public float getBreit() {
		return breit;
	}

	public void setBreit(float breit) {
		this.breit = breit;
	}

	public float getHoch() {
		return hoch;
	}

	public void setHoch(float hoch) {
		this.hoch = hoch;
	}

	public float getVolumenGewicht() {
		return volumenGewicht;
	}

	public void setVolumenGewicht(float volumenGewicht) {
		this.volumenGewicht = volumenGewicht;
	}

	public String getSubPodExt() {
		return subPodExt;
	}

	public void setSubPodExt(String subPodExt) {
		this.subPodExt = subPodExt;
	}

	public String getGoods() {
		return goods;
	}

	public void setGoods(String goods) {
		this.goods = goods;
	}

	public String getGurtmass() {
		return gurtmass;
	}

	public void setGurtmass(String gurtmass) {
		this.gurtmass = gurtmass;
	}

	public String getStdArtikel() {
		return stdArtikel;
	}

	public void setStdArtikel(String stdArtikel) {
		this.stdArtikel = stdArtikel;
	}

	public String getkVolumenGewicht() {
		return kVolumenGewicht;
	}

	public void setkVolumenGewicht(String kVolumenGewicht) {
		this.kVolumenGewicht = kVolumenGewicht;
	}

	public String getVerpackungLang() {
		return verpackungLang;
	}

	public void setVerpackungLang(String verpackungLang) {
		this.verpackungLang = verpackungLang;
	}

	public int getPuScanStatus() {
		return puScanStatus;
	}

	public void setPuScanStatus(int puScanStatus) {
		this.puScanStatus = puScanStatus;
	}

	public String getPuAddress() {
		return puAddress;
	}

	public void setPuAddress(String puAddress) {
		this.puAddress = puAddress;
	}

	public String getDlAddress() {
		return dlAddress;
	}

	public void setDlAddress(String dlAddress) {
		this.dlAddress = dlAddress;
	}

	public int getDlScanStatus() {
		return dlScanStatus;
	}

	public void setDlScanStatus(int dlScanStatus) {
		this.dlScanStatus = dlScanStatus;
	}

	public int getScanSubPodExt() {
		return scanSubPodExt;
	}

	public void setScanSubPodExt(int scanSubPodExt) {
		this.scanSubPodExt = scanSubPodExt;
	}

	/**
	 * Always false, so list code treats every Pks as an entry and never as a header.
	 */
	@Override
	public  boolean isSection() {
		return false;
	}

}
