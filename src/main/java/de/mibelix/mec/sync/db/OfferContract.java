/*
 * Constants shared by the offer content provider and its clients: the authority, the cursor MIME
 * types for lists and single rows, and the content URI ending in "/offer".
 */
package de.mibelix.mec.sync.db;

import android.net.Uri;

public class OfferContract {
	
	public static final String AUTHORITY = "de.mibelix.mec.provider.offer";

	public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/de.mibelix.mec.offer";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/de.mibelix.mec.offer";

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/offer");

	public static final String ORDER_ID = "_id";
	public static final String ORDER_ORDER = "order";

}
