/*
 * Shared base for the file-picker tabs: it inflates a common list layout, binds the list, count
 * label and select-all label, and then drives subclasses through a fixed sequence of
 * setupRecyclerView, setupSelectAllButton and loadData once the view exists. Subclasses supply
 * data loading, selection state and count display, and report changes to one optional listener.
 */
package com.jalbedor.wifidirect.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.wifidirect.model.FileItem;

import java.util.List;

public abstract class BaseFileFragment extends Fragment {
    protected RecyclerView recyclerView;
    protected TextView tvFileCount;
    protected TextView tvSelectAll;
    protected OnFileSelectedListener listener;

    public interface OnFileSelectedListener {
        void onFileSelected(FileItem fileItem, boolean isSelected);
        void onSelectionChanged(int totalSelected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_list, container, false);
        
        recyclerView = view.findViewById(R.id.recycler_view);
        tvFileCount = view.findViewById(R.id.tv_file_count);
        tvSelectAll = view.findViewById(R.id.tv_select_all);
        
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views bound in onCreateView must exist before these run; loadData comes last so the
        // layout manager is already set when an adapter is attached.
        setupRecyclerView();
        setupSelectAllButton();
        loadData();
    }

    protected abstract void setupRecyclerView();
    public abstract void loadData();
    public abstract void toggleSelectAll();
    protected abstract void updateFileCount();
    public abstract List<FileItem> getSelectedFiles();
    public abstract void clearSelection();

    protected void setupSelectAllButton() {
        // tvSelectAll is used without a null check, so the inflated layout must contain
        // tv_select_all.
        tvSelectAll.setOnClickListener(v -> toggleSelectAll());
    }

    public void setOnFileSelectedListener(OnFileSelectedListener listener) {
        this.listener = listener;
    }

    protected void notifySelectionChanged() {
        if (listener != null) {
            // Each notification calls the subclass's getSelectedFiles and sends only its size, so
            // that list is rebuilt on every change.
            listener.onSelectionChanged(getSelectedFiles().size());
        }
    }

    protected abstract String getFileTypeName();
}
