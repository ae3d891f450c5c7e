/*
 * Parses an XML concept map into an array of concepts, links each concept to the concepts it
 * reaches directly or through linking phrases, and answers queries about labels, ranks, roots and
 * paths. The constructor calls doParse(), which builds a DOM and passes it to doParse(Document).
 * That method fills _cInfos and _lpInfos, gives every concept upstream and downstream index
 * arrays, and then computes _rootConceptsIndexes from those arrays. The ranking and path methods
 * read only _cInfos and the root list, so the roots must be computed before any path is searched.
 * getHighlightedConcepts returns null until setSelectedConcepts is given a non-empty list.
 */
package us.quadenia.cmapsearch.util.parsers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.crimson.tree.TextNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * All parsing happens in the constructor. Calling doParse() again rebuilds the concepts, phrases
 * and roots but leaves _selectedConceptsIndexes as it was.
 */
public class CXLMapParser implements MapParser
{
	
	/**
	 * A null argument throws a NullPointerException whose message is null. Parse errors do not
	 * propagate, so the object is created even when the map could not be read.
	 */
	public CXLMapParser (String xmlEncMap)
	{
		if (xmlEncMap == null)
		{
			throw new NullPointerException (xmlEncMap);
		}
		
		_encMap = xmlEncMap;
		
		doParse ();
	}
	
	/**
	 * Any exception raised while building or walking the document is printed and swallowed. Fields
	 * assigned before the failing step keep their values, and the others keep their previous
	 * values.
	 */
	public void doParse ()
	{
		try
		{

	    	// Parse the textual encoding of the map
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
	    	DocumentBuilder builder = factory.newDocumentBuilder ();
	    	// Never fetch external entities referenced by the map document
	    	builder.setEntityResolver (new EntityResolver ()
	    	{
	    		public InputSource resolveEntity (String publicId, String systemId)
	    		{
	    			// Each external entity resolves to an empty reader, so the parser treats its
	    			// content as empty text.
	    			return new InputSource (new StringReader (""));
	    		}
	    	});
	    	// parse takes a byte stream here, so the string is encoded again. UTF-8 bytes match
	    	// the encoding an XML parser assumes when there is no encoding declaration.
	    	byte [] docBytes = _encMap.getBytes ("UTF-8");
	    	ByteArrayInputStream bais = new ByteArrayInputStream (docBytes);
	    	Document doc = builder.parse (bais);

	    	doParse (doc);
		} catch (Exception ex)
		{
			ex.printStackTrace ();
		}
	}

	public String [] getConceptsWithMoreDownstreamConcepts ()
	{
		int [] indexes = getConceptsWithMoreDownstreamConceptsIndexes ();
		String [] result = getConcepts (indexes);
		
		return result;
	}

	public String [] getConceptsWithMoreUpstreamConcepts ()
	{
		int [] indexes = getConceptsWithMoreUpstreamConceptsIndexes ();
		String [] result = getConcepts (indexes);
		
		return result;
	}

	public int [] getConceptsWithMoreUpstreamConceptsIndexes ()
	{
		int [] result = getConceptsWithMoreUpstreamConceptsIndexes (1);

		return result;
	}

	public int [] getConceptsWithMoreDownstreamConceptsIndexes ()
	{
		int [] result = getConceptsWithMoreDownstreamConceptsIndexes (1);

		return result;
	}

	/**
	 * Returns the non-root concepts in the `number` highest distinct downstream counts. For
	 * example, with counts {1:3, 2:5, 3:5, 4:2}, the list is ordered 3,2,1,4. With number=1 the
	 * result is [3,2]: index 1 starts a second distinct value, which pushes counter to 2, and the
	 * loop stops.
	 */
	public int [] getConceptsWithMoreDownstreamConceptsIndexes (int number)
	{
		// Stays false, so concepts in the root list are always skipped.
		boolean includeRoots = false;
		
		SmallLinkedList list = new SmallLinkedList ();
		
		for (int i=0; i<_cInfos.length; i++)
		{
			int value = _cInfos [i].getNumDownstreamConcepts ();
			
			if (!contains (_rootConceptsIndexes, i) || includeRoots)
			{
				list.insert (i, value);
			} else
			{
				// NOTHING FOR THE MOMENT
			}
		}
		
		// A negative number makes the Vector constructor throw IllegalArgumentException. With
		// zero, the first node raises counter to 1 and the result is empty.
		Vector vector = new Vector (number, number);
		SmallLinkedList.SmallNode nodeAux = list._head;
		// Counts are array lengths and so are never negative. The first node therefore always
		// begins a new distinct value.
		int lastValueUsed = -1;
		int counter = 0;
		while (counter <= number && nodeAux != null)
		{
			int index = nodeAux._index;
			int value = nodeAux._value;
			
			if (value != lastValueUsed)
			{
				lastValueUsed = value;
				counter++;
			}
			// When a node opens one value too many, it is not added and the cursor does not move.
			// The loop condition then ends the walk.
			if (counter <= number)
			{
				vector.add (new Integer (index));
				nodeAux = nodeAux._next;
			}
		}
		
		int [] result = new int [vector.size ()];
		
		if (result != null)
		{
			for (int i=0; i<result.length; i++)
			{
				result [i] = ((Integer)vector.elementAt (i)).intValue ();
			}
		}
		
		return result;
	}

