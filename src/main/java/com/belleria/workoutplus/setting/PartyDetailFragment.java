/*
 * Lets the user sign one third-party account in or out and set its per-account switches, keeping
 * the PartyData row and a shared preferences file in step. Lifecycle order matters: onViewCreated
 * binds the views, then onActivityCreated attaches the button listener, loads the row and calls
 * updateUI, which sets labels, visibility and switches from the row's login flag and party name. A
 * login click runs LoginTask off the main thread. Its doInBackground picks one synchronous request
 * helper by party name, and each helper writes its results to the preferences; onPostExecute then
 * marks the row logged in and redraws. The static getters and refresh helpers read the same
 * preferences, so other screens can use the stored tokens without this fragment.
 */
package com.belleria.workoutplus.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Constant;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.PartyData;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpCookie;
import java.util.ArrayList;

/**
 * Account detail of one party row (argument "PartyData"): sign in or out, and the per-party
 * switches saved on the row. Tokens and profile live in the "PartyDetail" preferences under keys
 * prefixed with the party name.
 *
 * Belleria signs in with account and password at Constant.login_url. Strava and TrainingPeaks
 * sign in with the OAuth authorization code the user pastes (the browser authorisation step is
 * not part of the app); the code is exchanged at the service's token endpoint.
 */
