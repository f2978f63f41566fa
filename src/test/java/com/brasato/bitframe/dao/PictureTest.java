/*
 * Tests pictures: scaled versions are written into the data directory with PictureUtil and read
 * back through Picture.getFile. The test also checks stored and scaled dimensions, offsets scaled
 * per size, and how ObjectWithPictures adds, finds, removes and saves its pictures. setUp
 * registers PictureGallery and reads the data directory from the test settings.
 */
package com.brasato.bitframe.dao;

import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.dbm.BitframeDatabase;
import com.brasato.bitframe.utils.PictureUtil;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Scaled picture versions made with ImageMagick, picture paths, offsets and dimensions, and objects with pictures
 */
public class PictureTest {

    /**
     * The directory name it returns is the subdirectory under the data directory, and it matches
     * the docType that pictures get.
     */
    public static class PictureGallery extends ObjectWithPictures {

        public String name;

        @Override
        public String getPicturesDirectory() {
            return "PictureGallery";
        }
    }

    static BitframeDatabase db;
    static String dataDir;

    @BeforeAll
    static void setUp() {
        System.setProperty("adminconsole.settings", "src/test/resources/test.properties");
        db = new BitframeDatabase(Application.getEnvironment().getProperty("db.url"), "root", "");
        db.registerType(PictureGallery.class);
        dataDir = Application.getEnvironment().getProperty("server.data.dir");
    }

    @Test
    void scaledVersionsAreMadeForEverySizeOfTheDocType() throws Exception {
        File dir = new File(dataDir, "PictureGallery");
        dir.mkdirs();
        // The source is 800x400 with id "7", so the 100-wide thumb keeps the 2:1 ratio at a height
        // of 50, and the icon is 50 wide.
        PictureUtil.createScaledVersions(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), dir.getPath(), "7", "PictureGallery");
        Picture picture = new Picture();
        picture.id = 7;
        picture.docType = "PictureGallery";
        // Scaled files are named id_size.jpg inside the docType's directory.
        assertEquals(new File(dir, "7_thumb.jpg").getPath(), picture.getFile("thumb").getPath());
        BufferedImage thumb = ImageIO.read(picture.getFile("thumb"));
        assertEquals(100, thumb.getWidth());
        assertEquals(50, thumb.getHeight());
        assertEquals(50, ImageIO.read(picture.getFile("icon")).getWidth());
        // a transparent grey picture, as a grey PNG with alpha is read, turns white
        ColorModel greyAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        BufferedImage clear = new BufferedImage(greyAlpha, greyAlpha.createCompatibleWritableRaster(4, 4), false, null);
        // The mask drops the alpha byte so that only the RGB colour is compared with white.
        assertEquals(0xFFFFFF, PictureUtil.convertColorspace(clear, BufferedImage.TYPE_INT_RGB).getRGB(1, 1) & 0xFFFFFF);

        // The stored size is 800x400, and getWidth and getHeight for "thumb" scale it to 100x50.
        picture.updateDimensions();
        assertEquals(800, picture.width);
        assertEquals(400, picture.height);
        assertEquals(100, picture.getWidth("thumb"));
        assertEquals(50, picture.getHeight("thumb"));
        // An unknown size name gives null, and an unknown doc type gives an empty size list.
        assertNull(PictureUtil.imageSize("huge", "PictureGallery"));
        assertTrue(PictureUtil.imageSizes("NoSuchType").isEmpty());
    }

    @Test
    void offsetsScaleFromTheBaseSize() {
        Picture picture = new Picture();
        picture.docType = "PictureGallery";
        picture.offsetLeft = 40;
        // An offset of 40 at the base size is expected to become -10 for thumb, and offsetsMap
        // shows the unscaled offsets as x and y.
        assertEquals(-10, picture.offsetLeft("thumb"));
        assertEquals(0, picture.offsetTop("thumb"));
        assertEquals("{\"x\":40,\"y\":0}", picture.offsetsMap().toString());
    }

    @Test
    void objectWithPicturesKeepsAddsAndRemovesItsPictures() {
        PictureGallery gallery = new PictureGallery();
        // A gallery with no pictures returns a placeholder Picture with no id, with its docType
        // set, and with no thumb height.
        assertNull(gallery.getPicture().id);
        assertEquals("PictureGallery", gallery.getPicture().docType);
        assertNull(gallery.getPicture().getHeight("thumb"));
        for (int width : new int[]{800, 600}) {
            Picture picture = new Picture();
            picture.width = width;
            picture.height = 300;
            gallery.addPicture(picture);
        }
        db.createDoc(gallery);

        PictureGallery loaded = db.docByFields(PictureGallery.class, "id", gallery.id);
        assertEquals(2, loaded.getPictureCount());
        Picture first = loaded.getPicture();
        assertEquals(first.id, loaded.pictureId());
        assertEquals("PictureGallery", first.docType);
        PictureGallery other = new PictureGallery();
        // Adding the same picture twice keeps one copy, and getPicture(id) returns that same
        // instance.
        other.addPicture(first);
        other.addPicture(first);
        assertEquals(1, other.getPictureCount());
        assertSame(first, other.getPicture(first.id));

        loaded.removePicture(first.id);
        db.updateDoc(loaded);
        PictureGallery after = db.docByFields(PictureGallery.class, "id", gallery.id);
        assertEquals(1, after.getPictureCount());
        // The two widths add up to 1400, so after removing the first picture the remaining one's
        // width is 1400 - first.width, whichever picture came first.
        assertEquals(1400 - first.width, after.getPicture().width);
    }
}
