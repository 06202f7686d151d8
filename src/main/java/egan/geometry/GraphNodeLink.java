package egan.geometry;

/**
 * One link of a node's ring: an end of an edge, or a free place for one.
 */
public class GraphNodeLink {

    /**
     * The node that owns this link.
     */
    public GraphNode node;
    /**
     * The next link in the owner's ring.
     */
    public GraphNodeLink next;
    /**
     * The link at the other end of this link's edge, null while there is none.
     */
    public GraphNodeLink edgeLink;
    /**
     * The place of this link in its ring, as set by GraphNode.numberRing.
     */
    public int ringNumber;
}
