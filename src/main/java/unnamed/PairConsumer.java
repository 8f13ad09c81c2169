/*
 * Callback interface that receives a pair of snapshots together.
 */
package unnamed;

public interface PairConsumer {
    void accept(Snapshot snapshot1, Snapshot snapshot2);
}
