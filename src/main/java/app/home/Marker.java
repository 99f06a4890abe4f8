/*
 * Declares an interface with no methods or constants, usable only as a type.
 */
package app.home;

public interface Marker {
}
