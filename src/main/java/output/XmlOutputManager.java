package output;

import java.util.ArrayList;

/**
 * @class XmlOutputManager Genera un texto XML con la lista de las clases
 *        generadas.
 * 
 */
public class XmlOutputManager {
	private StringBuffer xmlOutput;

	/**
	 * Construye el XML con un elemento Class por cada nombre recibido.
	 * 
	 * @param outputFilesNames
	 *            ArrayList<String> con los nombres de las clases.
	 */
	public void buildPrototypesXml(ArrayList<String> outputFilesNames) {
		// Each call rebuilds the text from scratch. getXmlText() must be called only after this
		// method, since xmlOutput is null until then.
		xmlOutput = new StringBuffer();
		xmlOutput.append("<?xml version=\"1.0\" encoding=\"ASCII\" ?>\n");
		xmlOutput.append("<Package>\n");
		for (String fn : outputFilesNames) {
			// Names are inserted without escaping, so they must not contain XML markup characters.
			xmlOutput.append("\t<Class>" + fn + "</Class>\n");
		}
		xmlOutput.append("</Package>\n");
	}

	/**
	 * 
	 * @return the xmlOutput
	 */
	public String getXmlText() {
		return xmlOutput.toString();
	}

}
