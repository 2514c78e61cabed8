/*
 * Holds the numeric ids of carriers and turns an id into a display name. Most ids map to a fixed
 * string; SELF reads the account's "mandantName" user data, and unknown ids yield "Carrier "
 * followed by the number.
 */
package de.mibelix.mec.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class CarrierHelper {
    /**
     * The ids serve as switch cases here and in BarcodeHelper.format, so each must stay a unique
     * compile-time constant.
     */
    public final static int KEP_AG        = 1000;
    public final static int ONLINE_SYSTEM_LOGISTIK = 7000;
	public final static int ATF                     = 6000;
	public final static int ILN                     = 7001;
    public final static int UPS				    = 50000;
    public final static int FEDEX				= 50100;
    public final static int DEKU				= 50200;
    public final static int GEL					= 50400;
    public final static int SELF			    = 50600;
    public final static int GLS				    = 50800;
    public final static int DHL_PAKET			= 51000;
    public final static int DHL_EXPRESS         = 51050;
    public final static int ILONEXS         	= 52000;
    public final static int TNT         		= 53000;
	public final static int DPD					= 60100;
    public final static int DAILEX  	    	= 9000;
	
	/**
	 * The context is only used for SELF; for example, id 12345 returns "Carrier 12345".
	 */
	public static String getNameById(int id, Context context) {
		switch(id) {
            case ATF :
                return "ATF";
            case ILN :
                return "ILN";
            case KEP_AG:
                return "KEP AG";
            case ONLINE_SYSTEM_LOGISTIK:
                return "OSL";
            case UPS :
                return "UPS";
            case FEDEX:
                return "FedEx";
            case DEKU:
                return "DEKU";
            case GEL:
                return "GEL";
            case GLS:
                return "GLS";
            case DHL_PAKET:
                return "DHL Paket";
            case DHL_EXPRESS:
                return "DHL Express";
            case ILONEXS:
                return  "ILONEXS";
            case TNT:
                return  "TNT";
            case SELF :
                // With no account the name falls back to "Eigen"; otherwise the value stored under
                // "mandantName" is returned, which is null if it was never set.
                Account account = AccountsHelper.getAccount(context);

                if(account == null) {
                    return "Eigen";
                }

                AccountManager accountManager = AccountManager.get(context);
                return accountManager.getUserData(account, "mandantName");
			case DPD:
				return "DPD";
            case DAILEX :
                return "dailex";
			default :
                return "Carrier " + id;
        }
	}
}
