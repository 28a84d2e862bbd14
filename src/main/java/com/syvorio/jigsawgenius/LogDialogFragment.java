package com.syvorio.jigsawgenius;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment that displays the in-app event log and offers quick way to exit the dialog.
 */
public final class LogDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private ViewGroup rootView;
    private RecyclerView logList;
    private Button closeButton;

    /**
     * Caches view references for the log list and the Close button.
     *
     * @param dialog The dialog view.
     */
    private void bindViews(ViewGroup dialog) {
        // The context may be null if the fragment is not attached; bindViews is called from
        // onCreateView, when it is.
        final Context context = getContext();

        // Bind the list of log items.
        logList = dialog.findViewById(R.id.logList);
        logList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        // The adapter reads all entries once when it is built, so entries logged while the dialog
        // is open do not appear.
        LogAdapter adapter = new LogAdapter(context);

        logList.setAdapter(adapter);

        // Bind the Close button.
        closeButton = dialog.findViewById(R.id.btnLogClose);
        closeButton.setOnClickListener(this);
    }

    /**
     * Creates a new log dialog configured for the provided request code.
     *
     * @param requestCode Caller-specific identifier returned via the dialog listener.
     * @return New {@link LogDialogFragment}.
     */
    static LogDialogFragment newInstance(int requestCode) {
        LogDialogFragment dialogFragment = new LogDialogFragment();
        Bundle args = new Bundle();

        args.putInt("requestCode", requestCode);

        // The three fractions and the small-screen restriction are passed through to the base
        // class via the serialized size string.
        BannerLayout sizeSpec = new BannerLayout(0.85f, 0.80f, 0.60f).withSmallScreenOnly();
        args.putString("size", sizeSpec.serialize());

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Relays clicks on dialog buttons to the DialogListener and dismisses the dialog.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        DialogListener listener = getDialogListener();
        int requestCode = getDialogArgs().getInt("requestCode");

        Bundle data = new Bundle();

        int id = view.getId();

        // Close is reported as an action with yes set to true, and the dialog dismisses itself
        // after notifying the listener.
        if (id == R.id.btnLogClose) {
            data.putBoolean("yes", true);

            listener.onDialogAction(requestCode, data);
            dismiss();
        }
    }

    /**
     * Called when the fragment is first created. Honours the framework lifecycle.
     *
     * @param savedInstanceState The previously saved state of the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout for the dialog and caches view references.
     *
     * @param inflater           The {@link LayoutInflater} to use.
     * @param container          Parent view that will host the dialog content.
     * @param savedInstanceState Previously saved state, if any.
     * @return The root view for the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getStyle() == STYLE_NORMAL) {
            getDialogOrThrow().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.event_log_dialog, container, false);
        bindViews(rootView);

        return rootView;
    }

    /**
     * Applies the themed border stroke to the list container once the view hierarchy is available.
     *
     * @param view               Root view of the fragment.
     * @param savedInstanceState Previously saved state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view instanceof ViewGroup) {
            ViewGroup fragLayout = (ViewGroup) view;
            ThemeManager.Theme.ThemeDialogStyle dialogStyle = theme.dialogStyle;

            // Set the border on the various views.
            {
                // The array allows more bordered views to be added; each one is only stroked if it
                // is a RecyclerView with a GradientDrawable background.
                int[]  viewIds = new int[] { R.id.logList };
                float density = getResources().getDisplayMetrics().density;
                // One density-independent pixel, never less than 1 px; at density 0.75 it rounds
                // to 1 and at 2.625 to 3.
                int    strokeWidth = Math.max(1, Math.round(density * 1.0f));    // Round, set minimum

                for (int viewId : viewIds) {
                    View borderedView = fragLayout.findViewById(viewId);

                    if (borderedView instanceof RecyclerView) {
                        Drawable bg = borderedView.getBackground();

                        // setStroke changes the drawable, which may be shared with other views
                        // using the same background resource.
                        if (bg instanceof GradientDrawable) {
                            ((GradientDrawable) bg).setStroke(strokeWidth, dialogStyle.border);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adapter supplying event log rows to the RecyclerView. Each row highlights the event severity and
     * timestamp.
     */
    private static class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {
        /**
         * ViewHolder encapsulating a single log entry row and styling logic for its severity.
         */
        private class LogViewHolder extends RecyclerView.ViewHolder {
            private final TextView dateView;
            private final TextView messageView;

            /**
             * Creates a new view holder from the inflated layout.
             *
             * @param itemView Root view for the row.
             */
            LogViewHolder(View itemView) {
                super(itemView);

                dateView = itemView.findViewById(R.id.logEntryDate);
                messageView = itemView.findViewById(R.id.logEntryMessage);
            }

            /**
             * Binds a log entry to the views, applying color and background treatments based on severity
             * and position.
             *
             * @param position Adapter position
             */
            void bind(int position) {
                Notifier.UserEvent entry = entries[position];
                String dateString = dateFormat.format(entry.date);

                // Set the strings in the views.
                dateView.setText(dateString);
                messageView.setText(entry.message);

                // Set text color according to severity.
                switch (entry.level) {
                    case INFO:
                        dateView.setTextColor(colors.text);
                        messageView.setTextColor(colors.text);
                        break;

                    case WARNING:
                        dateView.setTextColor(colors.warningText);
                        messageView.setTextColor(colors.warningText);
                        break;

                    case ERROR:
                        dateView.setTextColor(colors.errorText);
                        messageView.setTextColor(colors.errorText);
                        break;

                    // Any other level keeps the text colors already on the recycled views, which
                    // may be those of an earlier entry.
                    default:
                        break;
                }

                // Set background according to position.
                int backcolor = ((position & 1) == 1) ? 0x17000000 : Color.TRANSPARENT;
                itemView.setBackgroundColor(backcolor);
            }
        }

        private final LayoutInflater inflater;
        private final DateFormat dateFormat;
        private final ThemeManager.Theme.ThemeDialogStyle colors;
        private final Notifier.UserEvent[] entries;

        /**
         * Creates an adapter capable of providing log entries to the RecyclerView.
         *
         * @param context Context used to obtain {@link LayoutInflater} and load event data.
         */
        LogAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.colors = ThemeManager.getCurrentThemeFor(context).dialogStyle;
            this.entries = Notifier.getInstance(context).getEvents();
            // The format uses the device locale and time zone, so the same event can show
            // different text on different devices.
            this.dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

            dateFormat.setTimeZone(TimeZone.getDefault());
        }

        /**
         * Binds data from the event entries to the {@link LogViewHolder}.
         *
         * @param holder   Holder representing the row.
         * @param position Adapter position within the entry array.
         */
        @Override
        public void onBindViewHolder(LogViewHolder holder, int position) {
            holder.bind(position);
        }

        /**
         * Inflates a new log row view and creates a {@link LogViewHolder}.
         *
         * @param parent   Parent {@link ViewGroup} requesting the view.
         * @param viewType Unused view type identifier.
         * @return Newly created view holder.
         */
        @Override
        public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.log_event_cell, parent, false);

            return new LogViewHolder(itemView);
        }

        /**
         * Returns the total number of log entries to display.
         *
         * @return Count of event entries.
         */
        @Override
        public int getItemCount() {
            return entries.length;
        }
    }
}
