// Stands for the thumbnail loader's request (outside library not served here): which photo to show
// (key) and by how many degrees to turn it (rotation, as text).
package image.loader.core.display.thumb;

public class ThumbRequest {
    public String key;
    public String rotation;
}
