package lorbelio;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import lah.tasks.CompilationTask;

@SuppressLint("NewApi")
public class CompilationDetailFragment extends Fragment {

    private final static ForegroundColorSpan ERROR_SPAN = new ForegroundColorSpan(Color.parseColor("#ff0000"));
    private final static ForegroundColorSpan OK_SPAN = new ForegroundColorSpan(Color.parseColor("#00cc00"));
    private TextView logTextView;
    private CompilationTask task;
    private Handler handler;

    private Runnable refreshLogRunnable;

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
        if (task != null) {
            handler = new Handler();
            refreshLogRunnable.run();
        }
    }

}