	/**
	 * Same ranking as the downstream version, but it uses upstream counts and keeps root concepts.
	 */
	public int [] getConceptsWithMoreUpstreamConceptsIndexes (int number)
	{
		SmallLinkedList list = new SmallLinkedList ();
		
		for (int i=0; i<_cInfos.length; i++)
		{
			int value = _cInfos [i].getNumUpstreamConcepts ();
			list.insert (i, value);
		}
		
		Vector vector = new Vector (number, number);
		SmallLinkedList.SmallNode nodeAux = list._head;
		int lastValueUsed = -1;
		int counter = 0;
		while (counter <= number && nodeAux != null)
		{
			int index = nodeAux._index;
			int value = nodeAux._value;
			
			if (value != lastValueUsed)
			{
				lastValueUsed = value;
				counter++;
			}
			if (counter <= number)
			{
				vector.add (new Integer (index));
				nodeAux = nodeAux._next;
			}
		}
		
		int [] result = new int [vector.size ()];
		
		if (result != null)
		{
			for (int i=0; i<result.length; i++)
			{
				result [i] = ((Integer)vector.elementAt (i)).intValue ();
			}
		}
		
		return result;
	}

	public String [] getUpstreamConcepts (int index)
	{
		int [] indexes = getUpstreamConceptsIndexes (index);
		String [] result = getConcepts (indexes);
		
		return result;
	}

	public String [] getDownstreamConcepts (int index)
	{
		int [] indexes = getDownstreamConceptsIndexes (index);
		String [] result = getConcepts (indexes);
		
		return result;
	}

	/**
	 * Returns null for an index out of range. Otherwise it returns the concept's own array, so
	 * writing into it changes the parsed data.
	 */
	public int [] getUpstreamConceptsIndexes (int index)
	{
		if (index < 0
			|| _cInfos == null
			|| index > (_cInfos.length-1))
		{
			return null;
		}
		
		ConceptInfo cInfo = _cInfos [index];
		
		return cInfo.getUpstreamConceptsIndexes ();
	}

	public int [] getDownstreamConceptsIndexes (int index)
	{
		if (index < 0
			|| _cInfos == null
			|| index > (_cInfos.length-1))
		{
			return null;
		}
		
		ConceptInfo cInfo = _cInfos [index];
		
		return cInfo.getDownstreamConceptsIndexes ();
	}
	
	/**
	 * Every entry must be a valid index into _cInfos, or an ArrayIndexOutOfBoundsException is
	 * thrown. A null argument gives null.
	 */
	public String [] getConcepts (int [] indexes)
	{
		String [] result = null;
		
		if (indexes != null)
		{
			result = new String [indexes.length];
			for (int i=0; i<result.length; i++)
			{
				result [i] = _cInfos [indexes [i]].getConceptLabel ();
			}
		}
		
		return result;
	}

	public String [] getConcepts ()
	{
		if (_cInfos == null)
		{
			return null;
		} // if
		
		String [] res = new String [_cInfos.length];
		
		for (int i=0; i<res.length; i++)
		{
			res [i] = _cInfos [i].getConceptLabel ();
		} // for
		
		return res;		
	}

	public String getConcept (int index)
	{
		if (index < 0
			|| _cInfos == null
			|| index > (_cInfos.length-1))
		{
			return null;
		} // if
		
		String aux = _cInfos [index].getConceptLabel ();
		
		return aux;
	}

	/**
	 * Gives null if no selection is set. The labels come in the order setSelectedConcepts matched
	 * them.
	 */
	public String [] getHighlightedConcepts ()
	{
		String [] result = getConcepts (_selectedConceptsIndexes);
		
		return result;		
	}
	
	/**
	 * The root list is sorted by descending downstream count, so entry 0 is the root with the most
	 * downstream concepts. A tie goes to the lower concept index.
	 */
	public int getRootConceptIndex ()
	{
		if (_rootConceptsIndexes != null
			&& _rootConceptsIndexes.length > 0)
		{
			return _rootConceptsIndexes [0];
		}
		
		return -1;
	}

	public String getRootConcept ()
	{
		int index = getRootConceptIndex ();
		if (index < 0)
		{
			return null;
		}
		
		return _cInfos [index].getConceptLabel ();
	}

	public int [] getRootConceptsIndexes ()
	{
		return _rootConceptsIndexes;
	}

	public String [] getRootConcepts ()
	{
		int [] indexes = getRootConceptsIndexes ();
		String [] result = getConcepts (indexes);
		
		return result;
	}
	
	/**
	 * Each element is a Vector of ConceptInfo running from cInfo first to a root last. The Vector
	 * is the Path's own, not a copy.
	 */
	public Vector getShortestPaths (ConceptInfo cInfo)
	{
		Vector shortestPaths = findMinPaths (cInfo);
		Vector aux = new Vector (shortestPaths.size ());
		
		for (int i=0; i<shortestPaths.size (); i++)
		{
			Path path = (Path)shortestPaths.get (i);
			aux.add (path.getInternalVector ());
		}
		
		return aux;		
	}

