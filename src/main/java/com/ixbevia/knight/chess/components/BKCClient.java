/*
 * Sends HTTP requests to the service named by Utils.SERVICE_URL through one AndroidHttpClient held
 * by a lazily created singleton. get, post and put build the full URL from a path and send the
 * request, post and put with a JSON body written by Jackson. They return the raw response body as
 * bytes, or null if any step throws. login posts the user as JSON with basic authentication and
 * reads the reply back into a User, throwing on failure instead of returning null.
 */
package com.ixbevia.knight.chess.components;

import android.net.http.AndroidHttpClient;

import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class BKCClient {
	public static BKCClient instance = null;
	private HttpClient client = AndroidHttpClient.newInstance("Android");

	/**
	 * The first call creates the instance and later calls return it, so callers share the one
	 * HttpClient.
	 */
	public static BKCClient getInstance() {
		if (instance == null) {
			instance = new BKCClient();
		}
		return instance;
	}

	public byte[] get(Map<String, Object> headers, String url) {
		byte[] bytes = null;
		try {
			HttpGet getRequest = new HttpGet(getFullUrl(url));
			if (headers != null) {
				for (String key : headers.keySet()) {
					getRequest.getParams().setParameter(key, headers.get(key));
				}
			}
			HttpResponse response = client.execute(getRequest);
			bytes = Utils.inputStreamToByteArray(response.getEntity().getContent());
		} catch (Exception e) {

		}
		// Null means the URL building, the request or the read failed, so callers must check
		// before use.
		return bytes;
	}

	public byte[] post(Object obj, String url) {
		byte[] bytes = null;
		try {
			HttpPost postRequest = new HttpPost(getFullUrl(url));
			ObjectMapper mapper = new ObjectMapper();
			String jsonString = mapper.writeValueAsString(obj);
			StringEntity input = new StringEntity(jsonString);
			input.setContentType("application/json");
			postRequest.setEntity(input);
			HttpResponse response = client.execute(postRequest);
			bytes = Utils.inputStreamToByteArray(response.getEntity().getContent());
		} catch (Exception e) {

		}
		return bytes;
	}
	
	public byte[] put(Object obj, String url) {
		byte[] bytes = null;
		try {
			HttpPut putRequest = new HttpPut(getFullUrl(url));
			ObjectMapper mapper = new ObjectMapper();
			String jsonString = mapper.writeValueAsString(obj);
			StringEntity input = new StringEntity(jsonString);
			input.setContentType("application/json");
			putRequest.setEntity(input);
			HttpResponse response = client.execute(putRequest);
			bytes = Utils.inputStreamToByteArray(response.getEntity().getContent());
		} catch (Exception e) {

		}
		return bytes;
	}

	public User login(User user) throws Exception {
		HttpPost postRequest = new HttpPost(getFullUrl("/users2"));
		ObjectMapper mapper = new ObjectMapper();
		String jsonString = mapper.writeValueAsString(user);
		StringEntity input = new StringEntity(jsonString);
		input.setContentType("application/json");
		postRequest.setEntity(input);
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user.getUsername(), user.getPassword());
		// BasicScheme builds an Authorization header from the user's username and password, so the
		// credentials travel in the same request as the user body.
		postRequest.addHeader(new BasicScheme().authenticate(creds, postRequest));
		HttpResponse response = client.execute(postRequest);
		// A 401 reply ends the login with AuthenticationException, so a caller can tell rejected
		// credentials apart from other failures, which come out as a plain Exception or whatever
		// Jackson or the client throws.
		if (response.getStatusLine().getStatusCode() == 401) {
			// Reading the reply to its end gives the connection back to the pool.
			response.getEntity().consumeContent();
			throw new AuthenticationException();
		}
		byte[] bytes = Utils.inputStreamToByteArray(response.getEntity().getContent());
		if (bytes == null) {
			throw new Exception();
		}
		ObjectMapper mapper2 = new ObjectMapper();
		User userResult = mapper2.readValue(bytes, new TypeReference<User>() {
		});
		return userResult;
	}

	// shortUrl is a path such as /users2
	private String getFullUrl(String shortUrl) throws UnsupportedEncodingException, URISyntaxException,
			MalformedURLException {
		// Only the scheme and host of SERVICE_URL are kept, so any port or path in it is dropped
		// and shortUrl becomes the whole path.
		URI baseURI = new URI(com.ixbevia.knight.chess.common.utils.Utils.SERVICE_URL);
		URI uri = new URI(baseURI.getScheme(), baseURI.getHost(), shortUrl, null);
		String url = uri.toURL().toString();
		// The multi-argument URI constructor percent-encodes a '?' in the path as %3F, so this
		// turns it back, letting callers pass a path that carries a query string.
		return url.replace("%3F", "?");
	}
}
