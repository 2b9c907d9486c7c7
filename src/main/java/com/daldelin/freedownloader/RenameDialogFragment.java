/*
 * Shows a dialog for renaming one file whose path was given to newInstance, with the current name
 * filled in. On Rename it keeps the old extension if the typed name has no dot, refuses empty
 * names and names already taken, and renames the file in place. After a successful rename it calls
 * every OnFileRenamedListener fragment in the activity, including nested ones, and then closes.
 */
package com.daldelin.freedownloader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

public class RenameDialogFragment extends DialogFragment {

    /**
     * Fragments implement this to be called after a successful rename, so they can refresh what
     * they show.
     */
    public interface OnFileRenamedListener {
        void onFileRenamed();
    }

    /**
     * The path goes into the fragment arguments rather than a field, so it is still there when the
     * system recreates the dialog.
     */
    public static RenameDialogFragment newInstance(String path) {
        RenameDialogFragment dialog = new RenameDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rename, container, false);
        // Arguments are only set by newInstance, so a dialog created any other way has no path
        // here.
        final File file = new File(getArguments().getString("path"));
        final EditText editName = view.findViewById(R.id.edit_name);
        editName.setText(file.getName());
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btn_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editName.getText().toString().trim();
                String oldName = file.getName();
                // The old extension is added only when the typed name has no dot and the old name
                // has one: typing "holiday" for "clip.mp4" gives "holiday.mp4", while
                // "holiday.avi" is used as typed.
                if (!name.isEmpty() && !name.contains(".") && oldName.contains(".")) {
                    name += oldName.substring(oldName.lastIndexOf('.'));
                }
                File target = new File(file.getParentFile(), name);
                // The checks short-circuit, so renameTo runs only for a non-empty name whose
                // target does not exist yet.
                if (name.isEmpty() || target.exists() || !file.renameTo(target)) {
                    Toast.makeText(getContext(), "Rename failed", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Listeners are called before dismiss, while the dialog is still attached and
                // requireActivity cannot throw.
                notifyRenamed(requireActivity().getSupportFragmentManager());
                dismiss();
            }
        });
        return view;
    }

    /**
     * Walks the fragment tree depth first, so a listener nested inside another fragment is reached
     * as well as top-level ones.
     */
    private void notifyRenamed(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof OnFileRenamedListener) {
                ((OnFileRenamedListener) f).onFileRenamed();
            }
            notifyRenamed(f.getChildFragmentManager());
        }
    }
}
