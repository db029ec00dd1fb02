package com.garvora.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import com.garvora.chat.host.HostSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final HostSession host = new HostSession(line -> { });

    @After public void finish() {
        host.finish();
    }

    @Test public void startsWithPluginsAndMessagesChannel() {
        MainActivity activity = host.launch(null).activity();
        for (String plugin : new String[] {"SharedFiles", "FolderSync", "DeviceFiles", "BlobChunks",
                "RekNode", "RekDevice", "RekCalls", "RekUpdate", "RekVideo"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        NotificationManager notices = activity.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notices.getNotificationChannel("messages").getImportance());
    }
}
