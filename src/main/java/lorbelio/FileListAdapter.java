/*
 * Backs the file dialog's list with the visible, sorted children of one directory, and remembers a
 * current file that may be that directory or a file inside it. Every move (setCurrentFile,
 * navigateTo, navigateUp and reload) goes through setCurrentFile. That method replaces a null or
 * missing file with the external storage root, then loads entries from the directory itself or
 * from the file's parent. getCount, getItem and getView all read the entries list that loadEntries
 * replaces as a whole.
 */
package lorbelio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileListAdapter extends ArrayAdapter {

    /**
     * The fallback root is read once, when the class loads.
     */
    private static final String rootPath = Environment.getExternalStorageDirectory()
            .getPath();
    private final boolean inverseColors;
    private final Drawable fileIcon;
    private final Drawable directoryIcon;
    private File currentFile;
    private Comparator sorter;
    /**
     * Stays null until a readable directory is loaded, and getCount reports that as zero rows.
     */
    private List entries;

    public FileListAdapter(final Context context, final int textViewResourceId,
                           final boolean inverseColors, final File initialFile) {
        // The superclass's own list stays empty, because getCount and getItem are overridden to
        // read entries instead.
        super(context, textViewResourceId);
        this.inverseColors = inverseColors;
        directoryIcon = context.getResources().getDrawable(
                inverseColors ? R.drawable.ic_directory_inv : R.drawable.ic_directory);
        fileIcon = context.getResources().getDrawable(
                inverseColors ? R.drawable.ic_file_inv : R.drawable.ic_file);
        // Bounds are required because setCompoundDrawables draws with each drawable's own bounds
        // rather than its intrinsic size.
        directoryIcon.setBounds(0, 0, directoryIcon.getIntrinsicWidth(),
                directoryIcon.getIntrinsicHeight());
        fileIcon.setBounds(0, 0, fileIcon.getIntrinsicWidth(), fileIcon.getIntrinsicHeight());
        sorter = new FileComparator();
        setCurrentFile(initialFile);
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public File getFileAt(final int i) {
        return (File) entries.get(i);
    }

    public void setCurrentFile(final File file) {
        if ((file == null) || !file.exists())
            this.currentFile = new File(rootPath);
        else
            this.currentFile = file;
        // For example, the current file /sdcard/a/x.tex lists /sdcard/a, while the directory
        // /sdcard/a lists its own children.
        loadEntries(currentFile.isFile() ? currentFile.getParentFile() : currentFile);
    }

    public void reload() {
        setCurrentFile(currentFile);
    }

    public void navigateTo(final int i) {
        setCurrentFile(getFileAt(i));
    }

    public void loadEntries(final File dir) {
        // When the target is not a readable directory, the previous entries stay in place even
        // though currentFile has already moved.
        if (dir == null || dir.isFile() || !dir.canRead()) return;
        final File[] files = dir.listFiles();
        // Sorting runs before hidden files are filtered out, so the kept list remains directories
        // first, then by name.
        Arrays.sort(files, sorter);
        final List list = new ArrayList();
        for (final File file : files)
            if (!file.isHidden()) list.add(file);
        this.entries = list;
        notifyDataSetChanged();
    }

    public void navigateUp() {
        if (currentFile != null && currentFile.exists()) {
            File parent = currentFile.getParentFile();
            // A file's listing is its parent, so going up from a file goes to the grandparent. For
            // example, /sdcard/a/x.tex goes to /sdcard.
            if (currentFile.isFile()) parent = parent.getParentFile();
            if (parent != null) setCurrentFile(parent);
        }
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public Object getItem(final int i) {
        return getFileAt(i);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        // Only views that are already TextViews are reused. New views come from the superclass
        // layout and are styled once here.
        if (!(view instanceof TextView)) {
            view = super.getView(position, view, parent);
            final TextView tv = (TextView) view;
            tv.setTextColor(inverseColors ? Color.WHITE : Color.BLACK);
            tv.setPadding(0, 5, 0, 5);
            tv.setMaxLines(1);
            tv.setGravity(Gravity.CENTER_VERTICAL);
        }
        final File f = getFileAt(position);
        final TextView textView = (TextView) view;
        Log.v("File System Adapter", "Set content of " + textView + " : " + f.getName());
        textView.setText(f.getName());
        textView.setCompoundDrawables(f.isDirectory() ? directoryIcon : fileIcon, null, null,
                null);
        return view;
    }

}
