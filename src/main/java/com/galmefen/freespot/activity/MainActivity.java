/*
 * Hosts the app's four main screens in a ViewPager whose pages are also action-bar tabs. Swiping
 * selects the matching tab, and selecting a tab moves the pager, updates the menu, sets the title
 * and logs an analytics event. The pager adapter keeps a reference to each fragment it creates so
 * that changeCategory can pass a category from one tab to the others. The launch intent can pick
 * the starting page, and on creation the current user id is stored on the Parse installation. The
 * options menu toggles a rider-details overlay, opens the about screen or logs out.
 */
package com.galmefen.freespot.activity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmefen.freespot.Db;
import com.galmefen.freespot.FreeSpot;
import com.galmefen.freespot.R;
import com.galmefen.freespot.Settings;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.model.Category;
import com.galmefen.freespot.model.RiderHighlighted;
import com.parse.ParseInstallation;

import org.json.JSONArray;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    public static final String CLOSE_APP_ACTION = "CLOSE_APP_ACTION";

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Index of the selected tab, 0 to 3; read whenever the menu is built to decide which items are
     * visible.
     */
    private int currentTab = 0;
    /**
     * Kept from onCreateOptionsMenu so onTabSelected can change item visibility later; null until
     * the menu is first created.
     */
    private Menu menu;
    /**
     * addSpotFragment, searchFragment, localisationFragment and profileFragment are assigned only
     * in SectionsPagerAdapter.getItem, so each stays null until the pager creates that page.
     */
    private FragmentAddSpot addSpotFragment;
    private FragmentSearch searchFragment;
    private FragmentLocalisation localisationFragment;
    private FragmentProfile profileFragment;
    private FragmentProfile profileFragmentConnected;
    private SharedPreferences _preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // The same "data" preferences file that SignInActivity writes; it is passed to
        // Util.disconnect on logout.
        _preferences = getSharedPreferences("data", Context.MODE_PRIVATE);

        Log.d("MA", _preferences.getString("remember",""));

        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Create the adapter that will return a fragment for each of the primary sections
        // of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // With four pages, a limit of 3 keeps every page alive once created from any position, so
        // fragments and their state survive swiping away.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // When swiping between different sections, select the corresponding tab
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar in step with swipes; selecting the tab then runs
                // onTabSelected, which sets the pager to the same page.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with a custom view showing the section title from
            // resources. Also specify this Activity object, which implements
            // the TabListener interface, as the callback (listener) for when
            // this tab is selected.
        	ActionBar.Tab tab = actionBar.newTab().setTabListener(this);
        	// Each tab uses a custom view labelled with entry i of the sections array, the same
        	// array that sets the page count, so tabs and pages line up one to one.
        	View tabView = View.inflate(this, R.layout.tab_layout, null);
        	tabView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        	TextView tabText = (TextView) tabView.findViewById(R.id.text);
            System.out.println(getResources().getStringArray(R.array.sections)[i]);
        	tabText.setText(getResources().getStringArray(R.array.sections)[i]);
        	tabText.setTextColor(getResources().getColor(R.color.light_grey));
        	tab.setCustomView(tabView);
            actionBar.addTab(tab);
        }

        // Extras choose the starting page, checked in order: profile page 3 wins over spots list
        // 1, which wins over chat 2. SignInActivity always sets profileFragment.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("profileFragment", false)) {
                mViewPager.setCurrentItem(3);
            } else if (extras.getBoolean("spotsList", false)) {
                mViewPager.setCurrentItem(1);
            } else if (extras.getBoolean("chat", false)) {
                mViewPager.setCurrentItem(2);
            }
        }

        Util.trackEvent(FreeSpot.EVENT_OPEN, "open", "", null);

        // The user id is stored under user_id on the Parse installation as a one-element JSON
        // array and saved in the background.
        JSONArray user_id=new JSONArray();
        user_id.put(Settings.getUserIDString());
        ParseInstallation parseInstall = ParseInstallation.getCurrentInstallation();
        parseInstall.put("user_id",user_id);
        parseInstall.saveInBackground();


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, pMenu);

        menu = pMenu;

        if (menu != null) {
            MenuItem itemDisconnect = menu.findItem(R.id.action_disconnect);
            MenuItem itemPictureDetails = menu.findItem(R.id.action_picture_details);
            MenuItem itemAbout = menu.findItem(R.id.action_about);
            // Tab 0 shows picture details and about, and tabs 1 and 2 show only about. Tab 3 shows
            // about plus disconnect, and disconnect only when the connected flag saved by
            // SignInActivity equals 1.
            switch (currentTab) {
                case 0:
                    itemDisconnect.setVisible(false);
                    itemPictureDetails.setVisible(true);
                    itemAbout.setVisible(true);
                    break;
                case 1:
                case 2:
                    itemDisconnect.setVisible(false);
                    itemPictureDetails.setVisible(false);
                    itemAbout.setVisible(true);
                    break;
                case 3:
                    itemPictureDetails.setVisible(false);
                    itemAbout.setVisible(true);
                    if (Util.getInt(Util.SHARED_PREFS_CONNECTED, 0) == 1) {
                        itemDisconnect.setVisible(true);
                    } else {
                        itemDisconnect.setVisible(false);
                    }
                    break;
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_picture_details:
                View pictureDetails = findViewById(R.id.picture_details);
                View welcomeButtons = findViewById(R.id.welcome_buttons);

                // Works as a toggle. A hidden overlay is filled from the stored rider and shown,
                // with the welcome buttons dimmed to half opacity; a visible one is hidden and the
                // buttons restored. With no rider in Db nothing changes.
                if (pictureDetails.getVisibility() == View.GONE) {
                    RiderHighlighted rider = Db.getRider();

                    if (rider != null) {
                        TextView riderName = (TextView) pictureDetails.findViewById(R.id.rider_name);
                        TextView riderCategoryAge = (TextView) pictureDetails.findViewById(R.id.rider_category_age);
                        TextView riderDescription = (TextView) pictureDetails.findViewById(R.id.rider_description);

                        riderName.setText(rider.getFirstname() + " " + rider.getLastname());
                        // Sport and age are joined by a dash, with a fixed suffix after the age.
                        riderCategoryAge.setText(rider.getSport() + " - " + rider.getAge() + " ans");
                        riderDescription.setText(rider.getDescription());

                        pictureDetails.setVisibility(View.VISIBLE);
                        welcomeButtons.setAlpha(0.5f);
                    }
                } else {
                    pictureDetails.setVisibility(View.GONE);
                    welcomeButtons.setAlpha(1);
                }
                break;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.action_disconnect:
                // The activity finishes first, then Util.disconnect gets this class, the
                // preferences and the keys of the session cookie, profile image and both
                // last-update times.
                finish();
                Util.disconnect(this, MainActivity.class, _preferences, new String[]{Util.SHARED_PREFS_SESSION_COOKIE, Util.SHARED_PREFS_IMAGE_PROFILE, Util.SHARED_PREFS_LAST_UPDATE_SPOT, Util.SHARED_PREFS_LAST_UPDATE_MESSAGE});
                mViewPager.setCurrentItem(0);
                break;
        }
        return true;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
        // The index is saved before the menu update so that the switch below and any later menu
        // rebuild use the new tab.
        currentTab = tab.getPosition();

        if (menu != null) {
            MenuItem itemDisconnect = menu.findItem(R.id.action_disconnect);
            MenuItem itemPictureDetails = menu.findItem(R.id.action_picture_details);
            MenuItem itemAbout = menu.findItem(R.id.action_about);
            switch (currentTab) {
                case 0:
                    itemDisconnect.setVisible(false);
                    itemPictureDetails.setVisible(true);
                    itemAbout.setVisible(true);
                    break;
                case 1:
                case 2:
                    itemDisconnect.setVisible(false);
                    itemPictureDetails.setVisible(false);
                    itemAbout.setVisible(true);
                    break;
                case 3:
                    itemPictureDetails.setVisible(false);
                    itemAbout.setVisible(true);
                    if (Util.getInt(Util.SHARED_PREFS_CONNECTED, 0) == 1) {
                        itemDisconnect.setVisible(true);
                    } else {
                        itemDisconnect.setVisible(false);
                    }
                    break;
            }
            // Switching tabs also closes the rider overlay and undims the welcome buttons, but
            // only once the menu exists.
            findViewById(R.id.picture_details).setVisibility(View.GONE);
            findViewById(R.id.welcome_buttons).setAlpha(1);
        }

        // Each tab logs its own display event with the action "swipe" and sets its own action bar
        // title, whether the tab was tapped or reached by swiping.
        if (currentTab == 0) {
            Util.trackEvent(FreeSpot.DISPLAY_ADD_SPOT_FRAGMENT, "swipe", "", null);
            Util.setupActionBar(this, getString(R.string.app_name));
        } else if (currentTab == 1) {
            Util.trackEvent(FreeSpot.DISPLAY_SEARCH, "swipe", "", null);
            Util.setupActionBar(this, getString(R.string.search));
        } else if (currentTab == 2) {
            Util.trackEvent(FreeSpot.DISPLAY_LOCALISATION, "swipe", "", null);
            Util.setupActionBar(this, getString(R.string.spots_and_riders));
        } else if (currentTab == 3) {
            Util.trackEvent(FreeSpot.DISPLAY_PROFILE, "swipe", "", null);
            Util.setupActionBar(this, getString(R.string.profile));
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Builds a new fragment for pages 0 to 3 and records it in the matching field;
     * FragmentPagerAdapter calls getItem only when it has no fragment for that page yet.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    addSpotFragment = new FragmentAddSpot();
                    return addSpotFragment;
                case 1:
                    searchFragment = new FragmentSearch();
                    return searchFragment;
                case 2:
                    localisationFragment = new FragmentLocalisation();
                    return localisationFragment;
                case 3:
                    profileFragment = new FragmentProfile();
                    return profileFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            // The page count is the length of the sections array.
            return getResources().getStringArray(R.array.sections).length;
        }
    }

    /**
     * Called from FragmentSearch after a category change; forwards it to each tab fragment created
     * so far and skips null ones. The search fragment gets it too, even when it was the sender.
     */
    public void changeCategory(Category newCategory) {
        if (addSpotFragment != null) {
            addSpotFragment.changeCategory(newCategory);
        }
        if (localisationFragment != null) {
            localisationFragment.changeCategory(newCategory);
        }
        if (searchFragment != null) {
            searchFragment.changeCategory(newCategory);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this activity directly; the key is still passed to the superclass
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

}