	/**
	 * For example, if concept 4 reaches root 0 through 2 (path 4,2,0) and also directly (path
	 * 4,0), only [4,0] is returned. A root returns one single-element path, and a concept that
	 * reaches no root returns an empty Vector.
	 */
	public Vector getShortestIndexesToRoot (int index)
	{
		if (index < 0 || index >= _cInfos.length)
		{
			return null;
		}
		
		ConceptInfo cInfo = _cInfos [index];
		
		Vector paths = findMinPaths (cInfo);
		Vector indexes = new Vector (paths.size ());
		
		for (int i=0; i<paths.size (); i++)
		{
			Path path = (Path)paths.elementAt (i);
			Vector vAux = path.getInternalVector ();
			int [] pathIndexes = new int [vAux.size ()];
			for (int j=0; j<vAux.size (); j++)
			{
				ConceptInfo cInfoAux = (ConceptInfo)vAux.elementAt (j);
				pathIndexes [j] = cInfoAux.getIndex ();
			}
			
			indexes.add (pathIndexes);
		}
		
		return indexes;
	}

	/**
	 * When several shortest paths tie, only the first one found is labelled.
	 */
	public String [] getShortestPathToRoot (int index)
	{
		Vector vAux = getShortestIndexesToRoot (index);
		if (vAux == null || vAux.isEmpty ())
		{
			return null;
		}
		
		int [] indexes = (int [])vAux.elementAt (0);
		String [] result = getConcepts (indexes);
		
		return result;
	}

	public Vector getPaths (ConceptInfo cInfo)
	{
		Vector allPaths = findAllPaths (cInfo);
		Vector aux = new Vector (allPaths.size ());
		
		for (int i=0; i<allPaths.size (); i++)
		{
			Path path = (Path)allPaths.get (i);
			aux.add (path.getInternalVector ());
		}
		
		return aux;		
	}

	/**
	 * Same as getShortestIndexesToRoot, but it keeps every acyclic path rather than only the
	 * shortest ones.
	 */
	public Vector getIndexesToRoot (int index)
	{
		if (index < 0 || index >= _cInfos.length)
		{
			return null;
		}
		
		ConceptInfo cInfo = _cInfos [index];
		
		Vector paths = findAllPaths (cInfo);
		Vector indexes = new Vector (paths.size ());
		
		for (int i=0; i<paths.size (); i++)
		{
			Path path = (Path)paths.elementAt (i);
			Vector vAux = path.getInternalVector ();
			int [] pathIndexes = new int [vAux.size ()];
			for (int j=0; j<vAux.size (); j++)
			{
				ConceptInfo cInfoAux = (ConceptInfo)vAux.elementAt (j);
				pathIndexes [j] = cInfoAux.getIndex ();
			}
			
			indexes.add (pathIndexes);
		}
		
		return indexes;
	}

	/**
	 * Although it gathers all paths, it returns the labels of only the first path produced by
	 * findAllPaths.
	 */
	public String [] getPathsToRoot (int index)
	{
		Vector vAux = getIndexesToRoot (index);
		if (vAux == null || vAux.isEmpty ())
		{
			return null;
		}
		
		int [] indexes = (int [])vAux.elementAt (0);
		String [] result = getConcepts (indexes);
		
		return result;
	}
	
	public String getMapLanguage ()
	{
		return _mapLanguage;
	}

	/**
	 * An empty or null list clears the selection. Elements must be Strings; IDs that match no
	 * concept are dropped and repeated IDs are kept.
	 */
	public void setSelectedConcepts (Vector selConceptsIDs)
	{
		if (selConceptsIDs == null || selConceptsIDs.isEmpty ())
		{
			_selectedConceptsIndexes = null;
			return;
		}
		
		// Map every selected concept id to the index of its concept
		Vector vIndices = new Vector ();
		Enumeration en = selConceptsIDs.elements ();
		while (en.hasMoreElements ())
		{
			String id = (String)en.nextElement ();
			for (int i=0; i<_cInfos.length; i++)
			{
				// IDs are compared ignoring case. The first concept that matches wins.
				if (id.equalsIgnoreCase (_cInfos [i]._id))
				{
					vIndices.add (new Integer (i));
					break;
				}
			}
		}
		
		_selectedConceptsIndexes = new int [vIndices.size ()];
		for (int i=0; i<vIndices.size (); i++)
		{
			_selectedConceptsIndexes [i] = ((Integer)vIndices.get (i)).intValue ();
		}
	}
	
	// PRIVATE STUFF

