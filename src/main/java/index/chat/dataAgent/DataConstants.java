/*
 * Holds the network settings: retry and timeout defaults and two base URLs, each of which can be
 * overridden by a JVM system property. The genUrl and genRemitUrl methods join an endpoint onto
 * these bases.
 */
package index.chat.dataAgent;

public class DataConstants {
    public static final int DEFAULT_MAX_RETRIES = 5; // 最多重試五次
    public static final int DEFAULT_MAX_TIMEOUT = 10000; // 最多 timeout 10 秒

    /**
     * Read once when the class loads, so setting the property later has no effect on URLs built
     * afterwards.
     */
    private static String SERVER_DOMAIN = System.getProperty("index.chat.server", "https://203.0.113.10:30443/");
    private static final String API_VERSION = "1.2/";
    private static String RIMIT_SERVER_DOMAIN = System.getProperty("index.chat.remit.server", "https://api.example/EUSO/api/services/remit/");

    /**
     * The default domain ends in '/' and so does API_VERSION, so apiName needs no leading slash:
     * "ebook/getEBookList" becomes domain + "1.2/ebook/getEBookList".
     */
    public static String genUrl(String apiName){
        return SERVER_DOMAIN + API_VERSION + apiName;
    }

    public static String genRemitUrl(String endpoint) {
        return RIMIT_SERVER_DOMAIN + endpoint;
    }
}
