/*
 * Shows a license screen until the user accepts it, then sends the user to StarterActivity. The
 * "DisplayAgreement" flag in the "APP_LIST" preferences decides the path: while it is true the
 * screen is shown, and once it is false onCreate forwards at once and finishes. Two text links
 * open PrivacyPolicyActivity, with a "contentView" extra that picks the terms or the privacy page.
 * Continue stores acceptance at once below SDK 23. From SDK 23 it requests the two storage
 * permissions, and the result callback stores acceptance and forwards only when both are granted.
 */
package com.braredex.abs.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.braredex.abs.R;

import java.util.Date;

public class LicenseAgreementActivity extends AppCompatActivity {


    SharedPreferences sPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Log.d("DEBUG123", "Start=" + new Date());
            // StarterActivity reads its own "FirstTime" flag from this same "APP_LIST" preferences
            // file.
            sPref = getSharedPreferences("APP_LIST", Context.MODE_PRIVATE);

            // The default is true, so a fresh install with no stored flag shows the agreement.
            if (sPref.getBoolean("DisplayAgreement", true)) {

                setContentView(R.layout.activity_license);

                findViewById(R.id.textView4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(LicenseAgreementActivity.this, PrivacyPolicyActivity.class);
                        // PrivacyPolicyActivity treats any value other than "privacy" as the EULA,
                        // so "terms" lands on the EULA page.
                        intent.putExtra("contentView", "terms");
                        startActivity(intent);
                    }
                });
                findViewById(R.id.textView5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LicenseAgreementActivity.this, PrivacyPolicyActivity.class);
                        intent.putExtra("contentView", "privacy");
                        startActivity(intent);
                    }
                });

                findViewById(R.id.continue_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // From SDK level 23 on storage is asked for at runtime; below it
                        // acceptance is stored and the flow moves on at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The callback does not check request code 97. The array holds two
                            // entries, read first and write, and the trailing comma adds nothing.
                            ActivityCompat.requestPermissions(LicenseAgreementActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,}, 97);

                        } else {
                            sPref.edit().putBoolean("DisplayAgreement", false).apply();
                            Intent intent = new Intent(LicenseAgreementActivity.this, StarterActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            } else {
                Intent intent = new Intent(LicenseAgreementActivity.this, StarterActivity.class);
                startActivity(intent);
                finish();
            }

        } catch (Resources.NotFoundException e) {
            // Only a missing resource is caught here; any other exception from setup propagates.
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // STORAGEPERMISSION is stored as true only when the system would show a rationale for both
        // permissions.
        boolean storagePermissionWrite = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean storagePermissionRead = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
        sPref.edit().putBoolean("STORAGEPERMISSION", storagePermissionWrite && storagePermissionRead).apply();
        boolean permissionOk = false;


        // Index 1 matches the write permission, the second one requested in onCreate. A cancelled
        // request gives an empty array, which skips to the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            permissionOk = true;
            sPref.edit().putBoolean("DisplayAgreement", false).apply();
            Intent intent = new Intent(LicenseAgreementActivity.this, StarterActivity.class);
            startActivity(intent);
            finish();
        }

        // The toast shows for every outcome except both granted, including when only one of the
        // two was granted.
        if (!permissionOk)
            Toast.makeText(this, "Storage Access not granted, Please Go to settings, enable storage permission.", Toast.LENGTH_SHORT).show();

    }

}
