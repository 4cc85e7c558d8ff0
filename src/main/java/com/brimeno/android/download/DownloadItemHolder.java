/*
 * Holds the name, description and status texts, progress bar, and pause and delete buttons of one
 * download row.
 */
package com.brimeno.android.download;

import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadItemHolder
{
    public ImageButton mButtonDelete;
    public ImageButton mButtonPause;
    public ProgressBar mProgress;
    public TextView mTextViewDesc;
    public TextView mTextViewName;
    public TextView mTextViewStatus;
}
