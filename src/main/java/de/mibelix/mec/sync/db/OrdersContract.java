/*
 * Constants shared by the order content provider and its clients: the authority, the cursor MIME
 * types, the content URI ending in "/orders", and the ID and "ordernum" column names.
 */
package de.mibelix.mec.sync.db;

import android.net.Uri;

public class OrdersContract {

	public static final String AUTHORITY = "de.mibelix.mec.provider.order";

	public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/de.mibelix.mec.order";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/de.mibelix.mec.order";

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/orders");

	public static final String ORDER_ID = "_id";
	public static final String ORDER_ORDER = "ordernum";

}
