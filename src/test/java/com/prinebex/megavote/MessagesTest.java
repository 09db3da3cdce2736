/*
 * Robolectric tests of the settings tab of MainActivity. The first test covers the
 * customer-service contact screen: writing and validating a message, submitting it, finding it in
 * the history, opening its detail across activity recreation, deleting it, and leaving while a
 * send is pending. The second test covers the change-password form and then logs in with the new
 * password through a direct Service request. Both tests share the activity and controller that the
 * @Before step builds; recreate() replaces them. Fragments are found by tag: "setting" and
 * "msg_detail" in the activity's manager, and "msg_write" and "msg_history" in the child manager
 * of "contact".
 */
package com.prinebex.megavote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinebex.megavote.client.UserInfo;
import com.prinebex.megavote.dummy.MsgContent;
import com.prinebex.megavote.utils.Service;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The history rows are read with getChildAt, which sees only views that have been laid out, so the
 * test depends on a tall screen.
 */
@Config(qualifiers = "h1000dp")
public class MessagesTest extends AppTestBase {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void openSettings() throws Exception {
        logInSeedUser();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        ((TabLayout) mActivity.findViewById(R.id.main_tabs)).getTabAt(4).select();
    }

    /**
     * Opens customer service from settings, waits for the "contact" fragment, and returns the view
     * of one of its child screens.
     */
    private View contactScreen(String tag) {
        click(screen(mActivity, "setting"), R.id.btn_customer_service);
        screen(mActivity, "contact");
        return contactChild(tag);
    }

    /**
     * The write and history screens are children of "contact", so a tag lookup in the activity's
     * own manager would not find them.
     */
    private View contactChild(String tag) {
        return screen(mActivity.getSupportFragmentManager().findFragmentByTag("contact").getChildFragmentManager(), tag);
    }

    /**
     * After recreation the controller holds a new activity, so mActivity must be read again before
     * any lookup. The detail fragment is expected to be restored under the same tag.
     */
    private View recreate() {
        mController.recreate();
        mActivity = mController.get();
        return screen(mActivity, "msg_detail");
    }

