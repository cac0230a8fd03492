/*
 * Lets the user pick a file from one of the device's storage roots and returns its path to the
 * calling activity. onCreate lists the roots from FileUtils in the navigation drawer, with each
 * menu item id equal to its index in storagePaths, and shows a FileBrowserFragment for the first
 * root. Picking a drawer item swaps in a fragment for that root. onPathChosen, the fragment's
 * callback, swaps an .epd path for a generated .pgn beside it and finishes with RESULT_OK and the
 * path under "KEY_FILE_PATH". Storage permission is requested on creation, and a grant refreshes
 * the current fragment's list.
 */
package com.dorvinex.common.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import app.markup.PgnException;

import com.dorvinex.common.R;
import com.dorvinex.common.pgn.PgnExporter;
import com.dorvinex.common.util.FileUtils;
import com.dorvinex.common.util.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FileBrowserActivity extends ThemedNoToolbarActivity implements NavigationView.OnNavigationItemSelectedListener,
        FileBrowserFragment.FileSelectionListener {

    private static final String TAG = "FileBrowserActivity";

    private FileBrowserFragment currentFragment;
    private String fileType;

    /**
     * Filled in onCreate, and read by index using the drawer item id.
     */
    ArrayList<String> storagePaths;

    /**
     * Runs after finish() or super.onBackPressed(), so the fade and slide apply to the closing
     * transition. It is skipped for package names with one prefix.
     */
    private void applyTransitionAnimation() {
        String pkg = this.getPackageName();
        if (pkg != null && !pkg.startsWith("com.dorvinex.ichess")) {
            overridePendingTransition(R.anim.fade_in, R.anim.right_slide_out);
        }
    }

    @Override
    public void onPathChosen(String fpath) {
        // The PGN name appends ".pgn" to the full name, so "/sd/tests.epd" becomes
        // "/sd/tests.epd.pgn". An existing PGN is reused as it is and never rebuilt from the EPD.
        if (fpath.endsWith(".epd")) {
            File fename = new File(fpath);
            File pgnFile = new File(fename.getParentFile(), fename.getName() + ".pgn");
            boolean pgnExists = pgnFile.exists();
            if (pgnExists) {
                fpath = pgnFile.getPath();
            } else {
                // create pgn file
                try {
                    PgnExporter exporter = new PgnExporter();
                    exporter.exportPgn(fpath, pgnFile);
                    // Runs only when the export returns normally. If it throws, fpath keeps the
                    // .epd path and that path is returned.
                    fpath = pgnFile.getPath();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (PgnException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent i = new Intent();
        i.putExtra("KEY_FILE_PATH", fpath);
        setResult(RESULT_OK, i);
        this.finish();
        applyTransitionAnimation();
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The item id is the index assigned in onCreate, so it selects the matching root.
        String path = storagePaths.get(itemId);
        // Case 0 and every later root fall through into case 1 so all roots open the same way. The
        // itemId == 1 test keeps the warning to the second root.
        switch (itemId) {
            case 0: {
            }
            default:
            case 1: {
                // The warning only shows for the second root when it is under /storage/ but not an
                // emulated path. The fragment still opens.
                if (itemId == 1 && path.startsWith("/storage/") && !path.contains("emulated")) {
                    Toast.makeText(this, R.string.msg_sdcard_save_error, Toast.LENGTH_LONG).show();
                }
                // currentFragment is set only here. Until the user picks a drawer item it stays
                // null, and a permission grant then refreshes nothing.
                currentFragment = FileBrowserFragment.newInstance(path, fileType, null, null);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_main,
                        currentFragment).commit();
                break;
            }
        }
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
            applyTransitionAnimation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_file_browser);
        storagePaths = FileUtils.getStorageDirectories(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent i = getIntent();
        String recentFilePath = null;
        String lastFilePath = null;
        if (i != null) {
            // recent_files and LAST_FILE_PATH are passed only to the first fragment, while
            // fileType goes to every fragment.
            fileType = i.getStringExtra("file_type");
            recentFilePath = i.getStringExtra("recent_files");
            lastFilePath = i.getStringExtra("LAST_FILE_PATH");
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        SubMenu storageSubMenu = navigationView.getMenu().addSubMenu(R.string.local_storage);
        for (int i1 = 0; i1 < storagePaths.size(); i1++) {
            storageSubMenu.add(0, i1, 100, storagePaths.get(i1));
            storageSubMenu.getItem(i1).setIcon(R.drawable.ic_sd_storage);
        }
        navigationView.setNavigationItemSelectedListener(this);

        // add the current fragment
        if (savedInstanceState == null) {
            if (storagePaths != null && storagePaths.size() > 0) {
                String firstPath = storagePaths.get(0);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_main,
                        FileBrowserFragment.newInstance(firstPath, fileType, recentFilePath, lastFilePath)).commit();
            } else {
                // no storage
                Toast.makeText(this, R.string.msg_no_storage, Toast.LENGTH_LONG).show();
            }

        }

        // Request code 1 must match the case in onRequestPermissionsResult.
        if (!PermissionUtils.hasStoragePermission(this)) {
            PermissionUtils.requestStoragePermission(this, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            switch (requestCode) {
                case 1: {
                    if (currentFragment != null) {
                        currentFragment._adapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.permission_err_read_write_storage, Toast.LENGTH_LONG).show();
        }
    }

}
