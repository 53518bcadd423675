/*
 * Declares a package-private interface with no members, so implementers owe no methods.
 */
package unnamed;

interface Pausable {
}
