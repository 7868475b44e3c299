/*
 * Moves app package files between Google Drive and the app's backup folder on external storage in
 * the background, and reports each step to the progress view of UploadDownloadActivity.
 * onPreExecute picks the folder from currentView, doInBackground picks download, retry or upload
 * by the exact view name, and onPostExecute then opens install or share screens for the listed
 * files when the view asks for them. A progress value is 1 when an item starts, 99 when it ends
 * and -1 when it fails, and each is paired with a row index. Progress reaches the screen only when
 * the context is an UploadDownloadActivity.
 */
package com.braredex.abs.drive;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.services.drive.Drive;
import com.braredex.abs.AppBean;
import com.braredex.abs.DbHelper;
import com.braredex.abs.R;
import com.braredex.abs.activity.UploadDownloadActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one Drive transfer job, chosen by currentView. The list constructor serves batch downloads
 * and install or share; the single-bean constructor serves uploads and single retries, and gives
 * install or share after a retry a list of that one bean.
 */
public class DriveAsyncTask extends AsyncTask<String, Integer, String> {
    /**
     * Row index passed to the activity with the progress updates that name no row. During a batch
     * download it follows the item being fetched, and each update names its own row.
     */
    private int pos;

    private Context context;
    /**
     * Set by onPreExecute, so it stays null until the task is started with execute; every transfer
     * and every install or share step looks up its files in this folder.
     */
    private File sourceDir;
    private ArrayList<AppBean> appList;
    /**
     * Only the single-bean constructor sets this, and upload and retry read it, so those views
     * need that constructor.
     */
    private AppBean bean;
    /**
     * Matched by substring in onPreExecute to pick the folder, but exactly in doInBackground and
     * onPostExecute to pick the job, so retry_driveLocal uses the same folder as driveLocal.
     */
    private String currentView;


    /**
     * Leaves bean null and pos at 0, so it suits only the batch download views.
     */
    public DriveAsyncTask(Context context, ArrayList<AppBean> appList, String currentView) {
        this.appList = appList;
        this.currentView = currentView;
        this.context = context;

    }

