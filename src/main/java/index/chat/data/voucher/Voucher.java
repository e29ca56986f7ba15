/*
 * Turns one voucher entry from a JSON object into plain public fields, and renders it as one line
 * of text for a string-list adapter. A missing or null key falls back to a default instead of
 * throwing. NONE_VOUCHER is a shared placeholder that the display method recognises by reference.
 */
package index.chat.data.voucher;

import index.chat.activity.remit.money.adapter.StringListAdapter;
import index.chat.base.DateUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Voucher implements Serializable, StringListAdapter.IStringAdapter {

    public boolean isUsed;
    public boolean isExpire;
    public int voucherId;
    public String name;
    public int price;
    public Date endDateTime;

    /**
     * Placeholder entry with id -1. getShowString compares by reference, so a separately built
     * voucher with the same values shows as a normal entry.
     */
    public static Voucher NONE_VOUCHER = new Voucher();
    public Voucher() {
        voucherId = -1;
        name = "";
        price = 0;
    }

    public Voucher(JSONObject jsonObject) throws JSONException, ParseException {

        voucherId = (jsonObject.isNull("VOUCHERID")) ? 0 : jsonObject.getInt("VOUCHERID");
        name = (jsonObject.isNull("NAME")) ? "" : jsonObject.getString("NAME");
        price = (jsonObject.isNull("PRICE")) ? 0 : jsonObject.getInt("PRICE");

        // Both flags read as true when their key is missing or null, and otherwise only when the
        // value is 1.
        isUsed = jsonObject.isNull("ISUSED") || jsonObject.getInt("ISUSED") == 1;
        isExpire = jsonObject.isNull("ISEXPIRE") || jsonObject.getInt("ISEXPIRE") == 1;

        // isNull() is true for a missing key and for an explicit JSON null, so neither reaches
        // the date parse.
        String endDate = jsonObject.isNull("ENDDATE") ? null : jsonObject.getString("ENDDATE");

        if (endDate != null)
            endDateTime = DateUtil.convertRemitToUTCDate(endDate, "yyyy-MM-dd'T'HH:mm:ss");

    }

    @Override
    public String getShowString() {
        // For price 150 and name "Gift" this returns "150NT : Gift".
        return this == NONE_VOUCHER ? "Pilih Voucher --" : price +"NT : " + name;
    }

}
