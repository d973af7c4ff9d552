/*
 * Profile screen that switches between a signed-out panel (a sign-in button and a registration
 * form) and a signed-in panel showing the user's picture, name and details. The signed-in panel
 * has three tab-like buttons that swap between the user's own spots, favourite spots and
 * conversations, each filled from Db. onCreateView binds every view and listener, then picks a
 * panel from the stored connected flag. onResume makes the same choice again, refreshes the spot
 * list, and asks Network.getUser for changes when the last sync is over an hour old. onUserLoaded
 * receives that result, stamps the sync time and stores the returned data in Db.
 */
package com.galmefen.freespot.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmefen.freespot.Db;
import com.galmefen.freespot.Network;
import com.galmefen.freespot.R;
import com.galmefen.freespot.Settings;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.adapter.ConversationAdapter;
import com.galmefen.freespot.adapter.SpotAdapter;
import com.galmefen.freespot.model.Conversation;
import com.galmefen.freespot.model.Message;
import com.galmefen.freespot.model.Spot;
import com.galmefen.freespot.model.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.SortedMap;

/**
 * Implementing Network.GetUserListener lets this fragment pass itself as the callback to
 * Network.getUser in onResume, which leads to onUserLoaded or onUserError.
 */
public class FragmentProfile extends Fragment implements Network.GetUserListener {

	private View rootView;
	/**
	 * fragmentProfile is the signed-out panel and fragmentProfileConnected the signed-in one;
	 * onCreateView and onResume always leave exactly one of them visible.
	 */
	private LinearLayout fragmentProfile, fragmentProfileConnected;

	// champs profil connecté
	private ImageView profileImageView;
	private TextView nameUserTextView;
	private TextView infosUserTextView; // (nom_sport, ville, pays)
	private Button modifyButton;
	/**
	 * Request code passed with the UserActivity intent when the modify button is clicked.
	 */
	protected static final int PROFILE_EDIT = 1000;
	// Layout et ListView de mes spots
	private LinearLayout mySpotsLayout;
	private ListView mySpotsListView;
	private TextView noSpotTextView;
	/**
	 * The three adapters are created empty once in onCreateView; the touch handlers and
	 * refreshMySpots clear and refill them from Db each time.
	 */
	private SpotAdapter mySpotsAdapter;
	// Layout et ListView de mes spots favoris
	private LinearLayout myFavoritesLayout;
	private TextView noFavoritesTextView;
	private ListView favoritesListView;
	private SpotAdapter favoritesAdapter;
	// layout et listView de mes conversations
	private LinearLayout myConversationsLayout;
	private TextView noConversationsTextView;
	private ListView conversationsListView;
	private ConversationAdapter conversationsAdapter;
	private Button displayMySpots;
	private Button displayMyFavorites;
	private Button displayMessages;

	// champs connexion
	private Button btnSignIn;

	// champs création
	private EditText etLastName;
	private EditText etFirstName;
	private EditText etMail;
	private EditText etPassword;
	private LinearLayout layoutRegister;
	private Button btnRegister;

	private static final String TAG = FragmentProfile.class.getSimpleName();

	/**
	 * These preference keys hold a sync time in seconds, stored as a string. onUserLoaded always
	 * writes the same value to both, and onResume passes both back to Network.getUser.
	 */
	private static final String LAST_UPDATE_SPOT_KEY = "last_update_spot";
	private static final String LAST_UPDATE_MESSAGE_KEY = "last_update_message";

	/**
	 * Hanlde to access shared preferences
	 */
	private SharedPreferences _preferences;

