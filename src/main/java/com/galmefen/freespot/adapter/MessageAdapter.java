/*
 * Renders chat messages, styling each as sent or received and showing a date header above some of
 * them. For every row it reloads the conversation's messages from Db to find the item's position
 * and the message before it, then decides with Util.compareDate whether the date shows. Messages
 * from the current user, read from Settings.getUserID() on every bind, get a gray bubble offset to
 * the right. Others show the sender's initial and a red bubble offset to the left.
 */
package com.galmefen.freespot.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmefen.freespot.Db;
import com.galmefen.freespot.R;
import com.galmefen.freespot.Settings;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.model.Message;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter<Message> {

    Context context;
    int userId;

    public MessageAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        userId = Settings.getUserID();
        Message item = getItem(position);
        MessageHolder holder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.message_item, null);
            holder = new MessageHolder();
            holder.dateTextView = (TextView) convertView.findViewById(R.id.tvDate);
            holder.messageTextView = (TextView) convertView.findViewById(R.id.tvMessage);
            holder.initialTextView = (TextView) convertView.findViewById(R.id.tvInitial);
            convertView.setTag(holder);
        } else {
            holder = (MessageHolder) convertView.getTag();
        }

        ArrayList<Message> messageList = Db.getMessagesFromConversation(item.getConversationId());
        // Stays -1 if the item's id is not in the reloaded list, which hides the date. The first
        // message maps to 0 rather than -1, so for a message at index 0 or 1 the previous index is
        // 0 and the header always shows.
        int previousMessageIndex = -1;
        for(int i=0; i<messageList.size();i++) {
            if (messageList.get(i).getIdMessage()==item.getIdMessage()) {
                previousMessageIndex = i - 1;
                if (previousMessageIndex == -1) previousMessageIndex = 0;
            }
        }
        if ((previousMessageIndex>-1) && ((Util.compareDate(item.getCreatedAtToCompare(), messageList.get(previousMessageIndex).getCreatedAtToCompare())) || (previousMessageIndex==0))) {
            holder.dateTextView.setVisibility(View.VISIBLE);
            holder.dateTextView.setText(item.getCreatedAtFormattedToDisplay());
        } else {
            holder.dateTextView.setVisibility(View.GONE);
        }
        holder.messageTextView.setText(item.getMessage());
        // New params are made on each bind; the margins set below change this same object after it
        // is attached, and take effect when the view is next laid out.
        RelativeLayout.LayoutParams llp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        holder.messageTextView.setLayoutParams(llp);
        holder.messageTextView.setPadding(25,30,50,30);
        // Each branch sets the initial's visibility, colours and margins explicitly, so a recycled
        // row never keeps the previous message's styling.
        if (item.getTransmitterId() == userId) {
            holder.initialTextView.setVisibility(View.GONE);
            holder.messageTextView.setTextColor(Color.BLACK);
            holder.messageTextView.setBackgroundColor(Color.GRAY);
            llp.setMargins(200, 60, 20, 30);
        } else {
            holder.initialTextView.setVisibility(View.VISIBLE);
            holder.initialTextView.setText(item.getTransmitterInitial());
            holder.messageTextView.setTextColor(Color.WHITE);
            holder.messageTextView.setBackgroundColor(Color.RED);
            llp.setMargins(20, 60, 200,0);
        }
        return convertView;
    }

    private class MessageHolder {

        public TextView dateTextView;
        public TextView messageTextView;
        public TextView initialTextView;
    }
}
