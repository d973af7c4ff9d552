/*
 * Lets the user pick a sport category, find their position, then fetch nearby spots and riders and
 * show one of the two results. A search runs initSearch, then the location callback, then search,
 * then the Network callbacks onSpotsLoaded and onRidersLoaded, which cache their lists in
 * currentSpots and currentRiders. The spotListDisplaying flag, flipped by the two tab buttons,
 * picks which cached list is drawn, and only the loaded callback for the visible tab clears the
 * loading display. Pulsing circles run while waiting, and showIdle restores the idle view on
 * cancel, error, missing GPS or an outside category change.
 */
package com.galmefen.freespot.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galmefen.freespot.CategoryManager;
import com.galmefen.freespot.FreeSpot;
import com.galmefen.freespot.LocationManager;
import com.galmefen.freespot.Network;
import com.galmefen.freespot.R;
import com.galmefen.freespot.Settings;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.adapter.RiderAdapter;
import com.galmefen.freespot.adapter.SpotAdapter;
import com.galmefen.freespot.model.Category;
import com.galmefen.freespot.model.Rider;
import com.galmefen.freespot.model.Spot;

import java.util.List;

/**
 * Implements the three listener interfaces so that category changes and both network replies
 * arrive back in this fragment.
 */
public class FragmentLocalisation extends Fragment implements
		CategoryManager.OnCategoryChangedListener, Network.SpotsListener,
		Network.RidersListener {

	private static final String TAG = FragmentLocalisation.class
			.getSimpleName();

	private SpotAdapter adapter;
	private RiderAdapter riderAdapter;

	private CategoryManager categoryManager;
	private Location location;

	private ListView spotsList;
	private GridView ridersList;
	private View circle1;
	private View circle2;
	private View movingCircles;
	private ImageButton localizeButton;
	private ProgressBar localizeLoader;
	private TextView noSpots;
	private Button displaySpotsButton;
	private Button displayRidersButton;
	/**
	 * True while the spots tab is selected and false for the riders tab; it is reset to true each
	 * time the view is created.
	 */
	private boolean spotListDisplaying;
	private View fixedCircles;
	/**
	 * Length in milliseconds of one pulse of either circle; it also sets circle2's start delay of
	 * 2500 * 3 / 4 = 1875 ms.
	 */
	private final int pulseDuration = 2500;
	private TextView noRiders;
	/**
	 * Both lists stay null until their first reply, and the tab buttons leave the result views
	 * untouched while they are null.
	 */
	private List<Spot> currentSpots;
	private List<Rider> currentRiders;

	public FragmentLocalisation() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		spotListDisplaying = true;
		View rootView = inflater.inflate(R.layout.fragment_localisation,
				container, false);

		Button categoryButton = (Button) rootView
				.findViewById(R.id.sports_button);
		ViewGroup categoriesView = (ViewGroup) rootView
				.findViewById(R.id.sports);
		categoryManager = new CategoryManager(getActivity(), categoryButton,
				categoriesView, this);
		categoryManager.changeCategory(new Category(Settings.getCategory(),
				Settings.getCategoryName()));

		circle1 = rootView.findViewById(R.id.circle1);
		circle2 = rootView.findViewById(R.id.circle2);

		localizeButton = (ImageButton) rootView
				.findViewById(R.id.localize_button);
		localizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initSearch();
			}
		});
		localizeLoader = (ProgressBar) rootView
				.findViewById(R.id.localize_loader);
		// Tapping the loader only resets the views; a location or network request already sent
		// still delivers to the callbacks below.
		localizeLoader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				localizeButton.setVisibility(View.VISIBLE);
				localizeLoader.setVisibility(View.GONE);
				Util.show(fixedCircles, 500);
				movingCircles.setVisibility(View.GONE);
			}
		});

		movingCircles = rootView.findViewById(R.id.moving_circles);
		fixedCircles = rootView.findViewById(R.id.fixed_circles);

		spotsList = (ListView) rootView.findViewById(R.id.spots_list);
		adapter = new SpotAdapter(getActivity());
		spotsList.setAdapter(adapter);

		noSpots = (TextView) rootView.findViewById(R.id.no_spots);
		
		ridersList = (GridView) rootView.findViewById(R.id.riders_list);
		riderAdapter = new RiderAdapter(getActivity());
		ridersList.setAdapter(riderAdapter);
		
		noRiders = (TextView) rootView.findViewById(R.id.no_riders);

		spotsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), SpotActivity.class);
				// Only the spot's id is passed to SpotActivity, under the key "spot".
				intent.putExtra("spot", adapter.getItem(position).getId());
				startActivity(intent);
			}
		});

		displaySpotsButton = (Button) rootView.findViewById(R.id.display_spots);
		displayRidersButton = (Button) rootView
				.findViewById(R.id.display_riders);

		displaySpotsButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down, up and move are all handled, so the tab switches as soon as the finger
				// lands; returning false lets the button's normal touch handling go on.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:

					spotListDisplaying = true;
					ridersList.setVisibility(View.GONE);
					noRiders.setVisibility(View.GONE);
					displaySpotsButton.setTextColor(getResources().getColor(R.color.white));
					displayRidersButton.setTextColor(getResources().getColor(R.color.red));

					// setBackground exists only from API 16, so older devices use
					// setBackgroundDrawable; this is why the method carries
					// SuppressLint("NewApi").
					if (Util.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
						displaySpotsButton.setBackground(getResources().getDrawable(R.drawable.button_state_left_select));
						displayRidersButton.setBackground(getResources().getDrawable(R.drawable.button_state_right_unselect));
					} else {
						displaySpotsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_state_left_select));
						displayRidersButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_state_right_unselect));
					}
					// Redraws the cached spots on switching, so the user sees the latest reply
					// even if it arrived while the riders tab was showing.
					if (currentSpots != null) {
						if (currentSpots.size() == 0) {
							spotsList.setVisibility(View.GONE);
							noSpots.setVisibility(View.VISIBLE);
						} else if (currentSpots.size() > 0) {
							adapter.clear();
							adapter.addAll(currentSpots);
							adapter.notifyDataSetChanged();
							noSpots.setVisibility(View.GONE);
							spotsList.setVisibility(View.VISIBLE);
						}
					}
					break;
				}
				return false;
			}
		});
		
		displayRidersButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					spotListDisplaying = false;
					spotsList.setVisibility(View.GONE);
					noSpots.setVisibility(View.GONE);
					displaySpotsButton.setTextColor(getResources().getColor(R.color.red));
					displayRidersButton.setTextColor(getResources().getColor(R.color.white));
					
					if (Util.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
						displaySpotsButton.setBackground(getResources().getDrawable(R.drawable.button_state_left_unselect));
						displayRidersButton.setBackground(getResources().getDrawable(R.drawable.button_state_right_select));
					} else {
						displaySpotsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_state_left_unselect));
						displayRidersButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_state_right_select));
					}
					
					// Same as the spots tab: the cached riders are redrawn, or the empty message
					// is shown for an empty list.
					if (currentRiders != null) {
						if (currentRiders.size() == 0) {
							ridersList.setVisibility(View.GONE);
							noRiders.setVisibility(View.VISIBLE);
						} else if (currentRiders.size() > 0) {
							riderAdapter.clear();
							riderAdapter.addAll(currentRiders);
							riderAdapter.notifyDataSetChanged();
							noRiders.setVisibility(View.GONE);
							ridersList.setVisibility(View.VISIBLE);
						}
					}

					break;
				}
				return false;
			}
		});

		return rootView;
	}

	public void animateCircles() {

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Circles grow to 1.2 times the screen width so they pass its edges; on a 1080 px wide
		// screen the end size is 1296 px.
		final int pageWidth = (int) (size.x * 1.2);

		final Animation a1 = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				circle1.getLayoutParams().height = (int) (pageWidth * interpolatedTime);
				circle1.getLayoutParams().width = (int) (pageWidth * interpolatedTime);
				// Alpha follows f = t - 0.02, wrapped by adding 1 when negative: at t = 0 the
				// alpha is 0.02, at t = 0.02 it is 1, at t = 0.5 it is 0.52, so the circle fades
				// as it grows and stays almost invisible while it restarts tiny.
				float f = (interpolatedTime - 0.02f);
				if (f < 0) {
					f = f + 1f;
				}
				circle1.setAlpha(1f - f);
				circle1.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				// Returns true because every frame changes the view's layout size, not just how it
				// is drawn.
				return true;
			}
		};
		a1.setDuration(pulseDuration);
		a1.setRepeatMode(Animation.RESTART);
		a1.setRepeatCount(Animation.INFINITE);

		final Animation a2 = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				circle2.getLayoutParams().height = (int) (pageWidth * interpolatedTime);
				circle2.getLayoutParams().width = (int) (pageWidth * interpolatedTime);
				float f = (interpolatedTime - 0.02f);
				if (f < 0) {
					f = f + 1f;
				}
				circle2.setAlpha(1f - f);
				circle2.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a2.setDuration(pulseDuration);
		a2.setRepeatMode(Animation.RESTART);
		a2.setRepeatCount(Animation.INFINITE);

		circle1.startAnimation(a1);

		// the second circle starts three quarters of a cycle after the first
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				circle2.startAnimation(a2);
			}
		}, pulseDuration * 3 / 4);
	}

	@Override
	public void onCategoryChanged() {
		// The new category is saved to Settings and passed to MainActivity before the fresh search
		// starts.
		Category category = categoryManager.getCategory();
		Settings.setCategory(category);
		((MainActivity) getActivity()).changeCategory(category);

		initSearch();
	}

	private void initSearch() {
		Category category = categoryManager.getCategory();
		// With no category, only a toast is shown and no view changes.
		if (category == null) {
			Toast.makeText(getActivity(), R.string.must_choose_sport_before,
					Toast.LENGTH_SHORT).show();
		} else {
			// Hides both lists and both empty messages so nothing stale shows while the loader and
			// moving circles run.
			spotsList.setVisibility(View.GONE);
			noSpots.setVisibility(View.GONE);
			ridersList.setVisibility(View.GONE);
			noRiders.setVisibility(View.GONE);
			localizeButton.setVisibility(View.GONE);
			localizeLoader.setVisibility(View.VISIBLE);
			Util.show(movingCircles, 500);
			Util.hide(fixedCircles, 500);
			animateCircles();

			// If Util.activateGps returns false, the screen goes back to idle with a toast and no
			// location is requested.
			if (Util.activateGps()) {
				LocationManager locationManager = new LocationManager();
				locationManager.getLocation(getActivity(),
						new LocationManager.LocationChangedListener() {
							@Override
							public void onLocationChanged(Location location) {
								// The field must be set before search(), which reads it for both
								// requests and the tracking event; the spot adapter then gets the
								// same location.
								FragmentLocalisation.this.location = location;
								search();
								adapter.setLocation(location);
								adapter.notifyDataSetChanged();
							}
						});
			} else {
				showIdle();
				Toast.makeText(getActivity(),
						R.string.activate_gps_accuracy, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * The idle state: the fixed circles and the localize button, no loader.
	 */
	private void showIdle() {
		Util.hide(movingCircles, 500);
		Util.show(fixedCircles, 500);
		localizeButton.setVisibility(View.VISIBLE);
		localizeLoader.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void search() {
		Category category = categoryManager.getCategory();
		// Both requests send the same category id, location and user id with this fragment as
		// listener, so each reply reaches one of the four callbacks below.
		Network.getSpotsByLocation(category.getId(), 1,
				location, Settings.getUserID(), this);
		Network.getRidersByLocation(category.getId(), 1, location, Settings.getUserID(), this);
		
		// The tracked label is the position as "latitude; longitude".
		Util.trackEvent(FreeSpot.EVENT_SEARCH_POSITION, "click",
				location.getLatitude() + "; " + location.getLongitude(), null);
	}

	@Override
	public void onSpotsLoaded(List<Spot> spots) {
		// Cached whatever tab is visible so that switching tabs later can draw it; while the
		// riders tab shows, the loader stays until riders answer.
		currentSpots = spots;
		
		if(spotListDisplaying){
			Util.hide(movingCircles, 500);
			localizeButton.setVisibility(View.GONE);
			localizeLoader.setVisibility(View.GONE);

			// Sizes are never negative, so these two branches cover every list.
			if (spots.size() == 0) {
				spotsList.setVisibility(View.GONE);
				noSpots.setVisibility(View.VISIBLE);
			} else if (spots.size() > 0) {
				adapter.clear();
				adapter.addAll(spots);
				adapter.notifyDataSetChanged();
				
				noSpots.setVisibility(View.GONE);
				spotsList.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onSpotsError() {
		// Either failed request resets to idle, even if the other request succeeds later.
		showIdle();
		// The fragment may be detached when the reply arrives, so the toast needs a live activity.
		if (getActivity() != null) {
			Toast.makeText(getActivity(), R.string.unknow_error, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Updates the category and returns to the idle view; no search call is made here.
	 */
	public void changeCategory(Category newCategory) {
		categoryManager.changeCategory(newCategory);
		showIdle();
	}

	@Override
	public void onRidersError() {
		showIdle();
		if (getActivity() != null) {
			Toast.makeText(getActivity(), R.string.unknow_error, Toast.LENGTH_SHORT)
					.show();
		}
		
	}

	@Override
	public void onRidersLoaded(List<Rider> riders) {
		// Mirrors onSpotsLoaded: riders are cached always, but the views change only when the
		// riders tab is selected.
		currentRiders = riders;

		if(!spotListDisplaying){
			Util.hide(movingCircles, 500);
			localizeButton.setVisibility(View.GONE);
			localizeLoader.setVisibility(View.GONE);

			if (currentRiders.size() == 0) {
				noRiders.setVisibility(View.VISIBLE);
				ridersList.setVisibility(View.GONE);
			} else if (currentRiders.size() > 0) {
				riderAdapter.clear();
				riderAdapter.addAll(currentRiders);
				riderAdapter.notifyDataSetChanged();
				
				noRiders.setVisibility(View.GONE);
				ridersList.setVisibility(View.VISIBLE);
			}
		}
	}
}
