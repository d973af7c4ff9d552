/*
 * Shows one picture full screen in a zoomable TouchImageView; the image name comes from the
 * "image" intent extra and is fetched through Network, and the up button closes the screen.
 */
package com.galmefen.freespot.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.galmefen.freespot.Network;
import com.galmefen.freespot.R;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.widget.TouchImageView;

public class ImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    Util.setupActionBar(this, getString(R.string.picture));
	    getActionBar().setDisplayHomeAsUpEnabled(true);
        final TouchImageView view = new TouchImageView(this);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The view is set as content before the image arrives and stays empty if loading fails,
        // since onImageError does nothing.
        String image = getIntent().getStringExtra("image");
        Network.getImageFromServer(image, new Network.ImageListener() {
            @Override
            public void onImageLoaded(Drawable image) {
                view.setImageDrawable(image);
            }

            @Override
            public void onImageError() {
            }
        });
        setContentView(view);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every item is reported as handled, not only home.
        return true;
    }
}
