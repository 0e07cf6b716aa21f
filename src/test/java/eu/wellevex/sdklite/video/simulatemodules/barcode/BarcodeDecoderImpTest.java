/*
 * Draws a PDF417 code onto a white 640x480 picture and compresses it to JPEG. It then checks that
 * BarcodeDecoderImp.run, given a map from barcode type to search area, returns the code's text,
 * type and place. The result is reported only when the area covers the code and PDF417 is the type
 * asked for.
 */
package eu.wellevex.sdklite.video.simulatemodules.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import eu.wellevex.sdklite.video.domain.barcode.model.DecoderResult;
import eu.wellevex.sdklite.video.domain.model.Area;
import eu.wellevex.sdklite.video.domain.model.BarcodeType;
import eu.wellevex.sdklite.video.domain.model.PictureImage;
import eu.wellevex.sdklite.video.model.PictureBitmapMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BarcodeDecoderImpTest {

    @Test
    public void findsAPdf417InsideItsAreaWithItsTextAndPlaceAndNothingOfATypeNotAskedFor() throws Exception {
        // A 640x480 picture, white, with a PDF417 code whose top left corner is at (200, 300)
        BitMatrix code = new PDF417Writer().encode("DOC-4711<<DOE", BarcodeFormat.PDF_417, 300, 80, Map.of(EncodeHintType.MARGIN, 2));
        // Row-major ARGB pixels, one int per pixel.
        int[] pixels = new int[640 * 480];
        for (int i = 0; i < pixels.length; i++) {
            // Each index is shifted so the code's origin falls at (200, 300). For example, i = 300
            // × 640 + 200 = 192200 gives x = 0, y = 0, the code's top left module.
            int x = i % 640 - 200;
            int y = i / 640 - 300;
            boolean dark = x >= 0 && y >= 0 && x < code.getWidth() && y < code.getHeight() && code.get(x, y);
            pixels[i] = dark ? 0xff000000 : 0xffffffff;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 95 JPEG, so the decoder works from a lossy image rather than exact black and
        // white.
        Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        PictureImage picture = new PictureImage(jpeg.toByteArray(), 640, 480, 0);
        BarcodeDecoderImp decoder = new BarcodeDecoderImp(new PictureBitmapMapper());

        // blockingGet waits for the decoder's single result list.
        List<DecoderResult> read = decoder.run(Map.of(BarcodeType.PDF417, new Area(100, 250, 500, 200)), picture).blockingGet();
        assertEquals(1, read.size());
        assertEquals(BarcodeType.PDF417, read.get(0).getBarcodeType());
        assertEquals("DOC-4711<<DOE", read.get(0).getDecode());
        Area area = read.get(0).getBarcodeArea();
        // The reported area lies within the drawn code's bounds and is wider than 100 pixels.
        assertTrue(area.getX() >= 200 && area.getY() >= 300 && area.getWidth() > 100);
        assertTrue(area.getX() + area.getWidth() <= 200 + code.getWidth() && area.getY() + area.getHeight() <= 300 + code.getHeight());

        // Not in an area that misses it, and not as a QR code or an unknown type
        assertEquals(List.of(), decoder.run(Map.of(BarcodeType.PDF417, new Area(0, 0, 640, 250)), picture).blockingGet());
        // singletonMap because Map.of rejects null values, and these types are given no area.
        assertEquals(List.of(), decoder.run(Collections.singletonMap(BarcodeType.QR_CODE, null), picture).blockingGet());
        assertEquals(List.of(), decoder.run(Collections.singletonMap(BarcodeType.UNKNOWN, null), picture).blockingGet());
    }
}
