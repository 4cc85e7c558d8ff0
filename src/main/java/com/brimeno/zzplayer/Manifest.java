package com.brimeno.zzplayer;

/**
 * 定义权限常亮的Manifest类
 *
 */
public final class Manifest {

    /**
     * Permission.
     *
     */
    public static final class permission {
        /**
         * {@value}.
         */
        public static final String MEDIASCANNER = "com.brimeno.permission.MEDIASCANNER";
    }
}
