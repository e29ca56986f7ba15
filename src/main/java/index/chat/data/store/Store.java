/*
 * Holds one store record read from a JSON object whose keys are upper-case field names. Besides
 * the general fields, it keeps separate tw and en variants of the title, address, opening hours
 * and detail text.
 */
package index.chat.data.store;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class Store implements Serializable {
    public String code;
    public String title;
    public String phone;
    public String fax;

    public String address;
    /**
     * Coordinates are 0 when LAT or LNG is missing or null, so a stored 0 cannot be told apart
     * from an absent value.
     */
    public double lat;
    public double lng;
    public String img;
    public String openHour;
    public String webUrl;
    public String detail;
    public String twTitle;
    public String enTitle;
    public String twAddress;
    public String enAddress;
    public String twOpenHour;
    public String enOpenHour;
    public String twDetail;
    public String enDetail;
    public String owner;
    public String memo;
    /**
     * Each key is checked with isNull, which is true both for an absent key and for a JSON null,
     * so text fields become null in either case. No key is required, so an empty object yields a
     * Store with every text field null and both coordinates 0. getDouble throws JSONException when
     * LAT or LNG holds a value that is not a number.
     */
    public Store(JSONObject storeObj) throws JSONException, ParseException {
        code = !storeObj.isNull("CODE") ? storeObj.getString("CODE") : null;
        title = !storeObj.isNull("TITLE") ? storeObj.getString("TITLE") :  null;
        phone = !storeObj.isNull("PHONE") ? storeObj.getString("PHONE") :  null;
        fax = !storeObj.isNull("FAX") ? storeObj.getString("FAX") :  null;
        address = !storeObj.isNull("ADDRESS") ? storeObj.getString("ADDRESS") :  null;
        lat = !storeObj.isNull("LAT") ? storeObj.getDouble("LAT") :  0;
        lng = !storeObj.isNull("LNG") ? storeObj.getDouble("LNG") :  0;
        img = !storeObj.isNull("IMG") ? storeObj.getString("IMG") :  null;
        openHour = !storeObj.isNull("OPENHOUR") ? storeObj.getString("OPENHOUR") :  null;
        webUrl = !storeObj.isNull("WEBURL") ? storeObj.getString("WEBURL") :  null;
        detail = !storeObj.isNull("DETAIL") ? storeObj.getString("DETAIL") :  null;
        twTitle = !storeObj.isNull("TWTITLE") ? storeObj.getString("TWTITLE") :  null;
        enTitle = !storeObj.isNull("ENTITLE") ? storeObj.getString("ENTITLE") :  null;
        twAddress = !storeObj.isNull("TWADDRESS") ? storeObj.getString("TWADDRESS") :  null;
        enAddress = !storeObj.isNull("ENADDRESS") ? storeObj.getString("ENADDRESS") :  null;
        twOpenHour = !storeObj.isNull("TWOPENHOUR") ? storeObj.getString("TWOPENHOUR") :  null;
        enOpenHour = !storeObj.isNull("ENOPENHOUR") ? storeObj.getString("ENOPENHOUR") :  null;
        twDetail = !storeObj.isNull("TWDETAIL") ? storeObj.getString("TWDETAIL") :  null;
        enDetail = !storeObj.isNull("ENDETAIL") ? storeObj.getString("ENDETAIL") :  null;
        owner = !storeObj.isNull("OWNER") ? storeObj.getString("OWNER") :  null;
        memo = !storeObj.isNull("MEMO") ? storeObj.getString("MEMO") :  null;

    }
}
