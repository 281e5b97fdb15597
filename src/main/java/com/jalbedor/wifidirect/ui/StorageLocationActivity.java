/*
 * Lists storage locations for received files, inflating one row per location from
 * StoragePathManager with its icon, name and display path.
 */
package com.jalbedor.wifidirect.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbedor.R;
import com.jalbedor.wifidirect.utils.StoragePathManager;

/**
 * 接收文件的存储位置：点击打开目录，长按复制路径。
 */
public class StorageLocationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_location);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        ViewGroup container = findViewById(R.id.layout_locations);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (StoragePathManager.StorageLocationItem item : StoragePathManager.getStorageLocations(this)) {
            // Inflated without attaching to the container, then added once its listeners are set.
            View row = inflater.inflate(R.layout.item_storage_location, container, false);
            ((ImageView) row.findViewById(R.id.iv_icon)).setImageResource(item.getIconRes());
            ((TextView) row.findViewById(R.id.tv_name)).setText(item.getName());
            ((TextView) row.findViewById(R.id.tv_path)).setText(item.getDisplayPath());
            row.setOnClickListener(v -> {
                // When the directory cannot be opened, a toast points the user to the long-press
                // copy.
                if (!StoragePathManager.openLocation(this, item.getDirectory())) {
                    Toast.makeText(this, "无法打开目录，长按可复制路径", Toast.LENGTH_SHORT).show();
                }
            });
            // A long press copies the directory's absolute path, not the display path shown in the
            // row, and returns true to consume the press so that no click follows.
            row.setOnLongClickListener(v -> {
                StoragePathManager.copyPathToClipboard(this, item.getDirectory().getAbsolutePath());
                Toast.makeText(this, "路径已复制", Toast.LENGTH_SHORT).show();
                return true;
            });
            container.addView(row);
        }
    }
}
