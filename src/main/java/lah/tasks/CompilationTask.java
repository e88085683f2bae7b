/*
 * Runs a TeX engine on one file as a task: the command's first element names the engine and its
 * second names the file, which is made absolute. The process runs in the file's folder through
 * env, with the app's bin path put before PATH and TEXMFHOME set to the work path, and its exit
 * code becomes the status. Output and log files are found by swapping the file's extension, and
 * the engine name's pdf prefix picks between PDF and DVI output.
 */
package lah.tasks;

import java.io.File;
import java.util.Map;

/**
 * Compiles a TeX file with a command such as {"pdflatex", path}, in the file's folder.
 */
public class CompilationTask extends Task {

    private final String[] command;
    private final File file;

    CompilationTask(final TaskManager manager, final String[] command) {
        super(manager);
        this.command = command;
        // The command needs at least two elements; elements after the second are never read.
        this.file = new File(command[1]).getAbsoluteFile();
    }

    @Override
    public String getDescription() {
        return command[0] + " " + file.getPath();
    }

    public String getOutputExtension() {
        // For example, pdflatex gives pdf, while latex gives dvi.
        return command[0].startsWith("pdf") ? "pdf" : "dvi";
    }

    public File getOutputFile() {
        return besideFile(getOutputExtension());
    }

    @Override
    public File getLogFile() {
        final File log = besideFile("log");
        return log.exists() ? log : null;
    }

    private File besideFile(final String extension) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        // Only the last dot counts: a.b.tex with log gives a.b.log, and a name with no dot, such
        // as notes, gives notes.log.
        return new File(file.getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + "." + extension);
    }

    @Override
    protected void execute() throws Exception {
        setStatus("Running");
        // env looks the command up in the PATH given here, the app's bin path first
        final ProcessBuilder builder = new ProcessBuilder("env", command[0], file.getName())
                .directory(file.getParentFile());
        final Map<String, String> variables = builder.environment();
        variables.put("PATH", manager.environment.getBinPath() + File.pathSeparator + variables.get("PATH"));
        variables.put("TEXMFHOME", manager.environment.getWorkPath());
        final int exitCode = exec(builder);
        setStatus(exitCode == 0 ? "Done" : "Failed with exit code " + exitCode);
    }

}