	/**
	 * Seconds timestamp taken in onResume just before the sync request. onUserLoaded stores this
	 * value rather than the time the reply arrived, so the next sync starts from when this request
	 * was sent.
	 */
	private long now;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_profile, container,
				false);

		// Private "data" preferences file that holds the two last-update keys. It must be opened
		// here, because onResume reads it right after this view is created.
		_preferences = getActivity().getSharedPreferences("data", Activity.MODE_PRIVATE);

		// profil non connecté
		fragmentProfile = (LinearLayout) rootView.findViewById(R.id.profile);
		fragmentProfileConnected = (LinearLayout) rootView
				.findViewById(R.id.profile_connected);

		// profil_connected
		profileImageView = (ImageView) rootView.findViewById(R.id.iv_user);
		nameUserTextView = (TextView) rootView.findViewById(R.id.tv_user_name);
		infosUserTextView = (TextView) rootView
				.findViewById(R.id.tv_user_infos);
		modifyButton = (Button) rootView.findViewById(R.id.btn_modify);
		// mes spots
		mySpotsLayout = (LinearLayout) rootView
				.findViewById(R.id.my_spots_layout);
		noSpotTextView = (TextView) rootView.findViewById(R.id.fpc_no_spots);
		mySpotsListView = (ListView) rootView.findViewById(R.id.my_spots_list);
		// Adapter et ajout
		mySpotsAdapter = new SpotAdapter(getActivity());
		mySpotsListView.setAdapter(mySpotsAdapter);
		// mes favoris
		myFavoritesLayout = (LinearLayout) rootView
				.findViewById(R.id.my_favorites_layout);
		noFavoritesTextView = (TextView) rootView
				.findViewById(R.id.no_favorites);
		favoritesListView = (ListView) rootView
				.findViewById(R.id.my_favorites_list);
		favoritesAdapter = new SpotAdapter(getActivity());
		favoritesListView.setAdapter(favoritesAdapter);
		// messages
		myConversationsLayout = (LinearLayout) rootView
				.findViewById(R.id.my_conversations_layout);
		noConversationsTextView = (TextView) rootView
				.findViewById(R.id.no_conversations);
		conversationsListView = (ListView) rootView
				.findViewById(R.id.my_conversations_list);
		conversationsAdapter = new ConversationAdapter(getActivity());
		conversationsListView.setAdapter(conversationsAdapter);

		displayMySpots = (Button) rootView.findViewById(R.id.my_spots);
		displayMyFavorites = (Button) rootView.findViewById(R.id.my_favorites);
		displayMessages = (Button) rootView.findViewById(R.id.messages);

		// profil_sign_in.xml
		btnSignIn = (Button) rootView.findViewById(R.id.btn_sign_in);

		// layout création
		etLastName = (EditText) rootView.findViewById(R.id.et_lastname);
		etFirstName = (EditText) rootView.findViewById(R.id.et_firstname);
		etMail = (EditText) rootView.findViewById(R.id.et_mail);
		etPassword = (EditText) rootView.findViewById(R.id.et_password);
		layoutRegister = (LinearLayout) rootView
				.findViewById(R.id.layout_register_profile);
		btnRegister = (Button) rootView.findViewById(R.id.btn_profile_register);
		// evenement modifier profil
		modifyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intentUser = new Intent(getActivity(),
						UserActivity.class);
				startActivityForResult(intentUser, PROFILE_EDIT);
			}
		});

		// evenement afficher mes spots
		displayMySpots.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					displayMySpots.setTextColor(getResources().getColor(
							R.color.white));
					displayMyFavorites.setTextColor(getResources().getColor(
							R.color.red));
					displayMessages.setTextColor(getResources().getColor(
							R.color.red));

					// setBackground exists from Jelly Bean onward; older devices take the
					// setBackgroundDrawable branch. The NewApi lint suppression relies on this
					// version guard.
					if (Util.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
						displayMySpots.setBackground(getResources()
								.getDrawable(R.drawable.button_state_left_select));
						displayMyFavorites
								.setBackground(getResources()
										.getDrawable(
												R.drawable.button_state_middle_unselect));
						displayMessages
								.setBackground(getResources()
										.getDrawable(
												R.drawable.button_state_right_unselect));
					} else {
						displayMySpots.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.button_state_left_select));
						displayMyFavorites
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.button_state_middle_unselect));
						displayMessages
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.button_state_right_unselect));
					}

					myFavoritesLayout.setVisibility(View.GONE);
					myConversationsLayout.setVisibility(View.GONE);
					mySpotsLayout.setVisibility(View.VISIBLE);
					// The spots are fetched before the connected check. When the user is signed
					// out they are ignored and the empty message is shown instead.
					SortedMap<Integer, Spot> mySpots = Db.getMySpots(Settings
							.getUserID());
					// Si l'utilisateur n'est pas connecté
					if (!Settings.isConnected()) {
						noSpotTextView.setVisibility(View.VISIBLE);
						mySpotsListView.setVisibility(View.GONE);
					} else {
						// A null map and an empty map both show the empty message. The adapter is
						// cleared only when there is data, so its old rows stay behind in the
						// hidden list.
						if (mySpots != null && mySpots.size() > 0) {
							mySpotsAdapter.clear();
							for (Map.Entry<Integer, Spot> s : mySpots.entrySet()) {
								mySpotsAdapter.add(s.getValue());
							}
							noSpotTextView.setVisibility(View.GONE);
							mySpotsListView.setVisibility(View.VISIBLE);
						} else {
							noSpotTextView.setVisibility(View.VISIBLE);
							mySpotsListView.setVisibility(View.GONE);
						}
					}
				}
				return false;
			}
		});

		// evenement afficher mes favoris
		displayMyFavorites.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					displayMySpots.setTextColor(getResources().getColor(
							R.color.red));
					displayMyFavorites.setTextColor(getResources().getColor(
							R.color.white));
					displayMessages.setTextColor(getResources().getColor(
							R.color.red));

					if (Util.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
						displayMySpots
								.setBackground(getResources().getDrawable(
										R.drawable.button_state_left_unselect));
						displayMyFavorites
								.setBackground(getResources().getDrawable(
										R.drawable.button_state_middle_select));
						displayMessages
								.setBackground(getResources()
										.getDrawable(
												R.drawable.button_state_right_unselect));
					} else {
						displayMySpots
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.button_state_left_unselect));
						displayMyFavorites
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.button_state_middle_select));
						displayMessages
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.button_state_right_unselect));
					}

					mySpotsLayout.setVisibility(View.GONE);
					myConversationsLayout.setVisibility(View.GONE);
					myFavoritesLayout.setVisibility(View.VISIBLE);

					// An empty favourites map shows the empty message. Otherwise the adapter is
					// rebuilt in the map's key order and the item click listener is set again on
					// each pass.
					SortedMap<Integer, Spot> favorites = Db.getFavoriteSpots();
					if (favorites.size() == 0) {
						noFavoritesTextView.setVisibility(View.VISIBLE);
						favoritesListView.setVisibility(View.GONE);
					} else {
						favoritesAdapter.clear();
						// On vient ajouter les nouveaux spots
						for (Map.Entry<Integer, Spot> s : favorites.entrySet()) {
							favoritesAdapter.add(s.getValue());
						}
						noFavoritesTextView.setVisibility(View.GONE);
						favoritesListView.setVisibility(View.VISIBLE);

						favoritesListView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> adapterView,
											View view, int position, long id) {
										// Only the spot id is sent, under the "spot" extra, taken
										// from the adapter row at the clicked position.
										Intent spotActivity = new Intent(
												getActivity(),
												SpotActivity.class);
										spotActivity
												.putExtra(
														"spot",
														favoritesAdapter
																.getItem(position)
																.getId());
										startActivity(spotActivity);
									}
								});
					}
				}
				return false;
			}
		});

		// evenement afficher mes conversations
		displayMessages.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					displayMySpots.setTextColor(getResources().getColor(
							R.color.red));
					displayMyFavorites.setTextColor(getResources().getColor(
							R.color.red));
					displayMessages.setTextColor(getResources().getColor(
							R.color.white));

					if (Util.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
						displayMySpots
								.setBackground(getResources().getDrawable(
										R.drawable.button_state_left_unselect));
						displayMyFavorites
								.setBackground(getResources()
										.getDrawable(
												R.drawable.button_state_middle_unselect));
						displayMessages
								.setBackground(getResources().getDrawable(
										R.drawable.button_state_right_select));
					} else {
						displayMySpots
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.button_state_left_unselect));
						displayMyFavorites
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.button_state_middle_unselect));
						displayMessages
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.button_state_right_select));
					}

					mySpotsLayout.setVisibility(View.GONE);
					myFavoritesLayout.setVisibility(View.GONE);
					myConversationsLayout.setVisibility(View.VISIBLE);
					// récuperer les conversations
					SortedMap<Integer, Conversation> myConversations = Db
							.getConversationByUser();
					// When the map is null, neither the message nor the list visibility changes,
					// so they keep their earlier state.
					if (myConversations != null) {
						if (myConversations.size() == 0) {
							noConversationsTextView.setVisibility(View.VISIBLE);
							conversationsListView.setVisibility(View.GONE);
						} else {
							conversationsAdapter.clear();
							// On vient ajouter les nouvelles conversations
							for (Map.Entry<Integer, Conversation> m : myConversations
									.entrySet()) {
								conversationsAdapter.add(m.getValue());
							}
							noConversationsTextView.setVisibility(View.GONE);
							conversationsListView.setVisibility(View.VISIBLE);
						}
					}
				}
				return false;
			}
		});

		// click du bouton connexion
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), SignInActivity.class);
				startActivity(intent);
			}
		});

		// click du bouton enregistrer
		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// cache le clavier quand on appui sur enregistre
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etLastName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(etFirstName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(etMail.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

				// When check() fails it has already shown a toast for the first bad field, and
				// nothing is sent to the network.
				if (check()) {
					String lastName = etLastName.getText().toString();
					String firstName = etFirstName.getText().toString();
					String mail = etMail.getText().toString();
					String password = etPassword.getText().toString();

					final User user = new User();
					// The user is built with the id currently stored in Settings. On success, the
					// id returned by the server replaces it.
					user.setId(Settings.getUserID());
					user.setLastName(lastName);
					user.setFirstName(firstName);
					user.setMail(mail);
					user.setPassword(password);

					final Dialog dialog = ProgressDialog.show(getActivity(),
							getString(R.string.user_save),
							getString(R.string.user_saving));

					Network.saveUser(user, null, true, new Network.UserListener() {

						@Override
						public void onUserError(int error) {
							dialog.dismiss();
							// CODE_EMAIL_TAKEN gets its own message; any other code is formatted
							// into R.string.error, so the user sees the number.
							if (error == Util.CODE_EMAIL_TAKEN) {
								Toast.makeText(getActivity(),
										R.string.mail_already_taken,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										getActivity(),
										getString(R.string.error, error),
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onUserSaved(int user_id, String picUrl,
								String picSmallUrl) {
							// la connexion retourne l'identifiant user. on l'enregistre						
							Settings.setUserID(user_id);
							Settings.setUserLastname(user.getLastName());
							Settings.setUserFirstname(user.getFirstName());
							Settings.setUserMail(user.getMail());
							Settings.setUserPassword(user.getPassword());

							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setTitle(R.string.user_saved);
							builder.setMessage(R.string.user_saved_info);
							builder.setNeutralButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							AlertDialog alert = builder.create();
							// The dismiss listener is empty, so closing the alert has no further
							// effect.
							alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
								}
							});
							alert.show();

							// fermer le spinner
							dialog.dismiss();
							// Setting accountAlreadyCreated to 1 makes onResume hide the
							// registration form from then on. INVISIBLE keeps the form's space in
							// the layout, unlike GONE.
							Util.saveInt("accountAlreadyCreated", 1);
							layoutRegister.setVisibility(View.INVISIBLE);
						}
					});
				}

			}
		});

		// clic sur un de mes spots : ouvre l'édition du spot
		mySpotsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				/* modifie le spot */
				Intent addSpotActivity = new Intent(getActivity(),
						AddSpotActivity.class);
				// passe le spot en paramètre à addSpot pour être modifié
				Spot spot = mySpotsAdapter.getItem(position);
				// Modifie l'id level par le libellé
				String[] levels = getResources().getStringArray(
						R.array.levels);
				// The level enum's ordinal indexes R.array.levels, so the array order must match
				// the enum order; for example, ordinal 2 picks the third label.
				String level = levels[spot.getLevel().ordinal()];
				// Modifie l'id category dans le tableau category par le
				// libellé
				int idCategory = spot.getCategory();
				String category = Db.getCategoryById(idCategory).getName();
				spot.setLevelName(level);
				spot.setCategoryName(category);
				// On affecte le spot à l'intent
				addSpotActivity.putExtra("spot", spot);
				addSpotActivity.putExtra("add", false);
				startActivity(addSpotActivity);
			}
		});

		// affichage en fonction de l'état de connexion
		if (Util.getInt(Util.SHARED_PREFS_CONNECTED, 0) == 1) {
			rootView.findViewById(R.id.profile).setVisibility(View.GONE);
			rootView.findViewById(R.id.profile_connected).setVisibility(
					View.VISIBLE);
			getActivity().invalidateOptionsMenu();
		} else {
			// affiche écran de connexion.
			rootView.findViewById(R.id.profile).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.profile_connected).setVisibility(
					View.GONE);
			getActivity().invalidateOptionsMenu();
		}

		return rootView;
	}

	/**
	 * Rafrachit la liste des spots
	 */
	private void refreshMySpots() {
		// Récupération des spots de l'utilisateur connecté
		SortedMap<Integer, Spot> mySpots = Db.getMySpots(Settings.getUserID());

		// Si l'utilisateur n'est pas connecté
		if (!Settings.isConnected()) {
			noSpotTextView.setVisibility(View.VISIBLE);
			mySpotsListView.setVisibility(View.GONE);
		}

		else {
			if (mySpots.size() > 0) {
				mySpotsAdapter.clear();
				// On vient ajouter les nouveaux spots
				for (Map.Entry<Integer, Spot> m : mySpots.entrySet()) {

					mySpotsAdapter.add(m.getValue());
					mySpotsAdapter.notifyDataSetChanged();
				}
				noSpotTextView.setVisibility(View.GONE);
				mySpotsListView.setVisibility(View.VISIBLE);
			} else {
				noSpotTextView.setVisibility(View.VISIBLE);
				mySpotsListView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// affichage en fonction de l'état de connexion
		if (Util.getInt(Util.SHARED_PREFS_CONNECTED, 0) == 1) {

			// horodatage en secondes
			now = Calendar.getInstance().getTimeInMillis() / 1000;

			String lastUpdateSpot = _preferences.getString(LAST_UPDATE_SPOT_KEY, "");
			String lastUpdateMessage = _preferences.getString(LAST_UPDATE_MESSAGE_KEY, "");

			// si il y a une lastUpdate et que -1H vient de se passer
			if (!lastUpdateSpot.isEmpty() && now - Long.valueOf(lastUpdateSpot) > 3600L) {
				// update de tout ce qui s'est passé depuis la dernière mise à jour
				Network.getUser(FragmentProfile.this, lastUpdateSpot,
						lastUpdateMessage);
			}

			fragmentProfile.setVisibility(View.GONE);
			fragmentProfileConnected.setVisibility(View.VISIBLE);

			refreshMySpots();

			String url = Util.getString("picSmallUrl", ""); //récupérer le picture du user si il y a en une
			// A literal "null" string is treated the same as no picture. A value without "http" is
			// taken as a relative path and gets the app's server base prepended before Picasso
			// loads it.
			if (!url.isEmpty() && !url.equals("null")) {
				if (!url.contains("http")) {
					url = "http://app-host.example/" + url;
				}
				Picasso.with(getActivity()).load(url).into(profileImageView);
			} else {//si l'image n'a pas été chargé
				profileImageView.setImageResource(R.drawable.image_profile);
			}

			// The name and info lines are joined with single spaces, whatever Settings returns for
			// each part.
			nameUserTextView.setText(Settings.getUserFirstName() + " "
					+ Settings.getUserLastName());
			infosUserTextView.setText(Settings.getUserFavoriteSportName() + " "
					+ Settings.getUserCity() + " " + Settings.getUserCountry());

		} else {
			fragmentProfile.setVisibility(View.VISIBLE);
			fragmentProfileConnected.setVisibility(View.GONE);

			// The registration form stays visible until an account has been created, which is when
			// accountAlreadyCreated is set to 1 on save.
			if (Util.getInt("accountAlreadyCreated", 0) == 0) {
				layoutRegister.setVisibility(View.VISIBLE);
			} else {
				layoutRegister.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * controle les champs saisis (nom, prénom, mail)
	 * 
	 * @return true si les champs sont valides
	 */
	private boolean check() {
		String lastName = etLastName.getText().toString();
		String firstName = etFirstName.getText().toString();
		String mail = etMail.getText().toString();
		String password = etPassword.getText().toString();

		if (lastName.trim().isEmpty()) {
			Toast.makeText(getActivity(), R.string.must_enter_lastname,
					Toast.LENGTH_SHORT).show();
		} else if (firstName.trim().isEmpty()) {
			Toast.makeText(getActivity(), R.string.must_enter_firstname,
					Toast.LENGTH_SHORT).show();
		} else if (!Util.isValidEmail(mail)) {
			Toast.makeText(getActivity(), R.string.must_enter_mail,
					Toast.LENGTH_SHORT).show();
		} else
			return true;

		return false;
	}

	@Override
	public void onUserLoaded(ArrayList<Spot> listSpots, ArrayList<Conversation> listConversations,
			ArrayList<Message> listMessages) {
		//on enregistre la dernière mise à jour
		SharedPreferences.Editor prefEditor = _preferences.edit();
		prefEditor.putString(LAST_UPDATE_SPOT_KEY, String.valueOf(now));
		prefEditor.putString(LAST_UPDATE_MESSAGE_KEY, String.valueOf(now));
		// commit writes synchronously, so the new timestamp is on disk before the Db inserts
		// start.
		prefEditor.commit();

		//on remplit la base de données avec les spots obtenus
		for (Spot spot : listSpots) {
			Db.insertSpot(spot);
		}

		//on remplit la base de données avec les conversation obtenus
		for (Conversation conversation : listConversations) {
			Db.insertConversation(conversation);
		}

		//on remplit la base de données avec les messages obtenus
		for (Message message : listMessages) {
			Db.insertMessage(message);
		}
	}

	/**
	 * On failure, neither timestamp is updated, so the next onResume past the one-hour window asks
	 * again from the same starting point.
	 */
	@Override
	public void onUserError() {
		//rien
	}
}
