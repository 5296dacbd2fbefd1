/*
 * Runs the account screen, swapping one fragment between a login layout and a profile layout
 * depending on TorteTor.isLoggedIn(). onCreateView, refreshView, successful logins and logout call
 * showProfileView or showLoginView. Those methods inflate a layout, make it the current rootView
 * and wire its buttons to the single onClick dispatcher. Button handlers open dialogs or send API
 * calls through TorteTor, and their callbacks write session prefs, show alerts and hide the wait
 * indicator. onActivityResult serves two flows: it forwards every result to the Facebook
 * callbackManager, and it handles the avatar picker result matched by imageRequestCode.
 */
package brivovo.ghosttubesls.ui.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.FirebaseApp;

import api.ApiRequest;
import com.tortetor.authentication.NewAccountActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;
import brivovo.ghosttubesls.R;
import brivovo.ghosttubesls.ui.community.CommunityFragment;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so every button in either layout registers this fragment
 * and onClick routes the click by view id.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {
    /**
     * Root of whichever layout was inflated last; showProfileView and showLoginView replace it,
     * and later findViewById calls in callbacks and dialogs go through it, so they hit the layout
     * current when the callback runs.
     */
    private View rootView;
    /**
     * Set in onAttach only when the attaching context implements ProfileHost; otherwise it stays
     * null.
     */
    private ProfileHost host;
    /**
     * Request code passed to startActivityForResult in pickAvatar and compared in onActivityResult
     * to recognise the picked image.
     */
    private int imageRequestCode = 0;
    /**
     * Registered with the Facebook LoginButton in showLoginView; onActivityResult feeds every
     * result into it so the LoginButton's callback can fire.
     */
    public CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TorteTor.log("ProfileFragment","ONATTACH()");
        // ProfileHost declares no methods, so this check only records whether the activity
        // implements it.
        if (context instanceof ProfileHost) {
            host = (ProfileHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        //Check status and show profile or login
        if (TorteTor.isLoggedIn()){
            // onCreateView runs on the main thread, and Activity.runOnUiThread runs the action at
            // once when called from that thread, so showProfileView or showLoginView has already
            // set rootView by the time it is returned below. getView() is still null at this
            // point, so the new layout is returned as the fragment's view rather than added to a
            // parent.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProfileView();
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginView();
                }
            });
        }
        // On first creation this is the layout just inflated above; it becomes the view that later
        // showProfileView and showLoginView calls cast to ViewGroup, clear and refill.
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Single click handler for both layouts; only buttons of the layout currently shown have had
     * this listener set. Ids that match none of the branches are only logged.
     */
    public void onClick(View v) {
        if(v.getId() == R.id.myPostsButton) {
            openMyPosts();
        } else if (v.getId() == R.id.changeAvatarButton) {
            pickAvatar();
        } else if (v.getId() == R.id.logOutButton) {
            logOut();
        } else if (v.getId() == R.id.loginButton) {
            logIn();
        } else if (v.getId() == R.id.changeNameButton) {
            showChangeNameDialog();
        } else if (v.getId() == R.id.postsForReviewButton) {
            openPostsForReview();
        } else if (v.getId() == R.id.changePasswordButton) {
            showChangePasswordDialog();
        } else if (v.getId() == R.id.deleteMyAccountButton) {
            showDeleteAccountDialog();
        } else if (v.getId() == R.id.privacyButton) {
            openPrivacyPolicy();
        } else if (v.getId() == R.id.resetPasswordButton) {
            showPasswordResetDialog();
        } else if (v.getId() == R.id.createAccountButton) {
            openCreateAccount();
        } else {
            TorteTor.log("ProfileFragment", "Unhandled OnClick Method");
        }
    }

    private void openCreateAccount() {
        // Launches the account creation screen; nothing here waits for its result or refreshes
        // this fragment afterwards.
        startActivity(new Intent(getActivity(), NewAccountActivity.class));
    }

    /**
     * Opens the policy page with an ACTION_VIEW intent, handled by whichever app the system picks.
     * The cast requires the fragment's context to be an Activity.
     */
    private void openPrivacyPolicy() {
        //Opens our privacy policy
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appmaker.example/privacy"));
        ((Activity) getContext()).startActivity(myIntent);
    }

    /**
     * Empty interface the host activity can implement; onAttach keeps a reference to the host when
     * it does.
     */
    public interface ProfileHost {
    }

    /**
     * Inflates the logged-in layout and makes it rootView. When the fragment already has a view,
     * that view's children are removed and the new layout is added as its only child, so after the
     * first call the original root stays the container. postsForReview shows only for admins,
     * changePassword only when there is no current Facebook access token, and the subscription
     * badge only for subscribers. It ends by starting the avatar load.
     */
    public void showProfileView() {
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so layout params from the XML root are not applied until
        // the view is added to a container.
        rootView = li.inflate(R.layout.fragment_profile, null);
        // Null during the first call from onCreateView, where the caller returns rootView itself
        // instead.
        ViewGroup ll = (ViewGroup)getView();
        if(ll!=null) {
            ll.removeAllViews();
        }
        if(ll!=null) {
            ll.addView(rootView);
        }
        rootView.findViewById(R.id.myPostsButton).setOnClickListener(this);
        rootView.findViewById(R.id.changeAvatarButton).setOnClickListener(this);
        rootView.findViewById(R.id.logOutButton).setOnClickListener(this);
        rootView.findViewById(R.id.changeNameButton).setOnClickListener(this);
        ((TextView)rootView.findViewById(R.id.displayNameLabel)).setText(TorteTor.getStringPref("display_name","Display Name"));
        //Posts for review button
        rootView.findViewById(R.id.postsForReviewButton).setOnClickListener(this);
        //Change password button
        rootView.findViewById(R.id.changePasswordButton).setOnClickListener(this);
        //Delete my account
        rootView.findViewById(R.id.deleteMyAccountButton).setOnClickListener(this);
        //Hide posts for review if not admin
        if (TorteTor.isAdmin()) {
            rootView.findViewById(R.id.postsForReviewButton).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.postsForReviewButton).setVisibility(View.GONE);
        }
        //Hide change password for accounts without a password
        if (AccessToken.getCurrentAccessToken() == null) {
            rootView.findViewById(R.id.changePasswordButton).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.changePasswordButton).setVisibility(View.GONE);
        }
        //Show subscription badge only for subscribers
        if (TorteTor.isSubscribed()) {
            rootView.findViewById(R.id.subscriptionBadge).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.subscriptionBadge).setVisibility(View.GONE);
        }
        loadAvatar();
    }

    /**
     * Fetches the current user's avatar asynchronously; both callbacks hide the wait indicator,
     * which is how logIn's success path gets its indicator dismissed.
     */
    public void loadAvatar() {
        //Load user avatar
        if(!TorteTor.isLoggedIn()) {
            return;
        }
        // The key "/me/avatar" is the same one evicted from imageCache after an avatar upload in
        // onActivityResult.
        TorteTor.loadImage("/me/avatar", new TorteTor.ImageCallback() {
            @Override
            public void onError(int code) {
                // Errors are not shown to the user; whatever image was displayed stays.
                TorteTor.hidePleaseWait(getContext());
            }
            @Override
            public void onSuccess(Bitmap bmp) {
                // Looked up through rootView when the image arrives, which may be a different
                // layout from the one current at request time; the null check skips drawing when
                // that layout has no profile image view.
                ImageView imageView = (ImageView) rootView.findViewById(R.id.profileImageView);
                if(imageView!=null) {
                    imageView.setImageBitmap(bmp);
                }
                // Hidden even when no image view was found.
                TorteTor.hidePleaseWait(getContext());
            }

            @Override
            public void onStart() {

            }
        });
    }

    public void pickAvatar() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), imageRequestCode);
    }

    public void openMyPosts() {
        // Reuses the community feed screen with a user-specific endpoint; the cast requires the
        // host activity to be a BottomNavigationActivity.
        CommunityFragment frag = new CommunityFragment("/me/posts");
        ((BottomNavigationActivity)getContext()).showFragment(frag,true,getString(R.string.Myposts),true);
    }

    public void openPostsForReview() {
        // Same feed screen pointed at the admin endpoint; showProfileView makes the button visible
        // only to admins.
        CommunityFragment frag = new CommunityFragment("/admin/feed");
        ((BottomNavigationActivity)getContext()).showFragment(frag,true,"Posts for Review",true);
    }

    /**
     * Password login. Reads both fields from the login layout, sends them as JSON to /auth, and on
     * success stores the session details, initialises Firebase, registers the push token and
     * switches to the profile view. The wait indicator shown here is hidden by the avatar
     * callbacks on success and explicitly on each failure path.
     */
    public void logIn() {
        TorteTor.hideKeyboard(getActivity());
        TorteTor.showPleaseWait(getContext());
        // rootView must still be the login layout here, because the fields are read from it rather
        // than from the clicked view.
        String userName = ((EditText)rootView.findViewById(R.id.usernameLoginField)).getText().toString();
        String password = ((EditText)rootView.findViewById(R.id.passwordLoginField)).getText().toString();
        JSONObject json = new JSONObject();
        try {
            json.put("username", userName);
            json.put("password", password);
        } catch (Exception e){ }
        TorteTor.getRequest("/auth", json, false, null, new ApiRequest.ResultCallback() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onSuccess(int code, JSONObject json) {
                try {
                    // getString throws when a field is missing. That skips the rest of the block,
                    // keeps any prefs already written, logs the error and shows it.
                    TorteTor.log("ProfileFragment", "Logged in as: " + json.getString("username"));
                    TorteTor.setStringPref("username", json.getString("username"));
                    TorteTor.setStringPref("display_name", json.getString("display_name"));
                    TorteTor.loginUser(json.getString("user_id"), json.getString("session_id"));
                    TorteTor.setBooleanForApps("isAdmin", json.getBoolean("admin"));
                    TorteTor.setStringPref("session_id", json.getString("session_id"));
                    TorteTor.setStringPref("subscription_expiry", json.getString("subscription_expires"));
                    TorteTor.setStringPref("subscription_transaction", json.getString("subscription_transaction"));
                    // Only this password path initialises Firebase and registers a push token; the
                    // Facebook path in handleFacebookLogin does neither.
                    FirebaseApp.initializeApp(getContext());
                    TorteTor.registerPushToken();
                    // The view swap touches views, so it is posted to the UI thread; loadAvatar is
                    // then called directly, in addition to the call showProfileView makes itself.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProfileView();
                        }
                    });
                    loadAvatar();
                } catch (Exception e) {
                    TorteTor.log("ProfileFragment", "Error interpreting response from server: ");
                    e.printStackTrace();
                    // Reached when an expected field is missing; the indicator is hidden here
                    // because loadAvatar is not reached on this path.
                    showLoginError(R.string.ErrorProcessingRequest);
                    TorteTor.hidePleaseWait(getContext());
                }
            }

            @Override
            public void onError(String error, int errorCode, JSONObject json) {
                if(json==null) {
                    TorteTor.log("ProfileFragment", "Error: " + errorCode + " - " + error);
                } else {
                    TorteTor.log("ProfileFragment", "Error: " + errorCode + " - " + error + " response: " + json);
                }
                // errorCode 0 is shown as an Internet error, 401 and 403 as wrong credentials, and
                // any other code, such as 500, as a connection error.
                if(errorCode==0) {
                    showLoginError(R.string.InternetError);
                }
                else if(errorCode==401 || errorCode==403) {
                    showLoginError(R.string.BadLogin);
                } else {
                    showLoginError(R.string.ConnectionError);
                }
                TorteTor.hidePleaseWait(getContext());
            }
        });
    }

    /**
     * Posts to the UI thread and writes into the loginError view of whatever layout rootView holds
     * when the runnable runs, so that layout has to be the login one.
     */
    private void showLoginError(int stringID) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rootView.findViewById(R.id.loginError).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.loginError)).setText(stringID);
            }
        });
    }

    /**
     * Signs out of the Facebook SDK session first, then asks the server to end the session. Both
     * server callbacks run clearSession, so the image cache and session prefs are cleared and the
     * login view is shown whether or not the server call succeeds.
     */
    public void logOut() {
        TorteTor.showPleaseWait(getContext());
        LoginManager.getInstance().logOut();
        TorteTor.logout(new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(int code, JSONObject json) {
                TorteTor.log("Profile Fragment","Disconnected successfully");
                clearSession();
            }

            @Override
            public void onError(String error, int errorCode, JSONObject json) {
                TorteTor.log("Profile Fragment","Error disconnecting: ("+errorCode+") "+error);
                if(json!=null) {
                    TorteTor.log("Profile Fragment", "Json is: " + json.toString());
                }
                clearSession();
            }

            // Defined inside the anonymous callback so onSuccess and onError can share it. It
            // calls imageCache.clearAll(true), overwrites the identity and subscription prefs with
            // empty strings, swaps to the login layout and then hides the indicator.
            public void clearSession() {
                TorteTor.getInstance().imageCache.clearAll(true);
                TorteTor.setStringPref("username", "");
                TorteTor.setStringPref("session_id", "");
                TorteTor.setStringPref("user_id", "");
                TorteTor.setStringPref("display_name", "");
                TorteTor.setStringPref("subscription_user_id", "");
                TorteTor.setStringPref("subscription_id", "");
                TorteTor.setStringPref("subscription_expiry", "");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoginView();
                    }
                });
                TorteTor.hidePleaseWait(getContext());
            }
        });
    }

    /**
     * Inflates the login layout into rootView with the same replace-children logic as
     * showProfileView and wires the four login-screen buttons. setFragment(this) on the Facebook
     * LoginButton makes the login result come back to this fragment's onActivityResult, which
     * hands it to callbackManager and so reaches the callback registered below.
     */
    public void showLoginView() {
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = li.inflate(R.layout.fragment_login, null);
        ViewGroup ll = (ViewGroup)getView();
        if(ll!=null) {
            ll.removeAllViews();
        }
        if(ll!=null) {
            ll.addView(rootView);
        }
        rootView.findViewById(R.id.loginButton).setOnClickListener(this);
        rootView.findViewById(R.id.privacyButton).setOnClickListener(this);
        rootView.findViewById(R.id.resetPasswordButton).setOnClickListener(this);
        rootView.findViewById(R.id.createAccountButton).setOnClickListener(this);

        // Both text fields hide the soft keyboard when they lose focus.
        TorteTor.setKeyboardHideOnFocusLoss(rootView.findViewById(R.id.usernameLoginField), getActivity());
        TorteTor.setKeyboardHideOnFocusLoss(rootView.findViewById(R.id.passwordLoginField), getActivity());

        //Facebook login
        ((com.facebook.login.widget.LoginButton)rootView.findViewById(R.id.login_button)).setPermissions("email");
        ((com.facebook.login.widget.LoginButton)rootView.findViewById(R.id.login_button)).setFragment(this);
        ((com.facebook.login.widget.LoginButton)rootView.findViewById(R.id.login_button)).registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // A cancelled Facebook login only logs; the login view stays as it is and no error is
            // shown.
            @Override
            public void onCancel() {
                TorteTor.log("ProfileFragment", "Facebook callback onCancel()");
            }

            @Override
            public void onError(FacebookException error) {
                TorteTor.log("ProfileFragment","Facebook callback onError()");
                // A Facebook SDK error is shown with the same BadLogin message as rejected
                // credentials.
                showLoginError(R.string.BadLogin);
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                TorteTor.log("ProfileFragment","Facebook callback onSuccess()");
                // A successful SDK login only yields an access token; handleFacebookLogin
                // exchanges it for this app's own session.
                handleFacebookLogin(loginResult);
            }
        });
    }

    /**
     * Makes two asynchronous hops: a Graph request for /me, then a call to /auth/facebook carrying
     * the profile id and the access token. On success the returned session fields are stored and
     * the profile view is shown. The wait indicator is hidden at the end of either server
     * callback, or at once if building the request body fails.
     */
    public void handleFacebookLogin(LoginResult loginResult) {
        TorteTor.showPleaseWait(getContext());
        AccessToken accessToken = loginResult.getAccessToken();
        TorteTor.log("ProfileFragment","Facebook login, fetching profile...");
        GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, "/me", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject data = response.getJSONObject();
                TorteTor.log("ProfileFragment","Fetched profile: "+data.toString());
                try {
                    String email = data.getString("email");
                } catch (Exception e) { /*Not accessible*/ }
                // Defaults to an empty string, so a profile without a readable id still produces a
                // request with id "".
                String id = "";
                try {
                    id = data.getString("id");
                } catch (Exception e) { /*Not accessible*/ }
                try {
                    String name = data.getString("name");
                } catch (Exception e) { /*Not accessible*/ }
                JSONObject json = new JSONObject();
                try {
                    json.put("id", id);
                    json.put("token", accessToken.getToken());
                } catch (Exception e) {
                    TorteTor.log("ProfileFragment", "Failed to log in with facebook: couldn't add id/token to request");
                    showLoginError(R.string.ErrorProcessingRequest);
                    TorteTor.hidePleaseWait(getContext());
                    return;
                }
                // Sent with method GET and the id/token JSON to /auth/facebook.
                TorteTor.sendRequest("GET", "/auth/facebook", json, null, false, null, new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(int code, JSONObject json) {
                        TorteTor.log("ProfileFragment","Logged in with Facebook");
                        try {
                            // Unlike the password path, session_id is stored before loginUser and
                            // loadAvatar is not called directly; showProfileView still starts the
                            // avatar load.
                            TorteTor.setStringPref("username", json.getString("username"));
                            TorteTor.setStringPref("session_id", json.getString("session_id"));
                            TorteTor.loginUser(json.getString("user_id"), json.getString("session_id"));
                            TorteTor.setStringPref("display_name", json.getString("display_name"));
                            TorteTor.setBooleanForApps("isAdmin", json.getBoolean("admin"));
                            TorteTor.setStringPref("subscription_expiry", json.getString("subscription_expires"));
                            TorteTor.setStringPref("subscription_transaction", json.getString("subscription_transaction"));
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProfileView();
                                }
                            });
                        } catch (Exception e) {
                            TorteTor.log("ProfileFragment","Failed to log in with Facebook: "+e.toString());
                            showLoginError(R.string.ErrorProcessingRequest);
                            e.printStackTrace();
                        }
                        // Runs after both the success branch and the parse-failure branch, so the
                        // indicator is dismissed once the server answers.
                        TorteTor.hidePleaseWait(getContext());
                    }

                    @Override
                    public void onError(String error, int errorCode, JSONObject json) {
                        TorteTor.log("ProfileFragment","Failed to log in with Facebook: "+error);
                        showLoginError(R.string.ErrorProcessingRequest);
                        TorteTor.hidePleaseWait(getContext());
                    }
                });
            }
        });
        // The fields parameter is attached before executeAsync so the Graph response carries the
        // fields the callback above reads: email, id and name.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email,id,name,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Picks the layout from TorteTor.isLoggedIn() the same way onCreateView does, and posts the
     * swap to the UI thread because it touches views.
     */
    public void refreshView() {
        if (TorteTor.isLoggedIn()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProfileView();
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginView();
                }
            });
        }
    }

    /**
     * Edits the display name in a dialog prefilled with the stored value. A builder's positive
     * button closes the dialog after its click handler returns, so a failed check shows an alert
     * and the user must reopen the dialog to try again.
     */
    public void showChangeNameDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.AppAlertDialogTheme);
        alert.setTitle(R.string.Changedisplayname);
        final EditText edittext = new EditText(getContext());
        edittext.setText(TorteTor.getStringPref("display_name",""));
        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        edittext.setSelection(edittext.getText().length());
        edittext.setHint(R.string.Username);
        alert.setView(edittext);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Accepted length is 4 to 50 characters: 51 is too long, and 3 or fewer, such as
                // "Bob", is too short.
                if(edittext.getText().toString().length() > 50) {
                    TorteTor.showAlert(getContext(),"usernameTooLong");
                    return;
                }
                if(edittext.getText().toString().length() <= 3) {
                    TorteTor.showAlert(getContext(),"usernameTooShort");
                    return;
                }
                // Only ASCII letters, digits and spaces pass, so "Bob_1" is rejected while "Bob 1"
                // is accepted.
                if(TorteTor.hasCharsOutside(edittext.getText().toString(),"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ")) {
                    TorteTor.showAlert(getContext(),"specialCharactersNotPermitted");
                    return;
                }
                TorteTor.hideKeyboardForView(getContext(), edittext);
                TorteTor.showPleaseWait(getContext());
                // The new name travels in the URL path, with no JSON body.
                TorteTor.postRequest("/me/name/"+edittext.getText().toString(), null, null, new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(int code, JSONObject json) {
                        TorteTor.hidePleaseWait(getContext());
                        // The pref and the label change only after the server accepts the name;
                        // the label is found through the activity rather than rootView.
                        TorteTor.setStringPref("display_name", edittext.getText().toString());
                        ((TextView)getActivity().findViewById(R.id.displayNameLabel)).setText(edittext.getText().toString());
                        TorteTor.showAlert(getContext(), "DisplayNameChanged");
                    }

                    @Override
                    public void onError(String error, int errorCode, JSONObject json) {
                        TorteTor.hidePleaseWait(getContext());
                        TorteTor.showAlert(getContext(), "ErrorProcessingRequest");
                        // On error the cached /me is dropped.
                        TorteTor.getInstance().imageCache.removeEntry("/me");
                    }
                });
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                TorteTor.hideKeyboardForView(getContext(), edittext);
                dialog.cancel();
            }
        });
        alert.show();
        // Called after show() so the edit text is attached to the dialog's window when focus and
        // the keyboard are requested.
        TorteTor.focusAndShowKeyboard(getActivity(), edittext);
    }
    /**
     * Collects the current password plus the new one twice, in a vertical LinearLayout. The checks
     * run on the repeat box: more than 50 characters, 5 or fewer, or a mismatch with the first new
     * box each show an alert and close the dialog without sending a request.
     */
    public void showChangePasswordDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.AppAlertDialogTheme);
        alert.setTitle(R.string.ChangePassword);
        LinearLayout wrapper = new LinearLayout(getContext());
        wrapper.setOrientation(LinearLayout.VERTICAL);
        alert.setView(wrapper);

        //Password Box
        final EditText currentPasswordBox = new EditText(getContext());
        currentPasswordBox.setText("");
        currentPasswordBox.setInputType(InputType.TYPE_CLASS_TEXT);
        currentPasswordBox.setSelection(0);
        currentPasswordBox.setHint(R.string.Currentpassword);
        // Replaces the plain-text type set just above; the password variation masks the input.
        currentPasswordBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        wrapper.addView(currentPasswordBox);

        //New password 1
        final EditText passwordBox = new EditText(getContext());
        passwordBox.setText("");
        passwordBox.setInputType(InputType.TYPE_CLASS_TEXT);
        passwordBox.setSelection(0);
        passwordBox.setHint(R.string.Newpassword);
        passwordBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        wrapper.addView(passwordBox);
        //New password 2
        final EditText password2Box = new EditText(getContext());
        password2Box.setText("");
        password2Box.setInputType(InputType.TYPE_CLASS_TEXT);
        password2Box.setSelection(0);
        password2Box.setHint(R.string.Repeatpassword);
        password2Box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        wrapper.addView(password2Box);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                TorteTor.hideKeyboardForViews(getContext(), new View[]{currentPasswordBox, passwordBox, password2Box});
                // Because the equality check follows, the length limits on the repeat box also
                // bound the first new box: "abc123" typed twice (6 characters) passes, and "abc12"
                // fails as too short.
                if(password2Box.getText().toString().length()>50) {
                    TorteTor.showAlert(getContext(), "Pass too long");
                } else if(password2Box.getText().toString().length()<=5) {
                    TorteTor.showAlert(getContext(), "PasswordMinLengthError");
                } else if(!password2Box.getText().toString().equals(passwordBox.getText().toString())) {
                    TorteTor.showAlert(getContext(), "Pass dont match");
                } else {
                    TorteTor.showPleaseWait(getContext());
                    JSONObject json = new JSONObject();
                    try {
                        json.put("old_password", currentPasswordBox.getText().toString());
                        json.put("new_password", passwordBox.getText().toString());
                    } catch (Exception e) {
                        TorteTor.showAlert(getContext(), "ErrorProcessingRequest");
                    }
                    // Sends the old and new password; any server error, whatever its code, is
                    // shown as BadLogin.
                    TorteTor.postRequest("/me/changePassword", json, null, new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(int code, JSONObject json) {
                            TorteTor.hidePleaseWait(getContext());
                            TorteTor.showAlert(getContext(), "Password changed");
                        }

                        @Override
                        public void onError(String error, int errorCode, JSONObject json) {
                            TorteTor.hidePleaseWait(getContext());
                            TorteTor.showAlert(getContext(), "BadLogin");
                        }
                    });
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                TorteTor.hideKeyboardForViews(getContext(), new View[]{currentPasswordBox, passwordBox, password2Box});
                dialog.cancel();
            }
        });

        alert.show();
        TorteTor.focusAndShowKeyboard(getActivity(), currentPasswordBox);
    }

    /**
     * Asks for an email address and posts it to /auth/passwordReset. Input of 3 characters or
     * fewer is dropped silently, and since the positive button dismisses the dialog, the only
     * effect is that the dialog closes.
     */
    public void showPasswordResetDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.AppAlertDialogTheme);
        alert.setTitle(R.string.Troubleloggingin);
        final LinearLayout wrapper = new LinearLayout(getContext());
        wrapper.setOrientation(LinearLayout.VERTICAL);
        alert.setView(wrapper);
        final TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setText(R.string.EnterEmail);
        wrapper.addView(label);
        final EditText edittext = new EditText(getContext());
        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        edittext.setSelection(edittext.getText().length());
        wrapper.addView(edittext);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(edittext.getText().toString().length() <= 3) {
                    return;
                }
                //Email entered, request reset
                TorteTor.hideKeyboardForView(getContext(), edittext);
                TorteTor.showPleaseWait(getContext());
                JSONObject json = new JSONObject();
                try {
                    json.put("email", edittext.getText().toString());
                } catch (Exception e){ }
                TorteTor.postRequest("/auth/passwordReset", json, null, new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(int code, JSONObject json) {
                        TorteTor.hidePleaseWait(getContext());
                        // Unlike the other dialogs, the alert text here is resolved from string
                        // resources before showAlert is called.
                        TorteTor.showAlert(getContext(),TorteTor.getStringResource(getContext(), "TroubleSigningInDone"));
                    }

                    @Override
                    public void onError(String error, int errorCode, JSONObject json) {
                        TorteTor.hidePleaseWait(getContext());
                        TorteTor.showAlert(getContext(),TorteTor.getStringResource(getContext(), "ErrorProcessingRequest"));
                    }
                });
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                TorteTor.hideKeyboardForView(getContext(), edittext);
                dialog.cancel();
            }
        });

        alert.show();
        TorteTor.focusAndShowKeyboard(getActivity(), edittext);
    }

    /**
     * Deletes the account in two steps. The first dialog asks for confirmation; on Yes, the second
     * step depends on how the user signed in. Without a current Facebook access token a password
     * dialog follows, and an empty password is rejected locally. With a token the request is sent
     * at once with a fixed placeholder password. A successful DELETE /user runs logOut to clear
     * local state, and failures show BadLogin.
     */
    public void showDeleteAccountDialog() {
        //Are you sure
        //Please enter password to confirm.
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.AppAlertDialogTheme);
        alert.setTitle(R.string.Deletemyaccount);
        final TextView descLabel = new TextView(getContext());
        descLabel.setText(R.string.Deleteaccountdescription);
        alert.setView(descLabel);
        alert.setPositiveButton(TorteTor.getStringResource(getContext(), "Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AlertDialog.Builder alert2 = new AlertDialog.Builder(getContext(), R.style.AppAlertDialogTheme);
                alert2.setTitle(R.string.Deletemyaccount);
                // Same test showProfileView uses to decide whether the change-password button
                // appears.
                if (AccessToken.getCurrentAccessToken() == null) {
                    final EditText passwordEditText = new EditText(getContext());
                    passwordEditText.setText("");
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    passwordEditText.setSelection(0);
                    passwordEditText.setHint(R.string.Password);
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    alert2.setView(passwordEditText);
                    alert2.setPositiveButton(TorteTor.getStringResource(getContext(), "Yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TorteTor.hideKeyboardForView(getContext(), passwordEditText);
                            TorteTor.showPleaseWait(getContext());
                            // The indicator was just shown, so the empty-password branch hides it
                            // again before returning.
                            if (passwordEditText.getText().toString().length() == 0) {
                                TorteTor.showAlert(getContext(), "BadLogin");
                                TorteTor.hidePleaseWait(getContext());
                                return;
                            }
                            JSONObject json = new JSONObject();
                            try {
                                json.put("password", passwordEditText.getText().toString());
                            } catch (Exception e) {
                                TorteTor.showAlert(getContext(), "ErrorProcessingRequest");
                                return;
                            }
                            TorteTor.sendDeleteRequest("/user", json, new ApiRequest.ResultCallback() {
                                @Override
                                public void onSuccess(int code, JSONObject json) {
                                    //Successfully deleted account
                                    TorteTor.hidePleaseWait(getContext());
                                    // The indicator is hidden first; logOut then shows it again
                                    // while it clears the session and returns to the login view.
                                    logOut();
                                }

                                @Override
                                public void onError(String error, int errorCode, JSONObject json) {
                                    //Failed to delete account
                                    TorteTor.hidePleaseWait(getContext());
                                    TorteTor.showAlert(getContext(), "BadLogin");
                                }
                            });
                        }
                    });
                    alert2.setNegativeButton(TorteTor.getStringResource(getContext(), "Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TorteTor.hideKeyboardForView(getContext(), passwordEditText);
                            dialog.cancel();
                        }
                    });
                    alert2.show();
                    TorteTor.focusAndShowKeyboard(getActivity(), passwordEditText);
                } else {   //FACEBOOK
                    JSONObject json = new JSONObject();
                    try {
                        // Fixed placeholder sent in place of a password on the Facebook branch,
                        // where no password dialog is shown.
                        json.put("password", "NO_PASSWORD");
                    } catch (Exception e) {
                        TorteTor.showAlert(getContext(), "ErrorProcessingRequest");
                        return;
                    }
                    TorteTor.sendDeleteRequest("/user", json, new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(int code, JSONObject json) {
                            //Successfully deleted account
                            TorteTor.hidePleaseWait(getContext());
                            logOut();
                        }

                        @Override
                        public void onError(String error, int errorCode, JSONObject json) {
                            //Failed to delete account
                            TorteTor.hidePleaseWait(getContext());
                            TorteTor.showAlert(getContext(), "BadLogin");
                        }
                    });
                }
            }
        });
        alert.setNegativeButton(TorteTor.getStringResource(getContext(), "No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Receives results for both the Facebook LoginButton and the avatar picker. Every result goes
     * to callbackManager first, and only a picker result with imageRequestCode and RESULT_OK
     * continues. The image is loaded, cropped to 200x200, saved for upload and posted to
     * /me/avatar; on success the picked image is shown and the avatar cache entries are evicted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode,resultCode,data);
        // A cancelled pick carries a result code other than RESULT_OK and is ignored before any
        // wait indicator is shown.
        if (requestCode == imageRequestCode && resultCode == Activity.RESULT_OK) {
            if (data == null || data.getData() == null) {
                return;
            }
            TorteTor.log("ProfileFragment","Received profile pic...");
            final Uri filePath = data.getData();
            TorteTor.log("ProfileFragment","Path is ..."+filePath.toString());
            TorteTor.showPleaseWait(getContext());
            try {
                final JSONObject json = new JSONObject();
                try {
                    json.put("data", "avatar");
                } catch (Exception e) {
                    TorteTor.log("ProfileFragment","Error adding data to json: "+e.toString());
                }

                TorteTor.log("ProfileFragment","Loading profile pic...");
                Bitmap bitmap = null;
                // ContentResolver.loadThumbnail exists from API 29 and decodes a reduced image
                // near 200x200; older versions decode the full image through MediaStore before the
                // crop.
                if (Build.VERSION.SDK_INT >= 29){
                    bitmap = getContext().getContentResolver().loadThumbnail(filePath, new Size(200,200), null);
                } else {
                    bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), filePath);
                }
                TorteTor.log("ProfileFragment","Resizing profile pic...");
                // Brings the bitmap from either source to the 200x200 target using the
                // CROP_CONSTRAIN mode.
                bitmap = TorteTor.cropBitmapConstrained(bitmap, 200, 200, TorteTor.CROP_CONSTRAIN);
                TorteTor.log("ProfileFragment","Saving profile pic for upload...");
                // If saving fails, the indicator is hidden and nothing is uploaded.
                boolean success = TorteTor.saveUploadImage(bitmap, getContext());
                if(!success) {
                    TorteTor.hidePleaseWait(getContext());
                    return;
                }
                // Uploads the file at upload.jpg in the app's storage directory, together with the
                // JSON {"data":"avatar"}.
                TorteTor.postRequest("/me/avatar", json, new String[]{TorteTor.getStorageDirectory(getActivity()) + "/upload.jpg"}, new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(int code, JSONObject jsonObject) {
                        TorteTor.log("ProfileFragment", "Successfully changed avatar");
                        try {
                            // On success the picked image is decoded again from its Uri at full
                            // size and shown right away.
                            final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);
                            try {
                                //Set avatar locally
                                if(bitmap!=null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ImageView imageView = (ImageView)rootView.findViewById(R.id.profileImageView);
                                            imageView.setImageBitmap(bitmap);
                                        }
                                    });
                                } else {
                                    TorteTor.log("ProfileFragment", "Error changing avatar locally: null");
                                }
                            } catch (Exception e) {
                                TorteTor.log("ProfileFragment", "Error changing avatar locally A: "+e.toString());
                            }
                            // Evicts the cached avatar under both paths this user's image can be
                            // requested by, /me/avatar and /user/<id>/avatar.
                            TorteTor.getInstance().imageCache.removeEntry("/me/avatar");
                            TorteTor.getInstance().imageCache.removeEntry("/user/"+TorteTor.getMyAccountId()+"/avatar");
                        } catch (Exception e) {
                            TorteTor.log("ProfileFragment", "Error changing avatar locally B: "+e.toString());
                        }
                        TorteTor.hidePleaseWait(getContext());
                    }

                    @Override
                    public void onError(String response, int error, JSONObject jsonObject) {
                        //Oops, error
                        TorteTor.log("ProfileFragment","Error changing avatar: ("+error+") "+response);
                        TorteTor.hidePleaseWait(getContext());
                    }
                });
            } catch (Exception e){
                // Any exception while loading, cropping or saving the image lands here; the
                // indicator is hidden and nothing is logged.
                TorteTor.hidePleaseWait(getContext());
            }
        }
    }
}
