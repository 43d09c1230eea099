/*
 * Wraps the app's HTTP calls: a connectivity check, a multipart POST, raw stream downloads and two
 * GET helpers that return a Result. post, getHTTPResponseForAuth and getHTTPResponse first call
 * isConnected and report NODATANETWORK without touching the network when it is false. Each of
 * those three starts its Result as ERROR and sets SUCCESS only on HTTP 200. The GET helpers also
 * map 401 to SESSIONEXPIRED. The GET helpers read bodies through convertStreamToString, while the
 * download methods hand the open stream back to the caller and return null on any failure.
 */
package com.zenretor.android.ubwall.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * A class that has methods to process network connections
 * 
 */
public class WebProviderBase {
	/**
	 * Outputs true if network connettion to WEB site is available
	 * 
	 * @param context
	 * @return
	 */
	public boolean isConnected(Context context) {
		boolean ret = false;
		ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Skip if there is no active network
		NetworkInfo nInfo = mConnectivity.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and the method then returns
		// false instead of dereferencing it.
		if (nInfo != null)
			ret = nInfo.isConnected();
		return ret;
	}

	/**
	 * Post a form as multipart entity and return a Result object
	 * 
	 * @param context
	 * @param url
	 * @param nameValuePairs
	 * @param regSig
	 *            - optional signature to put into the Req-Sig header
	 * @return
	 */
	protected Result post(Context context, String url, List<NameValuePair> nameValuePairs, String regSig) {
		// Stays ERROR unless a 200 arrives, so a non-200 status or an IOException returns it with
		// no response text.
		Result result = new Result(Result.CODE.ERROR);
		// No request is built when offline, so the caller can tell NODATANETWORK apart from a
		// server failure.
		if (isConnected(context) == false) {
			result.setCode(Result.CODE.NODATANETWORK);
		} else {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(url);
			// The Req-Sig header is sent only when a signature is given; with null the request
			// goes out without it.
			if (regSig != null)
				httpPost.setHeader("Req-Sig", regSig);
			Locale locale = Locale.getDefault();
			// Sends the device language first, with en-US as a lower-weighted fallback; for a
			// French locale the header reads "fr, en-US;q=0.9".
			httpPost.setHeader("Accept-Language", locale.getLanguage() + ", en-US;q=0.9");
			try {
				// BROWSER_COMPATIBLE mode writes part headers the way browser form uploads do, so
				// text fields and files travel in one multipart body.
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				for (int index = 0; index < nameValuePairs.size(); index++) {
					// Fields named userfile or picture, in any letter case, carry a local file
					// path as their value, and the file's contents are uploaded instead of the
					// text.
					if (nameValuePairs.get(index).getName().equalsIgnoreCase("userfile") || nameValuePairs.get(index).getName().equalsIgnoreCase("picture")) {
						// If the key is "userfile" or "picture", use the
						// FileBody to transfer the data
						try {
							// If the file part cannot be built, the exception is swallowed and
							// that field is left out while the rest of the form is still sent.
							entity.addPart(nameValuePairs.get(index).getName(), new FileBody(new File(nameValuePairs.get(index).getValue())));
						} catch (Exception exImage) {
						}
					} else {
						// Normal string data
						if (nameValuePairs.get(index).getName() != null) {
							// A null value is sent as an empty string so the field name still
							// reaches the server.
							String value = "";
							if (nameValuePairs.get(index).getValue() != null)
								value = nameValuePairs.get(index).getValue();
							// Text parts are encoded as UTF-8 whatever the device default charset
							// is.
							entity.addPart(nameValuePairs.get(index).getName(), new StringBody(value, Charset.forName("UTF-8")));
						}
					}
				}
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost, localContext);
				// Only exactly 200 counts; another 2xx code such as 201 leaves the result at ERROR
				// and the body unread.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					result.setResponse(EntityUtils.toString(httpResponse.getEntity()));
					result.setCode(Result.CODE.SUCCESS);
				}
				return result;
			} catch (IOException e) {
				return result;
			} finally {
				// Runs on every exit from the try, including both returns, so each call's own
				// DefaultHttpClient releases its connections; no client outlives a call.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * Converts a stream to string
	 * 
	 * @param is
	 * @return
	 */
	protected String convertStreamToString(InputStream is) {
		// InputStreamReader without a charset decodes the bytes with the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			// readLine drops each line terminator and the loop appends a newline, so "a\r\nb"
			// comes back as "a\nb\n", with a trailing newline even when the source had none; an
			// IOException mid-read ends the loop and the text gathered so far is returned.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
		} finally {
			try {
				// The stream is closed here on every path, so callers cannot read it again after
				// this returns.
				is.close();
			} catch (IOException e) {
			}
		}

		return sb.toString();
	}

