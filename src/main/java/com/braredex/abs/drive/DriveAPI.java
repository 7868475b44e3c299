/*
 * Wraps Google Drive access: it sets up Google sign-in, keeps one app folder in the user's Drive,
 * mirrors that folder's file list into the local database, and uploads or deletes APK files.
 * initDriveApi must run first, because it stores the context and the "APP_LIST" preferences that
 * the other methods read; the Drive client, preferences and context are static and shared.
 * checkDriveFolderExistOrCreate searches for the folder, creates it when absent, saves its id
 * under "Folder_Drive_Id" and then lists it into DbHelper. Drive calls run as Tasks on this
 * instance's single-thread executor, so they execute one at a time in submission order, while
 * their Task listeners run on the main thread.
 */
package com.braredex.abs.drive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.braredex.abs.AppBean;
import com.braredex.abs.DbHelper;
import com.braredex.abs.MainActivity;
import com.braredex.abs.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveAPI {
    /**
     * Each instance has its own single background thread, so tasks queued from one instance run
     * one after another.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private String TAG = "DRIVEAPI::";
    /**
     * Shared by all instances and rebuilt by initDrive; a queued task reads whichever client is
     * current when it runs, not when it was queued.
     */
    static Drive drive;
    static SharedPreferences sPref;
    static Context context;
    static DriveAPI driveApi;
    private GoogleSignInClient googleSignInClient;


    /**
     * Must be called before getInstance, initSignClient or any Drive method, since getInstance
     * alone leaves context and sPref unset. Each call also replaces the shared instance with a new
     * one.
     */
    public static void initDriveApi(Context appContext) {
        context = appContext;
        driveApi = new DriveAPI();
        // These preferences hold the account name, the optional root URL and the folder id used by
        // the Drive calls.
        sPref = context.getSharedPreferences("APP_LIST", Context.MODE_PRIVATE);
    }

    public static DriveAPI getInstance() {
        if (driveApi == null) {
            driveApi = new DriveAPI();
        }
        return driveApi;
    }

    /**
     * Uses the default sign-in and requests only the email; the returned client is also kept in a
     * field.
     */
    public GoogleSignInClient initSignClient() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        googleSignInClient = GoogleSignIn.getClient(context, signInOptions);
        return googleSignInClient;
    }


    /**
     * The Drive client is rebuilt on each call from the account name saved under "accountName".
     * With nothing saved, the empty string is used as the account. "driveRootUrl" points the
     * client at another Drive server; by default it talks to Google's.
     */
    private void initDrive() {
        try {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccountName(sPref.getString("accountName", ""));
            drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName(context.getString(R.string.app_name))
                    .setRootUrl(sPref.getString("driveRootUrl", Drive.DEFAULT_ROOT_URL)).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a fresh client, so a newly saved account name takes effect.
     */
    public Drive getDrive() {
        initDrive();
        return drive;
    }


    /**
     * Looks up folders by exact name in the user's Drive space and returns their ids and names. A
     * task is created only when a client has already been built.
     */
    private Task<List<AppBean>> searchFolder(final String folderName) {
        if (drive != null) {
            return Tasks.call(mExecutor, new Callable<List<AppBean>>() {
                @Override
                public List<AppBean> call() throws Exception {
                    List<AppBean> appbeanList = new ArrayList<>();
                    try {
                        FileList result = drive.files().list()
                                .setQ("mimeType = 'application/vnd.google-apps.folder' and name = '" + folderName + "' ")
                                .setSpaces("drive")
                                .execute();
                        for (int i = 0; i < result.getFiles().size(); i++) {
                            AppBean bean = new AppBean();
                            bean.setId(result.getFiles().get(i).getId());
                            bean.setFilename(result.getFiles().get(i).getName());
                            appbeanList.add(bean);
                        }
                    } catch (IOException e) {
                        // A failed search fails the task, so no second folder is created.
                        e.printStackTrace();
                        throw e;
                    }
                    return appbeanList;
                }
            });
        }
        return null;
    }

    private void listDriveFiles() {
        // The folder id is read before the task is queued, so both callers save it first.
        final String folderId = sPref.getString("Folder_Drive_Id", "");
        Tasks.call(mExecutor, new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    // Every page of the folder is read.
                    List<com.google.api.services.drive.model.File> driveDatalist = new ArrayList<>();
                    String pageToken = null;
                    do {
                        FileList result = drive.files().list()
                                .setQ("'" + folderId + "' in parents")
                                .setFields("nextPageToken, files(id, name,size,createdTime,modifiedTime,starred,mimeType)")
                                .setSpaces("drive")
                                .setPageToken(pageToken)
                                .execute();
                        driveDatalist.addAll(result.getFiles());
                        pageToken = result.getNextPageToken();
                    } while (pageToken != null);
                    // The local table is cleared before the remote listing is reinserted. If the
                    // listing call throws IOException, the table is left as it was and the task
                    // fails.
                    DbHelper.getInstance(context).remove_all();
                    for (int i = 0; i < driveDatalist.size(); i++) {
                        com.google.api.services.drive.model.File file = driveDatalist.get(i);
                        String filename;
                        // APK entries are stored as a "#_#"-separated record built from the file name, size and modified time
                        if (file.getName().endsWith(".apk"))
                            filename = file.getName().substring(0, file.getName().lastIndexOf("_")) + "#_#" + file.getName().substring(file.getName().lastIndexOf("_") + 1, file.getName().lastIndexOf(".apk")) + "#_#null#_#" + file.getSize() + "#_#" + file.getModifiedTime().getValue() + "#_#null#_#";
                        else
                            filename = file.getName();

                        // Rows are unique by composed name: a later Drive file with the same name
                        // is only logged, so the first file's id is the one kept.
                        if (!DbHelper.getInstance(context).hasAppName(filename)) {
                            DbHelper.getInstance(context).insert(filename, file.getId());
                            Log.d(TAG, "Insert: ID=" + file.getId() + ",Name=" + filename + ",Trash=" + file.getTrashed() + ",Etrash=" + file.getExplicitlyTrashed());
                        } else {
                            Log.d(TAG, "Already exist: ID=" + file.getId() + ",Name=" + filename + ",Trash=" + file.getTrashed() + ",Etrash=" + file.getExplicitlyTrashed());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
                return "SUCCESS";
            }
        }).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String result) {
                // Both success and failure set insertCompleted, so the flag marks the end of a
                // sync attempt either way; with a context that is not MainActivity the cast throws
                // and is caught.
                showToast("Drive Sync Success");
                try {
                    ((MainActivity) context).insertCompleted = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                showToast("Drive Sync Failed");
                try {
                    ((MainActivity) context).insertCompleted = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The client is rebuilt first so the search uses the saved account. With no matching folder,
     * one is created; with several, the first id returned is kept.
     */
    public void checkDriveFolderExistOrCreate() {
        initDrive();
        searchFolder(context.getString(R.string.Drive_Folder_NAme)).addOnSuccessListener(new OnSuccessListener<List<AppBean>>() {
            @Override
            public void onSuccess(List<AppBean> apps) {
                try {
                    if (apps.size() == 0) {
                        createDriveFolder();
                    } else {
                        sPref.edit().putString("Folder_Drive_Id", "" + apps.get(0).getId()).apply();
                        listDriveFiles();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // This listener runs on the main thread, so the toast is shown directly rather
                // than through showToast.
                Toast.makeText(context, "Connection Failed.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void createDriveFolder() {
        try {
            // The folder is created under the Drive root with the Drive_Folder_NAme name, so a
            // later search by that name finds it.
            Task<AppBean> task = Tasks.call(mExecutor, new Callable<AppBean>() {
                @Override
                public AppBean call() throws Exception {
                    AppBean appBean = new AppBean();
                    List<String> root = Collections.singletonList("root");
                    com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                            .setParents(root)
                            .setMimeType("application/vnd.google-apps.folder")
                            .setName(context.getString(R.string.Drive_Folder_NAme));

                    com.google.api.services.drive.model.File googleFile = drive.files().create(metadata).execute();
                    // A null response becomes an IOException, so it reaches the failure listener
                    // below as a failed task.
                    if (googleFile == null) {
                        throw new IOException("Null result when requesting file creation.");
                    } else {
                        appBean.setId(googleFile.getId());
                    }
                    return appBean;
                }
            });
            if (task != null) {
                task.addOnSuccessListener(new OnSuccessListener<AppBean>() {
                    @Override
                    public void onSuccess(AppBean appBean) {
                        try {
                            Log.d(TAG, "onSuccess: " + appBean.getFilename());
                            showToast("Drive Folder created");
                            // After creation the id is saved and the new folder listed, which
                            // clears stale rows from the local table and ends the sync.
                            sPref.edit().putString("Folder_Drive_Id", "" + appBean.getId()).apply();
                            listDriveFiles();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        showToast("Drive Failed" + e.getMessage());
                        Log.d(TAG, "onFailure: " + e.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * An empty filename means the local file's own name is used. An IOException fails the task, so
     * the caller's failure listener sees it.
     */
    Task<AppBean> uploadFile(final java.io.File file, final String filename) {
        // The client and folder id are taken at call time; the id must already have been saved by
        // the folder check, because the new file is placed under it.
        initDrive();
        final String folderId = sPref.getString("Folder_Drive_Id", "");
        return Tasks.call(mExecutor, new Callable<AppBean>() {
            @Override
            public AppBean call() throws Exception {
                AppBean appBean = null;
                try {
                    List<String> root = Collections.singletonList(folderId);
                    com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                            .setParents(root)
                            .setMimeType("application/vnd.android.package-archive")
                            .setName(filename.equals("") ? file.getName() : filename);
                    // The content is read from the local file and sent with the APK MIME type. On
                    // success the bean carries the id and name Drive assigned.
                    FileContent fileContent = new FileContent("application/vnd.android.package-archive", file);
                    com.google.api.services.drive.model.File apkFile = drive.files().create(metadata, fileContent).execute();
                    appBean = new AppBean();
                    appBean.setId(apkFile.getId());
                    appBean.setFilename(apkFile.getName());
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
                return appBean;
            }
        });
    }

    /**
     * Drive's delete removes the file for good rather than moving it to the trash. No listener is
     * attached, so an error stays inside the returned task and the caller is not told; a null id
     * is only logged.
     */
    public void trashDriveFile(final String fileId) {
        initDrive();
        Tasks.call(mExecutor, new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (fileId != null) {
                    drive.files().delete(fileId).execute();
                } else {
                    Log.i(TAG, "Folder Id :" + fileId);
                }
                return null;
            }
        });
    }

    /**
     * Posts to the UI thread so it can be called from executor callbacks. If the stored context is
     * not an Activity, the cast throws, the error is printed and no toast appears.
     */
    private void showToast(final String message) {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
