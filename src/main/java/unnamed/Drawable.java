/*
 * Declares a package-private interface with no members, so implementing it requires no methods.
 */
package unnamed;

interface Drawable {
}
