/*
 * Walks the account flows end to end. Each test registers users against its own BackendServer,
 * drives the real activities through the AppTest helpers, and checks three things: what the screen
 * shows, what the app stored in shared preferences, and what the server itself answers to a login.
 * The int arrays list each form's fields in the order fill types into them, so the texts passed
 * with them must follow the same order. Screens the app opens are reached with next, which also
 * asserts that the expected activity came next.
 */
package com.valneria.busservice;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.valneria.busservice.extra.ApiClient;
import com.valneria.busservice.extra.Config;
import com.valneria.busservice.extra.GenericClass;
import com.valneria.busservice.extra.ServiceGenerator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, log in, passwords, profile, log out and terms, through the app's screens. */
public class AccountTest extends AppTest {
    /**
     * Field order for fill is name, email, number, password.
     */
    static final int[] SIGN_UP = {R.id.edtName, R.id.edtEmail, R.id.edtNo, R.id.edtPswd};
    static final int[] LOGIN = {R.id.edtNo, R.id.edtPswd};
    static final int[] PASSWORDS = {R.id.edtNewPswd, R.id.edtConfirmPswd};
    static final int[] CHANGE = {R.id.edtOldPswd, R.id.edtNewPswd, R.id.edtConfirmPswd};

    /**
     * Builds a fresh SignUp and sets the terms box before typing, so validation sees the checkbox
     * as given. The email and the number 9800000001 are always the same.
     */
    SignUp signUp(String name, String password, boolean terms) {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        ((android.widget.CheckBox) signUp.findViewById(R.id.chckTerms)).setChecked(terms);
        fill(signUp, R.id.btnSignup, SIGN_UP, name, "ravi@example.com", "9800000001", password);
        return signUp;
    }

    @Test
    public void signUpVerifiesTheOtpAndSignsIn() throws Exception {
        signUp("Ravi", "secret1", true);
        Otp otp = next(Otp.class);
        // containsValue scans every stored value, so the password must not be kept in preferences
        // anywhere during sign-up.
        assertFalse(prefs().getAll().containsValue("secret1"));
        // The code is read directly from the server, which issued it for this number.
        fill(otp, R.id.btnOtp, new int[]{R.id.edtOtp}, server.otp("9800000001"));
        next(Login.class);
        assertTrue(prefs().getBoolean(Config.IS_LOGIN, false));
        // Checked against the server's own login answer rather than the app, which shows the
        // account was created with the typed name and password.
        assertEquals("Ravi", login("9800000001", "secret1").data.get(0).get("name"));
        // The stored USER_ID must be the id the server gives the account.
        assertEquals(login("9800000001", "secret1").data.get(0).get("id"), prefs().getString("USER_ID", ""));
    }

    @Test
    public void signUpRefusesAnEmptyNameAShortPasswordAndUnacceptedTerms() throws Exception {
        // A single space must count as an empty name, so the check has to trim the input.
        assertEquals("Name is required.", error(signUp(" ", "secret1", true), R.id.edtName));
        // Three characters fall short of the five required.
        assertEquals("Password must be at least 5 characters in length.", error(signUp("Ravi", "abc", true), R.id.edtPswd));
        snackbar(signUp("Ravi", "secret1", false), "Please accept terms and condition.");
        // None of the three refused forms may reach the server: no OTP was ever issued for the
        // number.
        assertEquals(null, server.otp("9800000001"));
    }

    @Test
    public void signUpShowsTheServersAnswerToAWrongOtp() throws Exception {
        signUp("Ravi", "secret1", true);
        Otp otp = next(Otp.class);
        // Prefixing "x" makes the code wrong, and the snackbar must show the server's message for
        // it.
        fill(otp, R.id.btnOtp, new int[]{R.id.edtOtp}, "x" + server.otp("9800000001"));
        snackbar(otp, "Invalid OTP.");
        assertFalse(prefs().getBoolean(Config.IS_LOGIN, false));
    }

