/*
 * Builds one list row per conversation, showing the other participant's initial and name and the
 * latest message text. Each bind scans every stored message from Db to refresh the conversation's
 * last message. It then picks the creator or recipient side by comparing the creator id with
 * Settings.getUserID(). Rows are recycled through a holder kept in the view tag, and tapping a row
 * opens ChatActivity for the other participant's user id.
 */
package com.galmefen.freespot.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmefen.freespot.Db;
import com.galmefen.freespot.R;
import com.galmefen.freespot.Settings;
import com.galmefen.freespot.activity.ChatActivity;
import com.galmefen.freespot.model.Conversation;
import com.galmefen.freespot.model.Message;

import java.util.ArrayList;

public class ConversationAdapter extends ArrayAdapter<Conversation> {

    public static final String TAG = ConversationAdapter.class.getSimpleName();
    Context context;
    int riderId;
    /**
     * Scratch values overwritten on every getView call just before they are bound; they carry
     * nothing from one row to the next.
     */
    String riderInitial;
    String riderName;

    public ConversationAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Conversation conversation = getItem(position);
        ArrayList<Message> messageList= Db.getAllMessages();
        // When several messages belong to this conversation, the one latest in the list from
        // Db.getAllMessages wins, since each match overwrites the previous one; with no match, the
        // conversation keeps whatever last message it already held.
        for(int i=0; i<messageList.size();i++){
            if(messageList.get(i).getConversationId()== conversation.getIdConversation()){
                conversation.setLastMessage(messageList.get(i).getMessage());
            }
        }
        // If the current user created the conversation the other side is the recipient, otherwise
        // the creator; e.g. creator 7 viewed by user 7 shows the recipient's initial and name.
        if (conversation.getCreatorId() == Settings.getUserID()){
            riderInitial = conversation.getRecipientInitial();
            riderName = conversation.getRecipientName();
        } else {
            riderInitial = conversation.getCreatorInitial();
            riderName = conversation.getCreatorName();
        }
        ConversationHolder holder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.conversation_item, null);
            holder = new ConversationHolder();
            holder.riderItem = (RelativeLayout) convertView.findViewById(R.id.conversation_item);
            holder.initialTextView = (TextView) convertView.findViewById(R.id.tv_initialRiderItem);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.tv_nameRiderItem);
            holder.lastMessageTextView = (TextView) convertView.findViewById(R.id.tv_messageRiderItem);
            convertView.setTag(holder);
        } else {
            holder = (ConversationHolder) convertView.getTag();
        }
        // The listener is set on every bind so a recycled row opens the conversation it now shows,
        // using the same creator-or-recipient choice for the id passed as "userId".
        holder.riderItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ChatActivity.class);
                int id = conversation.getCreatorId() == Settings.getUserID() ? conversation.getRecipientId() : conversation.getCreatorId();
                i.putExtra("userId", id);
                context.startActivity(i);

            }
        });
        holder.initialTextView.setText(riderInitial);
        holder.nameTextView.setText(riderName);
        holder.lastMessageTextView.setText(conversation.getLastMessage());
        return convertView;
    }

    private class ConversationHolder {
        public RelativeLayout riderItem;
        public TextView initialTextView;
        public TextView nameTextView;
        public TextView lastMessageTextView;
    }
}
