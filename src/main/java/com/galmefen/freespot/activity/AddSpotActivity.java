/*
 * Lets a user create a spot or edit an existing one through a form with a name, a comment, a sport
 * category, a level, a private flag, a camera photo and a position. onCreate fills the form either
 * from a Serializable "spot" extra, where an "add" flag chooses add or update mode, or, without
 * it, from a one-shot location lookup. It also wires the visible buttons to hidden spinners. The
 * send and update handlers take category and level from the spinner pick or from the existing
 * spot, validate with check(), build a Spot and hand it to Network. Network answers through
 * onSpotAdded, onSpotUpdated or onSpotError, which write to the local Db and dismiss the progress
 * dialog shown while sending.
 */
package com.galmefen.freespot.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.galmefen.freespot.Db;
import com.galmefen.freespot.FreeSpot;
import com.galmefen.freespot.Network;
import com.galmefen.freespot.R;
import com.galmefen.freespot.Settings;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.adapter.SpinnerAdapter;
import com.galmefen.freespot.model.Category;
import com.galmefen.freespot.model.Spot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Both network listener interfaces are implemented here, so this instance is the callback for
 * Network.addSpot and Network.updateSpot. Each callback dismisses dialog, so the dialog must be
 * shown right after the request is started.
 */
public class AddSpotActivity extends Activity implements Network.AddSpotListener, Network.UpdateSpotListener{

    /**
     * Request codes are matched in onActivityResult. A picture result under SELECT_PICTURE or
     * CAMERA_PIC_REQUEST is read back from imageUri, and the photo area starts the camera with
     * CAMERA_PIC_REQUEST.
     */
    private static final int SELECT_PICTURE = 2;
    private static final int CAMERA_PIC_REQUEST = 1;
    private static final int LOCATION_REQUEST = 3;
    private static final int PROFILE_EDIT = 4;
    /**
     * Also formatted into the refusal toast that check() shows.
     */
    private static final int MAX_PRIVATE_SPOTS = 3;

    private EditText nameInput;
    private EditText commentInput;
    private Button sendButton;
    private Button updateButton;
    private List<Category> categories;
    /**
     * Stays null in plain add mode; it is set only when both the "spot" and "add" extras are
     * present.
     */
    private Spot spotExisting;
    private CheckBox privateCheckbox;
    /**
     * A latitude and longitude that are both 0 count as no position, and check() then refuses to
     * send.
     */
    private double latitude;
    private double longitude;
    private static LocationManager mLocManager;
    private ImageView photoView;
    private View addPhotoView, photoWrapper;
    /**
     * A fresh MediaStore entry, created on each tap of the photo area, that the camera writes into
     * and onActivityResult reads back.
     */
    private Uri imageUri;
    private Spinner categorySpinner;
    private Spinner levelSpinner;
    private ArrayAdapter<String> categoryAdapter;
    private ArrayAdapter<String> levelAdapter;
    private Button categoryButton;
    private Button levelButton;
    private Button locationButton;
    private ProgressDialog dialog;
    private Bundle bundle;
    /**
     * Absolute path of the local new_spot.png once a photo is taken, or once it is found after a
     * failed server load. Null means no new photo, which blocks adding but not updating.
     */
    private String pictureURL;
    /**
     * False only when the "add" extra is explicitly false, which switches the screen to update
     * mode.
     */
    private Boolean addSpot;
    private View privateLayout;

    /**
     * Spinner positions; -1 means no pick has been recorded, so the send handlers fall back to the
     * existing spot.
     */
    private int selectedCategory = -1;
    private int selectedLevel = -1;

    /**
     * Resolved only when send or update is tapped; check() reads them together with the spinner
     * positions.
     */
    private int category = -1;
    private Spot.Level level = null;
    /**
     * Lets check() leave the spot being edited out of the private-spot count.
     */
    private int idSpotExisting = -1;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the extras are read, so only an explicit false "add" extra turns update mode
        // on.
        addSpot = true;
        setContentView(R.layout.activity_add_spot);

        nameInput = (EditText) findViewById(R.id.name_input);
        commentInput = (EditText) findViewById(R.id.comment_input);
        privateCheckbox = (CheckBox) findViewById(R.id.private_checkbox);
        photoView = (ImageView) findViewById(R.id.photo);
        addPhotoView = findViewById(R.id.add_photo);
        photoWrapper = findViewById(R.id.photo_wrapper);
        sendButton = (Button) findViewById(R.id.send_button);
        updateButton = (Button) findViewById(R.id.update_button);

