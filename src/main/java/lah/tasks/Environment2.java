/*
 * Declares what the task classes ask of their host: package and asset fetching, busybox, the bin,
 * work and fonts paths, architecture, locale, storage state and task updates.
 */
package lah.tasks;

import java.io.File;
import java.util.Locale;

import lah.utils.TaskListener;

/**
 * What the tasks need of the app they run in.
 */
public interface Environment2 {

    File fetchPackage(String packageName) throws Exception;

    String getArchitecture();

    String getFontsPath();

    String prepareBusybox() throws Exception;

    String readAsset(String assetName) throws Exception;

    Locale getLocale();

    void onTaskUpdated(TaskListener listener);

    String getBinPath();

    String getWorkPath();

    boolean isStorageReady();

}
