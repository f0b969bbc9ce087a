/*
 * Holds one theme entry's data: its text, image URLs or a bundled drawable id, its rank and state
 * flags, and its rendering settings such as blend modes, mask modes, per-layer move factors and
 * shader and effect codes. An entry can be built empty and filled through setters. It can also be
 * built through one of two constructors: one for bundled items keyed by a drawable id, and one for
 * remote items keyed by URLs. Entries move between components either as a Parcel or through Java
 * serialization. The Parcel route uses CREATOR, the Parcel constructor and writeToParcel, which
 * must agree field for field. Java serialization covers every non-static field.
 */
package com.prisanex.fourd.hd;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class SearchResult implements Parcelable, Serializable {
    /**
     * Android calls createFromParcel to rebuild an entry from data written by writeToParcel, and
     * calls newArray to allocate typed arrays when a list of entries is unparceled.
     */
    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel in) {
            return new SearchResult(in);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };
    /**
     * A fixed version id keeps Java-serialized entries readable after the class is recompiled, as
     * long as field names and types stay compatible.
     */
    private static final long serialVersionUID = 1947499761055244140L;
    /**
     * These string fields default to null. The drawable-id constructor leaves every image URL,
     * timeAgo and folderName null, and imgSrcThumbBanner is set only through its setter.
     */
    private String title, description, timeAgo, imgSrc1, imgSrc2, imgSrc3, imgSrcThumb, folderName, imgSrcThumbBanner;
    private int thumbDrawableId;
    private int rank;
    private boolean isPreloaded, isDownloaded, isDownloading;
    private int isNew, isHidden, isPro, maxLayers;
    private int blendMode;
    private int blendMode2;
    private int mask1Mode;
    private int mask2Mode;
    private int mask3Mode;
    private boolean needsReward;
    private int specialFx;
    private float layer1MoveFactor;
    private float layer2MoveFactor;
    private float layer3MoveFactor;
    private int downloads;
    /**
     * These flags are public and written directly by callers. isHeader and isProIntro have no
     * accessors here; isMyWallpaper also has a getter and a setter.
     */
    public boolean isMyWallpaper;
    public boolean isHeader;
    public boolean isProIntro;
    private int newShader;

    public SearchResult() {
    }


    /**
     * Builds a bundled entry whose image is the drawable resource imgId, so all image URLs stay
     * null and isNew, the masks and the layer factors remain 0.
     */
    public SearchResult(String title, String description, int imgId, boolean isPreloaded, boolean isDownloaded,
                        int rank) {
        super();
        this.title = title;
        this.description = description;
        this.isPreloaded = isPreloaded;
        this.thumbDrawableId = imgId;
        this.isDownloaded = isDownloaded;
        this.rank = rank;
        this.blendMode = 0;
        this.blendMode2 = 0;

    }

    /**
     * Masks, layer factors and fx stay 0 until the setters are called.
     */
    public SearchResult(String title, String description, String timeAgo, String imageUrl1, String imageUrl2,
                        String imageUrl3, String thumbnailUrl, String folderName, int rank, int isNew, int blendMode, int blendMode2) {
        super();
        this.imgSrc1 = imageUrl1;
        this.title = title;
        this.description = description;
        this.timeAgo = timeAgo;
        this.imgSrc2 = imageUrl2;
        this.imgSrc3 = imageUrl3;
        this.imgSrcThumb = thumbnailUrl;
        this.folderName = folderName;
        this.rank = rank;
        this.isNew = isNew;
        // An entry built from URLs is not marked preloaded here; setIsPreloaded can change that
        // later.
        this.isPreloaded = false;
        this.blendMode = blendMode;
        this.blendMode2 = blendMode2;
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them. Parcel values carry no
     * names, so adding, removing or reordering a read on only one side shifts every later field.
     * Each boolean comes back from a single byte, where any non-zero byte means true.
     */
    protected SearchResult(Parcel in) {
        title = in.readString();
        description = in.readString();
        timeAgo = in.readString();
        imgSrc1 = in.readString();
        imgSrc2 = in.readString();
        imgSrc3 = in.readString();
        imgSrcThumb = in.readString();
        folderName = in.readString();
        isPreloaded = in.readByte() != 0;
        thumbDrawableId = in.readInt();
        rank = in.readInt();
        isDownloaded = in.readByte() != 0;
        isDownloading = in.readByte() != 0;
        isNew = in.readInt();
        blendMode = in.readInt();
        blendMode2 = in.readInt();
        isHidden = in.readInt();
        specialFx = in.readInt();
        downloads = in.readInt();
        mask1Mode = in.readInt();
        mask2Mode = in.readInt();
        mask3Mode = in.readInt();
        layer1MoveFactor = in.readFloat();
        layer2MoveFactor = in.readFloat();
        layer3MoveFactor = in.readFloat();
        maxLayers = in.readInt();
        newShader = in.readInt();
    }

    public int getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    public int getBlendMode2() {
        return blendMode2;
    }

    public void setBlendMode2(int blendMode2) {
        this.blendMode2 = blendMode2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDescription() {
        return description;
    }

    /**
     * downloads has no setter. Its value arrives only through a Parcel or Java deserialization, so
     * an entry built by a constructor reports 0.
     */
    public int getDownloads() {
        return downloads;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getImgSrc1() {
        return imgSrc1;
    }

    public String getImgSrc2() {
        return imgSrc2;
    }

    public String getImgSrc3() {
        return imgSrc3;
    }

    public String getImgSrcThumb() {
        return imgSrcThumb;
    }

    public String getImgSrcThumbBanner() {
        return imgSrcThumbBanner;
    }

    public int getIsHidden() {
        return isHidden;
    }

    public int getIsNew() {
        return isNew;
    }

    public int getIsPro() {
        return isPro;
    }

    public float getLayer1MoveFactor() {
        return layer1MoveFactor;
    }

    public float getLayer2MoveFactor() {
        return layer2MoveFactor;
    }

    public float getLayer3MoveFactor() {
        return layer3MoveFactor;
    }

    public int getMask1Mode() {
        return mask1Mode;
    }

    public int getMask2Mode() {
        return mask2Mode;
    }

    public int getMask3Mode() {
        return mask3Mode;
    }

    public int getMaxLayers() {
        return maxLayers;
    }

    public int getNewShader() {
        return newShader;
    }

    public int getRank() {
        return rank;
    }

    public int getSpecialFx() {
        return specialFx;
    }

    public String getTimeAgo() {
        return timeAgo;
    }

    public String getTitle() {
        return title;
    }

    /**
     * An entry counts as 4D when its three mask modes add up to more than zero. For example, masks
     * 0, 2, 0 sum to 2 and return true, while 0, 0, 0 returns false.
     */
    public boolean is4D() {
        return getMask1Mode() + getMask2Mode() + getMask3Mode() > 0;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isMyWallpaper() {
        return isMyWallpaper;
    }

    public boolean isNeedsReward() {
        return needsReward;
    }

    public boolean isPreloaded() {
        return isPreloaded;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDownloading(boolean downloading) {
        this.isDownloading = downloading;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setImgSrc1(String imgSrc1) {
        this.imgSrc1 = imgSrc1;
    }

    public void setImgSrc2(String imgSrc2) {
        this.imgSrc2 = imgSrc2;
    }

    public void setImgSrc3(String imgSrc3) {
        this.imgSrc3 = imgSrc3;
    }

    public void setImgSrcThumb(String imgSrcThumb) {
        this.imgSrcThumb = imgSrcThumb;
    }

    public void setImgSrcThumbBanner(String imgSrcThumbBanner) {
        this.imgSrcThumbBanner = imgSrcThumbBanner;
    }

    public void setIsDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public void setIsHidden(int isHidden) {
        this.isHidden = isHidden;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public void setIsPreloaded(boolean isPreloaded) {
        this.isPreloaded = isPreloaded;
    }

    public void setIsPro(int isPro) {
        this.isPro = isPro;
    }

    public void setLayer1MoveFactor(float layer1MoveFactor) {
        this.layer1MoveFactor = layer1MoveFactor;
    }

    public void setLayer2MoveFactor(float layer2MoveFactor) {
        this.layer2MoveFactor = layer2MoveFactor;
    }

    public void setLayer3MoveFactor(float layer3MoveFactor) {
        this.layer3MoveFactor = layer3MoveFactor;
    }

    public void setMask1Mode(int mask1Mode) {
        this.mask1Mode = mask1Mode;
    }

    public void setMask2Mode(int mask2Mode) {
        this.mask2Mode = mask2Mode;
    }

    public void setMask3Mode(int mask3Mode) {
        this.mask3Mode = mask3Mode;
    }

    public void setMaxLayers(int maxLayers) {
        this.maxLayers = maxLayers;
    }

    public void setMyWallpaper(boolean myWallpaper) {
        isMyWallpaper = myWallpaper;
    }

    public void setNeedsReward(boolean needsReward) {
        this.needsReward = needsReward;
    }

    public void setNewShader(int newShader) {
        this.newShader = newShader;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setSpecialFx(int specialFx) {
        this.specialFx = specialFx;
    }

    public int getThumbDrawableId() {
        return thumbDrawableId;
    }

    public void setThumbDrawableId(int thumbDrawableId) {
        this.thumbDrawableId = thumbDrawableId;
    }

    public void setTimeAgo(String timeAgo) {
        this.timeAgo = timeAgo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Writes the fields in the same fixed order the Parcel constructor reads them, with each
     * boolean as one byte (1 or 0). isPro, needsReward, imgSrcThumbBanner, isMyWallpaper, isHeader
     * and isProIntro are not written. An entry rebuilt from a Parcel therefore has them at null, 0
     * or false even if the sender had set them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(timeAgo);
        dest.writeString(imgSrc1);
        dest.writeString(imgSrc2);
        dest.writeString(imgSrc3);
        dest.writeString(imgSrcThumb);
        dest.writeString(folderName);
        dest.writeByte((byte) (isPreloaded ? 1 : 0));
        dest.writeInt(thumbDrawableId);
        dest.writeInt(rank);
        dest.writeByte((byte) (isDownloaded ? 1 : 0));
        dest.writeByte((byte) (isDownloading ? 1 : 0));
        dest.writeInt(isNew);
        dest.writeInt(blendMode);
        dest.writeInt(blendMode2);
        dest.writeInt(isHidden);
        dest.writeInt(specialFx);
        dest.writeInt(downloads);
        dest.writeInt(mask1Mode);
        dest.writeInt(mask2Mode);
        dest.writeInt(mask3Mode);
        dest.writeFloat(layer1MoveFactor);
        dest.writeFloat(layer2MoveFactor);
        dest.writeFloat(layer3MoveFactor);
        dest.writeInt(maxLayers);
        dest.writeInt(newShader);
    }

}
