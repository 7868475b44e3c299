/*
 * Small helpers for the app list: network and storage-permission checks, APK size and date
 * formatting, toasts, a colour list, and sorting. doSorting reads the "sortingOrder" preference
 * and reorders a Vector of AppBean in place with one of six comparators, chosen by the view id
 * that preference holds. The Apksize(PackageInfo) overload yields raw bytes, and Apksize(long)
 * turns that count into a KB/MB label. The constructor fills the colour list once, and getColor
 * hands out that same list.
 */
package com.braredex.abs;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

public class Utility {
    /**
     * Same sixteen colour resources, in the same order, as ThemeManager's table, so an index means
     * the same colour in both.
     */
    private ArrayList<Integer> colors = new ArrayList<>();

    public Utility() {
        initColors();
    }

    /**
     * Returns true only when the active network is Wi-Fi or mobile; no active network, or any
     * other type, gives false.
     */
    public boolean hasNetworkConnection(Context context) {
        boolean hasConnectedWifi = false;
        boolean hasConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                hasConnectedWifi = true;
            else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                hasConnectedMobile = true;
        }
        return hasConnectedWifi || hasConnectedMobile;
    }

    public boolean isStorageAccessGranted(Context context) {
        // Either permission alone is enough to return true.
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Size in bytes of the APK file at sourceDir; File.length() gives 0 when the path does not
     * exist.
     */
    long Apksize(PackageInfo application) {
        String apkpath = application.applicationInfo.sourceDir;
        return new File(apkpath).length();
    }

    public String Apksize(long apksize) {
        // Whole-KB integer division first. For example, 2048 bytes gives 2 and "2.00 KB";
        // 5,242,880 bytes gives 5120 KB, which is at least 1024, so the result is 5120/1024 =
        // "5.00 MB".
        apksize = (apksize / 1024);
        if (apksize < 1024)
            return String.format("%.2f", (float) apksize) + " KB";
        else
            return String.format("%.2f", (float) apksize / 1024) + " MB";
    }

    /**
     * Formats epoch milliseconds as day.month.year in the default time zone; returns "-" if
     * formatting throws.
     */
    public String ApkDate(long filedate) {
        String mTime = null;
        try {
            Date lastModDate = new Date(filedate);
            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
            mTime = f.format(lastModDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (mTime == null) ? "-" : mTime;
    }

    public void showToast(Context context, String msg) {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Integer> getColor() {
        // Returns the internal list itself, so changes by a caller affect this instance.
        return colors;
    }

    private void initColors() {
        try {
            colors.add(R.color.c1);
            colors.add(R.color.c2);
            colors.add(R.color.c3);
            colors.add(R.color.c4);
            colors.add(R.color.c5);
            colors.add(R.color.c6);
            colors.add(R.color.c7);
            colors.add(R.color.c8);
            colors.add(R.color.c9);
            colors.add(R.color.c10);
            colors.add(R.color.c11);
            colors.add(R.color.c12);
            colors.add(R.color.c13);
            colors.add(R.color.c14);
            colors.add(R.color.c15);
            colors.add(R.color.c16);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the vector in place; a null vector is left alone.
     */
    void doSorting(SharedPreferences sharedPreferences, Vector<AppBean> apps) {
        if (apps != null)
            try {
                // The preference holds a view id of a sort option, defaulting to name ascending;
                // an id matching no case leaves the order unchanged.
                switch (sharedPreferences.getInt("sortingOrder", R.id.nameAsc)) {
                    case R.id.nameAsc:
                        Collections.sort(apps, new Comparator<AppBean>() {
                            @Override
                            public int compare(AppBean a, AppBean b) {
                                return a.getFilename().compareToIgnoreCase(b.getFilename());
                            }
                        });
                        break;
                    case R.id.nameDes:
                        // Descending by name reverses the case-insensitive ascending comparator.
                        Collections.sort(apps, Collections.reverseOrder(new Comparator<AppBean>() {
                            @Override
                            public int compare(AppBean a, AppBean b) {
                                return a.getFilename().compareToIgnoreCase(b.getFilename());
                            }
                        }));
                        break;
                    case R.id.sizeAsc:
                        Collections.sort(apps, new Comparator<AppBean>() {
                            @Override
                            public int compare(AppBean a, AppBean b) {
                                // Three-way comparison returning -1, 0 or 1; the descending cases
                                // below swap the signs.
                                return a.getSize() == b.getSize() ? 0 : a.getSize() > b.getSize() ? 1 : -1;
                            }
                        });
                        break;
                    case R.id.sizeDes:
                        Collections.sort(apps, new Comparator<AppBean>() {
                            @Override
                            public int compare(AppBean a, AppBean b) {
                                return a.getSize() == b.getSize() ? 0 : a.getSize() > b.getSize() ? -1 : 1;
                            }
                        });
                        break;
                    case R.id.dateAsc:
                        Collections.sort(apps, new Comparator<AppBean>() {
                            @Override
                            public int compare(AppBean a, AppBean b) {
                                return a.getDate() == b.getDate() ? 0 : a.getDate() > b.getDate() ? 1 : -1;
                            }
                        });
                        break;
                    case R.id.dateDes:
                        Collections.sort(apps, new Comparator<AppBean>() {
                            @Override
                            public int compare(AppBean a, AppBean b) {
                                return a.getDate() == b.getDate() ? 0 : a.getDate() > b.getDate() ? -1 : 1;
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

}
