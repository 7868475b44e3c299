/*
 * Shows the details of one app handed over by the caller and offers actions on it. onCreate
 * applies the theme and runs init only once storage access is granted. init reads the "operation"
 * and "appList" extras and fills the title, text and icon from the first bean. It then builds an
 * option list from getAppDetailMenu, whose labels the click listener matches by text. Actions go
 * to system screens, the Play Store, BackupManager or UploadDownloadActivity. Storage permission
 * is asked for through a styled dialog with request code 23 (fill the screen) or 22 (share), and
 * answers arrive in onRequestPermissionsResult or onActivityResult.
 */
package com.braredex.abs.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.braredex.abs.AppBean;
import com.braredex.abs.BackupManager;
import com.braredex.abs.R;
import com.braredex.abs.ThemeManager;
import com.braredex.abs.Utility;
import com.braredex.abs.adapter.AppinfoAdapter;

import java.io.File;
import java.util.ArrayList;

public class AppDetailsActivity extends AppCompatActivity {
    /**
     * Preferences file "APP_LIST". It is read for the font and night-mode settings of the
     * permission dialog, the "system" flag that blocks uninstall, and the "STORAGEPERMISSION" flag
     * that decides whether GRANT asks directly or opens settings.
     */
    SharedPreferences sPref;
    /**
     * Created in onCreate before init can run; the local backup, share and drive backup actions
     * all use this one instance.
     */
    BackupManager backupManager;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            // Assigned first because requestStoragePermission and performUninstall read it, and
            // either may run before init does.
            sPref = getSharedPreferences("APP_LIST", MODE_PRIVATE);
            new ThemeManager(AppDetailsActivity.this).setTheme();
            super.onCreate(savedInstanceState);
            setContentView(R.layout.app_details);

