/*
 * A service's states; each new ServiceEntry starts at STARTING.
 */
package unnamed;

public enum ServiceStatus {
    STARTING,
    READY,
    FAILED,
    LOST
}
