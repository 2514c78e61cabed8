/*
 * Holds one order record: its number and uuid, the oovpu* (pickup) and oovdl* (delivery) address,
 * time and status fields, cash-on-delivery amounts, and lists of notices, Posvk, Poskk, Pks,
 * Delivery and History entries. Derived methods read these fields and lists to decide combined
 * status checks, sum weights and position values, format a cash-on-delivery string, and build
 * Delivery objects from the flat pickup and delivery fields. Identity is the uuid alone, shared by
 * equals and hashCode. The SQLite helpers carry only the order number, and the Parcelable form
 * carries only the order number and uuid.
 */
package de.mibelix.mec.sync.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.zxing.BarcodeFormat;

import de.mibelix.mec.helper.BarcodeHelper;
import de.mibelix.mec.helper.CurrencyHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;

import org.joda.time.DateTime;

/**
 * Serializable, Parcelable and the app's Item interface let the same object go into Java
 * serialization, Android parcels and Item-typed lists, where isSection always answers false.
 */
public class Order implements Serializable, Item, Parcelable {
	
	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	@Expose
	public int id;
	
	@Expose
	public String oovorder;
	
	/**
	 * Sole identity key for equals and hashCode, so it must be non-null before an Order is
	 * compared or stored in a hash-based collection.
	 */
	@Expose
	public String uuid;
	
	/**
	 * Stored as an int but exposed through getOovbar as a boolean, where only the value 1 gives
	 * true.
	 */
	private int oovbar;

	/**
	 * Defaults to an empty string, so a fresh Order's address getters return "" rather than null
	 * unless a setter stores null.
	 */
	public String oovpuname1 = "";
	public String oovpuname2 = "";

	@Expose
	public int oovpustatus;

	public String oovpustrasse = "";
	public String oovpuhaus = "";
	public String oovpuplz = "";
	public String oovpuort = "";
	public String oovputel = "";
	
	public DateTime oovpudate;
	public DateTime oovputimeb;
	public DateTime oovputimev;
	
	@Expose
	public String oovpuuuid;
	
	@Expose
	public String oovpustatustime;
	
	@Expose
	public DateTime oovpustatusdatetime;
	
	public String oovpuzusatz = "";
	public String oovpuhinweis = "";
	
	@Expose
	public String oovpustatusname = "";
	
	public int transferOffer = 0;
	public int transferStatus = 0;
	public int transferRecipient = 0;
	
	public String oovfahrzg;

	public String oovdlname1 = "";
	public String oovdlname2 = "";

	@Expose
	public int oovdlstatus;

	public String oovdlstrasse = "";
	public String oovdlhaus = "";
	public String oovdlplz = "";
	public String oovdlort = "";
	public String oovdltel = "";
	
	public String oovdlzusatz = "";
	public String oovdlhinweis = "";
	
	public int oovdlmadr;

	public String oovrgname1;
	public String oovrgkdnr;

	@Expose
	public String oovdlstatustime;
	@Expose
	public DateTime oovdlstatusdatetime;

	@SerializedName("mdt_status")
	@Expose
	public String mdtStatus;

	@SerializedName("pre_dispo")
	@Expose
	public int preDispo;
	
	@Expose
	public String oovdlstatusname = "";
	
	public DateTime oovdldate;
	public DateTime oovdltimeb;
	public DateTime oovdltimev;
	
	@Expose
	public String oovdluuid;

	public String kdpavname = "";
	public String kdpanname = "";
	public String kdpatel;
	public String kdpafunk;
	public int kdpasex;

	public String oovparttext;
	public String oovstrecke;
	public String oovrefkst;

	public String oovmmkurier;
	@Expose
	public String oovscheck;
	public String oovinhalt;
	private String oovpodextern;
	
	public int version;
	
	public int orntosync;
	
	public int deliverCount;
	
	/**
	 * Each list starts empty, so the add, has and loop-based methods below work on a fresh Order
	 * without null checks.
	 */
	private ArrayList<Notice> notices = new ArrayList<>();
	private ArrayList<Posvk> posvk = new ArrayList<>();
	private ArrayList<Poskk> poskk = new ArrayList<>();
	private ArrayList<Pks> pks = new ArrayList<>();
	private ArrayList<Delivery> deliverys = new ArrayList<>();
	private ArrayList<History> history = new ArrayList<>();
	
