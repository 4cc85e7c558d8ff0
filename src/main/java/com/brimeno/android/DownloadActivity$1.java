/*
 * Declares an empty package-private class that has no fields, constructors or methods.
 */
package com.brimeno.android;

class DownloadActivity$1 {
}
