/*
 * Drives the activity under Robolectric through its main paths: an empty start, opening a .tex by
 * VIEW intent, granting folder access, installing packages from a local server process, compiling
 * through the file dialog, a failed compile's log and detail view, and the kill dialog. Tasks run
 * on real background threads, so tests wait with StartApp.waitForTasks until no main task runs
 * before reading the list. Files are written under a docs folder of the emulated external storage,
 * and small helpers tap menu items, pick dialog entries and read status text from rows.
 */
package lorbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String GOOD = "\\documentclass{article}\\begin{document}Hello\\end{document}\n";
    /**
     * The undefined \oops makes compiling fail with an Undefined control sequence error, which two
     * tests check.
     */
    private static final String BAD = "\\documentclass{article}\\begin{document}\\oops\\end{document}\n";
    private final File docs = new File(Environment.getExternalStorageDirectory(), "docs");
    private TaskManagementActivity activity;

    private void start(final Intent intent) {
        activity = Robolectric.buildActivity(TaskManagementActivity.class, intent).setup().get();
    }

    private void tap(final int menuItemId) {
        shadowOf(activity).clickMenuItem(menuItemId);
        idle();
    }

    private static void idle() {
        // Runs queued main-looper work for 100 ms of looper time, so that clicks and dialogs take
        // effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static File write(final File file, final String text) throws Exception {
        // Parent folders are made first, because docs may not exist yet in a fresh test.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    private static String status(final View row) {
        return ((TextView) row.findViewById(R.id.task_status)).getText().toString();
    }

    /** The first row that the task list shows, once no task runs. */
    private View firstRow() throws Exception {
        // Waiting first means the row shows a final status rather than Running.
        StartApp.waitForTasks();
        final ExpandableListView list = activity.findViewById(R.id.taskgroups_expandablelistview);
        return list.getChildAt(0);
    }

    /** Opens the file dialog from the menu and taps the entries with these names. */
    private FileDialog pick(final String... names) {
        tap(R.id.menuitem_create_task);
        final FileDialog dialog = (FileDialog) ShadowDialog.getLatestDialog();
        final ListView list = dialog.findViewById(R.id.file_list);
        // Each name is looked up in the adapter as it stands after the previous tap, so later
        // names can refer to entries that an earlier tap brought up. Only the first match is
        // tapped, and a name with no match is passed over.
        for (final String name : names)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                    list.performItemClick(null, i, i);
                    break;
                }
        return dialog;
    }

    private static void press(final AlertDialog dialog, final int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void startShowsEmptyTaskListAdsAndMenu() {
        start(new Intent(Intent.ACTION_MAIN));
        final ExpandableListView list = activity.findViewById(R.id.taskgroups_expandablelistview);
        // A fresh start is expected to show no task groups, one view in the ads area and five menu
        // items.
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.advertisements_area)).getChildCount());
        final Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(5, menu.size());
        final LorbeLioFree app = (LorbeLioFree) activity.getApplication();
        // With the storage state unknown, running onCreate again is expected to make the app's
        // internal files folder the work path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        app.onCreate();
        assertEquals(app.getFilesDir().getAbsolutePath(), app.getWorkPath());
    }

    @Test
    public void viewIntentCompilesFileUrisOnly() throws Exception {
        final File tex = write(new File(docs, "view.tex"), GOOD);
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(tex)));
        assertEquals("pdflatex " + tex.getPath(), ((TextView) firstRow().findViewById(R.id.task_description)).getText().toString());
        // The manager keeps the group from the file URI, so a count of 1 shows that the content
        // URI added no group.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://documents/view.tex")));
        assertEquals(1, StartApp.waitForTasks().getGroupCount());
    }

    @Test
    public void grantingSdcardAccessTakesPermissionAndSaysSo() {
        start(new Intent(Intent.ACTION_MAIN));
        tap(R.id.menuitem_grant_sdcard_access);
        final ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        final Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ATeX");
        // The picked tree comes back as the result of the open-document-tree request, and its
        // permission is expected to be persisted.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("Access granted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private static String[] packages(final String field) throws Exception {
        // Reads the activity's private static package name arrays by reflection, so the test
        // follows whatever those lists hold.
        final Field packages = TaskManagementActivity.class.getDeclaredField(field);
        packages.setAccessible(true);
        return (String[]) packages.get(null);
    }

    @Test
    public void installsServedPackagesAndReportsMissingOne() throws Exception {
        final String[] basic = packages("basicPackages"), beamer = packages("beamerPackages");
        final List<String> served = new ArrayList<String>(Arrays.asList(beamer));
        // The server gets every beamer package and every basic package but the first, so basic[0]
        // is the one missing package.
        served.addAll(Arrays.asList(basic).subList(1, basic.length));
        final File folder = Files.createTempDirectory("packages").toFile();
        for (final String name : served)
            write(new File(folder, name + "/tex/latex/" + name + "/" + name + ".sty"), "% " + name);
        start(new Intent(Intent.ACTION_MAIN));
        final LorbeLioFree app = (LorbeLioFree) activity.getApplication();
        final URL server = new URL(app.readAsset("server").trim());
        // Starts the program at stubs/package-server over the folder, with its output passed
        // through to the test's console.
        final Process process = new ProcessBuilder("stubs/package-server", folder.getPath()).inheritIO().start();
        try {
            // Tries the server's host and port up to 51 times, 100 ms apart, until a connection is
            // accepted; the last failure is rethrown.
            for (int tries = 0; ; tries++)
                try (Socket socket = new Socket(server.getHost(), server.getPort())) {
                    break;
                } catch (final Exception e) {
                    if (tries == 50) throw e;
                    Thread.sleep(100);
                }
            tap(R.id.menuitem_install_basic_system);
            tap(R.id.menuitem_install_beamer);
            final TaskListAdapter adapter = StartApp.waitForTasks();
            // The basic group was added first, so it is group 0, and its missing package is child
            // 0. For example, with 5 basic packages the expected status is Installed 4 of 5
            // packages.
            assertEquals("Installed " + (basic.length - 1) + " of " + basic.length + " packages",
                    status(adapter.getGroupView(0, true, null, null)));
            assertEquals("Cannot obtain package " + basic[0] + ". Please check your network connection.",
                    status(adapter.getChildView(0, 0, false, null, null)));
            assertEquals("All packages installed", status(adapter.getGroupView(1, true, null, null)));
            for (int i = 0; i < beamer.length; i++)
                assertEquals("Installed", status(adapter.getChildView(1, i, false, null, null)));
            for (final String name : served)
                assertTrue(name, new File(app.getWorkPath(), "tex/latex/" + name + "/" + name + ".sty").exists());
        } finally {
            // Destroying and then waiting runs even when an assertion fails, so the server process
            // has ended before the test returns.
            process.destroy();
            process.waitFor();
        }
    }

    @Test
    public void compilesFilePickedInDialogAndOpensItsPdf() throws Exception {
        final File tex = write(new File(docs, "a.tex"), GOOD);
        // A hidden file and an empty subfolder check what the dialog lists.
        write(new File(docs, ".hidden"), "");
        new File(docs, "sub").mkdirs();
        start(new Intent(Intent.ACTION_MAIN));
        final FileDialog dialog = pick("docs", "sub");
        // After docs and then sub are opened, the neutral button is expected to lead back to docs,
        // whose listing shows sub before a.tex and leaves out .hidden.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        final ListAdapter entries = ((ListView) dialog.findViewById(R.id.file_list)).getAdapter();
        assertEquals(2, entries.getCount());
        assertEquals(Arrays.asList("sub", "a.tex"),
                Arrays.asList(((File) entries.getItem(0)).getName(), ((File) entries.getItem(1)).getName()));
        pick("a.tex");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        final View row = firstRow();
        assertEquals("Done", status(row));
        final File pdf = new File(docs, "a.pdf");
        assertTrue(pdf.exists());
        // The open button is expected to start a viewer on the PDF beside the source, with the PDF
        // type. The source path is expected in the last_input_file preference.
        row.findViewById(R.id.openpdf_button).performClick();
        final Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(pdf), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(tex.getPath(),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("last_input_file", null));
    }

    @Test
    public void failedCompilationOpensLogRestartsAfterFixAndDeletes() throws Exception {
        final File tex = write(new File(docs, "b.tex"), BAD);
        start(new Intent(Intent.ACTION_MAIN));
        press(pick("docs", "b.tex"), AlertDialog.BUTTON_POSITIVE);
        View row = firstRow();
        // BAD makes pdflatex exit with 1, which CompilationTask turns into this failure status.
        assertEquals("Failed with exit code 1", status(row));
        // After a failure, the edit button is expected to open b.log as plain text.
        row.findViewById(R.id.edit_button).performClick();
        final Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(docs, "b.log")), log.getData());
        assertEquals("text/plain", log.getType());
        // Rewriting the source before the restart lets the same task then end Done and leave
        // b.pdf.
        write(tex, GOOD);
        row.findViewById(R.id.start_restart_button).performClick();
        row = firstRow();
        assertEquals("Done", status(row));
        assertTrue(new File(docs, "b.pdf").exists());
        // Delete is expected to remove the group, leaving none.
        row.findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(0, StartApp.waitForTasks().getGroupCount());
    }

    @Test
    public void tappingCompileRowShowsDetailUntilCollapsed() throws Exception {
        final File tex = write(new File(docs, "c.tex"), BAD);
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(tex)));
        firstRow();
        ((ExpandableListView) activity.findViewById(R.id.taskgroups_expandablelistview)).performItemClick(null, 0, 0);
        idle();
        final View detail = activity.getFragmentManager().findFragmentById(R.id.compilation_detail_container).getView();
        assertEquals("pdflatex " + tex.getPath(),
                ((TextView) detail.findViewById(R.id.compilation_task_description_textview)).getText().toString());
        final Spanned log = (Spanned) ((TextView) detail.findViewById(R.id.compilation_log_textview)).getText();
        final int error = log.toString().indexOf("! Undefined control sequence.");
        assertTrue(error >= 0);
        // getUnderlying unwraps a wrapped span, so the check sees the ForegroundColorSpan itself.
        final CharacterStyle span = log.getSpans(error, error + 1, CharacterStyle.class)[0];
        assertEquals(Color.RED, ((ForegroundColorSpan) span.getUnderlying()).getForegroundColor());
        detail.findViewById(R.id.button_collapse).performClick();
        idle();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.compilation_detail_container));
    }

    private void kill(final String pid) {
        tap(R.id.menuitem_kill_process);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(0)).setText(pid);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void killDialogKillsProcessByNumberOnly() {
        start(new Intent(Intent.ACTION_MAIN));
        // Text that is not a number is expected to give the invalid pid toast. A number is
        // expected to be killed through the shadowed Process, which records it.
        kill("not a pid");
        assertEquals(activity.getString(R.string.message_invalid_pid), ShadowToast.getTextOfLatestToast());
        kill("4242");
        assertEquals(activity.getString(R.string.message_kill_executed), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowProcess.wasKilled(4242));
    }

}
