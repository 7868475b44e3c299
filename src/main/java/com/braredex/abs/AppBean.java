/*
 * Holds one app record (file names, version, package, install details, size, date, backup flags,
 * progress and icon) and lets it travel between Android components as a Parcel. The Parcel
 * constructor and writeToParcel must read and write the fields in the same order and with the same
 * types, because a Parcel carries no field names. The icon crosses only as a Bitmap and comes back
 * as a new BitmapDrawable.
 */
package com.braredex.abs;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class AppBean implements Parcelable {
    private boolean selected;
    /**
     * Whether a copy exists in the local backup folder; DbHelper.getDriveFiles sets it by looking
     * in that folder for either file name.
     */
    private boolean local_bck;
    private boolean drive_bck;
    private boolean installed_bck;

    private String filename;
    /**
     * Full stored name used for the backup file and the database row; getDriveFiles splits it on
     * #_# to fill the other fields.
     */
    private String newFilename;
    /**
     * Shorter name_version.apk form built by getDriveFiles and also checked when looking for a
     * local copy.
     */
    private String oldFilename;
    private String version;
    private String id;

    private long modifiedTime;
    private long date;
    private long size;
    /**
     * Starts as empty text for beans made with the no-argument constructor, but a bean read from a
     * Parcel gets whatever was written, which may be null.
     */
    private String type = "";

    private int progress;
    private Drawable icon;

    private String install_loc;
    private String source_Dir;
    private String packageName;
    private String target;

    public AppBean() {
    }

    /**
     * Must mirror writeToParcel step for step: four flag bytes, the progress int, ten strings,
     * three longs, then the icon bitmap. Each flag is written as 1 or 0, so a selected bean
     * written as 1 reads back as true.
     */
    public AppBean(Parcel in) {
        selected = in.readByte() != 0;
        local_bck = in.readByte() != 0;
        drive_bck = in.readByte() != 0;
        installed_bck = in.readByte() != 0;
        progress = in.readInt();
        filename = in.readString();
        oldFilename = in.readString();
        newFilename = in.readString();
        version = in.readString();
        install_loc = in.readString();
        source_Dir = in.readString();
        target = in.readString();
        packageName = in.readString();
        id = in.readString();
        type = in.readString();
        date = in.readLong();
        size = in.readLong();
        modifiedTime = in.readLong();
        // A null written for a missing or unconvertible icon reads back here as null, so getIcon
        // can return null after unparcelling.
        Bitmap bitmap = in.readParcelable(getClass().getClassLoader());
        if (bitmap != null) {
            icon = new BitmapDrawable(bitmap);
        } else {
            icon = null;
        }
    }

    /**
     * Used by the framework to rebuild single beans and bean arrays from a Parcel.
     */
    public static Creator<AppBean> CREATOR = new Creator<AppBean>() {
        @Override
        public AppBean createFromParcel(Parcel in) {
            return new AppBean(in);
        }

        @Override
        public AppBean[] newArray(int size) {
            return new AppBean[size];
        }
    };

    public boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isLocal_bck() {
        return local_bck;
    }

    public void setLocal_bck(boolean local_bck) {
        this.local_bck = local_bck;
    }

    public boolean isDrive_bck() {
        return drive_bck;
    }

    public void setDrive_bck(boolean drive_bck) {
        this.drive_bck = drive_bck;
    }

    public boolean isInstalled_bck() {
        return installed_bck;
    }

    public void setInstalled_bck(boolean installed_bck) {
        this.installed_bck = installed_bck;
    }

    public String getOldFilename() {
        return oldFilename;
    }

    public void setOldFilename(String oldFilename) {
        this.oldFilename = oldFilename;
    }

    public String getNewFilename() {
        return newFilename;
    }

    public void setNewFilename(String newFilename) {
        this.newFilename = newFilename;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDate() {
        return date;
    }

    public long getSize() {
        return size;
    }

    public String getInstall_loc() {
        return install_loc;
    }

    public void setInstall_loc(String install_loc) {
        this.install_loc = install_loc;
    }

    public String getSource_Dir() {
        return source_Dir;
    }

    public void setSource_Dir(String source_Dir) {
        this.source_Dir = source_Dir;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here defines the layout the Parcel constructor reads; a new field has to be added
     * at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (local_bck ? 1 : 0));
        dest.writeByte((byte) (drive_bck ? 1 : 0));
        dest.writeByte((byte) (installed_bck ? 1 : 0));
        dest.writeInt(progress);
        dest.writeString(filename);
        dest.writeString(oldFilename);
        dest.writeString(newFilename);
        dest.writeString(version);
        dest.writeString(install_loc);
        dest.writeString(source_Dir);
        dest.writeString(target);
        dest.writeString(packageName);
        dest.writeString(id);
        dest.writeString(type);
        dest.writeLong(date);
        dest.writeLong(size);
        dest.writeLong(modifiedTime);

        // Only a BitmapDrawable can be written; any other Drawable fails the cast, lands in the
        // catch and is sent as null, so the record still arrives but without its icon.
        try {
            if (icon != null) {
                dest.writeParcelable(((BitmapDrawable) icon).getBitmap(), flags);
            } else {
                dest.writeParcelable(null, flags);
            }
        } catch (Exception e) {
            e.printStackTrace();
            dest.writeParcelable(null, flags);
        }


    }
}
