/*
 * Runs the account screen, switching the fragment between a logged-out layout with a login form
 * and a logged-in layout with account actions. onCreateView and refreshView pick the layout from
 * the login state. A successful login and any logout end by calling showLoggedInView or
 * showLoggedOutView, which re-inflate the layout, store it in rootView and wire its buttons to
 * onClick, which dispatches by view id. Account actions open AlertDialogs whose buttons check
 * input and send requests through TorteTor, and the JSON callbacks update stored preferences and
 * the screen. Session state lives in TorteTor preferences: login writes the username, session id
 * and subscription fields, and logout blanks them and clears the cache.
 */
package com.tortetor.community;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.tortetor.ui.MainActivity;
import com.tortetor.utils.DialogThemes;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.LayoutIds;
import com.tortetor.utils.ViewIds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;

import http.client.json.callback.JsonCallback;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so both layouts register this fragment as the one
 * listener for every button, and onClick tells them apart by id.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {
    /**
     * Keys that onCreate looks up in the fragment arguments Bundle when one is present.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Root of whichever layout was inflated last, logged-in or logged-out. Every findViewById in
     * this class goes through it, so showLoggedInView or showLoggedOutView must have set it before
     * any click handler or callback reads a view.
     */
    private View rootView;
    /**
     * Set in onAttach only when the host context implements ProfileListener; otherwise it stays
     * null.
     */
    private ProfileListener listener;

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Casts the host activity to MainActivity, so this fragment must be hosted by that activity;
     * the back button asks it to pop this fragment.
     */
    private void goBack() {
        ((MainActivity) Objects.requireNonNull(getActivity())).popFragment();
    }

    private void openPrivacyPolicy() {
        // Opens the policy page in whatever app handles ACTION_VIEW for a web address, started
        // from the fragment's context.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy"));
        Objects.requireNonNull(getContext()).startActivity(intent);
    }

    /**
     * Requests an installation token with forceRefresh set to true, so a fresh token is fetched
     * rather than a cached one; the outcome is only logged. login calls it after storing a new
     * session.
     */
    private void registerPushToken() {
        // Register app for push notifications
        FirebaseInstallations.getInstance().getToken(true)
                .addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                    @Override
                    public void onComplete(Task<InstallationTokenResult> task) {
                        // getResult() on a failed task throws, so the failed case returns before
                        // the token is read.
                        if (!task.isSuccessful()) {
                            TorteTor.log("CreateAccountFragment", "Register push: failed");
                            return;
                        }

                        TorteTor.log("CreateAccountFragment", "Register push: success - " + task.getResult().getToken());
                    }
                });
    }

    /**
     * Shows the message in the error text of the current layout. It runs on the UI thread because
     * it is called from network callbacks. The text passed in is looked up again through
     * TorteTor.getString.
     */
    private void showMessage(final String msg) {
        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error view is made visible before its text is set, and it stays visible
                // until the layout is inflated again.
                rootView.findViewById(ViewIds.errorText).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(ViewIds.errorText)).setText(TorteTor.getString(Objects.requireNonNull(getContext()), msg));
            }
        });
    }

    @Override
    public void A0() {
        super.A0();
    }

    /**
     * Shows a one-field dialog prefilled with the stored display name. OK checks length and
     * characters locally, and only input that passes is sent to the server.
     */
    public void showChangeDisplayNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), DialogThemes.ALERT_THEME);
        builder.setTitle(TorteTor.getString(Objects.requireNonNull(getContext()), "Changedisplayname"));

        final EditText input = new EditText(getContext());
        input.setText(TorteTor.getPref("display_name", ""));
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // Moves the cursor to the end of the prefilled name, so typing appends to it.
        input.setSelection(input.getText().length());

        input.setHint(TorteTor.getString(getContext(), "Username"));
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepted length is 4 to 50 characters: 51 or more fails here and 3 or fewer
                // fails below, so "abc" is rejected and "abcd" passes.
                if (input.getText().toString().length() > 50) {
                    // username too long
                    TorteTor.showToast(getContext(), "usernameTooLong");
                    return;
                }

                if (input.getText().toString().length() <= 3) {
                    // username too short
                    TorteTor.showToast(getContext(), "usernameTooShort");
                    return;
                }

                // Only ASCII letters, digits and the space are allowed, so a name such as
                // "Ann-Marie" is rejected because of its hyphen.
                final String allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";

                if (TorteTor.containsDisallowedChars(input.getText().toString(), allowedChars)) {
                    TorteTor.showToast(getContext(), "specialCharactersNotPermitted");
                    return;
                }

                TorteTor.hideKeyboard(Objects.requireNonNull(getContext()), input);

                // The new name is sent as part of the request path, and both body arguments are
                // null.
                TorteTor.sendPost("/me/name/" + input.getText().toString(), null, null, new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The stored preference and the name on screen change only after the
                        // server accepts the request. The TextView is looked up through the
                        // activity, not rootView.
                        TorteTor.setPref("display_name", input.getText().toString());
                        ((TextView)Objects.requireNonNull(getActivity()).findViewById(ViewIds.displayName)).setText(input.getText().toString());
                        TorteTor.showToast(getContext(), "DisplayNameChanged");
                    }

                    @Override
                    public void onFailure(String error, int httpStatus, JSONObject response) {
                        TorteTor.showToast(getContext(), "ErrorProcessingRequest");
                        // Removes the cached /me entry, so a later fetch of the profile goes to
                        // the server instead of the cache.
                        TorteTor.getInstance().cache.invalidate("/me");
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TorteTor.hideKeyboard(Objects.requireNonNull(getContext()), input);
                dialog.cancel();
            }
        });

        builder.show();

        TorteTor.showKeyboard(Objects.requireNonNull(getActivity()), input);
    }

    /**
     * Builds a dialog with three masked password fields stacked in a vertical LinearLayout. OK
     * checks the new password locally and then sends the old and new passwords to the server.
     */
    public void showChangePasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), DialogThemes.ALERT_THEME);
        builder.setTitle(TorteTor.getString(Objects.requireNonNull(getContext()), "ChangePassword"));

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        builder.setView(layout);

        final EditText currentPass = new EditText(getContext());
        currentPass.setText("");
        currentPass.setInputType(InputType.TYPE_CLASS_TEXT);
        currentPass.setSelection(0);
        currentPass.setHint(TorteTor.getString(getContext(), "Currentpassword"));
        // Replaces the plain text type set above with the password variant, so typed characters
        // are hidden; the other two fields do the same.
        currentPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(currentPass);

        final EditText newPass = new EditText(getContext());
        newPass.setText("");
        newPass.setInputType(InputType.TYPE_CLASS_TEXT);
        newPass.setSelection(0);
        newPass.setHint(TorteTor.getString(getContext(), "Newpassword"));
        newPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(newPass);


        final EditText repeatPass = new EditText(getContext());
        repeatPass.setText("");
        repeatPass.setInputType(InputType.TYPE_CLASS_TEXT);
        repeatPass.setSelection(0);
        repeatPass.setHint(TorteTor.getString(getContext(), "Repeatpassword"));
        repeatPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(repeatPass);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keyboards for all three fields are hidden first, so they close even when a check
                // below rejects the input.
                TorteTor.hideKeyboards(Objects.requireNonNull(getContext()), new View[]{currentPass, newPass, repeatPass});

                // Only the repeated password's length is checked. It must also equal the new
                // password, so the range 6 to 50 covers both: "12345" fails and "123456" passes.
                if (repeatPass.getText().toString().length() > 50) {
                    // password too long
                    TorteTor.showToast(getContext(), "Pass too long");
                    return;
                }

                if (repeatPass.getText().toString().length() <= 5) {
                    // password too short
                    TorteTor.showToast(getContext(), "PasswordMinLengthError");
                    return;
                }

                // Compares the full text, so a trailing space in one field counts as a mismatch.
                if (!repeatPass.getText().toString().equals(newPass.getText().toString())) {
                    // passwords don't match
                    TorteTor.showToast(getContext(), "Pass dont match");
                    return;
                }

                // The current and new passwords go in the JSON body under old_password and
                // new_password.
                JSONObject metadata = new JSONObject();
                try {
                    metadata.put("old_password", currentPass.getText().toString());
                    metadata.put("new_password", newPass.getText().toString());
                } catch (Exception e) {
                    TorteTor.showToast(getContext(), "ErrorProcessingRequest");
                }

                TorteTor.sendPost("/me/changePassword", metadata, null, new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        TorteTor.showToast(getContext(), "Password changed");
                    }

                    @Override
                    public void onFailure(String error, int httpStatus, JSONObject response) {
                        // Every failure is reported as a bad login, whatever the HTTP status.
                        TorteTor.showToast(getContext(), "BadLogin");
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TorteTor.hideKeyboards(Objects.requireNonNull(getContext()), new View[]{currentPass, newPass, repeatPass});
                dialog.cancel();
            }
        });

        builder.show();

        TorteTor.showKeyboard(Objects.requireNonNull(getActivity()), currentPass);
    }

    /**
     * Confirms account deletion in two steps: a yes/no dialog first, then, for accounts with a
     * password, a second dialog that asks for it before TorteTor.delete is called on /user.
     */
    public void showDeleteAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), DialogThemes.ALERT_THEME);
        builder.setTitle(TorteTor.getString(Objects.requireNonNull(getContext()), "Deletemyaccount"));

        TextView message = new TextView(getContext());
        message.setText(TorteTor.getString(getContext(), "Deleteaccountdescription"));
        builder.setView(message);

        // Set up the buttons
        builder.setPositiveButton(TorteTor.getString(getContext(), "Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This inner builder shadows the outer one and builds the second-step dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), DialogThemes.ALERT_THEME);
                builder.setTitle(TorteTor.getString(Objects.requireNonNull(getContext()), "Deletemyaccount"));

                // TorteTor.hasPassword picks the branch: password accounts must type their
                // password, and other accounts go straight to the delete request with no second
                // dialog.
                if (TorteTor.hasPassword()) {
                    final EditText password = new EditText(getContext());
                    password.setText("");
                    password.setInputType(InputType.TYPE_CLASS_TEXT);
                    password.setSelection(0);
                    password.setHint(TorteTor.getString(getContext(), "Password"));
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    builder.setView(password);

                    // Set up the buttons
                    builder.setPositiveButton(TorteTor.getString(getContext(), "Yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TorteTor.hideKeyboard(getContext(), password);

                            // An empty field stops here with a bad-login toast and no request; any
                            // non-empty text is left for the server to check.
                            if (password.getText().toString().length() == 0) {
                                // no password entered
                                TorteTor.showToast(getContext(), "BadLogin");
                                return;
                            }

                            JSONObject metadata = new JSONObject();
                            try {
                                metadata.put("password", password.getText().toString());
                            } catch (Exception e) {
                                TorteTor.showToast(getContext(), "ErrorProcessingRequest");
                                return;
                            }

                            TorteTor.delete("/user", metadata, new JsonCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    // After the server accepts the deletion, logout clears the
                                    // local session and shows the logged-out layout.
                                    logout();
                                }

                                @Override
                                public void onFailure(String error, int httpStatus, JSONObject response) {
                                }
                            });
                        }
                    });

                    builder.setNegativeButton(TorteTor.getString(getContext(), "Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TorteTor.hideKeyboard(getContext(), password);
                            dialog.cancel();
                        }
                    });

                    builder.show();

                    TorteTor.showKeyboard(Objects.requireNonNull(getActivity()), password);
                } else {
                    // Accounts without a password send a placeholder value
                    JSONObject metadata = new JSONObject();
                    try {
                        metadata.put("password", "NO_PASSWORD");
                    } catch (Exception e) {
                        TorteTor.showToast(getContext(), "ErrorProcessingRequest");
                        return;
                    }

                    // Same request and success handling as the password branch, with only the body
                    // value differing.
                    TorteTor.delete("/user", metadata, new JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            logout();
                        }

                        @Override
                        public void onFailure(String error, int httpStatus, JSONObject response) {
                        }
                    });

                }
            }
        });
        builder.setNegativeButton(TorteTor.getString(Objects.requireNonNull(getContext()), "No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Fetches the avatar bitmap from /me/avatar and does nothing when logged out. showLoggedInView
     * calls it each time the logged-in layout is built.
     */
    public void loadAvatar() {
        if (!TorteTor.isLoggedIn())
            return;

        TorteTor.loadImage("/me/avatar", new TorteTor.ImageCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                // Uses whatever layout rootView holds when the image arrives; if that layout has
                // no avatar view, findViewById returns null and the bitmap is dropped.
                ImageView v = rootView.findViewById(ViewIds.avatarImage);
                if (v != null)
                    v.setImageBitmap(bitmap);
            }

            @Override
            public void onError() {
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * Signs out of the Facebook SDK first, then asks the server to end the session. Both callback
     * paths run clearSession, so the device ends up logged out whichever callback fires.
     */
    public void logout() {
        LoginManager.getInstance().logOut();

        TorteTor.logout(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                TorteTor.log("Profile Fragment", "Disconnected successfully");
                clearSession();
            }

            // The local session is cleared even if the server call failed
            @Override
            public void onFailure(String error, int httpStatus, JSONObject response) {
                TorteTor.log("Profile Fragment", "Error disconnecting: (" + httpStatus +") " + error);

                if (response != null)
                    TorteTor.log("Profile Fragment", "Json is: " + response.toString());

                clearSession();
            }

            // Clears the cache and sets each session and subscription preference to an empty
            // string. The layout switch is then posted through runOnUiThread so it happens on the
            // main thread.
            public void clearSession() {
                TorteTor.getInstance().cache.clear();
                TorteTor.setPref("username", "");
                TorteTor.setPref("session_id", "");
                TorteTor.setPref("user_id", "");
                TorteTor.setPref("display_name", "");
                TorteTor.setPref("subscription_user_id", "");
                TorteTor.setPref("subscription_id", "");
                TorteTor.setPref("subscription_expiry", "");

                Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoggedOutView();
                    }
                });
            }
        });
    }

    /**
     * Reads the email and password fields of the logged-out layout, so it must run only while that
     * layout is in rootView. It sends both to /auth and on success stores the returned session
     * fields.
     */
    public void login() {
        // Hide the virtual keyboard if there was one present
        TorteTor.dismissKeyboard(Objects.requireNonNull(getActivity()));

        String username = ((EditText)rootView.findViewById(ViewIds.emailInput)).getText().toString();
        String password = ((EditText)rootView.findViewById(ViewIds.passwordInput)).getText().toString();

        JSONObject metadata = new JSONObject();
        try {
            metadata.put("username", username);
            metadata.put("password", password);
        } catch (Exception e) {}

        TorteTor.authenticate("/auth", metadata, false, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // getString and getBoolean throw when a key is missing. One missing field skips
                // every later step, including the switch to the logged-in view, and lands in the
                // catch below, while preferences already written stay set.
                try {
                    TorteTor.log("ProfileFragment", "Logged in as: " + response.getString("username"));
                    TorteTor.setPref("username", response.getString("username"));
                    TorteTor.setPref("display_name", response.getString("display_name"));
                    TorteTor.setPref("user_id", response.getString("user_id"));
                    TorteTor.setBoolPref("isAdmin", response.getBoolean("admin"));

                    TorteTor.setPref("session_id", response.getString("session_id"));

                    TorteTor.setPref("subscription_expiry", response.getString("subscription_expires"));

                    TorteTor.setPref("subscription_transaction", response.getString("subscription_transaction"));

                    // Firebase is initialized before registerPushToken, because
                    // FirebaseInstallations.getInstance() needs the default app to exist.
                    FirebaseApp.initializeApp(Objects.requireNonNull(getContext()));

                    registerPushToken();

                    // The layout switch is posted to the main thread because this callback touches
                    // views.
                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoggedInView();
                        }
                    });

                    loadAvatar();

                } catch (Exception e) {
                    TorteTor.log("ProfileFragment", "Error interpreting response from server: ");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error, int httpStatus, JSONObject response) {
                if (response == null)
                    TorteTor.log("ProfileFragment", "Error: "+httpStatus+" - " + error);
                else
                    TorteTor.log("ProfileFragment", "Error: "+httpStatus+" - " + error + " response: " + response);

                // Status 0 is treated as a missing connection and 401 or 403 as bad credentials;
                // any other status, for example 500, is shown as a general connection error.
                if (httpStatus == 0)
                    showMessage(TorteTor.getString(Objects.requireNonNull(getContext()), "InternetError"));
                else if (httpStatus == 401 || httpStatus == 403)
                    showMessage(TorteTor.getString(Objects.requireNonNull(getContext()), "BadLogin"));
                else
                    showMessage(TorteTor.getString(Objects.requireNonNull(getContext()), "ConnectionError"));
            }
        });
    }

    public void openImagePicker() {
        // The picker intent is prepared but not started
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
    }

    /**
     * Opens a CommunityFragment for /me/posts through openFragment on the host, so the context
     * must be a MainActivity.
     */
    public void openMyPosts() {
        CommunityFragment fragment = new CommunityFragment("/me/posts");
        ((MainActivity)Objects.requireNonNull(getContext())).openFragment(fragment, true, TorteTor.getString(getContext(), "Myposts"));
    }

    /**
     * Asks for an email address and posts it to /auth/passwordReset. The dialog title and prompt
     * are translated through TorteTor.getString.
     */
    public void showTroubleLoggingInDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), DialogThemes.ALERT_THEME);
        builder.setTitle(TorteTor.getString(Objects.requireNonNull(getContext()), "Troubleloggingin"));

        LinearLayout vLayout = new LinearLayout(getContext());
        vLayout.setOrientation(LinearLayout.VERTICAL);

        builder.setView(vLayout);

        TextView message = new TextView(getContext());
        message.setGravity(Gravity.CENTER);
        message.setText(TorteTor.getString(getContext(), "EnterEmail"));
        vLayout.addView(message);

        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSelection(input.getText().length());
        vLayout.addView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Input of 3 characters or fewer returns with no request and no message.
                if (input.getText().toString().length() <= 3)
                    return;

                TorteTor.hideKeyboard(Objects.requireNonNull(getContext()), input);

                JSONObject metadata = new JSONObject();
                try {
                    // The address is sent in the JSON body under the key email.
                    metadata.put("email", input.getText().toString());
                } catch (Exception e) {

                }

                TorteTor.sendPost("/auth/passwordReset", metadata, null, new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        TorteTor.showToast(getContext(), TorteTor.getString(getContext(), "TroubleSigningInDone"));
                    }

                    @Override
                    public void onFailure(String error, int httpStatus, JSONObject response) {
                        TorteTor.showToast(getContext(), TorteTor.getString(getContext(), "ErrorProcessingRequest"));
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TorteTor.hideKeyboard(Objects.requireNonNull(getContext()), input);
                dialog.cancel();
            }
        });

        builder.show();

        TorteTor.showKeyboard(Objects.requireNonNull(getActivity()), input);
    }

    /**
     * Created once per fragment instance. showLoggedOutView registers it with the Facebook login
     * button's callback on every rebuild of that layout.
     */
    public final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Inflates the logged-out layout into rootView and, when the fragment already has a view, puts
     * the new layout inside it. During onCreateView getView() is still null, so the layout is only
     * stored and then returned.
     */
    public void showLoggedOutView() {
        rootView = ((LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.loggedOut, null);

        // getView() returns the view onCreateView returned, which is the first layout inflated.
        // Later switches use it as the container: its children are removed and the new layout is
        // nested inside, so only one layout shows at a time.
        ViewGroup root = (ViewGroup) getView();
        if (root != null)
            root.removeAllViews();
        if (root != null)
            root.addView(rootView);

        // Each control is wired again because the layout was just inflated anew and the old
        // listeners belonged to the old views.
        rootView.findViewById(ViewIds.loginButton).setOnClickListener(this);
        rootView.findViewById(ViewIds.privacyPolicyLink).setOnClickListener(this);
        rootView.findViewById(ViewIds.troubleLoggingInLink).setOnClickListener(this);
        rootView.findViewById(ViewIds.backButton).setOnClickListener(this);

        TorteTor.enableKeyboardHiding(rootView.findViewById(ViewIds.emailInput), getActivity());
        TorteTor.enableKeyboardHiding(rootView.findViewById(ViewIds.passwordInput), getActivity());

        ((LoginButton)rootView.findViewById(ViewIds.facebookLoginButton)).setPermissions("email");
        ((LoginButton)rootView.findViewById(ViewIds.facebookLoginButton)).setFragment(this);
        ((LoginButton)rootView.findViewById(ViewIds.facebookLoginButton)).registerCallback(callbackManager, new FacebookCallback<Object>() {
            @Override
            public void onSuccess(Object result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });
    }

    /**
     * Opens the /admin/feed list in a CommunityFragment; showLoggedInView makes its button visible
     * only to admins.
     */
    public void openPostsForReview() {
        CommunityFragment fragment = new CommunityFragment("/admin/feed");
        ((MainActivity)Objects.requireNonNull(getContext())).openFragment(fragment, true, "Posts for Review");
    }

    /**
     * Inflates the logged-in layout and shows the stored display name, falling back to a default
     * label if none is stored. It then shows or hides the optional buttons from the stored flags
     * and starts loading the avatar.
     */
    public void showLoggedInView() {
        rootView = ((LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.loggedIn, null);

        ViewGroup root = (ViewGroup) getView();
        if (root != null)
            root.removeAllViews();
        if (root != null)
            root.addView(rootView);

        rootView.findViewById(ViewIds.myPostsButton).setOnClickListener(this);
        rootView.findViewById(ViewIds.avatarButton).setOnClickListener(this);
        rootView.findViewById(ViewIds.logoutButton).setOnClickListener(this);
        rootView.findViewById(ViewIds.changeDisplayNameButton).setOnClickListener(this);

        ((TextView)rootView.findViewById(ViewIds.displayName)).setText(TorteTor.getPref("display_name", "Display Name"));

        // The review, password and delete buttons are always wired; the visibility set below
        // decides which ones can be seen and tapped.
        rootView.findViewById(ViewIds.postsForReviewButton).setOnClickListener(this);
        rootView.findViewById(ViewIds.changePasswordButton).setOnClickListener(this);
        rootView.findViewById(ViewIds.deleteAccountButton).setOnClickListener(this);

        // Each button is set to VISIBLE or GONE on every build, so the result depends only on the
        // current flags and not on the layout's defaults.
        if (TorteTor.isAdmin())
            rootView.findViewById(ViewIds.postsForReviewButton).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(ViewIds.postsForReviewButton).setVisibility(View.GONE);

        if (TorteTor.hasPassword())
            rootView.findViewById(ViewIds.changePasswordButton).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(ViewIds.changePasswordButton).setVisibility(View.GONE);

        if (TorteTor.isSubscribed())
            rootView.findViewById(ViewIds.subscriptionButton).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(ViewIds.subscriptionButton).setVisibility(View.GONE);

        loadAvatar();
    }

    /**
     * Picks the layout from the current login state and posts the switch through runOnUiThread, so
     * callers on any thread get the view change on the main thread.
     */
    public void refreshView() {
        if (TorteTor.isLoggedIn()) {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoggedInView();
                }
            });
        } else {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoggedOutView();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Both layouts share this method, so ids from either
        // one may arrive here.
        if (v.getId() == ViewIds.myPostsButton) {
            openMyPosts();
        } else if (v.getId() == ViewIds.avatarButton) {
            openImagePicker();
        } else if (v.getId() == ViewIds.logoutButton) {
            logout();
        } else if (v.getId() == ViewIds.loginButton) {
            login();
        } else if (v.getId() == ViewIds.changeDisplayNameButton) {
            showChangeDisplayNameDialog();
        } else if (v.getId() == ViewIds.postsForReviewButton) {
            openPostsForReview();
        } else if (v.getId() == ViewIds.changePasswordButton) {
            showChangePasswordDialog();
        } else if (v.getId() == ViewIds.deleteAccountButton) {
            showDeleteAccountDialog();
        } else if (v.getId() == ViewIds.privacyPolicyLink) {
            openPrivacyPolicy();
        } else if (v.getId() == ViewIds.troubleLoggingInLink) {
            showTroubleLoggingInDialog();
        } else if (v.getId() == ViewIds.backButton) {
            goBack();
        } else {
            // An id that matches no branch is logged and otherwise ignored.
            TorteTor.log("ProfileFragment", "Unhandled OnClick Method");
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TorteTor.log("ProfileFragment", "ONATTACH()");
        if (context instanceof ProfileListener) {
            listener = (ProfileListener) context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was created without a Bundle, and the lookups
        // are skipped.
        if (getArguments() != null) {
            String mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Runs on the main thread, where runOnUiThread runs its runnable at once. showLoggedInView or
     * showLoggedOutView therefore sets rootView before the return, and that layout becomes the
     * fragment's view.
     */
    @Override
    public View  onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (TorteTor.isLoggedIn()) {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoggedInView();
                }
            });
        } else {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoggedOutView();
                }
            });
        }

        return rootView;
    }

    /**
     * Declares no methods; onAttach keeps a reference to the host only when the host implements
     * it.
     */
    public interface ProfileListener {

    }
}
