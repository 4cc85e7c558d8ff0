package com.brimeno.zzplayer.widget;
