/*
 * Static getters and setters over Util's stored preferences, one key each, for the signed-in
 * user's profile, the session flag and the chosen category. Nothing is cached here: every getter
 * reads the stored value again, so a save is seen at once by every later read. A key that was
 * never saved answers its default, which is an empty string for the text fields.
 */
package com.galmefen.freespot;

import com.galmefen.freespot.model.Category;
import com.galmefen.freespot.model.User;

/**
 * The signed-in user's data and the chosen category, kept in Util's "data" preferences.
 */
public class Settings {

	private static final String USER_ID = "user_id";
	private static final String LASTNAME = "lastname";
	private static final String FIRSTNAME = "firstname";
	private static final String MAIL = "mail";
	private static final String CITY = "city";
	private static final String COUNTRY = "country";
	private static final String FAVORITE_SPORT_NAME = "favorite_sport_name";
	private static final String FAVORITE_SPORT_ID = "favorite_sport_id";
	private static final String PASSWORD = "password";
	// The keys User, FragmentProfile and UserActivity read the pictures from
	private static final String PIC_URL = "picUrl";
	private static final String PIC_SMALL_URL = "picSmallUrl";
	private static final String CATEGORY = "category";
	private static final String CATEGORY_NAME = "category_name";

	public static int getUserID() {
		// User.DEFAULT_ID is answered when no id was ever stored.
		return Util.getInt(USER_ID, User.DEFAULT_ID);
	}

	public static String getUserIDString() {
		// The same id as decimal text; for example, 42 gives "42".
		return String.valueOf(getUserID());
	}

	public static void setUserID(int id) {
		Util.saveInt(USER_ID, id);
	}

	public static String getUserLastName() {
		return Util.getString(LASTNAME, "");
	}

	public static void setUserLastname(String lastname) {
		Util.saveString(LASTNAME, lastname);
	}

	public static String getUserFirstName() {
		return Util.getString(FIRSTNAME, "");
	}

	public static void setUserFirstname(String firstname) {
		Util.saveString(FIRSTNAME, firstname);
	}

	public static String getUserMail() {
		return Util.getString(MAIL, "");
	}

	public static void setUserMail(String mail) {
		Util.saveString(MAIL, mail);
	}

	public static String getUserCity() {
		return Util.getString(CITY, "");
	}

	public static void setUserCity(String city) {
		Util.saveString(CITY, city);
	}

	public static String getUserCountry() {
		return Util.getString(COUNTRY, "");
	}

	public static void setUserCountry(String country) {
		Util.saveString(COUNTRY, country);
	}

	public static String getUserFavoriteSportName() {
		return Util.getString(FAVORITE_SPORT_NAME, "");
	}

	public static void setUserFavoriteSportName(String name) {
		Util.saveString(FAVORITE_SPORT_NAME, name);
	}

	public static void setUserFavoriteSportId(String id) {
		Util.saveString(FAVORITE_SPORT_ID, id);
	}

	public static void setUserPassword(String password) {
		Util.saveString(PASSWORD, password);
	}

	public static void setUserPicUrl(String url) {
		Util.saveString(PIC_URL, url);
	}

	public static void setUserPicSmallUrl(String url) {
		Util.saveString(PIC_SMALL_URL, url);
	}

	public static boolean isConnected() {
		// Only a stored 1 under Util's connected key counts as signed in; 0 or a missing key
		// counts as signed out.
		return Util.getInt(Util.SHARED_PREFS_CONNECTED, 0) == 1;
	}

	/**
	 * The id of the chosen category, -1 (any) when none was chosen.
	 */
	public static int getCategory() {
		return Util.getInt(CATEGORY, -1);
	}

	public static String getCategoryName() {
		return Util.getString(CATEGORY_NAME, "");
	}

	public static void setCategory(Category category) {
		// The id and the name go under separate keys, so getCategory and getCategoryName answer
		// the same pick. A null category throws before either key is written.
		Util.saveInt(CATEGORY, category.getId());
		Util.saveString(CATEGORY_NAME, category.getName());
	}
}
