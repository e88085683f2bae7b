/*
 * Displays one compilation task's description and its log, and removes itself from the activity
 * when its collapse button is pressed. The owning code must set the package-visible task field
 * before the fragment is attached. onStart then creates a Handler on the calling thread and runs
 * the refresh runnable at once. The runnable rereads the whole log file and posts itself again
 * every second while the task reports it is running, and onPause drops any pending refresh, so
 * polling stops when the fragment is no longer in the foreground.
 */
package lorbelio;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lah.tasks.CompilationTask;
import lah.utils.StreamUtils;

@SuppressLint("NewApi")
public class CompilationDetailFragment extends Fragment {

    /**
     * Shared span templates. Each use goes through CharacterStyle.wrap so every log line gets its
     * own span object, because setting the same span instance again on a builder only moves it to
     * the new range.
     */
    private final static ForegroundColorSpan ERROR_SPAN = new ForegroundColorSpan(Color.parseColor("#ff0000"));
    private final static ForegroundColorSpan OK_SPAN = new ForegroundColorSpan(Color.parseColor("#00cc00"));
    private TextView logTextView;
    CompilationTask task;
    private Handler handler;

    // Shows the task's log, errors in red, the output in green, again each second while the task runs
    private Runnable refreshLogRunnable = new Runnable() {
        @Override
        public void run() {
            // Read before the log: if the task ends during the read, running is still true, so one
            // more pass runs and picks up the final lines.
            final boolean running = task.isRunning();
            final SpannableStringBuilder log = new SpannableStringBuilder();
            try {
                final File logFile = task.getLogFile();
                if (logFile != null)
                    for (final String line : StreamUtils.readAll(new FileInputStream(logFile)).split("\n")) {
                        // The span covers the line and its newline, from start to the builder's
                        // new length. For example, a line "! Undefined" appended at offset 40 is
                        // coloured from 40 to 52.
                        final int start = log.length();
                        log.append(line).append('\n');
                        if (line.startsWith("!"))
                            log.setSpan(CharacterStyle.wrap(ERROR_SPAN), start, log.length(), 0);
                        else if (line.startsWith("Output written"))
                            log.setSpan(CharacterStyle.wrap(OK_SPAN), start, log.length(), 0);
                    }
            } catch (final IOException e) {
                // If the log file is missing or unreadable, the view shows only the exception
                // message, and polling still continues while the task runs.
                log.append(e.getMessage());
            }
            logTextView.setText(log);
            // Posts again on the handler made in onStart, and onPause removes this callback from
            // it.
            if (running)
                handler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_compilation_detail, container, false);
        ((ImageButton) view.findViewById(R.id.button_collapse)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                getActivity().getFragmentManager().beginTransaction().remove(CompilationDetailFragment.this)
                        .commit();
            }
        });
        logTextView = (TextView) view.findViewById(R.id.compilation_log_textview);
        final TextView descriptionView = (TextView) view.findViewById(R.id.compilation_task_description_textview);
        // The task is null when none was assigned before the view is created, and the description
        // view then keeps its layout text.
        if (task != null)
            descriptionView.setText(task.getDescription());
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null)
            handler.removeCallbacks(refreshLogRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a task no handler is made, so the null check in onPause skips the removal.
        if (task != null) {
            handler = new Handler();
            refreshLogRunnable.run();
        }
    }

}
