/*
 * Binds discovered devices to list rows that show a name, an IP address or device ID, and a brand
 * label guessed from the name, and reports taps on a row or its connect button to one
 * OnDeviceClickListener. The adapter holds the caller's list by reference. updateDevices swaps in
 * a new list only when it differs by position in name, address or ID, and then redraws every row.
 * Click handlers look up the device at click time, so a moved or recycled row reports the device
 * it currently shows.
 */
package com.jalbedor.wifidirect.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.wifidirect.core.ConnectionStrategyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {
    
    public interface OnDeviceClickListener {
        void onDeviceClick(ConnectionStrategyManager.DeviceInfo device);
    }
    
    /**
     * Held by reference and not copied, so changes the owner makes to this list without calling
     * updateDevices are not announced to the RecyclerView.
     */
    private List<ConnectionStrategyManager.DeviceInfo> devices;
    private OnDeviceClickListener listener;
    
    public DeviceListAdapter(List<ConnectionStrategyManager.DeviceInfo> devices, OnDeviceClickListener listener) {
        // 确保devices不为null
        this.devices = devices != null ? devices : new ArrayList<>();
        this.listener = listener;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 验证position有效性
        if (position < 0 || position >= devices.size()) {
            return;
        }
        
        ConnectionStrategyManager.DeviceInfo device = devices.get(position);
        if (device == null) {
            return;
        }
        
        // 设置设备名称
        holder.tvName.setText(device.deviceName != null ? device.deviceName : "未知设备");
        
        // 设置设备地址（显示IP地址或设备ID）
        String address = device.ipAddress != null ? device.ipAddress : device.deviceId;
        holder.tvAddress.setText(address);
        
        // 设置品牌标签
        String brand = extractManufacturer(device.deviceName);
        holder.tvManufacturer.setText(brand);
        
        // 设置连接按钮点击事件
        holder.btnConnect.setOnClickListener(v -> {
            // The position is read when the click happens, not captured at bind time; NO_POSITION
            // during a pending layout and indexes past a shrunk list are ignored.
            int currentPosition = holder.getAdapterPosition();
            if (currentPosition != RecyclerView.NO_POSITION && 
                currentPosition < devices.size() && 
                listener != null) {
                ConnectionStrategyManager.DeviceInfo clickedDevice = devices.get(currentPosition);
                if (clickedDevice != null) {
                    listener.onDeviceClick(clickedDevice);
                }
            }
        });
        
        // 设置整个item的点击事件
        holder.itemView.setOnClickListener(v -> {
            int currentPosition = holder.getAdapterPosition();
            if (currentPosition != RecyclerView.NO_POSITION && 
                currentPosition < devices.size() && 
                listener != null) {
                ConnectionStrategyManager.DeviceInfo clickedDevice = devices.get(currentPosition);
                if (clickedDevice != null) {
                    listener.onDeviceClick(clickedDevice);
                }
            }
        });
        
        // 确保item可点击
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);
        holder.itemView.setEnabled(true);
    }
    
    @Override
    public int getItemCount() {
        return devices.size();
    }
    
    /**
     * 更新设备列表
     */
    public void updateDevices(List<ConnectionStrategyManager.DeviceInfo> newDevices) {
        // 确保新设备列表不为null
        if (newDevices == null) {
            newDevices = new ArrayList<>();
        }
        
        // 检查是否需要更新
        if (isDeviceListEqual(devices, newDevices)) {
            return; // 数据相同，不需要更新
        }
        
        // 直接替换引用
        this.devices = newDevices;
        
        // notifyDataSetChanged rebinds every row; no per-item change events are sent.
        notifyDataSetChanged();
    }
    
    /**
     * 比较两个设备列表是否相等
     */
    private boolean isDeviceListEqual(List<ConnectionStrategyManager.DeviceInfo> list1, 
                                     List<ConnectionStrategyManager.DeviceInfo> list2) {
        // Order matters: the same devices in a different order compare unequal and trigger a
        // refresh.
        if (list1 == null && list2 == null) return true;
        if (list1 == null || list2 == null) return false;
        if (list1.size() != list2.size()) return false;
        
        for (int i = 0; i < list1.size(); i++) {
            ConnectionStrategyManager.DeviceInfo d1 = list1.get(i);
            ConnectionStrategyManager.DeviceInfo d2 = list2.get(i);
            
            if (d1 == null && d2 == null) continue;
            if (d1 == null || d2 == null) return false;
            
            // 行上显示名称和地址，它们变了（如发现后才分到IP）也要刷新
            if (!Objects.equals(d1.deviceName, d2.deviceName) || !Objects.equals(d1.ipAddress, d2.ipAddress)) return false;
            
            // IDs are compared last, so two entries with equal name and address still differ when
            // only one has a null ID.
            if (d1.deviceId == null && d2.deviceId == null) continue;
            if (d1.deviceId == null || d2.deviceId == null) return false;
            
            if (!d1.deviceId.equals(d2.deviceId)) {
                return false;
            }
        }
        
        return true;
    }

    
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvAddress;      // 设备IP地址或ID
        TextView tvManufacturer; // 品牌标签
        TextView btnConnect;     // 连接按钮
        
        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_device_name);
            tvAddress = itemView.findViewById(R.id.tv_device_address);
            tvManufacturer = itemView.findViewById(R.id.tv_manufacturer);
            btnConnect = itemView.findViewById(R.id.btn_connect);
        }
    }
    
    /**
     * 从设备名称中提取品牌信息
     */
    private String extractManufacturer(String deviceName) {
        if (deviceName == null || deviceName.trim().isEmpty()) {
            return "未知";
        }
        
        String name = deviceName.trim();
        
        // 常见品牌识别规则
        String[] knownBrands = {
            "OPPO", "OnePlus", "Realme",
            "Xiaomi", "Redmi", "MI",
            "HUAWEI", "Honor",
            "Samsung", "Galaxy",
            "vivo", "iQOO",
            "Meizu",
            "Lenovo", "Motorola",
            "Nokia", "Sony", "LG",
            "Google", "Pixel",
            "Apple", "iPhone"
        };
        
        // 检查设备名称是否以已知品牌开头
        for (String brand : knownBrands) {
            // Brands are tried in array order and matched case-insensitively as a prefix, and the
            // array spelling is normalised to one leading capital: "redmi note 12" gives "Redmi",
            // and "iPhone 15" gives "Iphone".
            if (name.toUpperCase().startsWith(brand.toUpperCase())) {
                // 返回标准化的品牌名称（首字母大写）
                return brand.substring(0, 1).toUpperCase() + brand.substring(1).toLowerCase();
            }
        }
        
        // 如果没有匹配到已知品牌，尝试提取第一个单词
        String[] words = name.split("[\\s\\-_]+");
        // A name starting with a hyphen or underscore yields an empty first element, which also
        // ends at the generic label.
        if (words.length > 0 && !words[0].isEmpty()) {
            String firstWord = words[0];
            // 检查是否是合理的品牌名称（长度2-10，不全是数字）
            if (firstWord.length() >= 2 && firstWord.length() <= 10 && 
                !firstWord.matches("^\\d+$")) {
                return firstWord.substring(0, 1).toUpperCase() + 
                       firstWord.substring(1).toLowerCase();
            }
        }
        
        // 如果都无法识别，返回通用标签
        return "设备";
    }
}
