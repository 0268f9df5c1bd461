package in.org.garnoria.buscom.main;

/**
 * Marker for classes that work with the bus command constants. It declares no member.
 */
public interface Constants {
}
