/*
 * Groups files under one category with a title and description, and keeps UI state for whether the
 * group is expanded and selected as a whole. selectAll pushes one selection value to the category
 * and each of its files, while getSelectedFileCount counts the files' own flags.
 */
package com.jalbedor.wifidirect.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件分类（办公文档、电子书、压缩包、大文件），持有该分类下的文件与展开/选中状态。
 */
public class FileCategory {

    public enum CategoryType {
        OFFICE_DOCUMENT,
        EBOOK,
        ARCHIVE,
        LARGE_FILE
    }

    private final CategoryType type;
    private final String title;
    private final String description;
    /**
     * Starts empty; setFiles stores the caller's list itself, so later changes to that list show
     * through.
     */
    private List<FileItem> files = new ArrayList<>();
    /**
     * Set separately and not derived from files, so it can differ from files.size().
     */
    private int fileCount;
    private boolean expanded;
    /**
     * setSelected changes only this flag; selectAll also updates the files.
     */
    private boolean selected;

    public FileCategory(CategoryType type, String title, String description) {
        this.type = type;
        this.title = title;
        this.description = description;
    }

    public CategoryType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<FileItem> getFiles() {
        return files;
    }

    public void setFiles(List<FileItem> files) {
        this.files = files;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * 全选或全不选该分类下的文件
     */
    public void selectAll(boolean select) {
        this.selected = select;
        for (FileItem file : files) {
            file.setSelected(select);
        }
    }

    /**
     * Counts per-file flags, e.g. three files with two selected gives 2, whatever the category
     * flag or fileCount say.
     */
    public int getSelectedFileCount() {
        int count = 0;
        for (FileItem file : files) {
            if (file.isSelected()) {
                count++;
            }
        }
        return count;
    }
}