	/**
	 * Downloads an image from an URL and returns as InputStream
	 * 
	 * @param src
	 * @return
	 */
	public InputStream downloadImage(String src) {
		// Any failure, from a malformed URL to an error status that makes getInputStream throw,
		// leaves this null; the connection is not disconnected here, so the caller reads and
		// closes the returned stream.
		InputStream is = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			is = connection.getInputStream();
		} catch (Exception e) {
		}
		return is;
	}

	/**
	 * Downloads an general file from an URL and returns as InputStream
	 * 
	 * @param src
	 * @return
	 */
	public InputStream downloadFile(String src) {
		// Same behaviour as downloadImage(String): null on any failure, and the caller closes the
		// returned stream.
		InputStream is = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			is = connection.getInputStream();
		} catch (Exception e) {
		}
		return is;
	}

	/**
	 * Downloads an image from an URL and returns as InputStream
	 * 
	 * @param strCookie
	 * @param userAgent
	 * @param src
	 * @return
	 */
	public InputStream downloadImage(String strCookie, String userAgent, String src) {
		InputStream is = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// User-Agent is always set, while the Cookie header is added only when a cookie string
			// is given.
			connection.setRequestProperty("User-Agent", userAgent);
			if (strCookie != null)
				connection.setRequestProperty("Cookie", strCookie);
			connection.connect();
			is = connection.getInputStream();
		} catch (Exception e) {
		}
		return is;
	}

	/**
	 * Opens the HttpURL connection and returns the HTML response. Response can
	 * be "-1" or 401 if connection is not successful
	 * 
	 * @param context
	 * @param auth
	 * @param userAgent
	 * @param url
	 * @return
	 */
	protected Result getHTTPResponseForAuth(Context context, String auth, String userAgent, String url) {
		// 200 gives SUCCESS with the body, 401 gives SESSIONEXPIRED, an unknown host gives
		// NODATANETWORK, and any other status or exception leaves ERROR.
		Result result = new Result(Result.CODE.ERROR);
		if (isConnected(context) == true) {
			HttpURLConnection urlConnection = null;
			try {
				URL urlInstance = new URL(url);
				urlConnection = (HttpURLConnection) urlInstance.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setDefaultUseCaches(false);
				if (userAgent != null)
					urlConnection.setRequestProperty("User-Agent", userAgent);
				// The credential goes in the Auth-Cred header on both the first try and the retry.
				urlConnection.setRequestProperty("Auth-Cred", auth);
				Locale locale = Locale.getDefault();
				urlConnection.setRequestProperty("Accept-Language", locale.getLanguage() + ", en-US;q=0.9");
				// getResponseCode sends the request and returns -1 when the reply is not valid
				// HTTP, which triggers the single retry below.
				int responseCode = urlConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream in = urlConnection.getInputStream();
					String response = convertStreamToString(in);
					result.setResponse(response);
					result.setCode(Result.CODE.SUCCESS);
				} else if (responseCode == -1) {
					// Try again
					urlConnection.disconnect();
					// The retry opens a new connection to the same URL because the first one was
					// just disconnected; it happens once only, so a second -1 leaves ERROR.
					urlConnection = (HttpURLConnection) urlInstance.openConnection();
					urlConnection.setDoInput(true);
					urlConnection.setDefaultUseCaches(false);
					if (userAgent != null)
						urlConnection.setRequestProperty("User-Agent", userAgent);
					urlConnection.setRequestProperty("Auth-Cred", auth);
					responseCode = urlConnection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream in = urlConnection.getInputStream();
						String response = convertStreamToString(in);
						result.setResponse(response);
						result.setCode(Result.CODE.SUCCESS);
					} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						result.setCode(Result.CODE.SESSIONEXPIRED);
					}
				} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					result.setCode(Result.CODE.SESSIONEXPIRED);
				}
			} catch (UnknownHostException ue) {
				// UnknownHostException is caught before IOException, its superclass, so a failed
				// host lookup reports NODATANETWORK rather than falling into the generic handler.
				result.setCode(Result.CODE.NODATANETWORK);
			} catch (IOException e) {
				try {
					// getResponseCode can throw IOException on an error reply; asking the
					// connection again lets a 401 still map to SESSIONEXPIRED, and any failure
					// here keeps ERROR.
					if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
						result.setCode(Result.CODE.SESSIONEXPIRED);
				} catch (Exception eError) {
				}
			} catch (Exception e) {
			} finally {
				try {
					// Disconnect runs on every path; after a retry urlConnection refers to the
					// second connection, which is the one closed.
					if (urlConnection != null)
						urlConnection.disconnect();
				} catch (Exception exe) {
				}
			}
		} else {
			result.setCode(Result.CODE.NODATANETWORK);
		}
		return result;
	}

	/**
	 * Opens the HttpURL connection and returns the HTML response. Response
	 * can be "-1" or 401 if connection is not successful
	 * 
	 * @param context
	 * @param regSig
	 * @param userAgent
	 * @param url
	 * @return
	 */
	protected Result getHTTPResponse(Context context, String regSig, String userAgent, String url) {
		// Follows getHTTPResponseForAuth, but sends the optional Req-Sig header instead of
		// Auth-Cred and also inspects a 200 body for error markers.
		Result result = new Result(Result.CODE.ERROR);
		if (isConnected(context) == true) {
			HttpURLConnection urlConnection = null;
			try {
				URL urlInstance = new URL(url);
				urlConnection = (HttpURLConnection) urlInstance.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setDefaultUseCaches(false);
				if (userAgent != null)
					urlConnection.setRequestProperty("User-Agent", userAgent);
				if (regSig != null)
					urlConnection.setRequestProperty("Req-Sig", regSig);
				Locale locale = Locale.getDefault();
				urlConnection.setRequestProperty("Accept-Language", locale.getLanguage() + ", en-US;q=0.9");
				int responseCode = urlConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {					
					InputStream in = urlConnection.getInputStream();
					String response = convertStreamToString(in);
					result.setResponse(response);
					// A 200 reply whose body contains either errorcode marker, for example
					// ...,"errorcode":7,..., is reported as SESSIONEXPIRED while the body is still
					// stored in the result.
					if (response.contains(",\"errorcode\":7,")||response.contains(",\"errorcode\":6,")){
						result.setCode(Result.CODE.SESSIONEXPIRED);
					}						
					else
						result.setCode(Result.CODE.SUCCESS);
				} else if (responseCode == -1) {
					// Try again
					urlConnection.disconnect();
					// Second and last attempt, sent with User-Agent and Req-Sig when they are
					// given.
					urlConnection = (HttpURLConnection) urlInstance.openConnection();
					urlConnection.setDoInput(true);
					urlConnection.setDefaultUseCaches(false);
					if (userAgent != null)
						urlConnection.setRequestProperty("User-Agent", userAgent);
					if (regSig != null)
						urlConnection.setRequestProperty("Req-Sig", regSig);
					responseCode = urlConnection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream in = urlConnection.getInputStream();
						String response = convertStreamToString(in);
						result.setResponse(response);
						// The same body check as the first attempt applies, so a retried 200 can
						// also end as SESSIONEXPIRED.
						if (response.contains(",\"errorcode\":7,")||response.contains(",\"errorcode\":6,")){
							result.setCode(Result.CODE.SESSIONEXPIRED);
						}						
						else
							result.setCode(Result.CODE.SUCCESS);
					} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						result.setCode(Result.CODE.SESSIONEXPIRED);
					}
				} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					result.setCode(Result.CODE.SESSIONEXPIRED);
				}
			} catch (UnknownHostException ue) {
				// Caught before the IOException handler, so a failed host lookup reports
				// NODATANETWORK.
				result.setCode(Result.CODE.NODATANETWORK);
			} catch (IOException e) {
				try {
					// Re-reads the status after an IOException so that a 401 surfacing as an
					// exception still yields SESSIONEXPIRED.
					if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
						result.setCode(Result.CODE.SESSIONEXPIRED);
				} catch (Exception eError) {
				}
			} catch (Exception e) {
			} finally {
				try {
					if (urlConnection != null)
						urlConnection.disconnect();
				} catch (Exception exe) {
				}
			}
		} else {
			result.setCode(Result.CODE.NODATANETWORK);
		}		
		return result;
	}
}
