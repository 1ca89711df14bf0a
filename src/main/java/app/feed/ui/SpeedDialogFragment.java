package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.free.fire.total.guide.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/** Offers the layouts an article list can take, keeps the one picked for the module and reports it. */
public class SpeedDialogFragment extends DialogFragment {

    /** The layouts, in the order of R.array.layout_entries. */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "CARD_FLAT", "CARD_MAGAZINE", "CARD_MAGAZINE_X2",
            "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "GRID",
            "GRID_COMPACT", "TILE"};

    public interface Listener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public Listener listener;
    public DialogInterface.OnDismissListener onDismissListener;

    public static SpeedDialogFragment newInstance() {
        return new SpeedDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int current = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity()).setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, current, (dialog, which) -> {
                    ((ApplicationContext) requireContext().getApplicationContext()).database
                            .updateModuleLayout(moduleId, LAYOUTS[which]);
                    listener.onLayoutSelected(LAYOUTS[which]);
                    dismiss();
                }).create();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
