/*
 * Splits an OSM XML file into square tiles by reading it line by line, buffering each node,
 * segment or way element and appending it to one file per tile. Nodes get a tile from their
 * coordinates, segments follow the tile shared by both their nodes, and ways go to every tile that
 * holds one of their segments. Lookups rely on maps filled by earlier elements, so nodes must
 * precede the segments and ways that use them. Each tile file gets the source's first two lines
 * when first opened and a closing osm tag at the end.
 */
package dalronix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class DalroNix {

	/**
	 * zerteilt OSM-XML-Datei (mit node, segment und way) in Kacheln der angegebenen Größe
	 * <br>(nicht speichereffizient!)
	 * 
	 * <pre>
	 * 0. Argument: Kachelgröße in Grad
	 * 1. Argument: OSM-Quelldatei
	 * 2. Argument: Zielordner für Kachelausgabe; Kacheldateien werden dort angehängt
	 * </pre>
	 */
	public static void main(String[] args) {
		// Kachelgröße in Grad;
		float ksize = 3f;
		String fileName = ""; // Quelldatei
		String resultDirectoryPath = ""; // String des Zielordners für Ausgabe
		if (args.length==3) {
			ksize = Float.parseFloat(args[0]);
			fileName = args[1];
			resultDirectoryPath = args[2];
		} else {
			System.out.println("Bitte richtige Argumente übergeben. <Kachelgroesse in °> <Quelldatei> <Zielordner>");
			System.exit(1);
		}
		File resultDirectory = new File(resultDirectoryPath);
		if (!resultDirectory.exists()) {
			resultDirectory.mkdirs();
		}
		HashMap<Integer, Integer> nodes = new HashMap<>();	// Node-IDs -> Kachel-IDs
		HashMap<Integer, PrintWriter> files = new HashMap<>();	// Kachel-IDs -> PrintWriter
		HashMap<Integer, Integer> segments = new HashMap<>();	// Segment-IDs -> Kachel-IDs
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			String line;
			// Holds the lines of the current element only; it is emptied after every loop pass.
			ArrayList<String> xmlBox = new ArrayList<>(); //Enthält 1 XML-Objekt (node oder segment oder way)
			ArrayList<Integer> wayFileNumbers = new ArrayList<>();
			String[] xmlHeader = new String[2];
			Integer[] segmFileNumber = new Integer[2];
			// The first two lines of the source are copied unchanged at the top of each new tile
			// file.
			xmlHeader[0] = in.readLine();
			xmlHeader[1] = in.readLine();
			while ((line=in.readLine())!=null) {
				/* Zeilen mit Node einlesen */
				if (line.trim().startsWith("<node")) {
					if (line.trim().endsWith("/>")) {
						xmlBox.add(line);
					} else {
						xmlBox.add(line);
						// Multi-line elements are read up to and including their closing tag, so
						// child lines such as tags stay with their element.
						while (!(line = in.readLine()).trim().startsWith("</node>")) {
							xmlBox.add(line);
						}
						xmlBox.add(line);
					}
					// Skips the four characters of id=" and reads up to the next quote; lat and
					// lon below skip five characters the same way.
					int id = Integer.parseInt(xmlBox.get(0).substring(xmlBox.get(0).indexOf("id=") + 4, xmlBox.get(0).indexOf("\"", xmlBox.get(0).indexOf("id=") + 4)));
					double lat = Double.parseDouble(xmlBox.get(0).substring(xmlBox.get(0).indexOf("lat=") + 5, xmlBox.get(0).indexOf("\"", xmlBox.get(0).indexOf("lat=") + 5)));
					double lon = Double.parseDouble(xmlBox.get(0).substring(xmlBox.get(0).indexOf("lon=") + 5, xmlBox.get(0).indexOf("\"", xmlBox.get(0).indexOf("lon=") + 5)));
					// Latitude row plus longitude column times the number of rows, plus one.
					// Example with size 3, lat 52.5, lon 13.4: 142.5/3 gives 47, 193.4/3 gives 64,
					// 180/3 gives 60 rows, so 47 + 64*60 + 1 = 3888.
					int fileNumber = ((int) ((lat+90)/ksize) + (int) ((lon+180)/ksize) * ((int) (180f/ksize))) +1;
					nodes.put(id, fileNumber);
					PrintWriter out = files.get(fileNumber);
					if (out==null) {
						// Opens in append mode, so a second run adds to existing tile files. The
						// file name is the tile number plus a fixed offset.
						out = new PrintWriter(new FileWriter(resultDirectoryPath+"/"+(63240000 + fileNumber), true));
						files.put(fileNumber, out);
						out.println(xmlHeader[0]);
						out.println(xmlHeader[1]);
					}
					for (int i = 0; i < xmlBox.size(); i++) {
						out.println(xmlBox.get(i));
					}
					out.flush();
				} 
				/* Zeilen mit segments einlesen */
				else if (line.trim().startsWith("<segment")) {
					if (line.trim().endsWith("/>")) {
						xmlBox.add(line);
					} else {
						xmlBox.add(line);
						while (!(line = in.readLine()).trim().startsWith("</segment>")) {
							xmlBox.add(line);
						}
						xmlBox.add(line);
					}
					int id = Integer.parseInt(xmlBox.get(0).substring(xmlBox.get(0).indexOf("id=") + 4, xmlBox.get(0).indexOf("\"", xmlBox.get(0).indexOf("id=") + 4)));
					int from = Integer.parseInt(xmlBox.get(0).substring(xmlBox.get(0).indexOf("from=") + 6, xmlBox.get(0).indexOf("\"", xmlBox.get(0).indexOf("from=") + 6)));
					int to = Integer.parseInt(xmlBox.get(0).substring(xmlBox.get(0).indexOf("to=") + 4, xmlBox.get(0).indexOf("\"", xmlBox.get(0).indexOf("to=") + 4)));
					segmFileNumber[0] = nodes.get(from);
					segmFileNumber[1] = nodes.get(to);
					// nur Segmente, deren beide Nodes bekannt sind und in derselben Kachel liegen
					if (segmFileNumber[0] != null && segmFileNumber[0].equals(segmFileNumber[1])) {
						segments.put(id, segmFileNumber[0]);
						// The writer exists here because writing the segment's first node opened
						// it.
						PrintWriter out = files.get(segmFileNumber[0]);
						for (int i = 0; i < xmlBox.size(); i++) {
							out.println(xmlBox.get(i));
						}
						out.flush();
					}
				} 
				/* Zeilen mit way einlesen */
				else if (line.trim().startsWith("<way")) {
					xmlBox.add(line);
					while (!(line = in.readLine()).trim().startsWith("</way>")) {
						xmlBox.add(line);
					}
					xmlBox.add(line);
					for (int i = 0; i < xmlBox.size(); i++) {
						if (xmlBox.get(i).trim().startsWith("<seg")) {
							int id = Integer.parseInt(xmlBox.get(i).substring(xmlBox.get(i).indexOf("id=") + 4, xmlBox.get(i).indexOf("\"", xmlBox.get(i).indexOf("id=") + 4)));
							segmFileNumber[0] = segments.get(id);
							// Each tile is listed once, so a way is written at most once per tile
							// even if several of its segments lie there.
							if (segmFileNumber[0]!=null && !wayFileNumbers.contains(segmFileNumber[0])) {
								wayFileNumbers.add(segmFileNumber[0]);
							}
						}
					}
					for (int i = 0; i < wayFileNumbers.size(); i++) {
						PrintWriter out = files.get(wayFileNumbers.get(i));
						for (int l = 0; l < xmlBox.size(); l++) {
							out.println(xmlBox.get(l));
						}
						out.flush();
					}
				}
				// Lines that start none of the three elements, such as the closing osm tag, are
				// dropped here.
				wayFileNumbers.clear();
				xmlBox.clear();
			}
			in.close();
			// Closes the document in every tile that was opened.
			for (PrintWriter fe: files.values()) {
				fe.println("</osm>");
				fe.flush();
				fe.close();
			}
		} catch (FileNotFoundException ex) {
			System.out.println("Datei nicht gefunden. "+fileName);
			System.exit(1);
		} catch (IOException ex) {
			ex.printStackTrace();
			System.exit(1);
		}
	}
}
