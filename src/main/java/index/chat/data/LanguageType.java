/*
 * Supported language codes; toString returns the code, and equalsName compares a string to it,
 * with null giving false.
 */
package index.chat.data;

// 類別
public enum LanguageType {
    IN("in"),
    ZH("zh");

    private final String type;

    LanguageType(String type) {
        this.type = type;
    }

    public boolean equalsName(String otherName) {
        if (otherName == null) {
            return false;
        }
        return type.equals(otherName);
    }

    @Override
    public String toString() {
        return this.type;
    }
}