public class PartyDetailFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Tag for log lines from failed logins and token refreshes.
     */
    public static final String TAG = PartyDetailFragment.class.getSimpleName();

    /**
     * Token endpoint used both to exchange the pasted code and, in RefreshStravaToken, to renew
     * the token.
     */
    private static final String STRAVA_TOKEN_URL = "https://www.strava.com/oauth/token";
    /**
     * Token and profile endpoints that loginTrainingPeaks calls one after the other.
     */
    private static final String TP_TOKEN_URL = "https://oauth.trainingpeaks.com/oauth/token";
    private static final String TP_PROFILE_URL = "https://api.trainingpeaks.com/v1/athlete/profile";

    /**
     * The row this screen edits; login state and switch changes are written back through
     * DataBaseUtils.updateParty.
     */
    private PartyData mPartyData;

    private TextView mtvUserName;
    private View mlayoutAccount;
    private EditText metAccount;
    private EditText metPassword;
    private View mlayoutToken;
    private EditText metCode;
    private Button mbtnLogin;
    private SwitchCompat mswGetRoute;
    private SwitchCompat mswGetCourse;
    private SwitchCompat mswAutoUpload;

    /**
     * Kept so a second click or a back press can tell whether a login is still pending or running;
     * null until the first login.
     */
    private LoginTask mLoginTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_party_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() is set by now, so findContentView can look up the children through it.
        findContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are bound by now; init needs them because updateUI writes to them.
        setViewListener();
        init();
    }

    private void findContentView() {
        View view = getView();
        mtvUserName = (TextView) view.findViewById(R.id.tvUserName);
        mlayoutAccount = view.findViewById(R.id.layoutAccount);
        metAccount = (EditText) view.findViewById(R.id.etAccount);
        metPassword = (EditText) view.findViewById(R.id.etPassword);
        mlayoutToken = view.findViewById(R.id.layoutToken);
        metCode = (EditText) view.findViewById(R.id.etCode);
        mbtnLogin = (Button) view.findViewById(R.id.btnLogin);
        mswGetRoute = (SwitchCompat) view.findViewById(R.id.swGetRoute);
        mswGetCourse = (SwitchCompat) view.findViewById(R.id.swGetCourse);
        mswAutoUpload = (SwitchCompat) view.findViewById(R.id.swAutoUpload);
    }

    private void setViewListener() {
        mbtnLogin.setOnClickListener(this);
    }

    private void init() {
        // The argument is required: its party name is the only key used to find the stored row.
        mPartyData = (PartyData) getArguments().getSerializable("PartyData");
        // The stored row is the current one; the argument may be older.
        PartyData stored = DataBaseUtils.queryParty_name(getActivity(), mPartyData.getPartyName());
        if (stored != null) {
            mPartyData = stored;
        }
        // Sets the host activity's title from the row.
        getActivity().setTitle(Utils.getPartyDataLocalName(getActivity(), mPartyData));
        updateUI();
    }

    private void updateUI() {
        String party = mPartyData.getPartyName();
        // Example: a signed-out Strava row shows the code field, hides the account fields, shows
        // the route switch but not the course switch, and disables every switch.
        boolean login = mPartyData.isLoginStatus();

        if (login) {
            // The name comes from the stored preferences, not from the row.
            mtvUserName.setText(GetUserName(getActivity(), party));
        } else {
            mtvUserName.setText(R.string.UnLogin);
        }
        mbtnLogin.setText(login ? R.string.party_detail_logout : R.string.party_detail_login);

        // The account-and-password form is only for PartyName_Belleria; every other party signs in
        // with a pasted code.
        boolean isBelleria = party.equals(Constant.PartyName_Belleria);
        mlayoutAccount.setVisibility(!login && isBelleria ? View.VISIBLE : View.GONE);
        mlayoutToken.setVisibility(!login && !isBelleria ? View.VISIBLE : View.GONE);

        // Listeners are detached while the rows' values are shown, so only user changes are saved.
        setSwitch(mswGetRoute, !party.equals(Constant.PartyName_TrainingPeaks), mPartyData.isGetRoute(), login);
        // The route switch is hidden for TrainingPeaks and the course switch shown only for it, so
        // exactly one of the two is visible for any party; auto upload always shows.
        setSwitch(mswGetCourse, party.equals(Constant.PartyName_TrainingPeaks), mPartyData.isGetCourse(), login);
        setSwitch(mswAutoUpload, true, mPartyData.isAutoUpload(), login);
    }

    private void setSwitch(SwitchCompat sw, boolean visible, boolean checked, boolean enabled) {
        // Cleared first so the setChecked below does not fire onCheckedChanged, which would save
        // the row and might start a server fetch.
        sw.setOnCheckedChangeListener(null);
        sw.setVisibility(visible ? View.VISIBLE : View.GONE);
        sw.setChecked(checked);
        sw.setEnabled(enabled);
        // Reattached last so later user taps reach onCheckedChanged.
        sw.setOnCheckedChangeListener(this);
    }

    /**
     * Back is held while a sign-in is running; otherwise the activity handles it.
     */
    public boolean onBackPressed() {
        // A task that is still pending counts as running too; before the first login this is
        // false.
        return mLoginTask != null && mLoginTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onClick(View v) {
        // Only the login button has this listener, so other views are ignored.
        if (v != mbtnLogin) return;

        // One button both signs out and signs in; updateUI sets its label to match.
        if (mPartyData.isLoginStatus()) {
            logout();
        } else if (mLoginTask == null || mLoginTask.getStatus() == AsyncTask.Status.FINISHED) {
            String[] input;
            if (mPartyData.getPartyName().equals(Constant.PartyName_Belleria)) {
                // The password is kept as typed, spaces included; the account and the code are
                // trimmed.
                input = new String[]{metAccount.getText().toString().trim(), metPassword.getText().toString()};
            } else {
                input = new String[]{metCode.getText().toString().trim()};
            }
            for (String text : input) {
                // Any empty field silently cancels the click; e.g. an account of only spaces trims
                // to empty and nothing is sent.
                if (TextUtils.isEmpty(text)) return;
            }

            // Stays disabled until onPostExecute re-enables it.
            mbtnLogin.setEnabled(false);
            // The application context lets the task still save the row and show its toast if the
            // fragment is gone before it ends.
            mLoginTask = new LoginTask(getActivity().getApplicationContext(), mPartyData.getPartyName());
            // These become doInBackground's params: account and password, or the code alone.
            mLoginTask.execute(input);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the changed switch's flag is set, but the whole row is saved.
        if (buttonView == mswGetRoute) {
            mPartyData.setGetRoute(isChecked);
        } else if (buttonView == mswGetCourse) {
            mPartyData.setGetCourse(isChecked);
        } else if (buttonView == mswAutoUpload) {
            mPartyData.setAutoUpload(isChecked);
        }
        DataBaseUtils.updateParty(getActivity(), mPartyData);
        // Only switching an option on calls ThirdPartyActivity.getServerData; switching one off
        // just saves the row.
        if (isChecked) {
            ThirdPartyActivity.getServerData(getActivity());
        }
    }

    /**
     * Drops the party's stored tokens and profile and clears the row's login. The
     * TrainingPeaks workouts downloaded for the account are deleted with it.
     */
    private void logout() {
        String party = mPartyData.getPartyName();
        SharedPreferences sp = getActivity().getSharedPreferences(Constant.SharedPreferences_PartyDetail, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes every key that begins with the party name plus an underscore; for a party named
        // A, "A_token" goes while "AB_token" stays, because the underscore must follow the name
        // directly.
        for (String key : new ArrayList<>(sp.getAll().keySet())) {
            if (key.startsWith(party + "_")) {
                editor.remove(key);
            }
        }
        // commit writes synchronously on this thread before the row is updated.
        editor.commit();

        mPartyData.setLoginStatus(false);
        DataBaseUtils.updateParty(getActivity(), mPartyData);

        if (party.equals(Constant.PartyName_TrainingPeaks)) {
            Intent intent = new Intent(getActivity(), LocalService.class);
            // The deletion runs in LocalService, started with ACTION_deleteTPFile.
            intent.setAction(LocalService.ACTION_deleteTPFile);
            getActivity().startService(intent);
        }
        // Redraws as signed out: the sign-in form shows again and the switches are disabled.
        updateUI();
    }

    /**
     * Runs one login off the main thread with only the application context and the party name,
     * then updates the fragment's mPartyData and views in onPostExecute.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {
        private Context mContext;
        private String mParty;

        LoginTask(Context context, String party) {
            mContext = context;
            mParty = party;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Params are read by position: [0] account and [1] password for this party, [0]
                // the code for the others.
                if (mParty.equals(Constant.PartyName_Belleria)) {
                    return loginBelleria(mContext, params[0], params[1]);
                } else if (mParty.equals(Constant.PartyName_Strava)) {
                    return loginStrava(mContext, params[0]);
                } else if (mParty.equals(Constant.PartyName_TrainingPeaks)) {
                    return loginTrainingPeaks(mContext, params[0]);
                }
            } catch (Exception e) {
                // Any exception, from JSON or the network, is logged and becomes false, so the
                // user sees the failure toast.
                Log.e(TAG, "login " + mParty + " failed: " + e.toString());
            }
            // Also reached for a party name that none of the three branches match.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the row is saved as logged in and getServerData runs before the screen is
            // redrawn.
            if (result) {
                mPartyData.setLoginStatus(true);
                DataBaseUtils.updateParty(mContext, mPartyData);
                ThirdPartyActivity.getServerData(mContext);
            } else {
                Toast.makeText(mContext, R.string.party_detail_login_failed, Toast.LENGTH_SHORT).show();
            }
            // The toast and the database write above run even if the fragment is detached; the
            // views are touched only while it is still added.
            if (isAdded()) {
                // The password field is cleared after both success and failure.
                metPassword.setText("");
                mbtnLogin.setEnabled(true);
                updateUI();
            }
        }
    }

    /**
     * Every stored token and profile field of every party lives in this one file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Constant.SharedPreferences_PartyDetail, Context.MODE_PRIVATE);
    }

    /**
     * The reply carries error_code 0 and result.accessToken, as the other Belleria web API replies
     * carry error_code and result.
     */
    private static boolean loginBelleria(Context context, String account, String password) throws JSONException {
        Request<String> request = NoHttp.createStringRequest(Constant.login_url, RequestMethod.POST);
        request.add("account", account);
        request.add("password", password);
        Response<String> response = NoHttp.startRequestSync(request);
        String body = response.get();
        // A transport failure or an empty body counts as a failed login, not an exception.
        if (!response.isSucceed() || TextUtils.isEmpty(body)) return false;

        JSONObject root = new JSONObject(body);
        // A missing error_code reads as -1, so only an explicit 0 passes.
        if (root.optInt("error_code", -1) != 0) return false;
        // A reply with error_code 0 but no result.accessToken throws, which LoginTask turns into
        // false.
        String token = root.getJSONObject("result").getString("accessToken");

        getPreferences(context).edit()
                .putString(Constant.Belleria_Account, account)
                .putString(Constant.Belleria_Token, token)
                .commit();
        // Its result is ignored: the login succeeds once the token is stored, even if the profile
        // cannot be read.
        requestBelleriaProfile(context, token);
        return true;
    }

    /**
     * Reads the member profile (userId, nickName, headURL, birth, gender, weight) into the
     * preferences. Returns false when no profile came back.
     */
    private static boolean requestBelleriaProfile(Context context, String token) {
        Request<String> request = NoHttp.createStringRequest(Constant.webapi_url + "member/profile", RequestMethod.POST);
        // The token goes as a cookie named accessToken, not as a form field.
        request.addHeader(new HttpCookie("accessToken", token));
        Response<String> response = NoHttp.startRequestSync(request);
        String body = response.get();
        if (!response.isSucceed() || TextUtils.isEmpty(body)) return false;
        try {
            JSONObject root = new JSONObject(body);
            if (root.optInt("error_code", -1) != 0) return false;
            JSONObject result = root.getJSONObject("result");
            // A missing field is stored as null, which SharedPreferences treats as removing that
            // key.
            getPreferences(context).edit()
                    .putString(Constant.Belleria_UserId, result.optString("userId", null))
                    .putString(Constant.Belleria_NickName, result.optString("nickName", null))
                    .putString(Constant.Belleria_HeadURL, result.optString("headURL", null))
                    .putString(Constant.Belleria_Birth, result.optString("birth", null))
                    .putString(Constant.Belleria_Gender, result.optString("gender", null))
                    .putString(Constant.Belleria_Weight, result.optString("weight", null))
                    .commit();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Exchanges the authorization code for tokens; the answer names the athlete.
     */
    private static boolean loginStrava(Context context, String code) throws JSONException {
        Request<String> request = NoHttp.createStringRequest(STRAVA_TOKEN_URL, RequestMethod.POST);
        request.add("client_id", "YOUR_CLIENT_ID");
        request.add("client_secret", "YOUR_CLIENT_SECRET");
        request.add("code", code);
        request.add("grant_type", "authorization_code");
        Response<String> response = NoHttp.startRequestSync(request);
        // Only status 200 with a body counts; any other status fails without parsing.
        if (response.responseCode() != 200 || TextUtils.isEmpty(response.get())) return false;

        JSONObject json = new JSONObject(response.get());
        // A reply without athlete, access_token, refresh_token or expires_at throws and the login
        // fails; first and last names default to empty.
        JSONObject athlete = json.getJSONObject("athlete");
        getPreferences(context).edit()
                .putString(Constant.Strava_Code, code)
                .putString(Constant.Strava_Token, json.getString("access_token"))
                .putString(Constant.Strava_RefreshToken, json.getString("refresh_token"))
                .putLong(Constant.Strava_Expires_at, json.getLong("expires_at"))
                .putLong(Constant.Strava_Expires_in, json.optLong("expires_in"))
                .putLong(Constant.Strava_AthleteId, athlete.getLong("id"))
                .putString(Constant.Strava_FirstName, athlete.optString("firstname", ""))
                .putString(Constant.Strava_LastName, athlete.optString("lastname", ""))
                .commit();
        return true;
    }

    /**
     * Exchanges the authorization code for tokens, then reads the athlete profile with them.
     */
    private static boolean loginTrainingPeaks(Context context, String code) throws JSONException {
        Request<String> request = NoHttp.createStringRequest(TP_TOKEN_URL, RequestMethod.POST);
        request.add("client_id", "YOUR_CLIENT_ID");
        request.add("client_secret", "YOUR_CLIENT_SECRET");
        request.add("grant_type", "authorization_code");
        request.add("code", code);
        Response<String> response = NoHttp.startRequestSync(request);
        // Same check as for the profile request below: status 200 with a non-empty body.
        if (response.responseCode() != 200 || TextUtils.isEmpty(response.get())) return false;
        JSONObject token = new JSONObject(response.get());
        // The same "type token" form that getTPLocalToken later rebuilds from the stored fields.
        String authorization = token.getString("token_type") + " " + token.getString("access_token");

        Request<String> profileRequest = NoHttp.createStringRequest(TP_PROFILE_URL, RequestMethod.GET);
        profileRequest.addHeader("Authorization", authorization);
        Response<String> profileResponse = NoHttp.startRequestSync(profileRequest);
        // Nothing is stored unless both requests succeed, so a failed profile read leaves no
        // stored token.
        if (profileResponse.responseCode() != 200 || TextUtils.isEmpty(profileResponse.get())) return false;

        JSONObject profile = new JSONObject(profileResponse.get());
        getPreferences(context).edit()
                .putString(Constant.TrainingPeaks_code, code)
                .putString(Constant.TrainingPeaks_access_token, token.getString("access_token"))
                .putString(Constant.TrainingPeaks_token_type, token.getString("token_type"))
                .putString(Constant.TrainingPeaks_expires_in, String.valueOf(token.opt("expires_in")))
                .putString(Constant.TrainingPeaks_refresh_token, token.getString("refresh_token"))
                .putString(Constant.TrainingPeaks_scope, token.optString("scope", ""))
                .putString(Constant.TrainingPeaks_Id, profile.optString("Id", ""))
                .putString(Constant.TrainingPeaks_FirstName, profile.optString("FirstName", ""))
                .putString(Constant.TrainingPeaks_LastName, profile.optString("LastName", ""))
                .putString(Constant.TrainingPeaks_Email, profile.optString("Email", ""))
                .commit();
        return true;
    }

    public static String getBelleriaToken(Context context) {
        // Null when nothing is stored, as after logout.
        return getPreferences(context).getString(Constant.Belleria_Token, null);
    }

    /**
     * The Authorization header value, e.g. "Bearer abc"; null without a token.
     */
    public static String getTPLocalToken(Context context) {
        SharedPreferences sp = getPreferences(context);
        String access_token = sp.getString(Constant.TrainingPeaks_access_token, null);
        if (access_token == null) return null;
        // A missing token type leaves a leading space, e.g. " abc".
        return sp.getString(Constant.TrainingPeaks_token_type, "") + " " + access_token;
    }

    /**
     * Synchronous, so call it off the main thread. Keeps the old token when the refresh fails.
     */
    public static void RefreshStravaToken() {
        // Reads through MainApplication.mContext, since no context is passed in.
        SharedPreferences sp = getPreferences(MainApplication.mContext);
        String refresh_token = sp.getString(Constant.Strava_RefreshToken, null);
        // Without a stored refresh token, as before sign-in or after logout, nothing is sent.
        if (TextUtils.isEmpty(refresh_token)) return;

        Request<String> request = NoHttp.createStringRequest(STRAVA_TOKEN_URL, RequestMethod.POST);
        request.add("client_id", "YOUR_CLIENT_ID");
        request.add("client_secret", "YOUR_CLIENT_SECRET");
        request.add("grant_type", "refresh_token");
        request.add("refresh_token", refresh_token);
        Response<String> response = NoHttp.startRequestSync(request);
        // A failure is only logged; the stored token, refresh token and expiry stay as they were.
        if (response.responseCode() != 200 || TextUtils.isEmpty(response.get())) {
            Log.d(TAG, "RefreshStravaToken failed: " + response.responseCode());
            return;
        }
        try {
            JSONObject json = new JSONObject(response.get());
            // The reply's refresh token replaces the stored one along with the access token and
            // expiry.
            sp.edit().putString(Constant.Strava_Token, json.getString("access_token"))
                    .putString(Constant.Strava_RefreshToken, json.getString("refresh_token"))
                    .putLong(Constant.Strava_Expires_at, json.getLong("expires_at"))
                    .putLong(Constant.Strava_Expires_in, json.optLong("expires_in"))
                    .commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The signed-in user's name for a party, or null when that party has no stored sign-in.
     */
    public static String GetUserName(Context context, String party) {
        SharedPreferences sp = getPreferences(context);
        if (Constant.PartyName_Belleria.equals(party)) {
            // A stored token is the sign-in test here, not the row's login flag.
            if (sp.getString(Constant.Belleria_Token, null) == null) return null;
            String nickName = sp.getString(Constant.Belleria_NickName, null);
            // Falls back to the account when the nickname is null or empty.
            return TextUtils.isEmpty(nickName) ? sp.getString(Constant.Belleria_Account, null) : nickName;
        } else if (Constant.PartyName_Strava.equals(party)) {
            if (sp.getString(Constant.Strava_Token, null) == null) return null;
            // e.g. first name "A" with no last name gives "A" after trim; both empty gives "".
            return (sp.getString(Constant.Strava_FirstName, "") + " " + sp.getString(Constant.Strava_LastName, "")).trim();
        } else if (Constant.PartyName_TrainingPeaks.equals(party)) {
            if (sp.getString(Constant.TrainingPeaks_access_token, null) == null) return null;
            return (sp.getString(Constant.TrainingPeaks_FirstName, "") + " " + sp.getString(Constant.TrainingPeaks_LastName, "")).trim();
        }
        // Any other party name has no name to show.
        return null;
    }

    /**
     * Refreshes the stored Belleria profile with the token passed to execute(). A ProfileActivity
     * context is told when a profile arrived.
     */
    public static class GetBelleriaProfile extends AsyncTask<String, Void, Boolean> {
        private Context mContext;

        public GetBelleriaProfile(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(String... tokens) {
            // A missing or empty token ends without a request.
            if (tokens.length == 0 || TextUtils.isEmpty(tokens[0])) return false;
            return requestBelleriaProfile(mContext, tokens[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a ProfileActivity context gets the callback; for any other context the
            // preferences are updated and nothing else happens.
            if (result && mContext instanceof ProfileActivity) {
                ((ProfileActivity) mContext).callbackGetBelleriaProfile();
            }
        }
    }
}
