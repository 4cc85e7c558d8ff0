package com.lorralix.android.transcommusdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferClientTest {
    @Test
    public void enqueuedTasksWaitForStartThenTransferInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File src = new File(context.getCacheDir(), "clip.mp4");
        Files.write(src.toPath(), new byte[] {1, 2, 3, 4, 5});
        File out = new File(context.getFilesDir(), "out/clip.mp4");

        TransferClient client = new TransferClient(context);
        client.enqueue(src.toURI().toString(), out.getPath());
        client.enqueue(src.toURI().toString() + ".missing", out.getPath() + "2");
        TransferTask first = client.getTask();
        assertEquals(TransferTask.WAITING, first.getState());

        client.start();
        for (int i = 0; i < 500 && (client.getTask() == first || client.getTask().getState() < TransferTask.DONE); i++) {
            Thread.sleep(10);
        }
        assertEquals(TransferTask.DONE, first.getState());
        assertEquals(5, Files.readAllBytes(out.toPath()).length);
        assertEquals(TransferTask.FAILED, client.getTask().getState());
    }
}
