/*
 * Reads the CXL map at the path in args[0] as UTF-8 text and prints what a CXLMapParser reports:
 * language, concepts, root, each concept's downstream concepts and shortest path to a root, and
 * both rankings. The remaining arguments become the selection, so setSelectedConcepts must run
 * before getHighlightedConcepts is printed.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import us.quadenia.cmapsearch.util.parsers.CXLMapParser;
import us.quadenia.cmapsearch.util.parsers.MapParser;

/**
 * Prints what the parser finds in the CXL map named first on the command line; the other
 * arguments are concept ids to highlight.
 */
public class PrintMap
{
	public static void main (String [] args) throws Exception
	{
		String xml = new String (Files.readAllBytes (Paths.get (args [0])), StandardCharsets.UTF_8);
		MapParser parser = new CXLMapParser (xml);
		
		String [] concepts = parser.getConcepts ();
		System.out.println ("Language: " + parser.getMapLanguage ());
		System.out.println ("Concepts: " + Arrays.toString (concepts));
		System.out.println ("Root concept: " + parser.getRootConcept ());
		
		// i is the concept's position in the getConcepts() array, which is what the index-taking
		// parser methods expect.
		for (int i=0; i<concepts.length; i++)
		{
			System.out.println (concepts [i]
				+ ": downstream " + Arrays.toString (parser.getDownstreamConcepts (i))
				+ ", shortest path to root " + Arrays.toString (parser.getShortestPathToRoot (i)));
		}
		
		System.out.println ("Most downstream concepts: "
			+ Arrays.toString (parser.getConceptsWithMoreDownstreamConcepts ()));
		System.out.println ("Most upstream concepts: "
			+ Arrays.toString (parser.getConceptsWithMoreUpstreamConcepts ()));
		
		// subList(1, ...) drops the file path, so with one argument the selection is empty, which
		// the tests show gives null highlighting.
		parser.setSelectedConcepts (new Vector<String> (Arrays.asList (args).subList (1, args.length)));
		System.out.println ("Highlighted concepts: " + Arrays.toString (parser.getHighlightedConcepts ()));
	}
}
