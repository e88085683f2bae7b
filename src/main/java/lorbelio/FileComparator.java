/*
 * Orders files with directories before plain files, and by name with String.compareTo within each
 * kind, so directory "b" sorts before file "a", and "A" before "a".
 */
package lorbelio;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator {

    public int compareFiles(final File file, final File file1) {
        assert file != null;
        assert file1 != null;
        return file.isDirectory() ? file1.isDirectory() ? file.getName().compareTo(
                file1.getName()) : -1 : file1.isDirectory() ? 1 : file.getName().compareTo(
                file1.getName());
    }

    @Override
    public int compare(final Object obj, final Object obj1) {
        return compareFiles((File) obj, (File) obj1);
    }

}