	private void doParse (Document doc)
	{
    	// Builds all node data in a fixed order. Concepts come first, because connections are
    	// resolved through allNodes. Linking phrases come next, then the connection maps and
    	// per-concept index arrays, and roots come last. A missing dc:language, map, concept-list,
    	// linking-phrase-list or connection-list element makes item(0) null. The next call then
    	// throws, and doParse() prints the exception.
    	Element root = doc.getDocumentElement ();
    	Hashtable to_from_conns = new Hashtable ();
    	Hashtable from_to_conns = new Hashtable ();
    	Hashtable allNodes = new Hashtable ();
    	
    	NodeList nl = root.getElementsByTagName ("dc:language");
    	Element langElement = (Element)nl.item (0);
    	nl = langElement.getChildNodes ();
    	for (int i=0; i<nl.getLength (); i++)
    	{
    		// TextNode is Crimson's implementation class. If the factory returns a builder from
    		// another DOM implementation, no child matches and _mapLanguage stays null.
    		if (nl.item (i) instanceof TextNode)
    		{
    			TextNode textNode = (TextNode)nl.item (i);
    			_mapLanguage = textNode.getNodeValue ();
    			break;
    		}
    	}

    	nl = root.getElementsByTagName ("map");
    	Element mapElement = (Element)nl.item (0);

    	// concepts
    	// ########

    	nl = mapElement.getElementsByTagName ("concept-list");
    	
    	Element elem = (Element)nl.item (0);
    	
    	// getElementsByTagName searches all descendants in document order, so nested concept
    	// elements are included as well.
    	nl = elem.getElementsByTagName ("concept");
    	Vector vAux = new Vector (nl.getLength ());
    	for (int i=0; i<nl.getLength (); i++)
    	{
    		elem = (Element)nl.item (i);
    		// Passing i as the index keeps the invariant that _cInfos[i]._index == i. Every index
    		// array and every later lookup relies on it.
    		ConceptInfo ci = new ConceptInfo (elem.getAttribute ("label"),
    				                                            elem.getAttribute ("id"),
    				                                            i);
    		// Concepts and phrases share one table keyed by id. A later node with the same id
    		// replaces the earlier one there, while both stay in their arrays.
    		allNodes.put (ci._id, ci);
    		vAux.add (ci);
    	}
    	_cInfos = new ConceptInfo [vAux.size ()];
    	vAux.toArray (_cInfos);

    	// linking phrases
    	// ###############

    	nl = mapElement.getElementsByTagName ("linking-phrase-list");
    	
    	elem = (Element)nl.item (0);
    	
    	nl = elem.getElementsByTagName ("linking-phrase");
    	vAux = new Vector (nl.getLength ());
    	for (int i=0; i<nl.getLength (); i++)
    	{
    		elem = (Element)nl.item (i);
    		LinkingPhraseInfo lpi = new LinkingPhraseInfo
    			                                    (elem.getAttribute ("label"),
    				                                 elem.getAttribute ("id"),
    				                                 i);
    		allNodes.put (lpi._id, lpi);
    		vAux.add (lpi);
    	}
    	_lpInfos = (LinkingPhraseInfo[])vAux.toArray
    	                                   (new LinkingPhraseInfo [vAux.size ()]);

    	// connections
    	// ###########
    	
    	nl = mapElement.getElementsByTagName ("connection-list");
    	
    	elem = (Element)nl.item (0);
    	
    	nl = elem.getElementsByTagName ("connection");
    	
    	Vector [] upstreamIndexes = new Vector [_cInfos.length];
    	Vector [] downstreamIndexes = new Vector [_cInfos.length];
    	
    	for (int i=0; i<_cInfos.length; i++)
    	{
    		upstreamIndexes [i] = new Vector ();
    		downstreamIndexes [i] = new Vector ();
    	}

    	// Each connection is recorded in both directions as id lists. A repeated connection adds
    	// its id twice, so the concept can appear twice in the derived index arrays.
    	for (int i=0; i<nl.getLength (); i++)
    	{
    		elem = (Element)nl.item (i);
    		String from_id = elem.getAttribute ("from-id");
    		String to_id = elem.getAttribute ("to-id");
    		
    		vAux = (Vector)from_to_conns.get (from_id);
    		if (vAux == null)
    		{
    			vAux = new Vector ();
    			from_to_conns.put (from_id, vAux);
    		}
    		vAux.add (to_id);
    		
    		vAux = (Vector)to_from_conns.get (to_id);
    		if (vAux == null)
    		{
    			vAux = new Vector ();
    			to_from_conns.put (to_id, vAux);
    		}
    		vAux.add (from_id);
    	}
    	
    	// Consider A -> phrase P -> B. from_to_conns holds A:[P] and P:[B], so A's downstream walk
    	// passes through P and yields [index of B]. B's upstream walk uses to_from_conns, which
    	// holds B:[P] and P:[A], and yields [index of A].
    	for (int i=0; i<_cInfos.length; i++)
    	{
    		ConceptInfo cInfo = _cInfos [i];
    		
    		Vector concs = getDownstreamConcepts (from_to_conns,
    				                              allNodes,
    				                              cInfo._id,
    				                              new Vector ());
    		
    		cInfo._downstreamIndexes = new int [concs.size ()];
    		for (int j=0; j<concs.size (); j++)
    		{
    			ConceptInfo cInfoAux = (ConceptInfo)concs.get (j);
    			cInfo._downstreamIndexes [j] = cInfoAux._index;
    		}
    		
    		concs = getUpstreamConcepts (to_from_conns,
    				                              allNodes,
    				                              cInfo._id,
    				                              new Vector ());
    		
    		cInfo._upstreamIndexes = new int [concs.size ()];
    		for (int j=0; j<concs.size (); j++)
    		{
    			ConceptInfo cInfoAux = (ConceptInfo)concs.get (j);
    			cInfo._upstreamIndexes [j] = cInfoAux._index;
    		}
    	}
    	
    	// Root finding reads the index arrays built above, so this step has to come last.
    	_rootConceptsIndexes = findRootConceptsIndexes ();
	}
	
