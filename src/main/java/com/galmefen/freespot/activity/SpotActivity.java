/*
 * Shows the details of one spot, looked up through the integer "spot" extra in the in-memory spot
 * store, and lets the user open a route, toggle the spot as a favourite, view its photo full
 * screen and share it. onCreate fills the views and wires the click handlers. The photo arrives
 * asynchronously through the image listener callbacks, which swap the loader for the image view.
 * share exports whatever drawable the photo view holds when it is called, and attaches it only if
 * that drawable is a bitmap. The spot field is set once in onCreate and read by every handler.
 */
package com.galmefen.freespot.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmefen.freespot.Db;
import com.galmefen.freespot.FreeSpot;
import com.galmefen.freespot.Network;
import com.galmefen.freespot.R;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.model.Spot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpotActivity extends Activity implements Network.ImageListener {

    private static final String TAG = SpotActivity.class.getSimpleName();

    /**
     * Set once in onCreate. It is null only for an unknown id, and in that case none of the
     * handlers that read it are registered.
     */
    private Spot spot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spot);

        // Activate label as Home
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra yields 0, which is looked up like any other id. The null check below
        // handles any id the store does not know.
        int spotID = getIntent().getIntExtra("spot", 0);
        spot = Network.getRAMSpot(spotID);

        if (spot == null) {
            Toast.makeText(this, R.string.spot_not_found, Toast.LENGTH_SHORT).show();
            // finish does not return from onCreate, so the else branch is what stops the view
            // setup from running with a null spot.
            finish();
        }
        else {
            Util.setupActionBar(this, spot.getName());

            ((TextView) findViewById(R.id.name)).setText(spot.getName());
            ((TextView) findViewById(R.id.category)).setText(spot.getCategoryName());
            ((TextView) findViewById(R.id.level)).setText(spot.getLevelName());
            ((TextView) findViewById(R.id.city)).setText(spot.getZipcode() + " " + spot.getCity());
            ((TextView) findViewById(R.id.country)).setText(spot.getCountry());
            ((TextView) findViewById(R.id.comment)).setText(spot.getComment());

            ((ImageView) findViewById(R.id.level_image)).setImageResource(spot.getLevelImage());

            // Get the image
            Network.getImageFromServer(spot.getPicture(), this);

            findViewById(R.id.route).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Track the click
                    Util.trackEvent(FreeSpot.EVENT_SPOT_ROUTE, "click", "", (long) spot.getId());

                    // Open Google Maps with the spot
                    String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?&daddr=%f,%f (%s)", spot.getLatitude(), spot.getLongitude(), spot.getName());
                    // The address above is formatted with Locale.ENGLISH, so %f always uses a dot
                    // with six decimals, for example 45.123456,5.654321. A comma locale would mix
                    // its decimal commas into the comma that separates latitude and longitude.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));

                    // In priority try to open it from the Google Maps application
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    // Tries the explicit maps activity first. If that class is missing,
                    // ActivityNotFoundException falls through to a fresh, unpinned VIEW intent
                    // that any app may handle. The install prompt appears only when both attempts
                    // fail.
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex1) {
                        // A new intent is built because the first one stays pinned to the maps
                        // class name and would fail again.
                        try {
                            // If it is not here, let's use any other application
                            intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException ex2) {
                            // If there is no app: display message to install Google Maps
                            Toast.makeText(SpotActivity.this, R.string.install_google_maps, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // Favorite toggle
            final Button favoriteButton = (Button) findViewById(R.id.favorite);
            // Only the "remove" label is set here. Otherwise the button keeps the text given in
            // the layout.
            if (spot.isFavorite()) {
                favoriteButton.setText(R.string.remove_favorite);
            }
            findViewById(R.id.favorite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isFavorite is read on every click, so each tap alternates correctly only if
                    // Db.addFavoriteSpot and removeFavoriteSpot update that flag. The toast, label
                    // and tracking event all follow whichever branch ran.
                    if (!spot.isFavorite()) {
                        Db.addFavoriteSpot(spot);
                        Toast.makeText(SpotActivity.this, R.string.favorite_added, Toast.LENGTH_SHORT).show();
                        favoriteButton.setText(R.string.remove_favorite);

                        // Track the favorite addition
                        Util.trackEvent(FreeSpot.EVENT_ADD_FAVORITE, "click", "", (long) spot.getId());
                    }
                    else {
                        Db.removeFavoriteSpot(spot);
                        Toast.makeText(SpotActivity.this, R.string.favorite_removed, Toast.LENGTH_SHORT).show();
                        favoriteButton.setText(R.string.add_favorite);

                        // Track the favorite deletion
                        Util.trackEvent(FreeSpot.EVENT_REMOVE_FAVORITE, "click", "", (long) spot.getId());
                    }
                }
            });

            // Open the photo in full screen
            findViewById(R.id.photo_wrapper).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Track the photo displaying
                    Util.trackEvent(FreeSpot.EVENT_SPOT_PHOTO, "click", "", (long) spot.getId());

                    Intent intent = new Intent(SpotActivity.this, ImageActivity.class);
                    // Only the picture value is passed, so ImageActivity has to load the image
                    // again from it.
                    intent.putExtra("image", spot.getPicture());
                    startActivity(intent);
                }
            });

            // Forces a 3:2 box from the screen width, for example 1080 px wide gives (int)(1080 /
            // 1.5) = 720 px high. This happens before the image loads, so the layout does not jump
            // when it arrives.
            findViewById(R.id.photo_wrapper).getLayoutParams().height = (int) (getResources().getDisplayMetrics().widthPixels / 1.5f);


            // Track this view
            Util.trackView(FreeSpot.DISPLAY_SPOT_DETAILS);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_spot_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Go back, basically
                finish();
                break;

            // Share first records in the "screenViewed" preferences that sharing has been used,
            // then builds the targeted chooser.
            case R.id.item_share:

                // The flag is only ever set to true, on the first share,
                // and is never cleared here.
                SharedPreferences settings = getSharedPreferences("screenViewed", MODE_PRIVATE);
                boolean shareAlreadyViewed = settings.getBoolean("shareAlreadyViewed", false);
                if (!shareAlreadyViewed){
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("shareAlreadyViewed", true);
                    editor.commit();
                }


                share();
                break;

        }
        // Returns true for every item id, including ids not handled above.
        return true;
    }


    /**
     * Asks the package manager which activities accept a plain-text ACTION_SEND and keeps only
     * those whose package name contains one of three fixed substrings. It builds one
     * package-pinned intent for each, all carrying the spot URL message. The first intent becomes
     * the chooser's main target and the rest are passed as initial intents. The bitmap is exported
     * once, before the loop, and reused for every target.
     */
    public void share() {

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        ImageView ivImage = (ImageView) findViewById(R.id.photo);
        Uri bmpUri = getLocalBitmapUri(ivImage);

        for (ResolveInfo info : resInfo) {


            Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
            // Every package that matches none of the three substrings is skipped, so only those
            // apps appear in the chooser.
            if (!info.activityInfo.packageName.contains("facebook") && !info.activityInfo.packageName.contains("twitter") && !info.activityInfo.packageName.contains("com.google.android.gm")) {
                continue;
            }
            Log.d(TAG, spot.getPicture());
            String message = getResources().getString(R.string.content_share, spot.getUrl());

            targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, message);
            // Every kept target except those whose name contains the first substring also gets the
            // PNG as EXTRA_STREAM, with a wildcard type, whenever the export succeeded. Packages
            // containing that first substring get text only.
            if (!info.activityInfo.packageName.contains("facebook")) {
                if (bmpUri != null) {
                    targetedShare.setType("*/*");
                    targetedShare.putExtra(android.content.Intent.EXTRA_STREAM, bmpUri);
                }
            } else

                targetedShare.setType("text/plain");

            targetedShare.setPackage(info.activityInfo.packageName);
            targetedShareIntents.add(targetedShare);
        }

        // remove(0) both picks the chooser's main intent and takes it out of the list, so it is
        // not offered a second time among the extra initial intents.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getResources().getString(R.string.title_share));
        chooserIntent.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));


        // Any failure to start the chooser is only logged, and the user gets no message.
        try {
            startActivity(chooserIntent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

        }
    }


    /**
     * Returns a file URI for the view's current image, or null when the drawable is not a
     * BitmapDrawable or writing fails. Each call writes a new PNG into the public Downloads
     * folder. The timestamp in the name keeps repeated shares from overwriting one another.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        Bitmap bmp = null;
        if (drawable instanceof BitmapDrawable)
        {
            bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        } else
        {
            return null;
        }

        Uri bmpUri = null;
        try
        {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "share_image_" + System.currentTimeMillis() + ".png");
            // Creates the Downloads directory if it does not exist yet, so opening the stream does
            // not fail on a missing parent.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality value of 90 here.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (IOException e)
        {
            // On IOException bmpUri stays null, so share sends its targets the text without an
            // attachment.
            e.printStackTrace();
        }
        return bmpUri;
    }

    @Override
    public void onImageLoaded(Drawable image) {
        // The image view is made visible only here, so it stays hidden until a drawable is set.
        findViewById(R.id.loader).setVisibility(View.GONE);
        findViewById(R.id.photo).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.photo)).setImageDrawable(image);
    }

    @Override
    public void onImageError() {
        // On failure only the loader is hidden, and the photo view keeps its layout visibility.
        findViewById(R.id.loader).setVisibility(View.GONE);
    }

}
