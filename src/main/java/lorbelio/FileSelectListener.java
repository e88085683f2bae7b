/*
 * Callback that receives the file a FileDialog user confirms.
 */
package lorbelio;

import java.io.File;

public interface FileSelectListener {

	void onFileSelected(final File file);

}