	private BigDecimal omksumkk;
	private BigDecimal omkhdbarprice;
	private int omkbar;
	private int oovbotepic;
	private int oovbotedel;
	
	private int oovcarrier;
	private double oovnachnware;
	private String oovnachnwarew;
	
	private double oovnachntrans;
	private String oovnachntransw;
	
	private int oovnachnzart;

	private String oovrkinfo;

	/**
	 * Boxed Float, so null can mean "no rate set"; getPosVKSumMwert checks for null to choose its
	 * default rate.
	 */
	private Float omkmwstkk;

	public void setOmkbar(int omkbar) {
		this.omkbar = omkbar;
	}

	public int getOmkbar() {
		return this.omkbar;
	}

	/**
	 * Same field that getSync and setSync at the top of the class read and write.
	 */
	public int sync;
	
	public Order(String oovorder){
		this.oovorder = oovorder;
	}
	
	public Order(int id, String oovorder){
		this.id = id;
		this.oovorder = oovorder;
	}
	
	public void setOmkhdbarprice(BigDecimal omkhdbarprice) {
		this.omkhdbarprice = omkhdbarprice;
	}

	public String getOovorder() {
		return oovorder;
	}

	public void setOovorder(String oovorder) {
		this.oovorder = oovorder;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Only the order number goes into the values, so a row written from this holds none of the
	 * other fields.
	 */
	public ContentValues getContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put("oovorder", this.oovorder);
		return contentValues;
	}
	
	/**
	 * Reads only the oovorder column and builds an Order from it; id, uuid and every other field
	 * keep their defaults, so equals and hashCode need a uuid set afterwards.
	 */
	public static Order fromCursor(Cursor cursor){
		String oovorder = cursor.getString(cursor.getColumnIndex("oovorder"));
		
		return new Order(oovorder);
	}

