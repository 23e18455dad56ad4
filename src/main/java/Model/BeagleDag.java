/*
 * Parses a DAG text file, one edge per line (level, marker, parent node, child node, allele,
 * count), into per-level edge and node lists plus one flat edge list with a per-level index range.
 * After reading, it sums edge counts into each child node's total, counts people from level 0, and
 * derives a per-level frequency of allele 1. Accessors then look edges and nodes up by level and
 * index. The edge-pair lists and their level ranges are filled in init from the connected edges of
 * successive levels and read by the transition methods and the test driver.
 */
package Model;

import Utils.Assert;
import Utils.Log;
import Utils.Tokenizer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Reads in a .dag input file to build a DAG of edges and nodes, organised by level.
 * 
 */
public class BeagleDag{
    
    /**
     * Half-open range [start, end) of indices into a flat list, one range per level.
     */
    public static class StartEnd{
        public int start;
        public int end;
        public StartEnd(int start, int end){
            this.start=start;
            this.end=end;
        }
    }
    
    /**
     * A Node of the Directed Acyclic Graph. No transition probabilities are kept.
    */
    public static class Node{
        public int id;
        // TODO review the need for this, can remove many LEVELS if all nodes kept track of their level
        public int level; 
        /**
         * Sum of the counts of all edges whose child index names this node within the same level,
         * filled in after the file is read.
         */
        public int total_count;
        Node(int id, int level){
            this.id=id;
            this.level=level;
        }
    }
    
    /**
     * Edges are generated from the .dag input file. As with Nodes, no probability for a transition is kept;
     * only the counts read from the file.
     */
    public static class Edge{
        public int level;
        public String marker;
        public int parent_node_index;
        public int child_node_index;
        public byte allele;
        /**
         * Count read from the file; the level-0 counts add up to num_people.
         */
        public int count;
    }
    
    // Information on the possible pairs of edges between two successive levels of the DAG
    public static class EdgePair{
        public int level1, level2; // Levels of the edges being paired
        public int edge_index1, edge_index2; // indices for the two edges being paired
        public byte allele1; // Equals allele of edge1.
        public byte allele2; // Equals allele of edge2.
        public double prob; // cross-over probability
    }
    
    /*
     * Data members of BeagleDag
     */
    /** edges_by_level[level][index] = Edge */
    public ArrayList<ArrayList<Edge>> edges_by_level;
    /** nodes_by_level[level][index] = Node */
    public ArrayList<ArrayList<Node>> nodes_by_level;
    public ArrayList<EdgePair> fwd_edge_pairs; // all possible pairs of successive edges
    public ArrayList<StartEnd> fwd_level_coords; // starting and ending indices in fwd_edge_pairs for a level
    public ArrayList<EdgePair> rev_edge_pairs; // same thing flipped
    public ArrayList<StartEnd> rev_level_coords; // starting and ending indices in rev_edge_pairs for a level
    public ArrayList<Edge> edges; // edge objects for all levels in the given order (i.e. each level subsequent)
    public ArrayList<StartEnd> edge_level_coords;  // tells us the start and end in edges array for a level
    
    public int num_people; // number of people in all edges of level 0
    public double[] allele_freqs; // 1 frequency for each level
    
    /**
     * Constructor.
     */
    public BeagleDag(String dag_filename){
        init(dag_filename);
    }
    
