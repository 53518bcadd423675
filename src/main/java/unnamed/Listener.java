/*
 * Declares an empty package-private interface; implementing it requires no methods at all.
 */
package unnamed;

interface Listener {
}
