/*
 * Constants shared by the geo content provider and its clients: the authority, the cursor MIME
 * types for lists and single rows, and the base content URI.
 */
package de.mibelix.mec.sync.db;

import android.net.Uri;

public class GeoContract {
	
	public static final String AUTHORITY = "de.mibelix.mec.provider.geo";

	public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/de.mibelix.mec.geo";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/de.mibelix.mec.geo";

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/geo");

	public static final String ORDER_ID = "_id";
	public static final String ORDER_ORDER = "order";

}
