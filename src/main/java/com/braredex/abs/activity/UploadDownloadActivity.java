/*
 * Shows per-file progress for a transfer of the apps passed in the intent, and starts the
 * background work. The "operation" extra sets both the title word and the mode. "mainUpload" and
 * "localUpload" start one DriveAsyncTask per file; any other value starts a single task for the
 * whole list. The FileUploadProgress adapter backs the list and is held in a public field. Back
 * navigation is refused while the most recently started task is still running.
 */
package com.braredex.abs.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.braredex.abs.AppBean;
import com.braredex.abs.MyTextView;
import com.braredex.abs.R;
import com.braredex.abs.ThemeManager;
import com.braredex.abs.adapter.FileUploadProgress;
import com.braredex.abs.drive.DriveAsyncTask;

import java.util.ArrayList;

public class UploadDownloadActivity extends AppCompatActivity {

    String currentView;
    /**
     * This field holds only the last task started, so in the per-file modes the earlier tasks are
     * not tracked.
     */
    DriveAsyncTask driveAsyncTask;
    Context context;
    public FileUploadProgress fileUploadProgress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            new ThemeManager(this).setTheme();
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_uploaddownload);

            final ListView listView = findViewById(R.id.listView);
            MyTextView toolbarTitle = findViewById(R.id.toolbartitle);

            context = this;
            // Missing extras throw here. The outer catch then leaves the layout empty and starts
            // no task.
            currentView = getIntent().getExtras().getString("operation");


            String text = "Share";
            // These are substring checks. Any value containing "Upload" gives "Upload", one
            // containing "drive" gives "Download", and anything else gives "Share".
            if (currentView.contains("Upload")) {
                text = "Upload";
            } else if (currentView.contains("drive")) {
                text = "Download";
            }

            ArrayList<AppBean> tempAppList = getIntent().getExtras().getParcelableArrayList("appList");


            // For example, three apps in upload mode give "Upload" with a smaller grey "3 Files"
            // line under it.
            String title = text + "<br><small><font color='#525151'>" + tempAppList.size() + " Files</font></small>";

            // The two-argument fromHtml exists only from API 24, so older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                toolbarTitle.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);

            } else {
                toolbarTitle.setText(Html.fromHtml(title), TextView.BufferType.SPANNABLE);
            }

            fileUploadProgress = new FileUploadProgress(UploadDownloadActivity.this, tempAppList, currentView);

            listView.setAdapter(fileUploadProgress);

            if (currentView.equals("mainUpload") || currentView.equals("localUpload")) {

                //noinspection ConstantConditions
                if (tempAppList != null) {

                    // Each task gets its list index i along with that file's AppBean.
                    for (int i = 0; i < tempAppList.size(); i++) {
                        try {
                            driveAsyncTask = new DriveAsyncTask(context, i, tempAppList.get(i), currentView);
                            driveAsyncTask.execute();
                        } catch (Exception e) {
                            // A task that fails to start is logged, and the loop goes on to the
                            // next file.
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(context, "There is no files in the list.", Toast.LENGTH_SHORT).show();
                }
            } else {

                driveAsyncTask = new DriveAsyncTask(context, tempAppList, currentView);
                driveAsyncTask.execute();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // Back is allowed only while no task is running.
        if (noBackgroundTaskRunning()) {
            super.onBackPressed();
        } else Toast.makeText(context, "Progress running...", Toast.LENGTH_SHORT).show();
    }

    private boolean noBackgroundTaskRunning() {
        // Starting at false means an exception while reading the status reports busy, so back
        // stays blocked.
        boolean idle = false;
        try {
            // With no task there is nothing to wait for.
            if (driveAsyncTask == null || driveAsyncTask.getStatus() != AsyncTask.Status.RUNNING)
                idle = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return idle;
    }
}