    /**
     * Initialize DAG from file dag_filename.
     * @param dag_filename The name of the file containing the dag information to represent the compressed haplotype information
     */
    public void init(String dag_filename){
        Log.log("Loading Beagle DAG file ["+dag_filename+"]");
        Log.enter();
        
        nodes_by_level = new ArrayList<ArrayList<Node>>();
        edges_by_level = new ArrayList<ArrayList<Edge>>();
        edges = new ArrayList<Edge>();
        edge_level_coords = new ArrayList<StartEnd>();

        // Used for the calculation of cross-over probabilities
        fwd_edge_pairs = new ArrayList<EdgePair>();
        fwd_level_coords = new ArrayList<StartEnd>();
        rev_edge_pairs = new ArrayList<EdgePair>();
        rev_level_coords = new ArrayList<StartEnd>();

        try(BufferedReader dag_reader = new BufferedReader(new FileReader(dag_filename))){
            String line;
            // The first line is skipped unconditionally as a header, before any comment stripping.
            dag_reader.readLine();
            int lastlevel = -1;
            while( (line=dag_reader.readLine())!= null){
                // Everything from '#' onward is removed, and lines left empty are skipped.
                line = line.replaceAll("#.*", "");
                if (line.length()==0)
                    continue;
                Tokenizer st = new Tokenizer(line);
                Edge e = new Edge();
                e.level = st.nextInt();
                e.marker =  st.next();
                e.parent_node_index = st.nextInt();
                e.child_node_index = st.nextInt();
                e.allele = (byte)st.nextInt();
                e.count = st.nextInt();
                
                // If it is the first edge of this level
                if (e.level!=lastlevel){
                    // A level's range is only closed when the next level starts. With 3 edges at
                    // level 0 and 2 at level 1, the first level-1 edge adds (0,3), and the final
                    // range (3,5) is added after the loop. Nothing is added at the very first edge
                    // of level 0.
                    if ( edge_level_coords.size()==0 && e.level>0 ){
                        edge_level_coords.add( new StartEnd(0,edges.size()) );
                    }else if(edge_level_coords.size()>0){
                        StartEnd last_v = edge_level_coords.get( edge_level_coords.size()-1 );
                        edge_level_coords.add( new StartEnd(last_v.end, edges.size()) );
                    }
                    // A new per-level list is appended on each level change, so
                    // edges_by_level.get(e.level) below finds the right list only if levels appear
                    // in contiguous runs numbered 0, 1, 2, ... in file order.
                    edges_by_level.add(new ArrayList<Edge>());
                    nodes_by_level.add( new ArrayList<Node>() );
                }
                
                ArrayList<Edge> edges_of_level = edges_by_level.get(e.level);
                ArrayList<Node> nodes_of_level = nodes_by_level.get(e.level);
                
                // Make room for the child node index, then place a fresh child node there
                {
                    // Slots up to the child index are padded with null so that set() can place the
                    // node; a later edge with the same child index replaces it with a fresh node.
                    while (e.child_node_index>=nodes_of_level.size())
                        nodes_of_level.add(null);
                    Node child_node = new Node(e.child_node_index, e.level);
                    nodes_of_level.set(e.child_node_index, child_node);
                }
                edges_by_level.get(e.level).add(e);
                edges.add(e); // edges are kept in the order read
                lastlevel = e.level;
            }
            // Closes the range of the last level. When all edges are at level 0 no range was added
            // yet, so that range starts at 0.
            int last_end = edge_level_coords.size()==0 ? 0 : edge_level_coords.get( edge_level_coords.size()-1 ).end;
            edge_level_coords.add( new StartEnd( last_end, edges.size()) );
            
            //Next, total-counts...
            for (int level = 0; level < edges_by_level.size(); level++){
                // sweep through the edges in the level, count the total count for a node
                ArrayList<Edge> edges_of_level = edges_by_level.get(level);
                ArrayList<Node> nodes_of_level = nodes_by_level.get(level);
                for (Node n : nodes_of_level)
                    n.total_count=0;
                
                // Each edge's count is credited to its child node at the same level. For example,
                // edges with counts 4 and 6 into child 2 give node 2 a total_count of 10.
                for (Edge e: edges_of_level)
                    nodes_of_level.get(e.child_node_index).total_count += e.count;
            }
            
            // Next, the pairs of successive edges: e1 at level t-1 and e2 at level t, where e1's child
            // node is e2's parent node. The forward list runs over e1 then e2, the reverse list over
            // e2 then e1; level 0 gets an empty range in both.
            for (int level = 0; level < edges_by_level.size(); level++){
                int fwd_start = fwd_edge_pairs.size();
                int rev_start = rev_edge_pairs.size();
                int num_prev = level==0 ? 0 : edges_by_level.get(level-1).size();
                int num_this = edges_by_level.get(level).size();
                for (int i = 0; i < num_prev; i++)
                    for (int j = 0; j < num_this; j++)
                        addEdgePair(fwd_edge_pairs, level, i, j);
                for (int j = 0; j < num_this; j++)
                    for (int i = 0; i < num_prev; i++)
                        addEdgePair(rev_edge_pairs, level, i, j);
                fwd_level_coords.add( new StartEnd(fwd_start, fwd_edge_pairs.size()) );
                rev_level_coords.add( new StartEnd(rev_start, rev_edge_pairs.size()) );
            }
            
            // calculate number of people
            for(Edge e: edges_by_level.get(0))
                num_people += e.count;
            // note num_people may differ across levels
            
            //NEXT, allele freqs...
            allele_freqs = new double[edges_by_level.size()];
            for (int level = 0; level < edges_by_level.size(); level++){
                double count = 0;
                for (Edge e : edges_by_level.get(level)){
                    // Only edges whose allele code is 1 count toward the frequency: allele-1
                    // counts of 30 and 10 with num_people 100 give 0.4 for that level.
                    if ( e.allele == 1 ){
                        count += e.count;
                    }
                }
                double p_allele = count / num_people;
                allele_freqs[level] = p_allele;
            }
            
        }
        catch (Exception ex){
            // Any read or parse failure stops the load, so no half-built DAG reaches the caller.
            throw new RuntimeException("Cannot load Beagle DAG file ["+dag_filename+"]", ex);
        }
        Log.exit();
    }
    