    @Test
    public void loginStoresTheUserAndWithFlagOneOpensHome() throws Exception {
        // The account is made through the API, then the preferences are cleared, so the login
        // screen itself has to store every value checked below.
        String id = signedIn("9800000002", "secret2");
        prefs().edit().clear().commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        fill(login, R.id.btnLogin, LOGIN, "9800000002", "secret2");
        // Without a flag, Login just finishes once the user is stored.
        waitFor(login::isFinishing);
        assertEquals(id, prefs().getString("USER_ID", ""));
        assertEquals("Asha", prefs().getString("USER_NAME", ""));
        assertEquals("asha@example.com", prefs().getString("EMAIL", ""));
        assertEquals("9800000002", prefs().getString("NO", ""));
        assertTrue(prefs().getBoolean(Config.IS_LOGIN, false));

        // With flag "1", a successful login must start HomeActivity.
        login = Robolectric.buildActivity(Login.class, new Intent().putExtra("flag", "1")).setup().get();
        fill(login, R.id.btnLogin, LOGIN, "9800000002", "secret2");
        next(HomeActivity.class);

        // Clearing the property makes ServiceGenerator fall back to ApiClient.API_BASE_URL and
        // rebuild. The request is only built, never sent, to check that the built-in address uses
        // HTTPS.
        System.clearProperty("busservice.baseUrl");
        assertTrue(ServiceGenerator.createService(ApiClient.class).login("9800000002", "secret2").request().url().isHttps());
    }

    @Test
    public void loginRefusesAShortNumberAndShowsAWrongPassword() throws Exception {
        signedIn("9800000002", "secret2");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Nine digits, one short of the ten required.
        fill(login, R.id.btnLogin, LOGIN, "980000000", "secret2");
        assertEquals("Mobile number must be 10 digit long", error(login, R.id.edtNo));
        fill(login, R.id.btnLogin, LOGIN, "9800000002", "wrong");
        snackbar(login, "Invalid mobile number or password.");
    }

    @Test
    public void forgotPasswordSetsANewOneThatLogsIn() throws Exception {
        signedIn("9800000003", "secret3");
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        fill(forgot, R.id.btnFP, new int[]{R.id.edtNo}, "9800000003");
        Otp otp = next(Otp.class);
        // Flag "2" marks the OTP screen as part of resetting a password.
        assertEquals("2", otp.getIntent().getStringExtra("flag"));
        fill(otp, R.id.btnOtp, new int[]{R.id.edtOtp}, server.otp("9800000003"));
        SetNewPassword set = next(SetNewPassword.class);
        fill(set, R.id.btnChangePswd, PASSWORDS, "newsecret", "newsecret");
        Login login = next(Login.class);
        // Reaching HomeActivity with the new password shows that the server accepted the reset.
        fill(login, R.id.btnLogin, LOGIN, "9800000003", "newsecret");
        next(HomeActivity.class);
    }

    @Test
    public void forgotPasswordRefusesAnUnknownNumberAndAMismatchedConfirmation() throws Exception {
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        // This number was never registered on this test's server.
        fill(forgot, R.id.btnFP, new int[]{R.id.edtNo}, "9800000009");
        snackbar(forgot, "Mobile number is not registered.");
        // Opened directly, without the OTP step, because only the local match check is tested.
        SetNewPassword set = Robolectric.buildActivity(SetNewPassword.class).setup().get();
        // Differs only in the case of its last letter, so the comparison must be case-sensitive.
        fill(set, R.id.btnChangePswd, PASSWORDS, "newsecret", "newsecreT");
        assertEquals("Does not match password.", error(set, R.id.edtConfirmPswd));
    }

