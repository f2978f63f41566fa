/*
 * A picture stored as a list item, with crop offsets and pixel dimensions. Its file is found under
 * the data dir by owner type and id, with an optional size suffix and a jpg extension. Stored
 * offsets are relative to the base upload image size and are scaled for other sizes. Heights for a
 * size come from the stored aspect ratio.
 */
package com.brasato.bitframe.dao;

import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.SqlFieldType;
import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.utils.JsonMap;
import com.brasato.bitframe.utils.PictureUtil;
import com.brasato.bitframe.utils.Util;

import java.awt.image.BufferedImage;
import java.io.File;

import org.svenson.JSONProperty;

public class Picture extends inList {

    @FieldLabel(label = "Offset Top")
    @SqlFieldType(type = "SMALLINT", size = "6")
    public Integer offsetTop;

    @FieldLabel(label = "Offset Left")
    @SqlFieldType(type = "SMALLINT", size = "6")
    public Integer offsetLeft;

    @FieldLabel(label = "Width")
    @SqlFieldType(type = "SMALLINT", size = "4")
    public Integer width;

    @FieldLabel(label = "Height")
    @SqlFieldType(type = "SMALLINT", size = "4")
    public Integer height;

    private static final String IMAGE_EXT = "jpg";

    public static String imageExt() {
        return IMAGE_EXT;
    }

    /**
     * Example: id 12, docType Product and size "thumb" give <data dir>/Product/12_thumb.jpg; a
     * null size gives 12.jpg. The id must be non-null, which a placeholder does not satisfy.
     */
    @JSONProperty(ignore = true)
    public File getFile(String size) {
        String filename = id.toString();
        if (size != null) {
            filename = filename + "_" + size;
        }
        filename = filename + "." + IMAGE_EXT;

        String dataDir = Application.getEnvironment().getProperty("server.data.dir");
        String dir = dataDir + Util.fileSep() + docType;
        String path = dir + Util.fileSep() + filename;

        return new File(path);
    }

    /**
     * The size argument is not used; the placeholder carries only the type and a null id.
     */
    public static Picture placeHolder(String docType, String size) {
        Picture placeHolder = new Picture();
        placeHolder.id = null;
        placeHolder.docType = docType;
        return placeHolder;
    }

    public Integer getOffsetLeft() {
        return offsetLeft == null ? 0 : offsetLeft;
    }

    public void setOffsetLeft(Integer offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public Integer getOffsetTop() {
        return offsetTop == null ? 0 : offsetTop;
    }

    public void setOffsetTop(Integer offsetTop) {
        this.offsetTop = offsetTop;
    }

    /**
     * Scales the stored offset by size / base size and negates it. Example: size 200, base 400 and
     * offsetLeft 50 give -round(0.5 × 50) = -25. A null offsetLeft throws while unboxing and
     * yields 0.
     */
    public int offsetLeft(int size) {
        try {
            return -Math.round(((float) size / ((float) ObjectWithPictures.baseImageSize())) * offsetLeft);
        } catch (Exception e) {
            return 0;
        }
    }

    public int offsetTop(int size) {
        try {
            return -Math.round(((float) size / ((float) ObjectWithPictures.baseImageSize())) * offsetTop);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Resolves a named size to pixels through PictureUtil using this picture's docType; any
     * failure yields 0.
     */
    public int offsetLeft(String size) {
        try {
            return offsetLeft(PictureUtil.imageSize(size, docType));
        } catch (Exception e) {
            return 0;
        }
    }

    public int offsetTop(String size) {
        try {
            return offsetTop(PictureUtil.imageSize(size, docType));
        } catch (Exception e) {
            return 0;
        }
    }

    public JsonMap offsetsMap() {
        JsonMap offsets = new JsonMap();
        offsets.put("x", getOffsetLeft());
        offsets.put("y", getOffsetTop());
        return offsets;
    }

    public Integer getWidth(String size) {
        return PictureUtil.imageSize(size, docType);
    }

    /**
     * Example: a stored 600 × 300 image at a size whose width is 200 gives (300 / 600) × 200 =
     * 100; a fractional result is truncated.
     */
    public Integer getHeight(String size) {
        if (height == null || width == null) {
            return null;
        }
        return (int) (((double) height / (double) width) * getWidth(size));
    }

    @Override
    public void beforeCreate() {
        super.beforeCreate();

    }

    /**
     * The image file is only read when either dimension is missing or zero. getFile runs before
     * that check, so a null id throws and only prints a stack trace, as does a missing or
     * unreadable file.
     */
    public void updateDimensions() {
        try {
            File file = getFile(null);

            if (width != null && height != null && width != 0 && height != 0) {
                return;
            }

            BufferedImage image = PictureUtil.imageFromFile(file);
            width = image.getWidth();
            height = image.getHeight();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

}
