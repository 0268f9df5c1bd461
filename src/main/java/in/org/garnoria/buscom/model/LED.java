package in.org.garnoria.buscom.model;

import java.io.Serializable;

/**
 * LED data of a node; no value of it is read yet.
 */
public class LED implements Serializable {
}
