/*
 * Performs the blocking HTTP calls behind account sign-up, sign-in and password change, with
 * Apache HttpClient for transport and Gson to map JSON replies. Sign-in and password change send
 * form-encoded posts to a base URL chosen by a dev-server flag in the "mec_prefs" preferences,
 * while sign-up posts a JSON body to the Parse users endpoint. Success is judged by status code;
 * other replies become a thrown exception or false. Each call builds its own client, so nothing is
 * kept between calls.
 */
package de.mibelix.mec.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.mibelix.mec.BuildConfig;
import de.mibelix.mec.sync.MecServerAccessor;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Implementation of the {@link ServerAuthenticate} interface. Sign-in and
 * password change go to the mec sync server, sign-up goes to Parse's REST API.
 * Note that this class makes synchronous calls, and as such
 * must be executed in a separate thread. Otherwise, Android will throw a
 * NetworkOnMainThreadException.
 */
public class ParseComServer implements ServerAuthenticate {

  /**
   * Sends the email, not the name, as the username along with the password and a fixed phone
   * value; on 201 Gson maps the reply into a new User.
   */
  @Override
  public User userSignUp(final String name, final String email, final String pass, String authType) throws Exception {
    String url = "https://api.parse.com/1/users";

    DefaultHttpClient httpclient = new DefaultHttpClient();
    HttpPost post = new HttpPost(url);
    for (Header h : getAppParseComHeaders()) {
      post.addHeader(h);
    }
    post.addHeader("Content-Type", "application/json");

    // Build JSON string
    JsonObject body = new JsonObject();
    body.addProperty("username", email);
    body.addProperty("password", pass);
    body.addProperty("phone", "555-010-0000");
    String json = body.toString();

    post.setEntity(new StringEntity(json));

    HttpResponse response;

    try {
      response = httpclient.execute(post);
      String jsonResp = EntityUtils.toString(response.getEntity());

      // Any other status reads the body as a ParseComError and throws, so a reply with code 7 and
      // error "x" surfaces as "Error creating user[7] - x"; that Exception is not an IOException
      // and passes through the catch below.
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
        Gson gson = new Gson();
        return gson.fromJson(jsonResp, User.class);
      } else {
        Gson gson = new Gson();
        ParseComError error = gson.fromJson(jsonResp, ParseComError.class);
        throw new Exception("Error creating user[" + error.code + "] - " + error.error);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }

  
  /**
   * Posts username, password and the app's version name to /sync/login on the chosen server and,
   * on 200, maps the reply into a User; Authenticator takes its session token as the account's
   * auth token.
   */
  @Override
	public User userSignIn(final String user, final String pass, final Context context) throws Exception {
		Log.d("mec", "userSignIn");


		// Without a Context the preferences cannot be read, so the call falls back to
		// getBaseServerUrl(false).
		Boolean apiDevServer = false;
		if(context != null) {
			SharedPreferences prefs = context.getSharedPreferences(
				      "mec_prefs", Context.MODE_PRIVATE);
			apiDevServer = prefs.getBoolean(AccountGeneral.USERDATA_USER_OBJ_API_DEV_SERVER, false);
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();

		String appApi = MecServerAccessor.getBaseServerUrl(apiDevServer);

		HttpPost post = new HttpPost(appApi + "/sync/login");

		for (Header h : getAppParseComHeaders()) {
			post.addHeader(h);
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("username", user));
		nameValuePairs.add(new BasicNameValuePair("password", pass));
		nameValuePairs.add(new BasicNameValuePair("app_version", BuildConfig.VERSION_NAME));
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response;

		try {
			response = httpclient.execute(post);
			String jsonResp = EntityUtils.toString(response.getEntity());

			// Gson fills User fields by matching JSON keys to field names such as "mandant_name";
			// keys with no field are ignored and fields missing from the reply stay null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Gson gson = new Gson();
				return gson.fromJson(jsonResp, User.class);
			} else {
				Gson gson = new Gson();
				ParseComError e = gson.fromJson(jsonResp, ParseComError.class);
				throw new Exception("Error signing-in [" + e.code + "] - " + e.error);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
    /**
     * Picks the server the same way as sign-in and posts the passwords under "oldpassword" and
     * "newpassword"; a non-200 reply gives false here rather than an exception.
     */
    @Override
	public boolean userPasswordChange(final String user, final String oldPassword, final String newPassword, final Context context) throws Exception {

		Log.d("mec", "userPasswordChange");

		Boolean apiDevServer = false;
		if(context != null) {
			SharedPreferences prefs = context.getSharedPreferences(
				      "mec_prefs", Context.MODE_PRIVATE);
			apiDevServer = prefs.getBoolean(AccountGeneral.USERDATA_USER_OBJ_API_DEV_SERVER, false);
		}


		DefaultHttpClient httpclient = new DefaultHttpClient();

		String appApi = MecServerAccessor.getBaseServerUrl(apiDevServer);

		HttpPost post = new HttpPost(appApi + "/sync/passwordChange");

		for (Header h : getAppParseComHeaders()) {
			post.addHeader(h);
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("username", user));
		nameValuePairs.add(new BasicNameValuePair("oldpassword", oldPassword));
		nameValuePairs.add(new BasicNameValuePair("newpassword", newPassword));
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response;

		try {
			response = httpclient.execute(post);
			String jsonResp = EntityUtils.toString(response.getEntity());

			// The result is true only for a 200 reply whose body is a JSON object with "success"
			// set to true. A non-object body, one without "success", any other status or an
			// IOException all give false.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JsonParser jp = new JsonParser();
				JsonElement root = jp.parse(jsonResp);
				if (root.isJsonObject()) {
					return root.getAsJsonObject().has("success") && root.getAsJsonObject().get("success").getAsBoolean();
				} else {
					return false;
				}
			} else {
				return false;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
  // No extra headers are sent at the moment.
  public static List<Header> getAppParseComHeaders() {
    return new ArrayList<Header>();
  }

  /**
   * Gson target for a reply that is not a success: its "code" and "error" keys fill these fields,
   * which only feed the thrown exception's message.
   */
  public static class ParseComError implements Serializable {
    public int code;
    public String error;
  }
}
