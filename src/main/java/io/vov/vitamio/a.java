/*
 * Declares a package-private class a with no fields, methods or explicit constructors.
 */
package io.vov.vitamio;

class a {
}
