package lah.tasks;

import java.io.File;

/**
 * Fetches a package from the package server and unpacks it into the work path with busybox.
 */
class PackageTask extends Task {

    static final String INSTALLED = "Installed";
    private final String packageName;

    PackageTask(final TaskManager manager, final String packageName) {
        super(manager);
        this.packageName = packageName;
    }

    @Override
    public String getDescription() {
        return "Package " + packageName;
    }

    @Override
    protected void execute() throws Exception {
        final Environment2 environment = manager.environment;
        setStatus("Downloading");
        final File archive = environment.fetchPackage(packageName);
        // getBinPath makes the folder that prepareBusybox downloads into
        final File binPath = new File(environment.getBinPath());
        final String busybox = environment.prepareBusybox();
        setStatus("Unpacking");
        final int exitCode = exec(new ProcessBuilder(new File(binPath, busybox).getPath(), "tar", "-xJf",
                archive.getPath()).directory(new File(environment.getWorkPath())));
        archive.delete();
        setStatus(exitCode == 0 ? INSTALLED : "Cannot unpack " + packageName + ", exit code " + exitCode);
    }

}
