package markers;

/**
 * Stand-in for the Play-services "no options" API marker (sign-in services are not rebuilt).
 */
public interface OptionsMarker {
}
