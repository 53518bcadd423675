/*
 * An empty package-private interface that declares no constants and no methods.
 */
package unnamed;

interface CanvasConstants {
}
