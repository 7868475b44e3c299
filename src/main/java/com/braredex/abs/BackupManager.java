/*
 * Copies an app's package file from its source path into a backup folder on external storage and
 * saves its icon as a PNG in an .icons folder there. A permanent backup goes straight into the
 * backup folder; a temporary one goes into its .temp subfolder, and its FileProvider Uri is
 * collected in tempBackupList. Callers clear that list with doTempBackup, run doBackup with isPerm
 * false for each bean, then read getTempBackupList. When the context is MainActivity, a finished
 * copy refreshes its adapter.
 */
package com.braredex.abs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BackupManager {
    private Context context;
    /**
     * Uris of temporary copies made since the last doTempBackup; getTempBackupList hands out this
     * same list rather than a copy, so clearing it also empties what callers hold.
     */
    private ArrayList<Uri> tempBackupList;
    public BackupManager(Context context) {
        this.context = context;
        tempBackupList = new ArrayList<>();
    }

    public void doTempBackup() {
        tempBackupList.clear();
    }

    /**
     * The copy and the icon are both named by bean.getNewFilename(), so a second bean with the
     * same new name finds the file present and skips the copy. Every exception is caught and
     * logged, so a failed backup returns quietly.
     */
    public void doBackup(AppBean bean, boolean isPerm) {
        try {
            File sourceFile = new File(bean.getSource_Dir());
            String targetPath;
            if (isPerm) {
                // The backup folder resource is appended to the storage root with no separator
                // added in between.
                targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + context.getString(R.string.backup_folder);
            } else {
                targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + context.getString(R.string.backup_folder) + "/" + ".temp";
            }
            String iconPath = Environment.getExternalStorageDirectory().getAbsolutePath() + context.getString(R.string.backup_folder) + "/" + ".icons";
            File iconFolder = new File(iconPath);
            if (!iconFolder.exists()) {
                iconFolder.mkdirs();
            }
            File iconFile = new File(iconPath + "/" + bean.getNewFilename());
            if (!iconFile.exists()) {
                try {
                    iconFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The icon is rewritten on every call, even when the package copy below is skipped
            // because the file is already saved.
            writeImage(bean.getIcon(), iconFile);
            File folder = new File(targetPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File targetFile = new File(targetPath + "/" + bean.getNewFilename());
            // An existing target is never overwritten, so each name is copied at most once per
            // folder.
            if (!targetFile.exists()) {
                try {
                    targetFile.createNewFile();
                    try (InputStream in = new FileInputStream(sourceFile); OutputStream out = new FileOutputStream(targetFile)) {
                        byte[] buf = new byte[1024];
                        int len;
                        // read returns -1 at the end of the stream, which ends the loop; the try
                        // block closes both streams.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                    Log.d("issingbck", "yes");
                    if (context instanceof MainActivity) {
                        if (isPerm) {
                            Log.d("perm", "yes");
                            new Utility().showToast(context, "Saved in " + targetFile.getAbsolutePath());
                            ((MainActivity) context).notifyAdapter();
                        } else {
                            ((MainActivity) context).notifyAdapter();
                        }

                    }
                } catch (Exception e) {
                    // A failed copy leaves no file behind, so a later backup tries again.
                    targetFile.delete();
                    e.printStackTrace();
                }
            } else {
                new Utility().showToast(context, "already Saved in " + targetFile.getAbsolutePath());
            }
            // Temporary copies, new or from an earlier share, are exposed through the FileProvider
            // so other apps can be granted access to the Uri.
            if (!isPerm && targetFile.exists()) {
                tempBackupList.add(FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), targetFile));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Uri> getTempBackupList() {
        return tempBackupList;
    }

    /**
     * Renders the drawable at its intrinsic size onto an ARGB bitmap and writes it as PNG, whose
     * lossless encoding ignores the quality value 100. A null drawable throws inside the try and
     * is only logged, which leaves the file as it was.
     */
    public void writeImage(Drawable drawable, File file) {
        Bitmap bmp;
        try {
            // A drawable with no intrinsic size reports -1, which makes createBitmap throw; that is
            // caught here too, so the package is still backed up without an icon.
            bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            FileOutputStream out = new FileOutputStream(file);

            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);


            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
