/*
 * The main screen. It lists tasks through TaskListAdapter, adds compile tasks from the file dialog
 * or a file-scheme intent, and queues package installs from the menu. Tapping a compilation group
 * shows its CompilationDetailFragment. The list and adapter live in static fields that onResume
 * fills and onPause clears. The static handler refreshes and expands the list on message 0, which
 * comes from onResume and, through LorbeLioFree.setHandler, from task updates. onStop finishes the
 * activity unless the SD card folder picker was just launched.
 */
package lorbelio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import lah.ads.AdsBanner;
import lah.tasks.CompilationTask;
import lah.tasks.Task;
import lah.tasks.TaskType;

public class TaskManagementActivity extends Activity implements
        FileSelectListener {

    /**
     * Each array is passed to the manager as a single install task when its menu item is chosen.
     */
    private static final String[] basicPackages = new String[]{"amscls", "amsfonts", "amsmath", "cm", "hyphen-base", "kpathsea", "latex-fonts", "latex", "latexconfig", "pdftex"};
    private static final String[] beamerPackages = new String[]{"beamer", "oberdiek", "graphics", "geometry", "ifxetex", "pdftex-def", "ms", "hyperref", "url", "tools", "xypic"};
    private static final String[] psPackages = new String[]{"ps"};

    /**
     * These are static so the static handler can reach them. They are null while the screen is
     * paused, which the handler checks before refreshing.
     */
    static ExpandableListView taskList;
    static TaskListAdapter taskAdapter;

    private final static Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0:
                    if (taskAdapter != null) {
                        taskAdapter.notifyDataSetChanged();
                        taskAdapter.expandAll(taskList);
                    }
                    System.gc();
                    break;
            }

        }
    };

    private AdsBanner adsBanner;
    private boolean adsStarted;

    private CompilationDetailFragment compilationDetailFragment;
    private Fragment currentFragment;
    private FileDialog fileDialog;

    private boolean grantingSdcardAccess;

    private final DialogInterface.OnClickListener killProcessListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            try {
                // The dialog's EditText was given id 0 when it was built, which is how it is found
                // here. Empty or non-numeric text throws NumberFormatException and shows the
                // invalid-pid toast.
                final int pid = Integer.parseInt(((EditText) ((AlertDialog) dialog)
                        .findViewById(0)).getText().toString());
                android.os.Process.killProcess(pid);
                // The toast reports that the kill was issued, not that the process ended.
                Toast.makeText(TaskManagementActivity.this,
                        TaskManagementActivity.this.getString(R.string.message_kill_executed),
                        Toast.LENGTH_SHORT).show();
            } catch (NumberFormatException e) {
                Toast.makeText(TaskManagementActivity.this,
                        TaskManagementActivity.this.getString(R.string.message_invalid_pid),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void showFileDialog() {
        // The dialog is built once per activity and then reused, so the saved start path is read
        // only on first use. Later shows keep the last location browsed.
        if (fileDialog == null) {
            final String initDir = PreferenceManager.getDefaultSharedPreferences(this).getString("last_input_file",
                    Environment.getExternalStorageDirectory().getAbsolutePath());
            // Before API 14, theme 0 lets the platform pick its default dialog theme.
            fileDialog = new FileDialog(this, Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 0 : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, this, false, initDir);
            fileDialog.setTitle(getString(R.string.title_dialog_select_input_file));
        }
        fileDialog.show();
    }

    @Override
    public void onFileSelected(final File file) {
        final String fileName = file.getAbsolutePath();
        // Saved so the next new dialog opens at this file, which the adapter shows by listing its
        // parent folder.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("last_input_file", fileName).commit();
        ((LorbeLioFree) getApplication()).getTaskManager().addTask(TaskType.COMPILE, new String[]{"pdflatex", fileName});
    }

    public void openLogFile(final Task task) {
        // Only compilation tasks open a log. startActivity throws when no app handles plain text,
        // and that case ends in the toast below.
        if (task instanceof CompilationTask) {
            try {
                final File logFile = task.getLogFile();
                if (logFile != null)
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(logFile), "text/plain"));
                else
                    Toast.makeText(this, "No log file to open!", Toast.LENGTH_SHORT).show();
            } catch (final Exception ex) {
                Toast.makeText(this, "Cannot open log file!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case 4:
                    // Request code 4 is the folder picker launched from the menu. The granted tree
                    // permission is made persistable so it survives restarts.
                    final Uri uri = data.getData();
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    new AlertDialog.Builder(this).setTitle("Access granted").setMessage("Access to " + uri + " granted! Now you can compile files in the selected folder.")
                            .setPositiveButton("OK", null).show();
                    break;
            }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_management);
        adsBanner = new AdsBanner(this, (LinearLayout) findViewById(R.id.advertisements_area), "YOUR_AD_UNIT_ID_1", "YOUR_AD_UNIT_ID_2",
                "YOUR_ANALYTICS_API_KEY");
        final Intent intent = getIntent();
        // A launch without data just shows the list. Only a file-scheme URI yields a path, so
        // other schemes add no task.
        if (intent == null) return;
        final Uri uri = intent.getData();
        if (uri == null) return;
        final String path = uri.getScheme().equals("file") ? uri.getPath() : null;
        if (path != null)
            ((LorbeLioFree) getApplication()).getTaskManager().addTask(TaskType.COMPILE, new String[]{"pdflatex", path});
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.task_management, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;

        if (item.getItemId() == R.id.menuitem_create_task)
            showFileDialog();
        else if (item.getItemId() == R.id.menuitem_install_basic_system)
            ((LorbeLioFree) getApplication()).getTaskManager().addTask(TaskType.INSTALL_PACKAGE, basicPackages);
        else if (item.getItemId() == R.id.menuitem_install_beamer)
            ((LorbeLioFree) getApplication()).getTaskManager().addTask(TaskType.INSTALL_PACKAGE, beamerPackages);
        else if (item.getItemId() == R.id.menuitem_grant_sdcard_access) {
            // Set before launching the picker, so the onStop that follows while the picker covers
            // this screen does not finish the activity.
            grantingSdcardAccess = true;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 4);
        } else if (item.getItemId() == R.id.menuitem_kill_process) {
            final EditText pidText = new EditText(this);
            // Id 0 matches the lookup in killProcessListener.
            pidText.setId(0);
            new AlertDialog.Builder(this).setTitle(R.string.menuitem_kill_process).setView(pidText)
                    .setPositiveButton(R.string.menuitem_kill_process, killProcessListener).show();
        } else
            consumed = super.onOptionsItemSelected(item);
        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the statics makes the handler skip refreshes while the screen is hidden.
        currentFragment = null;
        compilationDetailFragment = null;
        taskList = null;
        taskAdapter = null;
        ((LorbeLioFree) getApplication()).getTaskManager().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        taskList = (ExpandableListView) findViewById(R.id.taskgroups_expandablelistview);
        // A fresh adapter on each resume reads the manager's current groups.
        taskAdapter = new TaskListAdapter(TaskManagementActivity.this);
        taskList.setAdapter(taskAdapter);
        taskList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(final ExpandableListView parent, final View view, final int groupPosition, final long id) {
                final Task task = taskAdapter.getGroupAt(groupPosition).getMainTask();
                // Returning false for other groups leaves the default expand and collapse
                // behaviour in place.
                if (!(task instanceof CompilationTask))
                    return false;
                compilationDetailFragment = new CompilationDetailFragment();
                compilationDetailFragment.task = (CompilationTask) task;
                getFragmentManager().beginTransaction()
                        .replace(R.id.compilation_detail_container, currentFragment = compilationDetailFragment).commit();
                return true;
            }
        });
        ((LorbeLioFree) getApplication()).setHandler(handler);
        // Refreshes at once, so tasks added in onCreate or while paused appear with their groups
        // expanded.
        handler.sendEmptyMessage(0);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // adsStarted stops the banner from being started again until onStop resets the flag.
        if (!adsStarted) {
            adsBanner.sendEmptyMessage(0);
            adsStarted = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adsBanner != null) {
            adsBanner.stop();
            adsBanner.removeCallbacksAndMessages(null);
            adsStarted = false;
        }
        // Stay alive only while the folder picker for SD card access is shown
        if (!grantingSdcardAccess) finish();
        // Reset so the next stop after returning from the picker finishes the activity as usual.
        grantingSdcardAccess = false;
    }
}
