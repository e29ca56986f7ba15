package index.chat.dataAgent.core.requestParam;

/**
 * Carries the file paths of up to three address pictures; a null path is left out of the upload.
 */
public class EditSelfArcAddrInfoRP {
	public String pic1 = null;
	public String pic2 = null;
	public String pic3 = null;

    /**
     * Each path is stored as given. The constructor neither checks nor reorders the slots.
     */
    public EditSelfArcAddrInfoRP(String pic1, String pic2, String pic3) {
        this.pic1 = pic1;
        this.pic2 = pic2;
        this.pic3 = pic3;
    }
}
