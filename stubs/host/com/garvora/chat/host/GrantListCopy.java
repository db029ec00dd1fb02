/*
 * Host session part: Android's getPersistedUriPermissions hands out a fresh list from the system,
 * so a caller may release grants while walking it; Robolectric's ShadowContentResolver hands out
 * its own live list (ConcurrentModificationException then). This gives a copy, as Android does.
 */
package com.garvora.chat.host;

import android.content.ContentResolver;
import android.content.UriPermission;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

@Implements(ContentResolver.class)
public class GrantListCopy extends ShadowContentResolver {
    @Implementation
    @Override
    protected List<UriPermission> getPersistedUriPermissions() {
        return new ArrayList<>(super.getPersistedUriPermissions());
    }
}
