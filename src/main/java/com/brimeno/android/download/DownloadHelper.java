/*
 * Static entry point to the download service, plus a shared in-memory cache. Each task command
 * builds an explicit intent for DownloadService whose int extra "type" selects the action: 1 start
 * all, 2 add, 3 pause, 4 resume, 5 delete, 6 toggle, 7 options, 8 stop. Commands that name a task
 * also carry its "id". The cache is a SparseArray of DownloadMessage, guarded by locking on the
 * array itself. The network and storage flags use the class lock instead, so the two locks never
 * block each other.
 */
package com.brimeno.android.download;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.brimeno.android.data.DownloadEngineDB;

import java.util.ArrayList;

public final class DownloadHelper
{
    /**
     * Keyed by int. loadAllTasks fills the keys by list position, while putDownloadMessage and
     * deleteDownloadMessage use whatever key the caller passes.
     */
    private static SparseArray tasks;

    private static boolean networkAvailable;
    private static boolean storageLow;

    static
    {
        tasks = new SparseArray();
        networkAvailable = true;
        storageLow = false;
    }

    /**
     * The task record travels inside the intent through DownloadValues.setTask.
     */
    public static void addNewTask(Context context, DownloadEngineDB.Task task)
    {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("type", 2);
        DownloadValues.setTask(intent, task);
        context.startService(intent);
    }

    public static void clearTasks()
    {
        synchronized(tasks)
        {
            tasks.clear();
        }
    }

    public static void deleteDownloadMessage(int id)
    {
        synchronized(tasks)
        {
            tasks.remove(id);
        }
    }

    public static void deleteTask(Context context, String id)
    {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("type", 5);
        intent.putExtra("id", id);
        context.startService(intent);
    }

    /**
     * Returns the shared array itself, not a copy. The lock is held only for the return, so a
     * caller that reads it while others may write must synchronize on the array.
     */
    public static SparseArray getTasks()
    {
        synchronized(tasks)
        {
            return tasks;
        }
    }

    public static synchronized boolean isNetworkAvalable()
    {
        return networkAvailable;
    }

    public static synchronized boolean isStorageLow()
    {
        return storageLow;
    }

    /**
     * Reads every stored task into a new list, then replaces the whole cache with a
     * DownloadMessage built from each row, keyed by position: three rows become keys 0, 1 and 2.
     * The keys only rise, which suits SparseArray.append. The returned list holds the original
     * rows.
     */
    public static ArrayList loadAllTasks(Context context)
    {
        ArrayList<DownloadEngineDB.Task> list = new ArrayList();
        DownloadEngineDB.getAllTasks(context, list);
        synchronized(tasks)
        {
            tasks.clear();
            int idx = 0;
            for(DownloadEngineDB.Task task : list)
            {
                DownloadMessage dm = new DownloadMessage(task);
                tasks.append(idx, dm);
                idx++;
            }
        }
        return list;
    }

    public static void pauseTask(Context context, String id)
    {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("type", 3);
        intent.putExtra("id", id);
        context.startService(intent);
    }

    public static void putDownloadMessage(int id, DownloadMessage task)
    {
        synchronized(tasks)
        {
            tasks.put(id, task);
        }
    }

    public static void resumeTask(Context context, String id)
    {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("type", 4);
        intent.putExtra("id", id);
        context.startService(intent);
    }

    public static synchronized void setNetworkAvalable(boolean avalable)
    {
        networkAvailable = avalable;
    }

    public static void setOption(Context context, boolean allow_mobile, boolean allow_roming, String clsName)
    {
        Intent intent = new Intent(context, DownloadService.class);
        // caller_packname is always this context's own package name; only the class name comes
        // from the caller.
        intent.putExtra("type", 7).putExtra("allow_mobile", allow_mobile).putExtra("allow_roming", allow_roming).putExtra("caller_packname", context.getPackageName()).putExtra("caller_clsname", clsName);
        context.startService(intent);
    }

    public static synchronized void setStorageLow(boolean low)
    {
        storageLow = low;
    }

    public static void startAllTask(Context context)
    {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("type", 1);
        context.startService(intent);
    }

    public static void stop(Context context)
    {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("type", 8);
        context.startService(intent);
    }

    public static void toggleTask(Context context, String id)
    {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("type", 6);
        intent.putExtra("id", id);
        context.startService(intent);
    }
}
