/*
 * Local SQLite storage for spots, categories, conversations, messages and a highlighted rider,
 * backed by a prebuilt database file that install copies out of the app's assets. Every public
 * accessor calls open() on the shared static connection, runs its query or write, maps rows to or
 * from model objects by fixed column positions, and calls close() before returning, so no
 * connection stays open between calls. All public methods except install and removeFavoriteSpot
 * are synchronized on the class, and nested calls such as insertSpot calling getSpot re-enter the
 * same lock. Categories are cached in a static list after the first read. The tables come only
 * from the copied file, so install must run before the first open.
 */
package com.galmefen.freespot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galmefen.freespot.model.Category;
import com.galmefen.freespot.model.Conversation;
import com.galmefen.freespot.model.Message;
import com.galmefen.freespot.model.RiderHighlighted;
import com.galmefen.freespot.model.Spot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Db {

	/**
	 * Serves both as the asset name copied by install and as the database file name passed to the
	 * helper, so the bundled file and the on-device file share this one name.
	 */
	public static final String DB_NAME = "freespot.sqlite";
	/**
	 * Passed to the helper on every open; when the stored database reports an older version,
	 * onUpgrade runs and open() swaps in the bundled copy.
	 */
	private static final int DB_VERSION = 1;

	private static final String SPOT_TABLE = "spot";
	private static final String SPOT_ID = "id";
	private static final String SPOT_NAME = "name";
	private static final String SPOT_CATEGORY = "category_id";
	private static final String SPOT_LEVEL = "level";
	private static final String SPOT_COMMENT = "comment";
	private static final String SPOT_LATITUDE = "latitude";
	private static final String SPOT_LONGITUDE = "longitude";
	private static final String SPOT_CITY = "city";
	private static final String SPOT_ZIPCODE = "zipcode";
	private static final String SPOT_COUNTRY = "country";
	private static final String SPOT_PIC_URL = "pic_url";
	private static final String SPOT_USER_ID = "user_id";
	private static final String SPOT_PRIVATE_SPOT = "private_spot";
	private static final String SPOT_FAVORITE = "favorite";
	private static final String SPOT_NOTE = "note";
	private static final String SPOT_USER_NOTE = "user_note";
	private static final String SPOT_USER_COMMENT = "user_comment";

	private static final String CATEGORY_TABLE = "category";
	private static final String CATEGORY_ID = "id";
	private static final String CATEGORY_NAME = "name";

	private static final String MESSAGE_TABLE = "message";
	private static final String MESSAGE_ID_MESSAGE = "id_message";
	private static final String MESSAGE_CONVERSATION_ID = "conversation_id";
	private static final String MESSAGE_CREATED_AT = "created_at";
	private static final String MESSAGE_IS_READ = "is_read";
	private static final String MESSAGE_MESSAGE = "message";
	private static final String MESSAGE_RECEIVER_ID = "receiver_id";
	private static final String MESSAGE_RECEIVER_INITIAL = "receiver_initial";
	private static final String MESSAGE_RECEIVER_NAME = "receiver_name";
	private static final String MESSAGE_TRANSMITTER_ID = "transmitter_id";
	private static final String MESSAGE_TRANSMITTER_INITIAL = "transmitter_initial";
	private static final String MESSAGE_TRANSMITTER_NAME = "transmitter_name";


	private static final String CONVERSATION_TABLE = "conversation";
	private static final String CONVERSATION_ID_CONVERSATION = "id_conversation";
	private static final String CONVERSATION_CREATED_AT = "created_at";
	private static final String CONVERSATION_CREATOR_ID = "creator_id";
	private static final String CONVERSATION_CREATOR_INITIAL = "creator_initial";
	private static final String CONVERSATION_CREATOR_NAME = "creator_name";
	private static final String CONVERSATION_LOCKER_ID = "locker_id";
	private static final String CONVERSATION_RECIPIENT_ID = "recipient_id";
	private static final String CONVERSATION_RECIPIENT_INITIAL = "recipient_initial";
	private static final String CONVERSATION_RECIPIENT_NAME = "recipient_name";
	private static final String CONVERSATION_STATE = "state";


	private static final String RIDER_TABLE = "rider";
	private static final String HIGHLIGHTEDRIDER_ID = "id";
	private static final String HIGHLIGHTEDRIDER_LASTNAME = "lastName";
	private static final String HIGHLIGHTEDRIDER_FIRSTNAME = "firstName";
	private static final String HIGHLIGHTEDRIDER_AGE = "age";
	private static final String HIGHLIGHTEDRIDER_SPORT = "sport";
	private static final String HIGHLIGHTEDRIDER_EXTERNAL_LINK = "external_link";
	private static final String HIGHLIGHTEDRIDER_DESCRIPTION = "description";
	private static final String HIGHLIGHTEDRIDER_PIC_URL = "pic_url";

	

	/**
	 * Created once on the first open() and kept afterwards, while db is reassigned on each open()
	 * and closed by close(), so db is only usable between those two calls.
	 */
	private static DbHelper dbHelper;
	private static SQLiteDatabase db;
	/**
	 * Cache filled by the first getCategories call and returned unchanged afterwards; nothing in
	 * this class clears it.
	 */
	private static List<Category> categories;
	/**
	 * Set by onUpgrade during getWritableDatabase and consumed by open() right after, which
	 * reinstalls the file and resets the flag.
	 */
	private static boolean upgraded;

	/**
	 * Open helper whose only job here is to report a version change; schema creation and migration
	 * are left to the asset file.
	 */
	private static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Creates no tables, so a database that was not first copied by install opens empty and
		 * every query in this class would fail on a missing table.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Raising DB_VERSION lands here; open() then replaces the whole file with the bundled
			// asset once this connection is closed. Any locally stored spots, favorites, messages
			// and conversations are lost.
			upgraded = true;
		}

	}

	/**
	 * The helper reopens the underlying file on each getWritableDatabase after a close. An upgrade
	 * is detected during that call, so the connection is released before install deletes and
	 * overwrites the file, and then a fresh connection is taken on the new copy.
	 */
	public static synchronized void open() {
		if (dbHelper == null) {
			dbHelper = new DbHelper(FreeSpot.context, DB_NAME, null, DB_VERSION);
		}
		db = dbHelper.getWritableDatabase();
		if (upgraded) {
			db.close();
			install(true);
			db = dbHelper.getWritableDatabase();
			upgraded = false;
		}
	}

	/**
	 * Closes only the connection; the helper survives, so the next open() reuses it.
	 */
	public static synchronized void close() {
		db.close();
	}
	
	/**
	 * Later calls skip the database and return the same list object. Changes made by
	 * saveCategories are not seen here once the cache is filled, because that method's parameter
	 * shadows the static field and leaves it untouched.
	 */
	public static synchronized List<Category> getCategories() {
		
		List<Category> categoryList;

		if (categories == null) {
			open();

			categoryList = new ArrayList<Category>();

			// Sorted by name so callers receive categories in alphabetical order; positions 0 and
			// 1 read below follow this projection.
			Cursor c = db.query(CATEGORY_TABLE, new String[]{CATEGORY_ID, CATEGORY_NAME}, null, null, null, null, CATEGORY_NAME + " ASC");

			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);

				Category category = new Category(c.getInt(0), c.getString(1));

				categoryList.add(category);
			}
			c.close();
			close();
			categories = categoryList;
			return categoryList;
		} else {
			categoryList = categories;
			return categoryList;
		}
	}

	/**
	 * Returns the first matching row, or null when none matches; a null name is bound as the text
	 * "null" by String.valueOf.
	 */
	public static synchronized Category getCategoryByName(String name) {
		open();
		Category category = null;

		Cursor c = db.query(CATEGORY_TABLE, new String[]{CATEGORY_ID, CATEGORY_NAME}, CATEGORY_NAME + " = ?", 
				new String[]{String.valueOf(name)}, null, null, null);

		if (c.moveToFirst()) {
			category = new Category(c.getInt(0), c.getString(1));
		}
		c.close();
		close();
		return category;
	}
	
	/**
	 * Same lookup keyed by id; returns null when no row has that id.
	 */
	public static synchronized Category getCategoryById(int id) {
		open();
		Category category = null;

		Cursor c = db.query(CATEGORY_TABLE, new String[]{CATEGORY_ID, CATEGORY_NAME}, CATEGORY_ID + " = ?", 
				new String[]{String.valueOf(id)}, null, null, null);

		if (c.moveToFirst()) {
			category = new Category(c.getInt(0), c.getString(1));
		}
		c.close();
		close();
		return category;
	}

	/**
	 * The order here fixes the positions read by cursorToConversation and by the Conversation
	 * constructor in getConversationById, so changing one means changing the others.
	 */
	private static String[] getConversationColumns() {
		return new String[]{CONVERSATION_ID_CONVERSATION, 
				CONVERSATION_CREATED_AT, 
				CONVERSATION_CREATOR_ID, 
				CONVERSATION_CREATOR_INITIAL, 
				CONVERSATION_CREATOR_NAME, 
				CONVERSATION_LOCKER_ID, 
				CONVERSATION_RECIPIENT_ID, 
				CONVERSATION_RECIPIENT_INITIAL, 
				CONVERSATION_RECIPIENT_NAME,
				CONVERSATION_STATE};
	}

	/**
	 * Reads the current cursor row by position; created_at is read as a double here, while
	 * messages read their created_at as an int.
	 */
	private static Conversation cursorToConversation(Cursor c) {
		Conversation conversation = new Conversation();
		conversation.setIdConversation(c.getInt(0));
		conversation.setCreatedAt(c.getDouble(1));
		conversation.setCreatorId(c.getInt(2));
		conversation.setCreatorInitial(c.getString(3));
		conversation.setCreatorName(c.getString(4));
		conversation.setLockerId(c.getInt(5));
		conversation.setRecipientId(c.getInt(6));
		conversation.setRecipientInitial(c.getString(7));
		conversation.setRecipientName(c.getString(8));
		conversation.setState(c.getString(9));
		return conversation;
	}

	/**
	 * Returns every stored conversation keyed and ordered by id. When the table is empty it
	 * returns null rather than an empty map, so callers must check for null.
	 */
	public static synchronized SortedMap<Integer, Conversation> getConversationByUser() {

		SortedMap<Integer, Conversation> conversationsList = new TreeMap<Integer, Conversation>();

		open();

		Cursor cursorMsg = db.query(CONVERSATION_TABLE, getConversationColumns(),
				null, null, null, null, null, null);
		if(cursorMsg.getCount()!=0){
			for (int i = 0; i < cursorMsg.getCount(); i++) {
				cursorMsg.moveToPosition(i);
				Conversation c = cursorToConversation(cursorMsg);
				// A repeated id would overwrite the earlier entry, keeping the last row read.
				conversationsList.put(c.getIdConversation(), c);
			}

			cursorMsg.close();
			close();
			return conversationsList;
		} else{
			cursorMsg.close();
			close();
			return null;
		}
	}

	/**
	 * Inserts only when no row with this id exists, so an existing conversation is left as is and
	 * updateConversation is the path for changing it. getConversationById opens and closes its own
	 * connection before this method opens again.
	 */
	public static synchronized void insertConversation(Conversation conversation) {
		if(getConversationById(conversation.getIdConversation())==null) {
			open();
			ContentValues values = new ContentValues();
			values.put(CONVERSATION_ID_CONVERSATION, conversation.getIdConversation());
			values.put(CONVERSATION_CREATED_AT, conversation.getCreatedAt());
			values.put(CONVERSATION_CREATOR_ID, conversation.getCreatorId());
			values.put(CONVERSATION_CREATOR_INITIAL, conversation.getCreatorInitial());
			values.put(CONVERSATION_CREATOR_NAME, conversation.getCreatorName());
			values.put(CONVERSATION_LOCKER_ID, conversation.getLockerId());
			values.put(CONVERSATION_RECIPIENT_ID, conversation.getRecipientId());
			values.put(CONVERSATION_RECIPIENT_INITIAL, conversation.getRecipientInitial());
			values.put(CONVERSATION_RECIPIENT_NAME, conversation.getRecipientName());
			values.put(CONVERSATION_STATE, conversation.getState());
			db.insert(CONVERSATION_TABLE, null, values);
			close();
		}
	}

	/**
	 * Rewrites every column, the id included, of the row whose id matches; when no row matches,
	 * nothing is written.
	 */
	public static synchronized void updateConversation(Conversation conversation) {
		open();
		ContentValues values = new ContentValues();
		values.put(CONVERSATION_ID_CONVERSATION, conversation.getIdConversation());
		values.put(CONVERSATION_CREATED_AT, conversation.getCreatedAt());
		values.put(CONVERSATION_CREATOR_ID, conversation.getCreatorId());
		values.put(CONVERSATION_CREATOR_INITIAL, conversation.getCreatorInitial());
		values.put(CONVERSATION_CREATOR_NAME, conversation.getCreatorName());
		values.put(CONVERSATION_LOCKER_ID, conversation.getLockerId());
		values.put(CONVERSATION_RECIPIENT_ID, conversation.getRecipientId());
		values.put(CONVERSATION_RECIPIENT_INITIAL, conversation.getRecipientInitial());
		values.put(CONVERSATION_RECIPIENT_NAME, conversation.getRecipientName());
		values.put(CONVERSATION_STATE, conversation.getState());
		db.update(CONVERSATION_TABLE, values, CONVERSATION_ID_CONVERSATION + " = ?",
				new String[]{String.valueOf(conversation.getIdConversation())});
		close();
	}

	/**
	 * Returns null when no row has the id; otherwise builds the object from the first row through
	 * the positional constructor.
	 */
	public static synchronized Conversation getConversationById(int cId) {
		Conversation conversation = null;
		open();

		Cursor cursorMsg = db.query(CONVERSATION_TABLE, getConversationColumns(),
				CONVERSATION_ID_CONVERSATION + " = ?", 
				new String[]{String.valueOf(cId)}, null, null, null, null);
		if(cursorMsg.getCount()!=0){
			if (cursorMsg.moveToFirst()) {
				conversation = new Conversation(
						cursorMsg.getInt(0),
						cursorMsg.getDouble(1),
						cursorMsg.getInt(2),
						cursorMsg.getString(3),
						cursorMsg.getString(4),
						cursorMsg.getInt(5),
						cursorMsg.getInt(6),
						cursorMsg.getString(7),
						cursorMsg.getString(8),
						cursorMsg.getString(9));
			}
		}
		cursorMsg.close();
		close();
		return conversation;
	}

	/**
	 * Finds a conversation between two riders in either direction and returns its id, or 0 when
	 * none exists. Example: creatorId 5 and recipientId 9 first match creator 5 with recipient 9;
	 * if that finds nothing, the second query tries creator 9 with recipient 5.
	 */
	public static synchronized int getIdConversationByRiders(int creatorId, int recipientId) {
		int conversationId = 0;
		open();
		Cursor cursorCreator = db.query(CONVERSATION_TABLE, getConversationColumns(),
				CONVERSATION_CREATOR_ID + " = ? AND " + CONVERSATION_RECIPIENT_ID + " = ?", 
				new String[]{String.valueOf(creatorId), String.valueOf(recipientId)},
				null, null, null, null);
		if(cursorCreator.getCount()==0) {
			cursorCreator.close();
			Cursor cursorRecipient = db.query(CONVERSATION_TABLE, getConversationColumns(),
					CONVERSATION_CREATOR_ID + " = ? AND " + CONVERSATION_RECIPIENT_ID + " = ?", 
					new String[]{String.valueOf(recipientId), String.valueOf(creatorId)},
					null, null, null, null);
			if(cursorRecipient.getCount()!=0) {
				if (cursorRecipient.moveToFirst()) {
					conversationId = cursorRecipient.getInt(0);
				}
			}
			cursorRecipient.close();
		} else {
			if (cursorCreator.moveToFirst()) {
				conversationId = cursorCreator.getInt(0);
			}
		}
		cursorCreator.close();
		close();
		return conversationId;
	}

	/**
	 * Removes every conversation row; messages are cleared separately by deleteMessages.
	 */
	public static synchronized void deleteConversations(){
		open();
		db.execSQL("delete from " + CONVERSATION_TABLE);
		close();
	}


	/**
	 * Positions here match cursorToMessage and the positional Message constructor used by
	 * getMessage.
	 */
	private static String[] getMessageColumns() {
		return new String[]{MESSAGE_ID_MESSAGE, 
				MESSAGE_CONVERSATION_ID, 
				MESSAGE_CREATED_AT, 
				MESSAGE_IS_READ, 
				MESSAGE_MESSAGE,  
				MESSAGE_RECEIVER_ID, 
				MESSAGE_RECEIVER_INITIAL,
				MESSAGE_RECEIVER_NAME,
				MESSAGE_TRANSMITTER_ID,
				MESSAGE_TRANSMITTER_INITIAL, 
				MESSAGE_TRANSMITTER_NAME};
	}

	private static Message cursorToMessage(Cursor c) {
		Message message = new Message();
		message.setIdMessage(c.getInt(0));
		message.setConversationId(c.getInt(1));
		message.setCreatedAt(c.getInt(2));
		message.setIsRead(c.getInt(3));
		message.setMessage(c.getString(4));
		message.setReceiverId(c.getInt(5));
		message.setReceiverInitial(c.getString(6));
		message.setReceiverName(c.getString(7));
		message.setTransmitterId(c.getInt(8));
		message.setTransmitterInitial(c.getString(9));
		message.setTransmitterName(c.getString(10));
		return message;
	}

	/**
	 * Inserts only when getMessage finds no row with this id, so reapplying the same message does
	 * nothing and an edited copy never replaces the stored one.
	 */
	public static synchronized void insertMessage(Message message) {
		if(getMessage(message.getIdMessage())==null){
			open();
			ContentValues values = new ContentValues();
			values.put(MESSAGE_ID_MESSAGE, message.getIdMessage());
			values.put(MESSAGE_CONVERSATION_ID, message.getConversationId());
			values.put(MESSAGE_CREATED_AT, message.getCreatedAt());
			values.put(MESSAGE_IS_READ, message.getIsRead());
			values.put(MESSAGE_MESSAGE, message.getMessage());
			values.put(MESSAGE_RECEIVER_ID, message.getReceiverId());
			values.put(MESSAGE_RECEIVER_INITIAL, message.getReceiverInitial());
			values.put(MESSAGE_RECEIVER_NAME, message.getReceiverName());
			values.put(MESSAGE_TRANSMITTER_ID, message.getTransmitterId());
			values.put(MESSAGE_TRANSMITTER_INITIAL, message.getTransmitterInitial());
			values.put(MESSAGE_TRANSMITTER_NAME, message.getTransmitterName());
			db.insert(MESSAGE_TABLE, null, values);
			close();
		}
	}

	/**
	 * Returns null when no message has this id.
	 */
	public static synchronized Message getMessage(int mId) {
		Message message = null;
		open();

		Cursor cursorMsg = db
				.query(MESSAGE_TABLE, getMessageColumns(), MESSAGE_ID_MESSAGE + " = ?", 
						new String[]{String.valueOf(mId)}, null, null, null, null);
		if(cursorMsg.getCount()!=0){
			if (cursorMsg.moveToFirst()) {
				message = new Message(
						cursorMsg.getInt(0), 
						cursorMsg.getInt(1), 
						cursorMsg.getInt(2), 
						cursorMsg.getInt(3), 
						cursorMsg.getString(4), 
						cursorMsg.getInt(5),
						cursorMsg.getString(6), 
						cursorMsg.getString(7),
						cursorMsg.getInt(8), 
						cursorMsg.getString(9), 
						cursorMsg.getString(10));
			}
		}
		cursorMsg.close();
		close();
		return message;
	}
	
	
	/**
	 * Returns null when the conversation has no messages.
	 */
	public static synchronized Message getLastMessage(int cId) {
		Message message = null;
		open();

		// newest message of the given conversation
		Cursor cursorMsg = db
				.query(MESSAGE_TABLE, null, MESSAGE_CONVERSATION_ID + " = ? AND " + MESSAGE_CREATED_AT
						+ "=(SELECT MAX(" + MESSAGE_CREATED_AT + ") FROM " + MESSAGE_TABLE
						+ " WHERE " + MESSAGE_CONVERSATION_ID + " = ?)",
						new String[]{String.valueOf(cId), String.valueOf(cId)}, null, null, null);
		if(cursorMsg.getCount()!=0){
			if (cursorMsg.moveToFirst()) {
				message = new Message(
						cursorMsg.getInt(0), 
						cursorMsg.getInt(1), 
						cursorMsg.getInt(2), 
						cursorMsg.getInt(3), 
						cursorMsg.getString(4), 
						cursorMsg.getInt(5),
						cursorMsg.getString(6), 
						cursorMsg.getString(7),
						cursorMsg.getInt(8), 
						cursorMsg.getString(9), 
						cursorMsg.getString(10));
			}
		}
		cursorMsg.close();
		close();
		return message;
	}



	/**
	 * Returns the conversation's messages in whatever order the query yields, since no ORDER BY is
	 * given; returns null, not an empty list, when none exist.
	 */
	public static synchronized ArrayList<Message> getMessagesFromConversation(int cId) {
		ArrayList<Message> messageList = new ArrayList<Message>();
		open();

		Cursor cursorMsg = db.query(MESSAGE_TABLE, getMessageColumns(), MESSAGE_CONVERSATION_ID + " = ?",
				new String[]{String.valueOf(cId)}, null, null, null, null);

		if(cursorMsg.getCount()!=0){
			for (int i = 0; i < cursorMsg.getCount(); i++) {
				cursorMsg.moveToPosition(i);
				Message message = cursorToMessage(cursorMsg);
				messageList.add(message);
			}
			cursorMsg.close();
			close();
			return messageList;
		} else{
			cursorMsg.close();
			close();
			return null;
		}
	}

	/**
	 * Same as above across all conversations; null when the table is empty.
	 */
	public static synchronized ArrayList<Message> getAllMessages() {
		ArrayList<Message> messageList = new ArrayList<Message>();
		open();

		Cursor cursorMsg = db.query(MESSAGE_TABLE, getMessageColumns(), null, null, null, null, null);

		if(cursorMsg.getCount()!=0){
			for (int i = 0; i < cursorMsg.getCount(); i++) {
				cursorMsg.moveToPosition(i);
				Message message = cursorToMessage(cursorMsg);
				messageList.add(message);
			}
			cursorMsg.close();
			close();
			return messageList;
		} else{
			cursorMsg.close();
			close();
			return null;
		}
	}

	/**
	 * Removes every message row.
	 */
	public static synchronized void deleteMessages(){
		open();
		db.execSQL("delete from " + MESSAGE_TABLE);
		close();
	}


	/**
	 * Adds a row without removing earlier ones, while getRider reads only one row, so clearing the
	 * table first with deleteHighlightedRider leaves a single row for getRider to return.
	 */
	public static synchronized void insertHighlightedRider(RiderHighlighted rider) {
		open();
		ContentValues values = new ContentValues();

		values.put(HIGHLIGHTEDRIDER_ID, rider.getId());
		values.put(HIGHLIGHTEDRIDER_LASTNAME, rider.getLastname());
		values.put(HIGHLIGHTEDRIDER_FIRSTNAME, rider.getFirstname());
		values.put(HIGHLIGHTEDRIDER_AGE, rider.getAge());
		values.put(HIGHLIGHTEDRIDER_SPORT, rider.getSport());
		values.put(HIGHLIGHTEDRIDER_EXTERNAL_LINK, rider.getExternal_link());
		values.put(HIGHLIGHTEDRIDER_DESCRIPTION, rider.getDescription());
		values.put(HIGHLIGHTEDRIDER_PIC_URL, rider.getPicUrl());
		
		db.insert(RIDER_TABLE, null, values);
		close();
	}
	
	public static synchronized void deleteHighlightedRider(){
		open();
		db.execSQL("delete from " + RIDER_TABLE);
		close();
	}
	
	/**
	 * Returns null when the table is empty; otherwise only the first row the query yields is read.
	 */
	public static synchronized RiderHighlighted getRider() {
		RiderHighlighted rider = null;
		open();

		Cursor cursorRider = db.query(RIDER_TABLE, new String[]{HIGHLIGHTEDRIDER_ID, 
				HIGHLIGHTEDRIDER_LASTNAME, 
				HIGHLIGHTEDRIDER_FIRSTNAME, 
				HIGHLIGHTEDRIDER_AGE, 
				HIGHLIGHTEDRIDER_SPORT,  
				HIGHLIGHTEDRIDER_EXTERNAL_LINK, 
				HIGHLIGHTEDRIDER_DESCRIPTION, 
				HIGHLIGHTEDRIDER_PIC_URL}
		, null, null, null, null, null);

		if (cursorRider.moveToFirst()) {
			rider = new RiderHighlighted();
			rider.setId(cursorRider.getInt(0));
			rider.setLastname(cursorRider.getString(1));
			rider.setFirstname(cursorRider.getString(2));
			rider.setAge(cursorRider.getString(3));
			rider.setSport(cursorRider.getString(4));
			rider.setExternal_link(cursorRider.getString(5));
			rider.setDescription(cursorRider.getString(6));
			rider.setPic_url(cursorRider.getString(7));
		}
		cursorRider.close();
		close();
		return rider;
	}

	/**
	 * Replaces the whole category table with the given list inside one transaction; a null list
	 * does nothing, while an empty list clears the table.
	 */
	public static synchronized void saveCategories(List<Category> categories) {
		if (categories != null) {
			open();
			try {
				db.beginTransaction();
				db.delete(CATEGORY_TABLE, null, null);

				for (Category category : categories) {
					ContentValues values = new ContentValues();
					values.put(CATEGORY_ID, category.getId());
					values.put(CATEGORY_NAME, category.getName());
					db.replace(CATEGORY_TABLE, null, values);
				}

				// Reached only when every write succeeded; an SQLException skips this line and is
				// caught silently, so endTransaction rolls back and the previous categories
				// remain.
				db.setTransactionSuccessful();
			} catch (SQLException e) { 
			} finally {
				db.endTransaction();
			}

			close();
		}
	}

	/**
	 * Favorites are rows whose favorite column is 1, the value a true flag is stored as; the
	 * result is an empty map when none match.
	 */
	public static synchronized SortedMap<Integer, Spot> getFavoriteSpots() {
		open();

		SortedMap<Integer, Spot> spotList = new TreeMap<Integer, Spot>();

		Cursor c = db.query(SPOT_TABLE, getSpotColumns(), SPOT_FAVORITE + " = 1", null, null, null, null);

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			Spot spot = cursorToSpot(c);
			spotList.put(spot.getId(), spot);
		}
		c.close();
		close();
		return spotList;
	}
	
	/**
	 * Spots owned by the given user id, keyed and ordered by spot id; an empty map when none
	 * match.
	 */
	public static synchronized SortedMap<Integer, Spot> getMySpots(int userID) {
		open();

		SortedMap<Integer, Spot> spotList = new TreeMap<Integer, Spot>();

		Cursor c = db.query(SPOT_TABLE, getSpotColumns(), SPOT_USER_ID + " = " + userID, null, null, null, null);

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			Spot spot = cursorToSpot(c);
			spotList.put(spot.getId(), spot);
		}
		c.close();
		close();
		return spotList;
	}

	/**
	 * Every stored spot, keyed by id in ascending order; an empty map, not null, when the table is
	 * empty.
	 */
	public static synchronized SortedMap<Integer, Spot> getSpots() {
		open();

		SortedMap<Integer, Spot> spotList = new TreeMap<Integer, Spot>();

		Cursor c = db.query(SPOT_TABLE, getSpotColumns(), null, null, null, null, null);

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			Spot spot = cursorToSpot(c);
			spotList.put(spot.getId(), spot);
		}
		c.close();
		close();
		return spotList;
	}
	
	/**
	 * Positions in this array are the indexes read by cursorToSpot.
	 */
	private static String[] getSpotColumns() {
		return new String[]{SPOT_ID, SPOT_NAME, SPOT_CATEGORY, SPOT_LEVEL, SPOT_COMMENT,
				SPOT_LATITUDE, SPOT_LONGITUDE, SPOT_CITY, SPOT_ZIPCODE, SPOT_COUNTRY,
				SPOT_PIC_URL, SPOT_USER_ID, SPOT_PRIVATE_SPOT, SPOT_FAVORITE, SPOT_NOTE,
				SPOT_USER_NOTE, SPOT_USER_COMMENT};
	}
	
	private static Spot cursorToSpot(Cursor c) {	
		Spot spot = new Spot();
		spot.setId(c.getInt(0));
		spot.setName(c.getString(1));
		spot.setCategory(c.getInt(2));
		// The level column stores the enum ordinal written by spotToContentValues, so a stored
		// value of 2 becomes Spot.Level.values()[2]; reordering the Level constants changes what
		// existing rows mean.
		spot.setLevel(Spot.Level.values()[c.getInt(3)]);
		if (c.getInt(3) != -1) {
			spot.setLevelImage(c.getInt(3));
		}
		spot.setComment(c.getString(4));
		spot.setLatitude(c.getDouble(5));
		spot.setLongitude(c.getDouble(6));
		spot.setCity(c.getString(7));
		spot.setZipcode(c.getString(8));
		spot.setCountry(c.getString(9));
		spot.setPicture(c.getString(10));
		spot.setUser(c.getInt(11));
		// Booleans are stored as 1 or 0, so any value other than 1 reads as false.
		spot.setPrivateSpot(c.getInt(12) == 1);
		spot.setFavorite(c.getInt(13) == 1);
		spot.setNote(c.getDouble(14));
		spot.setUserNote(c.getInt(15));
		spot.setUserComment(c.getString(16));
		return spot;
	}
	
	/**
	 * Builds a full row for replace, covering all seventeen spot columns, favorite included.
	 */
	private static ContentValues spotToContentValues(Spot spot) {
		ContentValues values = new ContentValues();
		values.put(SPOT_ID, spot.getId());
		values.put(SPOT_NAME, spot.getName());
		values.put(SPOT_CATEGORY, spot.getCategory());
		values.put(SPOT_LEVEL, spot.getLevel().ordinal());
		values.put(SPOT_COMMENT, spot.getComment());
		values.put(SPOT_CITY, spot.getCity());
		values.put(SPOT_COUNTRY, spot.getCountry());
		values.put(SPOT_USER_ID, spot.getUser());
		values.put(SPOT_LATITUDE, spot.getLatitude());
		values.put(SPOT_LONGITUDE, spot.getLongitude());
		values.put(SPOT_PIC_URL, spot.getPicture());
		values.put(SPOT_ZIPCODE, spot.getZipcode());
		values.put(SPOT_PRIVATE_SPOT, spot.isPrivateSpot());
		values.put(SPOT_FAVORITE, spot.isFavorite());
		values.put(SPOT_NOTE, spot.getNote());
		values.put(SPOT_USER_NOTE, spot.getUserNote());
		values.put(SPOT_USER_COMMENT, spot.getUserComment());

		return values;
	}

	/**
	 * Sets the flag on the caller's object first and passes true, so saveSpot writes this flag
	 * instead of restoring the stored one.
	 */
	public static synchronized void addFavoriteSpot(Spot spot) {
		spot.setFavorite(true);
		saveSpot(spot, true);
	}

	/**
	 * Same as addFavoriteSpot with the flag cleared.
	 */
	public static void removeFavoriteSpot(Spot spot) {
		spot.setFavorite(false);
		saveSpot(spot, true);
	}

	/**
	 * Saves the spot's data while keeping whatever favorite flag the device already stored for it.
	 */
	public static synchronized void saveSpot(Spot spot) {
		saveSpot(spot, false);
	}

	/**
	 * When writeFavorite is false, the stored favorite flag is copied onto the spot before
	 * writing. Example: spot 42 is stored with favorite 1 and arrives with favorite false; the
	 * read sets it to true, and replace writes the row back still marked favorite. A spot with no
	 * stored row keeps its own flag.
	 */
	public static synchronized void saveSpot(Spot spot, boolean writeFavorite) {
		open();

		if (!writeFavorite) {
			Cursor c = db.query(SPOT_TABLE, new String[]{SPOT_FAVORITE}, SPOT_ID + " = " + spot.getId(), null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				spot.setFavorite(c.getInt(0) == 1);
			}
			c.close();
		}

		// replace inserts the row or, when it conflicts with an existing unique key, deletes that
		// row and inserts this one, so every column is rewritten.
		db.replace(SPOT_TABLE, null, spotToContentValues(spot));

		close();
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static synchronized Spot getSpot(int spotID) {
		open();

		Spot spot = null;
		Cursor c = db.query(SPOT_TABLE, getSpotColumns(), SPOT_ID + " = " + spotID, null, null, null, null);
		if (c.getCount() != 0) {
			c.moveToFirst();
			spot = cursorToSpot(c);
		}
		c.close();
		close();
		return spot;
	}

	/**
	 * Updates the editable fields of a spot.
	 */
	public static synchronized void updateSpot(Spot spot) {
		// Only the picture, name, category, level, comment and private flag change; location,
		// owner, favorite and the note, user_note and user_comment columns keep their stored
		// values. If no row has the id, nothing is written.
		open();
		ContentValues values = new ContentValues();

		values.put(SPOT_PIC_URL, spot.getPicture());
		values.put(SPOT_NAME, spot.getName());
		values.put(SPOT_CATEGORY, spot.getCategory());
		values.put(SPOT_LEVEL, spot.getLevel().ordinal());
		values.put(SPOT_COMMENT, spot.getComment());
		values.put(SPOT_PRIVATE_SPOT, spot.isPrivateSpot());
		db.update(SPOT_TABLE, values, SPOT_ID + " = ?",
				new String[]{String.valueOf(spot.getId())});
		close();

	}

	/**
	 * Inserts only when getSpot finds no row with this id, so an existing spot is never
	 * overwritten here; saveSpot is the path that replaces one.
	 */
	public static synchronized void insertSpot(Spot spot) {
		if(getSpot(spot.getId())==null) {
			open();

			ContentValues values = new ContentValues();
			values.put(SPOT_ID, spot.getId());
			values.put(SPOT_NAME, spot.getName());
			values.put(SPOT_CATEGORY, spot.getCategory());
			values.put(SPOT_LEVEL, spot.getLevel().ordinal());
			values.put(SPOT_COMMENT, spot.getComment());
			values.put(SPOT_LATITUDE, spot.getLatitude());
			values.put(SPOT_LONGITUDE, spot.getLongitude());
			values.put(SPOT_CITY, spot.getCity());
			values.put(SPOT_ZIPCODE, spot.getZipcode());
			values.put(SPOT_COUNTRY, spot.getCountry());
			values.put(SPOT_PIC_URL, spot.getPicture());
			values.put(SPOT_USER_ID, spot.getUser());
			values.put(SPOT_PRIVATE_SPOT, spot.isPrivateSpot());
			values.put(SPOT_FAVORITE, spot.isFavorite());
			values.put(SPOT_NOTE, spot.getNote());
			values.put(SPOT_USER_NOTE, spot.getUserNote());
			values.put(SPOT_USER_COMMENT, spot.getUserComment());

			db.insert(SPOT_TABLE, null, values);
			close();
		}
	}
	
	/**
	 * Removes every spot row, favorites included, since they live in the same table.
	 */
	public static synchronized void deleteSpots(){
		open();
		db.execSQL("delete from " + SPOT_TABLE);
		close();
	}

	/**
	 * Copies the bundled database file into the app's database path. With force false an existing
	 * file is kept and nothing happens; with force true it is deleted and copied again, which
	 * open() relies on after an upgrade.
	 */
	public static void install(boolean force) {
		File appDB = FreeSpot.context.getDatabasePath(DB_NAME);
		if (appDB.exists()) {
			if (force) {
				appDB.delete();
			} else {
				return;
			}
		}

		try {
			InputStream is = FreeSpot.context.getAssets().open(DB_NAME);
			byte[] buffer = new byte[8192];

			// Creates the database directory, which may not exist before the first database is
			// opened.
			appDB.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(appDB);
			int read;
			// Copies in 8192-byte chunks until read returns -1 at the end of the asset.
			while ((read = is.read(buffer)) > 0) {
				fos.write(buffer, 0, read);
			}
			is.close();
			fos.close();
		} catch (Exception e) {
			// Removes any partial copy so a later install(false) copies again instead of keeping a
			// truncated file, then rethrows unchecked so the caller sees the failure.
			appDB.delete();
			throw new RuntimeException(e);
		}
	}

}