    public DriveAsyncTask(Context context, int pos, AppBean bean, String currentView) {
        this.bean = bean;
        // Wrapped in a list so that performInstall and performShare can walk it in the same way
        // after a retry.
        this.appList = new ArrayList<>(Collections.singletonList(bean));
        this.currentView = currentView;
        this.pos = pos;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {

            // contains also matches retry_driveInstall and retry_driveLocal, so those write into
            // the backup folder itself; mainUpload, driveShare, retry_driveShare and any other
            // name use the hidden .temp subfolder.
            if (currentView.contains("localUpload") || currentView.contains("driveLocal") || currentView.contains("driveInstall")) {

                sourceDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + context.getString(R.string.backup_folder));

            } else {

                sourceDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + context.getString(R.string.backup_folder) + "/.temp");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... arg0) {
        try {

            // Any view name not listed in these branches falls through to an upload.
            if (currentView.equals("driveInstall") || currentView.equals("driveLocal") || currentView.equals("driveShare")) {

                downloadDriveFiles();

            } else if (currentView.equals("mainUpload") || currentView.equals("localUpload")) {

                uploadtoDrive();

            } else if (currentView.equals("retry_driveInstall") || currentView.equals("retry_driveLocal") || currentView.equals("retry_driveShare")) {

                retryDownloadDriveFiles();

            } else {

                uploadtoDrive();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result is always null; onPostExecute chooses what to do from currentView alone.
        return null;
    }


    private void retryDownloadDriveFiles() {

        try {

            // mkdirs also creates any missing parent folders; its result is not checked, so a
            // failure here only shows up later as a failed write.
            if (!sourceDir.exists()) {
                sourceDir.mkdirs();
            }

            File destinationFile = new File(sourceDir, bean.getNewFilename());
            Drive mDriveService = DriveAPI.getInstance().getDrive();

            Log.d("Uploading Files...", "in background---" + bean.getFilename());
            // No row is passed, so onProgressUpdate uses the pos given to the constructor.
            publishProgress(1);
            try {

                InputStream in = mDriveService.files().get(bean.getId()).executeMediaAsInputStream();
                if (!destinationFile.exists()) {
                    destinationFile.createNewFile();
                }
                OutputStream output = new FileOutputStream(destinationFile);

                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                // read returns -1 at end of stream, which ends the copy; each pass writes only the
                // bytesRead bytes that were actually filled.
                while ((bytesRead = in.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }
                output.close();
                in.close();

                publishProgress(99);
                Log.i("View_DriveFiles", "---File  Downloaded: " + destinationFile.getName());

            } catch (Exception e) {

                // Removing the partial file makes performInstall or performShare fall back to the
                // old filename or treat the item as missing.
                destinationFile.delete();
                publishProgress(-1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void downloadDriveFiles() {

        try {

            if (!sourceDir.exists()) {
                sourceDir.mkdirs();
            }

            Drive mDriveService = DriveAPI.getInstance().getDrive();
            for (int i = 0; i < appList.size(); i++) {
                pos = i;
                Log.d("Downloading Files...", "in background---" + appList.get(i).getFilename());

                try {

                    File destinationFile = new File(sourceDir, appList.get(i).getNewFilename());

                    // Files already backed up locally are not downloaded again
                    if (!appList.get(i).isLocal_bck()) {

                        publishProgress(1, i);
                        InputStream in = mDriveService.files().get(appList.get(i).getId()).executeMediaAsInputStream();
                        // createNewFile does nothing when the file already exists;
                        // FileOutputStream then truncates it, so an earlier copy is overwritten.
                        destinationFile.createNewFile();

                        OutputStream output = new FileOutputStream(new File(sourceDir, appList.get(i).getNewFilename()));

                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;
                        while ((bytesRead = in.read(buffer)) > 0) {
                            output.write(buffer, 0, bytesRead);
                        }
                        output.close();
                        in.close();
                    }

                    // Progress values reach onProgressUpdate later on the UI thread, so each one
                    // carries its row. The pause spaces the items out.
                    publishProgress(99, i);

                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    Log.i("View_DriveFiles", "---File  Downloaded: " + new File(sourceDir, appList.get(i).getNewFilename()).getName());

                } catch (Exception e) {

                    // As on the retry path, the partial file is removed so that install or share
                    // can't find it.
                    new File(sourceDir, appList.get(i).getNewFilename()).delete();
                    // A failed item does not stop the loop; the next item is still tried.
                    publishProgress(-1, i);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void uploadtoDrive() {

        try {

            // One count is enough because a Task completes only once, firing either its success or
            // its failure listeners.
            final CountDownLatch latch = new CountDownLatch(1);
            // The upload reads the file from sourceDir, so for mainUpload it must already be in
            // .temp and for localUpload in the backup folder.
            File destinationFile = new File(sourceDir, bean.getNewFilename());

            Log.d("Uploading Files...", "in background---" + destinationFile.getName());
            publishProgress(1);
            // Listeners added without an executor run on the main thread, so the background thread
            // stays blocked on the latch until the upload settles.
            DriveAPI.getInstance().uploadFile(destinationFile, destinationFile.getName())
                    .addOnSuccessListener(
                            new OnSuccessListener<AppBean>() {
                                @Override
                                public void onSuccess(AppBean uploadedFile) {
                                    try {
                                        Log.d("CHECK", "onSuccess: " + uploadedFile.getFilename());
                                        // publishProgress is called from the listener, not from
                                        // doInBackground; it still reaches onProgressUpdate, with
                                        // row pos.
                                        publishProgress(99);
                                        // Runs before countDown, so the name and Drive id are
                                        // stored before the task can finish.
                                        DbHelper.getInstance(context).insert(uploadedFile.getFilename(), uploadedFile.getId());
                                        latch.countDown();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })

                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            try {

                                Log.e("CHECK", "onFailure: " + exception.getMessage());
                                publishProgress(-1);
                                latch.countDown();
                                Toast.makeText(context, "Connection " + exception.getMessage(), Toast.LENGTH_SHORT).show();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            // Wait for the upload callbacks before finishing the background work
            latch.await();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the status, and the row is values[1] when given or pos otherwise;
        // publishProgress(99, 2) updates row 2, while publishProgress(-1) on a retry updates the
        // row passed to the constructor. A context that is not an UploadDownloadActivity throws on
        // the cast, and that update is dropped.
        try {

            ((UploadDownloadActivity) context).fileUploadProgress.updateView(values[0], values.length > 1 ? values[1] : pos);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPostExecute(String Result) {
        super.onPostExecute(Result);
        try {

            // Runs on the UI thread after doInBackground returns, so every file in a batch has
            // been tried before any install or share starts; the upload and driveLocal views do
            // nothing here.
            if (currentView.equals("driveInstall") || currentView.equals("retry_driveInstall")) {

                performInstall();

            } else if (currentView.equals("driveShare") || currentView.equals("retry_driveShare")) {

                performShare();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void performShare() {

        try {
            ArrayList<Uri> uri = new ArrayList<>();
            for (int j = 0; j < appList.size(); j++) {

                // Files saved locally were not downloaded: they are shared from the backup folder
                File dir = appList.get(j).isLocal_bck() ? sourceDir.getParentFile() : sourceDir;
                // The new filename is tried first and the old filename second; an item with
                // neither file is left out of the share with no message.
                File file = new File(dir + "/" + appList.get(j).getNewFilename());
                boolean nowExists = true;
                if (!file.exists()){
                    file = new File(dir + "/" + appList.get(j).getOldFilename());
                    if (!file.exists()){
                        nowExists = false;
                    }
                }
                if (nowExists){
                    // getUriForFile throws IllegalArgumentException for a file outside the
                    // provider's configured paths, and the catch below then cancels the whole
                    // share.
                    uri.add(FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), file));
                }
            }

            // A single chooser covers all the files found; the toast appears only when none were
            // found.
            if (uri.size()>0) {

                Intent intentShareFile = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intentShareFile.setType("application/vnd.android.package-archive");
                intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
                intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intentShareFile, "Share app"));

            } else {

                Toast.makeText(context," File not fount on ",Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    private void performInstall() {

        try {

            for (int j = 0; j < appList.size(); j++) {

                // Unlike performShare, this always looks in sourceDir; for the install views that
                // is the backup folder itself, so files already backed up locally are found there
                // as well.
                File file = new File(sourceDir + "/" + appList.get(j).getNewFilename());
                boolean nowExists = true;
                if (!file.exists()){
                    file = new File(sourceDir + "/" + appList.get(j).getOldFilename());
                    if (!file.exists()) {
                        nowExists = false;
                    }
                }
                if (nowExists){

                    // One installer screen is started for each file found, in list order.
                    Intent install = new Intent(Intent.ACTION_VIEW);

                    // From Android 7.0 on, a file URI passed to another app throws
                    // FileUriExposedException, so a FileProvider content URI with a read grant is
                    // used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        install.setDataAndType(FileProvider.getUriForFile(context , context.getString(R.string.file_provider_authority), file), "application/vnd.android.package-archive");
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    } else {

                        install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(install);

                } else{
                    // The name shown is the old filename, because file was reassigned before the
                    // second check.
                    Toast.makeText(context,file.getName() + " File not fount on "+file.getParent(),Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }


}