            // One Utility is shared by the storage check, init and the share button for size and
            // date formatting.
            final Utility utility = new Utility();
            backupManager = new BackupManager(AppDetailsActivity.this);// For initialising backup  manager we set current activity context
            // Without storage access init is not run at all; it runs later when request code 23
            // comes back granted, from the prompt or from the app's settings page.
            if (utility.isStorageAccessGranted(AppDetailsActivity.this)) // Check storage access granted or not
                init(utility);
            else
                requestStoragePermission(23); // request for storage  permission
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // initialise app details list on screen
    private void init(final Utility utility) {
        try {
            // Both extras are required: a missing bundle or list throws, the outer catch only
            // prints it, and the screen stays unfilled. Only the first bean of the list is shown.
            String operation = getIntent().getExtras().getString("operation");
            final ArrayList<AppBean> appList = getIntent().getExtras().getParcelableArrayList("appList");
            final AppBean bean = appList.get(0);
            final TextView tv_app_title = findViewById(R.id.title_textView);
            final ImageView iv_app_icon = findViewById(R.id.iv_app_icon);
            final TextView appContents = findViewById(R.id.app_contents);
            final TextView close = findViewById(R.id.ok_textView);
            final TextView share_details = findViewById(R.id.share_details);
            final TextView share = findViewById(R.id.share);
            tv_app_title.setText(bean.getFilename());
            tv_app_title.setTextColor(getResources().getColor(R.color.c6));
            share_details.setTextColor(getResources().getColor(R.color.c6));
            share.setTextColor(getResources().getColor(R.color.c6));
            // Folder of saved icons inside the backup folder. An icon file there is named by the
            // bean's newFilename, which is how entries that are neither "MAIN" nor "Local" get
            // their picture below.
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.backup_folder)+"/.icons/";
            // The encoded name holds fields separated by "#_#": index 1 is the version, 2 the
            // package name, 3 the APK size in bytes and 5 the target SDK. Fewer than six fields
            // makes a later index throw and ends init in its catch.
            String[] newName = bean.getNewFilename().split("#_#");


            final StringBuilder aboutApp = new StringBuilder();
            // The package line is left out when the field is the literal text "null".
            if (!newName[2].equals("null")) {
                aboutApp.append("Package Name : ").append(newName[2]).append("\n\n");
            }
            // The size field is parsed as a long before formatting; for example "2048000" becomes
            // 2048000L and goes to Apksize. A non-numeric field throws NumberFormatException and
            // stops init.
            aboutApp.append("Version : ").append(newName[1]).append("\n\n").
                    append("APK Size : ")
                    .append(utility.Apksize(Long.parseLong(newName[3]))).append("\n\n")
                    .append("LastModified Date : ").
                    append(utility.ApkDate(bean.getDate())).append("\n\n");

            // "MAIN" and "Local" take the bean's own drawable. Any other operation loads the saved
            // icon file, falling back to the system default app icon when the file is absent.
            if (operation.equals("MAIN")) {
                // Show installed location and icon
                aboutApp.append("Installed Location : ").append(bean.getInstall_loc()).append("\n\n");
                iv_app_icon.setImageDrawable(bean.getIcon());
            } else if (operation.equals("Local")) {
                // For local backups the location shown is the backup folder path, not the bean's
                // install location.
                aboutApp.append("Installed Location : ").append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(getString(R.string.backup_folder)).append("\n\n");
                iv_app_icon.setImageDrawable(bean.getIcon());
            } else {
                if (new File(path + bean.getNewFilename()).exists()) {
                    iv_app_icon.setImageBitmap(BitmapFactory.decodeFile(path + bean.getNewFilename()));
                } else {
                    iv_app_icon.setImageResource(android.R.mipmap.sym_def_app_icon);
                }
            }
            // Target SDK always comes last, so it gets no trailing blank lines.
            aboutApp.append("Target SdkVersion : ").append(newName[5]);

            appContents.setText(aboutApp.toString());

            final ListView lv_options = findViewById(R.id.lv_options);

            // Labels in this list must match the strings in the first switch below exactly. An
            // unmatched label leaves caseId at -1, and the click does nothing.
            final ArrayList<AppBean> list = getAppDetailMenu(operation, bean);
            lv_options.setAdapter(new AppinfoAdapter(AppDetailsActivity.this, list));
            lv_options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String itemName = list.get(position).getFilename();
                    // Two steps: the label is mapped to a number, then the number picks the
                    // action.
                    int caseId = -1;
                    try {
                        switch (itemName) {
                            case "App Info":
                                caseId = 0;
                                break;
                            case "Local Backup":
                                caseId = 1;
                                break;
                            case "Drive Backup":
                                caseId = 2;
                                break;
                            case "Open App":
                                caseId = 3;
                                break;

                            case "Open in Play Store":
                                caseId = 4;
                                break;

                            case "Install":
                                caseId = 5;
                                break;

                            case "Uninstall":
                                caseId = 6;
                                break;
                        }
                        switch (caseId) {
                            case 0:
                                // view app information in System settings
                                appInfo(bean);
                                break;
                            case 1:

                                // Backup to local storage; a drive entry has no source file, so it
                                // is downloaded into the backup folder instead
                                if (operation.equals("MAIN") || operation.equals("Local"))
                                    backupManager.doBackup(bean, true);
                                else
                                    driveInstall(bean, "driveLocal");
                                break;
                            case 2:
                                // Backup to drive
                                performDriveBackup(bean, operation);
                                break;

                            case 3:
                                openApp(bean);
                                break;

                            case 4:
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Opens the store page for the package field. If no app handles
                                // market links, startActivity throws and the catch below only
                                // prints it.
                                intent.setData(Uri.parse("market://details?id=" + newName[2]));
                                startActivity(intent);
                                break;
                            case 5:
                                // If install from local backup folder another way install using drive
                                if (operation.equals("Local"))
                                    localInstall(bean);
                                else
                                    driveInstall(bean, "driveInstall");
                                break;
                            case 6:
                                performUninstall(bean);
                                break;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Close ends the activity.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            share_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Clears the text already shown so the builder can be reused. The shared
                        // text leaves out the installed location and ends with the target SDK.
                        aboutApp.setLength(0);
                        if (!newName[2].equals("null")) {
                            aboutApp.append("Package Name : ").append(newName[2]).append("\n\n");
                        }
                        aboutApp.append("Version : ").append(newName[1]).append("\n\n").
                                append("APK Size : ")
                                .append(utility.Apksize(Long.parseLong(newName[3]))).append("\n\n")
                                .append("LastModified Date : ").
                                append(utility.ApkDate(bean.getDate())).append("\n\n")
                                .append("Target SdkVersion : ").append(newName[5]);

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        // The subject and text use the title, which holds bean.getFilename(). The
                        // text joins name and version as "name_version" before the details.
                        share.putExtra(Intent.EXTRA_SUBJECT, tv_app_title.getText().toString() + " App Details");
                        share.putExtra(Intent.EXTRA_TEXT, "App Name : " + tv_app_title.getText().toString() +
                                "_" + newName[1] + "\n\n" + aboutApp.toString() + "\n\nDownload it via :" + "https://play.google.com/store/apps/details?id=com.braredex.abs");
                        startActivity(Intent.createChooser(share, "Share via"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Check storage permission granted or not
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !utility.isStorageAccessGranted(AppDetailsActivity.this))
                            requestStoragePermission(22);
                        else {
                            // The temp folder is prepared first, then doBackup with false copies
                            // the APK there. getTempBackupList then supplies the stream Uris for
                            // the chooser; running these out of order would share a list without
                            // the current APK.
                            backupManager.doTempBackup();// Create temp backup folder to store current app apk file
                            backupManager.doBackup(appList.get(0), false);
                            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.setType("application/vnd.android.package-archive"); // format of the content to be shared
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, backupManager.getTempBackupList());
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "App share shared apk file");
                            startActivity(Intent.createChooser(shareIntent, "Share via"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uninstall proceeds only when the package has a launch intent. When the "system" preference
     * flag is set, a toast replaces the system uninstall screen.
     */
    private void performUninstall(AppBean bean) {
        try {
            if (getPackageManager().getLaunchIntentForPackage(bean.getPackageName()) != null) {
                if (sPref.getBoolean("system", false)) {
                    Toast.makeText(this, "System Apps cannot be uninstalled", Toast.LENGTH_SHORT).show();
                } else {
                    // ACTION_DELETE with a "package:" Uri asks the system to confirm and remove
                    // that package.
                    Intent intent1 = new Intent(Intent.ACTION_DELETE);
                    intent1.setData(Uri.parse("package:" + bean.getPackageName()));
                    startActivity(intent1);
                }
            } else {
                Toast.makeText(this, "Application not found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Launches the package's main activity in a new task. Both null checks end in the same toast
     * when there is no launch intent.
     */
    private void openApp(AppBean bean) {
        try {
            if (getPackageManager().getLaunchIntentForPackage(bean.getPackageName()) != null) {
                Intent mIntent = getPackageManager().getLaunchIntentForPackage(bean.getPackageName());
                if (mIntent != null) {
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);
                } else {
                    Toast.makeText(this, "Application not found", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Application not found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // method for sharing current app to google drive
    private void performDriveBackup(AppBean bean, String operation) {
        // Progress is set to 100 before the hand-off; the operation extra tells the upload screen
        // whether the APK comes from an installed app (copied to ".temp" first, where
        // "mainUpload" reads it) or from the local backup folder.
        try {
            if (operation.equals("MAIN"))
                backupManager.doBackup(bean, false);
            // The single bean is wrapped in a list because the upload screen reads the same
            // "appList" key this activity reads.
            ArrayList<AppBean> list = new ArrayList<>();
            bean.setProgress(100);
            list.add(bean);
            Intent uploadIntent = new Intent(AppDetailsActivity.this, UploadDownloadActivity.class);
            Bundle args = new Bundle();
            args.putString("operation", operation.equals("MAIN") ? "mainUpload" : "localUpload");
            args.putParcelableArrayList("appList", list);
            uploadIntent.putExtras(args);
            startActivity(uploadIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //  Get application information from settings
    private void appInfo(AppBean bean) {
        try {
            // The check uses the launch intent, so a package without a launcher activity is
            // treated as not found.
            if (getPackageManager().getLaunchIntentForPackage(bean.getPackageName()) != null) {

                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + bean.getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "Application not found", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Application not found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // List containg application options
    private ArrayList<AppBean> getAppDetailMenu(String operation, AppBean bean) {
        // labels and icons are parallel arrays read by the same index. Each option's icon must sit
        // at the same position as its label.
        String[] labels = null;
        int[] icons = null;
        ArrayList<AppBean> menuList = new ArrayList<AppBean>();

        try {
            // Installed apps get six options, including both backups. The other two cases get
            // five.
            if (operation.equals("MAIN")) {
                labels = new String[]{"App Info",
                        "Local Backup",
                        "Drive Backup",
                        "Open App",
                        "Open in Play Store",
                        "Uninstall"};

                icons = new int[]{R.drawable.icons_info, R.drawable.backup, R.drawable.google_drive, R.drawable.login,
                        R.drawable.icons_playstore, R.drawable.delete};


            } else if (operation.equals("Local")) {
                // For a local backup, the last option is "Uninstall" when the package can be
                // launched on this device and "Install" otherwise. For example, a saved APK whose
                // package has no launch intent shows "Install" with the installed icon.
                int id = R.drawable.delete;
                String name1 = "Uninstall";


                if (getPackageManager().getLaunchIntentForPackage(bean.getPackageName()) == null) {
                    id = R.drawable.installed_icon;
                    name1 = "Install";
                }

                labels = new String[]{"App Info",
                        "Drive Backup",
                        "Open App",
                        "Open in Play Store",
                        name1};
                icons = new int[]{R.drawable.icons_info, R.drawable.google_drive, R.drawable.login,
                        R.drawable.icons_playstore, id};

                // Remaining options
            } else {
                // The same Install/Uninstall choice as for local, but "Local Backup" replaces
                // "Drive Backup".
                int id1 = R.drawable.delete;
                String name2 = "Uninstall";


                if (getPackageManager().getLaunchIntentForPackage(bean.getPackageName()) == null) {
                    id1 = R.drawable.installed_icon;
                    name2 = "Install";
                }
                labels = new String[]{"App Info",
                        "Local Backup",
                        "Open App",
                        "Open in Play Store",
                        name2};
                icons = new int[]{R.drawable.icons_info, R.drawable.backup, R.drawable.login, R.drawable.icons_playstore,
                        id1};

            }
            // If an exception happens before the arrays are set, labels is null, the loop throws,
            // and an empty list is returned, which leaves the menu empty.
            for (int i = 0; i < labels.length; i++) {
                AppBean appBean = new AppBean();
                // The icon resource id is stored as text in the bean's id and the label in its
                // filename; this is what AppinfoAdapter receives.
                appBean.setId(String.valueOf(icons[i]));
                appBean.setFilename(labels[i]);
                menuList.add(appBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return menuList;

    }


    // Install operation from non installed apks in drive which are not exists in current device,
    // or ("driveLocal") a download of the drive entry into the local backup folder
    private void driveInstall(AppBean bean, String driveOperation) {

        try {
            ArrayList<AppBean> list = new ArrayList<>();
            // Passed to the upload screen with operation "driveInstall" so it downloads and then
            // installs this single entry, or "driveLocal" so it only downloads it.
            bean.setProgress(100);
            // Progress is set before the bean goes into the list that the upload screen receives.
            list.add(bean);
            Intent uploadIntent = new Intent(AppDetailsActivity.this,
                    UploadDownloadActivity.class);
            Bundle args = new Bundle();
            args.putString("operation", driveOperation);
            args.putParcelableArrayList("appList", list);
            uploadIntent.putExtras(args);
            startActivity(uploadIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // local install operation from non installed apks in local folder  which are not exists in current device
    private void localInstall(AppBean bean) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // The bean's source directory is taken as the APK file path.
            File file = new File(bean.getSource_Dir());
            // From API 24 file uris can't be exposed to other apps, so a FileProvider uri is used
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setDataAndType((FileProvider.getUriForFile(AppDetailsActivity.this,
                        getString(R.string.file_provider_authority), file)),
                        "application/vnd.android.package-archive");
                // The read grant lets the installer open the content Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                // setFlags replaces any earlier flags, so on older versions only NEW_TASK is set.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // dialog for notify user to grant storage permission
    void requestStoragePermission(final int requestCode) {
        try {
            Typeface font_one;
            // The font preference is a path inside assets. One particular value maps to the system
            // serif face instead of being loaded from assets.
            String font = sPref.getString("fontfamily", getString(R.string.def_font));
            if (font.equals(
                    "font/Uni Ila.Sundaram-0.ttf"))
                font_one = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
            else
                font_one = Typeface.createFromAsset(getAssets(), font);

            // A light alert theme by default, the dark one when NightMode is set.
            int style = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
            if (sPref.getBoolean("NightMode", false)) {
                style = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
            }
            AlertDialog alertDialog = new AlertDialog.Builder(AppDetailsActivity.this, style)
                    //set message and title
                    .setTitle("Permission Required")
                    .setMessage("Dear Android " + Build.VERSION.RELEASE + " User , Storage permission is most important to use all the features of  App Share. To backup and share your apk files, we need this permission. Kindly allow it for further actions.")
                    .setPositiveButton(" GRANT ", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The flag defaults to true, so the first GRANT requests the
                            // permissions directly. Once onRequestPermissionsResult stores false,
                            // GRANT opens the app's settings page with the same request code,
                            // which onActivityResult checks.
                            if (sPref.getBoolean("STORAGEPERMISSION", true)) {
                                // READ is index 0 and WRITE index 1, the order in which
                                // onRequestPermissionsResult reads grantResults.
                                ActivityCompat.requestPermissions(AppDetailsActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                            } else {
                                //If user deny storage permission and click Nevershow again
                                //open app settings
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, requestCode);
                                Toast.makeText(getApplicationContext(), "Go to permissions and turn on it.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(" Not Now ", new DialogInterface.OnClickListener() { // define the 'Cancel' button

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            // Styling comes after show because the message, button and title views are only built
            // when the dialog is shown. Before that, findViewById returns null.
            alertDialog.show();

            TextView textView = alertDialog.findViewById(android.R.id.message);
            final TextView text1 = alertDialog.findViewById(android.R.id.button1);
            final TextView text2 = alertDialog.findViewById(android.R.id.button2);
            textView.setTypeface(font_one);
            text1.setTypeface(font_one);
            text2.setTypeface(font_one);
            textView.setIncludeFontPadding(false);
            textView.setTextSize(15);
            textView.setTextColor(Color.GRAY);
            textView.setLineSpacing(1.2f, 1.2f);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

            // The title view has no public id, so it is looked up by name in the "android"
            // package.
            int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
            TextView alertTitle = alertDialog.findViewById(alertTitleId);
            alertTitle.setTypeface(font_one);
            alertTitle.setTextSize(20);
            alertTitle.setIncludeFontPadding(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Back from the app's settings page, opened by the dialog's GRANT
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 23 runs init. A return for code 22 does nothing, and the user taps share
        // again.
        if (requestCode == 23 && new Utility().isStorageAccessGranted(this))
            init(new Utility());
    }

    // Listen result of user permission interaction
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        try {
            //Check if user choose "never show Again"
            boolean writecheckRequestPermission = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean readcheckRequestPermission = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
            sPref.edit().putBoolean("STORAGEPERMISSION", (writecheckRequestPermission && readcheckRequestPermission)).apply();

            // Both results must be granted. A cancelled request gives an empty array and falls
            // through to the not-granted toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Code 23 came from onCreate, so the screen is filled now; code 22 came from the
                // share button.
                if (requestCode == 23) {
                    init(new Utility());
                } else if (requestCode == 22) {
                    Toast.makeText(this, "Storage Access granted, please share again", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, "Storage Access not granted", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
