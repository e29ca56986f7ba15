/*
 * Plain holder of a saved media file path plus float position and size fields, all defaulting to
 * zero.
 */
package index.chat.activity.camera;

public class CatchMediaInfo {

    public String filePath = null;

    public float catchStartX = 0;
    public float catchStartY = 0;
    public float mediaWidth = 0;
    public float mediaHeight = 0;
    public float originalWidth = 0;
    public float originalHeight = 0;
}
