/*
 * Reads five notification switches from a settings JSON object, each converted through
 * NotifyStatus.getFromValue.
 */
package index.chat.data.setting;

import index.chat.data.profile.NotifyStatus;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifySettingData {
    /**
     * These defaults are overwritten by the constructor, which treats a missing or JSON-null key
     * as value 1.
     */
    public NotifyStatus isNotify = NotifyStatus.TurnOn;
    public NotifyStatus isChatNotify = NotifyStatus.TurnOn;
    public NotifyStatus isArticleNotify = NotifyStatus.TurnOn;
    public NotifyStatus isShippingNotify = NotifyStatus.TurnOn;
    public NotifyStatus isServiceNotify = NotifyStatus.TurnOn;

    public NotifySettingData(JSONObject settingObj) throws JSONException, ParseException {
        // getInt throws JSONException when a key holds a value that is not a number.
        isNotify = NotifyStatus.getFromValue(!settingObj.isNull("ISNOTIFY") ? settingObj.getInt("ISNOTIFY") :  1);
        isChatNotify = NotifyStatus.getFromValue(!settingObj.isNull("ISCHATNOTIFY") ? settingObj.getInt("ISCHATNOTIFY") :  1);
        isArticleNotify = NotifyStatus.getFromValue(!settingObj.isNull("ISARTICLENOTIFY") ? settingObj.getInt("ISARTICLENOTIFY") :  1);
        isShippingNotify = NotifyStatus.getFromValue(!settingObj.isNull("ISSHIPPINGNOTIFY") ? settingObj.getInt("ISSHIPPINGNOTIFY") :  1);
        // The service switch is read from the ISQANOTIFY key.
        isServiceNotify = NotifyStatus.getFromValue(!settingObj.isNull("ISQANOTIFY") ? settingObj.getInt("ISQANOTIFY") :  1);
    }
}
