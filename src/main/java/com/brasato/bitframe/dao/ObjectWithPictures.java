/*
 * Keeps an object's pictures in a ListMember, along with pictureId, which names the main picture.
 * addPicture links each picture to this object's type and id, and it makes the first one added the
 * main picture when none is set. removePicture only marks a picture deleted and leaves it in the
 * map. getPicture and pictureId() fall back to the first picture in insertion order, and
 * getPicture then falls back to a placeholder. The base image size, looked up with the "req" key,
 * is the reference that Picture scales its stored offsets against.
 */
package com.brasato.bitframe.dao;

import com.brasato.bitframe.annotations.HiddenField;
import com.brasato.bitframe.annotations.ListField;
import com.brasato.bitframe.utils.PictureUtil;

import java.io.File;

import org.svenson.JSONProperty;

/**
 * Any class that has pictures
 *
 */
public abstract class ObjectWithPictures extends ObjectWithFiles {

    /**
     * Directory where uploaded pictures are stored
     */
    public abstract String getPicturesDirectory();

    /**
     * Saved pictures are keyed by their id; unsaved ones are keyed by their negated position when
     * they were added.
     */
    @HiddenField
    @ListField(type = Picture.class)
    public ListMember pictures;

    /*
     * 1 to 1 relationship variable referencing the id of one picture
     */
    @HiddenField
    public Integer pictureId;

    /**
     * The maximum picture size in megabytes
     */
    public static final int maxMegabytes = 5;

    /*
    The size key used for uploaded images
     */
    public static final String uploadImageSize = "req";

    public ListMember getPictures() {
        return pictures;
    }

    public void setPictures(ListMember pictures) {
        this.pictures = pictures;
    }

    public Integer getPictureId() {
        return pictureId;
    }

    public void setPictureId(Integer pictureId) {
        this.pictureId = pictureId;
    }

    public int getPictureCount() {
        if (pictures == null) {
            return 0;
        }
        return pictures.size();
    }

    public boolean hasPictures() {
        if (pictures == null || pictures.isEmpty()) {
            return false;
        }
        return true;
    }

    public static String baseImageSizeKey() {
        return uploadImageSize;
    }

    public static int baseImageSize() {
        return PictureUtil.imageSize(uploadImageSize, "item");
    }

    public static boolean pictureExists(String pathToFile) {
        return new File(pathToFile).exists();
    }

    /**
     * Falls back to the first picture's id, which is null when that picture has not been saved
     * yet.
     */
    public Integer pictureId() {
        if (pictureId == null) {
            if (pictures == null || pictures.isEmpty()) {
                return null;
            }
            return pictures.values().iterator().next().id;
        }
        return pictureId;
    }

    /**
     * A pictureId of null or 0 takes the new picture's id, which may itself be null. The duplicate
     * check is by id, so it can only match saved pictures. docId copies this object's id, so it is
     * null while this object is unsaved. Example: with two pictures already present, an unsaved
     * picture gets key -2.
     */
    public void addPicture(Picture picture) {
        if (pictureId == null || pictureId == 0) {
            pictureId = picture.id;
        }
        if (pictures == null) {
            pictures = new ListMember();
        }
        if (pictures.containsKey(picture.id)) {
            return;
        }
        picture.docType = getType();
        picture.docId = id;
        // a saved picture is keyed by its id, as loaded ones are; a new one by its position
        this.pictures.put(picture.id != null ? picture.id : -this.pictures.size(), picture);
    }

    /**
     * The entry stays in the map and is only marked deleted, so getPictureCount and getPicture can
     * still see it. The pictureId parameter hides the field, which is why the main-picture check
     * uses this.pictureId.
     */
    public void removePicture(Integer pictureId) {

        if (pictures == null) {
            pictures = new ListMember();
        }

        if (!pictures.containsKey(pictureId)) {
            return;
        }

        Picture pic = (Picture) pictures.get(pictureId);

        if (pic == null) {
            return;
        }

        pic.delete();
        if (pictureId.equals(this.pictureId)) {
            this.pictureId = null;
        }
    }

    /**
     * With no main picture set, the first picture in insertion order is returned. Otherwise the
     * picture is found by pictureId, and a missing entry gives a placeholder with a null id.
     * Deleted pictures are not skipped.
     */
    @JSONProperty(ignore = true)
    public Picture getPicture() {

        if (pictures == null || pictures.isEmpty()) {
            return Picture.placeHolder(getType(), null);
        }

        Picture pic = null;

        if (pictureId == null) {
            pic = (Picture) pictures.values().iterator().next();
        }

        if (pic == null) {
            pic = (Picture) pictures.get(pictureId);
        }

        if (pic == null) {
            pic = Picture.placeHolder(getType(), null);
        }

        return pic;
    }

    public Picture getPicture(Integer pictureId) {
        if (pictures == null || pictures.isEmpty()) {
            return null;
        }
        return (Picture) pictures.get(pictureId);
    }

}
