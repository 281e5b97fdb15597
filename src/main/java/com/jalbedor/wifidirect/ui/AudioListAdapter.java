/*
 * RecyclerView adapter for a list of audio items with checkboxes, keeping the selection as a set
 * of item ids separate from the list. A row is toggled by tapping either the row or its checkbox,
 * and both report to OnAudioSelectedListener. toggleSelectAll also reports its changes, while
 * updateData, clearSelection and setSelected change the set without listener calls. Items without
 * an id are shown but can never be selected. Selection refreshes pass a "selection_changed"
 * payload, but because the payload bind is not overridden, they go through the ordinary bind.
 */
package com.jalbedor.wifidirect.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.wifidirect.model.AudioItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    private List<AudioItem> audioList;
    private Set<String> selectedAudios;
    private OnAudioSelectedListener listener;

    public interface OnAudioSelectedListener {
        void onAudioSelected(AudioItem audio, boolean selected);
    }

    public AudioListAdapter(List<AudioItem> audioList, OnAudioSelectedListener listener) {
        // A null list becomes an empty one, so getItemCount and bind never see null. A non-null
        // list is kept by reference.
        this.audioList = audioList != null ? audioList : new ArrayList<>();
        this.selectedAudios = new HashSet<>();
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_audio, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AudioItem audio = audioList.get(position);
        holder.bind(audio);
    }

    @Override
    public int getItemCount() {
        return audioList.size();
    }

    public int getSelectedCount() {
        return selectedAudios.size();
    }

    public Set<String> getSelectedAudios() {
        return new HashSet<>(selectedAudios);
    }

    public AudioItem getAudioAt(int position) {
        if (position >= 0 && position < audioList.size()) {
            return audioList.get(position);
        }
        return null;
    }

    public void toggleSelectAll() {
        // All is selected when every distinct id in the list is; rows without an id never count.
        if (selectedAudios.size() == audioList.stream().map(a -> a.id).filter(Objects::nonNull).distinct().count()) {
            // The clear branch reports every row as unselected, including rows without an id. For
            // example, ids a, b, null, b give a distinct count of 2, so a selection of {a, b} is
            // cleared and the listener gets four calls.
            selectedAudios.clear();
            for (AudioItem audio : audioList) {
                if (listener != null) {
                    listener.onAudioSelected(audio, false);
                }
            }
        } else {
            // The select branch skips rows without an id. A duplicated id is added to the set once
            // but reported once per row.
            selectedAudios.clear();
            for (AudioItem audio : audioList) {
                if (audio.id == null) continue;
                selectedAudios.add(audio.id);
                if (listener != null) {
                    listener.onAudioSelected(audio, true);
                }
            }
        }
        // The default onBindViewHolder(holder, position, payloads) ignores the payload and falls
        // back to the full bind, so every row is redrawn from the set.
        notifyItemRangeChanged(0, audioList.size(), "selection_changed");
    }

    public void updateData(List<AudioItem> newAudioList) {
        // Copied, so later changes to the caller's list do not reach the adapter.
        List<AudioItem> newList = newAudioList != null ? new ArrayList<>(newAudioList) : new ArrayList<>();
        Set<String> oldSelectedAudios = new HashSet<>(selectedAudios);
        
        this.audioList = newList;
        selectedAudios.clear();
        
        // Keeps only the selected ids that are still in the new list: an old selection of {a, c}
        // with a new list a, b leaves {a}. Dropped ids are not reported to the listener.
        for (AudioItem audio : audioList) {
            if (audio.id != null && oldSelectedAudios.contains(audio.id)) {
                selectedAudios.add(audio.id);
            }
        }
        
        // Notified at once, so no layout pass can see the new list before the refresh.
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Clears with no listener calls, then rebinds all rows.
        selectedAudios.clear();
        notifyItemRangeChanged(0, audioList.size(), "selection_changed");
    }

    public void setSelected(String audioId, boolean selected) {
        if (selected) {
            // The set changes even when no row has this id; in that case nothing is redrawn.
            selectedAudios.add(audioId);
        } else {
            selectedAudios.remove(audioId);
        }
        
        for (int i = 0; i < audioList.size(); i++) {
            // Objects.equals lets a null id match a row without an id. Only the first matching row
            // is refreshed.
            if (Objects.equals(audioList.get(i).id, audioId)) {
                notifyItemChanged(i, "selection_changed");
                break;
            }
        }
    }

    /**
     * An inner class rather than static, because bind reads the adapter's selection set and
     * listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAudioName;
        TextView tvAudioInfo;
        CheckBox checkbox;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAudioName = itemView.findViewById(R.id.tv_audio_name);
            tvAudioInfo = itemView.findViewById(R.id.tv_audio_info);
            checkbox = itemView.findViewById(R.id.checkbox);
        }

        void bind(AudioItem audio) {
            // A null item shows a placeholder name, empty info and an unchecked box.
            if (audio == null) {
                tvAudioName.setText("未知音频");
                tvAudioInfo.setText("");
                checkbox.setChecked(false);
                return;
            }
            
            tvAudioName.setText(audio.name != null ? audio.name : "未知音频");
            tvAudioInfo.setText(audio.getDisplayInfo());
            // Checked only when the item has an id that is in the set. It is reset on every bind,
            // since holders are recycled.
            boolean isSelected = audio.id != null && selectedAudios.contains(audio.id);
            checkbox.setChecked(isSelected);

            itemView.setOnClickListener(v -> {
                if (audio.id == null) return;
                // Reads the set at click time, then sets the checkbox itself instead of requesting
                // a rebind.
                boolean newSelected = !selectedAudios.contains(audio.id);
                if (newSelected) {
                    selectedAudios.add(audio.id);
                } else {
                    selectedAudios.remove(audio.id);
                }
                checkbox.setChecked(newSelected);
                if (listener != null) {
                    listener.onAudioSelected(audio, newSelected);
                }
            });

            checkbox.setOnClickListener(v -> {
                if (audio.id == null) return;
                // A CheckBox has already flipped its own state by the time its click listener
                // runs, so isChecked() is the new value.
                boolean newSelected = checkbox.isChecked();
                if (newSelected) {
                    selectedAudios.add(audio.id);
                } else {
                    selectedAudios.remove(audio.id);
                }
                if (listener != null) {
                    listener.onAudioSelected(audio, newSelected);
                }
            });
        }
    }
}
