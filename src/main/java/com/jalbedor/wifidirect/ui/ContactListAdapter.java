/*
 * Shows contacts in a RecyclerView with letter section headers and a check box per row, keeping
 * selection as a set of contact ids instead of on the items. updateData copies the incoming list
 * and drops selected ids that are no longer in it, so contacts that remain after a reload stay
 * selected. Row taps, check-box taps, toggleSelectAll and clearSelection all change the same id
 * set and report through the optional listener. Section headers expect the list to be grouped by
 * first letter already, since a header shows only where a row's letter differs from the row
 * before.
 */
package com.jalbedor.wifidirect.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.wifidirect.model.ContactItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 联系人列表适配器
 */
public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ViewHolder> {
    
    private List<ContactItem> contactList = new ArrayList<>();
    /**
     * Selection is keyed by contact id, so it outlives list replacement and holder recycling;
     * getSelectedCount is this set's size.
     */
    private Set<String> selectedContacts = new HashSet<>();
    private Context context;
    private OnContactSelectedListener listener;
    
    public interface OnContactSelectedListener {
        void onContactSelected(ContactItem contact, boolean isSelected);
        void onSelectionChanged(int selectedCount);
    }
    
    public ContactListAdapter(Context context) {
        this.context = context;
    }
    
    public void setOnContactSelectedListener(OnContactSelectedListener listener) {
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContactItem contact = contactList.get(position);
        // The position is passed so that bind can compare this contact's letter with the previous
        // one.
        holder.bind(contact, position);
    }
    
    @Override
    public int getItemCount() {
        return contactList.size();
    }
    
    public void updateData(List<ContactItem> newContactList) {
        // A null list becomes empty, which also clears all selection in the step below.
        this.contactList = newContactList != null ? new ArrayList<>(newContactList) : new ArrayList<>();
        // 更新选中状态 - 只保留在当前列表中的选中项
        Set<String> currentIds = new HashSet<>();
        for (ContactItem contact : contactList) {
            currentIds.add(contact.getId());
        }
        // Example: selected {a, b, c} and a new list holding a and c leave {a, c}.
        selectedContacts.retainAll(currentIds);
        
        notifyDataSetChanged();
    }
    
    /**
     * Results follow list order, not the order in which contacts were selected.
     */
    public List<ContactItem> getSelectedContacts() {
        List<ContactItem> selected = new ArrayList<>();
        for (ContactItem contact : contactList) {
            if (selectedContacts.contains(contact.getId())) {
                selected.add(contact);
            }
        }
        return selected;
    }
    
    public int getSelectedCount() {
        return selectedContacts.size();
    }
    
    public void toggleSelectAll() {
        // Clears when every contact is selected and otherwise selects all. Example: 5 contacts
        // with 5 selected clears; with 3 selected, all 5 become selected.
        if (selectedContacts.size() == contactList.size()) {
            selectedContacts.clear();
        } else {
            selectedContacts.clear();
            for (ContactItem contact : contactList) {
                selectedContacts.add(contact.getId());
            }
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(selectedContacts.size());
        }
    }
    
    public void clearSelection() {
        selectedContacts.clear();
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(0);
        }
    }
    
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvLetterHeader;
        CheckBox checkbox;
        TextView tvAvatarText;
        ImageView ivAvatar;
        TextView tvName;
        TextView tvPhone;
        
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvLetterHeader = itemView.findViewById(R.id.tv_letter_header);
            checkbox = itemView.findViewById(R.id.checkbox);
            tvAvatarText = itemView.findViewById(R.id.tv_avatar_text);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvName = itemView.findViewById(R.id.tv_name);
            tvPhone = itemView.findViewById(R.id.tv_phone);
        }
        
        void bind(ContactItem contact, int position) {
            // 设置字母标题（首个或新字母时显示）
            String currentLetter = contact.getFirstLetter();
            // Compares with the previous row only, so a letter that appears again later gets a
            // second header. getFirstLetter must not be null here.
            boolean shouldShowHeader = position == 0 || 
                !currentLetter.equals(contactList.get(position - 1).getFirstLetter());
            
            if (shouldShowHeader) {
                tvLetterHeader.setVisibility(View.VISIBLE);
                tvLetterHeader.setText(currentLetter);
            } else {
                tvLetterHeader.setVisibility(View.GONE);
            }
            
            // 设置基本信息
            tvName.setText(contact.getName());
            tvPhone.setText(contact.getPhoneNumber());
            
            // 设置选中状态
            boolean isSelected = selectedContacts.contains(contact.getId());
            checkbox.setChecked(isSelected);
            
            // 设置头像
            setupAvatar(contact);
            
            // 设置点击监听器
            setupClickListeners(contact);
        }
        
        private void setupAvatar(ContactItem contact) {
            String name = contact.getName();
            
            if (name != null && !name.isEmpty()) {
                // 显示头像文字
                String avatarText = String.valueOf(name.charAt(0));
                tvAvatarText.setText(avatarText);
            } else {
                tvAvatarText.setText("?");
            }
            
            // 尝试加载头像图片
            if (contact.getPhotoUri() != null && !contact.getPhotoUri().isEmpty()) {
                try {
                    Uri photoUri = Uri.parse(contact.getPhotoUri());
                    // MediaStore decodes the photo synchronously while the row is bound; an
                    // IOException falls through to the text avatar.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
                    if (bitmap != null) {
                        ivAvatar.setImageBitmap(bitmap);
                        ivAvatar.setVisibility(View.VISIBLE);
                        tvAvatarText.setVisibility(View.GONE);
                        // The early return keeps the photo visible and skips the text-avatar
                        // fallback below.
                        return;
                    }
                } catch (IOException e) {
                    // 忽略头像加载失败
                }
            }
            
            // 使用默认文字头像
            ivAvatar.setVisibility(View.GONE);
            // Set on every bind because a recycled holder may still show the last contact's photo.
            tvAvatarText.setVisibility(View.VISIBLE);
        }
        
        private void setupClickListeners(ContactItem contact) {
            // 设置选择监听器
            itemView.setOnClickListener(v -> {
                // The new state comes from the id set, not the box, and the box is then updated by
                // hand to match.
                boolean newSelectedState = !selectedContacts.contains(contact.getId());
                if (newSelectedState) {
                    selectedContacts.add(contact.getId());
                } else {
                    selectedContacts.remove(contact.getId());
                }
                
                checkbox.setChecked(newSelectedState);
                
                if (listener != null) {
                    listener.onContactSelected(contact, newSelectedState);
                    listener.onSelectionChanged(selectedContacts.size());
                }
            });
            
            checkbox.setOnClickListener(v -> {
                // Here the CheckBox has already toggled itself, so its state is taken as the new
                // selection.
                boolean newSelectedState = checkbox.isChecked();
                if (newSelectedState) {
                    selectedContacts.add(contact.getId());
                } else {
                    selectedContacts.remove(contact.getId());
                }
                
                if (listener != null) {
                    listener.onContactSelected(contact, newSelectedState);
                    listener.onSelectionChanged(selectedContacts.size());
                }
            });
        }
    }
}
