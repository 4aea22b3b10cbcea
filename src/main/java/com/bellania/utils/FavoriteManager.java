/*
 * Keeps the user's favorite effects in favorites.xml inside the app-specific external folder
 * EffectsFavorites, as a root effects element with one effect child per favorite carrying id,
 * name, screenUrl, previewUrl and listUrl attributes. No document is cached: every public method
 * builds a fresh DOM parser and parses the file, so the file itself is the only shared state. add
 * and remove edit the parsed tree and then rewrite the whole file through a default Transformer,
 * showing a toast for success or failure. Only add creates the file, via createXml; the readers
 * treat a missing file as having no favorites.
 */
package com.bellania.utils;

import android.content.Context;
import android.util.Xml;
import android.widget.Toast;

import com.bellania.WeddingFrames.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class FavoriteManager {
	private Context context;
	private final String xmlName = "favorites.xml";
	private static final String LOG_TAG = "FavoriteManager";
		
	public FavoriteManager(Context c){
		context = c;
	}

	/**
	 * Scans every effect element in document order and returns true at the first whose id
	 * attribute equals id; a missing file or any parse error yields false.
	 */
	public boolean isFavorite(String id){
		Logger.debug(context, LOG_TAG, "isFavorite: id="+id);
		boolean flag = false;
		File path = context.getExternalFilesDir("EffectsFavorites");
		File file = new File(path, xmlName);
		if(!file.exists()){
			Logger.error(context, LOG_TAG, "file " + xmlName + " does not exist");
			flag = false;
		} else {					
			try {				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();				
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(file);
                NodeList nodes = doc.getElementsByTagName("effect");
                for(int i = 0; i < nodes.getLength(); i++) {					
					Element element = (Element) nodes.item(i);
					String elId = element.getAttribute("id");
					// A null id never matches, since getAttribute gives a non-null string and
					// equals(null) is false.
					if(elId.equals(id))
						return true;
				}				
			} catch(Exception e) {
				Logger.error(context, LOG_TAG, "failed to isFavorite: ", e);	
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Appends a new effect element without checking for an existing id, so adding the same
	 * favorite twice leaves two elements; isFavorite still answers true and remove drops only the
	 * first.
	 */
	public void add(HashMap<String, Object> itemData){		
		File path = context.getExternalFilesDir("EffectsFavorites");
		File file = new File(path, xmlName);
		if(!file.exists()){
			Logger.error(context, LOG_TAG, "file " + xmlName + " does not exist");
			// createXml returns the file object even when writing it failed; the parse below then
			// throws and the error toast is shown.
			file = createXml();
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			NodeList nodes = doc.getElementsByTagName("effects");
			// The first effects element is the root written by createXml; new favorites are
			// appended at its end, so get returns them in insertion order.
			Node rootNode = nodes.item(0);			
			Element newelmnt = doc.createElement("effect");
			// Each value is cast to String, so a non-String entry throws ClassCastException, which
			// lands in the catch below with nothing written.
			newelmnt.setAttribute("id", (String) itemData.get("id"));
			newelmnt.setAttribute("name", (String) itemData.get("name"));
			newelmnt.setAttribute("screenUrl", (String) itemData.get("screenUrl"));
			newelmnt.setAttribute("previewUrl", (String) itemData.get("previewUrl"));
			newelmnt.setAttribute("listUrl", (String) itemData.get("listUrl"));
			Logger.debug(context, LOG_TAG, "adding [" + itemData.get("id") + "]"  
					+ itemData.get("name")
			);
			rootNode.appendChild(newelmnt);			
			//now that we are finished with the XML document, save it to the datastore in the file system
			Source source = new DOMSource(doc);
			Result result = new StreamResult(file);
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			// Serialising the whole DOM over the same file replaces its contents; an exception
			// before this line leaves the file as it was.
			xformer.transform(source, result);
			Toast toast = Toast.makeText(context, context.getString(R.string.addedToFavorites), Toast.LENGTH_SHORT);	
			toast.show();
		} catch (Exception e){
			Toast toast = Toast.makeText(context, context.getString(R.string.addToFavoritesError), Toast.LENGTH_SHORT);	
			toast.show();			
			Logger.error(context, LOG_TAG, "failed to add: ", e);				
		}	
	}	
	
	/**
	 * Does nothing, not even a toast, when the file is missing; otherwise removes the first effect
	 * whose id matches and rewrites the file.
	 */
	public void remove(HashMap<String, Object> itemData){	
		File path = context.getExternalFilesDir("EffectsFavorites");
		File file = new File(path, xmlName);
		if(file.exists()){			
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();				
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(file);
                NodeList nodes = doc.getElementsByTagName("effect");
                Element toRemove = null;
				for(int i = 0; i < nodes.getLength(); i++) {					
					toRemove = (Element) nodes.item(i);
					String elId = toRemove.getAttribute("id");
					// String.equals against the map's Object value matches only when that value is
					// a String with the same text.
					if(elId.equals(itemData.get("id"))){ 
						break;
					}
					// no match: removeChild below fails, and nothing is saved
					toRemove = null;
				}
				NodeList tmpNodes = doc.getElementsByTagName("effects");
				// The matched effect is a direct child of this root, which removeChild requires.
				Node rootNode = tmpNodes.item(0);
				Logger.debug(context, LOG_TAG, "removing [" + itemData.get("id") + "]"  
						+ itemData.get("name")
				);
				rootNode.removeChild(toRemove);
				
				//now that we are finished with the XML document, save it to the datastore in the file system
				Source source = new DOMSource(doc);
				Result result = new StreamResult(file);
				Transformer xformer = TransformerFactory.newInstance().newTransformer();
				xformer.transform(source, result);
				
				Toast toast = Toast.makeText(context, context.getString(R.string.removedFromFavorites), Toast.LENGTH_SHORT);
				toast.show();
			} catch(Exception e) {								
				Toast toast = Toast.makeText(context, context.getString(R.string.removeFromFavoritesError), Toast.LENGTH_SHORT);	
				toast.show();
				Logger.error(context, LOG_TAG, "failed to remove: ", e);		
			}			
		}
	}
	
	/**
	 * Builds one map per effect, in document order, holding the five attribute strings plus an
	 * imgFile entry; a missing file or a parse failure returns an empty list, never null.
	 */
	public ArrayList<HashMap<String, Object>> get(){
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		File path = context.getExternalFilesDir("EffectsFavorites");
		File file = new File(path, xmlName);
		if(!file.exists()) {			
			Logger.error(context, LOG_TAG, "file " + xmlName + " does not exist");					
		} else {					
			try {				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();				
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(file);
                NodeList nodes = doc.getElementsByTagName("effect");
                Logger.debug(context, LOG_TAG, "got " + nodes.getLength() + " effects");
                for(int i = 0; i < nodes.getLength(); i++) {					
					Element element = (Element) nodes.item(i);
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("id", element.getAttribute("id"));
					item.put("name", element.getAttribute("name"));		
					item.put("screenUrl", element.getAttribute("screenUrl"));	
					item.put("previewUrl", element.getAttribute("previewUrl"));
					item.put("listUrl", element.getAttribute("listUrl"));
					// local image file named after the list url, kept in the favorites folder
					String imgName= getFileNameByUrl((String) item.get("listUrl"));
					path = context.getExternalFilesDir("EffectsFavorites");
					File file1 = new File(path, imgName);
					item.put("imgFile", file1);
					
					items.add(item);
				}				
			} catch(Exception e) {			
				Logger.error(context, LOG_TAG, "failed to get: ", e);				
			}
		}
		return items;
	}
	
	/**
	 * Parses the whole file just to count effect elements; a missing or unreadable file counts as
	 * 0.
	 */
	public int getCount(){
		int count = 0;
		File path = context.getExternalFilesDir("EffectsFavorites");
		File file = new File(path, xmlName);
		if(file.exists()){
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();				
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(file);
				NodeList nodes = doc.getElementsByTagName("effect");
				count = nodes.getLength();
			} catch(Exception e) {		
				Logger.error(context, LOG_TAG, "failed to count: ", e);
				count = 0;
			}
		}
		return count;
	}
	
	/**
	 * Writes a document containing only an empty effects root, which add then parses and appends
	 * to.
	 */
	private File createXml(){
		File path = context.getExternalFilesDir("EffectsFavorites");
		File file = new File(path, xmlName);						
		FileOutputStream fileos = null;
		try {
			 file.createNewFile();
			 fileos = new FileOutputStream(file);
             XmlSerializer serializer = Xml.newSerializer();
             serializer.setOutput(fileos, "UTF-8");          
             // Declares the document as UTF-8 and standalone; the indent feature is set
             // afterwards, before any element is written.
             serializer.startDocument(null, Boolean.valueOf(true));
             serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);          
             serializer.startTag(null, "effects");             
             serializer.endTag(null, "effects");		            
             serializer.endDocument();       
             serializer.flush();
             fileos.close();
		} catch (Exception e) {
			Toast toast = Toast.makeText(context, context.getString(R.string.addToFavoritesError), Toast.LENGTH_SHORT);	
			toast.show();		
			Logger.error(context, LOG_TAG, "failed to createXml: ", e);
		}
		// The file is returned even after a failure, so callers must not take its existence as
		// proof of valid content.
		return file;
	}
	
	/**
	 * Returns the text after the last slash: a/b/c.png gives c.png, and a string with no slash is
	 * returned whole because lastIndexOf gives -1.
	 */
	private String getFileNameByUrl(String url){

		int slashIndex = url.lastIndexOf('/');		
		String fileName = url.substring(slashIndex + 1);
		return fileName;
	}
}
