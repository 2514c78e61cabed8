/*
 * Runs the app's sync exchanges with a remote server as URL-encoded HTTP POSTs and turns the JSON
 * replies into local model objects. Every public request method reads the boolean apiDevServer
 * from the mec_prefs shared preferences to pick a base URL through getBaseServerUrl. It then adds
 * the headers from ParseComServer.getAppParseComHeaders() and turns outgoing lists into JSON
 * strings with a Gson that writes only @Expose fields and formats Joda DateTime values through the
 * shared ser serializer, before posting them as form fields. A status other than 200 is decoded as
 * ParseComError and raised as an Exception; a 200 body is read key by key into Order trees with
 * notices, positions, packages and deliveries, into roll card groups, into package lists or into a
 * success flag. Apart from the context and the serializer, each call builds its own client, Gson
 * and parameter list, so the methods need no particular call order.
 */
package de.mibelix.mec.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.mibelix.mec.auth.ParseComServer;
import de.mibelix.mec.auth.ParseComServer.ParseComError;
import de.mibelix.mec.models.OrderPks;
import de.mibelix.mec.sync.db.dao.BoteStatus;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Notice;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Ordernumber;
import de.mibelix.mec.sync.db.dao.Photo;
import de.mibelix.mec.sync.db.dao.Pks;
import de.mibelix.mec.sync.db.dao.Poskk;
import de.mibelix.mec.sync.db.dao.Posvk;
import de.mibelix.mec.sync.db.dao.Rollkarte;
import de.mibelix.mec.sync.db.dao.ServiceResponse;
import de.mibelix.mec.sync.db.dao.ServiceResponseGetPackages;
import de.mibelix.mec.sync.db.dao.ServiceResponseOffer;
import de.mibelix.mec.sync.db.dao.ServiceResponseRollkarte;
import de.mibelix.mec.sync.db.dao.StatusResponse;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;

/**
 * Keeps no per-request state: its instance fields are set at construction and never changed, so
 * one instance can serve any number of calls in any order.
 */
public class MecServerAccessor {
	/**
	 * Production base URL, chosen when apiDevServer is false or unset; each request method appends
	 * its own /sync path to it.
	 */
	public static String MEC_SERVER_URL_PROD = "https://www.sync-server.example";
	/**
	 * Development base URL, chosen only when the stored apiDevServer flag is true.
	 */
	public static String MEC_SERVER_URL_DEV = "https://dev.sync-server.example";
	/**
	 * Only used to open the mec_prefs preferences at the start of each request method.
	 */
	private Context applicationContext;

	/**
	 * The context is stored as given; a null one surfaces only later, when a request method calls
	 * getSharedPreferences on it.
	 */
	public MecServerAccessor(Context newApplicationContext) {
		applicationContext = newApplicationContext;
	}

