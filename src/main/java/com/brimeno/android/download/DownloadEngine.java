/*
 * Manages download tasks. The public add, pause, resume and delete calls become messages that
 * DownloadHandler handles one at a time on a dedicated HandlerThread. Each handled command updates
 * the id-to-task map and the TaskQueue, then posts listener callbacks to the caller's Handler.
 * startManage hands the queue to a TaskManageThread, and requestFinish stops that thread and the
 * command looper. Lookups such as hasTask, pause and resume read the map on the calling thread, so
 * they see a task only after its add command has run.
 */
package com.brimeno.android.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.brimeno.android.data.DownloadEngineDB;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DownloadEngine {

  /**
   * Event codes given to dispatchEvent. Only ADDED, PAUSED, RESUMED, DELETED and ERROR reach a
   * listener method there; PROGRESS and COMPLETED match no case and cause no call.
   */
  public static final int EVENT_PROGRESS = 6;
  public static final int EVENT_ADDED = 1;
  public static final int EVENT_COMPLETED = 2;
  public static final int EVENT_PAUSED = 3;
  public static final int EVENT_RESUMED = 4;
  public static final int EVENT_DELETED = 5;
  public static final int EVENT_ERROR = 7;

  private Context context;

  private boolean allowMobile = true;

  private boolean allowRoming = true;

  private String callerPackName = "";

  private String callerClsName = "";

  /**
   * Maps task id to DownloadTask. It is written on the command thread and by removeTask on the
   * caller's thread; Hashtable's methods are synchronized, so each single call is atomic across
   * those threads.
   */
  Hashtable tasks;

  /**
   * Add and resume commands put tasks here, and pause, delete, resume and removeTask take them
   * off. startManage hands this queue to the TaskManageThread.
   */
  TaskQueue taskQueue;

  private TaskManageThread manageThread;

  private DownloadHandler handler;

  /**
   * Handler supplied by the caller, on which listener callbacks run; when it is null, no events
   * are delivered at all.
   */
  private Handler eventHandler;

  /**
   * Set by startManage and cleared by requestFinish, so the manage thread is only stopped if it
   * was started.
   */
  private boolean running = false;

  public DownloadEngine(Context context, Handler handler) {
    this.context = context;
    this.eventHandler = handler;

    tasks = new Hashtable();
    taskQueue = new TaskQueue();
    // All commands run on this one looper thread in the order they were sent, so the handleMessage
    // cases never overlap one another.
    HandlerThread handlerThread = new HandlerThread("DownlaodManagerThread");
    handlerThread.start();
    Looper looper = handlerThread.getLooper();
    this.handler = new DownloadHandler(looper, this);
  }

  /**
   * Queues a command for DownloadHandler and returns at once, before the command has run.
   */
  private void sendCommand(int what, int arg1, int arg2, Object obj) {
    Message msg = new Message();
    msg.what = what;
    msg.arg1 = arg1;
    msg.arg2 = arg2;
    msg.obj = obj;
    handler.sendMessage(msg);
  }

  /**
   * Posts an event for the task's listener to the event handler.
   */
  private void dispatchEvent(final DownloadTask task, final int eventType, String extra,
      final Throwable error) {
    if (eventHandler != null) {
      eventHandler.post(new Runnable() {
        public void run() {
          DownloadTaskListener listener = task.getListener();
          // The instanceof test also turns away a null listener.
          if (!(listener instanceof DownloadTaskListener)) { return; }
          switch (eventType) {
            case DownloadEngine.EVENT_ADDED:
              listener.queuedTask(task);
              break;
            case DownloadEngine.EVENT_PAUSED:
              listener.pausedDownload(task);
              break;
            case DownloadEngine.EVENT_RESUMED:
              listener.resumedDownload(task);
              break;
            case DownloadEngine.EVENT_DELETED:
              listener.deletedDownload(task);
              break;
            case DownloadEngine.EVENT_ERROR:
              listener.errorDownload(task, error);
              break;
          }
        }
      });
    }
  }

  /**
   * The setters return this so calls can be chained; the two flags and the caller names are only
   * stored and returned in this class.
   */
  public DownloadEngine setAllowMobile(boolean allowMobile) {
    this.allowMobile = allowMobile;

    return this;
  }

  public boolean isAllowMobile() {
    return allowMobile;
  }

  public DownloadEngine setAllowRoming(boolean allowRoming) {
    this.allowRoming = allowRoming;

    return this;
  }

  public boolean isAllowRoming() {
    return allowRoming;
  }

  public String getCallerPackName() {
    return callerPackName;
  }

  public DownloadEngine setCallerPackName(String callerPackName) {
    this.callerPackName = callerPackName;

    return this;
  }

  public String getCallerClsName() {
    return callerClsName;
  }

  public DownloadEngine setCallerClsName(String callerClsName) {
    this.callerClsName = callerClsName;

    return this;
  }

  Handler getEventHandler() {
    return eventHandler;
  }

  public boolean hasTask(String id) {
    return tasks.containsKey(id);
  }

  public boolean hasAnyTask() {
    return tasks.size() > 0;
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Returns before the task is in the map. A duplicate id is reported to the task's listener as an
   * error once the command runs.
   */
  public void addTask(DownloadTask task) {
    sendCommand(DownloadHandler.MSG_ADD, 0, 0, task);
  }

  /**
   * The task is looked up on the calling thread, so a pause sent right after addTask for the same
   * id does nothing if the add has not run yet. restoreTasks avoids the lookup by sending
   * MSG_PAUSE with the task object itself.
   */
  public void pause(String id) {
    DownloadTask task = (DownloadTask) tasks.get(id);

    if (task != null) {
      sendCommand(DownloadHandler.MSG_PAUSE, 0, 0, task);
    }
  }

  public void reBroadcastAddAllTask() {
    sendTaskChanged();
  }

  public void resume(String id) {
    DownloadTask task = (DownloadTask) tasks.get(id);

    if (task != null) {
      sendCommand(DownloadHandler.MSG_RESUME, 0, 0, task);
    }
  }

  /**
   * Requests deletion on the manager thread: the task is cancelled and removed from map and queue.
   */
  public DownloadTask delete(String id) {
    DownloadTask task = (DownloadTask) tasks.get(id);

    if (task != null) {
      sendCommand(DownloadHandler.MSG_DELETE, 0, 0, task);
    }

    // Returns the task found, or null, while its removal is still pending on the command thread.
    return task;
  }

  /**
   * Removes the task from map and queue right away.
   */
  public DownloadTask removeTask(String id) {
    // Unlike delete, this neither cancels the task nor sends an event.
    DownloadTask task = (DownloadTask) tasks.remove(id);

    if (task != null) taskQueue.removeTask(task);

    return task;
  }

  public boolean toggleTask(String id) {
    DownloadTask task = (DownloadTask) tasks.get(id);

    if (task == null) {
      return false;
    }

    // Status 1 is the downloading state set by a started task, so it is paused; any other status
    // is resumed. Example: a paused task at status 2 goes through MSG_RESUME, which queues a copy
    // at status 0.
    if (task.getDownloadStatus() == 1) {
      pause(id);
    } else {
      resume(id);
    }

    return true;
  }

  /**
   * Rows with status 2 come back paused. Rows with status 0, 1 or 3 are queued again; their stored
   * status is set first, but MSG_ADD resets it to 0. Rows with any other status are skipped.
   */
  public void restoreTasks(DownloadTaskListener listener, List list)
      throws MalformedURLException {
    DownloadTask dTask;
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      DownloadEngineDB.Task task = (DownloadEngineDB.Task) iter.next();

      if (task.getStatus() == 2) {
        dTask = new DownloadTask(context, this, task.getUrl(), task.getTitle(),
            task.getPath(), listener);
        dTask.setId(task.getId());
        dTask.setDesc(task.getDesc());
        dTask.setTotalSize(task.getTotalSize());
        dTask.setDownloadStatus(task.getStatus());
        dTask.setThumbnail(task.getThumbnail());
        dTask.setShowNotify(task.isShowNotify());
        dTask.setAllowScanner(task.isAllowScanner());
        // Cancelled before it is queued, so it never starts; the pause goes after the add.
        dTask.cancel();
        addTask(dTask);
        sendCommand(DownloadHandler.MSG_PAUSE, 0, 0, dTask);
      } else if ((task.getStatus() == 0) || (task.getStatus() == 1)
          || (task.getStatus() == 3)) {
        dTask = new DownloadTask(context, this, task.getUrl(), task.getTitle(),
            task.getPath(), listener);
        dTask.setId(task.getId());
        dTask.setDesc(task.getDesc());
        dTask.setTotalSize(task.getTotalSize());
        dTask.setDownloadStatus(task.getStatus());
        dTask.setShowNotify(task.isShowNotify());
        dTask.setThumbnail(task.getThumbnail());
        dTask.setAllowScanner(task.isAllowScanner());
        addTask(dTask);
      }
    }

    // Posted behind the add commands, so receivers find the restored tasks.
    handler.post(new Runnable() {
      public void run() {
        sendTaskChanged();
      }
    });
  }

  /**
   * The broadcast carries no extras, so receivers learn only that the task set changed and must
   * read the tasks themselves.
   */
  public void sendTaskChanged() {
    Intent intent = new Intent("com.brimeno.android.download.ACTION_TASK_CHAGED");
    context.sendBroadcast(intent);
  }

  /**
   * Starts the thread that is given taskQueue and marks the engine running; requestFinish undoes
   * both.
   */
  public void startManage() {
    manageThread = new TaskManageThread(taskQueue);
    manageThread.start();
    running = true;
  }

  public void requestFinish() {
    // Stopping the tasks only acts after startManage.
    if (running) {
      running = false;
      manageThread.requestFinish();
    }
    // The command thread ends with the engine.
    handler.getLooper().quit();
  }

  /**
   * Runs the engine's commands on the manager thread.
   */
  private static class DownloadHandler extends Handler {

    private static final int MSG_ADD = 0;
    private static final int MSG_PAUSE = 1;
    private static final int MSG_RESUME = 2;
    private static final int MSG_DELETE = 3;
    /**
     * The engine is held only weakly, so pending messages do not keep it reachable.
     */
    private final WeakReference engineRef;

    public DownloadHandler(Looper l, DownloadEngine engine) {
      super(l);
      engineRef = new WeakReference(engine);
    }

    @Override
    public void handleMessage(Message msg) {
      DownloadEngine engine = (DownloadEngine) engineRef.get();
      DownloadTask task = (DownloadTask) msg.obj;
      switch (msg.what) {
        case MSG_ADD:
          String id = task.getId();
          DownloadTask dTask = (DownloadTask) engine.tasks.get(id);
          // A duplicate id leaves the existing entry untouched. The new task is neither stored nor
          // queued, and its listener gets EVENT_ERROR with the URL followed by the existing task's
          // status description.
          if (dTask != null) {
            engine.dispatchEvent(task, DownloadEngine.EVENT_ERROR, id,
                new DownloadException(task.getUrl() + dTask.getDownloadStatusDesc()));
          }
          else {
            engine.tasks.put(id, task);
            // Waiting before it is queued: a started task has already set itself downloading.
            task.setDownloadStatus(0);
            engine.taskQueue.putTask(task);
            engine.dispatchEvent(task, DownloadEngine.EVENT_ADDED, id, null);
          }
          break;
        case MSG_PAUSE:
          // The task is cancelled, then taken off the queue, then set to status 2. toggleTask
          // reads that status as not downloading, so the next toggle resumes it.
          task.cancel();
          id = task.getId();
          engine.taskQueue.removeTask(task);
          task.setDownloadStatus(2);
          engine.dispatchEvent(task, DownloadEngine.EVENT_PAUSED, id, null);
          break;
        case MSG_RESUME:
          try {
            // The task is replaced by a copy, and put overwrites the map entry under the same id.
            // A task still waiting or running is cancelled and taken off the queue first, so only
            // the copy downloads. If copying fails, the original task is queued again with its
            // status unchanged.
            DownloadTask copy = task.copy();
            task.cancel();
            engine.taskQueue.removeTask(task);
            task = copy;
            task.setDownloadStatus(0);
          } catch (MalformedURLException e) {
          }
          id = task.getId();
          engine.tasks.put(id, task);
          engine.taskQueue.putTask(task);
          engine.dispatchEvent(task, DownloadEngine.EVENT_RESUMED, id, null);
          break;
        case MSG_DELETE:
          // The task is cancelled, then dropped from both map and queue; the listener still
          // receives the removed task object.
          task.cancel();
          id = task.getId();
          engine.tasks.remove(id);
          engine.taskQueue.removeTask(task);
          engine.dispatchEvent(task, DownloadEngine.EVENT_DELETED, id, null);
          break;
      }
    }
  }
}
