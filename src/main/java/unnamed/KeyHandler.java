/*
 * Declares an empty package-private interface, so implementing classes owe no methods.
 */
package unnamed;

interface KeyHandler {
}