    /**
     * Reaches ChangePassword the way a user does: account tab, profile card, then the
     * change-password card. The fragment commit is asynchronous, so the test waits for the profile
     * card before clicking it.
     */
    ChangePassword changePassword() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.navAccount).performClick();
        waitFor(() -> home.findViewById(R.id.cardProfile) != null);
        home.findViewById(R.id.cardProfile).performClick();
        next(ProfileDetails.class).findViewById(R.id.cardChangePswd).performClick();
        return next(ChangePassword.class);
    }

    @Test
    public void changePasswordChangesItOnTheServerAndSignsOut() throws Exception {
        signedIn("9800000004", "secret4");
        fill(changePassword(), R.id.btnChangePswd, CHANGE, "secret4", "secret44", "secret44");
        Login login = next(Login.class);
        // Flag "1" sends the following login on to HomeActivity, as
        // loginStoresTheUserAndWithFlagOneOpensHome shows.
        assertEquals("1", login.getIntent().getStringExtra("flag"));
        assertFalse(prefs().getBoolean(Config.IS_LOGIN, false));
        // Status "1" from the server's login means the new password is now the valid one.
        assertEquals("1", login("9800000004", "secret44").status);
    }

    @Test
    public void changePasswordShowsAWrongOldPassword() throws Exception {
        signedIn("9800000004", "secret4");
        ChangePassword change = changePassword();
        fill(change, R.id.btnChangePswd, CHANGE, "secret5", "secret44", "secret44");
        snackbar(change, "Old password is wrong.");
        // After the refusal, the server still accepts the old password.
        assertEquals("1", login("9800000004", "secret4").status);
    }

    @Test
    public void profileShowsTheUserAndUpdatesTheName() throws Exception {
        signedIn("9800000005", "secret5");
        ProfileDetails profile = Robolectric.buildActivity(ProfileDetails.class).setup().get();
        // The fields show the values signedIn stored in preferences.
        assertEquals("Asha", profile.edtName.getText().toString());
        assertEquals("asha@example.com", profile.edtEmail.getText().toString());
        assertEquals("9800000005", profile.edtNo.getText().toString());
        // The fields can be edited only after the edit link is clicked.
        profile.txtEdit.performClick();
        assertTrue(profile.edtName.isEnabled());
        profile.edtName.setText("Asha Rao");
        profile.txtUpdate.performClick();
        snackbar(profile, "Profile updated successfully.");
        assertEquals("Asha Rao", prefs().getString("USER_NAME", ""));
        // Both the stored name and the server's record must change.
        assertEquals("Asha Rao", login("9800000005", "secret5").data.get(0).get("name"));
    }

    @Test
    public void profileKeepsANameAndEmailEditedWithANewNumberThroughTheOtp() throws Exception {
        signedIn("9800000005", "secret5");
        ProfileDetails profile = Robolectric.buildActivity(ProfileDetails.class).setup().get();
        profile.txtEdit.performClick();
        // A changed number needs an OTP first, marked by flag "3", and the name and email typed
        // with it must survive that detour.
        fill(profile, R.id.txtUpdate, new int[]{R.id.edtName, R.id.edtEmail, R.id.edtNo}, "Asha Rao", "rao@example.com", "9800000006");
        Otp otp = next(Otp.class);
        assertEquals("3", otp.getIntent().getStringExtra("flag"));
        fill(otp, R.id.btnOtp, new int[]{R.id.edtOtp}, server.otp("9800000006"));
        next(ProfileDetails.class);
        assertEquals("Asha Rao", prefs().getString("USER_NAME", ""));
        assertEquals("rao@example.com", prefs().getString("EMAIL", ""));
        assertEquals("9800000006", prefs().getString("NO", ""));
        // The server now knows the account by the new number, still with its old password.
        GenericClass user = login("9800000006", "secret5");
        assertEquals("Asha Rao", user.data.get(0).get("name"));
        assertEquals("rao@example.com", user.data.get(0).get("email"));
    }

    @Test
    public void profileSendsANewNumberOnlyAfterItsOtp() throws Exception {
        signedIn("9800000005", "secret5");
        ProfileDetails profile = Robolectric.buildActivity(ProfileDetails.class).setup().get();
        profile.txtEdit.performClick();
        fill(profile, R.id.txtUpdate, new int[]{R.id.edtNo}, "9800000006");
        next(Otp.class);
        // The OTP is left unanswered and the form is submitted again, and it must ask for the OTP
        // again instead of saving.
        profile.txtEdit.performClick();
        profile.txtUpdate.performClick();
        next(Otp.class);
        // Neither the stored number nor the server's account has moved to the unconfirmed number.
        assertEquals("9800000005", prefs().getString("NO", ""));
        assertEquals("1", login("9800000005", "secret5").status);
    }

    MyAccount myAccount(HomeActivity home) throws Exception {
        home.findViewById(R.id.navAccount).performClick();
        // The tab's replace commits asynchronously, so the test waits until MyAccount is in the
        // container.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyAccount);
        return (MyAccount) home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void logoutSignsOutAndShowsTheLoginCard() throws Exception {
        signedIn("9800000007", "secret7");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        MyAccount account = myAccount(home);
        assertEquals("Asha", account.txtName.getText().toString());
        account.cardLogout.performClick();
        // Confirms the logout dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout puts a different fragment in the container, and waiting for that keeps the checks
        // below from reading the old one.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) != account);
        assertFalse(prefs().getBoolean(Config.IS_LOGIN, false));
        assertEquals(View.VISIBLE, home.findViewById(R.id.cardLogin).getVisibility());
    }

    @Test
    public void termsOpenTheTermsPage() throws Exception {
        myAccount(Robolectric.buildActivity(HomeActivity.class).setup().get()).cardTerms.performClick();
        WebViewActivity web = next(WebViewActivity.class);
        // The web view itself must have loaded Config.termConditionURL; only receiving it is not
        // enough.
        assertEquals(Config.termConditionURL, shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
