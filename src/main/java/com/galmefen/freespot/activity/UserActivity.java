/*
 * Edits the signed-in user's profile. The fields are filled from Settings, checked by check, and
 * sent with an optional photo through Network.saveUser. On success they are written back to
 * Settings, and the activity returns RESULT_OK and finishes. A photo picked through the gallery in
 * onActivityResult is only shown, and its file path is stored in shared preferences. The save
 * handler later reads that path and decodes the file to upload it. The favourite sport is held by
 * a CategoryManager bound to a button and a view group. onResume sends the user to the main screen
 * whenever the connected flag reads 0.
 */
package com.galmefen.freespot.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmefen.freespot.CategoryManager;
import com.galmefen.freespot.Db;
import com.galmefen.freespot.FreeSpot;
import com.galmefen.freespot.Network;
import com.galmefen.freespot.R;
import com.galmefen.freespot.Settings;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.model.Category;
import com.galmefen.freespot.model.User;
import com.squareup.picasso.Picasso;

public class UserActivity extends Activity implements CategoryManager.OnCategoryChangedListener {

    private CategoryManager categoryManager;
    /**
     * Bound once in onCreate. The save handler reads the texts from these and also uses them to
     * hide the keyboard.
     */
    private TextView lastnameView, firstnameView, mailView, cityView, countryView;
    private ImageView profileImageView;
    /**
     * Request code for the gallery picker. onActivityResult matches it to find the photo result.
     */
    private static final int SELECT_PHOTO = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user);

        Util.setupActionBar(this, getString(R.string.edit_profile));

        // Activate label as Home
        getActionBar().setDisplayHomeAsUpEnabled(true);

        lastnameView = (TextView) findViewById(R.id.last_name_input);
        firstnameView = (TextView) findViewById(R.id.first_name_input);
        mailView = (TextView) findViewById(R.id.mail_input);
        cityView = (TextView) findViewById(R.id.city_input);
        countryView = (TextView) findViewById(R.id.country_input);

        lastnameView.setText(Settings.getUserLastName());
        firstnameView.setText(Settings.getUserFirstName());
        mailView.setText(Settings.getUserMail());
        cityView.setText(Settings.getUserCity());
        countryView.setText(Settings.getUserCountry());

        Button categoryButton = (Button) findViewById(R.id.sports_button);
        categoryButton.setText(Settings.getUserFavoriteSportName());
        ViewGroup categoriesView = (ViewGroup) findViewById(R.id.sports);
        categoryManager = new CategoryManager(this, categoryButton, categoriesView, this);

        // The favourite is restored by name. Its id comes from the database row, and the stored
        // name is kept. If no row matches, the button still shows the stored name but the
        // manager's category is left as it was.
        if (Settings.getUserFavoriteSportName() != null && !Settings.getUserFavoriteSportName().isEmpty()) {

            Category favoriteUserCategory = Db.getCategoryByName(Settings.getUserFavoriteSportName());
            if(favoriteUserCategory != null){
                categoryManager.changeCategory(new Category(favoriteUserCategory.getId(), Settings.getUserFavoriteSportName()));
            }

        }

        // For a connected user the mail field is disabled and shown in a locked, italic style, so
        // the mail sent on save is the stored one.
        if (Settings.isConnected()) {
            mailView.setEnabled(false);
            mailView.setTextColor(getResources().getColor(R.color.light_locked));
            mailView.setTypeface(null, Typeface.ITALIC);

        }

        // The explanatory dialog appears only when the caller passes display_infos = true. A
        // missing intent or extra counts as false.
        boolean displayInfos = getIntent() != null ? getIntent().getBooleanExtra("display_infos", false) : false;
        if (displayInfos) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.profile_informations);
            builder.setMessage(R.string.user_profile_informations);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // on récupére les valeurs

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                // Each field gets its own hide call, since the keyboard may belong to whichever
                // field has focus.
                imm.hideSoftInputFromWindow(lastnameView.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(firstnameView.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mailView.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(cityView.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(countryView.getWindowToken(), 0);


                // check shows its own toast on failure, so a failed check simply does nothing
                // further here.
                if (check()) {


                    String lastName = lastnameView.getText().toString();
                    String firstName = firstnameView.getText().toString();
                    String mail = mailView.getText().toString();
                    String city = cityView.getText().toString();
                    String country = countryView.getText().toString();

                    // When no category is selected, the user is saved with id -1 and an empty
                    // name, stored as the string "-1".
                    int favoriteSportId = -1;
                    String favoriteSportName = "";

                    if(categoryManager.getCategory() != null){

                        favoriteSportName =  categoryManager.getCategory().getName();

                        favoriteSportId = categoryManager.getCategoryId();

                        // If the manager reports id 0, the id is taken from the Category object
                        // itself instead.
                        if(favoriteSportId == 0 ){
                            Category category = categoryManager.getCategory();

                            if(category != null){
                                favoriteSportId = category.getId();
                            }
                        }
                    }

                    final User user = new User();

                    user.setId(Settings.getUserID());
                    user.setLastName(lastName);
                    user.setFirstName(firstName);
                    user.setMail(mail);
                    user.setCity(city);
                    user.setCountry(country);
                    user.setFavoriteSportId(String.valueOf(favoriteSportId));
                    user.setFavoriteSportName(favoriteSportName);

                    // Make a loader
                    final ProgressDialog progressDialog = ProgressDialog.show(UserActivity.this, getString(R.string.user_save), getString(R.string.user_saving));

                    // This path is written by onActivityResult when a photo is picked. An empty
                    // path leaves imageUser null, and the save request then carries no picture.
                    String filepath = Util.getString(Util.SHARED_PREFS_IMAGE_PROFILE, "");
                    Bitmap imageUser = null;
                    if (!filepath.isEmpty()) {
                        imageUser = BitmapFactory.decodeFile(filepath);

                    }

                    // send it to the server
                    Network.saveUser(user, imageUser, false, new Network.UserListener() {
                        @Override
                        public void onUserSaved(int userID, String picUrl, String picSmallUrl) {
                            // Let's save the user

                            Settings.setUserID(userID);
                            // Settings is updated from the User object built above, so it holds
                            // the same values that were sent. Only the user id and the picture
                            // URLs come from the server.
                            Settings.setUserLastname(user.getLastName());
                            Settings.setUserFirstname(user.getFirstName());
                            Settings.setUserMail(user.getMail());
                            Settings.setUserCity(user.getCity());
                            Settings.setUserCountry(user.getCountry());
                            Settings.setUserFavoriteSportId(user.getFavoriteSportId());
                            Settings.setUserFavoriteSportName(user.getFavoriteSportName());

                            Settings.setUserPicUrl(picUrl);
                            Settings.setUserPicSmallUrl(picSmallUrl);

                            Picasso.with(UserActivity.this).
                                    load(picSmallUrl)
                                    .into(profileImageView);

                            // Uses the app-wide context because sendResult finishes this activity
                            // right afterwards.
                            Toast.makeText(FreeSpot.context, R.string.user_modified, Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                            sendResult();
                        }

                        @Override
                        public void onUserError(int code) {
                            progressDialog.dismiss();

                            String message;

                            // Maps error codes to messages. The email-taken code gets its own
                            // text. Code 3000 shows its own text and also disconnects with the
                            // sign-in redirect. Any other code is formatted into the generic error
                            // string.
                            if (code == Util.CODE_EMAIL_TAKEN) {
                                message = getString(R.string.mail_already_taken);
                            } else if (code == 3000) {
                                message = getString(R.string.error_3000);
                                disconnect(true);
                            } else {
                                message = getString(R.string.error, code);
                            }

                            // Without details
                            Toast.makeText(UserActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        profileImageView = ((ImageView) findViewById(R.id.iv_user_user_activity));


        // The string "null" is treated like an empty value. A value without "http" is taken as a
        // relative name and prefixed with the fixed image host.
        String picSmallUrl = Util.getString("picSmallUrl", "");

        if (!picSmallUrl.isEmpty() && !picSmallUrl.equals("null")) {

            if (!picSmallUrl.contains("http")) {

                picSmallUrl = "http://images.example/" + picSmallUrl;

            }
            // Sets a placeholder first, so something is shown while Picasso fetches the remote
            // image.
            profileImageView.setImageResource(R.drawable.image_user_profile_drawable);
            Picasso.with(this).
                    load(picSmallUrl)
                    .into(profileImageView);

        } else {
            profileImageView.setImageResource(R.drawable.image_profile);
        }

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);

            }
        });

        // Track this view
        Util.trackView(FreeSpot.DISPLAY_PROFILE_DETAILS);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A connected flag of 0 starts MainActivity. This activity is not finished, so it stays on
        // the back stack.
        if (Util.getInt(Util.SHARED_PREFS_CONNECTED, 0) == 0) {
            Intent intent = new Intent(UserActivity.this, MainActivity.class);

            startActivity(intent);

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // The shared main menu is reused, and its picture-details and about items are hidden on
        // this screen.
        MenuItem itemPictureDetails = menu.findItem(R.id.action_picture_details);
        MenuItem itemAbout = menu.findItem(R.id.action_about);
        itemPictureDetails.setVisible(false);
        itemAbout.setVisible(false);
        return true;



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Go back, basically
                finish();
                break;
        }
        return true;
    }


    /**
     * Clears the session cookie, profile image path and both last-update keys from the "data"
     * preferences through Util.disconnect. It then goes to sign-in when redirectSignInActivity is
     * true, or to the main screen when it is false.
     */
    private void disconnect(boolean redirectSignInActivity) {

        Class activityClass;

        if (redirectSignInActivity) {
            activityClass = SignInActivity.class;
        } else {
            activityClass = MainActivity.class;
        }

        Util.disconnect(this, activityClass, getSharedPreferences("data", MODE_PRIVATE), new String[]{Util.SHARED_PREFS_SESSION_COOKIE, Util.SHARED_PREFS_IMAGE_PROFILE, Util.SHARED_PREFS_LAST_UPDATE_SPOT, Util.SHARED_PREFS_LAST_UPDATE_MESSAGE});
    }

    /**
     * When the activity is embedded in a parent activity, the result is set on the parent instead.
     * Either way the activity finishes straight away.
     */
    public void sendResult() {

        // define an intent
        Intent intent = new Intent();

        // set a result as RESULT_OK with intent
        if (this.getParent() == null)
            this.setResult(RESULT_OK, intent);
        else
            this.getParent().setResult(RESULT_OK, intent);

        // destroy current form
        finish();

    }

    /**
     * Checks in order: last name, then first name (both must be non-blank after trimming), then a
     * valid mail (not trimmed). Only the first failure is shown as a toast. For example, a blank
     * last name together with a bad mail shows only the last-name message. Returns true only when
     * all three pass.
     */
    private boolean check() {

        String lastname = ((TextView) findViewById(R.id.last_name_input)).getText().toString();
        String firstname = ((TextView) findViewById(R.id.first_name_input)).getText().toString();
        String mail = ((TextView) findViewById(R.id.mail_input)).getText().toString();


        if (lastname.trim().isEmpty()) {
            Toast.makeText(this, R.string.must_enter_lastname, Toast.LENGTH_SHORT).show();
        } else if (firstname.trim().isEmpty()) {
            Toast.makeText(this, R.string.must_enter_firstname, Toast.LENGTH_SHORT).show();
        } else if (!Util.isValidEmail(mail)) {
            Toast.makeText(this, R.string.must_enter_mail, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onCategoryChanged() {
    }

    /**
     * Public hook that passes a new category straight to the manager, which updates the button and
     * the list.
     */
    public void changeCategory(Category newCategory){

        categoryManager.changeCategory(newCategory);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    // Looks up the picked content URI's MediaStore DATA column to get a file path.
                    // That path is both decoded for display and saved for the next save.
                    Uri selectedImage = imageReturnedIntent.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String filePath = cursor.getString(columnIndex);
                    cursor.close();


                    Bitmap yourSelectedImage = BitmapFactory.decodeFile(filePath);

                    profileImageView.setImageResource(R.drawable.image_user_profile_drawable);
                    profileImageView.setImageBitmap(yourSelectedImage);
                    // The path is stored rather than the bitmap. The save handler decodes the file
                    // again when it sends the user.
                    Util.saveString(Util.SHARED_PREFS_IMAGE_PROFILE, filePath);

                }
        }

    }


}
