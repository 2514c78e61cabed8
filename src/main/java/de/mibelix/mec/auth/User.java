/*
 * Holds the account data Gson builds from the sign-in and sign-up replies: identity, session
 * token, mandant name and a set of feature and display flags. Gson fills the private fields
 * directly by name, so the underscore names are what let JSON keys such as "mandant_name" land in
 * them. Each getter and setter only reads or writes its field, with no checks or defaults.
 */
package de.mibelix.mec.auth;

import java.io.Serializable;

public class User implements Serializable {
    private String objectId;
    private String username;
    private String name;
    private String phone;
    /**
     * Unlike the other fields it is public, so it can be read without the getter; Authenticator
     * reads it through getSessionToken and treats a null or empty value as no token.
     */
    public String sessionToken;
    private String gravatarId;
    private String avatarUrl;
    /**
     * The underscore keeps the field name equal to the JSON key, since no annotation maps a
     * different name.
     */
    private String mandant_name;
    /**
     * The flags are Boolean objects left null when the reply omits the key, so code that unboxes
     * one into a boolean must handle null first.
     */
    private Boolean showrgposkk;
    private Boolean showrgposkk_sum;
    private Boolean showoffer;
    /**
     * An Integer, so a JSON number such as 3 maps here, while a JSON true for this key makes
     * Gson's parse fail.
     */
    private Integer editstatusdate;
    private Boolean showoffertimeout;
    private Boolean showpusigning;
    private Boolean showsigning;
    private Boolean showbatchstatus;
    /**
     * Set only when a reply carries "success"; sign-in decides success by status 200, not by this
     * field.
     */
    private Boolean success;
    private Boolean push;
    private Boolean display_no_price;
    private Boolean showeditscheck;
    private Boolean showordertransfer;
    private Boolean courier_time_tracking;
    private Boolean pu_scan_dispo;
    private String status_config;
    private Boolean simple_order_transfer;
    private Boolean dispo_map;
    private Boolean address_scan_status;
    private Boolean notices;
    private Boolean show_stop_districts;
    /**
     * Integer like editstatusdate and null when the reply omits it; no default day count is
     * applied here.
     */
    private Integer past_sync_days;



    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    public String getUsername() {
		return username;
	}

	/**
	 * The parameter is named email because sign-up sends the email as the username.
	 */
	public void setUsername(String email) {
		this.username = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getGravatarId() {
		return gravatarId;
	}

	public void setGravatarId(String gravatarId) {
		this.gravatarId = gravatarId;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getMandant_name() {
		return mandant_name;
	}

	public void setMandant_name(String mandant_name) {
		this.mandant_name = mandant_name;
	}


    public Boolean getNotices() { return notices;}
    public void setNotices(Boolean notices) { this.notices = notices;}

    public Boolean getShowrgposkk() { return showrgposkk;}
    public void setShowrgposkk(Boolean showrgposkk) { this.showrgposkk = showrgposkk;}

    public Boolean getShowrgposkk_sum() { return showrgposkk_sum;}
    public void setShowrgposkk_sum(Boolean showrgposkk_sum) { this.showrgposkk_sum = showrgposkk_sum;}

    public Boolean getShowoffer() { return showoffer;}
    public void setShowoffer(Boolean showoffer) { this.showoffer = showoffer;}

    public Integer getEditstatusdate() { return editstatusdate;}
    public void setEditstatusdate(Integer edit) { this.editstatusdate = edit;}

    public Boolean getShowoffertimeout() { return showoffertimeout;}
    public void setShowoffertimeout(Boolean showoffertimeout) { this.showoffertimeout = showoffertimeout;}

    public Boolean getShowpusigning() { return showpusigning;}
    public void setShowpusigning(Boolean showpusigning) { this.showpusigning = showpusigning;}

    public Boolean getShowsigning() { return showsigning;}
    public void setShowsigning(Boolean showsigning) { this.showsigning = showsigning;}

    public Boolean getShowbatchstatus() { return showbatchstatus;}
    public void setShowbatchstatus(Boolean showbatchstatus) { this.showbatchstatus = showbatchstatus;}

    public Boolean getPush() { return push;}
    public void setPush(Boolean push) { this.push = push;}

    public Boolean getSuccess() { return success;}
    public void setSuccess(Boolean success) { this.success = success;}

    public Boolean getDisplay_no_price() { return display_no_price;}
    public void setDisplay_no_price(Boolean display_no_price) { this.display_no_price = display_no_price;}

    public Boolean getShoweditscheck() { return showeditscheck;}
    public void setShoweditscheck(Boolean showeditscheck) { this.showeditscheck = showeditscheck;}

    public Boolean getShowordertransfer() { return showordertransfer;}
    public void setShowordertransfer(Boolean showordertransfer) { this.showordertransfer = showordertransfer;}

    public Boolean getCourier_time_tracking() { return courier_time_tracking;}
    public void setCourier_time_tracking(Boolean courier_time_tracking) { this.courier_time_tracking = courier_time_tracking;}


    public Boolean getPu_scan_dispo() { return pu_scan_dispo;}
    public void setPu_scan_dispo(Boolean pu_scan_dispo) { this.pu_scan_dispo = pu_scan_dispo;}


    public String getStatus_config() { return status_config;}
    public void setStatus_config(String status_config) { this.status_config = status_config;}


    public Boolean getSimple_order_transfer() { return simple_order_transfer;}
    public void setSimple_order_transfer(Boolean simple_order_transfer) { this.simple_order_transfer = simple_order_transfer;}


    public Boolean getAddress_scan_status() { return address_scan_status;}
    public void setAddress_scan_status(Boolean address_scan_status) { this.address_scan_status = address_scan_status;}


    public Boolean getDispo_map() { return dispo_map;}
    public void setDispo_map(Boolean dispo_map) { this.dispo_map = dispo_map;}


    public Boolean getShow_stop_districts() { return show_stop_districts;}
    public void setShow_stop_districts(Boolean show_stop_districts) { this.show_stop_districts = show_stop_districts;}


    public Integer getPast_sync_days() { return past_sync_days;}
    public void setPast_sync_days(Integer past_sync_days) { this.past_sync_days = past_sync_days;}

}
