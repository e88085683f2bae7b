/*
 * Presents the TaskManager's task groups as a two-level expandable list. Each group row shows the
 * group's main task and each child row shows one task, both built by getTaskView from the
 * task_item layout. Positions index straight into the manager's lists, so every count and lookup
 * reads the manager live. Four image buttons per row share one click listener, which finds its
 * task from the button's tag. notifyDataSetChanged first has the manager update its groups, so
 * rebinding sees the latest tasks.
 */
package lorbelio;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import lah.tasks.CompilationTask;
import lah.tasks.Task;
import lah.tasks.TaskGroup;
import lah.tasks.TaskManager;

public class TaskListAdapter extends BaseExpandableListAdapter {

    TaskManagementActivity activity;
    TaskManager manager;
    private LayoutInflater inflater;
    private View.OnClickListener buttonClickListener;
    /**
     * Each id is given the shared listener once per inflated row and a new tag on every bind.
     */
    private int[] buttonIds = new int[]{R.id.start_restart_button, R.id.openpdf_button, R.id.delete_button, R.id.edit_button};

    public TaskListAdapter(final TaskManagementActivity activity) {
        this.activity = activity;
        this.manager = ((LorbeLioFree) activity.getApplication()).getTaskManager();
        assert manager != null;
        this.inflater = LayoutInflater.from(activity);
        // Used after a delete, so the refresh runs on the UI thread.
        final Runnable refresher = new Runnable() {
            @Override
            public void run() {
                TaskListAdapter.this.notifyDataSetChanged();
            }
        };
        buttonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Tags are reset in getTaskView on every bind, so a recycled row's buttons always
                // point at the task the row now shows.
                assert v.getTag() instanceof Task;
                final Task task = (Task) v.getTag();
                if (v.getId() == R.id.start_restart_button)
                    manager.startTask(task);
                else if (v.getId() == R.id.openpdf_button) {
                    if (task instanceof CompilationTask) {
                        final File pdf = ((CompilationTask) task).getOutputFile();
                        // Only an existing output file ending in .pdf is sent to a viewer, and
                        // otherwise the click does nothing.
                        if (pdf != null && pdf.getName().endsWith(".pdf"))
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
                                Toast.makeText(activity, activity.getString(R.string.message_openpdf), Toast.LENGTH_SHORT).show();
                            } catch (final Exception ex) {
                                Toast.makeText(activity, activity.getString(R.string.message_no_pdf_viewer),
                                        Toast.LENGTH_SHORT).show();
                            }
                    }
                } else if (v.getId() == R.id.delete_button) {
                    // The task is removed from the manager, then the list is refreshed, which also
                    // updates the manager's groups.
                    manager.removeTask(task, true);
                    activity.runOnUiThread(refresher);
                } else if (v.getId() == R.id.edit_button)
                    activity.openLogFile(task);
            }
        };
    }

    public View getTaskView(final Task task, final View convertView, final ViewGroup parent, final boolean detail) {
        View taskView = convertView;
        if (taskView == null) {
            // Click listeners are attached only when a row is first inflated, and recycled rows
            // keep the ones they already have.
            taskView = inflater.inflate(R.layout.task_item, null);
            for (int i = 0; i < buttonIds.length; i++)
                ((ImageButton) taskView.findViewById(buttonIds[i])).setOnClickListener(buttonClickListener);
        }
        ((TextView) taskView.findViewById(R.id.task_description)).setText(task.getDescription());
        ((TextView) taskView.findViewById(R.id.task_status)).setText(task.getStatus());
        for (int i = 0; i < buttonIds.length; i++)
            ((ImageButton) taskView.findViewById(buttonIds[i])).setTag(task);
        final ImageButton editButton = (ImageButton) taskView.findViewById(R.id.edit_button);
        final ImageButton openPdfButton = (ImageButton) taskView.findViewById(R.id.openpdf_button);
        // Both buttons are set in every branch because a recycled row may still carry the
        // visibility chosen for another task.
        if (task instanceof CompilationTask) {
            editButton.setVisibility(View.VISIBLE);
            final String outputExtension = ((CompilationTask) task).getOutputExtension();
            // Only an exact "pdf" extension shows the button. A null or different extension makes
            // it INVISIBLE, which keeps its space in the row.
            if (outputExtension != null && outputExtension.equals("pdf"))
                openPdfButton.setVisibility(View.VISIBLE);
            else
                openPdfButton.setVisibility(View.INVISIBLE);
        } else {
            editButton.setVisibility(View.INVISIBLE);
            openPdfButton.setVisibility(View.INVISIBLE);
        }
        // Child rows are indented 10 pixels on the left.
        if (detail)
            taskView.setPadding(10, 0, 0, 0);
        return taskView;
    }

    public Task getTaskAt(final int groupPosition, final int childPosition) {
        return getGroupAt(groupPosition).getTasks().get(childPosition);
    }

    public TaskGroup getGroupAt(final int groupPosition) {
        return manager.getTaskGroups().get(groupPosition);
    }

    public void expandAll(final ExpandableListView list) {
        if (list != null)
            for (int i = 0; i < getGroupCount(); i++)
                list.expandGroup(i);
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        return getTaskAt(groupPosition, childPosition);
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
        return getTaskView(getTaskAt(groupPosition, childPosition), convertView, parent, true);
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        return getGroupAt(groupPosition).getTasks().size();
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return getGroupAt(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return manager.getTaskGroups().size();
    }

    @Override
    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
        return getTaskView(getGroupAt(groupPosition).getMainTask(), convertView, parent, false);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        // Rows are not selectable, so interaction goes through the buttons and the activity's
        // group click listener.
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        // The manager updates its groups before the views rebind, so the counts read afterwards
        // match.
        manager.updateTaskGroups(null);
        super.notifyDataSetChanged();
    }

}
