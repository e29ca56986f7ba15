/*
 * Fills the invoice block that several receipt layouts contain. initView must run first on a root
 * that holds the invoice ids, because initViewWithData writes through the references it stores.
 * initViewWithData then either sets the invoice texts and builds one row per item with a running
 * total, or hides the whole block when the order has no invoice.
 */
package index.chat.activity.remit.receipt.receiptHandler;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import index.chat.R;
import index.chat.data.remit.RemitOrderItem;

public class InvoiceViewHandler {

    public void initView(View rootView) {
        // findViewById returns null for an id absent from rootView, and initViewWithData would
        // then fail on that field.
        mInvoiceViewDock = rootView.findViewById(R.id.id_invoice_dock);
        mInvoiceCompanyTextView = (TextView) rootView
                .findViewById(R.id.id_invoice_company);
        mInvoiceYearTextView = (TextView) rootView
                .findViewById(R.id.id_invoice_year);
        mInvoiceMonthTextView = (TextView) rootView
                .findViewById(R.id.id_invoice_month);
        mInvoiceNoTextView = (TextView) rootView
                .findViewById(R.id.id_invoice_no);
        mInvoiceDateTextView = (TextView) rootView
                .findViewById(R.id.id_invoice_date);
        mInvoiceCheckCodeTextView = (TextView) rootView
                .findViewById(R.id.id_invoice_check_code);
        mAwardDescTextView = (TextView) rootView
                .findViewById(R.id.id_award_desc);
        mCompanyNumTextView = (TextView) rootView
                .findViewById(R.id.id_company_num);
        mCompanyAddressTextView = (TextView) rootView
                .findViewById(R.id.id_company_address);
        mDetailDock = (LinearLayout) rootView.findViewById(R.id.id_detail_dock);
        mItemCountTextView = (TextView) rootView
                .findViewById(R.id.id_item_count);
        mIncvoiceTotalAmout = (TextView) rootView
                .findViewById(R.id.id_total_amount);
    }

    public void initViewWithData(RemitOrderItem orderItem) {

        if (orderItem.invoice != null) {
            mInvoiceCompanyTextView.setText(orderItem.invoice.companyTitle);
            mInvoiceNoTextView.setText(orderItem.invoice.invoiceNo);
            mInvoiceDateTextView.setText(orderItem.invoice.date);
            mInvoiceCheckCodeTextView
                    .setText(orderItem.invoice.checkNumber);
            // The date is read by position: the year from characters 0 to 3 and the month from 5
            // to 6, as in "2015-03-18". A shorter string makes substring throw, and non-digits in
            // those places make parseInt throw.
            String createDateString=orderItem.invoice.date;
            int year = Integer.parseInt(createDateString.substring(0, 4));
            // The shown year is the calendar year minus 1911, so 2015 becomes 104.
            int rocYear=year-1911;
            mInvoiceYearTextView.setText(""+rocYear);
            int month = Integer.parseInt(orderItem.invoice.date
                    .substring(5, 7));
            String invoiceMonthString=genInvoiceMonthString(month);
            mInvoiceMonthTextView.setText(invoiceMonthString);
            mAwardDescTextView.setText(orderItem.invoice.awardFlagDesc);
            mCompanyNumTextView.setText(orderItem.invoice.companyNum);
            // Counts the items as given, so items must not be null; an empty list shows 0 and adds
            // no rows.
            mItemCountTextView.setText(""+orderItem.invoice.items.size());

            int totalAmount=0;
            for(int i=0;i<orderItem.invoice.items.size();i++){
                RemitOrderItem.Item item = orderItem.invoice.items.get(i);
                // The shown total is summed from the item amounts, not read from the invoice.
                totalAmount+=item.amount;
                // Each row is a RelativeLayout with "name(count)" in black on the left and the
                // amount in red aligned to the right edge.
                RelativeLayout parent=new RelativeLayout(mDetailDock.getContext());
                TextView nameText=new TextView(mDetailDock.getContext());
                nameText.setText(item.name+"("+item.count+")");
                nameText.setTextColor(0xFF000000);
                RelativeLayout.LayoutParams nameLayoutParams=new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                parent.addView(nameText,nameLayoutParams);
                TextView amountText= new TextView(mDetailDock.getContext());
                amountText.setText(""+item.amount);
                amountText.setTextColor(0xFFFF0000);
                RelativeLayout.LayoutParams amountLayoutParams=new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                amountLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                parent.addView(amountText,amountLayoutParams);

                LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Rows are only appended and never cleared, so each call adds a full new set below
                // any earlier ones.
                mDetailDock.addView(parent,layoutParams);

            }

            mIncvoiceTotalAmout.setText(""+totalAmount);
        } else {// 发票信息为空，不显示发票信息区域
            this.mInvoiceViewDock.setVisibility(View.GONE);
        }
    }

    /**
     * Pairs months into periods that start on odd months: an even month m gives m-1~m and an odd
     * month gives m~m+1, both zero-padded. So 4 gives "03~04", 7 gives "07~08" and 12 gives
     * "11~12".
     */
    private String genInvoiceMonthString(int month) {
        String retString="";
        if(month%2==0){
            retString=String.format("%02d~%02d", month-1,month);
        }else{
            retString=String.format("%02d~%02d", month,month+1);
        }
        return retString;
    }

    private View mInvoiceViewDock;
    private TextView mInvoiceCompanyTextView;
    private TextView mInvoiceYearTextView;
    private TextView mInvoiceMonthTextView;
    private TextView mInvoiceNoTextView;
    private TextView mInvoiceDateTextView;
    private TextView mInvoiceCheckCodeTextView;
    private TextView mAwardDescTextView;
    private TextView mCompanyNumTextView;
    private TextView mCompanyAddressTextView;
    private LinearLayout mDetailDock;
    private TextView mItemCountTextView;
    private TextView mIncvoiceTotalAmout;
}
