/*
 * Empty OptionsMarker implementation with no fields or methods.
 */
package ipc.binder;

import markers.OptionsMarker;

public final class ServiceOptions implements OptionsMarker {
}
