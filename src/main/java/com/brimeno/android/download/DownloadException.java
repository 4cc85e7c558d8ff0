/*
 * Checked exception for download failures, with an optional extra string that only the
 * two-argument constructor sets and that is otherwise null.
 */
package com.brimeno.android.download;

public class DownloadException extends Exception
{
    private String extra;

    public DownloadException(String msg)
    {
        super(msg);
    }

    public DownloadException(String msg, String extra)
    {
        super(msg);

        this.extra = extra;
    }

    public String getExtra()
    {
        return extra;
    }
}
