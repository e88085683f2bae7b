package lorbelio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import lah.tasks.Task;
import lah.tasks.TaskGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * The start, not a test: runs the app in Robolectric as Android would start it, with a VIEW intent for the .tex
 * given as -Dtex=PATH and a tap on the menu item whose id is named by -Dmenu=NAME, waits until the tasks end,
 * prints the task list and saves a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final String tex = System.getProperty("tex"), menu = System.getProperty("menu");
        final Intent intent = tex == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(tex).getAbsoluteFile()));
        final TaskManagementActivity activity = Robolectric.buildActivity(TaskManagementActivity.class, intent).setup().get();
        final Menu options = new RoboMenu(activity);
        activity.onCreateOptionsMenu(options);
        for (int i = 0; i < options.size(); i++)
            System.out.println("Menu: " + options.getItem(i).getTitle());
        if (menu != null)
            shadowOf(activity).clickMenuItem(R.id.class.getField(menu).getInt(null));
        final TaskListAdapter adapter = waitForTasks();
        System.out.println("Tasks: " + adapter.getGroupCount());
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            print("", adapter.getGroupAt(i).getMainTask());
            for (int j = 0; j < adapter.getChildrenCount(i); j++)
                print("    ", adapter.getTaskAt(i, j));
        }
        final View screen = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        final File picture = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream output = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen: " + picture);
    }

    /**
     * Lets the main looper run until no task runs; returns the task list's adapter.
     */
    static TaskListAdapter waitForTasks() throws InterruptedException {
        for (boolean running = true; running; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            running = false;
            for (final TaskGroup group : TaskManagementActivity.taskAdapter.manager.getTaskGroups())
                running |= group.getMainTask().isRunning();
        }
        return TaskManagementActivity.taskAdapter;
    }

    private static void print(final String indent, final Task task) {
        System.out.println(indent + task.getDescription() + " | " + task.getStatus());
    }

}
