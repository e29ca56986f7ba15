/*
 * Lists the saved payees, limits how many can exist, and routes the add, open, edit and delete
 * actions. The list is reloaded from the database in onResume, so coming back from the add or edit
 * screen shows current data without a result callback. Opening or editing a payee starts
 * AddReceiverActivity for a result. If that screen returns OK with a payee item, the same intent
 * is handed on as this activity's result and the activity closes. Deleting goes through a confirm
 * dialog and reloads the list after a successful remove.
 */
package index.chat.activity.remit.receiverMgr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.data.remit.PayeeMgrItem;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.util.ArrayList;

public class ReceiverMgrActivity extends EECFullScreenActivity
    implements View.OnClickListener,
               PayeeAdapter.OnPayeeEventHandler {

    private static final int ID_ADD_BTN = R.id.id_add_receiver_btn;
    /**
     * Cap on stored payees, checked before the add screen is opened.
     */
    private static final int MAX_COUNT = 5;

    protected View mContentView;
    protected Button mAddBtn;
    protected ListView mListView;

    protected ArrayList<PayeeMgrItem> mDataList;

    protected PayeeAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Creates mAdapter here, before onResume calls updateData on it.
        initView();
    }

    @Override
    protected View getContentView() {
        mContentView = getLayoutInflater().inflate(R.layout.layout_remit_receiver_mgr, null);
        return mContentView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume is what picks up payees added or changed in
        // AddReceiverActivity.
        mDataList = DataService.getInstance(this).mSqlHelper.getPayeeList();
        mAdapter.updateData(mDataList);
    }

    @Override
    protected String getEECTitle() {
        return getString(R.string.remit_item_data_mgr);
    }

    private void initView() {
        mAddBtn = (Button)findViewById(ID_ADD_BTN);
        mAddBtn.setOnClickListener(this);

        mListView = (ListView)findViewById(R.id.id_list_view);
        mAdapter = new PayeeAdapter(this);
        mListView.setAdapter(mAdapter);
        mAdapter.setOnPayeeEventHandler(this);
    }

    private void handleAddBtnClick() {

        // mDataList is filled in onResume, so this sees the current count: with five payees, 5 >=
        // 5 and the add screen is not opened.
        if (mDataList.size() >= MAX_COUNT) {
            EECDialogFactory.showAlertDialog(this, "最多5個收件人資料");
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, AddReceiverActivity.class);
        intent.putExtra("com.index.ser.remit.payee.option", 1);
        // Started without a result request, so a new payee reaches the list only through the
        // reload in onResume.
        startActivity(intent);
    }

    private void showDeleteConfirmDialog(final PayeeMgrItem item) {

        LinearLayout contentView =
                (LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.widget_delete_remit_reciver_dialog, null);

        ImageButton closeBtn = (ImageButton)contentView.findViewById(R.id.id_cancel_btn);
        final ImageButton confirmBtn = (ImageButton)contentView.findViewById(R.id.id_confirm_btn);
        final EECDialog alertDialog =
                EECDialogFactory.createDialog(this, contentView);

        // Shared by both dialog buttons: only the confirm button deletes, and either button
        // dismisses the dialog.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == confirmBtn) {
                    // Removes by database id. On success the list is read back from the database
                    // rather than edited in place, so it matches what is stored.
                    boolean success = DataService.getInstance(null)
                        .mSqlHelper.removePayee(item.dbId);

                    if (success) {
                        mDataList = DataService.getInstance(ReceiverMgrActivity.this)
                                .mSqlHelper.getPayeeList();
                        mAdapter.updateData(mDataList);
                    } else {
                        Toast.makeText(ReceiverMgrActivity.this, "Delete error", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                alertDialog.dismiss();
            }
        };

        closeBtn.setOnClickListener(listener);
        confirmBtn.setOnClickListener(listener);

        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards only results from the open or edit requests that come back OK and carry a payee
        // item; any other result leaves this screen open.
        if (requestCode == 1026 && resultCode == RESULT_OK &&
                data != null &&
            data.hasExtra("com.index.ser.remit.payee.mgr.item")) {
            // Passes the child's intent on as it is, so the caller receives the same payee extra.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case ID_ADD_BTN: {
                handleAddBtnClick();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onPayeeItemClick(PayeeMgrItem item) {
        Intent intent = new Intent();
        intent.setClass(this, AddReceiverActivity.class);
        // The option extra differs per entry point (1 for add, 3 here, 2 for edit), which lets one
        // screen serve all three.
        intent.putExtra("com.index.ser.remit.payee.option", 3);
        intent.putExtra("com.index.ser.remit.payee.mgr.item", item);
        startActivityForResult(intent, 1026);
    }

    @Override
    public void onPayeeItemEditClick(PayeeMgrItem item) {
        Intent intent = new Intent();
        intent.setClass(this, AddReceiverActivity.class);
        intent.putExtra("com.index.ser.remit.payee.option", 2);
        intent.putExtra("com.index.ser.remit.payee.mgr.item", item);
        startActivityForResult(intent, 1026);
    }

    @Override
    public void onPayeeItemDeleteClick(PayeeMgrItem item) {
        showDeleteConfirmDialog(item);
    }
}
