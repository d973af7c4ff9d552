/*
 * Lists riders with a photo or generated initials, their full name and a rounded distance. The
 * photo is loaded with Picasso when a small picture URL exists. Otherwise initials are built from
 * the first and last names, or from the mail address when both are empty. Tapping the photo or
 * initials calls redirect, which opens the chat if a connected flag in Util's stored settings
 * equals 1 and the sign-in screen otherwise, passing the rider id either way. Views are recycled
 * through a holder kept in the view tag.
 */
package com.galmefen.freespot.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmefen.freespot.R;
import com.galmefen.freespot.RoundedImageView;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.activity.ChatActivity;
import com.galmefen.freespot.activity.SignInActivity;
import com.galmefen.freespot.model.Rider;
import com.squareup.picasso.Picasso;

public class RiderAdapter extends ArrayAdapter<Rider> {

    Context context;

    public RiderAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Rider item = getItem(position);
        RiderHolder holder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.rider_item, null);
            holder = new RiderHolder();
            holder.photoImageView = (RoundedImageView) convertView.findViewById(R.id.pictureRider);
            holder.initialTextView = (TextView) convertView.findViewById(R.id.tv_initialRiderItem);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.tv_nameRiderItem);
            holder.distanceTextView = (TextView) convertView.findViewById(R.id.tv_distanceRiderItem);
            convertView.setTag(holder);
        } else {
            holder = (RiderHolder) convertView.getTag();
        }
        // Both views get the same listener because only one of them is visible per row; the
        // listener captures position, so redirect reads whichever item sits there when tapped.
        holder.initialTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirect(position);
            }
        });
        holder.photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirect(position);
            }
        });
        // Stays empty when a photo is shown, which clears any initials left on a recycled row's
        // hidden text view.
        String initial = "";
        if (!item.getPicSmallUrl().isEmpty()) {
            holder.initialTextView.setVisibility(View.GONE);
            holder.photoImageView.setVisibility(View.VISIBLE);
            Picasso.with(context).load(item.getPicSmallUrl()).into(holder.photoImageView);
        } else {
            holder.initialTextView.setVisibility(View.VISIBLE);
            holder.photoImageView.setVisibility(View.GONE);
            // Each nonempty name adds its first letter upper-cased, e.g. first name "anna" with an
            // empty last name gives "A".
            if (item.getFirstName().length() > 0) {
                initial += item.getFirstName().substring(0, 1).toUpperCase();
            }
            if (item.getLastName().length() > 0) {
                initial += item.getLastName().substring(0, 1).toUpperCase();
            }
            // With no name, initials come from the part of the mail before '@', with separators
            // at its ends dropped and repeated ones counted once. It is split on the first
            // separator found, checked in the order '.', '_', '-'. The first letters of the first
            // two pieces are used, e.g. "ab.cd" gives "AC". Without a separator the first two
            // characters are used, e.g. "rider" gives "RI", or the only one, e.g. "r" gives "R".
            if (initial.isEmpty()) {
                String mail = item.getMail().split("@")[0].replaceAll("^[._-]+|[._-]+$", "")
                        .replaceAll("([._-])\\1+", "$1");
                if (mail.contains(".")) {
                    String[] mails = mail.split("\\.");
                    initial = mails[0].substring(0, 1).toUpperCase() + mails[1].substring(0, 1).toUpperCase();
                } else if (mail.contains("_")) {
                    String[] mails = mail.split("_");
                    initial = mails[0].substring(0, 1).toUpperCase() + mails[1].substring(0, 1).toUpperCase();
                } else if (mail.contains("-")) {
                    String[] mails = mail.split("-");
                    initial = mails[0].substring(0, 1).toUpperCase() + mails[1].substring(0, 1).toUpperCase();
                } else {
                    initial = mail.substring(0, Math.min(2, mail.length())).toUpperCase();
                }
            }
        }

        holder.initialTextView.setText(initial);
        // The name shows only when both parts are nonempty. addRule with BELOW replaces the
        // earlier anchor, so a recycled row moves the distance under the name or, without it,
        // under the picture block rl_initial_picture.
        if (!item.getFirstName().isEmpty() && !item.getLastName().isEmpty()) {
            holder.nameTextView.setText(item.getFirstName() + " " + item.getLastName());
            holder.nameTextView.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams) holder.distanceTextView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.tv_nameRiderItem);
        } else {
            holder.nameTextView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) holder.distanceTextView.getLayoutParams();
            layout.addRule(RelativeLayout.BELOW, R.id.rl_initial_picture);
        }
        // Rounded to whole kilometres, e.g. 12.6 gives "13 km"; a null distance clears the text
        // rather than keeping a recycled row's value.
        if (item.getDistance() != null) {
            holder.distanceTextView.setText(String.valueOf(Math.round(item.getDistance())) + " km");
        } else {
            holder.distanceTextView.setText("");
        }
        return convertView;
    }

    /**
     * Looks the rider up again by position at tap time. The connected flag defaults to 0 when
     * unset, which sends the user to SignInActivity; the rider id is passed as "userId" on both
     * paths.
     */
    public void redirect(int position) {
        Rider item = getItem(position);
        if (Util.getInt(Util.SHARED_PREFS_CONNECTED, 0) == 1) {
            Intent i = new Intent(context, ChatActivity.class);
            i.putExtra("userId", item.getId());
            context.startActivity(i);
        } else {
            Intent i = new Intent(context, SignInActivity.class);
            i.putExtra("userId", item.getId());
            context.startActivity(i);
        }
    }

    private class RiderHolder {
        public RoundedImageView photoImageView;
        public TextView initialTextView;
        public TextView nameTextView;
        public TextView distanceTextView;
    }
}
