/*
 * Logs a user in with e-mail and password, then loads the account's data and moves on. After
 * Network.login succeeds, onUserConnected copies the profile into Settings, marks the user as
 * connected, records the login time and calls Network.getUser. The result of that call comes back
 * in onUserLoaded. There the spots, conversations and messages are stored in Db, and the screen
 * the launch extras ask for is opened: adding a spot, a chat, or MainActivity by default.
 */
package com.galmefen.freespot.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.galmefen.freespot.Db;
import com.galmefen.freespot.Network;
import com.galmefen.freespot.R;
import com.galmefen.freespot.Settings;
import com.galmefen.freespot.Util;
import com.galmefen.freespot.model.Conversation;
import com.galmefen.freespot.model.Message;
import com.galmefen.freespot.model.Spot;
import com.galmefen.freespot.model.User;

import java.util.ArrayList;
import java.util.Calendar;

public class SignInActivity extends Activity implements Network.UserConnectedListener, Network.GetUserListener {
    private static final String TAG = SignInActivity.class.getSimpleName();

    private static final String LAST_UPDATE_SPOT_KEY = "last_update_spot";
    private static final String LAST_UPDATE_MESSAGE_KEY = "last_update_message";

    private SharedPreferences _preferences;

    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static Context context;
    /**
     * Launch extras, kept so onUserLoaded can decide the next screen; null when started without
     * extras.
     */
    private Bundle bundle;
    EditText emailEditText;
    EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bundle = getIntent().getExtras();

        if (bundle != null) {
            // A spot or userId extra means this screen was opened for an action that needs a
            // login, so the user is told to connect.
            if (bundle.containsKey("spot") || bundle.containsKey("userId")) {
                Toast.makeText(this, R.string.connect_please, Toast.LENGTH_SHORT).show();
            }
        }
        setContentView(R.layout.activity_signin);
        context = this;
        _preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        emailEditText = (EditText) findViewById(R.id.et_mail_sign_in_activity);

        passwordEditText = (EditText) findViewById(R.id.et_password_sign_in_activity);
        ImageView closeIv = (ImageView) findViewById(R.id.iv_close_sign_in_activity);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button signInBtn = (Button) findViewById(R.id.btn_sign_in_sign_in_activity);
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are sent as typed, with no local checks; the reply comes back to this
                // activity through its listener interfaces.
                User user = new User();
                user.setMail(emailEditText.getText().toString());
                user.setPassword(passwordEditText.getText().toString());
                Network.login(user, SignInActivity.this);
            }
        });
    }


    @Override
    public void onUserConnected(User user) {
        String lastName = user.getLastName();
        String firstName = user.getFirstName();
        String city = user.getCity();
        String country = user.getCountry();
        String favoriteSportName = user.getFavoriteSportName();
        String favoriteSportId = user.getFavoriteSportId();
        int userID = user.getId();
        String mail = user.getMail();

        Settings.setUserLastname(lastName);
        Settings.setUserFirstname(firstName);
        Settings.setUserCity(city);
        Settings.setUserCountry(country);
        Settings.setUserFavoriteSportName(favoriteSportName);
        Settings.setUserFavoriteSportId(favoriteSportId);
        Settings.setUserID(userID);
        Settings.setUserMail(mail);
        // MainActivity reads this connected flag of 1 to show the disconnect item.
        Util.saveInt(Util.SHARED_PREFS_CONNECTED, 1);

        Network.getUser(this, "", "");

        // Both last-update times are set to now in whole seconds and stored as strings, e.g.
        // 1234567 ms becomes "1234"; commit writes synchronously.
        long currentSecond = Calendar.getInstance().getTimeInMillis() / 1000;
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putString(LAST_UPDATE_SPOT_KEY, String.valueOf(currentSecond));
        editor.putString(LAST_UPDATE_MESSAGE_KEY, String.valueOf(currentSecond));
        editor.commit();
    }

    @Override
    public void onUserError(int errorCode) {
        // 1500: wrong e-mail or password
        if (errorCode == Network.CODE_IDS_INCORRECTS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.email_password_inccorect), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    @Override
    public void onUserError() {
    }

    @Override
    public void onUserLoaded(ArrayList<Spot> listSpots, ArrayList<Conversation> listConversations, ArrayList<Message> listMessages) {
        for (Spot spot : listSpots) {
            Db.insertSpot(spot);
        }
        for (Conversation conversation : listConversations) {
            Db.insertConversation(conversation);
        }
        for (Message message : listMessages) {
            Db.insertMessage(message);
        }

        Intent i;
        // A spot extra takes priority over userId. A spot goes on to AddSpotActivity with add set
        // to true, a userId opens ChatActivity, and otherwise MainActivity opens.
        if (bundle != null && bundle.containsKey("spot")) {
            i = new Intent(getApplicationContext(), AddSpotActivity.class);
            i.putExtra("spot", bundle.getSerializable("spot"));
            i.putExtra("add", true);
        } else if (bundle != null && bundle.containsKey("userId")) {
            i = new Intent(getApplicationContext(), ChatActivity.class);
            i.putExtra("userId", bundle.getInt("userId"));
        } else {
            i = new Intent(getApplicationContext(), MainActivity.class);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // profileFragment is added whatever the target, which makes MainActivity open on its
        // profile page.
        i.putExtra("profileFragment", true);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
