/*
 * Declares the questions a parsed concept map answers. Most come in a label form returning String
 * arrays and an index form returning int arrays or raw Vectors. In the tests an index is a
 * position in the getConcepts() array, so indexes returned by one method can be passed to another.
 * The selection is state: it is set through setSelectedConcepts and read back through
 * getHighlightedConcepts.
 */
package us.quadenia.cmapsearch.util.parsers;

import java.util.Vector;

/**
 * Questions a parsed concept map answers: its concepts and language, its roots, each concept's
 * upstream and downstream concepts, the paths from a concept up to a root and the selected
 * (highlighted) concepts.
 */
public interface MapParser
{
	public void doParse ();

	public String [] getConceptsWithMoreDownstreamConcepts ();

	public String [] getConceptsWithMoreUpstreamConcepts ();

	public int [] getConceptsWithMoreUpstreamConceptsIndexes ();

	public int [] getConceptsWithMoreDownstreamConceptsIndexes ();

	public int [] getConceptsWithMoreDownstreamConceptsIndexes (int number);

	public int [] getConceptsWithMoreUpstreamConceptsIndexes (int number);

	public String [] getUpstreamConcepts (int index);

	public String [] getDownstreamConcepts (int index);

	public int [] getUpstreamConceptsIndexes (int index);

	public int [] getDownstreamConceptsIndexes (int index);

	public String [] getConcepts (int [] indexes);

	public String [] getConcepts ();

	public String getConcept (int index);

	public String [] getHighlightedConcepts ();

	public int getRootConceptIndex ();

	public String getRootConcept ();

	public int [] getRootConceptsIndexes ();

	public String [] getRootConcepts ();

	/**
	 * The tests rely only on size() of this Vector, one entry per path to a root.
	 */
	public Vector getShortestIndexesToRoot (int index);

	public String [] getShortestPathToRoot (int index);

	public Vector getIndexesToRoot (int index);

	public String [] getPathsToRoot (int index);

	public String getMapLanguage ();

	public void setSelectedConcepts (Vector selConceptsIDs);
}