    /**
     * Adds the pair of edge index1 at level2-1 and edge index2 at level2 when they are connected;
     * prob is the chance of taking edge2 from their shared node, its count over the node's total
     * count, with an empty node giving 0.
     */
    private void addEdgePair(ArrayList<EdgePair> pairs, int level2, int index1, int index2){
        Edge e1 = edges_by_level.get(level2-1).get(index1);
        Edge e2 = edges_by_level.get(level2).get(index2);
        if (e1.child_node_index != e2.parent_node_index)
            return;
        EdgePair p = new EdgePair();
        p.level1 = level2-1;
        p.level2 = level2;
        p.edge_index1 = index1;
        p.edge_index2 = index2;
        p.allele1 = e1.allele;
        p.allele2 = e2.allele;
        int total_count = nodes_by_level.get(level2-1).get(e1.child_node_index).total_count;
        p.prob = total_count==0 ? 0 : (double)e2.count / total_count;
        pairs.add(p);
    }
    
    public int numLevels(){
        return edges_by_level.size();
    }
    
    /**
     * Takes the marker name from the level's first edge, so the level must have at least one edge;
     * the name is read from that edge alone.
     */
    public String getMarker(int that_level){
        ArrayList<Edge> edges_of_level = edges_by_level.get(that_level);
        Edge e = edges_of_level.get(0);
        return e.marker;
    }
    
    /**
     * Maps a level-local index to the flat edges list through the level's range; out-of-range
     * indices are rejected by Assert.Msg.
     */
    public Edge getEdge(int that_level, int that_index){
        StartEnd v = edge_level_coords.get(that_level);
        int num_edges = v.end-v.start;
        Assert.Msg( that_index>=0 && that_index<num_edges, "Illegal edge index "+that_index+" num_edges="+num_edges+" for level="+that_level   );
        return edges.get(v.start+that_index);
    }
    
    /**
     * Returns whatever sits in that slot, which is null if no edge at that level named the index
     * as its child.
     */
    public Node getNode(int that_level, int that_index){
        return nodes_by_level.get(that_level).get(that_index);
    }
    
    /**
     * An edge's parent node is a child node of the level before; level 0 leaves the unstored root.
     */
    public Node getParentNode(Edge e){
        return nodes_by_level.get(e.level-1).get(e.parent_node_index);
    }
    
    public Node getChildNode(Edge e){
        return nodes_by_level.get(e.level).get(e.child_node_index);
    }
    
