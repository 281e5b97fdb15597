/*
 * RecyclerView adapter that lists apps, each with a checkbox, and tracks the selection as a set of
 * package names kept apart from the list items. Tapping a row flips its selection and reports the
 * change to OnAppSelectedListener. toggleSelectAll and clearSelection report their changes too,
 * while setSelectedApps replaces the set without any listener calls. Because the selection is
 * keyed by package name, it survives rebinding and recycling of rows.
 */
package com.jalbedor.wifidirect.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.wifidirect.ui.FileSelectionActivity.AppItem;
import com.jalbedor.wifidirect.utils.FileUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {
    
    /**
     * Held by reference, not copied; the adapter itself never changes it.
     */
    private List<AppItem> apps;
    /**
     * Keyed by package name, not by position, so each bind looks up the row's checked state here.
     */
    private Set<String> selectedApps = new HashSet<>();
    private OnAppSelectedListener listener;
    
    public interface OnAppSelectedListener {
        void onAppSelected(AppItem app, boolean selected);
    }
    
    public AppListAdapter(List<AppItem> apps, OnAppSelectedListener listener) {
        this.apps = apps;
        this.listener = listener;
    }
    
    /**
     * A null argument is ignored and the current selection kept. Otherwise the set is replaced and
     * all rows are rebound, with no listener calls.
     */
    public void setSelectedApps(Set<String> packageNames) {
        if (packageNames == null) {
            return;
        }
        selectedApps.clear();
        selectedApps.addAll(packageNames);
        notifyDataSetChanged();
    }
    
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppItem app = apps.get(position);
        
        if (app.icon != null) {
            holder.ivIcon.setImageDrawable(app.icon);
        } else {
            holder.ivIcon.setImageResource(android.R.drawable.sym_def_app_icon);
        }
        
        holder.tvName.setText(app.appName);
        holder.tvSize.setText(FileUtils.formatFileSize(app.size));
        
        // Set on every bind because a recycled holder still carries the checked state of its
        // previous row.
        boolean isSelected = selectedApps.contains(app.packageName);
        holder.checkbox.setChecked(isSelected);
        
        // Reads the set at click time, not a value captured at bind time, and updates the checkbox
        // directly instead of rebinding the row.
        holder.itemView.setOnClickListener(v -> {
            boolean newState = !selectedApps.contains(app.packageName);
            if (newState) {
                selectedApps.add(app.packageName);
            } else {
                selectedApps.remove(app.packageName);
            }
            holder.checkbox.setChecked(newState);
            if (listener != null) {
                listener.onAppSelected(app, newState);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return apps.size();
    }
    
    public void toggleSelectAll() {
        // Everything counts as selected when the set is as large as the list. With 3 apps and 3
        // selected, the set is emptied; with 2 of 3 selected, every app becomes selected. An empty
        // list with no selection takes the clear branch and reports nothing. Both branches report
        // every app to the listener, even apps whose state did not change.
        if (selectedApps.size() == apps.size()) {
            selectedApps.clear();
            for (AppItem app : apps) {
                if (listener != null) {
                    listener.onAppSelected(app, false);
                }
            }
        } else {
            selectedApps.clear();
            for (AppItem app : apps) {
                selectedApps.add(app.packageName);
                if (listener != null) {
                    listener.onAppSelected(app, true);
                }
            }
        }
        notifyDataSetChanged();
    }
    
    public int getSelectedCount() {
        return selectedApps.size();
    }
    
    public Set<String> getSelectedApps() {
        // Returns a copy, so callers cannot change the adapter's selection through it.
        return new HashSet<>(selectedApps);
    }
    
    public AppItem getAppAt(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position >= 0 && position < apps.size()) {
            return apps.get(position);
        }
        return null;
    }
    
    public void clearSelection() {
        if (!selectedApps.isEmpty()) {
            // Walks a copy of the selection and reports each package once, for the first app with
            // that name. Names with no matching app are cleared without a call.
            Set<String> oldSelected = new HashSet<>(selectedApps);
            for (String packageName : oldSelected) {
                for (AppItem app : apps) {
                    if (app.packageName.equals(packageName)) {
                        if (listener != null) {
                            listener.onAppSelected(app, false);
                        }
                        break;
                    }
                }
            }
            selectedApps.clear();
            notifyDataSetChanged();
        }
    }
    
    /**
     * Static holder that looks up the four child views once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        TextView tvSize;
        CheckBox checkbox;
        
        ViewHolder(View view) {
            super(view);
            ivIcon = view.findViewById(R.id.iv_icon);
            tvName = view.findViewById(R.id.tv_name);
            tvSize = view.findViewById(R.id.tv_size);
            checkbox = view.findViewById(R.id.checkbox);
        }
    }
}
