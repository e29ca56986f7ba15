/*
 * Models one remittance order read from a server JSON object, together with its convenience-store
 * payment entries, an optional invoice and the invoice's line items. The JSON constructor builds
 * the nested ECPayItem list and Invoice first, because the order status is looked up from the
 * status code, pay type, trade code and the first payment entry's expiry date. The nested classes
 * are inner rather than static, so each instance keeps a reference to the RemitOrderItem that
 * built it. A second constructor assembles an order from plain values with a single locally built
 * payment entry.
 */
package index.chat.data.remit;

import index.chat.base.DateUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemitOrderItem implements Serializable{
    public String orderId;
    public OrderType orderStatus;
    public TransType transType;
    public String receiptName;
    /**
     * Amount, fee and total are kept as the strings received; no arithmetic is done on them here.
     */
    public String amount;
    public String fee;
    public String totalAmount;
    /**
     * Starts as empty so it is not null before the JSON constructor reformats it; the value
     * constructor leaves it empty.
     */
    public String createDate = "";
    public String bankName;
    public String subBankName;
    public String bankAccount;

    /**
     * Null when built from JSON without an ecPayOrderList key; holds exactly one entry when built
     * by the value constructor.
     */
    public List<ECPayItem> ecPayList;
    public String transRemark;
    public Invoice invoice;



    /**
     * Bank fields, remark and invoice stay null here, and the payment list gets one ECPayItem from
     * its no-argument constructor, whose expiry is one day after now.
     */
    public RemitOrderItem(String odi, OrderType ot, TransType tt, String rname,
                          String amnt, String feeee, String tamnt) {
        orderId = odi;
        orderStatus = ot;
        transType = tt;
        receiptName = rname;
        amount = amnt;
        fee = feeee;
        totalAmount = tamnt;
        ecPayList = new ArrayList<>();
        ecPayList.add(new ECPayItem());
    }


    /**
     * The keys euso_order, status, trans_type, total_amount, recipinent_name, amount and
     * service_fee are read with getString and throw JSONException when missing, while every other
     * key falls back to a default.
     */
    public RemitOrderItem(JSONObject payObj) throws JSONException {
        orderId = payObj.getString("euso_order");

        // A missing pay key is treated as pay type "1".
        String payType = !payObj.has("pay") ? "1": payObj.getString("pay");
        // When the key is present but its array is empty, the list is empty rather than null and
        // status is resolved without an expiry date.
        if (payObj.has("ecPayOrderList")) {
            ecPayList =  new ArrayList<>();
            JSONArray ecPayItemList = payObj.getJSONArray("ecPayOrderList");
            for (int k = 0; k < ecPayItemList.length(); k++) {
                JSONObject ecPayItemObj = ecPayItemList.getJSONObject(k);
                ECPayItem ecPayItem = new ECPayItem(ecPayItemObj);
                ecPayList.add(ecPayItem);
            }
        }


        if (payObj.has("invoice")) {
            invoice = new Invoice(payObj.getJSONObject("invoice"));
        }

        String tradeCode = !payObj.has("trans_code") ? "" : payObj.getString("trans_code");

        // The first payment entry's expiry date feeds the status lookup; with no entries, null is
        // passed instead.
        if (ecPayList != null && ecPayList.size() > 0) {
            ECPayItem decidedItem = (ECPayItem) ecPayList.get(0);
            orderStatus = OrderType.getFromValue(payObj.getString("status"), payType, tradeCode, decidedItem.expireDate);
        }
        else {
            orderStatus = OrderType.getFromValue(payObj.getString("status"), payType, tradeCode, null);
        }

        transRemark = !payObj.has("trans_remark") ? "" : payObj.getString("trans_remark");

        transType = TransType.getFromValue(payObj.getString("trans_type"));
        totalAmount = payObj.getString("total_amount");
        receiptName = payObj.getString("recipinent_name");
        bankName = payObj.has("bank_name") ? payObj.getString("bank_name") : "";
        subBankName = payObj.has("bank_branch") ? payObj.getString("bank_branch") : "";
        bankAccount = payObj.has("bank_account") ? payObj.getString("bank_account") : "";
        createDate = payObj.has("create_time") ? payObj.getString("create_time") : "";
        // Reformats create_time from yyyy-MM-dd HH:mm to yyyy/MM/dd HH:mm; when parsing fails, as
        // with the empty default, the exception is swallowed and createDate keeps the raw string.
        try {
            SimpleDateFormat simpleOriDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date dates = simpleOriDateFormat.parse(createDate);
            if (dates != null) {
                SimpleDateFormat simpleNewDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                createDate = simpleNewDateFormat.format(dates);
            }
        }
        catch (Exception e) {
            //no care
        }
        amount = payObj.getString("amount");
        fee = payObj.getString("service_fee");
    }

    /**
     * Invoice data for the order; award_type is required, awardFlag is null when absent, and the
     * other text fields default to empty.
     */
    public class Invoice implements Serializable {
        public String awardFlag;
        public String awardFlagDesc;
        public InvoiceAwardType awardType;
        public String awardTypeDesc;
        public String invoiceNo;
        public String date;

        public String checkNumber;
        public String companyTitle;
        public String companyNum;
        public String companyAddress;

        public List<Item> items;

        public Invoice(JSONObject invoiceObj) throws JSONException {
             awardFlag = invoiceObj.has("award_flag") ? invoiceObj.getString("award_flag"): null;
             awardFlagDesc = invoiceObj.has("award_flag_desc") ? invoiceObj.getString("award_flag_desc"): "";
             awardType = InvoiceAwardType.getFromValue(invoiceObj.getString("award_type"));
             awardTypeDesc = invoiceObj.has("award_type_desc") ? invoiceObj.getString("award_type_desc"): "";
             invoiceNo = invoiceObj.has("invoiceNo") ? invoiceObj.getString("invoiceNo"): "";
             date = invoiceObj.has("invoiceDate") ? invoiceObj.getString("invoiceDate"): "";
             checkNumber = invoiceObj.has("randomNumber") ? invoiceObj.getString("randomNumber"): "";
             companyTitle = invoiceObj.has("company_title") ? invoiceObj.getString("company_title"): "";
             companyNum = invoiceObj.has("company_uniform_number") ? invoiceObj.getString("company_uniform_number"): "";
             companyAddress = invoiceObj.has("company_address") ? invoiceObj.getString("company_address"): "";
             // Created before the key check, so items is empty rather than null when the items key
             // is missing.
             items = new ArrayList<>();
            if (invoiceObj.has("items")) {
                JSONArray itemArray = invoiceObj.getJSONArray("items");
                for (int i = 0; i < itemArray.length(); i++) {
                    JSONObject itemObj = itemArray.getJSONObject(i);
                    Item item = new Item(itemObj);
                    items.add(item);
                }
            }
        }
    }

    /**
     * One payment entry with up to three barcodes, per-store payment links, payment and trade
     * numbers and an expiry time.
     */
    public class ECPayItem implements Serializable{
        public PaymentType paymentType;
        public String barcode1;
        public String barcode2;
        public String barcode3;

        public String iBonPayURL;
        public String familyPayURL;
        public String hilifePayURL;

        public String paymentNo;
        public String merchantradNo;
        public Date expireDate;

        public Date returnTime;

        /**
         * Fills fixed literal values for the CVS type, payment number and trade number, and sets
         * the expiry to the current time plus one day; barcodes, links and returnTime stay null.
         */
        public ECPayItem() {
            paymentType = PaymentType.CVS;
            paymentNo = "LLL17339871810";
            merchantradNo = "5641";
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_MONTH, +1);
            expireDate = cal.getTime();
        }

        public ECPayItem(JSONObject ecPayItemObj) throws JSONException {
            paymentType = PaymentType.getFromValue(ecPayItemObj.getString("paymentType"));
            // A missing barcode and an empty-string barcode are both stored as null, so callers
            // need only a null check.
            barcode1 = ecPayItemObj.has("barcode1") && !ecPayItemObj.getString("barcode1").equals("") ?
                    ecPayItemObj.getString("barcode1"): null;
            barcode2 = ecPayItemObj.has("barcode2") && !ecPayItemObj.getString("barcode2").equals("") ?
                    ecPayItemObj.getString("barcode2"): null;
            barcode3 = ecPayItemObj.has("barcode3") && !ecPayItemObj.getString("barcode3").equals("") ?
                    ecPayItemObj.getString("barcode3"): null;
            paymentNo = ecPayItemObj.has("paymentNo") ? ecPayItemObj.getString("paymentNo") : null;
            merchantradNo = ecPayItemObj.has("merchantTradeNo") ? ecPayItemObj.getString("merchantTradeNo") : null;

            // The three links are set only when a paymentURLs object is present; otherwise they
            // remain null.
            JSONObject paymentURLs = ecPayItemObj.has("paymentURLs") ? ecPayItemObj.getJSONObject("paymentURLs") : null;
            if (paymentURLs != null) {
                iBonPayURL = paymentURLs.has("iBon") ? paymentURLs.getString("iBon"): null;
                familyPayURL = paymentURLs.has("Family") ? paymentURLs.getString("Family"): null;
                hilifePayURL = paymentURLs.has("Hilife") ? paymentURLs.getString("Hilife"): null;
            }
            // expireDate stays null when the key is absent; otherwise the string is converted
            // through DateUtil.convertRemitToUTCDate.
            String expireDateStr = ecPayItemObj.has("expireDate") ? ecPayItemObj.getString("expireDate") : null;
            if (expireDateStr != null) {
                expireDate = DateUtil.convertRemitToUTCDate(expireDateStr);
            }
        }
    }

    /**
     * One invoice line; amount is read as an int and is 0 when absent, name and price are null
     * when absent, and the remaining text fields default to empty.
     */
    public class Item implements Serializable {
        public String name;
        public int amount;
        public String price;
        public String remark;

        public String word;
        public String seq;
        public String count;
        public Item(JSONObject itemObj) throws JSONException {
             name = itemObj.has("itemName") ? itemObj.getString("itemName"): null;
             amount = itemObj.has("itemAmount") ? itemObj.getInt("itemAmount"): 0;
             price = itemObj.has("itemPrice") ? itemObj.getString("itemPrice"): null;
             remark = itemObj.has("itemRemark") ? itemObj.getString("itemRemark"): "";
             word = itemObj.has("ItemWord") ? itemObj.getString("ItemWord"): "";
             seq = itemObj.has("itemSeq") ? itemObj.getString("itemSeq"): "";
             count = itemObj.has("itemCount") ? itemObj.getString("itemCount"): "";
        }
    }
}