	/**
	 * Collects concepts reached from startNodeID, passing through any non-concept node. A direct
	 * concept target is added without recursion. visitedNodes holds the IDs on the current walk,
	 * which stops cycles among phrases.
	 */
	private Vector getDownstreamConcepts (Hashtable conns,
			                              Hashtable allNodes,
			                              String startNodeID,
			                              Vector visitedNodes)
	{
		Vector res = new Vector ();
		
		if (visitedNodes.contains (startNodeID))
		{
			return res;
		}
		
		Vector vConns = (Vector)conns.get (startNodeID);
		if (vConns == null)
		{
			return res;
		}
		
		Enumeration en = vConns.elements ();
		while (en.hasMoreElements ())
		{
			String to = (String)en.nextElement ();
			// An id with no node gives null. null is not a ConceptInfo, so the walk recurses on
			// it, finds no outgoing connections and adds nothing.
			NodeInfo ni = (NodeInfo)allNodes.get (to);
			if (ni instanceof ConceptInfo)
			{
				res.add (ni);
			} else
			{
				// A copy is taken so that IDs added by deeper calls do not leak back into this
				// level's list.
				visitedNodes = (Vector)visitedNodes.clone ();
				visitedNodes.add (startNodeID);
				Vector vAux = getDownstreamConcepts (conns, allNodes, to, visitedNodes);
				res.addAll (vAux);
			}
		}
		
		return res;
	}

	/**
	 * Mirror of getDownstreamConcepts that walks the to-to-from map, so it collects the concepts
	 * that lead into startNodeID.
	 */
	private Vector getUpstreamConcepts (Hashtable conns,
            Hashtable allNodes,
            String startNodeID,
            Vector visitedNodes)
	{
		Vector res = new Vector ();
		
		if (visitedNodes.contains (startNodeID))
		{
			return res;
		}

		Vector vConns = (Vector)conns.get (startNodeID);
		if (vConns == null)
		{
			return res;
		}
		
		Enumeration en = vConns.elements ();
		while (en.hasMoreElements ())
		{
			String from = (String)en.nextElement ();
			NodeInfo ni = (NodeInfo)allNodes.get (from);
			if (ni instanceof ConceptInfo)
			{
				res.add (ni);
			} else
			{
				visitedNodes = (Vector)visitedNodes.clone ();
				visitedNodes.add (startNodeID);
				Vector vAux = getUpstreamConcepts (conns, allNodes, from, visitedNodes);
				res.addAll (vAux);
			}
		}
		
		return res;
	}
	
	/**
	 * Keeps every path of the smallest size, in the order they were found. For example, sizes
	 * 3,2,2 give min 3 and [p1], then the list is cleared to [p2], then becomes [p2,p3].
	 */
	private Vector findMinPaths (ConceptInfo cInfo)
	{
		int minPathSize = Integer.MAX_VALUE;
		Vector allPaths = findAllPaths (cInfo);
		Vector minPaths = new Vector ();
		
		for (int i=0; i<allPaths.size (); i++)
		{
			Path path = (Path)allPaths.elementAt (i);
			int size = path.getSize ();
			if (size < minPathSize)
			{
				minPathSize = size;
				minPaths.clear ();
			}
			
			if (size == minPathSize)
			{
				minPaths.add (path);
			}
		}
		
		return minPaths;
	}
	
	private Vector findAllPaths (ConceptInfo cInfo)
	{
		Vector vAux = new Vector ();
		return findAllPaths (cInfo, vAux);
	}

	/**
	 * Recursion stops at a concept in _rootConceptsIndexes. Otherwise each upstream concept not
	 * already on the current path is explored, and cInfo is added to each path that comes back. A
	 * concept with no route to a root gets an empty Vector.
	 */
	private Vector findAllPaths (ConceptInfo cInfo,
		                         Vector visitedNodes)
	{
		if (isRootNode (cInfo))
		{
			Path p = new Path ();
			p.add (cInfo);
			Vector vAux = new Vector ();
			vAux.add (p);
			
			return vAux;
		}
		
		Vector pathsToReturn = new Vector ();

		int [] upstreamIndexes = cInfo.getUpstreamConceptsIndexes ();
		if (upstreamIndexes != null)
		{
			for (int i=0; i<upstreamIndexes.length; i++)
			{
				ConceptInfo cInfoAux = _cInfos [upstreamIndexes [i]];
				// Skipping concepts already on this path means upstream cycles cannot cause
				// endless recursion.
				if (!visitedNodes.contains (cInfoAux))
				{
					Vector visitedNodesAux =
						                   (Vector)visitedNodes.clone ();
					visitedNodesAux.add (cInfo);
					
					Vector upPaths = findAllPaths (cInfoAux, visitedNodesAux);
					
					for (int j=0; j<upPaths.size (); j++)
					{
						Path p = (Path)upPaths.elementAt (j);
						// Path.add inserts at position 0, so paths read from the start concept
						// down to the root.
						p.add (cInfo);
						pathsToReturn.add (p);
					}				
				}
			}
		}
		
		return pathsToReturn;
	}

	private boolean contains (int [] arr, int elem)
	{
		if (arr == null)
		{
			return false;
		}
		
		boolean contained = false;

		for (int i=0; i<arr.length && !contained; i++)
		{
			contained = (arr [i] == elem);
		}
		
		return contained;
	}

