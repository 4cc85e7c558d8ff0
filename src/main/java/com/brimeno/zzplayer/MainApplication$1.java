/*
 * Empty class with no members, declared in the same package as MainApplication.
 */
package com.brimeno.zzplayer;

class MainApplication$1 {
}
