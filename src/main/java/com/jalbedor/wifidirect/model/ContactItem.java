/*
 * Immutable contact row with an alphabet group key for sectioned lists.
 */
package com.jalbedor.wifidirect.model;

/**
 * 一个联系人（来自通讯录）。
 */
public class ContactItem {
    private final String id;
    private final String name;
    private final String phoneNumber;
    private final String photoUri;
    private final String lookupKey;

    public ContactItem(String id, String name, String phoneNumber, String photoUri, String lookupKey) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.photoUri = photoUri;
        this.lookupKey = lookupKey;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    /**
     * 分组字母：英文名取大写首字母，其他归为 "#"
     */
    public String getFirstLetter() {
        // Null or empty names go to the # group.
        if (name == null || name.isEmpty()) {
            return "#";
        }
        // Only the first character counts after upper-casing: alice gives A, while 1abc and 张三
        // give #; é becomes É, outside A-Z, so also #.
        char c = Character.toUpperCase(name.charAt(0));
        return (c >= 'A' && c <= 'Z') ? String.valueOf(c) : "#";
    }
}
