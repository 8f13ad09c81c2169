/*
 * Pairs a TrieNode with an int change in size, sizeDelta.
 */
package unnamed;

public final class NodeUpdate {
    public final TrieNode node;
    public final int sizeDelta;

    public NodeUpdate(final TrieNode node, final int sizeDelta) {
        this.node = node;
        this.sizeDelta = sizeDelta;
    }
}
