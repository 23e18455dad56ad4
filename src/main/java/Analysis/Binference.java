package Analysis;

import Model.AlleleMap;
import Model.BeagleDag;
import Model.GeneticMap;
import Model.Genotypes;
import Model.Haplotypes;
import Model.IndividualList;
import Model.MarkerMap;
import Model.OriginMap;
import Model.Parameters;
import Model.PhysicalMap;

import Persistency.Factories.AlleleMapFactory;
import Persistency.Factories.GeneticMapFactory;
import Persistency.Factories.GenotypesFactory;
import Persistency.Factories.HaplotypesFactory;
import Persistency.Factories.IndividualListFactory;
import Persistency.Factories.MarkerMapFactory;
import Persistency.Factories.OriginMapFactory;
import Persistency.Factories.PhysicalMapFactory;

import Utils.Assert;
import Utils.BinferenceUtils;
import Utils.Log;
import Utils.Tokenizer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class Binference {
    /****************************** Utility Methods *******************************/
    public static double fudge = 0.001;
    /**
     * Fails through Assert.Msg when the two values differ by fudge or more; with fudge 0.001,
     * 0.9995 against 1.0 passes and 0.998 against 1.0 fails.
     */
    public static void AssertSimilar(double prob1, double prob2) {
	if(Math.abs(prob1-prob2) >= fudge) {
	    Assert.Msg(false, "AssertSimilar(prob1=" + prob1 + ", prob2=" + prob2 + ") failed.");
	}
    }

    /**
     * NaN and any value outside [0,1] fail.
     */
    public static void AssertIsProb(double prob) {
	if(Double.isNaN(prob) || prob < 0 || prob > 1) {
	    Assert.Msg(false, "Expected value to be a probability: " + prob);
	}
    }

    /**
     * Only NaN and positive values fail, so negative infinity, the log of a zero probability, is
     * accepted in Viterbi tables.
     */
    public static void AssertIsLogProb(double prob) {
	if(Double.isNaN(prob) || prob > 0) {
	    Assert.Msg(false, "Expected value to be a log probability: " + prob);
	}
    }

    /********************************** New Class ***********************************/
    public static class Z {
	/**
	 * anc indexes dags and mix_pi, track is an edge index within that DAG's level, and t is a
	 * level.
	 */
	public int anc, track, t;

	/**
	 * i selects the DAG, i.e. the ancestry, and j the edge within a level of that DAG.
	 */
	public Z(int i, int j, int tt) {
	    anc = i;
	    track = j;
	    t = tt;
	}
	/**
	 * The track is printed under the label e.
	 */
	public String toString() {
	    return "[a=" + anc + " e=" + track + " t=" + t + "]";
	}
    }

    /********************************** New Class ***********************************/
    public double geno_err = 0.01;
    /**
     * Holds one individual's genotype bytes, read by marker name through the marker map's index.
     */
    public static class Indiv {
	public byte[] genos;
	public MarkerMap marker_map;
	public Indiv(byte[] genos1, MarkerMap marker_map1) {
	    genos = genos1;
	    marker_map = marker_map1;
	}
	/**
	 * Values run from -1 to 2; -1 is treated as missing by probGenoGivenZs, and 0 to 2 are matched
	 * against the sum of the two haplotype alleles.
	 */
	public byte getGeno(String marker) {
	    int marker_idx = marker_map.getMarkerIdx(marker);
	    byte g = genos[marker_idx];
	    Assert.Msg(g >= -1 && g <= 2, "Illegal geno " + g + " for marker " + marker);
	    return g;
	}
    }

    /******************** Utility methods for getting parameters out **********************/
    public int numLevels() { return dags[0].numLevels(); }
    /**
     * Highest valid level index, where the backward pass starts.
     */
    public int lastLevel() { return numLevels()-1;}
    /**
     * Marker names come from the first DAG; init checks that every DAG agrees at every level.
     */
    public String getMarker(int t) { return dags[0].getMarker(t); }

    /******************** Initialization of inference *********************************/
    public void init() throws Exception {
	// mix_pi holds one weight per ancestry and is indexed by Z.anc, so it needs at least as many
	// entries as there are DAG files.
	mix_lambda = params.getDouble("mix_lambda");
	mix_pi = Tokenizer.splitToDoubles(params.getString("mix_pi"));

	// Maps load in dependency order: the physical map needs the marker map and the genetic map
	// needs the physical map.
	marker_map = MarkerMapFactory.loadMarkerMap(params.getString("marker_map"));
	physical_map = PhysicalMapFactory.loadPhysicalMap(marker_map, params.getString("physical_map"));
	genetic_map = GeneticMapFactory.loadGeneticMap(physical_map, params.getString("genetic_map"));

	// The position of a DAG file in the list becomes its ancestry index.
	dag_files = Tokenizer.splitToStrings(params.getString("dag_files"));
	dags = new BeagleDag[dag_files.length];
	for(int i = 0; i < dag_files.length; i++)
	    dags[i] = new BeagleDag(dag_files[i]);

	// Capacity alone does not permit set(t, ...), so the following loop pads each list with nulls
	// until its size equals numLevels.
	vit_path = new ArrayList<int[][][]>(numLevels());
	alpha_scaled = new ArrayList<double[][]>(numLevels());
	beta_scaled = new ArrayList<double[][]>(numLevels());
	alpha_unscaled = new ArrayList<double[][]>(numLevels());
	beta_unscaled = new ArrayList<double[][]>(numLevels());
	while(beta_scaled.size() < numLevels()) {
	    alpha_scaled.add(null);
	    alpha_unscaled.add(null);
	    beta_scaled.add(null);
	    beta_unscaled.add(null);
	    vit_path.add(null);
	}

	// One normalizer per level from the scaled forward pass; their product is the total
	// likelihood.
	scalars = new double[numLevels()];

	// A Z at level t from any DAG must refer to the same marker, because genotype lookups and pair
	// tables at t mix states from all DAGs.
	for(int i = 1; i < dags.length; i++) {
	    Assert.Msg(dags[0].numLevels() == dags[i].numLevels(), "All dags must have same number of markers");
	    for(int t = 0; t < dags[0].numLevels(); t++)
		Assert.Msg(dags[0].getMarker(t).equals(dags[i].getMarker(t)), 
			   "All dags must have the same markers in the same order " +
			   "t=" + t + " dags[0][t].marker=" + dags[0].getMarker(t) + 
			   " vs dags[i=" + i + "][t].marker=" + dags[i].getMarker(t));
	}

	Log.log("Pre-computing zs per level");
	// Builds, for each level, every (ancestry, edge) state in ancestry-major order: two DAGs with
	// 3 and 2 edges at a level give 5 states, and every pair table at that level is 5 by 5.
	zs_per_level = new ArrayList<Z[]>(numLevels());
	for(int t = 0; t < numLevels(); t++) {
	    ArrayList<Z> zs = new ArrayList<Z>();
	    for(int i = 0; i < dags.length; i++) {
		for(int e = 0; e < dags[i].numEdgesAtLevel(t); e++) {
		    zs.add(new Z(i, e, t));
		}
	    }
	    Z[] zarr = new Z[zs.size()];
	    zs_per_level.add(zs.toArray(zarr));
	}

	// One double per line, line k going to level k; a file with more lines than levels throws
	// ArrayIndexOutOfBoundsException.
	if(params.getString("recomb_likelihoods_file") != null) {
	    recomb_likelihoods = new double[numLevels()];
	    try(BufferedReader br = new BufferedReader(new FileReader(params.getString("recomb_likelihoods_file")))) {
		int t = 0;
		String line;
		while((line = br.readLine()) != null) {
		    recomb_likelihoods[t] = Double.parseDouble(line);
		    t++;
		}
	    }
	}
	else {
	    recomb_likelihoods = null;
	}
	// Filled per level by comp_recomb_post for the transition from t to t+1.
	recomb_posts = new double[numLevels()];
    }
    public int numAncs() {
	return dags.length;
    }
    /**
     * Must run after init, because the table sizes come from zs_per_level.
     */
    public void initInference() throws Exception {
	alphabeta = new ArrayList<double[][]>(numLevels());
	called_anc = new int[numLevels()][2];
	call_posteriors = new double[numLevels()][numAncs()][numAncs()];
	for(int t = 0; t < numLevels(); t++) {
	    int nf = getZs(t).length;
	    alphabeta.add(new double[nf][nf]);
	}
    }

    /******************** The forward-backward algorithm ******************************/
    private int numFwdGTracks(int t) {
	// Sums the forward transition counts at level t over all DAGs.
	int tot = 0;
	for(BeagleDag bd : dags)
	    tot += bd.numFwdTransitions(t);
	return tot;
    }
    /**
     * Absolute difference of genetic-map positions divided by 100; positions 10.0 and 10.5 give
     * 0.005.
     */
    public double getDist(String marker1, String marker2) {
	return Math.abs((genetic_map.getPosition(marker2) - genetic_map.getPosition(marker1)) / 100.0);
    }
    /**
     * Chance of at least one ancestry switch over the interval before level t, 1 - exp(-lambda *
     * d), so t must be at least 1; lambda_fudge is 1.0 on both paths, leaving the rate at
     * mix_lambda. With lambda 6 and d 0.005 this gives 1 - exp(-0.03), about 0.0296.
     */
    public double probAdmixRecomb(int t) {
	double dist = getDist(getMarker(t-1), getMarker(t));
	double lambda_fudge = 1.0;
	if(t % 20 == 0)
	    lambda_fudge = 1.0;
	double ret = 1 - Math.exp(- (mix_lambda / lambda_fudge) * dist);
	return ret;
    }
    public BeagleDag.Edge getEdge(Z z, int t) {
	return dags[z.anc].getEdge(t, z.track);
    }
    /**
     * At level 0 the edge's count is divided by the DAG's number of people; later it is divided by
     * the parent node's total count, with an empty parent giving 0. The result is weighted by the
     * ancestry's mix_pi, so 30 of 60 with mix_pi 0.2 gives 0.1.
     */
    public double probSwitchTo(int t, int i, int j) {
	BeagleDag.Edge edge = dags[i].getEdge(t, j);
	double ret;
	if(t == 0) {
	    Assert.Msg(dags[i].num_people >= 0, "");
	    ret = (double)edge.count / dags[i].num_people;
	}
	else {
	    double tot_count = dags[i].getNode(t-1, edge.parent_node_index).total_count;
	    if(tot_count == 0)
		ret = 0;
	    else
		ret = edge.count / tot_count;
	}
	return ret * mix_pi[i];
    }
    /**
     * Prior probability of jumping into edge j of DAG i at level t.
     */
    public double probZ(int t, int i, int j) {
	return probSwitchTo(t, i, j);
    }
    /**
     * Different ancestries go straight to slowProbZ1GivenZ; for the same ancestry the result is a
     * weighted sum of transitions between the same two tracks across ancestries.
     */
    public double softSlowProbZ1GivenZ(int t, Z z1, Z z2) {
	/* Special case: If both states are the same ancestry states, then we look at all the other 
	   states that are at this level and make a weighted average of the number of times we see a 
	   transition to those states. */
	if(z1.anc != z2.anc)
	    return slowProbZ1GivenZ(t, z1, z2);
	else {
	    // With prob_same at 1, the own ancestry gets weight 1 and each other ancestry gets weight
	    // 0 in the sum below.
	    double prob_same = 1;

	    double tot = 0;
	    for(int j = 0; j < numAncs(); j++) {
		// A DAG without either edge index has no such transition, so it adds nothing.
		if(z1.track >= dags[j].numEdgesAtLevel(t) || z2.track >= dags[j].numEdgesAtLevel(t - 1))
		    continue;
		Z z3 = new Z(j, z1.track, z1.t);
		Z z4 = new Z(j, z2.track, z2.t);
		double prob = slowProbZ1GivenZ(t, z3, z4);
		if(j == z1.anc)
		    tot += prob_same * prob;
		else 
		    tot += (1.0 - prob_same) / (numAncs() - 1) * prob;
	    }
	    return tot;
	}
    }
    /**
     * Transition probability from z2 at level t-1 to z1 at level t: (1 - r) * non_r_prob + r *
     * probZ(z1) when the ancestries match, and only r * probZ(z1) when they differ, where r is
     * probAdmixRecomb(t). For a matching ancestry on a connected edge with count 30 of a node
     * total of 60, mix_pi 0.5 and r 0.03, this gives 0.97 * 0.5 + 0.03 * 0.25 = 0.4925.
     */
    public double slowProbZ1GivenZ(int t, Z z1, Z z2) {
	double r_trans = probAdmixRecomb(t);
	double nr_trans = 1.0 - r_trans;
	double r_flat = probZ(t, z1.anc, z1.track);

	double non_r_prob;
	if(z1.anc != z2.anc) {
	    non_r_prob = 0;
	}
	else { // z1.anc == z2.anc
	    int last_t = t - 1;
	    double prob1, prob2;
	    BeagleDag bd = dags[z2.anc];
	    BeagleDag.Edge last_edge = bd.getEdge(last_t, z2.track);
	    BeagleDag.Edge this_edge = bd.getEdge(t, z1.track);
	    BeagleDag.Node last_node = bd.getNode(last_t, this_edge.parent_node_index);
	    double non_r_trans = 1;
	    double r_trans_frac = 1;
	    // An empty previous edge or node yields 0 here instead of dividing by a zero count.
	    if(last_edge.count == 0 || last_node.total_count == 0) {
		prob1 = 0;
	    }
	    else {
		// The rate here is 0.0, so prob_recomb is 0: connected edges get count over node total and
		// unconnected edges get 0.
		double prob_recomb = 1 - Math.exp(-0.0 * getDist(getMarker(last_t), getMarker(t)));
		// The edges are connected when the previous edge's child node is this edge's parent node.
		if(last_edge.child_node_index != this_edge.parent_node_index)
		    prob1 = prob_recomb * ((double) this_edge.count / bd.num_people);
		else
		    prob1 = (1 - prob_recomb) * ((double) this_edge.count / 
			last_node.total_count);
	    }
	    // With r_trans_frac at 1 this term is 0, so non_r_prob equals prob1.
	    prob2 = (1 - r_trans_frac) * non_r_trans;
	    non_r_prob = prob1 + prob2;
	}
	double ret;
	if(z1.anc == z2.anc)
	    ret = nr_trans * non_r_prob + r_trans * r_flat;
	else
	    ret = r_trans * r_flat;
	return ret;
    }
    /**
     * Single entry point for transitions, used by the forward pass, the backward pass and
     * comp_recomb_post.
     */
    public double probZ1GivenZ(int t, Z z1, Z z2) {
	return softSlowProbZ1GivenZ(t, z1, z2);
    }
    /**
     * First half of the pair transition: alpha1[j][k] = sum over z of alpha(t-1)[z][k] * P(z1s[j]
     * | z2s[z]), moving the first haplotype to level t while the second stays at level t-1 index
     * k. This costs about N_t * N_(t-1)^2 instead of the N^4 of a direct pair transition. In
     * Viterbi mode the sum becomes a maximum in log space and the winning z goes to vit_path1. In
     * Viterbi mode scaled is false, so alpha_unscaled holds log values there.
     */
    public void slowCompAlpha1(int t, boolean scaled, boolean viterbi) {
	int tm1 = t-1;
	Z[] z1s = getZs(t);
	Z[] z2s = getZs(tm1);
	double[][] alpha2 = scaled ? alpha_scaled.get(tm1) : alpha_unscaled.get(tm1);
	// alpha1 is reused when it is large enough; cells outside the current level's bounds keep old
	// values but are never read by slowCompAlpha2.
	if(alpha1 == null || alpha1.length < z1s.length || alpha1[0].length < z2s.length)
	    alpha1 = new double[z1s.length][z2s.length];
	vit_path1 = new int[z1s.length][z2s.length];

	for(int j = 0; j < z1s.length; j++) {
	    Z z1 = z1s[j];
	    for(int k = 0; k < z2s.length; k++) {
		Z z2 = z2s[k];

		double prob_tot = 0;
		double lprob_tot = Double.NEGATIVE_INFINITY;
		int best_k = -1;
		for(int z = 0; z < z2s.length; z++) {
		    double alpha2_cur_z = alpha2[z][k];
		    double ptrans = probZ1GivenZ(t, z1, z2s[z]);
		    AssertIsProb(ptrans);
		    
		    if(viterbi) {
			AssertIsLogProb(alpha2_cur_z);
			double lprob = alpha2_cur_z + Math.log(ptrans);
			// Because the test is >=, ties go to the later z, and even an all negative-infinity
			// row sets best_k to the last index rather than leaving -1.
			if(lprob >= lprob_tot) {
			    lprob_tot = lprob;
			    best_k = z;
			}
		    }
		    else {
			AssertIsProb(alpha2_cur_z);
			prob_tot += alpha2_cur_z * ptrans;
		    }
		}
		if(viterbi) {
		    alpha1[j][k] = lprob_tot;
		    vit_path1[j][k] = best_k;
		}
		else {
		    alpha1[j][k] = prob_tot;
		}
	    }
	}
    }
    /**
     * Second half: alpha2[a][b] = sum over z of alpha1[a][z] * P(z1s[b] | z2s[z]), moving the
     * second haplotype to level t. In Viterbi mode vit_path[t][a][b] records the level t-1 index
     * pair {first haplotype, second haplotype} on the best path.
     */
    public void slowCompAlpha2(int t, boolean viterbi) {
	int tm1 = t-1;
	Z[] z1s = getZs(t);
	Z[] z2s = getZs(tm1);
	if(alpha2 == null || alpha2.length < z1s.length || alpha2[0].length < z1s.length)
	    alpha2 = new double[z1s.length][z1s.length];
	// The back-pointer table is allocated only in Viterbi mode.
	if(viterbi)
	    vit_path.set(t, new int[z1s.length][z1s.length][2]);

	for(int j = 0; j < z1s.length; j++) {
	    Z z1 = z1s[j];
	    for(int k = 0; k < z1s.length; k++) {
		Z z2 = z1s[k];

		double prob_tot = 0;
		int best_j = -1;
		double lprob_tot = Double.NEGATIVE_INFINITY;

		for(int z = 0; z < z2s.length; z++) {
		    double ptrans = probZ1GivenZ(t, z1, z2s[z]);
		    double alpha1_cur_z = alpha1[k][z];
		    if(viterbi) {
			AssertIsLogProb(alpha1_cur_z);
			double lprob = alpha1_cur_z + Math.log(ptrans);
			if(lprob >= lprob_tot) {
			    lprob_tot = lprob;
			    best_j = z;
			}
		    }
		    else
			prob_tot += alpha1_cur_z * ptrans;
		}
		if(viterbi) {
		    alpha2[k][j] = lprob_tot;
		    vit_path.get(t)[k][j][0] = vit_path1[k][best_j];
		    vit_path.get(t)[k][j][1] = best_j;
		}
		else
		    alpha2[k][j] = prob_tot;
	    }
	}
    }
    /**
     * Multiplies each pair cell by the genotype emission at level t (adds its log in Viterbi
     * mode). Scaled mode divides the table by its sum and stores that sum in scalars[t], so each
     * scaled table sums to 1: a sum of 0.02 sets scalars[t] to 0.02 and multiplies every cell by
     * 50.
     */
    public void compAlpha(int t, Indiv indiv, boolean scaled, boolean viterbi) {
	byte geno = indiv.getGeno(getMarker(t));
	Z[] z1s = getZs(t);
	double[][] alpha = new double[z1s.length][z1s.length];

	for(int j = 0; j < z1s.length; j++) {
	    Z z1 = z1s[j];
	    byte geno_allele1 = dags[z1.anc].getEdge(t, z1.track).allele;
	    for(int k = 0; k < z1s.length; k++) {
		Z z2 = z1s[k];
		byte geno_allele2 = dags[z2.anc].getEdge(t, z2.track).allele;

		double alpha2_cur = alpha2[j][k];
		double pg = probGenoGivenZs(geno, geno_allele1, geno_allele2);
		if(viterbi) {
		    AssertIsLogProb(alpha2_cur);
		    alpha[j][k] = alpha2_cur + Math.log(pg);
		}
		else
		    alpha[j][k] = alpha2_cur * pg;
	    }
	}

	if(!scaled)
	    alpha_unscaled.set(t, cloneTable(alpha));
	else {
	    double alpha_sum = tableSum(alpha);
	    scalars[t] = alpha_sum;
	    scaleTable(alpha, alpha, 1/alpha_sum);
	    alpha_scaled.set(t, alpha);
	}
    }
    /**
     * Every row is sized from row 0, so the table must be rectangular and non-empty.
     */
    public static double[][] cloneTable(double[][] table) {
	double[][] ret = new double[table.length][table[0].length];
	for(int i = 0; i < table.length; i++) {
	    for(int j = 0; j < table[0].length; j++) {
		ret[i][j] = table[i][j];
	    }
	}
	return ret;
    }
    /**
     * A missing genotype (negative) returns 1 and adds no evidence. Otherwise a genotype equal to
     * the allele sum scores 1 - 2 * geno_err and any other scores geno_err: with 0.01, genotype 1
     * from alleles 0 and 1 gives 0.98, and genotype 2 from the same alleles gives 0.01.
     */
    private double probGenoGivenZs(byte geno, byte geno_allele1, byte geno_allele2) {
	if(geno < 0) // Missing geno
	    return 1.0;
	double ge = geno_err;
	Assert.Msg(geno >= 0 && geno_allele1 >= 0 && geno_allele2 >= 0,
		   "Alelles and genos must be >= 0: " + geno + ": " + geno_allele1 + "/" + geno_allele2);
	Assert.Msg(geno <= 2 && geno_allele1 <= 1 && geno_allele2 <= 1,
		   "Alelles must be <= 1 and genos <= 2: " + geno + ": " + geno_allele1 + "/" + geno_allele2);
	if(geno == geno_allele1 + geno_allele2) 
	    return 1-2*ge;
	else
	    return ge;
    }

    /****************** Some some utility methods for pre-computing zs **************************/
    public ArrayList<Z[]> zs_per_level;
    /**
     * States at level t in the order built by init; every index into a pair table at t refers to
     * this array.
     */
    private Z[] getZs(int t) {
	return zs_per_level.get(t);
    }

    /******************** The forward-backward algorithm ******************************/
    /********* Functions that you should look at for the forward backward computation ************/
    public void compFirstAlpha(Indiv indiv, boolean scaled, boolean viterbi) {
	// Initial pair probability is mix_pi[a1] * count1 / people1 * mix_pi[a2] * count2 / people2 *
	// emission; with both factors at 0.5 * 0.4 and a matching genotype at 0.98, a cell gets 0.2 *
	// 0.2 * 0.98 = 0.0392.
	Z[] z_next = getZs(0);
	double[][] alpha = new double[z_next.length][z_next.length];

	/* First populate alpha table with prior probability */
	for(int j = 0; j < z_next.length; j++) {
	    Z z1 = z_next[j];
	    for(int k = 0; k < z_next.length; k++) {
		Z z2 = z_next[k];
		
		BeagleDag.Edge edge1 = getEdge(z1, 0);
		BeagleDag.Edge edge2 = getEdge(z2, 0);
		alpha[j][k] = mix_pi[z1.anc];
		alpha[j][k] *= (double) edge1.count / dags[z1.anc].num_people;
		alpha[j][k] *= mix_pi[z2.anc];
		alpha[j][k] *= (double) edge2.count / dags[z2.anc].num_people;

		byte geno_allele1 = edge1.allele;
		byte geno_allele2 = edge2.allele;
		byte geno = indiv.getGeno(getMarker(0));
		alpha[j][k] *= probGenoGivenZs(geno, geno_allele1, geno_allele2);
	    }
	}
	// Logs are taken only after the product is complete, so a zero cell becomes negative infinity.
	if(viterbi) {
	    for(int i = 0; i < alpha.length; i++) {
		for(int j = 0; j < alpha[0].length; j++) {
		    alpha[i][j] = Math.log(alpha[i][j]);
		}
	    }
	}

	// main never passes scaled and viterbi as true together, so log tables take only the unscaled
	// branch.
	if(!scaled)
	    alpha_unscaled.set(0, cloneTable(alpha));
	else {
	    double alpha_sum = tableSum(alpha);
	    scalars[0] = alpha_sum;
	    scaleTable(alpha, alpha, 1/alpha_sum);
	    alpha_scaled.set(0, alpha);
	}
    }
    /**
     * All ones at the last level in both modes; scaling of beta happens on the way down using
     * scalars[t+1].
     */
    public void compFirstBeta(Indiv indiv, boolean scaled) {
	int last_t = lastLevel();
	Z[] z_next = getZs(last_t);
	double[][] beta = new double[z_next.length][z_next.length];

	for(int j = 0; j < z_next.length; j++) {
	    for(int k = 0; k < z_next.length; k++) {
		beta[j][k] = 1;
	    }
	}
	if(!scaled)
	    beta_unscaled.set(last_t, cloneTable(beta));
	else
	    beta_scaled.set(last_t, beta);
    }
    /**
     * beta1[j][k] = beta(t+1)[j][k] * emission of pair (j, k) at level t+1, the part of the
     * backward step that needs the genotype.
     */
    public void slowCompBeta1(Indiv indiv, int t, boolean scaled) {
	int tp1 = t+1;
	Z[] z_tp1 = getZs(tp1);
	double[][] beta_tp1 = scaled ? beta_scaled.get(tp1) : beta_unscaled.get(tp1);
	beta1 = new double[z_tp1.length][z_tp1.length];

	for(int j = 0; j < z_tp1.length; j++) {
	    Z z_p1 = z_tp1[j];
	    for(int k = 0; k < z_tp1.length; k++) {
		Z z_p2 = z_tp1[k];

		byte geno = indiv.getGeno(getMarker(tp1));
		byte geno_p1 = getEdge(z_p1, tp1).allele;
		byte geno_p2 = getEdge(z_p2, tp1).allele;
		beta1[j][k] = beta_tp1[j][k] * probGenoGivenZs(geno, geno_p1, geno_p2);
	    }
	}
    }
    /**
     * beta2[j][k] = sum over z of beta1[z][k] * P(z_tp1[z] | z_t[j]): moves the first haplotype
     * back to level t while the second stays at level t+1 index k.
     */
    public void slowCompBeta2(int t) {
	int tp1 = t+1;
	Z[] z_t = getZs(t);
	Z[] z_tp1 = getZs(tp1);

	beta2 = new double[z_t.length][z_tp1.length];

	for(int j = 0; j < z_t.length; j++) {
	    Z z_1 = z_t[j];	
	    for(int k = 0; k < z_tp1.length; k++) {
		Z z_2 = z_tp1[k];

		double prob = 0;
		for(int z = 0; z < z_tp1.length; z++) {
		    Z z_3 = z_tp1[z];
		    double beta_tppp = beta1[z][k];
		    double ptrans = probZ1GivenZ(tp1, z_3, z_1);
		    prob += beta_tppp * ptrans;
		}
		beta2[j][k] = prob;
	    }
	}
    }
    /**
     * beta[j][k] = sum over z of beta2[j][z] * P(z_tp1[z] | z_t[k]), moving the second haplotype
     * back. Dividing by scalars[t+1] makes scaled alpha times scaled beta sum to 1 at every level,
     * which infer asserts.
     */
    public void slowCompBeta(int t, boolean scaled) {
	int tp1 = t + 1;
	Z[] z_t = getZs(t);
	Z[] z_tp1 = getZs(tp1);
	double[][] beta = new double[z_t.length][z_t.length];

	for(int j = 0; j < z_t.length; j++) {
	    Z z_1 = z_t[j];
	    for(int k = 0; k < z_t.length; k++) {
		Z z_2 = z_t[k];

		double prob = 0;
		for(int z = 0; z < z_tp1.length; z++) {
		    Z z_3 = z_tp1[z];
		    double beta_tpp = beta2[j][z];
		    double ptrans = probZ1GivenZ(tp1, z_3, z_2);
		    prob += beta_tpp * ptrans;
		}
		beta[j][k] = prob;
	    }
	}

	if(!scaled)
	    beta_unscaled.set(t, cloneTable(beta));
	else {
	    scaleTable(beta, beta, 1/scalars[tp1]);
	    beta_scaled.set(t, beta);
	}
    }
    /**
     * table1 and table2 may be the same array; callers scale in place.
     */
    public static void scaleTable(double[][] table1, double[][] table2, double factor) {
	for(int j = 0; j < table1.length; j++) {
	    for(int k =0; k < table1[0].length; k++) {
		table2[j][k] = table1[j][k] * factor;
	    }
	}
    }

    /******************** The following methods are used to compute Viterbi score *****************/
    public static class Indices { public int i,j; 
	/**
	 * A row and column pair into a square table.
	 */
	public Indices(int i_,int j_) { i=i_;j=j_;}
    }
    public static void clearMatrix(double[][] matrix) {
	for(int i = 0; i < matrix.length; i++) {
	    for(int j = 0; j < matrix[i].length; j++) 
		matrix[i][j] = 0;
	}
    }
    /**
     * Strict > keeps the first maximum in row-major order; a table of only negative infinity or
     * NaN returns (-1, -1).
     */
    public static Indices getMatrixMax(double[][] matrix) {
	Indices ret = new Indices(-1,-1);
	double cur_max = Double.NEGATIVE_INFINITY;
	for(int i = 0; i < matrix.length; i++) {
	    for(int j = 0; j < matrix[0].length; j++) {
		if(matrix[i][j] > cur_max) {
		    ret.i = i;
		    ret.j = j;
		    cur_max = matrix[i][j];
		}
	    }
	}
	return ret;
    }

    /**
     * Starts from the best cell of the last level's log table, records both ancestries, then
     * follows vit_path[t] back one level at a time; level 0 has no pointer. Requires a pass run
     * with viterbi true.
     */
    public void viterbiBacktrack() {
	Log.log("Running viterbi backtrack");
	Binference.printTable(alpha_unscaled.get(lastLevel()), this, lastLevel(), lastLevel());
	Indices alpha_ind = Binference.getMatrixMax(alpha_unscaled.get(lastLevel()));

	for(int t = lastLevel(); t >= 0; t--) {
	    Z[] z_t = getZs(t);
	    Log.log("BEST!: " + alpha_ind.i + " " + alpha_ind.j);
	    called_anc[t][0] = z_t[alpha_ind.i].anc;
	    called_anc[t][1] = z_t[alpha_ind.j].anc;
	    
	    if(t > 0) {
		int[] prev = vit_path.get(t)[alpha_ind.i][alpha_ind.j];
		alpha_ind.i = prev[0];
		alpha_ind.j = prev[1];
	    }
	}
    }

    /******************** Confidence score computation ********************************/
    /* Posterior ancestry call at level t: alpha * beta is summed per ancestry pair and
       the most probable unordered pair is called. */
    public void infer(Indiv indiv, int t) {
	// Works on scaled alpha and beta, whose products at one level sum to 1.
	Z[] z_t = getZs(t);
	int n_anc = dags.length;
	double[][] anc_pair_post = new double[dags.length][dags.length];
	for(int i = 0; i < n_anc; i++) {
	    for(int j = 0; j < n_anc; j++) {
		anc_pair_post[i][j] = 0;
	    }
	}
	double tot = 0;
	double[][] alphabeta_cur = new double[z_t.length][z_t.length];
	for(int k = 0; k < z_t.length; k++) {
	    for(int z = 0; z < z_t.length; z++) {
		double lp_cur = alpha_scaled.get(t)[k][z] * beta_scaled.get(t)[k][z];
		// A NaN product, for example from 0 times infinity, counts as 0.
		if(Double.isNaN(lp_cur))
		    lp_cur = 0;
		alphabeta_cur[k][z] = lp_cur;
		tot += lp_cur;

		double lp_prev = alpha_scaled.get(t)[z][k] * beta_scaled.get(t)[z][k];
		if(Double.isNaN(lp_prev))
		    lp_prev = 0;
		// Swapping the two haplotype states must give the same posterior, since the two haplotypes
		// play the same role in the model.
		AssertSimilar(lp_cur, lp_prev);

		anc_pair_post[z_t[k].anc][z_t[z].anc] += lp_cur;
	    }
	}
	alphabeta.set(t, alphabeta_cur);
	AssertSimilar(tot,1.0);

	double tot_post = 0;
	// Folds ordered pairs into the upper triangle: with two ancestries, [[0.5, 0.1], [0.1, 0.3]]
	// becomes [[0.5, 0.2], [0, 0.3]], and (0, 0) is called.
	double[][] folded_post = new double[n_anc][n_anc];
	clearMatrix(folded_post);
	for(int i = 0; i < n_anc; i++) {
	    for(int j = i; j < n_anc; j++) {
		double post_cur = anc_pair_post[i][j];
		folded_post[i][j] += post_cur;
		tot_post += post_cur;
		if(i != j) {
		    double post_prev = anc_pair_post[j][i];
		    AssertSimilar(post_cur, post_prev);
		    folded_post[i][j] += post_prev;
		    tot_post += post_prev;
		}
	    }
	}
	AssertSimilar(tot_post,1.0);

	Indices post_indices = Binference.getMatrixMax(folded_post);
	// The lower triangle stays 0, so the maximum lies at i <= j unless every cell is 0 or NaN.
	Assert.Msg(post_indices.i <= post_indices.j, "Illegal anc/anc combo! " + post_indices.i + " " + post_indices.j);
	called_anc[t][0] = post_indices.i;
	called_anc[t][1] = post_indices.j;
	call_posteriors[t] = folded_post;
    }

    /******************** Recombination posterior ********************************/
    public double emission_prob(int t, Z z1, Z z2, byte geno) {
	return probGenoGivenZs(geno, 
			       dags[z1.anc].getEdge(t, z1.track).allele,
			       dags[z2.anc].getEdge(t, z2.track).allele);
    }
    /**
     * True when the first haplotype keeps its ancestry from z1 to z3 and the second keeps its
     * ancestry from z2 to z4.
     */
    public boolean is_anc_same(Z z1, Z z2, Z z3, Z z4) {
	return z1.anc == z3.anc && z2.anc == z4.anc;
    }
    /**
     * Posterior chance that either haplotype changes ancestry between t and t+1: sums alpha(t) *
     * both transitions * emission(t+1) * beta(t+1) over all pairs at both levels and divides the
     * switching part by the total, so scaling cancels. Costs about N_t^2 * N_(t+1)^2.
     */
    public void comp_recomb_post(Indiv indiv, int t) {
	double prob_recomb = 0;
	double prob_same = 0;
	Z[] z_1s = getZs(t);
	Z[] z_2s = getZs(t+1);
	byte geno = indiv.getGeno(getMarker(t+1));

	// Stored by z_state2, then z_state1.
	double[][] ptrans = new double[z_2s.length][z_1s.length];
	for(int i = 0 ; i < z_1s.length; i++) {
	    for(int j = 0; j < z_2s.length; j++) {
		ptrans[j][i] = probZ1GivenZ(t+1, z_2s[j],  z_1s[i]);
	    }
	}

	// Emission probabilities for each pair of states at t+1.
	double[][] pg = new double[z_2s.length][z_2s.length];
	for(int i = 0; i < z_2s.length; i++) {
	    for(int j = 0; j < z_2s.length; j++) {
		pg[i][j] = emission_prob(t+1, z_2s[i], z_2s[j], geno);
	    }
	}

	for(int i1 = 0; i1 < z_1s.length; i1++) {
	    Z z_1 = z_1s[i1];
	    for(int j1 = 0; j1 < z_1s.length; j1++) {
		Z z_2 = z_1s[j1];
		for(int j2 = 0; j2 < z_2s.length; j2++) {
		    Z z_4 = z_2s[j2];
		    for(int i2 = 0; i2 < z_2s.length; i2++) {
			Z z_3 = z_2s[i2];

			// First haplotype goes from z_1 to z_4 and second from z_2 to z_3, matching the index
			// order of beta, ptrans and pg.
			double prob_recomb_cur = alpha_scaled.get(t)[i1][j1];
			prob_recomb_cur *= beta_scaled.get(t+1)[j2][i2];
			prob_recomb_cur *= ptrans[j2][i1];
			prob_recomb_cur *= ptrans[i2][j1];
			prob_recomb_cur *= pg[j2][i2];
			if(is_anc_same(z_1, z_2, z_4, z_3))
			    prob_same += prob_recomb_cur;
			else 
			    prob_recomb += prob_recomb_cur;
		    }
		}
	    }
	}
	// If both sums are 0 this yields NaN, which is stored as is.
	double prob_recomb_norm = prob_recomb / (prob_recomb + prob_same);
	recomb_posts[t] = prob_recomb_norm;
    }

    /**************************************************************************************/
    public static ArrayList<double[][]> cloneArray(ArrayList<double[][]> input) {
	ArrayList<double[][]> ret = new ArrayList<double[][]>(input.size());
	for(int i = 0; i < input.size(); i++) {
	    ret.add(input.get(i).clone());
	}
	return ret;
    }
    /**
     * Formats a state as (ancestry, track, allele) at level t.
     */
    public static String Zstr2(Z z, Binference binf, int t) {
	BeagleDag.Edge edge = binf.dags[z.anc].getEdge(t, z.track);
	return "(" + z.anc + "," + z.track + "," + edge.allele + ")";
    }
    /**
     * Header row lists the states at t2 and each following row is a state at t1; the table must be
     * at least |z1s| by |z2s|.
     */
    public static void printTable(double[][] table, Binference binf, int t1, int t2) {
	DecimalFormat df = new DecimalFormat("0.#E0");
	Z[] z1s = binf.getZs(t1);
	Z[] z2s = binf.getZs(t2);
	String ret = "       \t";
	for(Z z: z2s)
	    ret += Zstr2(z, binf, t2) + "\t";
	Log.log(ret);
	int i = 0;
	for(Z z: z1s) {
	    ret = Zstr2(z, binf, t1) + "\t";
	    int j = 0;
	    for(Z z2: z2s) {
		double f = table[i][j];
		ret += df.format(f) + "\t";
		j++;
	    }
	    Log.log(ret);
	    i++;
	}
    }
    /**
     * alpha1 is printed with rows at t and columns at t-1; the intermediate tables exist only from
     * level 1 on.
     */
    public static void printAlphaStatus(Indiv indiv, Binference binf, int t, boolean scaled) {
	String m = binf.getMarker(t);
	String loc = "@ t=" + t + " " + m + "=" + indiv.getGeno(m);
	if(binf.alpha1 != null && t > 0) {
	    Log.log("");
	    Log.log("alpha1 " + loc + ":");
	    printTable(binf.alpha1, binf, t, t-1);
	}
	if(binf.alpha2 != null && t > 0) {
	    Log.log("");
	    Log.log("alpha2 " + loc + ":");
	    printTable(binf.alpha2, binf, t, t);
	}
	Log.log("");
	if(!scaled) {
	    Log.log("alpha_scaled unscaled " + loc + ":");
	    printTable(binf.alpha_unscaled.get(t), binf, t, t);
	}
	else {
	    Log.log("alpha_scaled " + loc + ":");
	    printTable(binf.alpha_scaled.get(t), binf, t, t);
	}
    }
    public static void printBetaStatus(Indiv indiv, Binference binf, int t, boolean scaled) {
	String m = binf.getMarker(t);
	String loc = "@ t=" + t + " " + m + "=" + indiv.getGeno(m);
	Log.log("");
	if(scaled) { 
	    Log.log("beta_scaled " + loc + ":");
	    printTable(binf.beta_scaled.get(t), binf, t, t);
	}
	else {
	    Log.log("beta_scaled unscaled " + loc + ":");
	    printTable(binf.beta_unscaled.get(t), binf, t, t);
	}
    }
    /**
     * Needs infer to have run for level t, since alphabeta is set there.
     */
    public static void printInferredStatus(Indiv indiv, Binference binf, int t) {
	String m = binf.getMarker(t);
	String loc = "@ t=" + t + " " + m + "=" + indiv.getGeno(m);
	Log.log("called anc: " + binf.called_anc[t][0] + " " + binf.called_anc[t][1]);
	Log.log("alphabeta " + loc + ":");
	printTable(binf.alphabeta.get(t), binf, t, t);
    }
    /**
     * Row lengths come from row 0, so the table must be rectangular.
     */
    public static double tableSum(double[][] table) {
	double ret = 0;
	for(int i = 0; i < table.length; i++) {
	    for(int j = 0; j < table[0].length; j++) {
		ret += table[i][j];
	    }
	}
	return ret;
    }
    /**
     * An empty vector gives 1.
     */
    public static double vectorProd(double[] vector) {
	double ret = 1;
	for(int i = 0; i < vector.length; i++) {
	    ret *= vector[i];
	}
	return ret;
    }
    /**
     * Java already zero-fills new arrays; the loop only makes that explicit.
     */
    public static int[] zeroArrayInt(int nancs) { 
	int[] ret = new int[nancs];
	for(int i = 0; i < ret.length; i++) ret[i] = 0;
	return ret;
    }
    public static double[] zeroArray(int nancs) { 
	double[] ret = new double[nancs];
	for(int i = 0; i < ret.length; i++) ret[i] = 0.0;
	return ret;
    }

    /****************************** Class variables **************************************/
    public Parameters params;

    public static final boolean use_haps = false;
    public static final boolean use_cheat_recomb = false;

    public double[][] prob_genos;
    public double mix_lambda;
    public double[] mix_pi;
    public GeneticMap genetic_map;
    public MarkerMap marker_map;
    public PhysicalMap physical_map;
    public String[] dag_files;
    public BeagleDag[] dags;
    public double[] scalars;

    public double[] recomb_likelihoods;

    /**
     * vit_path[t][i][j] holds the level t-1 index pair on the best path ending in pair (i, j).
     */
    public ArrayList<int[][][]> vit_path;
    public int[][] vit_path1;
    /**
     * alpha1 has rows at level t and columns at t-1, alpha2 is square at t; both are overwritten
     * each level.
     */
    public double[][] alpha1, alpha2;
    /**
     * Indexed by level; in Viterbi mode alpha_unscaled holds log values.
     */
    public ArrayList<double[][]> alpha_scaled, alpha_unscaled;
    /**
     * beta1 is square at level t+1, beta2 has rows at t and columns at t+1.
     */
    public double[][] beta1, beta2;
    public ArrayList<double[][]> beta_scaled, beta_unscaled;
    /**
     * Marker name to true ancestry pair; the output loop in main looks up every marker.
     */
    HashMap<String, int[]> real_ancs = new HashMap<String,int[]>();

    public ArrayList<double[][]> alphabeta;
    /**
     * called_anc[t] holds the two called ancestries; call_posteriors[t] holds the folded pair
     * posteriors in its upper triangle.
     */
    public int[][] called_anc;
    public double[][][] call_posteriors;

    public double[] recomb_posts;

    /******************************* The main event ************************************/
    public static void main(String[] argv) throws Exception {
	Log.log("================================================================================");
	Log.log("\tRunning Binference");
	Log.log("================================================================================");

	// Exactly one argument, the parameter file.
	if(argv.length != 1 || argv[0].equals("-h")) {
	    Log.log("Usage: Analysis.Binference param_file");
	    System.exit(-1);
	}
	Binference binf = new Binference();
	binf.params = new Parameters(argv[0]);
	binf.init();

	/************************ Load input genotype -or- synthesize genotype **********************/
	byte[] genos_bytes;
	{
	    String cheat_file = binf.params.getString("true_ori_file");
	    String genos_file = binf.params.getString("geno_file");
	    String haps_file = binf.params.getString("hap_file");
	    String inNames = binf.params.getString("geno_name");
	    // Genotypes come from files when the true-origin file, haplotype file and genotype name
	    // are all set and non-empty; otherwise the genotype is synthesized.
	    if(cheat_file != null && haps_file != null && inNames != null &&
	       (cheat_file.length() > 0) && (haps_file.length() > 0) && (inNames.length() > 0)) {
		binf.real_ancs = new HashMap<String,int[]>();
		
		IndividualList genoIndList = new IndividualList(new String[] {inNames});
		IndividualList hapIndList = 
		    new IndividualList(new String[] {inNames + "A", inNames + "B"});
		AlleleMap aMap = AlleleMapFactory.loadAlleleMap(binf.marker_map, binf.params.getString("allele_map"));
		Genotypes bialleleGenotype = 
		    GenotypesFactory.loadGenotypes(genoIndList, binf.marker_map, aMap, genos_file);
		
		HaplotypesFactory.loadHaplotypes(hapIndList, binf.marker_map, aMap, binf.params.getString("hap_file"));
		
		genos_bytes = bialleleGenotype.genotypes;
		BufferedReader br = new BufferedReader(new FileReader(cheat_file));
		String line;
		// Each line is a marker name followed by the two true ancestry indices, separated by
		// whitespace.
		while((line = br.readLine()) != null) {
		    StringTokenizer st = new StringTokenizer(line);
		    String marker = st.nextToken();
		    int anc1 = Integer.parseInt(st.nextToken());
		    int anc2 = Integer.parseInt(st.nextToken());
		    binf.real_ancs.put(marker, new int[] { anc1, anc2 });
		}
		br.close();
	    }
	    else {
		IndividualList indList = 
		    IndividualListFactory.loadIndividualList(binf.params.getString("hap_list"));
		AlleleMap alleleMap = 
		    AlleleMapFactory.loadAlleleMap(binf.marker_map, binf.params.getString("allele_map"));
		Haplotypes haplotypes = 
		    HaplotypesFactory.loadHaplotypes(indList, binf.marker_map, alleleMap, binf.params.getString("haplotypes"));
		OriginMap originMap = 
		    OriginMapFactory.loadOriginMap(indList, binf.params.getString("hap_origins"));

		// Otherwise a genotype is synthesized from the two chosen haplotypes using the current
		// lambda and mix_pi[0].
		int hap_index1 = binf.params.getInt("hap_index1");
		int hap_index2 = binf.params.getInt("hap_index2");
		BinferenceUtils.Params param = new BinferenceUtils.Params();
		genos_bytes = BinferenceUtils.synthesizeGenotype(originMap, binf.marker_map, binf.genetic_map, 
								 binf.mix_lambda, binf.mix_pi[0], indList, haplotypes, 
								 hap_index1, hap_index2, 
								 binf.params.getInt("seed"),
								 param,
								 binf.real_ancs);
		// Replaces mix_pi and mix_lambda with the values returned by the synthesis.
		if(binf.params.getBoolean("cheat")) {
		    Log.log("Using cheat params: lambda=" + param.lambda + 
			    " pi[0]=" + param.pi[0] + " pi[1]=" + param.pi[1]);
		    binf.mix_pi = param.pi;
		    binf.mix_lambda = param.lambda;
		}
	    }
	}
	// Applied after the cheat values, so these overrides take precedence.
	if(binf.params.exists("lambda_for_calling")) {
	    Log.log("OVERRIDING LAMBDA setting to " + binf.params.getDouble("lambda_for_calling"));
	    binf.mix_lambda = binf.params.getDouble("lambda_for_calling");
	}
	if(binf.params.exists("geno_err")) {
	    Log.log("Setting geno_err to: " + binf.params.getDouble("geno_err"));
	    binf.geno_err = binf.params.getDouble("geno_err");
	}
	Indiv indiv = new Indiv(genos_bytes, binf.marker_map);

	/*********************** Perform inference on genos *******************************/
	int n_iters = 1;
	// Pass indices: Viterbi runs one log pass at index 0; unscaled runs a scaled pass and then an
	// unscaled pass; the default runs one scaled pass. -1 means that kind of pass never runs.
	int scaled_index = -1;
	int unscaled_index = -1;
	int vit_index = -1;
	if(binf.params.getBoolean("viterbi")) {
	    Log.log("Using VITERBI");
	    vit_index = 0;
	}
	else if(binf.params.getBoolean("unscaled")) {
	    n_iters = 2;
	    scaled_index = 0;
	    unscaled_index = 1;
	}
	else {
            Log.log("Using FORWARD-BACKWARD");
	    scaled_index = 0;
	}

	for(int iteration = 0; iteration < n_iters; iteration++) {
	    boolean compute_scaled = iteration == scaled_index;
	    boolean compute_vit = iteration == vit_index;
	    Assert.Msg(!compute_scaled || !compute_vit, 
		       " Can't scale and do viterbi");

	    // Run forward-backward here
	    Log.log("Computing alpha_scaled with scaling == " + compute_scaled +
		    ", viterbi == " + compute_vit);
	    binf.compFirstAlpha(indiv, compute_scaled, compute_vit);
	    for(int t = 1; t < binf.numLevels(); t++) {
		binf.slowCompAlpha1(t, compute_scaled, compute_vit);
		// alpha1 feeds alpha2, which feeds compAlpha, so this order is required.
		binf.slowCompAlpha2(t, compute_vit);
		binf.compAlpha(t, indiv, compute_scaled, compute_vit);

		if(t % 1000 == 0) {
		    Log.log("On alpha computation t=" + t);
		}
	    }

	    if(!compute_vit) {
		Log.log("Computing beta_scaled with scaling == " + compute_scaled);
		binf.compFirstBeta(indiv, compute_scaled);
		// Starts one below the last level, whose beta compFirstBeta has set.
		for(int t = binf.lastLevel()-1; t >= 0; t--) {
		    binf.slowCompBeta1(indiv, t, compute_scaled);
		    binf.slowCompBeta2(t);
		    binf.slowCompBeta(t, compute_scaled);

		    if(t % 1000 == 0)
			Log.log("On beta computation t=" + t);
		}
	    }
	}

	/******************* Check a few obvious things *******************************/
	boolean use_vit = vit_index >= 0;
	// Runs only when both passes exist and compares P(G) three ways: the last unscaled alpha sum,
	// beta at level 0 combined with priors, and the product of the scalars.
	boolean do_check2 = unscaled_index >= 0 && scaled_index >= 0;
	if(do_check2) {
	    Log.log("Checking sum_ij of alpha_unscaled.last with sum_ij of beta_scaled.first");
	    double tot_check1 = 0;
	    Z[] z_last = binf.getZs(binf.lastLevel());
	    for(int j = 0; j < z_last.length; j++) {
		for(int k = 0; k < z_last.length; k++) {
		    tot_check1 += binf.alpha_unscaled.get(binf.lastLevel())[j][k];
		}
	    }
	    Log.log("alpha_sum (P(G))=" + tot_check1);

	    double tot_check2 = 0;
	    Z[] z_first = binf.getZs(0);
	    for(int j = 0; j < z_first.length; j++) {
		for(int k = 0; k < z_first.length; k++) {
		    Z z1 = z_first[j];
		    Z z2 = z_first[k];
		    double lp_z1 = binf.probZ(0, z1.anc, z1.track);
		    double lp_z2 = binf.probZ(0, z2.anc, z2.track);
		    byte geno = indiv.getGeno(binf.getMarker(0));
		    double lp_g = binf.probGenoGivenZs(geno, binf.getEdge(z1, 0).allele, binf.getEdge(z2, 0).allele);
		    // The level 0 emission is not part of beta at level 0, so it is multiplied in here.
		    tot_check2 += lp_z1 * lp_z2 * binf.beta_unscaled.get(0)[j][k] * lp_g;
		}
	    }
	    Log.log("beta_sum  (P(G))=" + tot_check2);

	    double tot_check3 = 1;
	    for(int t = 0; t < binf.numLevels(); t++) {
		tot_check3 *= binf.scalars[t];
	    }
	    Log.log("Total scalar product (P(G)): " + tot_check3);

	    Log.log("Checking scaling and posterior");
	    double prod_scal = 1;
	    for(int t = 0; t < binf.numLevels(); t++) {
		prod_scal *= binf.scalars[t];
		for(int j = 0; j < binf.alpha_scaled.get(t).length; j++) {
		    for(int k = 0; k < binf.alpha_scaled.get(t)[0].length; k++) {
			double prob_unscaled = binf.alpha_unscaled.get(t)[j][k];
			double prob_scaled = binf.alpha_scaled.get(t)[j][k];
		    }
		}
		double posterior = 0;
		for(int j = 0; j < binf.alpha_scaled.get(t).length; j++) {
		    for(int k = 0; k < binf.alpha_scaled.get(t)[0].length; k++) {
			double prob_unscaled_post = binf.alpha_unscaled.get(t)[j][k] * binf.beta_unscaled.get(t)[j][k];
			posterior += binf.alpha_scaled.get(t)[j][k] * binf.beta_scaled.get(t)[j][k];
		    }
		}
	    }
	}
	// The log-likelihood is the sum of log scalars. The check below should give 1, because scaled
	// beta at 0 carries 1 / product of scalars[1..], so the sum equals scalars[0] before the
	// division.
	double score = 0;
	if(scaled_index >= 0) {
	    for(int t = 0; t < binf.scalars.length; t++) {
		score += Math.log(binf.scalars[t]);
	    }
	    double tot_score = 0;
	    Z[] z_first = binf.getZs(0);
	    for(int j = 0; j < z_first.length; j++) {
		for(int k = 0; k < z_first.length; k++) {
		    Z z1 = z_first[j];
		    Z z2 = z_first[k];
		    double prop_1 = binf.probZ(0,z1.anc,z1.track);
		    double prop_2 = binf.probZ(0, z2.anc, z2.track);
		    byte geno = indiv.getGeno(binf.getMarker(0));
		    double pg = binf.probGenoGivenZs(geno, binf.getEdge(z1, 0).allele, binf.getEdge(z2, 0).allele);
		    tot_score += prop_1 * prop_2 * binf.beta_scaled.get(0)[j][k] * pg
			/ binf.scalars[0];
		}
	    }
	    Log.log("scaled likelihood from beta (should =1) = " + tot_score);
	    Log.log("alpha log likelihood: " + score);
	}

	
	Log.log("Inference timeses!!!!");
	// Allocates called_anc and call_posteriors, which the loop below fills.
	binf.initInference();
	BufferedWriter bw = new BufferedWriter(new FileWriter(binf.params.getString("out_results_file")));
	String stats_out = "#marker\tgenetic_pos\tgeno\tcorrect\tpartial_corr";
	bw.write(stats_out);
	// Header: four groups of one column per ancestry, then one column per unordered pair; two
	// ancestries give post_0_0, post_0_1 and post_1_1.
	for(int i = 0; i < binf.numAncs(); i++)
	    bw.write("\ttrue_anc_frac_" + i);
	for(int i = 0; i < binf.numAncs(); i++)
	    bw.write("\tcalled_anc_frac_" + i);
	for(int i = 0; i < binf.numAncs(); i++)
	    bw.write("\tcalled_by_marginal_anc_frac_" + i);
	for(int i = 0; i < binf.numAncs(); i++)
	    bw.write("\tanc_marginal_" + i);
	for(int i = 0; i < binf.numAncs(); i++) {
	    for(int j = i; j < binf.numAncs(); j++)
		bw.write("\tpost_" + i + "_" + j);
	}
	bw.write("\n");

	// Viterbi fills called_anc for every level at once; call_posteriors stays zero in that mode
	// because infer is skipped.
	if(use_vit) {
	    binf.viterbiBacktrack();
	}

	double correct = 0;
	double part_corr = 0;

	BufferedWriter scalar_writer = null;
	BufferedWriter recomb_bw = null;
	if(binf.params.getString("out_scalar_file") != null) 
	    scalar_writer = new BufferedWriter(new FileWriter(binf.params.getString("out_scalar_file")));
	if(binf.params.getString("out_recomb_file") != null) 
	    recomb_bw = new BufferedWriter(new FileWriter(binf.params.getString("out_recomb_file")));

	for(int t = 0; t < binf.numLevels(); t++) {
	    if(!use_vit)
		binf.infer(indiv, t);
	    // No transition follows the last level, so recomb_posts stays 0 there.
	    if(recomb_bw != null && t != binf.lastLevel()) {
		binf.comp_recomb_post(indiv, t);
	    }

	    String m = binf.getMarker(t);
	    double lev = binf.genetic_map.getPosition(binf.getMarker(t));
	    int anc1 = binf.real_ancs.get(m)[0];
	    int anc2 = binf.real_ancs.get(m)[1];
	    int anc1_called = binf.called_anc[t][0];
	    int anc2_called = binf.called_anc[t][1];

	    double corr_t = 0;
	    double corr_t2 = 0;
	    // An unordered exact match scores 1; sharing at least one ancestry scores 0.5 on the
	    // partial measure.
	    if((anc1 == anc1_called && anc2 == anc2_called) || (anc1 == anc2_called && anc2 == anc1_called)) {
		corr_t = 1;
		corr_t2 = 1;
	    }
	    else if(anc1_called == anc1 || anc2_called == anc2 || 
		    anc1_called == anc2 || anc2_called == anc1) {
		corr_t2 = .5;
	    }
	    byte g = indiv.getGeno(m);

	    part_corr += corr_t2;
	    correct += corr_t;

	    double[] true_fracs = zeroArray(binf.numAncs());
	    double[] called_fracs = zeroArray(binf.numAncs());
	    double[] called_by_marginal_frac = zeroArray(binf.numAncs());
	    double[] marginal_frac = zeroArray(binf.numAncs());

	    // Each ancestry's share over the two haplotypes: pair (a, b) gives half its posterior to
	    // each, so a diagonal pair gives all of it to one ancestry.
	    for(int a = 0; a < binf.numAncs(); a++) {
		for(int b = a; b < binf.numAncs(); b++) {
		    double prob_post = binf.call_posteriors[t][a][b];
		    marginal_frac[a] += prob_post / 2;
		    marginal_frac[b] += prob_post / 2;
		}
	    }

	    double[][] cur_call_posteriors = new double[binf.numAncs()][binf.numAncs()];
	    double max_prob = -1;
	    Indices max_inds = new Indices(-1,-1);
	    // Calls the pair from marginals alone, doubling unordered mixed pairs: marginals 0.6 and
	    // 0.4 give 0.36, 0.48 and 0.16, so (0, 1) is called; with >=, ties go to the later pair.
	    for(int a = 0; a < binf.numAncs(); a++) { 
		for(int b = a; b < binf.numAncs(); b++) { 
		    double prob = marginal_frac[a] * marginal_frac[b];
		    if(a != b)
			prob *= 2;
		    if(prob >= max_prob) {
			max_prob = prob;
			max_inds.i = a;
			max_inds.j = b;
		    }
		    cur_call_posteriors[a][b] = prob;
		}
	    }

	    
	    true_fracs[anc1] += .5;
	    true_fracs[anc2] += .5;
	    called_fracs[anc1_called] += .5;
	    called_fracs[anc2_called] += .5;
	    called_by_marginal_frac[max_inds.i] += .5;
	    called_by_marginal_frac[max_inds.j] += .5;

	    // A zero partial score prints both scores as integers; otherwise the partial score prints
	    // as a double, such as 1.0 or 0.5.
	    if(corr_t2 == 0)
		stats_out = m + "\t" + lev + "\t" + g + "\t" + (int) corr_t + "\t" + (int) corr_t2;
	    else 
		stats_out = m + "\t" + lev + "\t" + g + "\t" + (int) corr_t + "\t" + corr_t2;
	    bw.write(stats_out);

	    // Zero is written as 0 rather than 0.0.
	    for(int a = 0; a < binf.numAncs(); a++) {
		if(true_fracs[a] == 0)
		    bw.write("\t0");
		else 
		    bw.write("\t" + true_fracs[a]);
	    }
	    for(int a = 0; a < binf.numAncs(); a++) {
		if(called_fracs[a] == 0)
		    bw.write("\t0");
		else
		    bw.write("\t" + called_fracs[a]);
	    }
	    for(int a = 0; a < binf.numAncs(); a++) {
		if(called_by_marginal_frac[a] == 0)
		    bw.write("\t0");
		else
		    bw.write("\t" + called_by_marginal_frac[a]);
	    }
	    for(int a = 0; a < binf.numAncs(); a++) {
		if(marginal_frac[a] == 0)
		    bw.write("\t0");
		else
		    bw.write("\t" + marginal_frac[a]);
	    }
	    for(int anc1p = 0; anc1p < binf.numAncs(); anc1p++) {
		for(int anc2p = anc1p; anc2p < binf.numAncs(); anc2p++) {
		    double cur_value = binf.call_posteriors[t][anc1p][anc2p];
		    if(cur_value == 0)
			bw.write("\t0");
		    else
			bw.write("\t" + cur_value);
		}
	    }
	    bw.write("\n");

	    // One line per level: genetic position and that level's scalar.
	    if(scalar_writer != null) {
		scalar_writer.write("" + lev + "\t" + binf.scalars[t] + "\n");
	    }
	    if(recomb_bw != null) {
		recomb_bw.write("" + lev + "\t" + binf.recomb_posts[t] + "\n");
	    }
	}
	if(scalar_writer != null) {
	    scalar_writer.close();
	}
	if(recomb_bw != null)
	    recomb_bw.close();
	bw.close();

	// Averages of the per-marker exact and partial scores over all levels.
	double acc = correct / binf.numLevels();
	double p_acc = part_corr / binf.numLevels();
	// The summary file holds exact accuracy, partial accuracy and the log-likelihood, each on its
	// own line.
	bw = new BufferedWriter(new FileWriter(binf.params.getString("out_summary_file")));
	bw.write("" + acc + "\n");
	bw.write("" + p_acc + "\n");
	bw.write("log_like\t" + score + "\n");
	bw.close();

	Log.log("Done.");

	System.out.println("");
	System.out.println("acc\t" + acc);
	System.out.println("part_acc\t" + p_acc);
    }
}
