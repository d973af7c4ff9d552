/*
 * Renders spot cards with name, postcode and city, a difficulty label and icon, an optional
 * distance and a picture. Level text and icon come from the spot itself when set, else from
 * resource tables indexed by the level's enum ordinal. Distance shows only after setLocation has
 * supplied the device position; it is computed by Util.distance and formatted by the spot. Rows
 * are recycled through a holder kept in the view tag.
 */
package com.galmefen.freespot.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmefen.freespot.R;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.model.Spot;
import com.squareup.picasso.Picasso;

public class SpotAdapter extends ArrayAdapter<Spot> {

    private static final String TAG = SpotAdapter.class.getSimpleName();
    Location location;
    private Context mContext;
    private Drawable img;
    private boolean imageLoaded;

    public SpotAdapter(Context context) {
        super(context, 0);
        mContext = context;
    }

    /**
     * Stores the position used by rows bound after this call; passing null skips the distance
     * step, so distance views keep whatever they already show.
     */
    public void setLocation(Location loc) {
        location = loc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Spot item = getItem(position);
        SpotHolder holder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.spot_item, null);
            holder = new SpotHolder();
            holder.container = (RelativeLayout) convertView.findViewById(R.id.image_layout);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.addressView = (TextView) convertView.findViewById(R.id.address);
            holder.levelView = (TextView) convertView.findViewById(R.id.level);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.loader = convertView.findViewById(R.id.loader);
            holder.levelImage = (ImageView) convertView.findViewById(R.id.level_image);
            holder.distanceView = (TextView) convertView.findViewById(R.id.distance);
            convertView.setTag(holder);
        } else {
            holder = (SpotHolder) convertView.getTag();
        }
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // Keeps the image area at a 960 by 640 ratio of the screen width; multiplication comes
        // first so integer division loses little, e.g. 1080 px gives 1080*640/960 = 720.
        int height = screenWidth * 640/960;
        holder.container.setMinimumHeight(height);
        holder.nameView.setText(item.getName());
        holder.addressView.setText(item.getZipcode() + " - " + item.getCity());
        if (item.getLevelName() != null) {
            holder.levelView.setText(item.getLevelName());
        } else {
            // Fallback label picked by the level's ordinal, so the order of R.array.levels must
            // match the level enum's constant order.
            String [] levels = mContext.getResources().getStringArray(R.array.levels);
            holder.levelView.setText(levels[item.getLevel().ordinal()]);
        }
        if (item.getLevelImage() != 0) {
            holder.levelImage.setImageResource(item.getLevelImage());
        } else {
            // Same ordinal lookup over four icons in easy, medium, hard, all order; an ordinal
            // past 3 or a null level throws, is caught and only logged, leaving the icon the row
            // already had.
            try {
                int[] images = {R.drawable.level_easy, R.drawable.level_medium, R.drawable.level_hard, R.drawable.level_all};
                holder.levelImage.setImageResource(images[item.getLevel().ordinal()]);
            } catch (Exception exc) {
                Log.e("Spot", exc.getMessage());
            }
        }
        if (location != null) {
            holder.distanceView.setVisibility(View.VISIBLE);
            int dist = Util.distance(location.getLatitude(), location.getLongitude(), item.getLatitude(), item.getLongitude());
            holder.distanceView.setText(item.getFormattedDistance(dist));
        }
        // Picasso loads asynchronously, so the loader is hidden and the image shown within this
        // same call, before the picture arrives.
        holder.imageView.setVisibility(View.GONE);
        holder.loader.setVisibility(View.VISIBLE);
        Picasso.with(mContext).load(item.getPicture()).into(holder.imageView);
        holder.imageView.setVisibility(View.VISIBLE);
        holder.loader.setVisibility(View.GONE);
        return convertView;
    }

    static class SpotHolder {
        public RelativeLayout container;
        public TextView nameView;
        public TextView addressView;
        public TextView levelView;
        public TextView distanceView;
        public ImageView imageView;
        public View loader;
        public ImageView levelImage;
    }
}
