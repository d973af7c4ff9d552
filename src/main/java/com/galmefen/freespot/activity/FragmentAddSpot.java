/*
 * Builds the add-spot screen: a button that opens AddSpotActivity when GPS is on, buttons that
 * open social pages in a browser, and a learn-more link for a highlighted rider fetched from the
 * network. The rider request starts in onCreateView and answers through onHighlightedRiderLoaded,
 * which stores the rider and sets the background image. While the picture_details overlay is
 * visible, the add and social buttons ignore taps.
 */
package com.galmefen.freespot.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.galmefen.freespot.CategoryManager;
import com.galmefen.freespot.Network;
import com.galmefen.freespot.R;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.model.Category;
import com.galmefen.freespot.model.RiderHighlighted;

public class FragmentAddSpot extends Fragment implements CategoryManager.OnCategoryChangedListener, Network.HighlightedRiderListener{
	private static final String TAG = FragmentAddSpot.class.getSimpleName();
	private CategoryManager categoryManager; 
	private View rootView;
	private ImageView backImg;
	public static Drawable drawableSdcard;
	/**
	 * Null until onHighlightedRiderLoaded runs; learn more does nothing before then or after an
	 * error.
	 */
	private RiderHighlighted rider;
	public View overlay ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_add_spot, container, false);
		backImg = (ImageView) rootView.findViewById(R.id.backImg);


		overlay = rootView.findViewById(R.id.picture_details);


		// Requested once the views exist, since the callback writes into backImg.
		Network.highlightedRider(this);

		final View add = rootView.findViewById(R.id.add_spot_button);

		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps act only while the overlay is hidden, so the overlay blocks the buttons
				// under it.
				if ( overlay.getVisibility() != View.VISIBLE )
				{
					// Util.activateGps decides between opening the add screen and showing a toast
					// asking to turn GPS on.
					if(Util.activateGps()) {
						// Inside the listener, this refers to the listener, so the fragment is
						// reached through getFragmentAddSpot.
						Intent add = new Intent(getFragmentAddSpot().getActivity(), AddSpotActivity.class);
						add.putExtra("add", true);
						startActivity(add);
					}
					else {
						Toast.makeText(getFragmentAddSpot().getActivity(), R.string.activate_gps, Toast.LENGTH_SHORT).show();
					}

				}
			}
		});

		final View facebook = rootView.findViewById(R.id.follow_on_facebook_button);

		facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( overlay.getVisibility() != View.VISIBLE )
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri u = Uri.parse("https://www.facebook.com/example.page");
					i.setData(u);
					startActivity(i);
				}
			}
		});

		final View youtube = rootView.findViewById(R.id.follow_on_youtube_button);

		youtube.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( overlay.getVisibility() != View.VISIBLE )
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri u = Uri.parse("http://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
					i.setData(u);
					startActivity(i);
				}
			}
		});

		final View learnMore = rootView.findViewById(R.id.learn_more);

		// Unlike the buttons above, this one is not blocked by the overlay.
		learnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// rider n'est connu qu'une fois le chargement réseau terminé
				if (rider == null) {
					return;
				}
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse(rider.getExternal_link());
				i.setData(u);
				startActivity(i);
			}
		});


		return rootView;
	}

	/**
	 * Gives anonymous listeners a reference to the fragment, which this cannot give from inside
	 * them.
	 */
	private FragmentAddSpot getFragmentAddSpot(){
		return this;
	}


	@Override
	public void onCategoryChanged() {

	}

	@Override
	public void onResume() {

		super.onResume();


	}

	public void changeCategory(Category category){

	}


	@Override
	public void onHighlightedRiderLoaded(RiderHighlighted rider, Drawable backImgTmp) {

		// Kept for the learn more button, which opens its external link.
		this.rider = rider;
		backImg.setImageDrawable(backImgTmp);
	}

	@Override
	public void onHighlightedRiderError() {

	}
}
