package config;

/**
 * The identity of this broker node, handed in by the broker. In a cluster it is the node's name.
 */
public interface InstanceIdentity {

    String getNodeId();
}
