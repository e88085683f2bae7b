/*
 * A file picker that lists one directory through a FileListAdapter and hands the chosen file to a
 * FileSelectListener. Tapping an entry moves the adapter to it, either entering a directory or
 * selecting a file while its parent stays listed, and the path label is refreshed after each move.
 * Because dismiss does nothing, Up leaves the dialog open, and only Cancel, the positive button
 * and cancel() close it through super.dismiss.
 */
package lorbelio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class FileDialog extends AlertDialog implements DialogInterface.OnClickListener,
		AdapterView.OnItemClickListener {

	private final FileListAdapter adapter;
	private FileSelectListener fileListener;
	private ListView listView;
	private TextView currentPathView;

	@SuppressLint("InflateParams")
	public FileDialog(final Context context, final int theme,
			final FileSelectListener fileListener, final boolean inverseColors,
			final String currentPath) {
		super(context, theme);
		this.fileListener = fileListener;
		// A missing path falls back to external storage inside the adapter, but the label set
		// below still shows the path as given.
		adapter = new FileListAdapter(context,
				android.R.layout.simple_list_item_1, inverseColors, new File(
						currentPath));
		setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", this);
		setButton(DialogInterface.BUTTON_NEUTRAL, "Up", this);
		setButton(DialogInterface.BUTTON_POSITIVE, "pdfLaTeX", this);
		final View layout = LayoutInflater.from(context).inflate(
				R.layout.file_dialog, null);
		listView = (ListView) layout.findViewById(R.id.file_list);
		currentPathView = (TextView) layout.findViewById(R.id.current_file);
		if (inverseColors)
			currentPathView.setTextColor(Color.WHITE);
		currentPathView.setText(new File(currentPath).getAbsolutePath());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		setView(layout);
	}

	// Buttons close the dialog themselves, so "Up" keeps it open
	@Override
	public void dismiss() {
	}

	// Back and a touch outside close it
	@Override
	public void cancel() {
		// super.cancel calls dismiss, which is the overridden no-op here, so super.dismiss must be
		// called directly to close the dialog.
		super.cancel();
		super.dismiss();
	}

	@Override
	public void onClick(final DialogInterface dialog, final int id) {
		switch (id) {
		case DialogInterface.BUTTON_NEUTRAL:
			adapter.navigateUp();
			currentPathView.setText(adapter.getCurrentFile().getAbsolutePath());
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			super.dismiss();
			break;
		// Positive button: passes the current file, which is still a directory if the user never
		// tapped a file.
		default:
			if (fileListener != null)
				fileListener.onFileSelected(adapter.getCurrentFile());
			super.dismiss();
		}
	}

	@Override
	public void onItemClick(final AdapterView parent, final View view, final int pos,
			final long id) {
		adapter.navigateTo(pos);
		currentPathView.setText(adapter.getCurrentFile()
				.getAbsolutePath());
	}

	@Override
	public void show() {
		super.show();
		// Reloads after showing, so files added or removed since the last show appear.
		adapter.reload();
	}
}
