/*
 * Handles Parse push notifications about a new chat message. The payload gives a conversation id
 * and a message id, and the local database decides what to fetch: only the message, or the
 * conversation and message together. The network callbacks store what arrives and refresh the chat
 * screen if it is showing. Opening the notification starts the main activity with the push extras.
 */
package com.galmefen.freespot.parse;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galmefen.freespot.Db;
import com.galmefen.freespot.Network;
import com.galmefen.freespot.activity.ChatActivity;
import com.galmefen.freespot.activity.MainActivity;
import com.galmefen.freespot.model.Conversation;
import com.galmefen.freespot.model.Message;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class Receiver extends ParsePushBroadcastReceiver implements Network.ConversationAndMessageListener, Network.GetMessageListener {

	public static final String TAG = Receiver.class.getSimpleName();
	private int cId;
	private int mId;
	private String alert;

	@Override
	protected void onPushReceive(Context mContext, Intent intent) {
		super.onPushReceive(mContext, intent);
		// Parse puts the custom JSON payload under this extra. A missing or non-numeric key lands
		// in the JSONException handler, and then nothing is fetched.
		String data = intent.getExtras().getString("com.parse.Data");
		try {
			JSONObject json = new JSONObject(data);
			cId = json.getInt("cId");
			mId = json.getInt("mId");
			alert = json.getString("alert");
			Log.i(TAG, cId + " " + mId + " " + alert);

			//si la conversation est dans la bdd et que le message n'est pas dans la bdd alors on demande seulement le message
			if (Db.getConversationById(cId) != null && Db.getMessage(mId) == null)
				Network.getMessage(mId, this);
				//sinon on demande les deux
			else
				Network.getConversationAndMessage(cId, mId, this);
		} catch (JSONException e) {
			Log.e("Receiver", e.getMessage());
		}
	}

	@Override
	public void onPushOpen(Context context, Intent intent) {
		Intent i = new Intent(context, MainActivity.class);
		i.putExtras(intent.getExtras());
		// A receiver's context is not an activity, so starting one from it needs a new task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	@Override
	public void onConversationAndMessageLoaded(Conversation conversation, Message message) {
		Db.insertConversation(conversation);
		Db.insertMessage(message);
		// The refresh uses the cId field set by the latest onPushReceive, not the id of the loaded
		// conversation.
		if (ChatActivity.getChatActivityDisplay())
			ChatActivity.refreshMessageList(cId);
	}

	@Override
	public void onConversationAndMessageError() {

	}

	@Override
	public void onMessageLoaded(Message message) {
		Db.insertMessage(message);
		if (ChatActivity.getChatActivityDisplay())
			ChatActivity.refreshMessageList(cId);
	}

	@Override
	public void onMessageError() {

	}
}
