/*
 * Tests payees saved on the device through EECSqliteHelper. One is added with a verified bank
 * account, viewed and picked to start a transfer. A smart-pin payee is checked field by field,
 * saved, edited in place and deleted, and a sixth add is refused. The manager starts
 * AddReceiverActivity with an OPTION extra for add, view or edit mode. A picked payee returns as a
 * result through the manager to the home screen, which opens the transfer with it. setUp empties
 * the store before every test.
 */
package index.chat.remit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.remit.RemitHomeActivity;
import index.chat.activity.remit.money.MoneyTransferActivity;
import index.chat.activity.remit.money.PayeeBTBActivity;
import index.chat.activity.remit.money.data.enums.MoneyTarget;
import index.chat.activity.remit.money.data.enums.PayeeType;
import index.chat.activity.remit.receiverMgr.AddReceiverActivity;
import index.chat.activity.remit.receiverMgr.ReceiverMgrActivity;
import index.chat.data.EECSqliteHelper;
import index.chat.data.remit.PayeeMgrItem;
import index.chat.data.remit.TransType;
import index.chat.service.DataService;

/** Job 35: saved payees, kept on the device (EECSqliteHelper), and a picked one starting a transfer. */
@RunWith(RobolectricTestRunner.class)
public class PayeeTest {

    /**
     * Extra key under which the payee screen's intent carries the picked PayeeMgrItem.
     */
    private static final String ITEM = "com.index.ser.remit.payee.mgr.item";
    /**
     * Extra key for AddReceiverActivity's mode: OPTION_ADD, OPTION_VIEW or OPTION_EDIT.
     */
    private static final String OPTION = "com.index.ser.remit.payee.option";

    /**
     * The store behind DataService, used to seed payees and to read back what the screens saved.
     */
    private EECSqliteHelper mDb;

    @Before
    public void setUp() throws Exception {
        TestServer.signedIn();
        // the device store lives on with DataService across tests: start each one without payees
        mDb = DataService.getInstance(RuntimeEnvironment.getApplication()).mSqlHelper;
        // Removing each payee by dbId lets every test start from an empty list.
        for (PayeeMgrItem item : mDb.getPayeeList()) {
            mDb.removePayee(item.dbId);
        }
    }

    @Test
    public void addedPayeeIsPickedAndOpensTheTransferWithIt() throws Exception {
        RemitHomeActivity home = TestServer.open(RemitHomeActivity.class, null);
        TestServer.view(home, R.id.id_item_data_mgr_dock).performClick();
        Intent toMgr = TestServer.startedForResult(home, ReceiverMgrActivity.class, 1023);
        // Built with a controller, so the list can be reloaded by pause and resume after the add.
        ActivityController<ReceiverMgrActivity> mgrController = Robolectric.buildActivity(ReceiverMgrActivity.class, toMgr).setup();
        ReceiverMgrActivity mgr = mgrController.get();
        ListView list = TestServer.view(mgr, R.id.id_list_view);
        assertEquals(0, list.getAdapter().getCount());

        // add: the bank account is verified and gives the name
        TestServer.view(mgr, R.id.id_add_receiver_btn).performClick();
        Intent toAdd = shadowOf(mgr).getNextStartedActivity();
        // The add button opens the form in add mode.
        assertEquals(AddReceiverActivity.OPTION_ADD, toAdd.getIntExtra(OPTION, 0));
        final AddReceiverActivity add = TestServer.open(AddReceiverActivity.class, toAdd);
        // The bank list must load before a bank can be selected.
        waitForBanks(add);
        ((EditText) TestServer.view(add, R.id.id_payee_bank_account_edit_text)).setText("8720123456");
        // The account is typed first, because selecting bank position 1 verifies it and fills the
        // holder name.
        RemitKit.select(add, R.id.id_payee_bank_spinner, 1);
        TestServer.waitFor("the account holder", () -> TestServer.text(add, R.id.id_bank_payee_name_edit_text).equals("BUDI SANTOSO"));
        RemitKit.select(add, R.id.id_payee_money_target_spinner, 3);
        // Purpose position 3 is checked again when the payee screen restores it.
        RemitKit.select(add, R.id.id_payee_type_spinner, 1);
        TestServer.view(add, R.id.id_add_btn).performClick();
        // A successful add saves and finishes at once.
        assertTrue(add.isFinishing());

        // back on the list, the payee is picked and handed on to the transfer
        mgrController.pause().resume();
        // The resume reloads the list from the store, and the idle lets the new row lay out.
        TestServer.idle(300);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("BUDI SANTOSO", TestServer.text(row, R.id.id_payee_name_text_view));
        // The row shows the bank at spinner position 1 by its full name.
        assertEquals("BANK CENTRAL ASIA (BCA)", TestServer.text(row, R.id.id_bank_name_text_view));
        row.performClick();
        // Tapping a row opens view mode with request code 1026, the same code edit mode uses.
        Intent toView = TestServer.startedForResult(mgr, AddReceiverActivity.class, 1026);
        assertEquals(AddReceiverActivity.OPTION_VIEW, toView.getIntExtra(OPTION, 0));
        AddReceiverActivity view = TestServer.open(AddReceiverActivity.class, toView);
        // View mode is read-only, yet still shows the saved account.
        assertFalse(TestServer.view(view, R.id.id_payee_bank_account_edit_text).isEnabled());
        assertEquals("8720123456", TestServer.text(view, R.id.id_payee_bank_account_edit_text));
        TestServer.view(view, R.id.id_to_remit_btn).performClick();
        assertTrue(view.isFinishing());
        // The result intent carries the payee and is handed to the manager below.
        Intent picked = shadowOf(view).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());