	/**
	 * Equality uses only uuid, so two copies of one order with different contents are equal. uuid
	 * must be set before comparing; anything but an Order is not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;

		if(!(o instanceof Order)) return false;

		return this.uuid.equals(((Order) o).uuid);
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the uuid; changing uuid while the Order sits in a HashSet
		// or HashMap key leaves it in the wrong bucket.
		return this.uuid.hashCode();
	}

	@Override
	public String toString() {
		// Returns the order number, which is null for an Order whose number was never set.
		return this.oovorder;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean getOovbar() {
		// Any stored value other than 1, including 0 and negatives, reads as false.
		return oovbar == 1 ? true : false;
	}

	public void setOovbar(int oovbar) {
		this.oovbar = oovbar;
	}

	public String getOovpuname1() {
		return oovpuname1;
	}

	public void setOovpuname1(String oovpuname1) {
		this.oovpuname1 = oovpuname1;
	}

	public String getOovpuname2() {
		return oovpuname2;
	}

	public void setOovpuname2(String oovpuname2) {
		this.oovpuname2 = oovpuname2;
	}

	public int getOovpustatus() {
		return oovpustatus;
	}

	public void setOovpustatus(int oovpustatus) {
		this.oovpustatus = oovpustatus;
	}

	public String getOovpustrasse() {
		return oovpustrasse;
	}

	public void setOovpustrasse(String oovpustrasse) {
		this.oovpustrasse = oovpustrasse;
	}

	public String getOovpuhaus() {
		return oovpuhaus;
	}

	public void setOovpuhaus(String oovpuhaus) {
		this.oovpuhaus = oovpuhaus;
	}

	public String getOovpuplz() {
		return oovpuplz;
	}

	public void setOovpuplz(String oovpuplz) {
		this.oovpuplz = oovpuplz;
	}

	public String getOovpuort() {
		return oovpuort;
	}

	public void setOovpuort(String oovpuort) {
		this.oovpuort = oovpuort;
	}

	public String getOovputel() {
		return oovputel;
	}

	public void setOovputel(String oovputel) {
		this.oovputel = oovputel;
	}
	
	public String getOovpuzusatz() {
		return oovpuzusatz;
	}

	public void setOovpuzusatz(String oovpuzusatz) {
		this.oovpuzusatz = oovpuzusatz;
	}

	public String getOovpuhinweis() {
		return oovpuhinweis;
	}

	public void setOovpuhinweis(String oovpuhinweis) {
		this.oovpuhinweis = oovpuhinweis;
	}

	public DateTime getOovputimev() {
		return oovputimev;
	}

	public void setOovputimev(DateTime oovputimev) {
		this.oovputimev = oovputimev;
	}

	public DateTime getOovputimeb() {
		return oovputimeb;
	}

	public void setOovputimeb(DateTime oovputimeb) {
		this.oovputimeb = oovputimeb;
	}

	public DateTime getOovpudate() {
		return oovpudate;
	}

	public void setOovpudate(DateTime oovpudate) {
		this.oovpudate = oovpudate;
	}
	
	public String getOovpustatustime() {
		return oovpustatustime;
	}

	public void setOovpustatustime(String oovpustatustime) {
		this.oovpustatustime = oovpustatustime;
	}
	
	public DateTime getOovpustatusdatetime() {
		return oovpustatusdatetime;
	}

	public void setOovpustatusdatetime(DateTime oovpustatusdatetime) {
		this.oovpustatusdatetime = oovpustatusdatetime;
	}
	
	public String getOovpustatusname() {
		return oovpustatusname;
	}

	public void setOovpustatusname(String oovpustatusname) {
		this.oovpustatusname = oovpustatusname;
	}

	public String getOovpuuuid() {
		return oovpuuuid;
	}

	public void setOovpuuuid(String oovpuuuid) {
		this.oovpuuuid = oovpuuuid;
	}

	public String getOovfahrzg() {
		return oovfahrzg;
	}

	public void setOovfahrzg(String oovfahrzg) {
		this.oovfahrzg = oovfahrzg;
	}

	public String getOovdlname1() {
		return oovdlname1;
	}

	public void setOovdlname1(String oovdlname1) {
		this.oovdlname1 = oovdlname1;
	}

	public String getOovdlname2() {
		return oovdlname2;
	}

	public void setOovdlname2(String oovdlname2) {
		this.oovdlname2 = oovdlname2;
	}

	public int getOovdlstatus() {
		return oovdlstatus;
	}

	public void setOovdlstatus(int oovdlstatus) {
		this.oovdlstatus = oovdlstatus;
	}

	public String getOovdlstrasse() {
		return oovdlstrasse;
	}

	public void setOovdlstrasse(String oovdlstrasse) {
		this.oovdlstrasse = oovdlstrasse;
	}

	public String getOovdlhaus() {
		return oovdlhaus;
	}

	public void setOovdlhaus(String oovdlhaus) {
		this.oovdlhaus = oovdlhaus;
	}

	public String getOovdlplz() {
		return oovdlplz;
	}

	public void setOovdlplz(String oovdlplz) {
		this.oovdlplz = oovdlplz;
	}

	public String getOovdlort() {
		return oovdlort;
	}

	public void setOovdlort(String oovdlort) {
		this.oovdlort = oovdlort;
	}

	public String getOovdltel() {
		return oovdltel;
	}

	public void setOovdltel(String oovdltel) {
		this.oovdltel = oovdltel;
	}
	
	public String getOovdlzusatz() {
		return oovdlzusatz;
	}

	public void setOovdlzusatz(String oovdlzusatz) {
		this.oovdlzusatz = oovdlzusatz;
	}

	public String getOovdlhinweis() {
		return oovdlhinweis;
	}

	public void setOovdlhinweis(String oovdlhinweis) {
		this.oovdlhinweis = oovdlhinweis;
	}

	public DateTime getOovdltimev() {
		return oovdltimev;
	}

	public void setOovdltimev(DateTime oovdltimev) {
		this.oovdltimev = oovdltimev;
	}

	public DateTime getOovdltimeb() {
		return oovdltimeb;
	}

	public void setOovdltimeb(DateTime oovdltimeb) {
		this.oovdltimeb = oovdltimeb;
	}

	public DateTime getOovdldate() {
		return oovdldate;
	}

	public void setOovdldate(DateTime oovdldate) {
		this.oovdldate = oovdldate;
	}

	public String getOovdluuid() {
		return oovdluuid;
	}

	public void setOovdluuid(String oovdluuid) {
		this.oovdluuid = oovdluuid;
	}

	public String getOovdlstatustime() {
		return oovdlstatustime;
	}

	public void setOovdlstatustime(String oovdlstatustime) {
		this.oovdlstatustime = oovdlstatustime;
	}
	
	public String getOovdlstatusname() {
		return oovdlstatusname;
	}

	public void setOovdlstatusname(String oovdlstatusname) {
		this.oovdlstatusname = oovdlstatusname;
	}
	
	public DateTime getOovdlstatusdatetime() {
		return oovdlstatusdatetime;
	}

	public void setOovdlstatusdatetime(DateTime oovdlstatusdatetime) {
		this.oovdlstatusdatetime = oovdlstatusdatetime;
	}

	public int getOovdlmadr() {
		return oovdlmadr;
	}

	public void setOovdlmadr(int oovdlmadr) {
		this.oovdlmadr = oovdlmadr;
	}

	public String getOovrgname1() {
		return oovrgname1;
	}

	public void setOovrgname1(String oovrgname1) {
		this.oovrgname1 = oovrgname1;
	}

	public String getOovrgkdnr() {
		return oovrgkdnr;
	}

	public void setOovrgkdnr(String oovrgkdnr) {
		this.oovrgkdnr = oovrgkdnr;
	}

	public int getKdpasex() {
		return kdpasex;
	}

	public void setKdpasex(int kdpasex) {
		this.kdpasex = kdpasex;
	}

	public String getKdpavname() {
		return kdpavname;
	}

	public void setKdpavname(String kdpavname) {
		this.kdpavname = kdpavname;
	}

	public String getKdpanname() {
		return kdpanname;
	}

	public void setKdpanname(String kdpanname) {
		this.kdpanname = kdpanname;
	}

	public String getKdpatel() {
		return kdpatel;
	}

	public void setKdpatel(String kdpatel) {
		this.kdpatel = kdpatel;
	}

	public String getKdpafunk() {
		return kdpafunk;
	}

	public void setKdpafunk(String kdpafunk) {
		this.kdpafunk = kdpafunk;
	}

	public String getOovparttext() {
		return oovparttext;
	}

	public void setOovparttext(String oovparttext) {
		this.oovparttext = oovparttext;
	}

	public String getOovstrecke() {
		return oovstrecke;
	}

	public void setOovstrecke(String oovstrecke) {
		this.oovstrecke = oovstrecke;
	}

	public String getOovrefkst() {
		return oovrefkst;
	}

	public void setOovrefkst(String oovrefkst) {
		this.oovrefkst = oovrefkst;
	}

	public String getOovmmkurier() {
		return oovmmkurier;
	}

	public void setOovmmkurier(String oovmmkurier) {
		this.oovmmkurier = oovmmkurier;
	}

	public String getOovscheck() {
		return oovscheck;
	}

	public void setOovscheck(String oovscheck) {
		this.oovscheck = oovscheck;
	}

	public String getOovinhalt() {
		return oovinhalt;
	}

	public void setOovinhalt(String oovinhalt) {
		this.oovinhalt = oovinhalt;
	}
	
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
	public int getOrntosync() {
		return orntosync;
	}

	public void setOrntosync(int orntosync) {
		this.orntosync = orntosync;
	}

	public int getPreDispo() {
		return preDispo;
	}

	public void setPreDispo(int preDispo) {
		this.preDispo = preDispo;
	}

	public String getMdtStatus() {
		return mdtStatus;
	}

	public void setMdtStatus(String mdtStatus) {
		this.mdtStatus = mdtStatus;
	}
	
	public int getDeliverCount() {
		return deliverCount;
	}

	public void setDeliverCount(int deliverCount) {
		this.deliverCount = deliverCount;
	}

	/**
	 * Returns the live list, so callers that change it change this Order's notices directly; the
	 * other list getters behave the same way.
	 */
	public ArrayList<Notice> getNotices() {
		return notices;
	}