	/**
	 * Prunes deep copies of the concepts to find roots. First it removes leaves repeatedly. Then
	 * it removes everything reachable from concepts with no upstream. Last, it removes members of
	 * leftover cycles one at a time. For example, with only A(0)<->B(1), removing A empties B's
	 * downstream list, so B is kept and the roots are [1].
	 */
	private int [] findRootConceptsIndexes ()
	{
		if (_cInfos == null)
		{
			return null;
		}
		
		int length = _cInfos.length;
		ConceptInfo [] conceptInfos = new ConceptInfo [length];
		
		for (int i=0; i<length; i++)
		{
			// The pruning changes downstream arrays, and the copies keep _cInfos untouched.
			conceptInfos [i] = (ConceptInfo)(_cInfos [i].clone ());
		}

		// removeConcept keeps a concept that has no upstream concepts. After this step, isolated
		// concepts and sources therefore remain, with their downstream arrays emptied.
		removeLeaves (conceptInfos);
		
		boolean removedSomething = true;

		while (removedSomething)
		{
			removedSomething = false;
			for (int i=0; i<conceptInfos.length; i++)
			{
				ConceptInfo ci = conceptInfos [i];
				if (ci != null)
				{
					if (ci.getNumUpstreamConcepts () == 0)
					{
						int idx = ci.getIndex ();
						// removedSomething holds the result of the latest call in the pass. A
						// source itself is never removed, because removeConcept requires upstream
						// concepts.
						removedSomething = removeReachableConcepts
						                       (conceptInfos, idx);
					}
				}
			}
			
		}
		
		removedSomething = true;
		while (removedSomething)
		{
			removedSomething = false;
			// The scan starts over after each removal. Each removal shrinks the neighbours'
			// downstream arrays, and the last concept left in a cycle then fails the
			// both-directions test and survives.
			for (int i=0; i<length && !removedSomething; i++)
			{
				ConceptInfo ci = conceptInfos [i];
				if (ci != null)
				{
					int [] downIndexes = ci.getDownstreamIndexes ();
					int [] upIndexes = ci.getUpstreamIndexes ();
					if (downIndexes != null
						&& downIndexes.length > 0
						&& upIndexes != null
						&& upIndexes.length > 0)
					{
						ci.setDownstreamIndexes (null);
						removedSomething = removeConcept (conceptInfos, ci.getIndex ());
					}
				}
			}
			
		}
		
		Vector v = new Vector ();
		
		for (int i=0; i<conceptInfos.length; i++)
		{
			ConceptInfo ciAux = conceptInfos [i];
			if (ciAux != null)
			{
				// Survivors are swapped back for the real objects, so the sort uses the original,
				// unpruned downstream counts.
				ConceptInfo ci = _cInfos [ciAux.getIndex ()];
				if (ci != null)
				{
					v.add (ci);
				}
			}
		}
		
		// Sorts by downstream count in descending order, with null arrays last.
		Comparator comp = new Comparator ()
		{
			public int compare (Object obj1, Object obj2)
			{
				final int FIRST_BIGGER = -1;
				final int SECOND_BIGGER = 1;
				final int BOTH_EQUAL = 0;

				int [] down1 = ((ConceptInfo)obj1).getDownstreamIndexes ();
				int [] down2 = ((ConceptInfo)obj2).getDownstreamIndexes ();
				
				if (down1 != null && down2 != null)
				{
					if (down1.length > down2.length)
					{
						return FIRST_BIGGER;
					} else if (down1.length < down2.length)
					{
						return SECOND_BIGGER;
					} else
					{
						return BOTH_EQUAL;
					}
				}
				if (down1 == null && down2 == null)
				{
					return BOTH_EQUAL;
				} else
				{
					if (down1 == null)
					{
						return SECOND_BIGGER;
					} else if (down2 == null)
					{
						return FIRST_BIGGER;
					}
				}
				
				return BOTH_EQUAL;
			}
		};

		// Collections.sort is stable, so roots with equal counts keep ascending index order.
		Collections.sort (v, comp);
		
		int [] rootIndexes = new int [v.size ()];
		for (int i=0; i<rootIndexes.length; i++)
		{
			ConceptInfo ci = (ConceptInfo)v.get (i);
			rootIndexes [i] = ci.getIndex ();
		}
		
		return rootIndexes;
	}
	
