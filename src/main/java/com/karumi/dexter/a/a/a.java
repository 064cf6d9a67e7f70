package com.karumi.dexter.a.a;

import com.karumi.dexter.a.e;
import com.karumi.dexter.i;
import com.karumi.dexter.k;

import java.util.List;

/**
 * Both callbacks have empty bodies, so this listener ignores everything passed to it.
 */
public class a implements b {
    @Override
    public void a(List<e> list, k token) {
    }

    @Override
    public void a(i report) {
    }
}