	/**
	 * Stores the given list reference as-is; later changes made through the caller's reference
	 * show up here, and passing null makes hasNotices and hasOpenNotices throw.
	 */
	public void setNotices(ArrayList<Notice> notices) {
		this.notices = notices;
	}
	
	public void addNotice(Notice notice){
		notices.add(notice);
	}

	public ArrayList<Posvk> getPosvk() {
		return posvk;
	}

	public void setPosvk(ArrayList<Posvk> posvk) {
		this.posvk = posvk;
	}
	
	public void addPosVK(Posvk posvk){
		this.posvk.add(posvk);
	}

	public ArrayList<Poskk> getPoskk() {
		return poskk;
	}

	public void setPoskk(ArrayList<Poskk> poskk) {
		this.poskk = poskk;
	}
	
	public void addPosKK(Poskk poskk){
		this.poskk.add(poskk);
	}

	public ArrayList<Pks> getPks() {
		return pks;
	}

	public void setPks(ArrayList<Pks> pks) {
		this.pks = pks;
	}
	
	public void addPks(Pks pks){
		this.pks.add(pks);
	}
	
	public ArrayList<Delivery> getDeliverys() {
		return deliverys;
	}

	public void setDeliverys(ArrayList<Delivery> deliverys) {
		this.deliverys = deliverys;
	}
	
