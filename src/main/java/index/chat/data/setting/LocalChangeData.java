/*
 * Holds a chosen language type with its country and language code.
 */
package index.chat.data.setting;

import index.chat.data.LanguageType;

import java.io.Serializable;

public class LocalChangeData implements Serializable {
    public LanguageType languageType;
    public String country;
    public String languageCode;
}
