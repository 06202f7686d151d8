package egan.geometry;

import java.util.Arrays;

/**
 * A node of a graph, whose links form a ring: firstLink, its next, and so on,
 * the last link's next leading back to firstLink.
 */
public class GraphNode {

    /**
     * A number for the caller's use.
     */
    public int ID;
    /**
     * The current number of links.
     */
    public int valence;
    /**
     * The object the node carries.
     */
    public Object extra;
    /**
     * The first link of the ring, null when there are none.
     */
    public GraphNodeLink firstLink;

    /**
     * A node carrying extra, with valence new links. If links is not null,
     * it receives them in ring order; if numbered, the ring is numbered.
     */
    public GraphNode(GraphNodeLink[] links, Object extra, boolean numbered, int valence) {
        this.extra = extra;
        GraphNodeLink[] ring = new GraphNodeLink[valence];
        for (int j = 0; j < valence; j++) {
            ring[j] = new GraphNodeLink();
        }
        if (links != null) {
            // links must hold at least valence entries; they are filled in the same order setRing
            // uses.
            System.arraycopy(ring, 0, links, 0, valence);
        }
        setRing(ring);
        if (numbered) {
            numberRing();
        }
    }

    /**
     * Sets each link's ringNumber to its place in the ring, 0 for firstLink.
     */
    public void numberRing() {
        GraphNodeLink l = firstLink;
        // Walks exactly valence steps, so valence must match the ring; with no links nothing
        // changes.
        for (int j = 0; j < valence; j++) {
            l.ringNumber = j;
            l = l.next;
        }
    }

    /**
     * Removes the links joining this node to other, at both ends; with other
     * equal to this node, the pairs of links joining it to itself. The other
     * links keep their order.
     */
    public void destroyLinksWith(GraphNode other) {
        // Dropped links keep their node, next and edgeLink fields; only the two rings change. With
        // other equal to this, the first call already removes both ends of each loop.
        other.setRing(other.linksNotTo(this));
        setRing(linksNotTo(other));
    }

    /**
     * Removes the links joining this node to other, then takes other's
     * remaining links into this node's ring: before this node's own if
     * otherFirst, after them if not. Other is left with no links.
     */
    public void mergeWith(GraphNode other, boolean otherFirst) {
        destroyLinksWith(other);
        // Taken after the destroy step, so the links joining the two nodes are already gone.
        GraphNodeLink[] first = (otherFirst ? other : this).links();
        GraphNodeLink[] second = (otherFirst ? this : other).links();
        GraphNodeLink[] ring = new GraphNodeLink[first.length + second.length];
        System.arraycopy(first, 0, ring, 0, first.length);
        System.arraycopy(second, 0, ring, first.length, second.length);
        other.setRing(new GraphNodeLink[0]);
        // setRing makes this node the owner of every taken link.
        setRing(ring);
    }

    /**
     * The links in ring order.
     */
    GraphNodeLink[] links() {
        // A fresh array each call, so callers may overwrite it.
        GraphNodeLink[] ring = new GraphNodeLink[valence];
        GraphNodeLink l = firstLink;
        for (int j = 0; j < valence; j++) {
            ring[j] = l;
            l = l.next;
        }
        return ring;
    }

    /**
     * The links, in ring order, whose edges do not lead to other.
     */
    private GraphNodeLink[] linksNotTo(GraphNode other) {
        GraphNodeLink[] ring = links();
        int count = 0;
        for (GraphNodeLink l : ring) {
            // Free links, with no edge, are always kept.
            if (l.edgeLink == null || l.edgeLink.node != other) {
                ring[count++] = l;
            }
        }
        return Arrays.copyOf(ring, count);
    }

    /**
     * Makes the given links this node's ring, in the given order.
     */
    private void setRing(GraphNodeLink[] ring) {
        valence = ring.length;
        firstLink = valence > 0 ? ring[0] : null;
        for (int j = 0; j < valence; j++) {
            ring[j].node = this;
            // The modulo closes the ring: the last link leads to the first, and a lone link to
            // itself. With no links firstLink is null.
            ring[j].next = ring[(j + 1) % valence];
        }
    }
}
