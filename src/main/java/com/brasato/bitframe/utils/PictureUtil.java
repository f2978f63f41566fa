/*
 * Writes images to disk and makes resized copies with an external convert command.
 * createScaledVersions first saves the original, flattened onto an opaque RGB canvas by
 * convertColorspace, as fileName plus Picture's image extension in pictureDir. It then runs
 * scaleImageFile once per named size to write fileName_type at that width. Sizes come from a
 * per-document-type imageSizes properties file read through PropsFile; if scaling fails for one
 * size, the error is logged and that size is skipped.
 */
package com.brasato.bitframe.utils;

import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.dao.Picture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

public class PictureUtil {

    /**
     * Returns {width, height} with the aspect ratio kept for the target width; the height is cut
     * to a whole number, so 1000x750 scaled to 300 gives 225 and 1000x333 scaled to 100 gives 33.
     */
    public static double[] scaled(double originalWidth, double originalHeight, double targetWidth) {
        double[] result = new double[2];
        result[0] = targetWidth;
        result[1] = (int) (originalHeight / originalWidth * targetWidth);
        return result;
    }

    public static File createImageFile(BufferedImage img, String path) throws IOException {
        File file = new File(path);
        img = convertColorspace(img, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, Picture.imageExt(), file);
        return file;
    }

    /**
     * Draws the source onto a new image of the requested type over a white fill, so transparent
     * pixels come out white. If anything fails, the original image is returned unchanged.
     */
    public static BufferedImage convertColorspace(BufferedImage image, int newType) {
        try {
            BufferedImage newImage;

            // Paint a white background, then draw the pixels onto it
            newImage = new BufferedImage(image.getWidth(),
                    image.getHeight(),
                    newType);

            Graphics2D g = newImage.createGraphics();

            g.setColor(Color.WHITE);
            g.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
            g.drawImage(image, 0, 0, null);
            g.dispose();
            image = newImage;
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return image;
    }

    public static BufferedImage imageFromFile(File file) throws IOException {
        return ImageIO.read(file);
    }

    /**
     * Looks up the widths for docType; an unknown type gives an empty map, so only the original
     * file is written.
     */
    public static void createScaledVersions(BufferedImage original, String pictureDir, String fileName, String docType) throws Exception {
        createScaledVersions(original, pictureDir, fileName, imageSizes(docType));
    }

    public static void createScaledVersions(BufferedImage original, String pictureDir, String fileName, Map<String, Integer> imageSizes) throws Exception {
        String filePath = pictureDir + Util.fileSep() + fileName;
        File originalFile = createImageFile(original, filePath + "." + Picture.imageExt());

        for (String type : imageSizes.keySet()) {
            Integer size = imageSizes.get(type);
            try {
                scaleImageFile(originalFile.getAbsolutePath(), filePath + "_" + type + "." + Picture.imageExt(), size);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        // Releases cached resources of the original once all files have been written.
        original.flush();
    }

    /**
     * Passes the width alone as the resize value, so the height follows the aspect ratio. Output
     * and errors go to this process's console, and a non-zero exit status becomes an IOException.
     */
    public static void scaleImageFile(String original, String target, int width) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(imageMagickConvertCommand(), original, "-quality", "100", "-resize", width + "", target);

        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);

        Process p = pb.start();
        if (p.waitFor() != 0) {
            throw new IOException("Could not scale " + original + " to " + target);
        }
    }

    /**
     * imageMagickBinary names the directory that holds convert; when it is unset or empty, the
     * bare name is used and found through the system path.
     */
    public static String imageMagickConvertCommand() {
        String bin = Application.getEnvironment().getProperty("imageMagickBinary");
        if ((bin != null) && (!bin.isEmpty())) {
            bin += Util.fileSep() + "convert";
        } else {
            bin = "convert";
        }
        return bin;
    }

    /**
     * Reads every entry as a name-to-width pair; entries that don't parse as integers are skipped,
     * and a missing file, which makes newP return null, gives an empty map.
     */
    public static Map<String, Integer> imageSizes(String docType) {
        Map<String, Integer> sizes = new HashMap<>();
        try {
            PropsFile sizesFile = PropsFile.newP("imageSizes", docType);
            Properties props = sizesFile.getProps();
            for (String key : props.stringPropertyNames()) {
                try {
                    sizes.put(key, Integer.parseInt(props.getProperty(key)));
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return sizes;
    }

    /**
     * Returns null when the file or entry is missing or its value isn't an integer.
     */
    public static Integer imageSize(String imageType, String docType) {
        Integer size = null;
        try {
            PropsFile sizesFile = PropsFile.newP("imageSizes", docType);
            size = Integer.parseInt(sizesFile.getProp(imageType));
        } catch (Exception e) {
        }
        return size;
    }

}
