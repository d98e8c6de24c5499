/*
 * Keeps plugin settings in step between a two-level Bundle and an XML file. The file has a
 * Configuration root holding Plugin elements, and each Plugin has Setting children with name, type
 * and value attributes. parse reads the file into an existing Bundle keyed by plugin name and
 * overwrites only settings the caller already defined, so the Bundle acts as the schema. export
 * merges the Bundle back into the file: it updates existing Setting values in place, appends
 * missing Settings and Plugins, and rewrites the whole document indented. Both methods work on the
 * path given to the constructor and load the file again on every call, with no DOM kept between
 * calls.
 */
package com.zalvidor.rxlogger.main;

import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLConfig {

   public static final String TAG = "XMLConfig";
   /**
    * Path of the XML file that every parse and export call reads and writes; the constructor sets
    * it once.
    */
   private String mFilename = "";

   public XMLConfig(String filename) {
      mFilename = filename;
   }

   /**
    * Applies values from the file onto config, whose top-level keys are plugin names mapping to
    * Bundles of settings. Returns true when the file is absent, leaving the defaults as they are,
    * or when it parses cleanly. Returns false after a parser-configuration, SAX or I/O exception,
    * and config is then unchanged because those exceptions can only come from building the parser
    * or reading the file, before any value is applied. An int setting whose value is not a number
    * also returns false; the settings before it are then already applied.
    */
   public boolean parse(Bundle config) {
      boolean validConfig = true;
      File configFile = new File(mFilename);
      if (configFile.exists()) {
         // Reset to false so that success is reported only by reaching the end of the try block.
         validConfig = false;
         DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
         DocumentBuilder dBuilder;
         try {
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(configFile);
            Log.d(TAG, "Done parsing xml, root element: " + doc.getDocumentElement().getNodeName());

            // Only direct children of the root are scanned, so a Plugin element nested deeper is
            // ignored here, while export finds Plugin elements anywhere in the document.
            NodeList nList = doc.getDocumentElement().getChildNodes();

            for (int i = 0; i < nList.getLength(); i++) {
                  Node nNode = nList.item(i);
                  // The element check skips text and comment nodes between elements, such as the
                  // indentation whitespace that export writes.
                  if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                     if (nNode.getNodeName().contentEquals("Plugin")) {
                        nNode = (Element) nNode;
                        String pluginName = ((Element) nNode).getAttribute("name");
                        Log.d(TAG, "Current Plugin: " + pluginName);

                        // A Plugin whose name has no entry in config is skipped; if that entry is
                        // not a Bundle, getBundle gives null and the plugin is skipped as well.
                        if (config.containsKey(pluginName)) {
                           Bundle subConfig = config.getBundle(pluginName);
                           if (subConfig != null) {
                              NodeList nList2 = nList.item(i).getChildNodes();
                              for (int j = 0; j < nList2.getLength(); j++) {
                                 Node nNode2 = nList2.item(j);
                                 if (nNode2.getNodeType() == Node.ELEMENT_NODE) {
                                    if (nNode2.getNodeName().contentEquals("Setting")) {
                                       Element eElement2 = (Element) nNode2;
                                       String name = eElement2.getAttribute("name");
                                       String type = eElement2.getAttribute("type");
                                       String value = eElement2.getAttribute("value");
                                       // A setting is applied only if the plugin's Bundle already
                                       // holds that name, so unknown names in the file never add
                                       // keys. Type matching is exact and case-sensitive, and any
                                       // type other than int, string or boolean leaves the
                                       // existing value. Example: name="Enable Plugin"
                                       // type="boolean" value="false" replaces the default true
                                       // with false; Boolean.parseBoolean yields true only for
                                       // "true" in any letter case.
                                       if (subConfig.containsKey(eElement2.getAttribute("name"))) {
                                          if (type.contentEquals("int")) {
                                             subConfig.putInt(name, Integer.parseInt(value));
                                          }
                                          else if (type.contentEquals("string")) {
                                             subConfig.putString(name, value);
                                          }
                                          else if (type.contentEquals("boolean")) {
                                             subConfig.putBoolean(name, Boolean.parseBoolean(value));
                                          }

                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
            }
            validConfig = true;
         }
         catch (ParserConfigurationException e1) {
            Log.e(TAG, "Error parsing XML", e1);
         }
         catch (SAXException e) {
            Log.e(TAG, "Error parsing XML", e);
         }
         catch (IOException e) {
            Log.e(TAG, "Error parsing XML", e);
         }
         catch (NumberFormatException e) {
            Log.e(TAG, "Error parsing XML", e);
         }

      }
      return validConfig;
   }

   /**
    * Writes config to the file, merging into the existing document when the file exists and
    * building a new Configuration document otherwise. A null config does nothing. Every checked
    * error is logged and swallowed, so the caller gets no signal of whether the save happened.
    */
   public void export(Bundle config) {
      try {

         if (config != null) {
            File configFile = new File (mFilename);
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder;
            docBuilder = docFactory.newDocumentBuilder();
            if (configFile.exists()) { // XML exists
               Document doc = docBuilder.parse(configFile);
               Log.d(TAG, "Done parsing xml, root element: " + doc.getDocumentElement().getNodeName());

               // For each plugin key, the loop looks for a Plugin element with a matching name
               // attribute; foundPlugin then decides whether a new Plugin element has to be
               // appended.
               Iterator iterator = config.keySet().iterator();
               while (iterator.hasNext()) {
                  String key = (String) iterator.next();
                  Boolean foundPlugin = false;
                  Log.d(TAG, key);
                  // getElementsByTagName searches the whole document in document order, so the
                  // first Plugin with that name anywhere is updated, and the break below stops the
                  // search there.
                  NodeList nList = doc.getElementsByTagName("Plugin");

                  for (int i = 0; i < nList.getLength(); i++) {
                     Node nNode = nList.item(i);
                     if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        String pluginName = ((Element) nNode).getAttribute("name");
                        if (pluginName.contentEquals(key)) {
                           foundPlugin = true;
                           Bundle subConfig = config.getBundle(key);
                           Iterator subIterator = subConfig.keySet().iterator();
                           while (subIterator.hasNext()) {
                              String subKey = (String) subIterator.next();
                              Boolean foundSetting = false;
                              // Each setting key rescans this Plugin's direct children. The first
                              // Setting whose name matches has its value attribute overwritten
                              // with the value's toString, and its type attribute stays as written
                              // in the file.
                              NodeList nList2 = nList.item(i).getChildNodes();
                              for (int j = 0; j<nList2.getLength(); j++) {
                                 Node nNode2 = nList2.item(j);
                                 if (nNode2.getNodeType() == Node.ELEMENT_NODE) {
                                    if (nNode2.getNodeName().contentEquals("Setting")) {
                                       Element eElement2 = (Element) nNode2;
                                       String name = eElement2.getAttribute("name");
                                       if (name.contentEquals(subKey)) {
                                          foundSetting = true;
                                          eElement2.setAttribute("value", subConfig.get(subKey).toString());
                                          break;
                                       }
                                    }
                                 }
                              }

                              // A setting not yet in the file is appended with a type taken from
                              // the value's exact class. Values of other classes are not written,
                              // for example the string ArrayList that RxLoggerPluginService keeps
                              // under CONFIG_KEY_SET.
                              if (foundSetting == false) {
                                 Object bundleObject = subConfig.get(subKey);
                                 if (bundleObject != null) {
                                    Element setting = doc.createElement("Setting");
                                    // The comparison is on the exact class, so other boxed types
                                    // such as Long or Float produce no Setting, while an Integer 5
                                    // becomes type="int" value="5".
                                    if (bundleObject.getClass() == String.class) {
                                       setting.setAttribute("type", "string");
                                       setting.setAttribute("name", subKey);
                                       setting.setAttribute("value", bundleObject.toString());
                                       nNode.appendChild(setting);
                                    }
                                    else if (bundleObject.getClass() == Integer.class) {
                                       setting.setAttribute("type", "int");
                                       setting.setAttribute("name", subKey);
                                       setting.setAttribute("value", bundleObject.toString());
                                       nNode.appendChild(setting);
                                    }
                                    else if (bundleObject.getClass() == Boolean.class) {
                                       setting.setAttribute("type", "boolean");
                                       setting.setAttribute("name", subKey);
                                       setting.setAttribute("value", bundleObject.toString());
                                       nNode.appendChild(setting);
                                    }
                                 }
                              }
                           }
                           break;
                        }
                     }
                  }

                  // A plugin missing from the file is appended under the first Configuration
                  // element, followed by all its String, Integer and Boolean settings.
                  if (foundPlugin == false) {
                     Element rootElement = (Element) doc.getElementsByTagName("Configuration").item(0);
                     Element plugin = doc.createElement("Plugin");
                     plugin.setAttribute("name", key);
                     rootElement.appendChild(plugin);

                     Bundle subConfig = config.getBundle(key);
                     Iterator subIterator = subConfig.keySet().iterator();
                     while (subIterator.hasNext()) {
                        String subKey = (String) subIterator.next();
                        Object bundleObject = subConfig.get(subKey);
                        if (bundleObject != null) {
                           Element setting = doc.createElement("Setting");
                           if (bundleObject.getClass() == String.class) {
                              setting.setAttribute("type", "string");
                              setting.setAttribute("name", subKey);
                              setting.setAttribute("value", bundleObject.toString());
                              plugin.appendChild(setting);
                           }
                           else if (bundleObject.getClass() == Integer.class) {
                              setting.setAttribute("type", "int");
                              setting.setAttribute("name", subKey);
                              setting.setAttribute("value", bundleObject.toString());
                              plugin.appendChild(setting);
                           }
                           else if (bundleObject.getClass() == Boolean.class) {
                              setting.setAttribute("type", "boolean");
                              setting.setAttribute("name", subKey);
                              setting.setAttribute("value", bundleObject.toString());
                              plugin.appendChild(setting);
                           }
                        }
                     }
                  }
               }
               // Output is indented four spaces per level, using the indent-amount property
               // together with OutputKeys.INDENT.
               TransformerFactory transformerFactory = TransformerFactory.newInstance();
               Transformer transformer = transformerFactory.newTransformer();
               transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
               transformer.setOutputProperty(OutputKeys.INDENT, "yes");
               DOMSource source = new DOMSource(doc);
               // The DOM is already fully in memory, so the old file can be deleted before the
               // transform writes the merged document to the same path.
               configFile.delete();
               StreamResult result = new StreamResult(configFile);
               configFile.getParentFile().mkdirs();
               transformer.transform(source, result);
               Log.d(TAG, "XML saved successfully");
               return;
            } else {
               // root elements
               Document doc = docBuilder.newDocument();
               Element rootElement = doc.createElement("Configuration");
               doc.appendChild(rootElement);

               // With no existing file, every plugin key becomes a Plugin element and every
               // String, Integer or Boolean setting becomes a Setting, in the order the key sets
               // return them.
               Iterator iterator = config.keySet().iterator();
               while (iterator.hasNext()) {
                  String key = (String) iterator.next();
                  Element plugin = doc.createElement("Plugin");
                  plugin.setAttribute("name", key);
                  rootElement.appendChild(plugin);

                  Bundle subConfig = config.getBundle(key);
                  Iterator subIterator = subConfig.keySet().iterator();
                  while (subIterator.hasNext()) {
                     String subKey = (String) subIterator.next();
                     Object bundleObject = subConfig.get(subKey);
                     if (bundleObject != null) {
                        Element setting = doc.createElement("Setting");
                        if (bundleObject.getClass() == String.class) {
                           setting.setAttribute("type", "string");
                           setting.setAttribute("name", subKey);
                           setting.setAttribute("value", bundleObject.toString());
                           plugin.appendChild(setting);
                        }
                        else if (bundleObject.getClass() == Integer.class) {
                           setting.setAttribute("type", "int");
                           setting.setAttribute("name", subKey);
                           setting.setAttribute("value", bundleObject.toString());
                           plugin.appendChild(setting);
                        }
                        else if (bundleObject.getClass() == Boolean.class) {
                           setting.setAttribute("type", "boolean");
                           setting.setAttribute("name", subKey);
                           setting.setAttribute("value", bundleObject.toString());
                           plugin.appendChild(setting);
                        }
                     }
                  }
               }
               // write the content into xml file
               TransformerFactory transformerFactory = TransformerFactory.newInstance();
               Transformer transformer = transformerFactory.newTransformer();
               transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
               transformer.setOutputProperty(OutputKeys.INDENT, "yes");
               DOMSource source = new DOMSource(doc);
               StreamResult result = new StreamResult(configFile);
               // Creates any missing parent directories so that the first export can write to a
               // path that does not exist yet.
               configFile.getParentFile().mkdirs();
               transformer.transform(source, result);
               Log.d(TAG, "XML saved successfully");
               return;
            }
         }
      } catch (ParserConfigurationException e) {
         Log.e(TAG, "Error exporting XML", e);
      } catch (TransformerConfigurationException e) {
         Log.e(TAG, "Error exporting XML", e);
      } catch (TransformerException e) {
         Log.e(TAG, "Error exporting XML", e);
      } catch (SAXException e) {
         Log.e(TAG, "Error exporting XML", e);
      } catch (IOException e) {
         Log.e(TAG, "Error exporting XML", e);
      }
   }

}