	public void addDelivery(Delivery delivery){
		this.deliverys.add(delivery);
	}
	
	public ArrayList<History> getHistory() {
		return history;
	}

	public void setHistory(ArrayList<History> history) {
		this.history = history;
	}
	
	public void addHistory(History history){
		this.history.add(history);
	}

	/**
	 * True as soon as the list holds at least one notice, whatever its status.
	 */
	public boolean hasNotices(){
		return !this.notices.isEmpty();
	}

	public boolean hasDeliverys(){
		return !this.deliverys.isEmpty();
	}
	
	/**
	 * Adds each Pks weight as a float; an empty list gives 0, and large totals are subject to
	 * float rounding.
	 */
	public float getGesGewicht(){
		float gesGewicht = 0;
		for(Pks pks: getPks()){
			gesGewicht += pks.getGewicht();
		}
		return gesGewicht;
	}
	
	public boolean hasOpenNotices() {
		for(Notice notice: getNotices()) {
			// Returns true on the first notice whose status is 10; an empty list gives false.
			if(notice.getStatus() == 10) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when the order-level oovpu status is in the accepted set and every Delivery entry,
	 * of any type, has a status from the second set. With no Delivery entries, the oovdl status
	 * field is checked against that same second set instead.
	 */
	public boolean allDelivered(){
		boolean allDelivered = true;
		
		// Example: oovpustatus 20 enters the check, while oovpustatus 84 goes straight to false
		// without looking at any Delivery.
		if(getOovpustatus() == 9 || getOovpustatus() == 10 || getOovpustatus() == 20 || getOovpustatus() == 25 || getOovpustatus() == 104 || getOovpustatus() == 105){
			for(Delivery delivery: getDeliverys()){
				// The first entry whose status is outside this list ends the loop with false; for
				// example, statuses 80 then 30 pass, while 80 then 84 fail at the second entry.
				if(!(delivery.getStatus() == 9 || delivery.getStatus() == 10 || delivery.getStatus() == 20 
						|| delivery.getStatus() == 25 || delivery.getStatus() == 80 || delivery.getStatus() == 81 || delivery.getStatus() == 83
						|| delivery.getStatus() == 85 || delivery.getStatus() == 30 || delivery.getStatus() == 90 || delivery.getStatus() == 92
						|| delivery.getStatus() == 93  || delivery.getStatus() == 105)) {
					allDelivered = false;
					break;
				}
			}
			
			// Only reached with an empty list when the loop above did not run, so the flat oovdl
			// status becomes the single deciding value.
			if(getDeliverys().size() == 0){
				if(!(getOovdlstatus() == 9 || getOovdlstatus() == 10 || getOovdlstatus() == 20 || getOovdlstatus() == 25 
						|| getOovdlstatus() == 80 || getOovdlstatus() == 81 || getOovdlstatus() == 83 || getOovdlstatus() == 85 
						|| getOovdlstatus() == 30 || getOovdlstatus() == 90 || getOovdlstatus() == 92 || getOovdlstatus() == 93
						|| getOovdlstatus() == 105)){
					allDelivered = false;
				}
			}
		}else{
			allDelivered = false;
		}
	
		return allDelivered;
	}
	
	/**
	 * Unlike allDelivered, the accepted pickup statuses here leave out 105, and only Delivery
	 * entries whose type2 is 2 are tested; entries of other types are skipped.
	 */
	public boolean allDeliveriesFailed(){
		boolean allDeliveriesFailed = true;
		
		if(getOovpustatus() == 9 || getOovpustatus() == 10 || getOovpustatus() == 20 || getOovpustatus() == 25 || getOovpustatus() == 104){
			for(Delivery delivery: deliverys){
				// If the list is non-empty but holds no type2 2 entry, nothing here sets false, so
				// the method returns true whenever the pickup status passed.
				if(delivery.getType2() == 2){
					if(!(delivery.getStatus() == 84 || delivery.getStatus() == 86 || delivery.getStatus() == 87 || delivery.getStatus() == 88 || delivery.getStatus() == 89 || delivery.getStatus() == 91)){
						allDeliveriesFailed = false;
						break;
					}
				}
			}
			
			// With no Delivery entries, the flat oovdl status must be one of the listed values for
			// the result to stay true.
			if(getDeliverys().size() == 0){
				if(!(getOovdlstatus() == 84 || getOovdlstatus() == 86 || getOovdlstatus() == 87 || getOovdlstatus() == 88  || getOovdlstatus() == 89 || getOovdlstatus() == 91)){
					allDeliveriesFailed = false;
				}
			}
		}else{
			allDeliveriesFailed = false;
		}
		
		return allDeliveriesFailed;
	}
	
	/**
	 * Every Delivery entry with type2 1 must have status 9, and the order's own pickup status must
	 * also be 9; an empty list leaves the decision to the pickup status alone.
	 */
	public boolean allPickupsFailed(){
		for(Delivery delivery: deliverys){
			if(delivery.getType2() == 1){
				if(delivery.getStatus() != 9) {
					return false;
				}
			}
		}
		
		// Reached only after the loop found no type2 1 entry with a status other than 9.
		if(this.getOovpustatus() == 9) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds a new Delivery on each call from the flat pickup fields, with rank 0 and type and
	 * type2 both 1; changing the returned object does not write back to this Order.
	 */
	public Delivery getPuAddress(){
		Delivery delivery = new Delivery();
		delivery.setRank(0);
		delivery.setType(1);
		delivery.setType2(1);
		delivery.setName1(getOovpuname1());
		delivery.setName2(getOovpuname2());
		delivery.setStrasse(getOovpustrasse());
		delivery.setHaus(getOovpuhaus());
		delivery.setPlz(getOovpuplz());
		delivery.setOrt(getOovpuort());
		delivery.setHinweis(getOovpuhinweis());
		delivery.setZusatz(getOovpuzusatz());
		delivery.setDate(getOovpudate());
		delivery.setTimeb(getOovputimeb());
		delivery.setTimev(getOovputimev());
		delivery.setUuid(getOovpuuuid());
		delivery.setTel(getOovputel());
		delivery.setStatusTime(getOovpustatustime());
		delivery.setStatus(getOovpustatus());
		delivery.setStatusName(getOovpustatusname());
		delivery.setOrder(getOovorder());
		delivery.setUuid(getOovpuuuid());
		// The station comes from oovbotepic, whereas getDlAddress takes oovbotedel.
		delivery.setStation(getOovbotepic());
		return delivery;
	}
	
	/**
	 * Mirror of getPuAddress for the oovdl* fields, with type and type2 both 2, so the result
	 * matches the type2 2 entries tested in allDeliveriesFailed.
	 */
	public Delivery getDlAddress(){
		Delivery delivery = new Delivery();
		delivery.setRank(0);
		delivery.setType(2);
		delivery.setType2(2);
		delivery.setName1(getOovdlname1());
		delivery.setName2(getOovdlname2());
		delivery.setStrasse(getOovdlstrasse());
		delivery.setHaus(getOovdlhaus());
		delivery.setPlz(getOovdlplz());
		delivery.setOrt(getOovdlort());
		delivery.setHinweis(getOovdlhinweis());
		delivery.setZusatz(getOovdlzusatz());
		delivery.setDate(getOovdldate());
		delivery.setTimeb(getOovdltimeb());
		delivery.setTimev(getOovdltimev());
		delivery.setUuid(getOovdluuid());
		delivery.setTel(getOovdltel());
		delivery.setStatusTime(getOovdlstatustime());
		delivery.setStatus(getOovdlstatus());
		delivery.setStatusName(getOovdlstatusname());
		delivery.setOrder(getOovorder());
		delivery.setUuid(getOovdluuid());
		delivery.setStation(getOovbotedel());
		return delivery;
	}
	
	/**
	 * Sums Poskk values, subtracting those marked "-" and adding every other marker; for example,
	 * +50 and -10 give 40, and an empty list gives 0.
	 */
	public double getPosKKSumNetto(){
		double sum = 0.00;
		
		for(Poskk poskk: getPoskk()){
            // The string compare is on the marker itself, so each entry needs a non-null addSub.
            if(poskk.getAddSub().equals("-")) {
                sum -= poskk.getValue();
            }else{
                sum += poskk.getValue();
            }
		}
		
		return sum;
	}
	
	public double getPosVKSumNetto(){
		double sum = 0.00;
		
		for(Posvk posvk: getPosvk()){
            if(posvk.getAddSub().equals("-")) {
                sum -= posvk.getValue();
            }else{
                sum += posvk.getValue();
            }
		}
		
		return sum;
	}
	
	/**
	 * Only Posvk entries whose mwst flag is 1.0 add tax; each contributes value times rate,
	 * negated for "-" entries. For example, value 100 with omkmwstkk 19 adds 19, and an omkmwstkk
	 * of 7 gives 7.
	 */
	public double getPosVKSumMwert(){
        BigDecimal sum = new BigDecimal(0);
		
		for(Posvk posvk: getPosvk()){
			// Entries with any other mwst value add nothing to the tax sum but still count in
			// getPosVKSumNetto.
			if(posvk.getMwst() == 1.0F) {
                BigDecimal value = new BigDecimal(posvk.getValue());
                // falls back to 19 % when no VAT rate is set
                BigDecimal mwstsatz = new BigDecimal(this.getOmkmwstkk() == null ? 0.19 : this.getOmkmwstkk() / 100);

                // Applies the same sign convention as the net sums, so a "-" entry of 100 at 19
                // percent lowers the tax total by 19.
                if(posvk.getAddSub().equals("-")) {
                    sum = sum.subtract(value.multiply(mwstsatz));
                }else{
                    sum = sum.add(value.multiply(mwstsatz));
                }
            }
		}
		
		return sum.doubleValue();
	}
	
	/**
	 * Net plus tax; for example, one taxed entry of 100 at 19 percent gives 100 + 19 = 119.
	 */
	public double getPosVKSumBrutto(){
		return getPosVKSumNetto() + getPosVKSumMwert();
	}
	
	public void setOmksumkk(BigDecimal omksumkk) {
		this.omksumkk = omksumkk;
	}
	
	public BigDecimal getOmksumkk(){
		return this.omksumkk;
	}
	
	public BigDecimal getOmkhdbarprice() {
		return this.omkhdbarprice;
	}
	
	public int getOovbotepic() {
		return oovbotepic;
	}

	public void setOovbotepic(int oovbotepic) {
		this.oovbotepic = oovbotepic;
	}

	public int getOovbotedel() {
		return oovbotedel;
	}

	public void setOovbotedel(int oovbotedel) {
		this.oovbotedel = oovbotedel;
	}
	
	public void setOovcarrier(int oovcarrier){
		this.oovcarrier = oovcarrier;
	}
	
	public int getOovcarrier(){
		return this.oovcarrier;
	}
	
	public double getOovnachnware() {
		return oovnachnware;
	}

	public void setOovnachnware(double oovnachnware) {
		this.oovnachnware = oovnachnware;
	}
	
	public String getOovnachnwarew() {
		return oovnachnwarew;
	}

	public void setOovnachnwarew(String oovnachnwarew) {
		this.oovnachnwarew = oovnachnwarew;
	}
	
	public double getOovnachntrans() {
		return oovnachntrans;
	}

	public void setOovnachntrans(double oovnachntrans) {
		this.oovnachntrans = oovnachntrans;
	}
	
	public String getOovnachntransw() {
		return oovnachntransw;
	}

	public void setOovnachntransw(String oovnachntransw) {
		this.oovnachntransw = oovnachntransw;
	}
	
	public int getOovnachnzart() {
		return oovnachnzart;
	}

	public void setOovnachnzart(int oovnachnzart) {
		this.oovnachnzart = oovnachnzart;
	}
	
	public String getOovpodextern(){
		return this.oovpodextern;
	}
	
	public void setOovpodextern(String oovpodextern){
		this.oovpodextern = oovpodextern;
	}
	
	/**
	 * Normalizes the scanned text with BarcodeHelper for this order's carrier before the exact
	 * match, so a raw scan can match the stored subPodExt form.
	 */
	public Pks getPkByRawBarcode(String rawbarcode, BarcodeFormat barcodeFormat){
		String formatedBarcode = BarcodeHelper.format(rawbarcode, barcodeFormat, this.getOovcarrier());

		return getPkWithBarcode(formatedBarcode);
	}
	
	public Pks getPkWithBarcode(String subPodExt){
		Pks pks = null;
		
		for(Pks pk: this.getPks()){
			// Exact string match; the first matching Pks wins, and null comes back when no entry
			// matches or the list is empty.
			if(pk.getSubPodExt().equals(subPodExt)) {
				pks = pk;
				break;
			}
		}
		
		return pks;
	}

    /**
     * Formats the cash-on-delivery amount with the device's default-locale currency format, after
     * mapping each stored currency code through CurrencyHelper. Equal codes give one summed
     * amount, and if one amount is zero the other is shown alone; otherwise both are shown joined
     * by " + ".
     */
    public String getCodSum(){
        NumberFormat format = NumberFormat.getCurrencyInstance();
        Currency currency;

        // With equal currency codes the two amounts are added even when one is zero; for example,
        // 10 and 5 in the same code format as a single 15.
        if(this.getOovnachnwarew().equals(this.getOovnachntransw())){
            currency = Currency.getInstance(CurrencyHelper.getIsoString(this.getOovnachnwarew()));
            format.setCurrency(currency);

            return format.format(this.getOovnachnware() + this.getOovnachntrans());
        }else{
            // Reached only with different codes; if both amounts are 0, this branch wins and shows
            // the transport amount, 0, in the transport currency.
            if(this.getOovnachnware() == 0){
                currency = Currency.getInstance(CurrencyHelper.getIsoString(this.getOovnachntransw()));
                format.setCurrency(currency);

                return format.format(this.getOovnachntrans());
            }else if(this.getOovnachntrans() == 0){
                currency = Currency.getInstance(CurrencyHelper.getIsoString(this.getOovnachnwarew()));
                format.setCurrency(currency);

                return format.format(this.getOovnachnware());
            }else{
                // Both amounts are non-zero with different codes, so each is formatted in its own
                // currency; the formatter's currency is reset before the second call.
                currency = Currency.getInstance(CurrencyHelper.getIsoString(this.getOovnachnwarew()));
                format.setCurrency(currency);
                String cod = format.format(this.getOovnachnware());

                currency = Currency.getInstance(CurrencyHelper.getIsoString(this.getOovnachntransw()));
                format.setCurrency(currency);

                cod += " + " + format.format(this.getOovnachntrans());
                return cod;
            }
        }
    }

	public int getTransferOffer() {
		return transferOffer;
	}

	public void setTransferOffer(int transferOffer) {
		this.transferOffer = transferOffer;
	}

	public int getTransferStatus() {
		return transferStatus;
	}

	public void setTransferStatus(int transferStatus) {
		this.transferStatus = transferStatus;
	}

	public int getTransferRecipient() {
		return transferRecipient;
	}

	public void setTransferRecipient(int transferRecipient) {
		this.transferRecipient = transferRecipient;
	}

	public String getOovrkinfo() {
		return oovrkinfo;
	}

	public void setOovrkinfo(String oovrkinfo) {
		this.oovrkinfo = oovrkinfo;
	}

	public Float getOmkmwstkk() {
		return omkmwstkk;
	}

	public void setOmkmwstkk(Float omkmwstkk) {
		this.omkmwstkk = omkmwstkk;
	}

	/**
	 * Always false for an order, which tells Item consumers this entry is not a section marker.
	 */
	@Override
	public boolean isSection() {
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

    /**
     * Only the order number and uuid enter the parcel, as one two-element string array; every
     * other field comes back at its default on the receiving side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try{
            // On OutOfMemoryError the error is logged under the "mec" tag and the method returns
            // without rethrowing.
            dest.writeStringArray(new String[]{this.oovorder, this.uuid});
        }catch(OutOfMemoryError e){
            Log.e("mec", e.getStackTrace().toString());
        }
    }

    /**
     * Reads the array written by writeToParcel, so its element order must stay in step with
     * writeToParcel: index 0 is the order number and index 1 is the uuid.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            String[] data = in.createStringArray();
            // Uses the one-argument constructor, so id stays 0 and all lists start empty on the
            // rebuilt copy.
            Order order = new Order(data[0]);
            order.setUuid(data[1]);
            return order;
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

}
