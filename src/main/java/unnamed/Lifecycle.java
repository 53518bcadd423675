/*
 * Declares a package-private interface without members, so implementing it adds no obligations.
 */
package unnamed;

interface Lifecycle {
}