    public int numEdgesAtLevel(int that_level){
        StartEnd v = edge_level_coords.get(that_level);
        return v.end-v.start;
    }
    
    /**
     * Level 0 has no preceding level, so its transitions are counted as its edges; later levels
     * use the width of their range in fwd_level_coords.
     */
    public int numFwdTransitions(int that_level){
        if (that_level==0)
            return numEdgesAtLevel(0);
        
        StartEnd v = fwd_level_coords.get(that_level);
        return v.end-v.start;
    }
    
    /**
     * An index outside numFwdTransitions for the level logs a message and ends the process with
     * status -1.
     */
    public double probFwd(int that_level, int pair_index){
        if (pair_index<0 || pair_index>=numFwdTransitions(that_level)){
            Log.log("Illegal pair_index in probFwd");
            System.exit(-1);
        }
        StartEnd v = fwd_level_coords.get(that_level);
        return fwd_edge_pairs.get(v.start+pair_index).prob;
    }
    
    /**
     * Prints the loaded DAG for a quick manual check.
     */
    public static void main(String[] args){
        // Expects exactly one argument, the DAG file. It prints each level twice, once from the
        // flat list through edge_level_coords and once from edges_by_level, so the two views can
        // be compared. It then lists the forward pairs from level 1 on.
        Log.log("================================================================================");
        Log.log("\tTesting BeagleDag");
        Log.log("================================================================================");
        Log.enter();
        if ( args.length != 1 || args[0].equals("-h") ){
            Log.log("Usage: Model.BeagleDag <beagle.dag>"); System.exit(-1);
        }
        try{
            BeagleDag dag = new BeagleDag(args[0]);
            
            // Test edges per level
            Log.log("Printing edges by level........ ");
            for (int l = 0; l < dag.edge_level_coords.size(); l++){
                Log.log("Level "+l+" by edges");
                int level_start = dag.edge_level_coords.get(l).start;
                int level_end = dag.edge_level_coords.get(l).end;
                for (int edge_index = level_start ; edge_index< level_end ; edge_index++){
                    BeagleDag.Edge e = dag.edges.get(edge_index);
                    System.out.println(""+  e.level+"\t" + e.marker+"\t" +
                            e.parent_node_index +"\t" + e.child_node_index+"\t"+e.allele+"\t"+e.count);
                }
                
                Log.log("Level "+l+" by edges_by_level");
                for (int edge_index = 0 ; edge_index < dag.edges_by_level.get(l).size() ; edge_index++){
                    BeagleDag.Edge e = dag.edges_by_level.get(l).get(edge_index);
                    System.out.println(""+ e.level+"\t" + e.marker+"\t" +
                            e.parent_node_index +"\t" + e.child_node_index+"\t"+ e.allele+"\t"+e.count);
                }
            }
            Log.log("");
            
            // Test the forward edge pairs
            ArrayList<BeagleDag.EdgePair> fwd_edge_pairs = dag.fwd_edge_pairs;
            Log.log("Forward loop test:"); Log.enter();
            Log.log("Found "+fwd_edge_pairs.size()+" pairs total");
            // Starts at 1 because each pair links an edge at one level with an edge at the next.
            for ( int t_plus_1 = 1; t_plus_1 < dag.edges_by_level.size(); t_plus_1++){
                Log.log("t+1 = "+t_plus_1);
                int level_start = dag.fwd_level_coords.get(t_plus_1).start;
                int level_end = dag.fwd_level_coords.get(t_plus_1).end;
                Log.log ("level_start: "+level_start+" level_end: "+level_end);
                for (int pair_index = level_start; pair_index < level_end; pair_index++){
                    EdgePair p = dag.fwd_edge_pairs.get(pair_index);
                    Log.log( "Pair: prev edge index = "+p.edge_index1+ "  edge index = " + p.edge_index2+" (levels= "+
                            p.level1+","+p.level2+"), prob= " + p.prob );
                }
            }
            Log.exit();

        }
        catch(Exception e){
            e.printStackTrace();
        }
        Log.exit();
        Log.log("Done.");
    }
    
}
