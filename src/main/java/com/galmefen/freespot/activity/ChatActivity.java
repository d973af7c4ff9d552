/*
 * Shows one chat between the signed-in user and the rider whose id arrives in the intent, and lets
 * the user send messages and lock or unlock the conversation. onCreate looks up the stored
 * conversation for the two riders and fills the list from the local Db. Sends, locks and unlocks
 * go through Network, which reports back through the listener callbacks here. Each successful
 * callback first writes its result to Db, then redraws the list or rebuilds the menu from Db. The
 * message lists, adapter and display flag are static, so refreshMessageList can be called without
 * an instance once onCreate has built the adapter.
 */
package com.galmefen.freespot.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmefen.freespot.CategoryManager;
import com.galmefen.freespot.Db;
import com.galmefen.freespot.Network;
import com.galmefen.freespot.R;
import com.galmefen.freespot.Settings;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.adapter.MessageAdapter;
import com.galmefen.freespot.model.Conversation;
import com.galmefen.freespot.model.Message;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity implements CategoryManager.OnCategoryChangedListener, Network.SendMessageListener, Network.LockListener, Network.UnlockListener {
	
	public static final String TAG = ChatActivity.class.getSimpleName();
	public static final int NB_MESSAGE_TO_DISPLAY = 15;
	// Taille limite à appliquer à refresh pour l'affichage des messages
	
	EditText messageContainer;
	LinearLayout ll;
	TextView send;
	/**
	 * Cleared and refilled by every refreshMessageList call; holds only the tail of the
	 * conversation that is on screen.
	 */
	static ArrayList<Message> displayMessageList = new ArrayList<Message>();
	/**
	 * Full message list of the last refreshed conversation, replaced on each refresh.
	 */
	static ArrayList<Message> globalMessageList;
	/**
	 * Static so the static refreshMessageList can reach it; it is null until the first onCreate
	 * runs, so a refresh before then cannot work.
	 */
	private static MessageAdapter adapter;
	private static ListView messagesListView;

	
	int userId;
	int recipientId;
	/**
	 * Zero means no conversation is stored yet between the two riders; after the first send it is
	 * set from the server reply.
	 */
	int conversationId;
	private Menu menu;
	/**
	 * Read from Db when the menu is built or a lock item is picked; the lock and unlock callbacks
	 * change and save this same object.
	 */
	private Conversation conversationLocking;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Raised here and lowered only in onDestroy, so getChatActivityDisplay reports true for
        // the whole life of this activity, even while it is hidden.
        chatActivityDisplay = true;
        setContentView(R.layout.activity_chat);
        
        // initialisation des composants graphiques
        
        messageContainer = (EditText) findViewById(R.id.message_input);
        send	= 	(TextView) findViewById(R.id.send_button);
        messagesListView = (ListView) findViewById(R.id.lvMessage);
        adapter = new MessageAdapter(this);
        messagesListView.setAdapter(adapter); 
        // Rows stack from the bottom, so the newest message sits next to the input field.
        messagesListView.setStackFromBottom(true);
        
        // actionBar
        Util.setupActionBar(this, getString(R.string.conversation_title));
        getActionBar().setDisplayHomeAsUpEnabled(true);
		
		userId = Settings.getUserID();
        // The default of 0 is used when the intent carries no rider id.
        recipientId = getIntent().getIntExtra("userId", 0);
        Log.d(TAG, String.valueOf(recipientId));
        conversationId = Db.getIdConversationByRiders(userId, recipientId);
        
        
        // With no stored conversation the list stays empty until the first send returns one.
        if(conversationId != 0) {
        	refreshMessageList(conversationId);
        }
        
        send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty input sends nothing; the field is cleared only in onMessageSend, so a
				// failed send keeps the typed text.
				if(!messageContainer.getText().toString().isEmpty()){
					// conversationId may still be 0 for a first message; the reply supplies the
					// real id.
					Network.sendMessage(recipientId, messageContainer.getText().toString(), conversationId, ChatActivity.this);
					
				}	
				
			}
		});
        
	}
	
	/**
	 * Loads the whole conversation from Db and shows at most the last NB_MESSAGE_TO_DISPLAY
	 * messages, replacing whatever the adapter held before.
	 */
	public static void refreshMessageList(int c_id) {
		displayMessageList.clear();
		globalMessageList = Db.getMessagesFromConversation(c_id);
		int index = 0;
		// Example: 40 stored messages give index 40 - 15 = 25, so entries 25 to 39 are shown; with
		// fewer than 15, index stays 0 and all are shown.
		if(globalMessageList.size() >= ChatActivity.NB_MESSAGE_TO_DISPLAY) {
			index = globalMessageList.size() - ChatActivity.NB_MESSAGE_TO_DISPLAY;
		}
		for(int i = index; i < globalMessageList.size(); i++) {
			Message m = globalMessageList.get(i);
			displayMessageList.add(m);
		}
		
		adapter.clear();
		adapter.addAll(displayMessageList);
		adapter.notifyDataSetChanged();
		
	}
	
	public static boolean getChatActivityDisplay() {
		return chatActivityDisplay;
		// savoir si le ChatActivity est affiché ou pas
	}
	
	static boolean chatActivityDisplay = false;

	@Override
	public void onCategoryChanged() {		
	}

	/**
	 * Callback de Network
	 * 
	 * Action récupérée lors d'un envoie de message
	 * Callback appelé à la fin de l'appel à Network.sendMesssage()
	 * data = JSON Response
	 * 
	 */
	@Override
	public void onMessageSend(JSONObject data) {
		messageContainer.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageContainer.getWindowToken(), 0);
		
		try {
			// The reply carries the conversation, so after a first message sent with id 0 this
			// activity holds the id the server returned.
			Conversation conversation = new Conversation(data.getJSONObject("conversation"));
			
			conversationId = conversation.getIdConversation();
			
			// Stored only when unknown locally, so repeated sends don't insert the same
			// conversation twice.
			if(Db.getConversationById(conversation.getIdConversation())== null) {
				
				Db.insertConversation(conversation);
			}
			// With a conversation stored, the menu offers lock or unlock.
			invalidateOptionsMenu();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A separate try, so a reply whose conversation part fails to parse can still store its
		// message.
		try {
			Message m = new Message(data.getJSONObject("message"));
			
			// Insert and redraw only for a message not yet in Db; the refresh uses the
			// conversationId set just above.
			if(Db.getMessage(m.getIdMessage()) == null) {
				
				Db.insertMessage(m);
				
				refreshMessageList(conversationId);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Callback de Network
	 * 
	 * Action executée si une erreur survient lors d'un envoie de message
	 * Callback appelé à la fin de l'appel à Network.sendMesssage()
	 * code = code d'erreur renvoyé par le serveur
	 * message = message d'erreur renvoyé par le serveur
	 * 
	 */
	@Override
	public void onMessageError(int code, String message) {
		if(code == Network.CODE_IDS_INCORRECTS) {
			Log.i(TAG, "Erreur sur conversation_id");
		}
		if(code == 3000) {
			Log.i(TAG, "Erreur sur cookie");
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Returning false when there is no conversation shows no menu, since there is nothing to
		// lock yet.
		if(conversationId != 0) {
			conversationLocking = Db.getConversationById(conversationId);
			getMenuInflater().inflate(R.menu.action_bar_chat_activity, menu);
			MenuItem item_lock;
			MenuItem item_unlock;
			
			item_lock = menu.findItem(R.id.item_lock);
			item_unlock = menu.findItem(R.id.item_unlock);
			
			// A non-zero locker id means the conversation is held, so only unlock is offered.
			if(conversationLocking.getLockerId() != 0) {
				
				item_lock.setVisible(false);
				item_unlock.setVisible(true);
				
			} else {
				
				item_lock.setVisible(true);
				item_unlock.setVisible(false);
				
			}
			return true;
		} else {
			return false;
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.item_lock:
			// Reread from Db so the check uses the saved lock state, not the one from when the
			// menu was built.
			conversationLocking = Db.getConversationById(conversationId);
			if(conversationLocking.getLockerId() == 0) {
				Network.lockConversation(conversationId, this);
			}
			break;
		case R.id.item_unlock:
			conversationLocking = Db.getConversationById(conversationId);
			// Only the rider holding the lock may ask to unlock; for anyone else the tap does
			// nothing.
			if(conversationLocking.getLockerId() != 0 && conversationLocking.getLockerId() == userId) {
				Network.unlockConversation(conversationId, this);
			}
			break;
		}
		return true;
	}
	
	@Override
	public void onLockLoaded(int code) {
		// Codes other than CODE_OK, 1502 and 1501 show no message.
		if(code == Network.CODE_OK) {
			Toast.makeText(this, R.string.lock_ok, Toast.LENGTH_SHORT).show();
			// The local copy is marked as locked by this user and saved, then the menu is rebuilt
			// from it; clearing first keeps the items from being inflated a second time on top of
			// the old ones.
			conversationLocking.setLockerId(userId);
			Db.updateConversation(conversationLocking);
			menu.clear();
			onCreateOptionsMenu(menu);
		} else {
			if(code == 1502) {
				Toast.makeText(this, R.string.lock_ko_1502, Toast.LENGTH_SHORT).show();
			} else {
				if(code == 1501) {
					Toast.makeText(this, R.string.lock_ko_1501, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}

	@Override
	public void onLockError() {
		Toast.makeText(this, R.string.lock_ko, Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void onUnlockLoaded() {
		Toast.makeText(this, R.string.unlock_ok, Toast.LENGTH_SHORT).show();
		// Zero marks the conversation unlocked, so the rebuilt menu offers lock again.
		conversationLocking.setLockerId(0);
		Db.updateConversation(conversationLocking);
		menu.clear();
		onCreateOptionsMenu(menu);
		
	}

	@Override
	public void onUnlockError() {
		Toast.makeText(this, R.string.unlock_ko, Toast.LENGTH_SHORT).show();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		chatActivityDisplay = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    if (keyCode == KeyEvent.KEYCODE_BACK) {    	
	    	// Finishes and still passes the key on to the default handling.
	    	finish();
	    }
		return super.onKeyDown(keyCode, event);
		
		
	}
}
