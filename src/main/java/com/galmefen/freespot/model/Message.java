/*
 * Holds one chat message with its sender, receiver and conversation ids, built from a server JSON
 * object or from explicit values. The creation time is stored as whole seconds in an int. Two
 * helpers turn it into milliseconds, one for display and one for minute-level comparison, and both
 * work in the device's default time zone.
 */
package com.galmefen.freespot.model;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	private int idMessage;
	private int conversationId;
	/**
	 * Whole seconds, as read from created_at; the two helpers below multiply by 1000 to get
	 * milliseconds.
	 */
	private int createdAt;
	/**
	 * Kept as the raw integer from is_read rather than converted to a boolean.
	 */
	private int isRead;
	private String message;
	private int receiverId;
	private String receiverInitial;
	private String receiverName;
	private int transmitterId;
	private String transmitterInitial;
	private String transmitterName;
	
	
	public Message(){
		
	}
	/**
	 * Each key is required, and a missing or unconvertible value makes org.json throw
	 * JSONException. A fractional created_at is cut to a whole number of seconds by getInt.
	 */
	public Message(JSONObject json) throws JSONException {
		this.setIdMessage(json.getInt("id"));
		this.setConversationId(json.getInt("conversation_id"));
		this.setCreatedAt(json.getInt("created_at"));
		this.setIsRead(json.getInt("is_read"));
		this.setMessage(json.getString("message"));
		this.setReceiverId(json.getInt("receiver_id"));
		this.setReceiverInitial(json.getString("receiver_initial"));
		this.setReceiverName(json.getString("receiver_name"));
		this.setTransmitterId(json.getInt("transmitter_id"));
		this.setTransmitterInitial(json.getString("transmitter_initial"));
		this.setTransmitterName(json.getString("transmitter_name"));
	}
	
	public Message(int pIdMessage, int pConversationId, int pCreatedAt,
			int pIsRead, String pMessage, int pReceiverId,
			String pReceiverInitial, String pReceiverName, int pTransmitterId,
			String pTransmitterInitial, String pTransmitterName) {
		this.setIdMessage(pIdMessage);
		this.setConversationId(pConversationId);
		this.setCreatedAt(pCreatedAt);
		this.setIsRead(pIsRead);
		this.setMessage(pMessage);
		this.setReceiverId(pReceiverId);
		this.setReceiverInitial(pReceiverInitial);
		this.setReceiverName(pReceiverName);
		this.setTransmitterId(pTransmitterId);
		this.setTransmitterInitial(pTransmitterInitial);
		this.setTransmitterName(pTransmitterName);
	}
	public int getIdMessage() {
		return idMessage;
	}
	public void setIdMessage(int idMessage) {
		this.idMessage = idMessage;
	}
	public int getConversationId() {
		return conversationId;
	}
	public void setConversationId(int conversationId) {
		this.conversationId = conversationId;
	}
	public String getCreatedAtFormattedToDisplay() {
		// Widening to long before multiplying by 1000 keeps the millisecond value from
		// overflowing. For example, 2,000,000,000 seconds times 1000 is 2,000,000,000,000, far
		// beyond the int range.
		long timestamp = this.getCreatedAt();
		// A new formatter is built on each call. The pattern gives day, month and four-digit year,
		// then the hour on a 24-hour clock and the minute, in the default time zone and with no
		// seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String dateFormated = sdf.format(new Date(timestamp*1000));		
		return dateFormated;
	}
	
	public DateTime getCreatedAtToCompare() {
		long timestamp = this.getCreatedAt();
		// The Timestamp only wraps the milliseconds, and getTime hands back the same value to
		// DateTime.
		Timestamp stamp = new Timestamp(timestamp*1000);
		DateTime currentDt = new DateTime(stamp.getTime());
		// Rebuilds the time with seconds and milliseconds set to zero, so messages sent within the
		// same minute give equal DateTime values. For example, 10:15:42 and 10:15:05 both become
		// 10:15:00.
		DateTime dt = new DateTime(currentDt.getYear(),
				currentDt.getMonthOfYear(),
				currentDt.getDayOfMonth(), 
				currentDt.getHourOfDay(), 
				currentDt.getMinuteOfHour(), 0);
				
		return dt;
	}
	
	
	public int getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(int createdAt) {
		this.createdAt = createdAt;
	}
	public int getIsRead() {
		return isRead;
	}
	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getReceiverId() {
		return receiverId;
	}
	public void setReceiverId(int receiverId) {
		this.receiverId = receiverId;
	}
	public String getReceiverInitial() {
		return receiverInitial;
	}
	public void setReceiverInitial(String receiverInitial) {
		this.receiverInitial = receiverInitial;
	}
	public String getReceiverName() {
		return receiverName;
	}
	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}
	public int getTransmitterId() {
		return transmitterId;
	}
	public void setTransmitterId(int transmitterId) {
		this.transmitterId = transmitterId;
	}
	public String getTransmitterInitial() {
		return transmitterInitial;
	}
	public void setTransmitterInitial(String transmitterInitial) {
		this.transmitterInitial = transmitterInitial;
	}
	public String getTransmitterName() {
		return transmitterName;
	}
	public void setTransmitterName(String transmitterName) {
		this.transmitterName = transmitterName;
	}
}
