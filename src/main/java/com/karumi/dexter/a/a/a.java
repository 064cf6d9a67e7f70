package com.karumi.dexter.a.a;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Both callbacks have empty bodies, so this listener ignores everything passed to it.
 */
public class a implements MultiplePermissionsListener {
    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
    }
}