	/**
	 * Shared by every Gson built in this class so that Joda DateTime fields go out as plain
	 * date-time text instead of through Gson's default field-by-field handling.
	 */
	JsonSerializer<DateTime> ser = new JsonSerializer<DateTime>() {
		@Override
		public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
			// Null maps to null; otherwise the pattern gives a four-digit year, month and day
			// joined by dashes, a space, then 24-hour time, so 9:05:03 in the evening ends in
			// 21:05:03. This is the space-separated layout that the parse code below also expects
			// from the server, where it swaps the space for T.
			return src == null ? null : new JsonPrimitive(src.toString("YYYY-MM-dd HH:mm:ss"));
		}
	};




	/**
	 * The Boolean is unboxed in the test, so passing null throws a NullPointerException rather
	 * than falling back to production; the callers in this class pass prefs.getBoolean with a
	 * false default, which cannot be null.
	 */
	public static String getBaseServerUrl(Boolean DevServer)
	{
		if (DevServer)
			return MEC_SERVER_URL_DEV;
		else
			return MEC_SERVER_URL_PROD;
	}

	/**
	 * Uploads the local orders, history, deliveries, packages, notices, photos and known order
	 * numbers to /sync/ordersNew and returns the orders the server sends back, the order numbers
	 * to delete and the new lastSync. Network or stream failures give an empty response flagged
	 * false; a non-200 status, malformed JSON or a missing or null key throws out of the method
	 * instead.
	 */
	public ServiceResponse getOrders(String authUserName, List<Order> allOrders,
									 List<History> allHistoryEntries,
									 List<Delivery> allDeliveries, List<Pks> allPks, List<Notice> allNotices,
									 List<Photo> allPhotos, List<Ordernumber> allOrderNumbers, String lastSync) throws Exception {

		Log.d("mec", "getOrders auth[" + authUserName + "]");

		// allPhotos is dereferenced here, so a null photo list throws before any request is made.
		Log.d("mec", "photosSize:" + allPhotos.size());

		// Read on every call, so switching the apiDevServer preference takes effect on the next
		// request without recreating this object.
		SharedPreferences prefs = applicationContext.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

		HttpClient client = new DefaultHttpClient();
		String url =  getBaseServerUrl(prefs.getBoolean("apiDevServer",false)) + "/sync/ordersNew";

		HttpPost post = new HttpPost(url);

		// The same header set is attached to every request this class sends.
		for (Header header : ParseComServer.getAppParseComHeaders()) {
			post.addHeader(header);
		}

		// Only fields marked @Expose on the model classes are written, so a field added to a model
		// is not sent until it is annotated.
		Gson gson = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapter(DateTime.class, ser)
				.create();

		// Each list becomes one JSON array string; a null list becomes the text null, which is
		// then posted as is.
		String allHistoryEntriesJson = gson.toJson(allHistoryEntries);
		String allPksJson = gson.toJson(allPks);
		String allOrdersJson = gson.toJson(allOrders);
		String allDeliveriesJson = gson.toJson(allDeliveries);
		String allNoticesJson = gson.toJson(allNotices);
		String allPhotosJson = gson.toJson(allPhotos);
		String allOrderNumbersJson = gson.toJson(allOrderNumbers);


		// These form keys are the names the server reads. Some differ from the list names:
		// deliveries go as "delivers" and the allOrderNumbers list goes as "allorders".
		List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
		urlParameters.add(new BasicNameValuePair("username", authUserName));
		urlParameters.add(new BasicNameValuePair("orders", allOrdersJson));
		urlParameters.add(new BasicNameValuePair("notices", allNoticesJson));
		urlParameters.add(new BasicNameValuePair("delivers", allDeliveriesJson));
		urlParameters.add(new BasicNameValuePair("packages", allPksJson));
		urlParameters.add(new BasicNameValuePair("history", allHistoryEntriesJson));
		urlParameters.add(new BasicNameValuePair("photos", allPhotosJson));
		urlParameters.add(new BasicNameValuePair("allorders", allOrderNumbersJson));
		// lastSync is sent as the caller gave it; the reply's lastSync replaces it in the returned
		// response.
		urlParameters.add(new BasicNameValuePair("lastSync", lastSync));


		// Form values are percent-encoded as UTF-8, so non-ASCII text in names and addresses
		// reaches the server intact.
		post.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));

		// Only IOException is caught below; the Exception thrown for a bad status and any runtime
		// error from parsing leave the method.
		try {
			HttpResponse r = client.execute(post);
			// The whole body is read into memory once and reused for the log line, the error
			// decode and the JSON parse.
			String response = EntityUtils.toString(r.getEntity());


			Log.d("mec", "getOrders> Response= " + response);


			// Any status but 200 counts as failure; the body is decoded as a ParseComError, whose
			// code and error go into the exception message.
			if(r.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				ParseComError error = new Gson().fromJson(response, ParseComError.class);
				throw new Exception("Error retrieving tv shows [" + error.code + "] - " + error.error);
			}

			// A body that is not valid JSON throws a runtime JsonSyntaxException here, which the
			// IOException handler does not catch.
			JsonElement element = new JsonParser().parse(response);

			List<Order> orders = new ArrayList<Order>();

			ArrayList<Ordernumber> todelete = new ArrayList<Ordernumber>();

			SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:SS");

			// Stays the caller's value when the root is not a JSON object, so such a reply returns
			// no orders, no deletions and the unchanged lastSync.
			String lastSyncOverview = lastSync;

			if(element.isJsonObject()) {
				JsonObject root = element.getAsJsonObject();

				// items must be present: getAsJsonArray returns null for a missing key and size()
				// would then throw.
				JsonArray items = root.getAsJsonArray("items");

				for(int i = 0; i< items.size(); i++) {
					// Every field below is read with get(...).getAsX: a missing key gives null and
					// a NullPointerException, a JSON null throws UnsupportedOperationException,
					// numeric getters also accept numbers sent as quoted strings so "5" reads as
					// 5, and getAsString also works on numeric values.
					JsonObject item = items.get(i).getAsJsonObject();

					// The order number given to the constructor is what every child record built
					// below copies through getOovorder(), tying notices, positions, packages and
					// deliveries to this order.
					Order order = new Order(item.get("oovorder").getAsString());
					order.setUuid(item.get("uuid").getAsString());
					order.setDeliverCount(item.get("deliver_count").getAsInt());
					order.setOovbar(item.get("oovbar").getAsInt());
					order.setOovpuname1(item.get("oovpuname1").getAsString());
					order.setOovpuname2(item.get("oovpuname2").getAsString());
					order.setOovpustrasse(item.get("oovpustrasse").getAsString());
					order.setOovpuhaus(item.get("oovpuhaus").getAsString());
					order.setOovpuplz(item.get("oovpuplz").getAsString());
					order.setOovpuort(item.get("oovpuort").getAsString());
					order.setOovputel(item.get("oovputel").getAsString());
					order.setOovpustatus(item.get("oovpustatus").getAsInt());
					order.setOovpuzusatz(item.get("oovpuzusatz").getAsString());
					order.setOovpuuuid(item.get("oovpuuuid").getAsString());
					order.setOovpuhinweis(item.get("oovpuhinweis").getAsString());
					order.setOovpustatustime(item.get("oovpustatustime").getAsString());

					// Status date-times come as date, space, time; blank or all-zero text is
					// skipped because Joda cannot build a month of zero, and otherwise the space
					// becomes T so the DateTime constructor reads it as ISO-8601, turning a value
					// ending in " 14:30:00" into one ending in "T14:30:00". When skipped, the
					// order keeps whatever default the field has.
					if (!item.get("oovpustatusdatetime").getAsString().trim().isEmpty() && !item.get("oovpustatusdatetime").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovpustatusdatetime(new DateTime(item.get("oovpustatusdatetime").getAsString().replace(" ", "T")));

					order.setOovpodextern(item.get("oovpodextern").getAsString());

					order.setOovpustatusname(item.get("oovpustatusname").getAsString());

					// oovputimev has no blank or zero check, so the server must send a real
					// date-time here or the DateTime constructor throws.
					order.setOovputimev(new DateTime(item.get("oovputimev").getAsString().replace(" ", "T")));

					// Here only the exact all-zero value is skipped, compared after the space
					// swap; blank text is not filtered and goes to the DateTime constructor.
					if (!item.get("oovputimb").getAsString().replace(" ","T").equals("0000-00-00T00:00:00"))
						order.setOovputimeb(new DateTime(item.get("oovputimb").getAsString().replace(" ", "T")));

					// oovpudate is converted without any check, like oovputimev.
					order.setOovpudate(new DateTime(item.get("oovpudate").getAsString().replace(" ", "T")));


					order.setOovdluuid(item.get("oovdluuid").getAsString());
					order.setOovdlmadr(item.get("oovdlmadr").getAsInt());
					order.setOovdlname1(item.get("oovdlname1").getAsString());
					order.setOovdlname2(item.get("oovdlname2").getAsString());
					order.setOovdlstrasse(item.get("oovdlstrasse").getAsString());
					order.setOovdlhaus(item.get("oovdlhaus").getAsString());
					order.setOovdlplz(item.get("oovdlplz").getAsString());
					order.setOovdlort(item.get("oovdlort").getAsString());
					order.setOovdltel(item.get("oovdltel").getAsString());
					order.setOovdlzusatz(item.get("oovdlzusatz").getAsString());
					order.setOovdlhinweis(item.get("oovdlhinweis").getAsString());
					order.setOovdlstatustime(item.get("oovdlstatustime").getAsString());
					order.setOovdlstatusname(item.get("oovdlstatusname").getAsString());

					if (!item.get("oovdlstatusdatetime").getAsString().trim().isEmpty() && !item.get("oovdlstatusdatetime").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovdlstatusdatetime(new DateTime(item.get("oovdlstatusdatetime").getAsString().replace(" ", "T")));
					order.setOovdlstatus(item.get("oovdlstatus").getAsInt());
					// The two sums are read as BigDecimal so decimal text such as 12.30 keeps its
					// exact digits; the tax value next to them is read as float.
					order.setOmksumkk(item.get("omksumkk").getAsBigDecimal());
					order.setOmkhdbarprice(item.get("omkhdbarprice").getAsBigDecimal());
					order.setOmkmwstkk(item.get("omkmwstkk").getAsFloat());
					order.setOmkbar(item.get("omkbar").getAsInt());

					// Blank and all-zero values are skipped here too, so the field keeps its default.
					if (!item.get("oovdltimev").getAsString().trim().isEmpty() && !item.get("oovdltimev").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovdltimev(new DateTime(item.get("oovdltimev").getAsString().replace(" ", "T")));

					if (!item.get("oovdltimeb").getAsString().trim().isEmpty() && !item.get("oovdltimeb").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovdltimeb(new DateTime(item.get("oovdltimeb").getAsString().replace(" ", "T")));
					if (!item.get("oovdldate").getAsString().trim().isEmpty() && !item.get("oovdldate").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovdldate(new DateTime(item.get("oovdldate").getAsString().replace(" ", "T")));

					order.setOovfahrzg(item.get("oovfahrzg").getAsString());
					order.setOovscheck(item.get("oovscheck").getAsString());
					order.setOovinhalt(item.get("oovinhalt").getAsString());

					order.setMdtStatus(item.get("mdt_status").getAsString());
					order.setPreDispo(item.get("pre_dispo").getAsInt());
					order.setOovmmkurier(item.get("oovmmkurier").getAsString());

					order.setOovscheck(item.get("oovscheck").getAsString());
					order.setOovinhalt(item.get("oovinhalt").getAsString());
					order.setOovrgname1(item.get("oovrgname1").getAsString());
					order.setOovrgkdnr(item.get("oovrgkdnr").getAsString());
					order.setKdpasex(item.get("kdpasex").getAsInt());
					order.setKdpavname(item.get("kdpavname").getAsString());
					order.setKdpanname(item.get("kdpanname").getAsString());
					order.setKdpatel(item.get("kdpatel").getAsString());
					order.setKdpafunk(item.get("kdpafunk").getAsString());
					order.setOovparttext(item.get("oovparttext").getAsString());
					order.setOovstrecke(item.get("oovstrecke").getAsString());
					order.setOovrefkst(item.get("oovrefkst").getAsString());

					order.setVersion(item.get("version").getAsInt());

					order.setOovbotepic(item.get("oovbotepic").getAsInt());
					order.setOovbotedel(item.get("oovbotedel").getAsInt());

					order.setOovcarrier(item.get("oovcarrier").getAsInt());

					order.setOovnachnware(item.get("oovnachnware").getAsDouble());
					order.setOovnachnwarew(item.get("oovnachnwarew").getAsString());
					order.setOovnachntrans(item.get("oovnachntrans").getAsDouble());
					order.setOovnachntransw(item.get("oovnachntransw").getAsString());
					order.setOovnachnzart(item.get("oovnachnzart").getAsInt());

					order.setOovrkinfo(item.get("oovrkinfo").getAsString());

					// The three transfer_ keys are read only in this method; getOffers and
					// getPackagesForTransfer never call these setters.
					order.setTransferOffer(item.get("transfer_offer").getAsInt());
					order.setTransferStatus(item.get("transfer_status").getAsInt());
					order.setTransferRecipient(item.get("transfer_recipient").getAsInt());

					// Every order built from the reply gets orntosync 0, and each child record
					// below gets sync 0 in the same way.
					order.setOrntosync(0);

					// The order is added before its children are parsed; since the list holds the
					// same object, the notices, positions, packages and deliveries added
					// afterwards still appear in the returned order.
					orders.add(order);

					// Each nested array read below must be present on every item, even when empty,
					// or size() throws on null.
					JsonArray notices = item.getAsJsonArray("notices");

					for(int j = 0; j< notices.size(); j++) {
						JsonObject noticeitem = notices.get(j).getAsJsonObject();
						Notice notice = new Notice();
						notice.setOrder(order.getOovorder());
						notice.setUuid(noticeitem.get("ornuuid").getAsString());
						notice.setArt(noticeitem.get("ornnart").getAsString());
						// Notice dates get the space-to-T swap but no blank or zero check.
						notice.setDate(new DateTime(noticeitem.get("ornndate").getAsString().replace(" ", "T")));
						notice.setPartner(noticeitem.get("ornnpartner").getAsString());
						notice.setStatus(noticeitem.get("ornstatus").getAsInt());
						notice.setSync(0);
						notice.setTxt(noticeitem.get("ornntxt").getAsString());
						notice.setUser(noticeitem.get("ornnuser").getAsString());
						order.addNotice(notice);
					}


					// rgpos entries become Posvk records and rgkpos entries Poskk records; both
					// take their uuid from the entry's id key rather than from a uuid key as
					// orders and notices do.
					JsonArray rgpos = item.getAsJsonArray("rgpos");

					for(int j = 0; j< rgpos.size(); j++) {
						JsonObject rgposobject = rgpos.get(j).getAsJsonObject();
						Posvk posvk = new Posvk();
						posvk.setOrder(order.getOovorder());

						posvk.setUuid(rgposobject.get("id").getAsString());

						posvk.setNum(rgposobject.get("rgposnum").getAsInt());
						posvk.setProduct(rgposobject.get("rgposprodukt").getAsInt());
						posvk.setText(rgposobject.get("rgpostextsc1").getAsString());
						posvk.setTextLg(rgposobject.get("rgpostextlg1").getAsString());
						posvk.setTyp(rgposobject.get("rgpostyp").getAsInt());
						posvk.setAddSub(rgposobject.get("rgposaddsub").getAsString());
						posvk.setValue(rgposobject.get("rgposvalue").getAsFloat());
						posvk.setMwst(rgposobject.get("rgposmwst").getAsFloat());
						posvk.setFaktor(rgposobject.get("rgposfaktor").getAsFloat());

						// show_in_mec is read for rgpos entries only; the rgkpos loop reads no
						// such key.
						posvk.setShow(rgposobject.get("show_in_mec").getAsInt());

						posvk.setSync(0);

						order.addPosVK(posvk);
					}


					JsonArray rgkpos = item.getAsJsonArray("rgkpos");

					for(int j = 0; j< rgkpos.size(); j++) {
						JsonObject rgkposobject = rgkpos.get(j).getAsJsonObject();
						Poskk poskk = new Poskk();
						poskk.setOrder(order.getOovorder());

						poskk.setUuid(rgkposobject.get("id").getAsString());


						poskk.setNum(rgkposobject.get("rgkposnum").getAsInt());
						poskk.setProduct(rgkposobject.get("rgkposprodukt").getAsInt());
						poskk.setText(rgkposobject.get("rgkpostextsc1").getAsString());
						poskk.setTextLg(rgkposobject.get("rgkpostextlg1").getAsString());
						poskk.setTyp(rgkposobject.get("rgkpostyp").getAsInt());
						poskk.setAddSub(rgkposobject.get("rgkposaddsub").getAsString());
						poskk.setValue(rgkposobject.get("rgkposvalue").getAsFloat());
						poskk.setMwst(rgkposobject.get("rgkposmwst").getAsFloat());
						poskk.setFaktor(rgkposobject.get("rgkposfaktor").getAsFloat());

						poskk.setSync(0);

						order.addPosKK(poskk);
					}

					// Each pks entry becomes a Pks record with the order number and every listed
					// key; keys read with getAsInt must hold whole numbers, while oopwert and
					// oopkvolgew are kept as text.
					JsonArray pks = item.getAsJsonArray("pks");

					for(int j = 0; j< pks.size(); j++) {
						JsonObject pksobject = pks.get(j).getAsJsonObject();
						Pks pk = new Pks();
						pk.setOrder(order.getOovorder());

						pk.setUuid(pksobject.get("id").getAsString());


						pk.setSubkey(pksobject.get("oopsubkey").getAsInt());
						pk.setGewicht(pksobject.get("oopgewicht").getAsFloat());
						pk.setVerpackung(pksobject.get("oopverpack").getAsString());
						pk.setInhalt(pksobject.get("oopinhalt").getAsString());
						pk.setWert(pksobject.get("oopwert").getAsString());
						pk.setWertc(pksobject.get("oopwertc").getAsString());
						pk.setLang(pksobject.get("ooplang").getAsInt());
						pk.setBreit(pksobject.get("oopbreit").getAsInt());
						pk.setHoch(pksobject.get("oophoch").getAsInt());
						pk.setVolumenGewicht(pksobject.get("oopvolgew").getAsFloat());
						pk.setSubPodExt(pksobject.get("oopsubpodext").getAsString());
						pk.setGoods(pksobject.get("oopgoods").getAsString());
						pk.setGurtmass(pksobject.get("oopgurtmass").getAsString());
						pk.setStdArtikel(pksobject.get("oopstdartikel").getAsString());
						pk.setkVolumenGewicht(pksobject.get("oopkvolgew").getAsString());
						pk.setVerpackungLang(pksobject.get("oopverpacklang").getAsString());

						pk.setSync(0);

						pk.setPuAddress(pksobject.get("pickup_address").getAsString());
						pk.setDlAddress(pksobject.get("delivery_address").getAsString());

						pk.setPuScanStatus(pksobject.get("pu_scan_status").getAsInt());
						pk.setDlScanStatus(pksobject.get("dl_scan_status").getAsInt());
						pk.setScanSubPodExt(pksobject.get("scan_subpodext").getAsInt());

						order.addPks(pk);
					}

					// Each delivers entry becomes a Delivery record; its date, time and status
					// time values are each handled differently below.
					JsonArray delivers = item.getAsJsonArray("delivers");

					for(int j = 0; j< delivers.size(); j++) {
						JsonObject deliverobject = delivers.get(j).getAsJsonObject();
						Delivery delivery = new Delivery();
						delivery.setOrder(order.getOovorder());

						delivery.setUuid(deliverobject.get("ooauuid").getAsString());


						// ooadate is a date without time, so the guard compares against the
						// date-only zero form and the text is handed to DateTime without any space
						// swap.
						if (!deliverobject.get("ooadate").getAsString().trim().isEmpty() && !deliverobject.get("ooadate").getAsString().trim().equals("0000-00-00"))
							delivery.setDate(new DateTime(deliverobject.get("ooadate").getAsString()));
						delivery.setHinweis(deliverobject.get("ooahinweis").getAsString());
						delivery.setKey(deliverobject.get("ooakey").getAsString());
						delivery.setName1(deliverobject.get("ooaname1").getAsString());
						delivery.setName2(deliverobject.get("ooaname2").getAsString());
						delivery.setOrt(deliverobject.get("ooaort").getAsString());
						delivery.setPlz(deliverobject.get("ooaplz").getAsString());
						delivery.setStrasse(deliverobject.get("ooastrasse").getAsString());
						delivery.setHaus(deliverobject.get("ooahaus").getAsString());
						delivery.setTel(deliverobject.get("ooatel").getAsString());
						// time-only values are anchored to a fixed dummy date
						delivery.setTimeb(new DateTime("2014-01-01T" + deliverobject.get("ooatimeb").getAsString()));
						delivery.setTimev(new DateTime("2014-01-01T" + deliverobject.get("ooatimev").getAsString()));

						delivery.setZusatz(deliverobject.get("ooazusatz").getAsString());

						delivery.setMdtStatus(deliverobject.get("mdt_status").getAsString());
						delivery.setMdtVorlaufZeit(deliverobject.get("mdt_vorlaufzeit").getAsString());

						delivery.setType(deliverobject.get("ooatype").getAsInt());
						delivery.setRank(deliverobject.get("ooarank").getAsInt());
						delivery.setType2(deliverobject.get("ooatype2").getAsInt());
						delivery.setStatus(deliverobject.get("ooastatus").getAsInt());

						delivery.setStatusName(deliverobject.get("ooastatusname").getAsString());


						// A blank status time leaves the Delivery's default in place rather than
						// storing an empty string.
						if (!deliverobject.get("ooastatustime").getAsString().trim().isEmpty())
						{
							delivery.setStatusTime(deliverobject.get("ooastatustime").getAsString());
						}

						if (!deliverobject.get("ooastatusdatetime").getAsString().trim().isEmpty() && !deliverobject.get("ooastatusdatetime").getAsString().trim().equals("0000-00-00 00:00:00"))
							delivery.setStatusDateTime(new DateTime(deliverobject.get("ooastatusdatetime").getAsString().replace(" ", "T")));

						delivery.setStation(deliverobject.get("courier_or_station").getAsInt());

						delivery.setSync(0);

						order.addDelivery(delivery);
					}
				}

				// todeleteNew is a list of objects; only each object's oovorder is kept, wrapped
				// in an Ordernumber and collected into the response's deletion list.
				JsonArray todeleteNewArray = root.getAsJsonArray("todeleteNew");

				for(int i = 0; i< todeleteNewArray.size(); i++) {
					JsonObject todeleteitem = todeleteNewArray.get(i).getAsJsonObject();
					Ordernumber ordernumber = new Ordernumber(todeleteitem.get("oovorder").getAsString());
					todelete.add(ordernumber);
				}

				// The server's lastSync replaces the caller's, so it must be present whenever the
				// root is an object.
				lastSyncOverview = root.get("lastSync").getAsString();
			}


			// success is true for any reply that got this far, including one whose root was not an
			// object.
			return new ServiceResponse(orders, todelete, lastSyncOverview, true);


		} catch (IOException e) {
			e.printStackTrace();
			// Network or stream failures give empty lists, lastSync "0" and success false; the
			// caller's lastSync is not echoed back here.
			return new ServiceResponse(new ArrayList<Order>(), new ArrayList<Ordernumber>(), "0", false);
		}
	}


	/**
	 * Same exchange pattern as getOrders against /sync/offersNew: sends the user, lastSync and the
	 * known order numbers, and returns offered orders, numbers to delete and the new lastSync in a
	 * ServiceResponseOffer. IOException gives an empty result flagged false with lastSync "0";
	 * anything else propagates.
	 */
	public ServiceResponseOffer getOffers(String authUserName, String lastSync, List<Ordernumber> allOrders) throws Exception {

		SharedPreferences prefs = applicationContext.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

		HttpClient client = new DefaultHttpClient();
		String url =  getBaseServerUrl(prefs.getBoolean("apiDevServer",false)) + "/sync/offersNew";

		HttpPost post = new HttpPost(url);

		for (Header header : ParseComServer.getAppParseComHeaders()) {
			post.addHeader(header);
		}

		Gson gson = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapter(DateTime.class, ser)
				.create();

		// The Ordernumber list is posted under the form key allOffers.
		String allOrdersJson = gson.toJson(allOrders);


		List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
		urlParameters.add(new BasicNameValuePair("username", authUserName));
		urlParameters.add(new BasicNameValuePair("lastSync", lastSync));
		urlParameters.add(new BasicNameValuePair("allOffers", allOrdersJson));

		post.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));

		try {
			HttpResponse r = client.execute(post);
			String response = EntityUtils.toString(r.getEntity());


			Log.d("mec", "getOffers> Response= " + response);


			if(r.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				ParseComError error = new Gson().fromJson(response, ParseComError.class);
				throw new Exception("Error retrieving tv shows [" + error.code + "] - " + error.error);
			}

			JsonElement element = new JsonParser().parse(response);

			// Parsing below follows getOrders, including the order-before-children rule and the
			// requirement that every nested array be present on each item.
			ArrayList<Order> orders = new ArrayList<Order>();

			ArrayList<Ordernumber> todelete = new ArrayList<Ordernumber>();

			SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:SS");

			String lastSyncOverview = lastSync;


			if(element.isJsonObject()) {
				JsonObject root = element.getAsJsonObject();

				JsonArray items = root.getAsJsonArray("items");

				for(int i = 0; i< items.size(); i++) {
					JsonObject item = items.get(i).getAsJsonObject();

					// Compared with getOrders, the order read here skips oovpodextern, the four
					// omk keys, oovbotepic, oovbotedel and the transfer_ keys, so those setters
					// are never called on offered orders.
					Order order = new Order(item.get("oovorder").getAsString());
					order.setUuid(item.get("uuid").getAsString());
					order.setDeliverCount(item.get("deliver_count").getAsInt());
					order.setOovbar(item.get("oovbar").getAsInt());
					order.setOovpuname1(item.get("oovpuname1").getAsString());
					order.setOovpuname2(item.get("oovpuname2").getAsString());
					order.setOovpustrasse(item.get("oovpustrasse").getAsString());
					order.setOovpuhaus(item.get("oovpuhaus").getAsString());
					order.setOovpuplz(item.get("oovpuplz").getAsString());
					order.setOovpuort(item.get("oovpuort").getAsString());
					order.setOovputel(item.get("oovputel").getAsString());
					order.setOovpustatus(item.get("oovpustatus").getAsInt());
					order.setOovpuzusatz(item.get("oovpuzusatz").getAsString());
					order.setOovpuuuid(item.get("oovpuuuid").getAsString());
					order.setOovpuhinweis(item.get("oovpuhinweis").getAsString());
					order.setOovpustatustime(item.get("oovpustatustime").getAsString());

					if (!item.get("oovpustatusdatetime").getAsString().trim().isEmpty() && !item.get("oovpustatusdatetime").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovpustatusdatetime(new DateTime(item.get("oovpustatusdatetime").getAsString().replace(" ", "T")));

					order.setOovpustatusname(item.get("oovpustatusname").getAsString());
					order.setOovputimev(new DateTime(item.get("oovputimev").getAsString().replace(" ", "T")));
					// As in getOrders, only the exact zero value of oovputimb is skipped.
					if (!item.get("oovputimb").getAsString().replace(" ","T").equals("0000-00-00T00:00:00"))
						order.setOovputimeb(new DateTime(item.get("oovputimb").getAsString().replace(" ", "T")));
					order.setOovpudate(new DateTime(item.get("oovpudate").getAsString().replace(" ", "T")));

					order.setOovdluuid(item.get("oovdluuid").getAsString());
					order.setOovdlmadr(item.get("oovdlmadr").getAsInt());
					order.setOovdlname1(item.get("oovdlname1").getAsString());
					order.setOovdlname2(item.get("oovdlname2").getAsString());
					order.setOovdlstrasse(item.get("oovdlstrasse").getAsString());
					order.setOovdlhaus(item.get("oovdlhaus").getAsString());
					order.setOovdlplz(item.get("oovdlplz").getAsString());
					order.setOovdlort(item.get("oovdlort").getAsString());
					order.setOovdltel(item.get("oovdltel").getAsString());
					order.setOovdlzusatz(item.get("oovdlzusatz").getAsString());
					order.setOovdlhinweis(item.get("oovdlhinweis").getAsString());
					order.setOovdlstatustime(item.get("oovdlstatustime").getAsString());
					order.setOovdlstatusname(item.get("oovdlstatusname").getAsString());

					if (!item.get("oovdlstatusdatetime").getAsString().trim().isEmpty() && !item.get("oovdlstatusdatetime").getAsString().trim().equals("0000-00-00 00:00:00"))
					{
						order.setOovdlstatusdatetime(new DateTime(item.get("oovdlstatusdatetime").getAsString().replace(" ", "T")));
					}


					order.setOovdlstatus(item.get("oovdlstatus").getAsInt());
					if (!item.get("oovdltimev").getAsString().trim().isEmpty() && !item.get("oovdltimev").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovdltimev(new DateTime(item.get("oovdltimev").getAsString().replace(" ", "T")));
					if (!item.get("oovdltimeb").getAsString().trim().isEmpty() && !item.get("oovdltimeb").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovdltimeb(new DateTime(item.get("oovdltimeb").getAsString().replace(" ", "T")));
					if (!item.get("oovdldate").getAsString().trim().isEmpty() && !item.get("oovdldate").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovdldate(new DateTime(item.get("oovdldate").getAsString().replace(" ", "T")));

					order.setOovfahrzg(item.get("oovfahrzg").getAsString());
					order.setOovscheck(item.get("oovscheck").getAsString());
					order.setOovinhalt(item.get("oovinhalt").getAsString());

					order.setMdtStatus(item.get("mdt_status").getAsString());
					order.setPreDispo(item.get("pre_dispo").getAsInt());
					order.setOovmmkurier(item.get("oovmmkurier").getAsString());

					order.setOovscheck(item.get("oovscheck").getAsString());
					order.setOovinhalt(item.get("oovinhalt").getAsString());
					order.setOovrgname1(item.get("oovrgname1").getAsString());
					order.setOovrgkdnr(item.get("oovrgkdnr").getAsString());
					order.setKdpasex(item.get("kdpasex").getAsInt());
					order.setKdpavname(item.get("kdpavname").getAsString());
					order.setKdpanname(item.get("kdpanname").getAsString());
					order.setKdpatel(item.get("kdpatel").getAsString());
					order.setKdpafunk(item.get("kdpafunk").getAsString());
					order.setOovparttext(item.get("oovparttext").getAsString());
					order.setOovstrecke(item.get("oovstrecke").getAsString());
					order.setOovrefkst(item.get("oovrefkst").getAsString());

					order.setOovcarrier(item.get("oovcarrier").getAsInt());

					order.setOovnachnware(item.get("oovnachnware").getAsDouble());
					order.setOovnachnwarew(item.get("oovnachnwarew").getAsString());
					order.setOovnachntrans(item.get("oovnachntrans").getAsDouble());
					order.setOovnachntransw(item.get("oovnachntransw").getAsString());
					order.setOovnachnzart(item.get("oovnachnzart").getAsInt());

					order.setOovrkinfo(item.get("oovrkinfo").getAsString());

					order.setVersion(item.get("version").getAsInt());

					order.setOrntosync(0);

					orders.add(order);

					JsonArray notices = item.getAsJsonArray("notices");

					for(int j = 0; j< notices.size(); j++) {
						JsonObject noticeitem = notices.get(j).getAsJsonObject();
						Notice notice = new Notice();
						notice.setOrder(order.getOovorder());
						notice.setUuid(noticeitem.get("ornuuid").getAsString());
						notice.setArt(noticeitem.get("ornnart").getAsString());
						notice.setDate(new DateTime(noticeitem.get("ornndate").getAsString().replace(" ", "T")));
						notice.setPartner(noticeitem.get("ornnpartner").getAsString());
						notice.setStatus(noticeitem.get("ornstatus").getAsInt());
						notice.setSync(0);
						notice.setTxt(noticeitem.get("ornntxt").getAsString());
						notice.setUser(noticeitem.get("ornnuser").getAsString());
						order.addNotice(notice);
					}


					JsonArray rgpos = item.getAsJsonArray("rgpos");

					for(int j = 0; j< rgpos.size(); j++) {
						JsonObject rgposobject = rgpos.get(j).getAsJsonObject();
						Posvk posvk = new Posvk();
						posvk.setOrder(order.getOovorder());

						posvk.setUuid(rgposobject.get("id").getAsString());


						posvk.setNum(rgposobject.get("rgposnum").getAsInt());
						posvk.setProduct(rgposobject.get("rgposprodukt").getAsInt());
						posvk.setText(rgposobject.get("rgpostextsc1").getAsString());
						posvk.setTextLg(rgposobject.get("rgpostextlg1").getAsString());
						posvk.setTyp(rgposobject.get("rgpostyp").getAsInt());
						posvk.setAddSub(rgposobject.get("rgposaddsub").getAsString());
						posvk.setValue(rgposobject.get("rgposvalue").getAsFloat());
						posvk.setMwst(rgposobject.get("rgposmwst").getAsFloat());
						posvk.setFaktor(rgposobject.get("rgposfaktor").getAsFloat());

						posvk.setShow(rgposobject.get("show_in_mec").getAsInt());

						posvk.setSync(0);

						order.addPosVK(posvk);
					}


					JsonArray rgkpos = item.getAsJsonArray("rgkpos");

					for(int j = 0; j< rgkpos.size(); j++) {
						JsonObject rgkposobject = rgkpos.get(j).getAsJsonObject();
						Poskk poskk = new Poskk();
						poskk.setOrder(order.getOovorder());

						poskk.setUuid(rgkposobject.get("id").getAsString());


						poskk.setNum(rgkposobject.get("rgkposnum").getAsInt());
						poskk.setProduct(rgkposobject.get("rgkposprodukt").getAsInt());
						poskk.setText(rgkposobject.get("rgkpostextsc1").getAsString());
						poskk.setTextLg(rgkposobject.get("rgkpostextlg1").getAsString());
						poskk.setTyp(rgkposobject.get("rgkpostyp").getAsInt());
						poskk.setAddSub(rgkposobject.get("rgkposaddsub").getAsString());
						poskk.setValue(rgkposobject.get("rgkposvalue").getAsFloat());
						poskk.setMwst(rgkposobject.get("rgkposmwst").getAsFloat());
						poskk.setFaktor(rgkposobject.get("rgkposfaktor").getAsFloat());

						poskk.setSync(0);

						order.addPosKK(poskk);
					}

					JsonArray pks = item.getAsJsonArray("pks");

					for(int j = 0; j< pks.size(); j++) {
						JsonObject pksobject = pks.get(j).getAsJsonObject();
						Pks pk = new Pks();
						pk.setOrder(order.getOovorder());

						pk.setUuid(pksobject.get("id").getAsString());


						pk.setSubkey(pksobject.get("oopsubkey").getAsInt());
						pk.setGewicht(pksobject.get("oopgewicht").getAsFloat());
						pk.setVerpackung(pksobject.get("oopverpack").getAsString());
						pk.setInhalt(pksobject.get("oopinhalt").getAsString());
						pk.setWert(pksobject.get("oopwert").getAsString());
						pk.setWertc(pksobject.get("oopwertc").getAsString());
						pk.setLang(pksobject.get("ooplang").getAsInt());
						pk.setBreit(pksobject.get("oopbreit").getAsInt());
						pk.setHoch(pksobject.get("oophoch").getAsInt());
						pk.setVolumenGewicht(pksobject.get("oopvolgew").getAsFloat());
						pk.setSubPodExt(pksobject.get("oopsubpodext").getAsString());
						pk.setGoods(pksobject.get("oopgoods").getAsString());
						pk.setGurtmass(pksobject.get("oopgurtmass").getAsString());
						pk.setStdArtikel(pksobject.get("oopstdartikel").getAsString());
						pk.setkVolumenGewicht(pksobject.get("oopkvolgew").getAsString());
						pk.setVerpackungLang(pksobject.get("oopverpacklang").getAsString());

						pk.setSync(0);

						pk.setPuAddress(pksobject.get("pickup_address").getAsString());
						pk.setDlAddress(pksobject.get("delivery_address").getAsString());

						pk.setPuScanStatus(pksobject.get("pu_scan_status").getAsInt());
						pk.setDlScanStatus(pksobject.get("dl_scan_status").getAsInt());
						pk.setScanSubPodExt(pksobject.get("scan_subpodext").getAsInt());

						order.addPks(pk);
					}

					JsonArray delivers = item.getAsJsonArray("delivers");

					for(int j = 0; j< delivers.size(); j++) {
						JsonObject deliverobject = delivers.get(j).getAsJsonObject();
						Delivery delivery = new Delivery();
						delivery.setOrder(order.getOovorder());

						delivery.setUuid(deliverobject.get("ooauuid").getAsString());


						// ooadate takes the blank and zero checks that getOrders applies.
						if (!deliverobject.get("ooadate").getAsString().trim().isEmpty() && !deliverobject.get("ooadate").getAsString().trim().equals("0000-00-00"))
							delivery.setDate(new DateTime(deliverobject.get("ooadate").getAsString()));
						delivery.setHinweis(deliverobject.get("ooahinweis").getAsString());
						delivery.setKey(deliverobject.get("ooakey").getAsString());
						delivery.setName1(deliverobject.get("ooaname1").getAsString());
						delivery.setName2(deliverobject.get("ooaname2").getAsString());
						delivery.setOrt(deliverobject.get("ooaort").getAsString());
						delivery.setPlz(deliverobject.get("ooaplz").getAsString());
						delivery.setStrasse(deliverobject.get("ooastrasse").getAsString());
						delivery.setHaus(deliverobject.get("ooahaus").getAsString());
						delivery.setTel(deliverobject.get("ooatel").getAsString());
						// Time values get the same fixed prefix as in getOrders and likewise have
						// no blank check.
						delivery.setTimeb(new DateTime("2014-01-01T" + deliverobject.get("ooatimeb").getAsString()));
						delivery.setTimev(new DateTime("2014-01-01T" + deliverobject.get("ooatimev").getAsString()));
						delivery.setZusatz(deliverobject.get("ooazusatz").getAsString());

						delivery.setMdtStatus(deliverobject.get("mdt_status").getAsString());
						delivery.setMdtVorlaufZeit(deliverobject.get("mdt_vorlaufzeit").getAsString());

						delivery.setType(deliverobject.get("ooatype").getAsInt());
						delivery.setRank(deliverobject.get("ooarank").getAsInt());
						delivery.setType2(deliverobject.get("ooatype2").getAsInt());
						delivery.setStatus(deliverobject.get("ooastatus").getAsInt());

						delivery.setStatusName(deliverobject.get("ooastatusname").getAsString());

						if (!deliverobject.get("ooastatustime").getAsString().trim().isEmpty())
						{
							delivery.setStatusTime(deliverobject.get("ooastatustime").getAsString());
						}

						if (!deliverobject.get("ooastatusdatetime").getAsString().trim().isEmpty() && !deliverobject.get("ooastatusdatetime").getAsString().trim().equals("0000-00-00 00:00:00"))
							delivery.setStatusDateTime(new DateTime(deliverobject.get("ooastatusdatetime").getAsString().replace(" ", "T")));

						delivery.setStation(deliverobject.get("courier_or_station").getAsInt());

						delivery.setSync(0);

						order.addDelivery(delivery);
					}
				}



				// The deletion list uses the key toDelete here, unlike todeleteNew in getOrders;
				// each entry is still an object with oovorder.
				JsonArray todeleteItems = root.getAsJsonArray("toDelete");

				for(int i = 0; i< todeleteItems.size(); i++) {
					JsonObject todeleteitem = todeleteItems.get(i).getAsJsonObject();
					Ordernumber ordernumber = new Ordernumber(todeleteitem.get("oovorder").getAsString());
					todelete.add(ordernumber);
				}

				// As in getOrders, the reply's lastSync replaces the caller's and must be present.
				lastSyncOverview = root.get("lastSync").getAsString();
			}


			// Returned with success true even when the root was not an object, leaving both lists
			// empty.
			return new ServiceResponseOffer(orders, todelete, lastSyncOverview, true);


		} catch (IOException e) {
			e.printStackTrace();
			// Same failure result as getOrders, wrapped as a ServiceResponseOffer.
			return new ServiceResponseOffer(new ArrayList<Order>(), new ArrayList<Ordernumber>(), "0", false);

		}
	}


	/**
	 * Serializable holder for a list of orders in a field named results.
	 */
	private class Orders implements Serializable {
		List<Order> results;
	}


	/**
	 * Uploads local status changes to /sync/status: orders, notices, deliveries, history, bote
	 * status history and known order numbers. Returns a StatusResponse whose flag comes from the
	 * reply's success key; network failures give false, while a non-200 status or bad JSON throws.
	 */
	public StatusResponse pushStatus(String authUserName, List<Order> allOrders,
									 List<History> allHistoryEntries,
									 List<BoteStatus> allBoteStatusEntries,
									 List<Delivery> allDeliveries,
									 List<Notice> allNotices, List<Ordernumber> allOrderNumbers) throws Exception {

		Log.d("mec", "pushStatus auth[" + authUserName + "]");


		SharedPreferences prefs = applicationContext.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

		HttpClient client = new DefaultHttpClient();

		String url =  getBaseServerUrl(prefs.getBoolean("apiDevServer",false)) + "/sync/status";

		HttpPost post = new HttpPost(url);

		for (Header header : ParseComServer.getAppParseComHeaders()) {
			post.addHeader(header);
		}


		Gson gson = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapter(DateTime.class, ser)
				.create();

		String allHistoryEntriesJson = gson.toJson(allHistoryEntries);
		String allBoteStatusEntriesJson = gson.toJson(allBoteStatusEntries);
		String allOrdersJson = gson.toJson(allOrders);
		String allDeliveriesJson = gson.toJson(allDeliveries);
		String allNoticesJson = gson.toJson(allNotices);
		String allOrderNumbersJson = gson.toJson(allOrderNumbers);


		List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
		urlParameters.add(new BasicNameValuePair("username", authUserName));
		urlParameters.add(new BasicNameValuePair("orders", allOrdersJson));
		urlParameters.add(new BasicNameValuePair("notices",allNoticesJson));
		urlParameters.add(new BasicNameValuePair("delivers", allDeliveriesJson));
		urlParameters.add(new BasicNameValuePair("history", allHistoryEntriesJson));
		// bote_statushistory is sent only by this method; the other form keys reuse the names
		// getOrders posts.
		urlParameters.add(new BasicNameValuePair("bote_statushistory", allBoteStatusEntriesJson));
		urlParameters.add(new BasicNameValuePair("allorders", allOrderNumbersJson));


		post.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));

		try {
			HttpResponse r = client.execute(post);
			String response = EntityUtils.toString(r.getEntity());

			Log.d("mec", "pushStatus> Response= " + response);

			// Same non-200 handling as getOrders; the thrown Exception is not caught by the
			// IOException handler below.
			if(r.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				ParseComError error = new Gson().fromJson(response, ParseComError.class);
				throw new Exception("Error retrieving tv shows [" + error.code + "] - " + error.error);
			}

			// Stays false unless the body is a JSON object, so a reply that is an array or plain
			// value reports failure without throwing.
			boolean success = false;

			JsonElement element = new JsonParser().parse(response);

			if(element.isJsonObject()) {
				JsonObject root = element.getAsJsonObject();

				// success must be present when the root is an object; getAsBoolean also accepts
				// the quoted text true.
				success = root.get("success").getAsBoolean();
			}

			return new StatusResponse(success);

		} catch (IOException e) {
			e.printStackTrace();

			return new StatusResponse(false);
		}

	}


	/**
	 * Fetches roll card entries from /sync/rollkarten for the numbers the caller already holds and
	 * returns them grouped by number, plus numbers to delete and a new lastSync. lastSync is not
	 * put into the request; it is only the value returned when the reply root is not an object.
	 */
	public ServiceResponseRollkarte getRollkarten(String authUserName, String lastSync, List<Integer> allRollkarten) throws Exception {

		Log.d("mec", "getRollkarten auth[" + authUserName + "]");

		SharedPreferences prefs = applicationContext.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

		HttpClient client = new DefaultHttpClient();

		String url =  getBaseServerUrl(prefs.getBoolean("apiDevServer",false)) + "/sync/rollkarten";

		HttpPost post = new HttpPost(url);

		for (Header header : ParseComServer.getAppParseComHeaders()) {
			post.addHeader(header);
		}

		Gson gson = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapter(DateTime.class, ser)
				.create();

		// The integer list goes out as a JSON array such as [3,5], under the form key all.
		String allRollkartenJson = gson.toJson(allRollkarten);

		List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
		urlParameters.add(new BasicNameValuePair("username", authUserName));
		urlParameters.add(new BasicNameValuePair("all", allRollkartenJson));

		post.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));

		try {
			HttpResponse r = client.execute(post);
			String response = EntityUtils.toString(r.getEntity());


			Log.d("mec", "getRollkarten> Response= " + response);


			if(r.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				ParseComError error = new Gson().fromJson(response, ParseComError.class);
				throw new Exception("Error retrieving tv shows [" + error.code + "] - " + error.error);
			}

			JsonElement element = new JsonParser().parse(response);

			// Keyed by roll card number; each list keeps its entries in the order they appear in
			// items.
			HashMap<Integer, ArrayList<Rollkarte>> rollkarten = new HashMap<Integer, ArrayList<Rollkarte>>();

			ArrayList<Integer> todeleteNew = new ArrayList<Integer>();

			SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:SS");


			String lastSyncOverview = lastSync;

			if(element.isJsonObject()) {
				JsonObject root = element.getAsJsonObject();

				JsonArray items = root.getAsJsonArray("items");

				for(int i = 0; i< items.size(); i++) {
					JsonObject item = items.get(i).getAsJsonObject();

					Integer number = item.get("number").getAsInt();

					// entries are grouped by their roll card number
					ArrayList<Rollkarte> rollkartenForId = rollkarten.get(number);


					// The first entry for a number starts a new list; later ones append to the
					// list already stored.
					if (rollkartenForId == null)
						rollkartenForId = new ArrayList<Rollkarte>();



					Rollkarte rollkarte = new Rollkarte();
					rollkarte.setNumber(number);
					// ordernum links the entry to an order by number only; no Order object is
					// built here.
					rollkarte.setOrder(item.get("ordernum").getAsString());
					rollkarte.setPackageId(item.get("package_id").getAsInt());
					rollkarte.setPackageRef(item.get("package_ref").getAsString());
					rollkarte.setCourier(item.get("courier").getAsInt());
					rollkarte.setTour(item.get("tour").getAsInt());
					rollkarte.setPosition(item.get("position").getAsInt());
					// date, time_from, time_to and rk_date are stored as raw strings, with no date
					// parsing or zero-value checks.
					rollkarte.setDate(item.get("date").getAsString());
					rollkarte.setTimeFrom(item.get("time_from").getAsString());
					rollkarte.setTimeTo(item.get("time_to").getAsString());
					rollkarte.setRkDate(item.get("rk_date").getAsString());

					rollkartenForId.add(rollkarte);
					// put matters for a newly created list; for an existing list it stores the
					// same reference again. Items with numbers 7, 7, 9 give a map of 7 to two
					// entries and 9 to one.
					rollkarten.put(number, rollkartenForId);

				}

				// Unlike the order endpoints, todelete here holds plain integers, not objects.
				JsonArray todeleteArray = root.getAsJsonArray("todelete");

				for(int i = 0; i< todeleteArray.size(); i++) {
					todeleteNew.add(todeleteArray.get(i).getAsInt());
				}

				// As in the order methods, the reply's lastSync must be present when the root is
				// an object.
				lastSyncOverview = root.get("lastSync").getAsString();
			}


			// success is true whenever no exception occurred; the map and list are empty if the
			// root was not an object.
			return new ServiceResponseRollkarte(rollkarten, todeleteNew, lastSyncOverview, true);


		} catch (IOException e) {
			e.printStackTrace();
			// Network or stream failure: empty map and list, lastSync "0", success false.
			return new ServiceResponseRollkarte(new HashMap<Integer, ArrayList<Rollkarte>>(), new ArrayList<Integer>(), "0", false);

		}
	}


	/**
	 * Asks /sync/getPackages for the packages of one client on a given date string and returns
	 * them as OrderPks entries, each an order number with its package strings. It declares no
	 * exception: every failure, including a non-200 status, ends in a ServiceResponseGetPackages
	 * built from the exception's message.
	 */
	public ServiceResponseGetPackages getPackagesForClient(String authUserName, String dateTime, String client) {
		Log.d("mec", "getPackagesForClient auth[" + authUserName + "]");


		SharedPreferences prefs = applicationContext.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

		HttpClient httpClient = new DefaultHttpClient();

		String url =  getBaseServerUrl(prefs.getBoolean("apiDevServer",false)) + "/sync/getPackages";

		HttpPost post = new HttpPost(url);

		for (Header header : ParseComServer.getAppParseComHeaders()) {
			post.addHeader(header);
		}


		// Everything from building the request on runs inside this try, so encoding, network,
		// status and parse errors all reach the catch-all handler below.
		try {
			Gson gson = new GsonBuilder()
					.excludeFieldsWithoutExposeAnnotation()
					.registerTypeAdapter(DateTime.class, ser)
					.create();



			List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
			urlParameters.add(new BasicNameValuePair("username", authUserName));
			// The date string is posted exactly as the caller passes it, with no parsing or
			// formatting.
			urlParameters.add(new BasicNameValuePair("date", dateTime));
			urlParameters.add(new BasicNameValuePair("client", client));


			post.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));

			HttpResponse r = httpClient.execute(post);
			String response = EntityUtils.toString(r.getEntity());


			Log.d("mec", "getPackagesForClient> Response= " + response);


			if (r.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				ParseComError error = new Gson().fromJson(response, ParseComError.class);
				// Caught by the handler below, so this message becomes the error text of the
				// returned response.
				throw new Exception("Error retrieving packges [" + error.code + "] - " + error.error);
			}

			JsonElement element = new JsonParser().parse(response);

			List<OrderPks> orderPks = new ArrayList<OrderPks>();

			if (element.isJsonObject()) {
				JsonObject root = element.getAsJsonObject();

				JsonArray items = root.getAsJsonArray("items");

				for (int i = 0; i < items.size(); i++) {
					JsonObject item = items.get(i).getAsJsonObject();

					// Each item must hold an order string and a pks array of plain strings; each
					// string is added to this OrderPks in array order.
					OrderPks op = new OrderPks();

					op.setOrderNum(item.get("order").getAsString());

					JsonArray pkslist = item.getAsJsonArray("pks");

					for (int j = 0; j < pkslist.size(); j++) {
						op.addPackage(pkslist.get(j).getAsString());
					}

					orderPks.add(op);

				}
			}

			// Items come back in the server's order; a root that is not an object gives an empty
			// list.
			return new ServiceResponseGetPackages(orderPks);
		} catch (Exception e) {
			e.printStackTrace();
			// getMessage() may be null for some exceptions, and that null is then what the
			// response carries.
			return new ServiceResponseGetPackages(e.getMessage());
		}
	}


	/**
	 * Asks /sync/getPackagesForTransfer for orders on the given date string and returns them as a
	 * ServiceResponse. Like getPackagesForClient it declares no exception and catches everything,
	 * but failures here give empty lists with success false rather than a message.
	 */
	public ServiceResponse getPackagesForTransfer(String authUserName, String dateTime) {

		Log.d("mec", "getPackagesForTransfer auth[" + authUserName + "]");

		SharedPreferences prefs = applicationContext.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);



		HttpClient client = new DefaultHttpClient();

		String url =  getBaseServerUrl(prefs.getBoolean("apiDevServer",false)) + "/sync/getPackagesForTransfer";

		HttpPost post = new HttpPost(url);

		for (Header header : ParseComServer.getAppParseComHeaders()) {
			post.addHeader(header);
		}


		try {

			Gson gson = new GsonBuilder()
					.excludeFieldsWithoutExposeAnnotation()
					.registerTypeAdapter(DateTime.class, ser)
					.create();


			List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
			urlParameters.add(new BasicNameValuePair("username", authUserName));
			urlParameters.add(new BasicNameValuePair("date", dateTime));
			// versionCode is sent as a fixed string on every call.
			urlParameters.add(new BasicNameValuePair("versionCode", "192"));


			post.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));

			HttpResponse r = client.execute(post);
			String response = EntityUtils.toString(r.getEntity());


			Log.d("mec", "getPackagesForTransfer> Response= " + response);


			if (r.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				ParseComError error = new Gson().fromJson(response, ParseComError.class);
				throw new Exception("Error retrieving packges [" + error.code + "] - " + error.error);
			}

			JsonElement element = new JsonParser().parse(response);

			List<Order> orderList = new ArrayList<Order>();


			if (element.isJsonObject()) {
				JsonObject root = element.getAsJsonObject();

				JsonArray items = root.getAsJsonArray("items");

				for (int i = 0; i < items.size(); i++) {
					JsonObject item = items.get(i).getAsJsonObject();

					// Each item nests the order fields in an order object, while its pks array
					// sits beside it on the item itself.
					JsonObject orderItem = item.getAsJsonObject("order");

					// Only a subset of the keys read by getOrders is taken: no deliver_count,
					// oovdlstatus or omk keys, none of the keys that follow oovdldate there, and
					// no notices, positions or deliveries; orntosync is not set either.
					Order order = new Order(orderItem.get("oovorder").getAsString());
					order.setUuid(orderItem.get("uuid").getAsString());
					order.setOovbar(orderItem.get("oovbar").getAsInt());
					order.setOovpuname1(orderItem.get("oovpuname1").getAsString());
					order.setOovpuname2(orderItem.get("oovpuname2").getAsString());
					order.setOovpustrasse(orderItem.get("oovpustrasse").getAsString());
					order.setOovpuhaus(orderItem.get("oovpuhaus").getAsString());
					order.setOovpuplz(orderItem.get("oovpuplz").getAsString());
					order.setOovpuort(orderItem.get("oovpuort").getAsString());
					order.setOovputel(orderItem.get("oovputel").getAsString());
					order.setOovpustatus(orderItem.get("oovpustatus").getAsInt());
					order.setOovpuzusatz(orderItem.get("oovpuzusatz").getAsString());
					order.setOovpuuuid(orderItem.get("oovpuuuid").getAsString());
					order.setOovpuhinweis(orderItem.get("oovpuhinweis").getAsString());
					order.setOovpustatustime(orderItem.get("oovpustatustime").getAsString());

					if (!orderItem.get("oovpustatusdatetime").getAsString().trim().isEmpty() && !orderItem.get("oovpustatusdatetime").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovpustatusdatetime(new DateTime(orderItem.get("oovpustatusdatetime").getAsString().replace(" ", "T")));

					order.setOovpodextern(orderItem.get("oovpodextern").getAsString());

					order.setOovpustatusname(orderItem.get("oovpustatusname").getAsString());

					order.setOovputimev(new DateTime(orderItem.get("oovputimev").getAsString().replace(" ", "T")));

					if (!orderItem.get("oovputimb").getAsString().replace(" ","T").equals("0000-00-00T00:00:00"))
						order.setOovputimeb(new DateTime(orderItem.get("oovputimb").getAsString().replace(" ", "T")));

					order.setOovpudate(new DateTime(orderItem.get("oovpudate").getAsString().replace(" ", "T")));


					order.setOovdluuid(orderItem.get("oovdluuid").getAsString());
					order.setOovdlmadr(orderItem.get("oovdlmadr").getAsInt());
					order.setOovdlname1(orderItem.get("oovdlname1").getAsString());
					order.setOovdlname2(orderItem.get("oovdlname2").getAsString());
					order.setOovdlstrasse(orderItem.get("oovdlstrasse").getAsString());
					order.setOovdlhaus(orderItem.get("oovdlhaus").getAsString());
					order.setOovdlplz(orderItem.get("oovdlplz").getAsString());
					order.setOovdlort(orderItem.get("oovdlort").getAsString());
					order.setOovdltel(orderItem.get("oovdltel").getAsString());
					order.setOovdlzusatz(orderItem.get("oovdlzusatz").getAsString());
					order.setOovdlhinweis(orderItem.get("oovdlhinweis").getAsString());
					order.setOovdlstatustime(orderItem.get("oovdlstatustime").getAsString());
					order.setOovdlstatusname(orderItem.get("oovdlstatusname").getAsString());

					if (!orderItem.get("oovdlstatusdatetime").getAsString().trim().isEmpty() && !orderItem.get("oovdlstatusdatetime").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovdlstatusdatetime(new DateTime(orderItem.get("oovdlstatusdatetime").getAsString().replace(" ", "T")));

					if (!orderItem.get("oovdltimev").getAsString().trim().isEmpty() && !orderItem.get("oovdltimev").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovdltimev(new DateTime(orderItem.get("oovdltimev").getAsString().replace(" ", "T")));

					if (!orderItem.get("oovdltimeb").getAsString().trim().isEmpty() && !orderItem.get("oovdltimeb").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovdltimeb(new DateTime(orderItem.get("oovdltimeb").getAsString().replace(" ", "T")));
					if (!orderItem.get("oovdldate").getAsString().trim().isEmpty() && !orderItem.get("oovdldate").getAsString().trim().equals("0000-00-00 00:00:00"))
						order.setOovdldate(new DateTime(orderItem.get("oovdldate").getAsString().replace(" ", "T")));


					JsonArray pkslist = item.getAsJsonArray("pks");

					for (int j = 0; j < pkslist.size(); j++) {

						Pks pk = new Pks();
						// Each package string is stored only as the Pks subPodExt; the record gets
						// no order number, uuid or sync value.
						pk.setSubPodExt(pkslist.get(j).getAsString());
						order.addPks(pk);
					}


					orderList.add(order);

				}
			}

			// No deletions are returned and lastSync is always "0", on success as on failure, so
			// only the success flag tells the two apart.
			return new ServiceResponse(orderList, new ArrayList<Ordernumber>(), "0", true);
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceResponse(new ArrayList<Order>(), new ArrayList<Ordernumber>(), "0", false);

		}
	}


}
