/*
 * Shows a searchable list of spots. On creation it loads the latest spots. The search button sends
 * the typed query and the chosen category to Network, whose callbacks come back into this
 * fragment. The results area holds three views (a progress view, the list and an empty-result
 * view), and each step sets which of them is visible. A category change is saved in Settings and
 * passed up to MainActivity, which forwards it to the other tabs, including back into
 * changeCategory here.
 */
package com.galmefen.freespot.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.galmefen.freespot.CategoryManager;
import com.galmefen.freespot.FreeSpot;
import com.galmefen.freespot.Network;
import com.galmefen.freespot.R;
import com.galmefen.freespot.Settings;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.adapter.SpotAdapter;
import com.galmefen.freespot.model.Category;
import com.galmefen.freespot.model.Spot;

import java.util.List;

public class FragmentSearch extends Fragment implements Network.SpotsListener, CategoryManager.OnCategoryChangedListener {
    private static final String TAG = FragmentSearch.class.getSimpleName();

    private SpotAdapter adapter;
    private CategoryManager categoryManager;
    private EditText searchText;
    /**
     * The click handler and the load callback set these three views so that only one of them shows
     * at a time.
     */
    private View searchingView;
    private ListView spotsList;
    private View noSpotsView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        Button categoryButton = (Button) rootView.findViewById(R.id.sports_button);
        ViewGroup categoriesView = (ViewGroup) rootView.findViewById(R.id.sports);
        searchText = (EditText) rootView.findViewById(R.id.search_input);
        noSpotsView = rootView.findViewById(R.id.no_spots);
        searchingView = rootView.findViewById(R.id.searching);

        // The fragment is registered as the change listener, which is how onCategoryChanged gets
        // called.
        categoryManager = new CategoryManager(getActivity(), categoryButton, categoriesView, this);
        // The starting category has id -1 and the last-added label, matching the list that
        // getLastSpots loads at the end of this method.
        categoryManager.changeCategory(new Category(-1, getString(R.string.ten_last_added_spot)));

        spotsList = (ListView) rootView.findViewById(R.id.spots_list);

        adapter = new SpotAdapter(getActivity());
        spotsList.setAdapter(adapter);
        spotsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the clicked spot by its id; from this screen the color extra is always 0.
                Intent i = new Intent(getActivity(), SpotActivity.class);
                i.putExtra("color", 0);
                i.putExtra("spot", adapter.getItem(position).getId());
                startActivity(i);
            }
        });

        rootView.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check()) {
                    String search = searchText.getText().toString();

                    // The category id is sent as the event's numeric value, cast to long.
                    Util.trackEvent(FreeSpot.EVENT_SEARCH_CITY, "click", search, (long) categoryManager.getCategory().getId());

                    // Only the progress view shows while the request runs; onSpotsLoaded or
                    // onSpotsError hides it again.
                    searchingView.setVisibility(View.VISIBLE);
                    spotsList.setVisibility(View.GONE);
                    noSpotsView.setVisibility(View.GONE);

                    // Always asks for page 1 and sends the untrimmed text; results arrive in
                    // onSpotsLoaded or onSpotsError on this fragment.
                    Network.getSpotsByQuery(categoryManager.getCategory().getId(), 1, search, Settings.getUserID(), FragmentSearch.this, getActivity());

                    // Dismiss keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                }
            }
        });

        // Fills the list with the latest spots before any search, through the same onSpotsLoaded
        // callback.
        Network.getLastSpots(1, this, getActivity());

        return rootView;
    }

    /**
     * Returns true only when a category is set and the query has non-blank text. For example, "  "
     * trims to length 0 and shows the enter-query toast. The category check comes first, so with
     * both missing only the category toast appears.
     */
    private boolean check() {
        if (categoryManager.getCategory() == null) {
            Toast.makeText(getActivity(), R.string.search_must_choose_sport, Toast.LENGTH_SHORT).show();
        } else if (searchText.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), R.string.search_must_enter_query, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onSpotsLoaded(List<Spot> spots) {
        searchingView.setVisibility(View.GONE);

        // A non-empty result replaces the whole adapter content. An empty one leaves the old items
        // in the adapter but hides the list behind the no-spots view.
        if (spots.size() > 0) {
            adapter.clear();
            adapter.addAll(spots);
            adapter.notifyDataSetChanged();

            noSpotsView.setVisibility(View.GONE);
            spotsList.setVisibility(View.VISIBLE);
        } else {
            spotsList.setVisibility(View.GONE);
            noSpotsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSpotsError() {
        searchingView.setVisibility(View.GONE);
        // The toast needs a context, so none is shown when the fragment has no activity.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.unknow_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCategoryChanged() {
        Category category = categoryManager.getCategory();
        // Saves the choice, then lets MainActivity forward it to the other tab fragments; the cast
        // expects the host to be MainActivity.
        Settings.setCategory(category);
        ((MainActivity) getActivity()).changeCategory(category);
        // All result views are hidden because what they showed belonged to the previous category.
        searchingView.setVisibility(View.GONE);
        noSpotsView.setVisibility(View.GONE);
        spotsList.setVisibility(View.GONE);
    }

    /**
     * Entry point MainActivity uses to push a category chosen in another tab into this fragment's
     * manager.
     */
    public void changeCategory(Category newCategory) {
        categoryManager.changeCategory(newCategory);
    }
}