        categoryButton = (Button) findViewById(R.id.category_button);
        levelButton = (Button) findViewById(R.id.level_button);
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categorySpinner.performClick();
            }
        });

        Util.setupActionBar(this, getString(R.string.action_add));

        bundle = getIntent().getExtras();

        // Both keys are required. A "spot" extra without an "add" key is ignored, and the form
        // opens empty with a location lookup.
        if (bundle != null && bundle.containsKey("spot") && bundle.containsKey("add")) {
            spotExisting = (Spot) bundle.getSerializable("spot");
            idSpotExisting = spotExisting.getId();
            nameInput.setText(spotExisting.getName());
            commentInput.setText(spotExisting.getComment());
            categoryButton.setText(spotExisting.getCategoryName());
            categoryButton.setTextColor(getResources().getColor(R.color.red));
            levelButton.setText(spotExisting.getLevelName());
            levelButton.setTextColor(getResources().getColor(R.color.red));
            privateCheckbox.setChecked(spotExisting.isPrivateSpot());

            // The picture loads asynchronously. On success pictureURL stays null, so an update
            // keeps the server picture, while a resent add fails the photo check.
            Network.getImageFromServer(spotExisting.getPicture(), new Network.ImageListener() {
                @Override
                public void onImageLoaded(Drawable image) {
                    photoView.setImageDrawable(image);
                    photoWrapper.setVisibility(View.VISIBLE);
                    addPhotoView.setVisibility(View.GONE);
                }

                @Override
                public void onImageError() {
                    // Si image introuvable en ligne on tente le chargement de la photo locale
                    File imgFile = new  File(Util.getImagePath("new_spot.png").getAbsolutePath());
                    // Falls back to the same new_spot.png file that onActivityResult writes. When
                    // the file exists, pictureURL points at it and that file is sent.
                    if(imgFile.exists()){
                        pictureURL = Util.getImagePath("new_spot.png").getAbsolutePath();
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        Drawable d = new BitmapDrawable(getResources(), myBitmap);
                        photoView.setImageDrawable(d);
                        photoWrapper.setVisibility(View.VISIBLE);
                        addPhotoView.setVisibility(View.GONE);
                    } else {
                        photoWrapper.setVisibility(View.GONE);
                        addPhotoView.setVisibility(View.VISIBLE);
                    }

                }
            });
            // Reusing the stored coordinates lets check() pass its position test without a new
            // lookup.
            latitude = spotExisting.getLatitude();
            longitude = spotExisting.getLongitude();

            // A false "add" swaps the send button for the update button and disables the photo
            // requirement in check().
            if (!bundle.getBoolean("add")) {
                sendButton.setVisibility(View.GONE);
                updateButton.setVisibility(View.VISIBLE);
                addSpot = false;
            }

        } else {
            // The app's own LocationManager fills the position through a callback. Until it fires,
            // latitude and longitude stay 0 and check() refuses to send.
            new com.galmefen.freespot.LocationManager().getLocation(this, new com.galmefen.freespot.LocationManager.LocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
            });
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // An empty MediaStore image row is inserted first and passed as EXTRA_OUTPUT, so the
        // camera stores the full image at imageUri rather than returning only a small bitmap.
        findViewById(R.id.photo_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays empty when there is neither a spinner pick nor an existing spot; check()
                // then rejects the send because category is still -1.
                String categoryName = "";

                if (selectedCategory == -1) {
                    if (spotExisting != null) {
                        category = spotExisting.getCategory();
                        categoryName = spotExisting.getCategoryName();
                    }
                } else {
                    category = categories.get(selectedCategory).getId();
                    categoryName = categories.get(selectedCategory).getName();
                }

                if (selectedLevel == -1) {
                    if (spotExisting != null) {
                        level = spotExisting.getLevel();
                    }
                } else {
                    // selectedLevel indexes Spot.Level.values() directly, so R.array.levels must
                    // list levels in the same order as the enum.
                    level = Spot.Level.values()[selectedLevel];
                }

                // Runs only after category and level have been resolved, because check() tests
                // both.
                if (check()) {
                    String name = nameInput.getText().toString();
                    String[] levelsName = getResources().getStringArray(R.array.levels);
                    String comment = commentInput.getText().toString();
                    boolean privateSpot = privateCheckbox.isChecked();
                    final Spot spot = new Spot();

                    spot.setName(name);
                    spot.setCategory(category);
                    spot.setCategoryName(categoryName);
                    spot.setLevel(level);
                    // The display name is looked up by the level's ordinal in the same levels
                    // array the spinner shows.
                    spot.setLevelName(levelsName[spot.getLevel().ordinal()]);
                    spot.setComment(comment);
                    spot.setUser(Settings.getUserID());
                    spot.setLatitude(latitude);
                    spot.setLongitude(longitude);
                    spot.setPicture(pictureURL);
                    spot.setPrivateSpot(privateSpot);

                    // Only a stored connected flag of 1 sends the spot now. Otherwise the built
                    // spot is handed to SignInActivity, no dialog is shown and this screen stays
                    // open.
                    if (Util.getInt(Util.SHARED_PREFS_CONNECTED, 0) == 1) {
                        Network.addSpot(spot, AddSpotActivity.this);
                        dialog = ProgressDialog.show(AddSpotActivity.this,
                                getString(R.string.send_spot), getString(R.string.sending_spot));
                    } else {
                        Intent intent = new Intent(getApplicationContext(), SignInActivity.class);
                        intent.putExtra("spot", spot);
                        startActivity(intent);
                    }
                }
            }
        });

        // Reachable only in update mode, so spotExisting is non-null whenever it is dereferenced
        // here.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedCategory == -1) {
                    category = spotExisting.getCategory();
                } else {
                    category = categories.get(selectedCategory).getId();
                }

                if (selectedLevel == -1) {
                    level = spotExisting.getLevel();
                } else {
                    level = Spot.Level.values()[selectedLevel];
                }

                if (check()) {
                    String name = nameInput.getText().toString();
                    String comment = commentInput.getText().toString();
                    boolean privateSpot = privateCheckbox.isChecked();

                    final Spot spot = new Spot();
                    // Carries the existing id so that the update targets the same spot.
                    spot.setId(spotExisting.getId());
                    spot.setName(name);
                    spot.setCategory(category);
                    spot.setLevel(level);
                    spot.setComment(comment);
                    spot.setUser(Settings.getUserID());
                    spot.setLatitude(latitude);
                    spot.setLongitude(longitude);
                    // A picture is attached only after a new photo or a local fallback file;
                    // otherwise the field is left unset.
                    if (pictureURL != null) {
                        spot.setPicture(pictureURL);
                    }
                    spot.setPrivateSpot(privateSpot);

                    Network.updateSpot(spot, AddSpotActivity.this);
                    dialog = ProgressDialog.show(AddSpotActivity.this,
                            getString(R.string.send_spot), getString(R.string.sending_spot));
                }

            }
        });

        categorySpinner = (Spinner) findViewById(R.id.category_spinner);
        levelSpinner = (Spinner) findViewById(R.id.level_spinner);

        // CHARGE LE TABLEAU DES NIVEAUX
        List<String> levels = new ArrayList<String>();
        // The levels are followed by a blank entry that the spinner starts on, so the level button
        // shows no level until one is chosen. With three levels, for example, the list has four
        // entries and the initial selection is index 3.
        for (String str : getResources().getStringArray(R.array.levels)) {
            levels.add(str);
        }
        levels.add("");

        levelAdapter = new SpinnerAdapter(this, R.layout.spinner_item, levels);
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(levelAdapter);

        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Records the pick and shows it on the button in red, which is the same styling
                // used when prefilling from an existing spot.
                if (position < levelAdapter.getCount()) {

                    levelButton.setText(levelAdapter.getItem(position));
                    levelButton.setTextColor(getResources().getColor(R.color.red));
                    selectedLevel = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        levelSpinner.setSelection(levels.size() - 1);

        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categorySpinner.performClick();
            }
        });

        levelButton = (Button) findViewById(R.id.level_button);
        levelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                levelSpinner.performClick();
            }
        });

        privateLayout = findViewById(R.id.private_layout);
        // Tapping anywhere in the private row toggles the checkbox.
        privateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privateCheckbox.toggle();
            }
        });

        // on set la hauteur de la photo
        findViewById(R.id.photo_area).getLayoutParams().height = (int) (getResources().getDisplayMetrics().widthPixels / 1.5f);

        // Must run after categorySpinner is looked up, because loadCategories sets that spinner's
        // adapter.
        loadCategories();

        // Tracking
        Util.trackView(FreeSpot.DISPLAY_ADD_SPOT_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored, and the form keeps its current photo and
        // position.
        if (resultCode == RESULT_OK) {

            if (requestCode == SELECT_PICTURE || requestCode == CAMERA_PIC_REQUEST) {

                Bitmap photo = null;

                // A failure to read the image is only logged; an earlier photo, if any, stays.
                try {
                    photo = MediaStore.Images.Media
                            .getBitmap(this.getContentResolver(), imageUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (photo != null) {
                    // On reduit la taille de l'image
                    photo = ThumbnailUtils.extractThumbnail(photo, 640*3/2, 640);

                    // A fixed name means each new photo overwrites the previous file; the
                    // server-image fallback in onCreate looks for this same file.
                    String filename = "new_spot.png";
                    Util.saveImage(photo, filename);
                    pictureURL = Util.getImagePath(filename).getAbsolutePath();
                    photoView.setImageBitmap(photo);
                    photoWrapper.setVisibility(View.VISIBLE);
                    addPhotoView.setVisibility(View.GONE);
                }

            } else if (requestCode == LOCATION_REQUEST && data.hasExtra("latitude") && data.hasExtra("longitude")) {

                latitude = data.getDoubleExtra("latitude", 0);
                longitude = data.getDoubleExtra("longitude", 0);
                // Shows the coordinates rounded to five decimals.
                locationButton.setText(round(latitude) + ", " + round(longitude));

            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The up arrow closes the screen, and every item is reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    // LISTENER FUNCTIONS
    @Override
    public void onSpotUpdated(Spot spot) {
        // Mirrors the server's updated spot into the local Db before closing, so the spot lists
        // that read Db stay current.
        Db.updateSpot(spot);
        Util.toastLog(getString(R.string.spot_updated));
        dialog.dismiss();
        finish();
    }

    @Override
    public void onSpotAdded(Spot spot) {
        // The tracked value is the id of the spot returned by the server.
        Util.trackEvent(FreeSpot.EVENT_SPOT_ADDED, "click", "", (long) spot.getId());
        Db.saveSpot(spot);
        Util.toastLog(getString(R.string.spot_added));
        dialog.dismiss();
        finish();

    }

    // ERROR FUNCTIONS
    @Override
    public void onSpotError(int code) {

        // format d'image non supporte
        if (code == Network.CODE_IMAGE_FORMAT_NOT_SUPPORTED) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.unsupported_format);
            builder.setMessage(R.string.unsupported_format_info);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();

        // profil incomplet
        } else if (code == Network.CODE_USER_NOT_ALIVE) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.profile_informations);
            // The user's stored mail address is formatted into the profile message.
            builder.setMessage(getString(R.string.profile_informations_info, Settings.getUserMail()));
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();

        // adresse introuvable
        } else if (code == Network.CODE_ADDRESS_NOT_FOUND) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.address_not_found);
            builder.setMessage(R.string.address_not_found_info);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();

        } else {

            Util.toastLog(getString(R.string.error, code));

        }

        dialog.dismiss();
    }

    public void loadCategories() {
        // Spinner positions match indexes in categories because the blank entry is appended after
        // the last category, and the send handlers rely on that.
        categories = Db.getCategories();
        List<String> categoriesList = new ArrayList<String>();
        for (Category cat : categories) {
            categoriesList.add(cat.getName());
        }
        categoriesList.add("");
        categoryAdapter = new SpinnerAdapter(this, R.layout.spinner_item, categoriesList);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);
        // Starts on the blank entry so the category button shows no category until the user picks
        // one.
        categorySpinner.setSelection(categoriesList.size() - 1);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position < categoryAdapter.getCount()) {

                    categoryButton.setText(categoryAdapter.getItem(position));
                    categoryButton.setTextColor(getResources().getColor(R.color.red));
                    selectedCategory = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Checks run in a fixed order: photo (add mode only), position, name, category, level, then
     * the private limit. The first failure shows its toast and returns false.
     */
    private boolean check() {

        if (pictureURL == null && addSpot) {

            Toast.makeText(this, R.string.must_choose_photo, Toast.LENGTH_SHORT).show();

            return false;
        }

        // An exact 0,0 position is treated as unset, which covers a location callback that has not
        // fired yet.
        if (latitude == 0 && longitude == 0) {

            Toast.makeText(this, R.string.must_set_position, Toast.LENGTH_SHORT).show();

            return false;
        }

        if (nameInput.getText().length() == 0) {

            Toast.makeText(this, R.string.must_choose_name, Toast.LENGTH_SHORT).show();

            return false;
        }

        // Fails only when neither a spinner pick nor a resolved category exists; in update mode
        // the existing spot's category satisfies it.
        if (selectedCategory == -1 && category == -1) {

            Toast.makeText(this, R.string.must_choose_sport, Toast.LENGTH_SHORT).show();

            return false;
        }

        if (selectedLevel == -1 && level == null) {

            Toast.makeText(this, R.string.must_choose_level, Toast.LENGTH_SHORT).show();

            return false;
        }

        // The limit counts the other spots of this user in the local Db that are marked private
        // (an update leaves out the spot being edited). With 3 or more, a private spot is refused.
        SortedMap<Integer, Spot> mySpots = Db.getMySpots(Settings.getUserID());

        int numberPrivateSpot = 0;
        for (Map.Entry<Integer, Spot> entry : mySpots.entrySet()) {

            if (entry.getValue().isPrivateSpot() && (addSpot || entry.getKey() != idSpotExisting)) {

                numberPrivateSpot++;
            }
        }

        if (privateCheckbox.isChecked() && numberPrivateSpot >= MAX_PRIVATE_SPOTS) {

            Toast.makeText(this, getString(R.string.only_n_private_spots, MAX_PRIVATE_SPOTS), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
    /**
     * Rounds to five decimals; for example, 48.8566123 times 100000 is 4885661.23, which rounds to
     * 4885661 and gives 48.85661.
     */
    private double round(double val) {
        return Math.round(val * 100000d) / 100000d;
    }

}
