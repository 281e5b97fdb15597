/*
 * Runs MainFragment's parked receive step once the storage request succeeds, then logs the grant.
 */
package com.jalbedor.ui;

import com.jalbedor.analytics.Track;
import com.jalbedor.lib.okpermission.PermissionLauncher;

class StoragePermissionGrantedHandler implements PermissionLauncher.PermissionSuccess {
    final MainFragment fragment;

    StoragePermissionGrantedHandler(final MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGranted() {
        // The field is cleared before running, so the step fires once; if nothing is parked, only
        // the event is logged.
        if (fragment.pendingPermissionAction != null) {
            Runnable action = fragment.pendingPermissionAction;
            fragment.pendingPermissionAction = null;
            action.run();
        }
        if (fragment.getActivity() != null) {
            Track.event(fragment.getActivity(), "permission_storage_granted");
        }
    }
}
