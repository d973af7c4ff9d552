/*
 * Wraps every call the app makes to its backend: each public method builds a route under SERVER,
 * sends it, turns the JSON reply into model objects and hands the result to one of the listener
 * interfaces declared here. Three transports coexist. The first is plain URL reads, and the second
 * is HttpClient multipart posts; both run on a new Thread and report back through a Handler made
 * on the caller's thread. The third is Volley requests queued on FreeSpot's queue, with post() as
 * the shared sender for form-style calls. A reply's own "code" field, compared with CODE_OK,
 * decides which listener method fires. All callers share static state: the spots cache filled by
 * the spot queries and read by getRAMSpot, the images cache behind getImageFromServer, and the raw
 * body of the latest getSpots reply.
 */
package com.galmefen.freespot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.VolleyError;
import com.galmefen.freespot.model.Category;
import com.galmefen.freespot.model.Conversation;
import com.galmefen.freespot.model.Message;
import com.galmefen.freespot.model.Rider;
import com.galmefen.freespot.model.RiderHighlighted;
import com.galmefen.freespot.model.Spot;
import com.galmefen.freespot.model.User;
import com.galmefen.freespot.volley.JsonMultipartRequest;
import com.galmefen.freespot.volley.JsonObjectRequest;
import com.parse.ParseInstallation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Network {

	/**
	 * Compared with the "code" field inside reply bodies, not with the HTTP status; 200 is the
	 * only success value, the other codes are passed on as the server sent them, and
	 * CODE_INTERNAL_ERROR is produced locally when a reply cannot be read or parsed or the
	 * transport fails (login also uses CODE_IDS_INCORRECTS locally).
	 */
	public static final int CODE_OK = 200;
	public static final int CODE_IDS_INCORRECTS = 1500;
	public static final int CODE_IMAGE_FORMAT_NOT_SUPPORTED = 1501;
	public static final int CODE_USER_NOT_ALIVE = 1502;
	public static final int CODE_ADDRESS_NOT_FOUND = 1503;
	public static final int CODE_INTERNAL_ERROR = 9999;

	static final String TAG = Network.class.getSimpleName();
	/**
	 * Base that every route is appended to by plain concatenation, so it must end with a slash;
	 * the system property "freespot.server" replaces the built-in default and is read once when
	 * the class loads.
	 */
	private static final String SERVER = System.getProperty("freespot.server", "http://api.backend.example/");

	private static List<Cookie> cookies;

	private static final String lang = Locale.getDefault().getLanguage();
	/**
	 * Query string appended to the Thread-based GET routes and to the spot add/edit posts; the
	 * Volley calls and post() do not add it. Language and version are fixed at class load, so a
	 * locale change while the process runs is not reflected; for a French locale it starts
	 * "?l=fr&os=android&v=".
	 */
	static final String urlExtra = "?l=" + lang + "&os=android&v="
			+ Util.getVersion();

	/**
	 * Raw body of the most recent getSpots reply, written from its worker thread before parsing;
	 * every call overwrites it, and it keeps the body even when the parse that follows fails.
	 */
	private static String responseJSON = "";


	public static void setResponseJSON(final String responseJSON) {
		Network.responseJSON = responseJSON;
	}
	public static String getResponseJSON() {
		return responseJSON;
	}

	/**
	 * Drawable cache keyed by URL for getImageFromServer. A null value records a failed download,
	 * so later requests for that URL report an error at once instead of retrying. Reads happen on
	 * the calling thread and writes are posted back to that same thread.
	 */
	static final Map<String, Drawable> images = new TreeMap<String, Drawable>();
	/**
	 * Spots keyed by id, filled by getSpots and getSpotsAround from their worker threads and read
	 * by getRAMSpot and getListSpots. The synchronized wrapper covers single get and put calls,
	 * but iterating over it still needs a lock on the map itself.
	 */
	static final Map<Integer, Spot> spots = Collections.synchronizedMap(new TreeMap<Integer, Spot>());
	private static final Map<Integer, User> users = new TreeMap<Integer, User>();


	/**
	 * Returns the live shared cache, not a copy, so callers see later additions and any change
	 * they make reaches every other user of it.
	 */
	public static Map<Integer, Spot> getListSpots() {
		return spots;
	}

	public interface CategoryListener {
		public void onCategoriesLoaded(List<Category> listCategories);

		public void onCategoriesError();
	}

	/**
	 * Fired by highlightedRider; the Drawable may be null when the picture could not be fetched,
	 * because LoadImageFromWebOperations swallows its errors.
	 */
	public interface HighlightedRiderListener {
		public void onHighlightedRiderLoaded(RiderHighlighted rider,
				Drawable imgRider);

		public void onHighlightedRiderError();
	}

	public interface RidersListener {
		public void onRidersLoaded(List<Rider> listRiders);

		public void onRidersError();
	}

	public interface SpotsListener {
		public void onSpotsLoaded(List<Spot> listSpots);

		public void onSpotsError();
	}

	/**
	 * login reports either the server's code or CODE_IDS_INCORRECTS through onUserError.
	 */
	public interface UserConnectedListener {
		public void onUserConnected(User theUser);

		public void onUserError(int codeError);
	}

	/**
	 * onMessageError gets either a server code with a null text, or 0 with the JSON parse message.
	 */
	public interface SendMessageListener {
		public void onMessageSend(JSONObject message);

		public void onMessageError(int codeError, String message);
	}

	public interface MessageListener {
		public void onMessagesLoaded(List<Message> listMessages);

		public void onMessagesError();
	}

	public interface GetMessageListener {
		public void onMessageLoaded(Message message);

		public void onMessageError();
	}

	public interface ConversationListener {
		public void onConversationsLoaded(List<Conversation> listConversations);

		public void onConversationsError();
	}

	public interface ConversationAndMessageListener {
		public void onConversationAndMessageLoaded(Conversation conversation,
				Message message);

		public void onConversationAndMessageError();
	}

	/**
	 * onLockLoaded receives the reply's "code" field as is, not a conversation id.
	 */
	public interface LockListener {
		public void onLockLoaded(int idLocked);

		public void onLockError();
	}

	public interface UnlockListener {
		public void onUnlockLoaded();

		public void onUnlockError();
	}

	/**
	 * Receives the three arrays of the getUser reply, in the order spots, conversations, messages.
	 */
	public interface GetUserListener {
		public void onUserLoaded(ArrayList<Spot> listSpots,
								ArrayList<Conversation> listConversations,
								 ArrayList<Message> listMessages);

		public void onUserError();
	}

	/**
	 * onSpotError gets the server's code, or CODE_INTERNAL_ERROR when the request or the parse of
	 * its reply fails.
	 */
	public interface AddSpotListener {
		public void onSpotAdded(Spot spot);

		public void onSpotError(int idError);
	}

	public interface UpdateSpotListener {
		public void onSpotUpdated(Spot spot);

		public void onSpotError(int idError);
	}

	/**
	 * For a new account the id is the one the server assigned and both URLs are empty strings; for
	 * an update the id is the local one and the URLs come from the reply.
	 */
	public interface UserListener {
		public void onUserSaved(int idServer, String urlUserProfile,
				String urlUserProfileSmall);

		public void onUserError(int idError);
	}

	public interface CheckinListener {
		public void onCheckinSaved();

		public void onCheckinError(int idError);
	}

	public interface RateListener {
		public void onSpotRated();

		public void onSpotRateError(int idError);
	}

	/**
	 * Used by post(); onDataLoaded fires only when the reply code equals CODE_OK, every other
	 * outcome goes to onDataError.
	 */
	public interface DataListener {
		public void onDataLoaded(JSONObject json);

		public void onDataError(int idError);
	}

	/**
	 * On a cache hit these are called synchronously from inside getImageFromServer; on a miss they
	 * come later through the Handler.
	 */
	public interface ImageListener {
		public void onImageLoaded(Drawable image);

		public void onImageError();
	}

	/**
	 * Returns null instead of throwing on any failure, such as a bad URL or an unreadable file, so
	 * callers must check for null. With local false it blocks on network I/O in the current
	 * thread; with local true url is read as a file path on the device.
	 */
	public static Drawable LoadImageFromWebOperations(String url, boolean local) {
		Drawable d = null;
		try {
			if (!local)
				// pour charger une image depuis un serveur internet
				d = Drawable.createFromStream(
						(InputStream) new URL(url).getContent(), "src name");
			else
				// pour charger une image depuis la carte SD
				d = Drawable.createFromPath(url);

		} catch (Exception e) {
		}
		return d;
	}


	// ///////////////////////////////////////////////////////////////////
	// //////////////////// Fonction Rider //////////////////////
	// ///////////////////////////////////////////////////////////////////
	public static void highlightedRider(final HighlightedRiderListener listener) {
		// The route ends with a slash so that urlExtra's "?" query follows it directly.
		getInfoHighlightedRider("rider/highlighted/", listener);
	}

	private static void getInfoHighlightedRider(final String method,
			final HighlightedRiderListener listener) {
		// Bound to the calling thread's Looper, so the caller needs one, normally the main thread,
		// and both listener callbacks run there rather than on the worker thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				try {
					// Plain concatenation: method must not carry its own query string, since
					// urlExtra starts with "?".
					URL url = new URL(SERVER + method + urlExtra);
					Log.i(TAG, String.valueOf(url));

					BufferedReader in = new BufferedReader(
							new InputStreamReader(url.openStream()));
					// Only the first line of the body is read, so the reply must be single-line
					// JSON; a body split over several lines fails to parse and takes the error
					// path.
					final String data = in.readLine();
					in.close();

					System.out.println("$$$$$$$$ : " + SERVER + method
							+ urlExtra);
					Util.logFile(data);

					JSONObject jsonObject = new JSONObject(data);

					// Throws when "rider" is absent, which lands in the catch and fires
					// onHighlightedRiderError.
					final RiderHighlighted r = new RiderHighlighted(jsonObject
							.getJSONObject("rider"));
					// A failed fetch leaves d null without stopping the rest of the flow.
					final Drawable d = Network.LoadImageFromWebOperations(
							r.getPicUrl(), false);					

					// Delete then insert keeps exactly one stored highlighted rider. This runs
					// before the image copy, so if the copy fails the database already holds the
					// new rider while the listener gets onHighlightedRiderError.
					Db.deleteHighlightedRider();
					Db.insertHighlightedRider(r);
					
					// copie de l'image du rider sur le stockage externe
					 URL urlPicUrl = new URL(r.getPicUrl());
				        InputStream input = urlPicUrl.openStream();
				        try {
				        		 File storagePath = Environment.getExternalStorageDirectory();
				                 OutputStream output = new FileOutputStream (new File(storagePath,"homeRiderFreespot.png"));
				        		
				        		
				            byte[] buffer = new byte[2048];
				            try
				            {
				              int bytesRead = 0;
				              // read returns -1 at end of stream; a zero-length read writes
				              // nothing and loops again.
				              while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0)
				              {
				                output.write(buffer, 0, bytesRead);
				              }
				            }
				            finally
				            {
				              output.close();
				            }
				          }
				          finally
				          {
				            input.close();
				          }
					
					
					// Posted only after the file copy has finished, so success is reported once
					// the file is in place.
					handler.post(new Runnable() {
						public void run() {
							// A null listener is allowed; the result is then dropped. The other
							// loaders here follow the same rule.
							if (listener != null)
								listener.onHighlightedRiderLoaded(r, d);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.onHighlightedRiderError();
						}
					});
				}
			}
		}).start();
	}
	
	public static void getRidersByLocation(final int idCategory,
			final int offset, final Location location, final int idUser,
			final RidersListener listener) {
		// Builds e.g. locate/3/0/45.5/6.2/12 for category 3, offset 0, position 45.5,6.2 and user
		// 12; location must not be null. getSpotsByLocation uses the same route and differs only
		// in the array it reads.
		getRidersAround("locate/" + idCategory + "/" + offset + "/"
				+ location.getLatitude() + "/" + location.getLongitude() + "/"
				+ idUser, listener);
	}

	private static void getRidersAround(final String method,
			final RidersListener listener) {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(SERVER + method + urlExtra);
					Log.i(TAG, String.valueOf(url));

					BufferedReader in = new BufferedReader(
							new InputStreamReader(url.openStream()));
					// Single-line read as in getInfoHighlightedRider; the reply object must hold a
					// "riders" array.
					String data = in.readLine();
					in.close();

					JSONArray jsonArray = new JSONObject(data)
							.getJSONArray("riders");
					final List<Rider> listRiders = new ArrayList<Rider>();
					// Any exception while building the list discards everything parsed so far and
					// fires onRidersError; a partial list is never delivered.
					for (int i = 0; i < jsonArray.length(); ++i) {
						JSONObject jsonRider = jsonArray.getJSONObject(i);
						listRiders.add(new Rider(jsonRider));
					}
					handler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.onRidersLoaded(listRiders);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.onRidersError();
						}
					});
				}
			}
		}).start();
	}

	// //////////////////////////////////////////////////////////////////
	// //////////////////// Fonction Category ///////////////////////
	// //////////////////////////////////////////////////////////////////
	public static void loadCategories(final CategoryListener listener) {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				try {
					// This route has no trailing slash; its reply is a bare JSON array of objects
					// with id and name, read from the first line only.
					URL url = new URL(SERVER + "get-categories" + urlExtra);
					Log.i(TAG, String.valueOf(url));

					BufferedReader in = new BufferedReader(
							new InputStreamReader(url.openStream()));
					String data = in.readLine();
					in.close();

					JSONArray jsonArray = new JSONArray(data);
					final List<Category> listCategories = new ArrayList<Category>();
					for (int i = 0; i < jsonArray.length(); ++i) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// getInt and getString throw on a missing key, so one incomplete category
						// fails the whole load.
						listCategories.add(new Category(jsonObject.getInt("id"),
								jsonObject.getString("name")));
					}
					handler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.onCategoriesLoaded(listCategories);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.onCategoriesError();
						}
					});
				}
			}
		}).start();
	}

	
	
	/***
	 * Get spots
	 */
	public static void getLastSpots(final int offset,
			final SpotsListener listener, final Context context) {
		// offset goes into the path unchanged; how it pages is up to the server.
		getSpots("get-last-spots/" + offset, listener, context);
	}

	public static void getSpotsByQuery(final int idCategory,
			final int offset, final String text, final int idUser,
			final SpotsListener listener, final Context context) {
		// Uri.encode percent-escapes the search text so spaces or slashes in it cannot split the
		// path, e.g. "big air" becomes big%20air.
		getSpots("get-spots/" + idCategory + "/" + offset + "/" + Uri.encode(text) + "/"
				+ idUser, listener, context);
	}

	public static void getSpotsByLocation(final int idCategory,
			final int offset, final Location location, final int idUser,
			final SpotsListener listener) {
		// Same locate route as getRidersByLocation, read through getSpotsAround, which takes the
		// "spots" array and does not record the raw body in responseJSON.
		getSpotsAround("locate/" + idCategory + "/" + offset + "/"
				+ location.getLatitude() + "/" + location.getLongitude() + "/"
				+ idUser, listener);
	}

	private static void getSpotsAround(final String method,
			final SpotsListener listener) {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(SERVER + method + urlExtra);
					Log.i(TAG, String.valueOf(url));

					BufferedReader in = new BufferedReader(
							new InputStreamReader(url.openStream()));
					String data = in.readLine();
					in.close();

					Util.logFile(data);

					JSONObject jsonObject = new JSONObject(data);
					JSONArray jsonArray = jsonObject.getJSONArray("spots");
					final List<Spot> listSpots = new ArrayList<Spot>();
					for (int i = 0; i < jsonArray.length(); ++i) {
						JSONObject jsonSpot = jsonArray.getJSONObject(i);
						// Two Spot objects are built from the same JSON: one goes into the shared
						// cache, the other into the listener's list, so changes made to the
						// listener's spots are not seen through getRAMSpot.
						Spot spot = new Spot(jsonSpot);
						// put replaces any earlier spot with the same id, so the cache holds the
						// newest copy and never two entries for one id.
						spots.put(spot.getId(), spot);
						listSpots.add(new Spot(jsonSpot));
					}
					handler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.onSpotsLoaded(listSpots);
						}
					});
				} catch (Exception e) {

					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.onSpotsError();
						}
					});
				}
			}
		}).start();
	}

	private static void getSpots(final String method,
			final SpotsListener listener, final Context context) {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(SERVER + method + urlExtra);
					Log.i(TAG, String.valueOf(url));
					
					
					// getHeaderFields makes this connection connect; the body itself is then read
					// through url.openStream(), and hc is disconnected once that read ends.
					final HttpURLConnection hc = (HttpURLConnection) url.openConnection();
			        hc.setDoOutput(true);
			        hc.setDoInput(true);
			        hc.setUseCaches(false);
			        hc.getHeaderFields();
					
				        final InputStream is = url.openStream();
				        final BufferedReader br = new BufferedReader(new InputStreamReader(is));
				        final StringBuilder sb = new StringBuilder();

				        String line = null;
				        // Unlike the single-line readers, every line is joined with no separator,
				        // so a JSON body spread over several lines still parses.
				        while ((line = br.readLine()) != null) {
				            sb.append(line);
				        }
				        br.close();
				        hc.disconnect();
				        final String data = sb.toString();
					
					// Stored before parsing, so getResponseJSON returns this body even when the
					// parse below fails.
					Network.setResponseJSON(data);

					// Final and assigned once so the posted Runnable can capture it; these routes
					// reply with a bare JSON array, not the object with a "spots" key that
					// getSpotsAround reads.
					final List<Spot> listSpots;
				
					System.out.println("$$$$$$$$ : " + SERVER + method
							+ urlExtra);
					Util.logFile(data);

					// Parsing avec le format JSonArray
					JSONArray jsonArray = new JSONArray(data);
					listSpots = new ArrayList<Spot>();
					for (int i = 0; i < jsonArray.length(); ++i) {

						JSONObject jsonSpot = jsonArray.getJSONObject(i);
						Spot spot = new Spot(jsonSpot);
						spots.put(spot.getId(), spot);
						listSpots.add(new Spot(jsonSpot));
					}

					handler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.onSpotsLoaded(listSpots);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.onSpotsError();
						}
					});
				}
			}
		}).start();
	}

	/***
	 * Ajout/Edit de spot (envoi d'image)
	 * 
	 * @param spot
	 * @param listener
	 */
	public static void addSpot(final Spot spot, final AddSpotListener listener) {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				final HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = null;
				// An id of 0 marks a spot not yet on the server: it posts to add-spot and sends no
				// id field. Any other id posts to spot/edit with that id, e.g. id 42 sends id=42.
				if (spot.getId() == 0) {
					httppost = new HttpPost(SERVER + routeAddSpot + urlExtra);
				} else {
					httppost = new HttpPost(SERVER + routeEditSpot + urlExtra);
				}
				Log.i(TAG, String.valueOf(httppost));

				try {
					final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
					builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
					if (spot.getId() != 0) {
						builder.addTextBody("id", "" + spot.getId());
					}
					builder.addTextBody("name", spot.getName());
					builder.addTextBody("category_id",
							"" + spot.getCategory());
					// The level is sent as the enum's ordinal, so reordering or inserting
					// constants in that enum changes the numbers the server receives.
					builder.addTextBody("level",
							"" + spot.getLevel().ordinal());
					builder.addTextBody("comment", spot.getComment());
					builder.addTextBody("latitude",
							"" + spot.getLatitude());
					builder.addTextBody("longitude",
							"" + spot.getLongitude());
					// The boolean goes over the wire as 1 or 0.
					int privateSpot = 0;
					if (spot.isPrivateSpot()) {
						privateSpot = 1;
					}
					builder.addTextBody("private_spot", ""
							+ privateSpot);
					// getPicture is used as a local file path; when it is null the request carries
					// no picture part.
					if (spot.getPicture() != null) {
						builder.addPart("picture", new FileBody(new File(
								spot.getPicture())));
					}
					// The owner comes from Settings at send time, not from the spot.
					builder.addTextBody("user_id", "" + Settings.getUserID());
					httppost.setEntity(builder.build());

					// Blocks this worker thread until the server replies; any I/O failure jumps to
					// the outer catch and reports CODE_INTERNAL_ERROR.
					final HttpResponse response = httpclient
							.execute(httppost);
					final BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));
					String line = null;
					final StringBuilder sb = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					reader.close();
					// Shut down once the body has been read, since each call creates its own
					// DefaultHttpClient.
					httpclient.getConnectionManager().shutdown();
					final String data = sb.toString();
					Log.i(TAG, data);
					// Parsing runs on the Handler's thread; a reply without "code", or a success
					// without a "spot" object, is reported as CODE_INTERNAL_ERROR.
					handler.post(new Runnable() {
						public void run() {
							final JSONObject result;
							try {
								result = new JSONObject(data);
								final int code = result.getInt("code");
								if (code == Network.CODE_OK) {
									listener.onSpotAdded(
											new Spot(result.getJSONObject("spot")));
								} else {
									listener.onSpotError(code);
								}
							} catch (final JSONException e) {
								e.printStackTrace();
								listener.onSpotError(Network.CODE_INTERNAL_ERROR);
							}
						}
					});

				} catch (final Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							listener.onSpotError(Network.CODE_INTERNAL_ERROR);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Same multipart form as addSpot but always posted to spot/edit; a spot with id 0 is sent
	 * there with no id field.
	 */
	public static void updateSpot(final Spot spot,
			final UpdateSpotListener listener) {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				final HttpClient httpclient = new DefaultHttpClient();
				final HttpPost httppost = new HttpPost(SERVER + routeEditSpot
						+ urlExtra);
				Log.i(TAG, String.valueOf(httppost));

				try {
					final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
					builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
					if (spot.getId() != 0) {
						builder.addTextBody("id", "" + spot.getId());
					}
					builder.addTextBody("name", spot.getName());
					builder.addTextBody("category_id",
							"" + spot.getCategory());
					builder.addTextBody("level",
							"" + spot.getLevel().ordinal());
					builder.addTextBody("comment", spot.getComment());
					builder.addTextBody("latitude",
							"" + spot.getLatitude());
					builder.addTextBody("longitude",
							"" + spot.getLongitude());
					int privateSpot = 0;
					if (spot.isPrivateSpot()) {
						privateSpot = 1;
					}
					builder.addTextBody("private_spot", ""
							+ privateSpot);
					if (spot.getPicture() != null) {
						builder.addPart("picture", new FileBody(new File(
								spot.getPicture())));
					}
					builder.addTextBody("user_id", "" + Settings.getUserID());
					httppost.setEntity(builder.build());

					final HttpResponse response = httpclient
							.execute(httppost);
					final BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));
					String line = null;
					StringBuilder sb = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					reader.close();
					httpclient.getConnectionManager().shutdown();
					final String data = sb.toString();
					Log.i(TAG, data);
					handler.post(new Runnable() {
						public void run() {
							JSONObject result;
							try {
								result = new JSONObject(data);
								final int code = result.getInt("code");
								if (code == Network.CODE_OK) {
									listener.onSpotUpdated(
											new Spot(result.getJSONObject("spot")));
								} else {
									listener.onSpotError(code);
								}
							} catch (final JSONException e) {
								e.printStackTrace();
								listener.onSpotError(Network.CODE_INTERNAL_ERROR);
							}
						}
					});

				} catch (final Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							listener.onSpotError(Network.CODE_INTERNAL_ERROR);
						}
					});
				}
			}
		}).start();
	}

	public static void getImageFromServer(final String url,
			final ImageListener listener) {
		// The cache is checked on the calling thread: a URL stored with null fails and a stored
		// Drawable is delivered, both before this method returns. Only misses start a thread, and
		// two requests for the same uncached URL made before either finishes both download it.
		if (images.containsKey(url)) {
			if (images.get(url) == null) {
				listener.onImageError();
			} else {
				listener.onImageLoaded(images.get(url));
			}
		} else {
			final Handler handler = new Handler();
			new Thread(new Runnable() {
				public void run() {
					try {
						final Drawable d = Drawable.createFromStream(
								(InputStream) new URL(url).getContent(),
								"src name");
						handler.post(new Runnable() {
							public void run() {
								// Written on the Handler's thread, the same thread that reads the
								// cache above, so the plain TreeMap is not touched by the worker.
								images.put(url, d);
								listener.onImageLoaded(d);
							}
						});
					} catch (Exception e) {
						handler.post(new Runnable() {
							public void run() {
								// Storing null makes the failure stick for this URL for the rest
								// of the process, because containsKey still finds the key.
								images.put(url, null);
								listener.onImageError();
							}
						});
					}
				}
			}).start();
		}
	}
	
	public static void login(final User user,
			final UserConnectedListener listener) {

		// Mail and password become the JSON body built by post(). post calls onDataLoaded only for
		// code 200, so inside it code is always CODE_OK and other codes arrive through
		// onDataError.
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("mail", user.getMail());
		params.put("password", user.getPassword());

		post(routeUserLogin, params, new DataListener() {

			@Override
			public void onDataLoaded(final JSONObject data) {
				try {
					final int code = data.getInt("code");
					final JSONObject objectUser = data.getJSONObject("user");
					final User userToReturn = new User();
					// The id arrives as a string and is converted here.
					userToReturn.setId(Integer.valueOf(objectUser.getString("id")));
					userToReturn.setLastName(objectUser.getString("lastname"));
					userToReturn.setFirstName(objectUser.getString("firstname"));
					userToReturn.setMail(objectUser.getString("mail"));
					userToReturn.setCity(objectUser.getString("city"));
					userToReturn.setCountry(objectUser.getString("country"));
					// The favorite category id is looked up in the local category table; when it
					// is unknown the sport name stays unset on the returned user.
					final Category category = Db.getCategoryById(objectUser.getInt("favorite_category"));
					if(category != null) {
						userToReturn.setFavoriteSportName(category.getName());
					}
					userToReturn.setPicUrl(objectUser.getString("pic_url"));
					userToReturn.setPicSmallUrl(objectUser.getString("pic_small_url"));
					if (code == CODE_OK) {
						listener.onUserConnected(userToReturn);
						// After the listener has run, the Parse installation is tagged with a
						// one-element array holding Settings' user id string and saved in the
						// background; that id comes from Settings, not from the parsed reply.
						final JSONArray userId = new JSONArray();
						userId.put(Settings.getUserIDString());
						final ParseInstallation parseInstall =
								ParseInstallation.getCurrentInstallation();
					    parseInstall.put("user_id", userId);
					    parseInstall.saveInBackground();
					} else {
						listener.onUserError(code);
					}
				} catch (final JSONException e) {
					// Any missing or mistyped field of the user object is reported as
					// CODE_IDS_INCORRECTS rather than CODE_INTERNAL_ERROR.
					Log.e(TAG, e.getMessage());
					listener.onUserError(CODE_IDS_INCORRECTS);
				}
			}

			@Override
			public void onDataError(final int idError) {
				listener.onUserError(idError);
			}
		}, false);
	}

		/******** MESSAGE FEATURES ***************/

	 public static void sendMessage(final int receiverId, final String message, final int conversationId, final SendMessageListener listener){
    	
    	// All three values go as strings in the JSON body built by post().
    	final HashMap<String, String> params = new HashMap<String, String>();
		params.put("receiver_id", String.valueOf(receiverId)); 
		params.put("message", message); 
		params.put("conversation_id", String.valueOf(conversationId)); 
		 
		
		Log.i(TAG, String.valueOf(routeMessageNew));
		Log.i(TAG, "receiver_id " +receiverId);
		Log.i(TAG, "message " +message);
		Log.i(TAG, "conversation_id " +conversationId);
    	
    	
        post(routeMessageNew, params, new DataListener(){

            @Override
            public void onDataLoaded(final JSONObject data){
            	Log.i(TAG, "test");
            	
            	try {
                    final int code = data.getInt("code");
                    if (code == CODE_OK) {

                            // The listener receives the whole reply object, code included.
                            listener.onMessageSend(data);

                    } else {
                            listener.onMessageError(code, null);
                    }
            } catch (final JSONException e) {
            		Log.i(TAG, "e.getMessage() " + e.getMessage());
                    // A parse failure is reported with code 0 and the exception text, which sets
                    // it apart from server codes, which come with a null text.
                    listener.onMessageError(0, e.getMessage());
            }				
            }

            @Override
            public void onDataError(final int idError) {
            	Log.i(TAG, "code "+idError);
                    listener.onMessageError(idError, null);
            }
    }, false);
    }
    
	public static void getMessages(final int idConversation,
			final MessageListener listener) {
		// The id is appended directly to the route, e.g. message/get-messages/7.
		messages(routeGetMessages + idConversation, listener);
	}

	/**
	 * Routes relative to SERVER; those ending in a slash get an id appended by their caller.
	 */
	private static final String routeAddSpot = "add-spot";
	private static final String routeEditSpot = "spot/edit";
	private static final String routeMessageNew = "message/new";
	private static final String routeGetMessages = "message/get-messages/";
	private static final String routeGetMessage = "message/get-message/";
	private static final String routeGetConversationAndMessage = "message/get-conversation-message/";
	private static final String routeGetConversations = "message/get-conversations/";
	private static final String routeMessageLock = "message/lock/";
	private static final String routeMessageUnlock = "message/unlock/";

	/**
	 * Queues a Volley request on FreeSpot's queue and returns at once; the URL gets no urlExtra.
	 * The reply must hold the messages under the key "conversations", and each entry becomes a
	 * Message.
	 */
	public static void messages(String route, final MessageListener listener) {
		// Made on the calling thread to deliver onMessagesLoaded there; the error callbacks are
		// called straight from the Volley listeners instead.
		final Handler handler = new Handler();

		String urlComplete = String.format(SERVER + route);
		Log.i(TAG, urlComplete);

		JsonObjectRequest req = new JsonObjectRequest(urlComplete, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							com.android.volley.VolleyLog.v(TAG,
									response.toString(4));
							JSONArray jsonArray = response
									.getJSONArray("conversations");

							final List<Message> listMessages = new ArrayList<Message>();
							for (int i = 0; i < jsonArray.length(); ++i) {
								JSONObject jsonMessage = jsonArray
										.getJSONObject(i);
								listMessages.add(new Message(jsonMessage));
							}
							handler.post(new Runnable() {
								public void run() {
									if (listener != null)
										listener.onMessagesLoaded(listMessages);
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
							listener.onMessagesError();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onMessagesError();
					}
				});
		// The reply is not kept in Volley's cache, so each call asks the server again.
		req.setShouldCache(false);
		FreeSpot.getInstance().addToRequestQueue(req);

	}

	public static void getMessage(final int idMessage,
			final GetMessageListener listener) {
		message(routeGetMessage + idMessage, listener);
	}

	/**
	 * Same flow as messages(), but reads one "message" object.
	 */
	public static void message(String route, final GetMessageListener listener) {
		final Handler handler = new Handler();

		String urlComplete = String.format(SERVER + route);
		Log.i(TAG, urlComplete);

		JsonObjectRequest req = new JsonObjectRequest(urlComplete, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							com.android.volley.VolleyLog.v(TAG,
									response.toString(4));
							final Message message = new Message(response
									.getJSONObject("message"));

							handler.post(new Runnable() {
								public void run() {
									if (listener != null)
										listener.onMessageLoaded(message);
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
							listener.onMessageError();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onMessageError();
					}
				});
		req.setShouldCache(false);
		FreeSpot.getInstance().addToRequestQueue(req);

	}

	public static void getConversationAndMessage(final int idConversation,
			final int idMessage, final ConversationAndMessageListener listener) {
		// Route is message/get-conversation-message/<conversation>/<message>, e.g. .../4/19.
		conversationAndMessage(routeGetConversationAndMessage + idConversation
				+ "/" + idMessage, listener);
	}

	/**
	 * Both "conversation" and "message" must be present; if either is missing the listener gets
	 * onConversationAndMessageError and no partial result.
	 */
	public static void conversationAndMessage(String route,
			final ConversationAndMessageListener listener) {
		final Handler handler = new Handler();

		String urlComplete = String.format(SERVER + route);
		Log.i(TAG, urlComplete);

		JsonObjectRequest req = new JsonObjectRequest(urlComplete, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							com.android.volley.VolleyLog.v(TAG,
									response.toString(4));
							final Conversation conversation = new Conversation(
									response.getJSONObject("conversation"));
							final Message message = new Message(response
									.getJSONObject("message"));

							handler.post(new Runnable() {
								public void run() {
									if (listener != null)
										listener.onConversationAndMessageLoaded(
												conversation, message);
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
							listener.onConversationAndMessageError();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onConversationAndMessageError();
					}
				});
		req.setShouldCache(false);
		FreeSpot.getInstance().addToRequestQueue(req);

	}

	public static void getConversations(
			final ConversationListener listener) {
		conversations(routeGetConversations, listener);
	}

	/**
	 * Reads the "conversations" array into Conversation objects; messages() reads the same key but
	 * builds Message objects from it.
	 */
	public static void conversations(String route,
			final ConversationListener listener) {
		final Handler handler = new Handler();

		String urlComplete = String.format(SERVER + route);
		Log.i(TAG, urlComplete);

		JsonObjectRequest req = new JsonObjectRequest(urlComplete, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							com.android.volley.VolleyLog.v(TAG,
									response.toString(4));
							JSONArray jsonArray = response
									.getJSONArray("conversations");
							final List<Conversation> listConversations = new ArrayList<Conversation>();
							for (int i = 0; i < jsonArray.length(); ++i) {
								JSONObject jsonConversation = jsonArray
										.getJSONObject(i);
								listConversations.add(new Conversation(
										jsonConversation));
							}
							handler.post(new Runnable() {
								public void run() {
									if (listener != null)
										listener.onConversationsLoaded(listConversations);
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
							listener.onConversationsError();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onConversationsError();
					}
				});
		req.setShouldCache(false);
		FreeSpot.getInstance().addToRequestQueue(req);

	}

	public static void lockConversation(final int idConversation,
			final LockListener listener) {
		final Handler handler = new Handler();

		// The conversation id is appended to message/lock/, with no urlExtra.
		String urlComplete = String.format(SERVER + routeMessageLock
				+ idConversation);
		Log.i(TAG, urlComplete);

		JsonObjectRequest req = new JsonObjectRequest(urlComplete, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {
						try {
							com.android.volley.VolleyLog.v(TAG,
									response.toString(4));

							// Reading "code" happens on the Handler's thread, where a reply
							// without it fires onLockError.
							handler.post(new Runnable() {
								public void run() {
									try {
										if (listener != null)
											listener.onLockLoaded(response
													.getInt("code"));
									} catch (JSONException e) {
										e.printStackTrace();
										listener.onLockError();
									}
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onLockError();
					}
				});
		req.setShouldCache(false);
		FreeSpot.getInstance().addToRequestQueue(req);

	}

	/**
	 * Success only needs the reply to arrive and print as JSON; its contents are not read.
	 */
	public static void unlockConversation(final int idConversation,
			final UnlockListener listener) {
		final Handler handler = new Handler();

		String urlComplete = String.format(SERVER + routeMessageUnlock
				+ idConversation);
		Log.i(TAG, urlComplete);

		JsonObjectRequest req = new JsonObjectRequest(urlComplete, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							com.android.volley.VolleyLog.v(TAG,
									response.toString(4));
							

							handler.post(new Runnable() {
								public void run() {
									if (listener != null)
										listener.onUnlockLoaded();
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onUnlockError();
					}
				});
		req.setShouldCache(false);
		FreeSpot.getInstance().addToRequestQueue(req);

	}

	/**
	 * Routes used by post() and getUser; saveUser chooses between subscribe and update.
	 */
	private static final String routeUserSubscribe = "user/subscribe";
	private static final String routeUserUpdate = "user/update";
	private static final String routeUserLogin = "user/login";
	private static final String routeUserGet = "user/get";



	public static void getUser(final GetUserListener listener,final String lastUpdateSpot, final String lastUpdateMessage) {
		final Handler handler = new Handler();

		// Both timestamps are appended unencoded as query parameters and no urlExtra is added; a
		// null argument becomes the text "null".
		String urlComplete = String.format(SERVER + routeUserGet+"?last_update_spot="+lastUpdateSpot+"&last_update_message="+lastUpdateMessage);
		Log.i(TAG, urlComplete);

		JsonObjectRequest req = new JsonObjectRequest(urlComplete, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							com.android.volley.VolleyLog.v(TAG,
									response.toString(4));

							// All three arrays must be present, even when empty; a missing one
							// fails the whole call with onUserError.
							JSONArray jsonArraySpots = response
									.getJSONArray("spots");
							final ArrayList<Spot> listSpots = new ArrayList<Spot>();
							for (int i = 0; i < jsonArraySpots.length(); ++i) {
								JSONObject jsonSpot = jsonArraySpots
										.getJSONObject(i);
								// Unlike the spot queries, these spots are not added to the shared
								// spots cache.
								listSpots.add(new Spot(jsonSpot));
							}

							JSONArray jsonArrayConversations = response
									.getJSONArray("conversations");
							final ArrayList<Conversation> listConversations = new ArrayList<Conversation>();
							for (int i = 0; i < jsonArrayConversations.length(); ++i) {
								JSONObject jsonConversation = jsonArrayConversations
										.getJSONObject(i);
								listConversations
										.add(new Conversation(jsonConversation));
							}

							JSONArray jsonArrayMessages = response
									.getJSONArray("messages");
							final ArrayList<Message> listMessages = new ArrayList<Message>();
							for (int i = 0; i < jsonArrayMessages.length(); ++i) {
								JSONObject jsonMessage = jsonArrayMessages
										.getJSONObject(i);
								Message message = new Message(jsonMessage);
								listMessages.add(message);	
							}

							handler.post(new Runnable() {
								public void run() {
									if (listener != null)
										listener.onUserLoaded(listSpots,
												listConversations,
												listMessages);
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
							listener.onUserError();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onUserError();
					}
				});
		req.setShouldCache(false);
		FreeSpot.getInstance().addToRequestQueue(req);

	}

	public static void saveUser(final User user, Bitmap imageUser,
			final boolean fromFormProfile,
			final UserListener listener) {

		InputStream in = null;
		if(imageUser!=null) {

			// The Bitmap is compressed to PNG bytes, and their presence only sets hasImage; the
			// multipart request built by post() uploads the file whose path is stored in
			// preferences under SHARED_PREFS_IMAGE_PROFILE.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			imageUser.compress(Bitmap.CompressFormat.PNG, 100, stream);
			in = new ByteArrayInputStream(stream.toByteArray());

		}
		// User.DEFAULT_ID marks an account not yet on the server, so it selects user/subscribe;
		// any other id selects user/update.
		final boolean create = user.getId() == User.DEFAULT_ID;
		String route;
		boolean hasImage = false;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("lastname", user.getLastName());
		params.put("firstname", user.getFirstName());
		params.put("mail", user.getMail());

		// The profile-form path sends empty city, country and favorite sport plus the password,
		// and leaves hasImage false, so it always goes as JSON. The other path sends city, country
		// and the favorite category, and a picture switches post() to multipart.
		if(!fromFormProfile){

			Log.i(TAG, "id "+user.getId());
			Log.i(TAG, "city "+user.getCity());
			Log.i(TAG, "country "+user.getCountry());

			params.put("id", "" + user.getId());
			params.put("city", user.getCity());
			params.put("country", user.getCountry());
			// favorite_category is added only when a sport name is set, so an empty name sends no
			// category key at all.
			if(!user.getFavoriteSportName().isEmpty()){
				params.put("favorite_category", user.getFavoriteSportId());
				Log.i(TAG, "favorite_category "+user.getFavoriteSportId());
			}	
			hasImage = in != null;
			Log.i(TAG, "hasImage "+hasImage);

		} else {

			params.put("id", "" + user.getId());
			params.put("city", "");
			params.put("country",  "");
			params.put("favorite_sport", "");
			params.put("password", user.getPassword());

			Log.i(TAG, "id "+user.getId());
			Log.i(TAG, "city ");
			Log.i(TAG, "country ");
			Log.i(TAG, "favorite_sport ");

		}

		
		route = create ? routeUserSubscribe : routeUserUpdate;
			
		Log.i(TAG, route);		

		post(route, params, new DataListener() {

			@Override
			public void onDataLoaded(final JSONObject data) {
				// A new account only gets the server's user_id back, so empty URLs are passed; an
				// update reads pic_url and pic_small_url from the reply's user object and keeps
				// the local id.
				if (create) {
					try {
						listener.onUserSaved(data.getInt("user_id"), "", "");
					} catch (final JSONException e) {
						listener.onUserError(CODE_INTERNAL_ERROR);
					}
				} else {
					try {
						final JSONObject jsonUser = data.getJSONObject("user");
						final String picUrl = jsonUser.getString("pic_url");
						final String picSmallUrl = jsonUser
								.getString("pic_small_url");
						listener.onUserSaved(user.getId(), picUrl,
								picSmallUrl);
					} catch (final JSONException e) {
						listener.onUserError(CODE_INTERNAL_ERROR);
					}
				}
			}

			@Override
			public void onDataError(final int idError) {
				listener.onUserError(idError);
			}
		}, hasImage);
	}

	public static void saveCheckin(final int userID, final int spotID,
			final int date, final CheckinListener listener) {

		// All three values go as strings in the JSON body built by post().
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", "" + userID);
		params.put("spot_id", "" + spotID);
		params.put("spot_date", "" + date);

		// A removal (spot_id -1) and a check-in share the route; only the toast differs.
		final String done = spotID == User.NO_CHECKIN ? "checkin enlevé !" : "checkin sauvegardé !";
		post("save-checkin", params, new DataListener() {

			@Override
			public void onDataLoaded(final JSONObject data) {
				Util.toastLog(done);
				listener.onCheckinSaved();
			}

			@Override
			public void onDataError(final int idError) {
				listener.onCheckinError(idError);
			}
		}, false);
	}

	public static void noteSpot(final int userID, final int spotID,
			final double note, final String comment, final RateListener listener) {
		final MultipartEntityBuilder builder = newEntity();
		builder.addTextBody("spot_id", "" + spotID);
		builder.addTextBody("user_id", "" + userID);
		builder.addTextBody("note", "" + note);
		builder.addTextBody("comment", "" + comment);
		final HashMap<String, String> params = new HashMap<String, String>();
		// The token is read from the freespot.token system property at each call and is empty when
		// the property is unset.
		params.put("token", System.getProperty("freespot.token", ""));
		params.put("spot_id", "" + spotID);
		params.put("user_id", "" + userID);
		// The double is turned into text by concatenation, e.g. 3.5 is sent as "3.5" and 4 as
		// "4.0".
		params.put("note", "" + note);
		// Concatenating with "" turns a null comment into the text "null" rather than leaving the
		// key out.
		params.put("comment", "" + comment);

		post("note-spot", params, new DataListener() {

			@Override
			public void onDataLoaded(final JSONObject data) {
				listener.onSpotRated();
			}

			@Override
			public void onDataError(final int idError) {
				listener.onSpotRateError(idError);
			}
		}, false);
	}



	/**
	 * Shared sender for form-style calls, with no urlExtra appended. Without an image the params
	 * map becomes the JSON request body; with one, a multipart request is built instead. In both
	 * branches a reply whose "code" is CODE_OK goes to onDataLoaded and any other code to
	 * onDataError with that code. An unparseable reply or a transport error goes to onDataError
	 * with CODE_INTERNAL_ERROR.
	 */
	private static void post(final String method, final HashMap<String, String> params,
			final DataListener listener, final boolean uploadImage) {
		String urlComplete = SERVER + method;
		Log.i(TAG, urlComplete);

		if(!uploadImage) {

			// new JSONObject(params) turns every entry into a string field, e.g. login sends an
			// object with the keys mail and password.
			JsonObjectRequest req = new JsonObjectRequest(urlComplete, new JSONObject(params),
					new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						VolleyLog.v("Response: ", response.toString(4));

						// The reply is parsed again from its text into a separate object, and that
						// object is what the listener receives.
						JSONObject json = new JSONObject(response.toString());

						final int code = json.getInt("code");

						if(code == Network.CODE_OK){
							listener.onDataLoaded(json);
						}
						else{
							listener.onDataError(code);
						}

					} catch (JSONException e) {
						VolleyLog.e(TAG, e.getMessage());
						listener.onDataError(Network.CODE_INTERNAL_ERROR);
					}
				}
			}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e(TAG, error.getMessage());
						listener.onDataError(Network.CODE_INTERNAL_ERROR);
					}
				});
			req.setShouldCache(false);
			FreeSpot.getInstance().addToRequestQueue(req);


		} else {

			// Typed on String, so the reply arrives as text and is parsed in onResponse.
			JsonMultipartRequest<String> req =
					new JsonMultipartRequest<String>(Request.Method.POST,
							urlComplete, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject json = new JSONObject(response.toString());
								final int code = json.getInt("code");
								if(code == Network.CODE_OK){
									listener.onDataLoaded(json);
								}
								else{
									listener.onDataError(code);
								}
							} catch (JSONException e) {
								VolleyLog.e(TAG, e.getMessage());
								listener.onDataError(Network.CODE_INTERNAL_ERROR);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							VolleyLog.e(TAG, error.getMessage());
							listener.onDataError(Network.CODE_INTERNAL_ERROR);
						}
					});

			// The picture is read from the path saved in preferences, not from the Bitmap given to
			// saveUser.
			req.addFile("picture", Util.getString(Util.SHARED_PREFS_IMAGE_PROFILE, ""));

			// Only these seven keys are copied into the multipart body; any other entry in params
			// is not sent on this branch.
			req.addMultipartParam("id", "text/plain", params.get("id"));
			req.addMultipartParam("lastname", "text/plain",
					params.get("lastname"));
			req.addMultipartParam("firstname", "text/plain",
					params.get("firstname"));
			req.addMultipartParam("mail", "text/plain", params.get("mail"));
			req.addMultipartParam("city", "text/plain", params.get("city"));
			req.addMultipartParam("country", "text/plain", params.get("country"));
			req.addMultipartParam("favorite_category", "text/plain", params.get("favorite_category"));


			Log.i(TAG, "picture "+ Util.getString(Util.SHARED_PREFS_IMAGE_PROFILE, ""));
			Log.i(TAG, "id "+ params.get("id"));
			Log.i(TAG, "lastname "+ params.get("lastname"));
			Log.i(TAG, "firstname "+ params.get("firstname"));
			Log.i(TAG, "mail "+ params.get("mail"));

			req.setShouldCache(false);
			FreeSpot.getInstance().addToRequestQueue(req);

		}

	}
	
	/**
	 * Gives a fresh multipart builder in browser-compatible mode for each use, so builders are
	 * never shared between requests.
	 */
	private static MultipartEntityBuilder newEntity() {
		final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		return builder;
	}
	/**
	 * Reads only the shared cache, with no network call; returns null for an id that no spot query
	 * has loaded yet in this process.
	 */
	public static Spot getRAMSpot(final int id) {
		return spots.get(id);
	}



}