        // On RESULT_OK from view mode the manager finishes and passes the payee on. The home
        // screen then answers by starting the transfer with request code 1025.
        shadowOf(mgr).receiveResult(toView, Activity.RESULT_OK, picked);
        assertTrue(mgr.isFinishing());
        shadowOf(home).receiveResult(toMgr, Activity.RESULT_OK, shadowOf(mgr).getResultIntent());
        Intent toTransfer = TestServer.startedForResult(home, MoneyTransferActivity.class, 1025);

        // the transfer has the payee chosen, and the payee screen comes filled in
        MoneyTransferActivity transfer = CreateOrderTest.transferScreen(toTransfer, 1000, 0, false);
        // The payee-manager box is checked because the transfer intent carried the picked payee;
        // the payee screen gets it under ITEM.
        assertTrue(((CheckBox) TestServer.view(transfer, R.id.id_use_payee_mgr_check_box)).isChecked());
        Intent toPayee = TestServer.startedForResult(transfer, PayeeBTBActivity.class, 1020);
        PayeeMgrItem item = (PayeeMgrItem) toPayee.getSerializableExtra(ITEM);
        assertEquals("BUDI SANTOSO", item.name);
        final PayeeBTBActivity payee = TestServer.open(PayeeBTBActivity.class, toPayee);
        final Spinner banks = TestServer.view(payee, R.id.id_payee_bank_spinner);
        // Once the bank list loads, the saved bank is selected at position 1, the same one chosen
        // when adding.
        TestServer.waitFor("the saved bank", () -> banks.getSelectedItemPosition() == 1);
        assertEquals("BUDI SANTOSO", TestServer.text(payee, R.id.id_payee_name_edit_text));
        assertEquals("8720123456", TestServer.text(payee, R.id.id_payee_bank_account_edit_text));
        // The saved purpose comes back at position 3.
        assertEquals(3, ((Spinner) TestServer.view(payee, R.id.id_payee_money_target_spinner)).getSelectedItemPosition());
    }

    @Test
    public void pinPayeeIsCheckedThenEditedAndDeleted() throws Exception {
        // Built straight in add mode, with no manager screen behind it.
        AddReceiverActivity add = Robolectric.buildActivity(AddReceiverActivity.class,
                new Intent().putExtra(OPTION, AddReceiverActivity.OPTION_ADD)).setup().get();
        // The smart-pin button shows the pin fields in place of the bank ones.
        TestServer.view(add, R.id.id_smart_pin_btn).performClick();
        assertEquals(View.VISIBLE, TestServer.view(add, R.id.id_smart_pin_dock).getVisibility());
        // Each refusal follows one more filled field, and the dialog must name the next check each
        // time, so the fills follow the order the screen checks its fields.
        assertAddRefused(add, "NAMA LENGKAP HARUS DIISI");
        ((EditText) TestServer.view(add, R.id.id_pin_payee_name_edit_text)).setText("andi");
        assertAddRefused(add, "NO. KTP HARUS DIISI");
        ((EditText) TestServer.view(add, R.id.id_payee_ktp_edit_text)).setText("3201012345670001");
        assertAddRefused(add, "NO. TEL PENERIMA HARUS DIISI");
        EditText tel = TestServer.view(add, R.id.id_payee_bank_tel_edit_text);
        tel.setText("081234567890");
        EditText birthday = TestServer.view(add, R.id.id_pin_payee_birthday_edit_text);
        birthday.setText("19903001");
        // 19903001 has month 30 and is refused for its format.
        assertAddRefused(add, "TANGGAL LAHIR PENERIMA FORMAT TGL SALAH");
        birthday.setText(Calendar.getInstance().get(Calendar.YEAR) + "0101"); // under a year old
        assertAddRefused(add, "TAHUN YANG ANDA MASUKAN SALAH");
        // A valid past date passes and is saved as 1985/03/10.
        birthday.setText("19850310");
        assertAddRefused(add, "TUJUAN HARUS DIISI");
        RemitKit.select(add, R.id.id_payee_money_target_spinner, 2);
        assertAddRefused(add, "HUBUNGAN DENGAN PENERIMA HARUS DIISI");
        RemitKit.select(add, R.id.id_payee_type_spinner, 4);
        // With every check passed, add saves the payee and finishes the screen.
        TestServer.view(add, R.id.id_add_btn).performClick();
        assertTrue(add.isFinishing());
        // get(0) is the only payee since setUp emptied the store; the name typed as andi is saved
        // upper-cased.
        PayeeMgrItem saved = mDb.getPayeeList().get(0);
        assertEquals(TransType.PIN, saved.transType);
        assertEquals("ANDI", saved.name);
        assertEquals("1985/03/10", saved.birthday);
        assertEquals(MoneyTarget.Education, saved.moneyTarget);
        assertEquals(PayeeType.Sibling, saved.payeeType);

        // edit from the list's row: saved in place, and the screen turns read-only
        ReceiverMgrActivity mgr = TestServer.open(ReceiverMgrActivity.class, null);
        // Opened without a controller this time; the idle lets the list fill from the store.
        TestServer.idle(300);
        ListView list = TestServer.view(mgr, R.id.id_list_view);
        // A PIN payee's row shows its KTP number as the detail text.
        assertEquals("3201012345670001", TestServer.text(list.getChildAt(0), R.id.id_detail_text_view));
        list.getChildAt(0).findViewById(R.id.id_edit_btn).performClick();
        // The row's edit button opens edit mode with request code 1026.
        Intent toEdit = TestServer.startedForResult(mgr, AddReceiverActivity.class, 1026);
        assertEquals(AddReceiverActivity.OPTION_EDIT, toEdit.getIntExtra(OPTION, 0));
        AddReceiverActivity edit = TestServer.open(AddReceiverActivity.class, toEdit);
        // In edit mode the route cannot change, so the route buttons are disabled.
        assertFalse("the route is fixed", TestServer.view(edit, R.id.id_bank_to_bank_radio_btn).isEnabled());
        ((EditText) TestServer.view(edit, R.id.id_payee_bank_tel_edit_text)).setText("089876543210");
        // The edit button saves, then the screen switches to its view layout with the fields
        // disabled.
        TestServer.view(edit, R.id.id_edit_btn).performClick();
        assertEquals(View.VISIBLE, TestServer.view(edit, R.id.id_view_btn_dock).getVisibility());
        assertFalse(TestServer.view(edit, R.id.id_payee_bank_tel_edit_text).isEnabled());
        List<PayeeMgrItem> payees = mDb.getPayeeList();
        assertEquals(1, payees.size());
        assertEquals("089876543210", payees.get(0).pinTel);
        // One row with the same dbId shows the edit updated the payee and added none.
        assertEquals(saved.dbId, payees.get(0).dbId);

        // delete, after the dialog's confirm
        list.getChildAt(0).findViewById(R.id.id_delete_btn).performClick();
        // The payee is removed only after the dialog's confirm, and both the list and the store
        // end up empty.
        TestServer.click(TestServer.dialog(), R.id.id_confirm_btn);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(mDb.getPayeeList().isEmpty());
    }

    @Test
    public void listTakesAtMostFivePayees() throws Exception {
        // Five PIN payees are written straight to the store, without the add screen's checks.
        for (int i = 0; i < 5; i++) {
            PayeeMgrItem item = new PayeeMgrItem();
            item.transType = TransType.PIN;
            item.name = "PAYEE " + i;
            item.birthday = "";
            item.pinId = "ID" + i;
            item.pinTel = "0812000000" + i;
            item.moneyTarget = MoneyTarget.Other;
            item.payeeType = PayeeType.Friend;
            mDb.addPayee(item);
        }
        ReceiverMgrActivity mgr = TestServer.open(ReceiverMgrActivity.class, null);
        assertEquals(5, ((ListView) TestServer.view(mgr, R.id.id_list_view)).getAdapter().getCount());
        TestServer.view(mgr, R.id.id_add_receiver_btn).performClick();
        // At five payees, add shows a dialog and starts no screen.
        assertEquals("最多5個收件人資料", TestServer.dialogText(R.id.id_content_text_view));
        assertNull(shadowOf(mgr).getNextStartedActivity());
    }

    /**
     * Waits until the bank spinner holds the same 7 entries the transfer flow expects.
     */
    private static void waitForBanks(final Activity a) throws Exception {
        final Spinner banks = TestServer.view(a, R.id.id_payee_bank_spinner);
        TestServer.waitFor("the bank list", () -> banks.getAdapter().getCount() == 7);
    }

    /**
     * Clicks add and expects that exact dialog message while the screen stays open.
     */
    private static void assertAddRefused(AddReceiverActivity a, String message) {
        TestServer.view(a, R.id.id_add_btn).performClick();
        assertEquals(message, TestServer.dialogText(R.id.id_content_text_view));
        assertFalse(a.isFinishing());
    }
}
