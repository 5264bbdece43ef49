// Stand-in for the host platform: the state of the scene graph, passed through unread.
package de.bramelin.graph;

/**
 * The state of the graph that an evaluation runs in.
 */
public class GraphState
{
}
