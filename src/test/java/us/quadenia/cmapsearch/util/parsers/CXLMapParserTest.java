/*
 * Checks CXLMapParser against small maps that parse builds in memory as CXL text. The tests cover
 * root order, neighbours reached through linking phrases, rankings by count, paths to a root,
 * case-insensitive selection, and null answers for unreadable maps or out-of-range indexes.
 * Indexes in the assertions are positions in the concepts array passed to parse.
 */
package us.quadenia.cmapsearch.util.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class CXLMapParserTest
{
	/**
	 * Builds a CXL map whose concept ids are their labels. Each link is {from, phrase, to...}:
	 * one linking phrase joining the first concept to the others.
	 */
	private static MapParser parse (String [] concepts, String [][] links)
	{
		// Names go into attributes without escaping, so test names must not contain quotes, '<' or
		// '&'. The language is always en.
		StringBuilder sb = new StringBuilder ("<cmap xmlns:dc='http://purl.org/dc/elements/1.1/'>"
			+ "<res-meta><dc:language>en</dc:language></res-meta><map><concept-list>");
		for (int i=0; i<concepts.length; i++)
		{
			sb.append ("<concept id='" + concepts [i] + "' label='" + concepts [i] + "'/>");
		}
		sb.append ("</concept-list><linking-phrase-list>");
		for (int i=0; i<links.length; i++)
		{
			sb.append ("<linking-phrase id='l" + i + "' label='" + links [i][1] + "'/>");
		}
		sb.append ("</linking-phrase-list><connection-list>");
		for (int i=0; i<links.length; i++)
		{
			// A link {A, has, B, C} becomes A→l0, l0→B and l0→C, so every link passes through its
			// phrase.
			sb.append ("<connection from-id='" + links [i][0] + "' to-id='l" + i + "'/>");
			for (int j=2; j<links [i].length; j++)
			{
				sb.append ("<connection from-id='l" + i + "' to-id='" + links [i][j] + "'/>");
			}
		}
		sb.append ("</connection-list></map></cmap>");
		
		return new CXLMapParser (sb.toString ());
	}

	@Test
	public void parsesConceptsAndLanguage ()
	{
		MapParser parser = parse (new String [] {"Sun", "Light"},
			new String [][] {{"Sun", "gives", "Light"}});
		
		assertEquals ("en", parser.getMapLanguage ());
		assertArrayEquals (new String [] {"Sun", "Light"}, parser.getConcepts ());
		assertEquals ("Light", parser.getConcept (1));
	}

	@Test
	public void findsRootConcepts ()
	{
		// Roots are ordered by their number of downstream concepts
		MapParser parser = parse (new String [] {"X", "Y", "P", "Q", "R"},
			new String [][] {{"X", "has", "Y"}, {"P", "has", "Q", "R"}});
		// X has one downstream concept and P has two, so P comes first. Its index 2 is its
		// position in the concepts array.
		assertArrayEquals (new String [] {"P", "X"}, parser.getRootConcepts ());
		assertEquals ("P", parser.getRootConcept ());
		assertEquals (2, parser.getRootConceptIndex ());
		
		// A parentless cycle gives one of its concepts as the root, and an unconnected concept
		// listed after it does not change that
		parser = parse (new String [] {"Client", "Server", "Session", "Log", "Island"},
			new String [][] {{"Client", "calls", "Server"}, {"Server", "answers", "Client"},
				{"Server", "opens", "Session"}, {"Session", "writes", "Log"}});
		// Client and Server point at each other, so each has a parent. Server is still reported as
		// a root, ahead of the unconnected Island.
		assertArrayEquals (new String [] {"Server", "Island"}, parser.getRootConcepts ());
		assertEquals ("Server", parser.getRootConcept ());
	}

	@Test
	public void walksThroughLinkingPhrases ()
	{
		MapParser parser = parse (new String [] {"A", "B", "C"},
			new String [][] {{"A", "has", "B", "C"}, {"B", "has", "C"}});
		
		// A's downstream concepts are the targets of its phrase, in target order. C gets both A
		// and B upstream through two separate phrases.
		assertArrayEquals (new String [] {"B", "C"}, parser.getDownstreamConcepts (0));
		assertArrayEquals (new String [] {"A", "B"}, parser.getUpstreamConcepts (2));
		assertArrayEquals (new int [] {0}, parser.getUpstreamConceptsIndexes (1));
		// A concept with nothing downstream gives an empty array, not null.
		assertArrayEquals (new int [0], parser.getDownstreamConceptsIndexes (2));
	}

	@Test
	public void ranksConceptsByDownstreamAndUpstreamCount ()
	{
		MapParser parser = parse (new String [] {"R", "A", "B", "C", "D", "E"},
			new String [][] {{"R", "has", "A", "B", "E"}, {"A", "has", "C", "D"}, {"B", "has", "C", "D"}});
		
		// The root R has the most downstream concepts but is left out; ties come latest first
		assertArrayEquals (new String [] {"B", "A"}, parser.getConceptsWithMoreDownstreamConcepts ());
		// C and D each have A and B upstream, and the tie again puts the later D first.
		assertArrayEquals (new String [] {"D", "C"}, parser.getConceptsWithMoreUpstreamConcepts ());
		// Even with the argument 2, five indexes are expected: every concept except R at 0.
		assertArrayEquals (new int [] {2, 1, 5, 4, 3}, parser.getConceptsWithMoreDownstreamConceptsIndexes (2));
		assertArrayEquals (new int [0], parser.getConceptsWithMoreDownstreamConceptsIndexes (0));
		assertArrayEquals (new int [0], parser.getConceptsWithMoreUpstreamConceptsIndexes (0));
	}

	@Test
	public void findsShortestAndFirstPathToRoot ()
	{
		MapParser parser = parse (new String [] {"Root", "Middle", "Leaf"},
			new String [][] {{"Root", "has", "Middle"}, {"Middle", "has", "Leaf"}, {"Root", "has", "Leaf"}});
		
		// Leaf has two paths to Root, one through Middle and one direct.
		assertEquals (2, parser.getIndexesToRoot (2).size ());
		// The first path is listed from the concept up to the root.
		assertArrayEquals (new String [] {"Leaf", "Middle", "Root"}, parser.getPathsToRoot (2));
		assertArrayEquals (new String [] {"Leaf", "Root"}, parser.getShortestPathToRoot (2));
		assertArrayEquals (new String [] {"Root"}, parser.getShortestPathToRoot (0));
	}

	@Test
	public void selectsConceptsById ()
	{
		MapParser parser = parse (new String [] {"Client", "Server"},
			new String [][] {{"Client", "calls", "Server"}});
		
		// Ids match regardless of case and the unknown id is skipped. Results follow the selection
		// order, not concept order.
		parser.setSelectedConcepts (new Vector<String> (Arrays.asList ("SERVER", "nobody", "client")));
		assertArrayEquals (new String [] {"Server", "Client"}, parser.getHighlightedConcepts ());
		
		parser.setSelectedConcepts (new Vector ());
		// An empty selection gives null rather than an empty array.
		assertNull (parser.getHighlightedConcepts ());
	}

	@Test
	public void answersNullWhenTheMapCannotBeReadOrTheIndexIsOutOfRange ()
	{
		MapParser broken = new CXLMapParser ("<cmap><map>");
		// Unclosed XML makes every answer null rather than throwing.
		assertNull (broken.getConcepts ());
		assertNull (broken.getRootConcept ());
		assertNull (broken.getMapLanguage ());
		
		MapParser noLanguage = new CXLMapParser ("<cmap><map><concept-list/></map></cmap>");
		// Without a dc:language entry, even the concepts come back null.
		assertNull (noLanguage.getConcepts ());
		assertNull (noLanguage.getRootConcepts ());
		
		MapParser parser = parse (new String [] {"Only"}, new String [0][]);
		// With a single concept, both 1 and -1 are out of range and give null.
		assertNull (parser.getConcept (1));
		assertNull (parser.getDownstreamConceptsIndexes (-1));
		assertNull (parser.getShortestPathToRoot (1));
	}
}
