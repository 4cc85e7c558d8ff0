package com.brimeno.android.data;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * One download task row. The COLUMN_ constants name the columns of the task table.
 */
public class DownloadEngineDB$Task implements BaseColumns, Serializable
{
  public static final String COLUMN_DESC = "desc";
  public static final String COLUMN_ID = "id";
  public static final String COLUMN_PATH = "path";
  public static final String COLUMN_STATUS = "status";
  public static final String COLUMN_THUMBNAIL = "thumbnail";
  public static final String COLUMN_TITLE = "title";
  public static final String COLUMN_URL = "url";
  public static final String COLUMN_TOTAL_SIZE = "total_size";
  public static final String COLUMN_TIME_LENGTH = "time_length";
  public static final String COLUMN_SHOW_NOTIFY = "show_notify";//是否显示通知栏
  public static final String COLUMN_ALLOW_SCANNER = "allow_scanner";//是否允许媒体扫描
  public static final String TABLE_NAME = "task";
  private String desc;
  /**
   * Primary key of the task table, stored in a char(32) column.
   */
  private String id;
  private String path;
  /**
   * getAllTasks deletes tasks with status 4 when it loads them.
   */
  private int status;
  private String thumbnail;
  private String title;
  private String url;
  private long totalSize;
  private long timeLength;
  private boolean showNotify;
  private boolean allowScanner;

  /**
   * A null argument is ignored. totalSize and timeLength are not copied and keep their current
   * values.
   */
  public void copy(DownloadEngineDB$Task task)
  {
    if (task == null)
      return;
    this.id = task.id;
    this.url = task.url;
    this.thumbnail = task.thumbnail;
    this.title = task.title;
    this.desc = task.desc;
    this.path = task.path;
    this.status = task.status;
    this.showNotify = task.showNotify;
    this.allowScanner = task.allowScanner;
  }

  public String getDesc()
  {
    return this.desc;
  }

  public String getId()
  {
    return this.id;
  }

  public String getPath()
  {
    return this.path;
  }

  public int getStatus()
  {
    return this.status;
  }

  public String getThumbnail()
  {
    return this.thumbnail;
  }

  public long getTimeLength() {
    return this.timeLength;
  }

  public String getTitle()
  {
    return this.title;
  }

  public long getTotalSize() {
    return this.totalSize;
  }

  public String getUrl()
  {
    return this.url;
  }

  public boolean isAllowScanner()
  {
    return this.allowScanner;
  }

  public boolean isShowNotify()
  {
    return this.showNotify;
  }

  public void setAllowScanner(boolean allowScanner)
  {
    this.allowScanner = allowScanner;
  }

  public void setDesc(String desc)
  {
    this.desc = desc;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public void setPath(String path)
  {
    this.path = path;
  }

  public void setShowNotify(boolean showNotify)
  {
    this.showNotify = showNotify;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public void setThumbnail(String thumbnail)
  {
    this.thumbnail = thumbnail;
  }

  public void setTimeLength(long timeLength) {
    this.timeLength = timeLength;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public void setTotalSize(long totalSize) {
    this.totalSize = totalSize;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }
}