	/**
	 * Clears the concept's downstream array and removes its index from every upstream concept's
	 * downstream array. The slot is nulled, and true returned, only if the concept has at least
	 * one upstream index.
	 */
	private boolean removeConcept (ConceptInfo [] cInfos, int index)
	{
		ConceptInfo ci = cInfos [index];
		if (ci == null)
		{
			return false;
		}
			
		ci.setDownstreamIndexes (null);
		
		int [] upIndexes = ci.getUpstreamIndexes ();
		if (upIndexes != null)
		{
			for (int i=0; i<upIndexes.length; i++)
			{
				ConceptInfo ciAux = cInfos [upIndexes [i]];
				if (ciAux == null)
				{
					continue;
				}
				int [] arrAux = ciAux.getDownstreamIndexes ();
				if (arrAux != null)
				{
					arrAux = removeElement (arrAux, index);
					ciAux.setDownstreamIndexes (arrAux);
				}
			}
			
			if (upIndexes.length > 0)
			{
				cInfos [index] = null;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Seeds the recursion with an empty visited list. The exceptions array holds only the start
	 * index.
	 */
	private boolean removeReachableConcepts (ConceptInfo [] cInfos, int index)
	{
		Vector v = new Vector ();
		int [] exceptions = new int [1];
		exceptions [0] = index;
		
		return removeReachableConcepts (cInfos, index, exceptions, v);
	}

	/**
	 * Depth-first over downstream links. Each child's descendants are removed first, then the
	 * child itself. The visited copy per branch stops endless loops on cycles.
	 */
	private boolean removeReachableConcepts (ConceptInfo [] cInfos, int index, int [] exceptions, Vector visitedNodes)
	{
		if (cInfos == null)
		{
			return false;
		}
		
		ConceptInfo ci = cInfos [index];
		if (ci == null)
		{
			return false;
		}
		
		if (visitedNodes.contains (ci))
		{
			return false;
		}
		
		int [] downIndexes = ci.getDownstreamIndexes ();
		if (downIndexes == null)
		{
			return false;
		}

		boolean removedSomething = false;
		
		for (int i=0; i<downIndexes.length; i++)
		{
			ConceptInfo ciAux = cInfos [downIndexes [i]];
			if (ciAux == null)
			{
				continue;
			} /* if */
			
			int ciIndex = ciAux.getIndex ();
			Vector vAux = (Vector)visitedNodes.clone ();
			vAux.add (ci);

			removedSomething = removeReachableConcepts (cInfos, ciIndex, exceptions, vAux);

			// The result combines the last child's recursive result with its own removal.
			removedSomething |= removeConcept (cInfos, ciIndex);
		}

		
		return removedSomething;
	}

	/**
	 * Repeats full passes until a pass removes nothing. Removing one leaf can turn its upstream
	 * concepts into leaves.
	 */
	private void removeLeaves (ConceptInfo [] cInfos)
	{
		int length = cInfos.length;
		boolean continueRemoving = true;
		
		while (continueRemoving)
		{
			continueRemoving = false;
			
			for (int i=0; i<length; i++)
			{
				ConceptInfo ciAux = cInfos [i];
				
				if (ciAux == null)
				{
					continue;
				}
				
				if (isLeafConcept (ciAux))
				{
					continueRemoving |= removeConcept (cInfos, ciAux.getIndex ());
				}
			}
		}
	}

	/**
	 * Both a null and an empty downstream array count as a leaf.
	 */
	private boolean isLeafConcept (ConceptInfo ci)
	{
		int [] aux = ci.getDownstreamIndexes ();
		
		return (aux == null || aux.length == 0);
	}


	/**
	 * Two passes, one to count and one to copy, drop every occurrence. For example, [2,5,2]
	 * without 2 becomes [5]. The input array is not modified.
	 */
	private int [] removeElement (int [] arr, int elem)
	{
		if (arr == null)
		{
			return null;
		}
		
		int newSize = 0;
		for (int i=0; i<arr.length; i++)
		{
			if (arr [i] != elem)
			{
				newSize++;
			}
		}
		
		int [] arrAux = new int [newSize];
		int j = 0;
		for (int i=0; i<arr.length; i++)
		{
			if (arr [i] != elem)
			{
				arrAux [j++] = arr [i];
			}
		}
		
		return arrAux;
	}
	
	/**
	 * A linear scan, so it gives false before roots are computed.
	 */
	private boolean isRootNode (ConceptInfo cInfo)
	{
		boolean match = false;
		
		if (_rootConceptsIndexes != null)
		{
			for (int i=0; !match && i<_rootConceptsIndexes.length; i++)
			{
				match = (_rootConceptsIndexes [i] == cInfo.getIndex ());
			}
		}
		
		return match;
	}

	/**
	 * Writes each concept's label and its up and down indexes to standard output, one line per
	 * concept.
	 */
	private void print ()
	{
		for (int i=0; i<_cInfos.length; i++)
		{
			System.out.print ("[" + i + "] \"" + _cInfos [i].getConceptLabel () + "\"");
			System.out.print (" -- UpIndexes :: ");
			int [] aux = _cInfos [i].getUpstreamConceptsIndexes ();
			for (int j=0; aux != null && j<aux.length; j++)
			{
				System.out.print (aux [j] + ", ");
			}
			System.out.print (" -- DownIndexes :: ");
			aux = _cInfos [i].getDownstreamConceptsIndexes ();
			for (int j=0; aux != null && j<aux.length; j++)
			{
				System.out.print (aux [j] + ", ");
			}
			System.out.println ("");
		}
	}
	
	/**
	 * Index arrays hold positions in _cInfos. The two getter pairs for the upstream and downstream
	 * arrays return the same fields.
	 */
	private abstract class NodeInfo
	{
		NodeInfo (String label, String id, int index)
		{
			_label = label;
			_index = index;
			_id = id;
		}
		
		int getIndex ()
		{
			return _index;
		}
		
		void setUpstreamIndexes (int [] indexes)
		{
			_upstreamIndexes = indexes;
		}

		void setDownstreamIndexes (int [] indexes)
		{
			_downstreamIndexes = indexes;
		}

		String getConceptLabel ()
		{
			return _label;
		}

		int [] getUpstreamIndexes ()
		{
			return _upstreamIndexes;
		}

		int [] getDownstreamIndexes ()
		{
			return _downstreamIndexes;
		}

		int getNumUpstreamConcepts ()
		{
			if (_upstreamIndexes == null)
			{
				return 0;
			}

			return _upstreamIndexes.length;
		}
		
		int getNumDownstreamConcepts ()
		{
			if (_downstreamIndexes == null)
			{
				return 0;
			}
			
			return _downstreamIndexes.length;
		}

		int [] getDownstreamConceptsIndexes ()
		{
			return _downstreamIndexes;
		}

		int [] getUpstreamConceptsIndexes ()
		{
			return _upstreamIndexes;
		}

		protected abstract NodeInfo getNewNodeInfo (String label, String id, int index);

		/**
		 * Builds the copy through getNewNodeInfo so that it keeps the subclass. The index arrays
		 * are copied element by element, so pruning a copy never changes the source.
		 */
		protected Object clone ()
		{
			NodeInfo ni = getNewNodeInfo (_label, _id, _index);
			if (_downstreamIndexes != null)
			{
				int size = _downstreamIndexes.length;
				int [] arrAux = new int [size];
				System.arraycopy (_downstreamIndexes, 0, arrAux, 0, size);
				ni.setDownstreamIndexes (arrAux);
			}
			if (_upstreamIndexes != null)
			{
				int size = _upstreamIndexes.length;
				int [] arrAux = new int [size];
				System.arraycopy (_upstreamIndexes, 0, arrAux, 0, size);
				ni.setUpstreamIndexes (arrAux);
			}
			
			return ni;
		}

		String _label = null;
		String _id = null;
		/**
		 * Position in the node's own list, concepts or phrases. Both kinds start at 0.
		 */
		int _index;
		int [] _downstreamIndexes = null;
		int [] _upstreamIndexes = null;
	}
	
	private class ConceptInfo extends NodeInfo
	{
		ConceptInfo (String label, String id, int index)
		{
			super (label, id, index);
		}
		
		protected NodeInfo getNewNodeInfo (String label, String id, int index)
		{
			return new ConceptInfo (label, id, index);
		}
		
	}

	private class LinkingPhraseInfo extends NodeInfo
	{
		LinkingPhraseInfo (String label, String id, int index)
		{
			super (label, id, index);
		}
		
		protected NodeInfo getNewNodeInfo (String label, String id, int index)
		{
			return new LinkingPhraseInfo (label, id, index);
		}
		
	}

	/**
	 * A doubly linked list kept in descending _value order. It is used only to rank concepts by
	 * count.
	 */
	private class SmallLinkedList
	{
		class SmallNode
		{
			int _index;
			int _value;
			SmallNode _next;
			SmallNode _prev;
			
			SmallNode (int index, int value)
			{
				_index = index;
				_value = value;
				_next = _prev = null;
			}
		}
		
		/**
		 * A new node goes before the first node whose value is less than or equal to its own, so
		 * equal values end up newest first. For example, inserting (1,3), (2,5), (3,5) gives
		 * 3,2,1.
		 */
		void insert (int index, int value)
		{
			SmallNode node = new SmallNode (index, value);
			
			if (_head != null)
			{
				SmallNode nodeAux = _head;
				
				while (nodeAux != null)
				{
					if (nodeAux._value <= node._value)
					{
						node._prev = nodeAux._prev;
						node._next = nodeAux;
						nodeAux._prev = node;
						
						if (node._prev != null)
						{
							node._prev._next = node;
						}
						
						if (nodeAux == _head)
						{
							_head = node;
						}
						
						return;
					} else if (nodeAux._next == null)
					{
						nodeAux._next = node;
						node._prev = nodeAux;
						
						return;
					} else
					{
						nodeAux = nodeAux._next;
					}
				}
			} else
			{
				_head = node;
				return;
			}
		}
		
		SmallNode _head = null;
	}
	
	/**
	 * Holds nodes from the start concept to a root. Each add prepends, which is how paths built
	 * during recursion come out in that order.
	 */
	private class Path 
	{
		void add (NodeInfo cInfo)
		{
			_pathVector.add (0, cInfo);
		}
		
		int getSize ()
		{
			return _pathVector.size ();
		}
		
		Vector getInternalVector ()
		{
			return _pathVector;
		}
		

		Vector _pathVector = new Vector ();
	}
	
	private String _encMap = null;
	/**
	 * Sorted by descending downstream count of the original concepts. Null only if the parse
	 * stopped before roots were computed.
	 */
	private int [] _rootConceptsIndexes = null;
	private int [] _selectedConceptsIndexes = null;
	/**
	 * Concepts in document order, where entry i has _index i.
	 */
	private ConceptInfo [] _cInfos;
	/**
	 * Linking phrases, kept only to resolve connections during the parse.
	 */
	private NodeInfo [] _lpInfos;
	private String _mapLanguage = null;

	
	// DUMMY METHOD FOR TESTING
	
	public static void main (String [] args) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		
		FileInputStream fis = new FileInputStream ("/home/user/temp/cxl_test.xml");
		byte [] buffer = new byte [1024];
		int read;
		while ((read = fis.read (buffer)) >= 0)
		{
			baos.write (buffer, 0, read);
		}
		fis.close ();
		// toString() decodes the bytes with the platform default charset, and the constructor then
		// re-encodes the text as UTF-8.
		String xmlstr = baos.toString ();
		baos.close ();
		
		new CXLMapParser (xmlstr);
	}

}
