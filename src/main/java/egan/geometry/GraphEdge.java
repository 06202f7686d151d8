package egan.geometry;

/**
 * An edge joining a link of one node with a link of another, or of the same, node.
 */
public class GraphEdge {

    /**
     * Joins link number i of a with link number j of b, both counted from
     * firstLink. If ends is not null, ends[0] and ends[1] receive the two links.
     */
    public GraphEdge(GraphNode a, int i, GraphNode b, int j, GraphNodeLink[] ends) {
        GraphNodeLink la = a.links()[i], lb = b.links()[j];
        // Both ends point at each other; with a equal to b and i equal to j, one link points at
        // itself.
        la.edgeLink = lb;
        lb.edgeLink = la;
        if (ends != null) {
            ends[0] = la;
            ends[1] = lb;
        }
    }
}
