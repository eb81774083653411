package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

// Stand-in for ZBar's ImageScanner (native code): decodes for real with ZXing, reading the cropped
// luminance bytes of the Image.
public class ImageScanner {
    private SymbolSet results = new SymbolSet();

    /** ZBar's scan densities have no ZXing counterpart; ZXing reads the whole crop. */
    public void setConfig(int symbology, int config, int value) {
    }

    /** Returns the number of codes found (0 or 1). */
    public int scanImage(Image image) {
        results = new SymbolSet();
        if (image.cropW == 0 || image.cropH == 0) {
            return 0;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                image.cropX, image.cropY, image.cropW, image.cropH, false);
        try {
            // ZBar can report several codes in one frame, but this finds at most one, the single
            // result ZXing decodes.
            Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            results.symbols.add(new Symbol(r.getText()));
        } catch (ReaderException e) {
            // no code in the frame
        }
        return results.symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
