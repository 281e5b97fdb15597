/*
 * Shows the device's phone contacts in a selectable list and turns each selected contact into a
 * vCard file in the app cache, so the base fragment can pass them on as contact-type file items.
 * Contacts are read on a background thread, and only while read-contacts permission is held, then
 * swapped into contactList and the adapter on the UI thread. Each selection event from the adapter
 * rebuilds selectedFiles from the adapter's current selection. The select-all label is recomputed
 * from the adapter's selected count against contactList's size.
 */
package com.jalbedor.wifidirect.ui.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalbedor.wifidirect.model.ContactItem;
import com.jalbedor.wifidirect.model.FileItem;
import com.jalbedor.wifidirect.model.FileType;
import com.jalbedor.wifidirect.ui.ContactListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactListFragment extends BaseFileFragment {

    /**
     * Matched against the request code in onRequestPermissionsResult; results with any other code
     * are ignored here.
     */
    private static final int REQUEST_READ_CONTACTS = 1001;

    private ContactListAdapter adapter;
    /**
     * Replaced wholesale on the UI thread after each load, so its size is the total used by the
     * select-all label.
     */
    private List<ContactItem> contactList = new ArrayList<>();
    /**
     * Derived state: rebuilt from the adapter's selected contacts, never edited item by item.
     */
    private List<FileItem> selectedFiles = new ArrayList<>();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ContactListAdapter(getContext());
        // A single-contact change regenerates the vCard files, while a bulk selection change only
        // refreshes the label and listeners.
        adapter.setOnContactSelectedListener(new ContactListAdapter.OnContactSelectedListener() {
            @Override
            public void onContactSelected(ContactItem contact, boolean selected) {
                updateSelectedFiles();
                notifySelectionChanged();
            }

            @Override
            public void onSelectionChanged(int selectedCount) {
                updateFileCount();
                notifySelectionChanged();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void loadData() {
        // Without permission no query runs; the list is emptied so no stale contacts stay visible.
        if (checkContactPermission()) {
            loadContacts();
        } else {
            // 清空联系人列表
            contactList.clear();
            if (adapter != null) {
                adapter.updateData(contactList);
                updateFileCount();
            }
        }
    }

    @Override
    public void toggleSelectAll() {
        if (adapter != null) {
            // The adapter flips its own selection first, so the rebuild below reads the new state.
            adapter.toggleSelectAll();
            updateSelectedFiles();
            updateFileCount();
            notifySelectionChanged();
        }
    }

    @Override
    public List<FileItem> getSelectedFiles() {
        // Returns a copy, so callers can change the returned list without touching the fragment's
        // selection.
        return new ArrayList<>(selectedFiles);
    }

    @Override
    public void clearSelection() {
        selectedFiles.clear();
        if (adapter != null) {
            adapter.clearSelection();
        }

        // 异步更新UI
        recyclerView.post(() -> updateFileCount());
    }

    @Override
    protected void updateFileCount() {
        if (adapter != null) {
            int selectedCount = adapter.getSelectedCount();
            int totalCount = contactList.size();

            // 更新全选按钮文字
            if (tvSelectAll != null) {
                // Requires at least one contact, so an empty list (0 of 0) still shows the
                // select-all label rather than deselect-all.
                boolean isAllSelected = (selectedCount == totalCount && totalCount > 0);
                tvSelectAll.setText(isAllSelected ? "取消全选" : "全选");
            }

            notifySelectionChanged();
        }
    }

    private boolean checkContactPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Deprecated
    private void requestContactPermission() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_READ_CONTACTS) {
            // An empty grantResults array is treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "正在加载联系人...", Toast.LENGTH_SHORT).show();
                loadContacts();
            } else {
                Toast.makeText(getContext(), "没有通讯录权限，无法显示联系人列表", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void loadContacts() {
        // The provider query and sort run off the main thread; only the swap of data below touches
        // views.
        new Thread(() -> {
            List<ContactItem> contacts = readContacts();

            // If the fragment is no longer attached to an activity, the loaded list is dropped and
            // nothing is updated.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    contactList = contacts;
                    if (adapter != null) {
                        adapter.updateData(contacts);
                        updateFileCount();
                    }
                });
            }
        }).start();
    }

    private List<ContactItem> readContacts() {
        List<ContactItem> contacts = new ArrayList<>();

        if (getContext() == null) {
            return contacts;
        }

        ContentResolver cr = getContext().getContentResolver();

        // 查询联系人数据
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
        };

        // Restricts rows to contacts that have at least one phone number.
        String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1";
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";

        try (Cursor cursor = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                selection,
                null,
                sortOrder
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String contactId = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String lookupKey = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
                    String name = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String photoUriStr = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

                    // Rows missing a name or number are skipped rather than shown with blanks.
                    if (name != null && phoneNumber != null) {
                        ContactItem contact = new ContactItem(
                                contactId,
                                name,
                                phoneNumber,
                                photoUriStr,
                                lookupKey
                        );
                        contacts.add(contact);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        }

        // Re-sorts in memory by first letter, then by full name, both ignoring case; this order
        // replaces the query's sort order.
        Collections.sort(contacts, new Comparator<ContactItem>() {
            @Override
            public int compare(ContactItem o1, ContactItem o2) {
                int letterCompare = o1.getFirstLetter().compareToIgnoreCase(o2.getFirstLetter());
                if (letterCompare != 0) return letterCompare;

                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        return contacts;
    }

    private void updateSelectedFiles() {
        // Every call rewrites the vCard file of every selected contact, not only the one that
        // changed.
        selectedFiles.clear();
        if (adapter != null) {
            List<ContactItem> selectedContacts = adapter.getSelectedContacts();

            for (ContactItem contact : selectedContacts) {
                FileItem fileItem = createVCardFile(contact);
                // Contacts whose export fails are left out, so this list can be shorter than the
                // adapter's selected count.
                if (fileItem != null) {
                    selectedFiles.add(fileItem);
                }
            }
        }
    }

    private FileItem createVCardFile(ContactItem contact) {
        try {
            if (getContext() == null) {
                return null;
            }

            String lookupKey = contact.getLookupKey();
            // The lookup key is what addresses the contact's vCard, so without it no file can be
            // made.
            if (lookupKey == null || lookupKey.isEmpty()) {
                return null;
            }

            // The vCard URI with the lookup key appended streams that contact's vCard text from
            // the contacts provider.
            Uri vcardUri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_VCARD_URI,
                    lookupKey
            );

            InputStream vcardStream = getContext().getContentResolver()
                    .openInputStream(vcardUri);

            if (vcardStream == null) {
                return null;
            }

            // 清理文件名，避免特殊字符
            String safeName = (contact.getName() == null)
                    ? "contact"
                    : contact.getName().replaceAll("[\\\\/:*?\"<>|]", "_");

            // The contact id keeps contacts with the same name from overwriting each other, e.g.
            // "A_B_42.vcf"; a repeat export of one contact overwrites its earlier file.
            File vcardFile = new File(getContext().getCacheDir(),
                    safeName + "_" + contact.getId() + ".vcf");

            try (FileOutputStream fos = new FileOutputStream(vcardFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ((bytesRead = vcardStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
                fos.flush();
            } finally {
                // Closes the provider stream even when writing to the file fails.
                vcardStream.close();
            }
            FileItem fileItem = new FileItem();
            fileItem.setId(contact.getId());
            // The display name omits the id suffix used on disk, so two same-name contacts share
            // this name.
            fileItem.setName(safeName + ".vcf");
            fileItem.setPath(vcardFile.getAbsolutePath());
            fileItem.setUri(Uri.fromFile(vcardFile));
            fileItem.setType(FileType.CONTACT);
            fileItem.setMimeType("text/x-vcard");
            // Size and timestamp are read after the output stream is closed, so they reflect the
            // complete file.
            fileItem.setSize(vcardFile.length());
            fileItem.setLastModified(vcardFile.lastModified());

            return fileItem;

        } catch (Exception e) {
            // Any failure while querying or writing yields null, which the caller skips.
            return null;
        }
    }

    @Override
    protected String getFileTypeName() {
        // Category label shown by the base fragment for this tab.
        return "联系人";
    }
}
