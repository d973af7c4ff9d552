package com.galmefen.freespot.model;

import android.util.Log;

import com.galmefen.freespot.R;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A spot is a sportive place
 */
public class Spot implements Serializable {
	/**
	 * Changing the fields of this Serializable class without changing this value can break reading
	 * instances serialized earlier.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Enumeration for level
	 */
	public static enum Level{
		EASY, MEDIUM, HARD, ALL
	}
	/**
	 * Spot unique id
	 */
	private int id;
	/**
	 * Spot name
	 */
	private String name;
	/**
	 * Spot category id
	 */
	private int category;
	/**
	 * Spot category name
	 */
	private String categoryName;
	/**
	 * Spot city
	 */
	private String city;
	/**
	 * Spot country
	 */
	private String country;
	/**
	 * Spot level
	 */
	private Level level = Level.MEDIUM;
	/**
	 * Spot zipcode
	 */
	private String zipcode;	
	/**
	 * Spot comment
	 */
	private String comment;
	/**
	 * Spot gps coordinates
	 */
	private double latitude, longitude;
	/**
	 * Spot picture url
	 */
	private String picture;
	/**
	 * Spot public url
	 */
	private String url;
	/**
	 * True if spot is private, false otherwise
	 */
	private boolean privateSpot;
	/**
	 * True if the spot is favorite, else false
	 */
	private boolean favorite;
	
	/**
	 * Rate of the spot
	 */
	private double note;
	
	/**
	 * Level of spot
	 */
	private String levelName;
	
	/**
	 * Filled by the JSON constructor or by setLevelImage.
	 */
	public int levelImage;
	
	/**
	 * Rate attributed by  user to the spot
	 */
	private int userNote;
	
	/**
	 * Comment written by the user 
	 */
	private String userComment;

	/**
	 *  User
	 */
	private int user;
	
	/**
	 * Stored on its own and never derived from level or levelImage.
	 */
	private int levelIndex;
	
	
	
	
	
	/**
	 * Constructor
	 */
	public Spot() {
	}

	/**
	 * Constructor
	 * @param json
	 * @throws JSONException
	 */
	public Spot(JSONObject json) throws JSONException {
		this.id = json.getInt("id");
		this.name = json.getString("name");
		this.category = json.getInt("category_id");
		this.categoryName = json.getString("category_name");
		this.city = json.getString("city");
		this.country = json.getString("country");
		this.zipcode = json.getString("zipcode");
		this.setUser(json.getInt("user_id"));
		this.comment = json.getString("comment");
		this.latitude = json.getDouble("latitude");
		this.longitude = json.getDouble("longitude");
		this.picture = json.getString("pic_url");
		this.url = json.getString("url");
		// Only the value 1 means private; any other int gives false.
		this.privateSpot = json.getInt("private_spot") == 1;
		this.setNote(json.getDouble("note"));
		// A missing user_note, a JSON null or the text "null" all give 0.
		this.userNote = json.has("user_note") && !json.getString("user_note").equals("null") ? json.getInt("user_note") : 0;
		// A missing or null user_comment gives "" instead of null.
		this.userComment = (json.has("user_comment") && !json.getString("user_comment").equals("null")) ? json.getString("user_comment") : "";
		String pLevel = json.getString("level"); 
		
		// Matching is case-sensitive. A value other than the four names leaves level at its MEDIUM
		// default.
		if(pLevel.equals("easy"))
			this.level = Level.EASY;
		else if(pLevel.equals("medium"))
			this.level = Level.MEDIUM;
		else if(pLevel.equals("hard"))
			this.level = Level.HARD;
		else if(pLevel.equals("all"))
			this.level = Level.ALL;
		
		this.setLevelName(json.getString("level_name"));
		// The level matched above, or the MEDIUM default for any other value, picks the drawable.
		setLevelImage(level.ordinal());
		
		this.favorite = false;
	}

	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getZipcode() {
		return zipcode;
	}
	
	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public String getCity() {
		return city;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
	/**
	 * Get the distance in meter or km in a string
	 * @param meter
	 * @return String meter or km
	 */
	public String getDistanceString(int meter) {
		// Rounded to whole kilometres. For example, 999 gives "999", 1999 gives "2" and 2500
		// gives "3".
		return meter < 1000 ? String.valueOf(meter) : String.valueOf(Math.round(meter / 1000.0));
	} 
	
	/**
	 * Get the correct unit of distance
	 * @param meter
	 * @return
	 */
	public String getUnit(int meter) {
		// The 1000 m threshold must match the one in getDistanceString so that the number and the
		// unit agree.
		return meter < 1000 ? "M" : "KM";
	}
	
	/**
	 * Join the distance with the unit of distance
	 * @param meter
	 * @return
	 */
	public String getFormattedDistance(int meter) {
		// For example, 850 gives "850m" and 2500 gives "3km".
		return new StringBuilder(getDistanceString(meter)).append(
					getUnit(meter).toLowerCase(Locale.getDefault())
				).toString();
	}
	
	/**
	 * Set level
	 * @param level
	 */
	public void setLevel(Level level) {
		this.level = level;		
	}
	
	/**
	 * Set the category
	 * @param category
	 */
	public void setCategory(int category) {
		this.category = category;		
	}
	
	/**
	 * Get the category id
	 * @return
	 */
	public int getCategory() {
		return category;
	}
	
	/**
	 * Get the level
	 * @return
	 */
	public Level getLevel() {
		return level;
	}


	public String getPicture() {
		return picture;
	}


	public void setPicture(String picture) {
		this.picture = picture;
	}


	public boolean isPrivateSpot() {
		return privateSpot;
	}


	public void setPrivateSpot(boolean privateSpot) {
		this.privateSpot = privateSpot;
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public String getCountry() {
		return country;
	}


	public void setCountry(String country) {
		this.country = country;
	}


	public int getUser() {
		return user;
	}


	public void setUser(int user) {
		this.user = user;
	}


	public boolean isFavorite() {
		return favorite;
	}


	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}


	public double getNote() {
		return note;
	}


	public void setNote(double note) {
		this.note = note;
	}


	public int getUserNote() {
		return userNote;
	}


	public void setUserNote(int userNote) {
		this.userNote = userNote;
	}


	public String getUserComment() {
		return userComment;
	}


	public void setUserComment(String userComment) {
		this.userComment = userComment;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public int getLevelImage() {
		return levelImage;
	}

	/**
	 * pIndex uses the same order as the constructor: 0 easy, 1 medium, 2 hard, 3 all. An index out
	 * of that range leaves levelImage unchanged.
	 */
	public void setLevelImage(int pIndex) {
		try {
			
				int[] arrayTypeImage = { R.drawable.level_easy,
						R.drawable.level_medium, 
						R.drawable.level_hard, 
						R.drawable.level_all };
				
				if (pIndex >= 0 && pIndex < arrayTypeImage.length) {				
					this.levelImage = arrayTypeImage[pIndex];
				}
			} catch (Exception ex) {
				Log.e("Spot", ex.getMessage());
			}		
	}

	public int getLevelIndex() {
		return levelIndex;
	}

	public void setLevelIndex(int levelIndex) {
		this.levelIndex = levelIndex;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
		
	}
	
}
