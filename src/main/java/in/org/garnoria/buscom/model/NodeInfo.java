package in.org.garnoria.buscom.model;

import java.io.Serializable;

/**
 * Information block of a node; no value of it is read yet.
 */
public class NodeInfo implements Serializable {
}
