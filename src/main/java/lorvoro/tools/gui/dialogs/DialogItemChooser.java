/*
 * Shows a titled list of choices and reports the tapped index to the host activity, which must
 * implement OnItemChosenCallback. create flattens the items into the argument Bundle as strings so
 * the list can be rebuilt when the fragment is recreated. onCreateDialog reads the items back in
 * the same order.
 */
package lorvoro.tools.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DialogItemChooser extends DialogFragment {

    public interface OnItemChosenCallback {
        void onItemDialogChosen(int id, int position);
    }

    private OnItemChosenCallback callback;

    private static final String KEY_DIALOG_ID = "id";

    private static final String KEY_TITLE = "title";

    private static final String KEY_ELEMENTS = "elements";
    private static final String KEY_E = "e";

    public static DialogFragment create(final int id, final String title,
            final Object... e) {
        final Bundle args = new Bundle();
        args.putInt(KEY_DIALOG_ID, id);
        args.putString(KEY_TITLE, title);
        // The count is stored alongside keys e0, e1, ... so onCreateDialog knows how many to read.
        // Each item is stored via toString(), so a null item throws NullPointerException here.
        args.putInt(KEY_ELEMENTS, e.length);

        for (int i = 0; i < e.length; i++)
            args.putString(KEY_E + i, e[i].toString());

        DialogFragment frag = new DialogItemChooser();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int id = args.getInt(KEY_DIALOG_ID);
        final String title = args.getString(KEY_TITLE);
        final int count = args.getInt(KEY_ELEMENTS);

        final String[] elms = new String[count];
        for (int i = 0; i < elms.length; i++)
            elms[i] = args.getString(KEY_E + i);

        final AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(title).setItems(elms,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        // which is the index into elms, so it matches the order in which items
                        // were passed to create.
                        callback.onItemDialogChosen(id, which);
                    }
                });

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails when attached rather than later, when an item is
            // tapped.
            callback = (OnItemChosenCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnItemChosenCallback");
        }
    }

}
