/*
 * The Application object that acts as the Environment2 the task library runs in. It supplies
 * paths, the CPU architecture string, assets, package downloads and busybox, and it relays task
 * updates to the UI. onCreate must run first, because it sets the bin, work and busybox paths and
 * creates the TaskManager that resolvePackageUrl reads. Updates flow from onTaskUpdated to
 * notifyTaskChanged, which sends message 0 to the Handler most recently registered with
 * setHandler.
 */
package lorbelio;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import lah.utils.Downloader;
import lah.utils.StreamUtils;
import lah.utils.TaskListener;
import lah.tasks.Environment2;
import lah.tasks.Task;
import lah.tasks.TaskManager;

public class LorbeLioFree extends Application implements Environment2 {

    /**
     * Computed once by getArchitecture and then cached for the whole process.
     */
    public static String architecture;
    public static final String[] busyboxPath = {"pdfLaTeX"};
    private File workDirFile;
    private File binDirFile;
    private String binDir;
    private String workDir;
    private File busyboxFile;
    private TaskManager taskManager;
    private Handler handler;

    public static boolean isApi9OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    @Override
    public File fetchPackage(final String packageName) throws Exception {
        // Any earlier download is deleted first, so Downloader writes a fresh copy.
        final File cachedPackage = new File(getCacheDir(), packageName + ".tar.xz");
        if (cachedPackage.exists())
            cachedPackage.delete();
        final String url = resolvePackageUrl(packageName);
        // When the manager knows no URL for the name, the method returns null instead of throwing.
        if (url == null)
            return null;
        try {
            return Downloader.download(url, cachedPackage);
        } catch (final Exception e) {
            throw new Exception("Cannot obtain package " + packageName + ". Please check your network connection.");
        }

    }

    @Override
    public String getArchitecture() {
        if (architecture == null) {
            Log.v("LorbeLio", "CPU ABI := " + Build.CPU_ABI);
            Log.v("LorbeLio", "CPU ABI2 := " + Build.CPU_ABI2);
            // For example, an ARM device on API 16 or later yields "arm-android", and on older
            // releases it yields "arm-doandroid".
            architecture = getCpuArch() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "-android" : "-doandroid");
        }
        return architecture;
    }

    @Override
    public String getFontsPath() {
        return "/system/fonts";
    }

    String getCpuArch() {
        if (Build.CPU_ABI.startsWith("arm")) return "arm";
        // Any ABI not starting with arm or mips is treated as x86.
        return Build.CPU_ABI.startsWith("mips") ? "mips" : "x86";
    }

    public synchronized TaskManager getTaskManager() {
        // Synchronized like onCreate, so both paths that create the manager agree on a single
        // field.
        return taskManager == null ? (taskManager = TaskManager.getInstance(this)) : taskManager;
    }

    public synchronized void setHandler(final Handler handler) {
        this.handler = handler;
    }

    public void notifyTaskChanged(Task task) {
        // With no handler registered, the update is dropped. Message 0 is what the activity's
        // handler treats as a refresh.
        if (handler != null) handler.sendEmptyMessage(0);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public String prepareBusybox() throws Exception {
        // The download runs only when the binary is absent, and later calls just return its name.
        if (!busyboxFile.exists())
            try {
                final String arch = getCpuArch();
                // The server base comes from the "server" asset with surrounding whitespace
                // trimmed, and ARM binaries are kept in a different folder from the others.
                final String url = readAsset("server").trim() + "share/" + (arch.equals("arm") ? "arm-folder" : "other-folder") + "/busybox." + arch + ".gz";
                final URLConnection connection = new URL(url).openConnection();
                connection.setReadTimeout(20 * 1000);
                connection.connect();
                StreamUtils.writeToFile(new GZIPInputStream(connection.getInputStream()), busyboxFile, true, false);
                // Before API 9, File.setExecutable is unavailable, so chmod is run in the binary's
                // own folder and awaited.
                if (isApi9OrLater())
                    busyboxFile.setExecutable(true);
                else
                    Runtime.getRuntime().exec(new String[]{"chmod", "700", busyboxFile.getName()}, null, busyboxFile.getParentFile()).waitFor();
            } catch (Exception e) {
                throw new Exception("Cannot get busybox. Please check your network connection.");
            }
        // Returns the bare file name, not its full path.
        return busyboxFile.getName();
    }

    @Override
    public String readAsset(final String assetName) throws Exception {
        try {
            return StreamUtils.readAll(getAssets().open(assetName));
        } catch (Exception e) {
            throw new Exception(getString(R.string.message_cannot_get_app_asset));
        }
    }

    private String resolvePackageUrl(final String packageName) {
        return taskManager.getPackageUrl(packageName);
    }

    @Override
    public Locale getLocale() {
        return Locale.ENGLISH;
    }

    @Override
    public void onTaskUpdated(final TaskListener listener) {
        notifyTaskChanged((Task) listener);
    }

    @Override
    public String getBinPath() {
        // The folder is created on demand before its path is handed out, and the same applies to
        // getWorkPath.
        if (!binDirFile.exists()) binDirFile.mkdirs();
        return binDir;
    }

    @Override
    public String getWorkPath() {
        if (!workDirFile.exists()) workDirFile.mkdirs();
        return workDir;
    }

    @Override
    public boolean isStorageReady() {
        return true;
    }

    @Override
    public synchronized void onCreate() {
        binDirFile = new File(binDir = getFilesDir() + "/bin/android");
        busyboxFile = new File(binDirFile, "busybox");
        final File externalFilesDir = getExternalFilesDir(null);
        // App-specific external storage is preferred for the work folder, and internal files
        // storage is used when it returns null.
        workDirFile = new File(workDir = (externalFilesDir != null ? externalFilesDir : getFilesDir()).getAbsolutePath());
        taskManager = TaskManager.getInstance(this);
        Log.v("LorbeLio", "Architecture: " + getArchitecture());
    }

}
