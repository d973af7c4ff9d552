/*
 * Holds one conversation between a creator and a recipient, filled either from a server JSON
 * object or from explicit values, with plain getters and setters over the fields. Neither
 * constructor sets the last message, so it stays null until setLastMessage is called.
 */
package com.galmefen.freespot.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Conversation {
	private int idConversation;
	private double createdAt;
	private int creatorId;
	private String creatorInitial;
	private String creatorName;
	private int lockerId;
	private int recipientId;
	private String recipientInitial;
	private String recipientName;
	private String state;
	/**
	 * Only setLastMessage assigns this field; both constructors leave it null.
	 */
	private String lastMessage;
	
	public Conversation(){
		
	}
	
	/**
	 * Every key except locker_id is required: org.json getInt, getDouble and getString throw
	 * JSONException when a key is missing or cannot be converted, so a partial object fails
	 * construction.
	 */
	public Conversation(JSONObject json) throws JSONException {
		this.setIdConversation(json.getInt("id"));
		// created_at is read as a double here, while Message reads the same key as an int.
		this.setCreatedAt(json.getDouble("created_at"));
		this.setCreatorId(json.getInt("creator_id"));
		this.setCreatorInitial(json.getString("creator_initial"));
		this.setCreatorName(json.getString("creator_name"));
		// isNull is true both for an absent key and for a JSON null, so a conversation without a
		// locker keeps lockerId at the int default of 0.
		if (!json.isNull("locker_id"))
			this.setLockerId(json.getInt("locker_id"));
		this.setRecipientId(json.getInt("recipient_id"));
		this.setRecipientInitial(json.getString("recipient_initial"));
		this.setRecipientName(json.getString("recipient_name"));
		this.setState(json.getString("state"));
	}

	/**
	 * Takes the same values the JSON constructor reads, except that lockerId is always given here
	 * and has no absent case.
	 */
	public Conversation(int pIdConversation, double pCreatedAt, int pCreatorId, String pCreatorInitial,
			String pCreatorName, int pLockerId, int pRecipientId,
			String pRecipientInitial, String pRecipientName, String pState) {
		this.setIdConversation(pIdConversation);
		this.setCreatedAt(pCreatedAt);
		this.setCreatorId(pCreatorId);
		this.setCreatorInitial(pCreatorInitial);
		this.setCreatorName(pCreatorName);
		this.setLockerId(pLockerId);
		this.setRecipientId(pRecipientId);
		this.setRecipientInitial(pRecipientInitial);
		this.setRecipientName(pRecipientName);
		this.setState(pState);
	}

	public int getIdConversation() {
		return idConversation;
	}

	public void setIdConversation(int idConversation) {
		this.idConversation = idConversation;
	}

	public double getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(double createdAt) {
		this.createdAt = createdAt;
	}

	public int getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(int creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorInitial() {
		return creatorInitial;
	}

	public void setCreatorInitial(String creatorInitial) {
		this.creatorInitial = creatorInitial;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public int getLockerId() {
		return lockerId;
	}

	public void setLockerId(int lockerId) {
		this.lockerId = lockerId;
	}

	public int getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(int recipientId) {
		this.recipientId = recipientId;
	}

	public String getRecipientInitial() {
		return recipientInitial;
	}

	public void setRecipientInitial(String recipientInitial) {
		this.recipientInitial = recipientInitial;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
}
