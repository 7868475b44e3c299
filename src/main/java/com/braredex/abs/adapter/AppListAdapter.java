/*
 * Binds app backup entries to list rows showing icon, name, version, date and size, status badges
 * and a checkbox. Two lists are kept. appList is the caller's vector, which the adapter displays
 * and edits in place. fileListcopy is a snapshot taken at construction, and filter rebuilds
 * appList from it. Selection is stored by row position in a SparseBooleanArray that holds checked
 * positions only. An icon comes from the bean if it has one, else from a cached file under the
 * backup folder, else the system default.
 */
package com.braredex.abs.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.braredex.abs.AppBean;
import com.braredex.abs.MyTextView;
import com.braredex.abs.R;
import com.braredex.abs.Utility;

import java.io.File;
import java.util.Vector;

public class AppListAdapter extends ArrayAdapter<AppBean> {

    private Context context;
    /**
     * This is the same Vector passed to super, so the ArrayAdapter and this field share one list,
     * and add, remove and filter change it in place.
     */
    private Vector<AppBean> appList;
    /**
     * It is filled once. add and remove leave it unchanged, so a later filter drops added items
     * and brings removed ones back.
     */
    private Vector<AppBean> fileListcopy = new Vector<>();
    private Utility utility = new Utility();
    /**
     * Keys are row positions, not beans, and filter does not clear them. After filtering, a
     * checked position can point to a different app.
     */
    private SparseBooleanArray mSelectedItemsIds;
    String imageDir = "";

    public AppListAdapter(Activity context, Vector<AppBean> appList) {
        super(context, R.layout.list_row, appList);
        this.context = context;
        this.appList = appList;
        this.fileListcopy.addAll(appList);
        mSelectedItemsIds = new SparseBooleanArray();
        // Cached icons live in a hidden .icons folder inside the backup folder on external
        // storage, one file per bean, named by getNewFilename.
        imageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + context.getString(R.string.backup_folder) + "/.icons/";
    }

    @Override
    public View getView(int position, View listItem, ViewGroup parent) {
        ViewHolder holder = null;
        if (listItem == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listItem = inflater.inflate(R.layout.list_row, parent, false);
            holder = new ViewHolder();

            holder.tv_appName = listItem.findViewById(R.id.tv_app_name);
            holder.tv_version = listItem.findViewById(R.id.tv_version);
            holder.tv_date_size = listItem.findViewById(R.id.tv_date_size);
            holder.iv_icon = listItem.findViewById(R.id.iv_icon);

            holder.local_backup_status = listItem.findViewById(R.id.tv_backup_status);
            holder.drive_backup_status = listItem.findViewById(R.id.drive_backup_status);
            holder.install_status = listItem.findViewById(R.id.install_status);
            holder.checkBox = listItem.findViewById(R.id.checkBox);

            listItem.setTag(holder);
        } else {
            // A recycled row reuses the holder saved in its tag, which skips the findViewById
            // lookups.
            holder = (ViewHolder) listItem.getTag();
        }

        try {
            AppBean appBean = appList.get(position);

            // get returns false for positions not stored, so a recycled row loses any check left
            // from its previous position.
            holder.checkBox.setChecked(mSelectedItemsIds.get(position));

            holder.tv_version.setText(appBean.getVersion());
            holder.tv_appName.setText(appBean.getFilename());
            holder.tv_date_size.setText(utility.ApkDate(appBean.getDate()) + " | " + utility.Apksize(appBean.getSize()));

            if(appBean.getIcon()!=null){
                holder.iv_icon.setImageDrawable(appBean.getIcon());
            }else {
                if(new File(imageDir+appBean.getNewFilename()).exists()){
                    holder.iv_icon.setImageBitmap(BitmapFactory.decodeFile(imageDir+appBean.getNewFilename()));
                }else holder.iv_icon.setImageResource(android.R.mipmap.sym_def_app_icon);
            }

            // Drive rows hide the drive badge, show install when the package has a launch intent,
            // and show local from the flag. Local rows hide the local badge and take install and
            // drive from flags. Other types hide install and take both backup badges from flags.
            if (appBean.getType().equals("Drive")) {
                holder.drive_backup_status.setVisibility(View.GONE);

                // A non-null launch intent means the package is installed with a launcher entry.
                if (context.getPackageManager().getLaunchIntentForPackage(appBean.getPackageName()) != null) {
                    holder.install_status.setVisibility(View.VISIBLE);
                } else holder.install_status.setVisibility(View.GONE);

                if (appBean.isLocal_bck()) {
                    holder.local_backup_status.setVisibility(View.VISIBLE);
                } else holder.local_backup_status.setVisibility(View.GONE);

            } else if (appBean.getType().equals("Local")) {
                holder.local_backup_status.setVisibility(View.GONE);

                if (appBean.isInstalled_bck()) {
                    holder.install_status.setVisibility(View.VISIBLE);
                } else holder.install_status.setVisibility(View.GONE);

                if (appBean.isDrive_bck()) {
                    holder.drive_backup_status.setVisibility(View.VISIBLE);
                } else holder.drive_backup_status.setVisibility(View.GONE);


            } else {
                holder.install_status.setVisibility(View.GONE);
                if (appBean.isDrive_bck()) {
                    holder.drive_backup_status.setVisibility(View.VISIBLE);
                } else
                    holder.drive_backup_status.setVisibility(View.GONE);

                if (appBean.isLocal_bck()) {
                    holder.local_backup_status.setVisibility(View.VISIBLE);
                } else holder.local_backup_status.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return listItem;

    }

    @Override
    public void add(AppBean object) {
        // This edits the shared vector directly and redraws, without updating fileListcopy.
        appList.add(object);
        notifyDataSetChanged();
    }

    @Override
    public void remove(AppBean object) {
        appList.remove(object);
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // This flips the stored state: an unchecked position, absent from the array, becomes
        // checked.
        updateSelection(position, !mSelectedItemsIds.get(position));
    }

    public void clearSelection() {
        try {
            mSelectedItemsIds.clear();
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateSelection(int position, boolean value) {
        try {
            // False deletes the key instead of storing false. That keeps size() equal to the
            // checked count that getSelectedCount returns.
            if (value)
                mSelectedItemsIds.put(position, value);
            else
                mSelectedItemsIds.delete(position);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        // This returns the adapter's own array, so changes made by the caller also change the
        // selection.
        return mSelectedItemsIds;
    }

    private class ViewHolder {
        CheckBox checkBox;
        ImageView iv_icon, local_backup_status, drive_backup_status, install_status;
        MyTextView tv_appName, tv_version, tv_date_size;
    }


    /**
     * Matching is case-insensitive on the filename, and empty text restores the full snapshot. For
     * example, "CAM" becomes "cam" and matches "Camera". Selection is left as it was.
     */
    public void filter(String charText) {
        try {
            charText = charText.toLowerCase();
            appList.clear();
            if (charText.length() == 0) {
                appList.addAll(fileListcopy);
            } else {
                for (AppBean ab : fileListcopy) {
                    if (ab.getFilename().toLowerCase().contains(charText)) {
                        appList.add(ab);
                    }
                }
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
