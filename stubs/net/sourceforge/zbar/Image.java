package net.sourceforge.zbar;

// Stand-in for ZBar's Image: a greyscale (Y800) frame and the crop rectangle to scan.
public class Image {
    final int width;
    final int height;
    byte[] data;
    int cropX, cropY, cropW, cropH;

    /**
     * The format is ignored here, whereas ZBar's Image stores it with the data.
     */
    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        cropW = width;
        cropH = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /** Like ZBar, the rectangle is clipped to the image. */
    public void setCrop(int x, int y, int w, int h) {
        cropX = Math.max(0, Math.min(x, width));
        cropY = Math.max(0, Math.min(y, height));
        cropW = Math.max(0, Math.min(x + w, width) - cropX);
        cropH = Math.max(0, Math.min(y + h, height) - cropY);
    }
}
