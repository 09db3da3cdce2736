/*
 * Drives LoginActivity through its screens, each a fragment found by tag: login_main, login_input,
 * reg_code, login_register, login_forget, login_forget_code and contact. Codes the app asks for
 * are read back from the server replacement with lastCode(mobile, type); type 1 is the login code,
 * 2 the registration code and 3 the reset code, as these tests use them. openLogin builds a fresh
 * activity before each test. The controller is kept so that one test can recreate the activity,
 * and the spinner helper select drives selections through the main looper.
 */
package com.prinebex.megavote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class LoginTest extends AppTestBase {
    /**
     * After recreate the controller holds a new activity instance, so mActivity must be read from
     * it again.
     */
    private ActivityController<LoginActivity> mController;
    private LoginActivity mActivity;

    @Before
    public void openLogin() {
        // setup runs the activity up to resumed, so the first screen's fragment is there for
        // screen to find.
        mController = Robolectric.buildActivity(LoginActivity.class).setup();
        mActivity = mController.get();
    }

    @Test
    public void mobileCodeLoginReachesMainAndWrongCodeShowsMessage() {
        View main = screen(mActivity, "login_main");
        // The request button stays inactive while no mobile is typed, and it is inactive again
        // once a code has been sent.
        assertFalse(main.findViewById(R.id.btn_request_code).isActivated());
        type(main, R.id.et_mobile, MOBILE);
        click(main, R.id.btn_request_code);
        // The server keeps the last code per mobile and type, so a non-null type-1 code proves the
        // request arrived.
        waitFor("login code sent", () -> mServer.lastCode(MOBILE, 1) != null);
        assertFalse(main.findViewById(R.id.btn_request_code).isActivated());

        // A code the server does not accept gives the wrong-number-or-code message, not a move to
        // Main.
        type(main, R.id.et_code, "1");
        click(main, R.id.btn_login);
        waitForDialog(mActivity, R.string.login_error_wrong_phone_number_or_code);
        clickInDialog(R.id.btn_ok);

        type(main, R.id.et_code, mServer.lastCode(MOBILE, 1));
        click(main, R.id.btn_login);
        assertStarted(mActivity, MainActivity.class);
        // A successful login stores both the token and the refresh token.
        assertFalse(UserInfo.getInstance().getToken().isEmpty());
        assertFalse(UserInfo.getInstance().getRefreshToken().isEmpty());
    }

    @Test
    public void malformedMobileShowsItsMessage() {
        View main = screen(mActivity, "login_main");
        // A mobile that contains letters is refused with the reg_error_mobile message.
        type(main, R.id.et_mobile, "12ab");
        click(main, R.id.btn_request_code);
        waitForDialog(mActivity, R.string.reg_error_mobile);
    }

    @Test
    public void emailLoginChecksTheFormThenLogsIn() {
        click(screen(mActivity, "login_main"), R.id.tv_login_email);
        View input = screen(mActivity, "login_input");
        EditText email = input.findViewById(R.id.et_email);
        EditText password = input.findViewById(R.id.et_password);

        // With the email left empty and a short password, both fields show their error at once.
        type(input, R.id.et_password, "abcd");
        click(input, R.id.btn_login);
        assertEquals(mActivity.getString(R.string.error_field_required), email.getError().toString());
        assertEquals(mActivity.getString(R.string.error_invalid_password), password.getError().toString());

        type(input, R.id.et_email, "demo.example.com");
        click(input, R.id.btn_login);
        assertEquals(mActivity.getString(R.string.error_invalid_email), email.getError().toString());
        // An address without @ is refused on the form itself, so nothing is started.
        assertNull(shadowOf(mActivity).peekNextStartedActivity());

        type(input, R.id.et_email, "demo@example.com");
        type(input, R.id.et_password, "demo-pass");
        click(input, R.id.btn_login);
        assertStarted(mActivity, MainActivity.class);
    }

    /**
     * Selects a spinner item one main-looper task at a time, laying the window out after each task
     * as a device would before a deferred selection callback runs.
     */
    private void select(View root, int spinnerId, int position) {
        ((Spinner) root.findViewById(spinnerId)).setSelection(position);
        // A task is run while one is scheduled or the window wants layout, for at most 100 rounds.
        // Each layout measures and places the decor view at its current size and bounds, as a
        // device would before the deferred selection callback runs.
        View decor = mActivity.getWindow().getDecorView();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && (looper.getNextScheduledTaskTime().toMillis() > 0 || decor.isLayoutRequested()); i++) {
            if (decor.isLayoutRequested()) {
                decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
                decor.layout(decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom());
            }
            looper.runOneTask();
        }
        // The final check fails if the deferred callback changed the selection back.
        assertEquals(position, ((Spinner) root.findViewById(spinnerId)).getSelectedItemPosition());
    }

    @Test
    public void registrationChecksCodeDatesAndConsentThenReachesMain() {
        click(screen(mActivity, "login_main"), R.id.tv_register);
        View regCode = screen(mActivity, "reg_code");
        // A number other than the seed user's, used only by this test.
        String mobile = "0987654321";
        type(regCode, R.id.et_mobile, mobile);
        click(regCode, R.id.btn_request_code);
        // The confirm dialog names the number that will receive the SMS.
        waitFor("confirm dialog", () -> dialogText().equals(mActivity.getString(R.string.reg_send_sms, mobile)));
        clickInDialog(R.id.btn_yes);
        waitFor("register code sent", () -> mServer.lastCode(mobile, 2) != null);
        Button request = regCode.findViewById(R.id.btn_request_code);
        assertFalse(request.isActivated());
        // Only 119 seconds after sending, the button is still inactive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(request.isActivated());
        // At 121 seconds in all it is active again and shows its first text, so the wait ends
        // between 119 and 121 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(request.isActivated());
        assertEquals(mActivity.getString(R.string.login_request_code), request.getText().toString());

        // Code 0 is refused with reg_wrong_code, and the form stays.
        type(regCode, R.id.et_code, "0");
        click(regCode, R.id.btn_verify);
        waitForDialog(mActivity, R.string.reg_wrong_code);
        clickInDialog(R.id.btn_ok);
        type(regCode, R.id.et_code, mServer.lastCode(mobile, 2));
        click(regCode, R.id.btn_verify);

        View reg = screen(mActivity, "login_register");
        Spinner day = reg.findViewById(R.id.spinner_day);
        // Month position 2 is the month whose day counts below match February. The day list holds
        // one more entry than the days of the month.
        select(reg, R.id.spinner_month, 2);
        // Year positions are year minus 1967 plus 1, so 2024 is position 58. It is a leap year,
        // giving 29 days plus the extra entry.
        select(reg, R.id.spinner_year, 2024 - 1967 + 1);
        assertEquals(1 + 29, day.getAdapter().getCount());
        // 2023 is position 57; it is not a leap year, so the day list drops to 28 days plus the
        // extra entry.
        select(reg, R.id.spinner_year, 2023 - 1967 + 1);
        assertEquals(1 + 28, day.getAdapter().getCount());
        // 2000 is position 34; it is divisible by 400 and so a leap year, and the count returns to
        // 29 days plus the extra entry.
        select(reg, R.id.spinner_year, 2000 - 1967 + 1);
        assertEquals(1 + 29, day.getAdapter().getCount());
        select(reg, R.id.spinner_day, 28);
        type(reg, R.id.et_email, "new@example.com");
        // With a date and an email filled in, the send button is activated.
        assertTrue(reg.findViewById(R.id.btn_reg_send).isActivated());

        // Sending after this click asks for consent, so the box starts ticked and this click
        // clears it.
        click(reg, R.id.ibtn_check);
        click(reg, R.id.btn_reg_send);
        waitForDialog(mActivity, R.string.reg_request_consent);
        clickInDialog(R.id.btn_ok);

        // The second click ticks the box again, and sending now registers.
        click(reg, R.id.ibtn_check);
        click(reg, R.id.btn_reg_send);
        waitFor("registered", () -> dialogText().equals(mActivity.getString(R.string.reg_success, mobile)));
        clickInDialog(R.id.btn_ok);
        assertStarted(mActivity, MainActivity.class);
    }

    @Test
    public void qqLoginOfUnknownUserRegistersOnPlatformThree() throws Exception {
        // btn_qq gives an error dialog in this environment, so the test feeds the sign-in result
        // to onComplete directly.
        click(screen(mActivity, "login_main"), R.id.btn_qq);
        waitFor("QQ stand-in error", () -> !dialogText().isEmpty());
        clickInDialog(R.id.btn_ok);

        // An id that is already an account: the server refuses the registration, and the user is told.
        mActivity.onComplete(new JSONObject().put("access_token", "qq-token").put("openid", MOBILE));
        // An openid with no account leads to the registration form rather than to Main.
        screen(mActivity, "login_register");
        // The form survives a rotation.
        mController.recreate();
        // The recreated activity is a new instance and is read again.
        mActivity = mController.get();
        View reg = screen(mActivity, "login_register");
        // The form's arguments keep platform 3 across the rotation.
        assertEquals(3, mActivity.getSupportFragmentManager().findFragmentByTag("login_register").getArguments().getInt("platform"));
        type(reg, R.id.et_email, "qq@example.com");
        click(reg, R.id.btn_reg_send);
        // Registering an id that is already an account ends in an OK dialog, whatever its wording.
        waitForOkDialog();
        clickInDialog(R.id.btn_ok);
        // The refusal starts no activity.
        assertNull(shadowOf(mActivity).peekNextStartedActivity());

        mActivity.onComplete(new JSONObject().put("access_token", "qq-token").put("openid", "qq-open-id"));
        // The login with the new openid is refused; its end is seen when the loading dialog has
        // gone.
        waitFor("login refused", () -> !loadingShown());
        click(reg, R.id.btn_reg_send);
        // Registration with the new openid succeeds, and the success message names that id.
        waitFor("registered", () -> dialogText().equals(mActivity.getString(R.string.reg_success, "qq-open-id")));
        clickInDialog(R.id.btn_ok);
        assertStarted(mActivity, MainActivity.class);
    }

    @Test
    public void weixinWithoutAppReturns1023AndForeignStateIsRefused() {
        click(screen(mActivity, "login_main"), R.id.btn_weixin);
        // The button starts WXEntryActivity for a result rather than signing in itself.
        Intent started = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(WXEntryActivity.class.getName(), started.getComponent().getClassName());
        // The code that comes back goes to the token service while the loading dialog shows.
        shadowOf(mActivity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(WXEntryActivity.KEY_WEIXIN_CODE, "weixin-code"));
        // The loading dialog is up as soon as the result is delivered, before the looper runs.
        assertEquals(mActivity.getString(R.string.loading), dialogText());
        // The dialog closes once the token service has answered.
        waitFor("token answered", () -> dialogText().isEmpty());

        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // Built on its own, WXEntryActivity asks for the app and sets result code 1023.
        waitForDialog(wx, R.string.login_require_weixin_app);
        assertEquals(1023, shadowOf(wx).getResultCode());
        clickInDialog(R.id.btn_ok);
        // OK on that dialog finishes the entry screen.
        assertTrue(wx.isFinishing());

        wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // A state other than the one sent makes onResp set result code 1022 without a result
        // intent, so the code is not passed back.
        resp.state = "not-the-state-sent";
        resp.code = "weixin-code";
        wx.onResp(resp);
        assertEquals(1022, shadowOf(wx).getResultCode());
        assertNull(shadowOf(wx).getResultIntent());
        clickInDialog(R.id.btn_ok);
        assertTrue(wx.isFinishing());
    }

    @Test
    public void forgottenPasswordSendsResetAndContactOpensCustomerService() throws Exception {
        click(screen(mActivity, "login_main"), R.id.tv_forget);
        View forget = screen(mActivity, "login_forget");
        // Next is not clickable while the account field is empty.
        assertFalse(forget.findViewById(R.id.btn_next).isClickable());
        type(forget, R.id.et_account, MOBILE);
        // A failed request is told to the user, and the screen stays.
        try (ServerSocket silent = silentServer()) {
            click(forget, R.id.btn_next);
            // The app is pointed back at the answering server before the silent one closes.
            // Closing it fails the pending request, and the retry below then reaches the answering
            // server.
            answeringServer();
        }
        waitForOkDialog();
        clickInDialog(R.id.btn_ok);
        // After the failure the forget screen is still the one shown.
        assertTrue(forget.isShown());
        click(forget, R.id.btn_next);
        View code = screen(mActivity, "login_forget_code");
        // The reset code for the seed mobile is sent with type 3.
        assertNotNull(mServer.lastCode(MOBILE, 3));

        click(code, R.id.tv_contact);
        // The contact link opens the screen tagged contact.
        screen(mActivity, "contact");
    }
}