    @Test
    public void customerServiceMessageIsSentListedShownAndDeleted() throws Exception {
        View write = contactScreen("msg_write");
        View submit = write.findViewById(R.id.btn_msg_submit);
        type(write, R.id.et_title, "點數沒有入帳");
        type(write, R.id.et_content, "昨天購買的點數沒有出現");
        type(write, R.id.et_email, "demo@example.com");
        // Title, content and email are all filled, but no question type is chosen yet, so submit
        // must stay inactive.
        assertFalse(submit.isActivated());
        ((Spinner) write.findViewById(R.id.spinner_type)).setSelection(3);
        waitFor("type chosen", submit::isActivated);
        // Clearing the email alone turns submit off again.
        type(write, R.id.et_email, "");
        assertFalse(submit.isActivated());
        type(write, R.id.et_email, "demo@example.com");

        click(write, R.id.btn_msg_submit);
        waitForDialog(mActivity, R.string.contact_received);
        clickInDialog(R.id.btn_ok);
        // Confirming the "received" dialog closes the whole contact screen.
        waitFor("contact closed", () -> mActivity.getSupportFragmentManager().findFragmentByTag("contact") == null);

        contactScreen("msg_write");
        // The record button switches the contact screen from the form to the message history.
        click(mActivity.getSupportFragmentManager().findFragmentByTag("contact").getView(), R.id.btn_msg_record);
        View history = contactChild("msg_history");
        // The server lists a user's messages newest first, so row 0 is the message just sent.
        View row = list(history, R.id.list, 1).getChildAt(0);
        assertEquals("點數沒有入帳", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertKeptOffMainThread(MsgContent.ITEMS, ((FragmentMsgHistory) mActivity.getSupportFragmentManager()
                .findFragmentByTag("contact").getChildFragmentManager().findFragmentByTag("msg_history"))::refresh);
        // The refresh can rebind the list, so the row is fetched again only after loading ends.
        waitFor("list reloaded", () -> !loadingShown());
        row = list(history, R.id.list, 1).getChildAt(0);

        backWhileLoading(mActivity, row, "msg_detail");

        // Recreated while it loads, and twice once loaded: the message stays.
        View detail;
        // The detail is opened while the silent socket is held, so its request is still pending.
        // answeringServer is called before recreate, so the restored fragment can load its data.
        try (ServerSocket silent = silentServer()) {
            row.performClick();
            screen(mActivity, "msg_detail");
            answeringServer();
            detail = recreate();
        }
        // The type field being filled is the sign that the recreated detail has loaded.
        TextView loaded = detail.findViewById(R.id.tv_type);
        waitFor("detail loaded", () -> loaded.getText().length() > 0);
        // Two more recreations after loading must keep the loaded type and content.
        recreate();
        detail = recreate();
        TextView type = detail.findViewById(R.id.tv_type);
        assertEquals(mActivity.getResources().getStringArray(R.array.question_type)[3], type.getText().toString());
        assertEquals("昨天購買的點數沒有出現", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
        click(detail, R.id.btn_back);
        waitFor("detail closed", () -> mActivity.getSupportFragmentManager().findFragmentByTag("msg_detail") == null);

        // The recreated contact screen starts on the form.
        click(mActivity.getSupportFragmentManager().findFragmentByTag("contact").getView(), R.id.btn_msg_record);
        history = contactChild("msg_history");
        row = list(history, R.id.list, 1).getChildAt(0);
        row.findViewById(R.id.btn_delete).performClick();
        // Deleting needs the confirmation dialog; nothing is removed before btn_yes.
        waitForDialog(mActivity, R.string.contact_confirm_delete_message);
        clickInDialog(R.id.btn_yes);
        RecyclerView rows = history.findViewById(R.id.list);
        waitFor("deleted", () -> rows.getAdapter().getItemCount() == 0);
        // The server must agree with the list. message/list returns only the logged-in user's
        // messages, so an empty array means the delete reached the server.
        assertEquals(0, new Service().request("http://h/index.php/message/list", "POST",
                new JSONObject().put("token", UserInfo.getInstance().getToken()))
                .getJSONArray("data").length());

        // Left while a message is sent: no loading dialog is left behind.
        View contact = mActivity.getSupportFragmentManager().findFragmentByTag("contact").getView();
        click(contact, R.id.btn_write_msg);
        write = contactChild("msg_write");
        type(write, R.id.et_title, "t");
        type(write, R.id.et_content, "c");
        type(write, R.id.et_email, "demo@example.com");
        ((Spinner) write.findViewById(R.id.spinner_type)).setSelection(1);
        waitFor("type chosen", write.findViewById(R.id.btn_msg_submit)::isActivated);
        // The submit request stays pending on the silent socket while the user backs out of the
        // contact screen.
        try (ServerSocket silent = silentServer()) {
            click(write, R.id.btn_msg_submit);
            click(contact, R.id.btn_back);
            assertFalse(loadingShown());
        }
    }

    /**
     * Returns "" when no dialog is showing or it has no message view. This lets waitFor compare
     * with equals without any null checks.
     */
    private static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheNewPasswordLogsIn() throws Exception {
        click(screen(mActivity, "setting"), R.id.btn_change_password);
        View my = screen(mActivity, "my");
        View finish = my.findViewById(R.id.btn_finish);
        // Finish stays unclickable while the fields are empty and while the two passwords differ.
        assertFalse(finish.isClickable());
        type(my, R.id.et_password, "secret-1");
        type(my, R.id.et_password_check, "secret-2");
        assertFalse(finish.isClickable());

        type(my, R.id.et_password, "abcd");
        type(my, R.id.et_password_check, "abcd");
        // Matching fields are enough to enable finish. The format check happens only on click, and
        // "abcd" fails it.
        assertTrue(finish.isClickable());
        click(my, R.id.btn_finish);
        waitFor("format message", () -> alertText().equals("密碼格式不正確"));
        // The dialog is dismissed so that alertText reads "" until the next dialog shows.
        ShadowDialog.getLatestDialog().dismiss();

        type(my, R.id.et_password, "secret-1");
        type(my, R.id.et_password_check, "secret-1");
        click(my, R.id.btn_finish);
        waitFor("changed", () -> alertText().equals("密碼變更成功"));

        // An account containing "@" makes the server look the user up by email and compare code
        // with the stored password. So a token is returned only if change-passwd stored
        // "secret-1".
        JSONObject login = new Service().request("http://h/index.php/account/login", "POST", new JSONObject()
                .put("platform", 1).put("account", "demo@example.com").put("code", "secret-1"));
        assertTrue(login.has("token"));
    }
}
