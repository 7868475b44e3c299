/*
 * Backs a list of backup or upload jobs, one row per AppBean. Each row shows the bean's icon, its
 * name with version, its size, and a state picked from the bean's progress value. The owner
 * changes a row by calling updateView with a new progress and position, which stores the value on
 * the bean and redraws the list. Each row's close and retry icons carry their position as a tag.
 * Close drops the entry from the shared list, and retry hands it to a DriveAsyncTask whose
 * operation is this adapter's operation prefixed with "retry_".
 */
package com.braredex.abs.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braredex.abs.AppBean;
import com.braredex.abs.MyTextView;
import com.braredex.abs.R;
import com.braredex.abs.Utility;
import com.braredex.abs.drive.DriveAsyncTask;

import java.io.File;
import java.util.List;

public class FileUploadProgress extends BaseAdapter {
    /**
     * Held by reference, not copied, so removals made by the close icon change the caller's list
     * too, and getCount follows them.
     */
    private List<AppBean> backfileList;
    private Utility utility;
    private Context context;
    /**
     * operation picks the working folder and is passed on to retries; imageDir is where cached
     * icons are looked up by each bean's new filename.
     */
    private String operation, imageDir;
    private File folder;

    public FileUploadProgress(Context context, List<AppBean> backfileList, String operation) {
        this.backfileList = backfileList;
        this.context = context;
        utility = new Utility();
        this.operation = operation;
        imageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + context.getString(R.string.backup_folder) + "/.icons/";
        // The three operations "localUpload", "driveLocal" and "driveInstall" work in the backup
        // folder itself. Every other operation, such as "mainUpload", works in its ".temp"
        // subfolder, and that is where the close icon deletes from.
        if (operation.equals("localUpload") || operation.equals("driveLocal") || operation.equals("driveInstall")) {
            folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + context.getString(R.string.backup_folder));
        } else {
            folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + context.getString(R.string.backup_folder) + "/.temp");
        }
    }


    @Override
    public int getCount() {
        return backfileList.size();
    }

    @Override
    public Object getItem(int position) {
        return backfileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder holder = null;

        try {
            // Rows are recycled: a fresh row is inflated once and its views are cached in a
            // Viewholder set as its tag, so later binds only read them back from the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.prograss_row, parent, false);
                holder = new Viewholder();
                holder.tv_appName = convertView.findViewById(R.id.tv_app_name);
                holder.tv_version = convertView.findViewById(R.id.tv_version);
                holder.iv_icon = convertView.findViewById(R.id.iv_icon);
                holder.iv_close = convertView.findViewById(R.id.drive_backup_status);
                holder.iv_retry = convertView.findViewById(R.id.drive_retry);
                holder.iv_done = convertView.findViewById(R.id.drive_complete);
                holder.progressBar = convertView.findViewById(R.id.progressBar);
                convertView.setTag(holder);
            } else {
                holder = (Viewholder) convertView.getTag();
            }

            // Tags are rewritten on every bind, so a recycled row's buttons report the position
            // the row shows now, not the one it was created for.
            holder.iv_close.setTag(position);
            holder.iv_retry.setTag(position);
            AppBean bean = backfileList.get(position);

            // The icon falls back in order: the bean's drawable, then a cached file in imageDir
            // named by getNewFilename, then the system default app icon.
            if (bean.getIcon() != null) {
                holder.iv_icon.setImageDrawable(bean.getIcon());
            } else {
                if (new File(imageDir + bean.getNewFilename()).exists()) {
                    holder.iv_icon.setImageBitmap(BitmapFactory.decodeFile(imageDir + bean.getNewFilename()));
                } else {
                    holder.iv_icon.setImageResource(android.R.mipmap.sym_def_app_icon);
                }
            }
            // For example, filename "Notes" with version "2.1" shows as "Notes_2.1".
            holder.tv_appName.setText(bean.getFilename() + "_" + bean.getVersion());
            holder.tv_version.setText(utility.Apksize(bean.getSize()));

            // Progress -1 shows the retry button, 99 shows the done mark
            if (bean.getProgress() == 100) {
                holder.iv_retry.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.iv_done.setVisibility(View.GONE);
            }else if (bean.getProgress() == -1) {
                holder.progressBar.setVisibility(View.GONE);
                holder.iv_retry.setVisibility(View.VISIBLE);
                holder.iv_close.setVisibility(View.GONE);
                holder.iv_done.setVisibility(View.GONE);
            } else if (bean.getProgress() == 99) {
                holder.progressBar.setVisibility(View.GONE);
                holder.iv_retry.setVisibility(View.GONE);
                holder.iv_close.setVisibility(View.GONE);
                holder.iv_done.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.iv_retry.setVisibility(View.GONE);
                holder.iv_close.setVisibility(View.GONE);
                holder.iv_done.setVisibility(View.GONE);
            }

            holder.iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Only "mainUpload" also deletes the staged file from the .temp folder;
                        // other operations just drop the row. The removal shifts later entries up
                        // by one, and the redraw below rebinds their tags to the new positions.
                        int pos = (int) v.getTag();
                        if (operation.equals("mainUpload")) {
                            new File(folder, backfileList.get(pos).getNewFilename()).delete();
                        }
                        backfileList.remove(pos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This sits outside the try, so the list is redrawn even if the removal threw.
                    notifyDataSetChanged();
                }
            });

            holder.iv_retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Without a connection, only a toast is shown and no task starts.
                        // Otherwise the task gets the row's position, its bean and an operation
                        // such as "retry_mainUpload".
                        if (utility.hasNetworkConnection(context)) {
                            int pos = (int) v.getTag();
                            new DriveAsyncTask(context, pos, backfileList.get(pos), "retry_" + operation).execute();
                        } else {
                            utility.showToast(context, "Please check the internet connection.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * position must index backfileList, or get throws. progress uses the codes read by getView: -1
     * for retry, 99 for the done mark and 100 for no indicator. The whole list is redrawn, so this
     * must run on the UI thread.
     */
    public void updateView(int progress, int position) {
        backfileList.get(position).setProgress(progress);
        notifyDataSetChanged();
    }

    class Viewholder {
        MyTextView tv_appName, tv_version;
        ImageView iv_icon, iv_close, iv_retry, iv_done;
        ProgressBar progressBar;
    }
}
