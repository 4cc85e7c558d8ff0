package com.brimeno.zzplayer;

/**
 * 定义权限常亮的Manifest类
 *
 */
public final class Manifest {
}
