package util;

import elemento.Elemento;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tipos.RandomDynamicTreeNodeModel;

import utils.LogDatisa;
import utils.UtilsXMLDatisa;

public class XmlUtils {
	/**
	 * Preparar los datos para meterlos en la tabla
	 * 
	 * @param ficheroXML ruta del fichero XML
	 * @return la lista de elementos
	 */
	static public ObservableList<Elemento> cargaDatos(String ficheroXML) {

		ObservableList<Elemento> resultado = FXCollections.observableArrayList();
		if (ficheroXML == null) {
			return resultado;
		}

		File fXmlFile = new File(ficheroXML);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		try {
			// no se resuelven entidades externas
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			LogDatisa.getLoggerAplicacion().error("Error leyendo el fichero XML", e);
			return resultado;
		}
		Document doc = null;
		try {
			doc = dBuilder.parse(fXmlFile);
		} catch (SAXException | IOException e) {
			LogDatisa.getLoggerAplicacion().error("Error leyendo el fichero XML", e);
			// sin carta legible no hay elementos
			return resultado;
		}

		doc.getDocumentElement().normalize();
		NodeList nList = doc.getChildNodes();

		// item(0) is taken to be the root element, so a comment or processing instruction before
		// it would break this. Only direct children named "elemento" become rows. A missing
		// attribute arrives as an empty string.
		nList = nList.item(0).getChildNodes();

		for (int i = 0; i < nList.getLength(); i++) {
			Node nodeAux = nList.item(i);

			String nombre = nodeAux.getNodeName();

			if (nombre.equals("elemento")) {
				Element eElement = (Element) nodeAux;
				Elemento articulo = new Elemento(eElement.getAttribute("codigo"), eElement.getAttribute("descripcion"),
						eElement.getAttribute("imagen"), eElement.getAttribute("categoria"),
						eElement.getAttribute("familia"));
				resultado.add(articulo);
			}
		}

		return resultado;
	}

	/**
	 * Copia la image a la ruta indicada
	 * 
	 * @param imagen Nombre completo del documento
	 * @param ruta Carpeta destino
	 * @throws IOException si no puede copiar la imagen
	 */
	private static void copiaImagen(String imagen, String ruta) throws IOException {
		// A null or empty path or image skips the copy silently, so items without an image need no
		// special handling.
		if (ruta != null && !ruta.isEmpty() && imagen != null && !imagen.isEmpty()) {
			// Path Origen
			try {
				// The image is copied into the destination folder under its bare name, overwriting
				// any file already there. If the image already lives in that folder, source and
				// target are the same file, and Files.copy finishes without copying.
				Files.copy(FileSystems.getDefault().getPath(imagen),
						// path destino
						FileSystems.getDefault().getPath(ruta + File.separator + FilenameUtils.getName(imagen)),
						// Opciones de la copia
						StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new IOException("Error copiando la imagen " + imagen + " a la ruta " + ruta);
			}
		}
	}

	/**
	 * Crea un nuevo componente a partir de un objeto
	 * {@link RandomDynamicTreeNodeModel}
	 * 
	 * @param hijo Objeto desde donde se generara el treeitem
	 * @return el treeitem creado
	 */
	private static TreeItem<RandomDynamicTreeNodeModel> creaTreeItem(RandomDynamicTreeNodeModel hijo) {
		TreeItem<RandomDynamicTreeNodeModel> elemento = new TreeItem<RandomDynamicTreeNodeModel>(hijo);
		// An empty image path means the item has no icon of its own. getImagen must not return
		// null.
		if (!hijo.getImagen().isEmpty()) {
			File imagen = new File(hijo.getImagen());
			Image img = new Image(imagen.toURI().toString());
			ImageView imgView = new ImageView(img);
			// Icons are scaled to 16x16 so they fit the tree row.
			imgView.setFitHeight(16);
			imgView.setFitWidth(16);
			imgView.autosize();

			elemento.setGraphic(imgView);
		} else
		// si es una hoja sin imagen propia
		if (!hijo.esNodo()) {
			// poner la imagen ya configurada, si la hay
			TreeUtils.aniadeImagenSiTieneYaConfigurada(elemento);

		}
		return elemento;
	}

	/**
	 * Convierte de un documento de XML a un String
	 * 
	 * @param documento
	 * @return el documento como texto
	 */
	public static String DomDocumentToString(Document documento) {
		return UtilsXMLDatisa.toString(documento);
	}

	/**
	 * Borra los ficheros que no son XML de la carpeta del árbol, si el árbol guardado
	 * los usaba y el nuevo ya no
	 * 
	 * @param domDocumentToString
	 * @param path
	 * @throws IOException si no se puede leer el árbol guardado
	 */
	private static void eliminaFicherosDeImagenesQueNoSeUsenEnElXML(String domDocumentToString, String path) throws IOException {
		LogDatisa.getLoggerAplicacion().info("- eliminaFicherosDeImagenesQueNoSeUsenEnElXML - Inicio");
		File folder = new File(path);
		// el árbol tal como se guardó: los demás ficheros de la carpeta no son suyos
		String anterior = folder.exists() ? FileUtils.readFileToString(folder, StandardCharsets.UTF_8) : "";

		// This scans the folder that holds the XML file. It is the same folder generaXML passes as
		// the image destination.
		File[] listOfFiles = folder.getParentFile().listFiles();

		for (int i = 0; i < listOfFiles.length; i++) {
			String extension = FilenameUtils.getExtension(listOfFiles[i].getAbsolutePath());

			// Only files whose extension is exactly "xml" are kept without a check. Every other
			// file in the folder is deleted if its name appears in the saved tree and not in the
			// document.
			if (!extension.equals("xml")) {
				String nombreFichero = listOfFiles[i].getName();
				// The serialized document escapes attribute values, so the name is escaped the
				// same way before the search. For example, "a&b.png" is looked for as
				// "a&amp;b.png". The match is on a substring of the whole XML text, so a file is
				// kept if its name appears anywhere in it, even inside a longer name.
				String nombreEscapado = StringEscapeUtils.escapeXml10(nombreFichero);
				if (anterior.contains(nombreEscapado) && !domDocumentToString.contains(nombreEscapado)) {
					listOfFiles[i].delete();
				}
			}

		}
		LogDatisa.getLoggerAplicacion().info(" - eliminaFicherosDeImagenesQueNoSeUsenEnElXML - Fin");
	}

	/**
	 * Genera un documento XML a partir de un treeItem un Items
	 * 
	 * @param doc            Documento en el que se almacena el resultado
	 * @param elementoPadre  Nodo para colgar el item
	 * @param hijo           item del que se genera el XML
	 * @param rutaDeImagenes ruta donde se almacenan las imágenes
	 * @throws IOException si hay algún error copiando la imagen
	 */
	private static void generaNodoOHijos(Document doc, Element elementoPadre,
			TreeItem<RandomDynamicTreeNodeModel> hijo, String rutaDeImagenes) throws IOException {
		if (hijo.getValue().esNodo()) {
			// es un nodo
			// añadir el nodo actual
			Element nodo = doc.createElement("nodo");
			nodo.setAttribute("codigo", hijo.getValue().getCodigo());
			nodo.setAttribute("descripcion", hijo.getValue().getName());
			// Only the bare file name is stored. On load, obtenerElemento puts the XML file's
			// folder in front of it. For example, an image at "C:\fotos\a.png" is saved as "a.png"
			// and read back as the XML folder plus "a.png". That only works because copiaImagen
			// puts the file there.
			nodo.setAttribute("imagen", FilenameUtils.getName(hijo.getValue().getImagen()));
			copiaImagen(hijo.getValue().getImagen(), rutaDeImagenes);

			ObservableList<TreeItem<RandomDynamicTreeNodeModel>> hijos = hijo.getChildren();
			for (TreeItem<RandomDynamicTreeNodeModel> hijoN : hijos) {
				generaNodoOHijos(doc, nodo, hijoN, rutaDeImagenes);
			}

			// The element is attached only after all its children have been generated. Children
			// keep the order of the tree.
			elementoPadre.appendChild(nodo);

		} else {
			// es una hoja
			Element hoja = doc.createElement("hoja");
			hoja.setAttribute("codigo", hijo.getValue().getCodigo());
			hoja.setAttribute("descripcion", hijo.getValue().getName());
			hoja.setAttribute("imagen", FilenameUtils.getName(hijo.getValue().getImagen()));

			copiaImagen(hijo.getValue().getImagen(), rutaDeImagenes);
			elementoPadre.appendChild(hoja);
			// no tiene hijos
		}
	}

	/**
	 * Genera la rama de un arbol a partir del XML
	 * 
	 * @param item        item al que se cuelga las ramas
	 * @param nNode
	 * @param dirDeImagenes directorio donde se encuentran las imágenes
	 */
	private static void generaRamaEntera(TreeItem<RandomDynamicTreeNodeModel> item, Node nNode, String dirDeImagenes) {
		NodeList nList = nNode.getChildNodes();
		for (int i = 0; i < nList.getLength(); i++) {
			Node nodeAux = nList.item(i);

			if (nodeAux.getNodeName().equals("nodo")) {
				RandomDynamicTreeNodeModel hijo = obtenerElemento(dirDeImagenes, (Element) nodeAux, true);
				TreeItem<RandomDynamicTreeNodeModel> ItemAux = creaTreeItem(hijo);
				generaRamaEntera(ItemAux, nodeAux, dirDeImagenes);
				// The branch is filled before it is attached to its parent.
				item.getChildren().add(ItemAux);

			} else if (nodeAux.getNodeName().equals("hoja")) {
				RandomDynamicTreeNodeModel hijo = obtenerElemento(dirDeImagenes, (Element) nodeAux, false);
				item.getChildren().add(creaTreeItem(hijo));
			}
		}
	}

	/**
	 * Genera un documento XML a partir de un árbol
	 * 
	 * @param arbol Árbol desde el que se genera el XML
	 * @param Path  Ruta donde se almacena el XML
	 * @throws ParserConfigurationException si ocurre un error generando el XML
	 * @throws TransformerException         si ocurre un error generando el XML
	 * @throws IOException                  si ocurre un error generando el XML
	 */
	public static void generaXML(TreeView<RandomDynamicTreeNodeModel> arbol, String Path)
			throws ParserConfigurationException, TransformerException, IOException {
		LogDatisa.getLoggerAplicacion()
				.info("- generaXML - Inicio - Parametros ( arbol:" + arbol.toString() + "\n path: " + Path + " )");
		// usamos para ello TreeItem<RandomDynamicTreeNodeModel>

		// obtengo un TreeItem
		TreeItem<RandomDynamicTreeNodeModel> raiz = arbol.getRoot();

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// root elements
		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement("root");
		rootElement.setAttribute("descripcion", raiz.getValue().getName());
		rootElement.setAttribute("imagen", FilenameUtils.getName(raiz.getValue().getImagen()));
		doc.appendChild(rootElement);

		ObservableList<TreeItem<RandomDynamicTreeNodeModel>> hijos = raiz.getChildren();

		for (TreeItem<RandomDynamicTreeNodeModel> hijo : hijos) {
			// Images are copied into the folder that contains the XML file.
			generaNodoOHijos(doc, rootElement, hijo, new File(Path).getParent());
		}

		LogDatisa.getLoggerAplicacion().info("Document creado: " + DomDocumentToString(doc));

		System.out.println(DomDocumentToString(doc));
		// This runs after generaNodoOHijos has copied every referenced image into the folder, so
		// those copies survive. It works on the in-memory document, before grabarXML writes it.
		eliminaFicherosDeImagenesQueNoSeUsenEnElXML(DomDocumentToString(doc), Path);

		if (!grabarXML(Path, doc)) {
			throw new IOException("Error grabando el XML " + Path);
		}
		LogDatisa.getLoggerAplicacion().info("- generarXML - Fin");

	}

	/**
	 * Genera un documento XML a partir de un nodo
	 * 
	 * @param arbol        Árbol desde el que se genera el XML
	 * @param selectedItem nodo del que cuelga el xml
	 * @param Path         Ruta donde se almacena el XML
	 * @throws ParserConfigurationException si ocurre un error generando el XML
	 * @throws IOException                  si ocurre un error generando el XML
	 */
	public static void generaXML(TreeView<RandomDynamicTreeNodeModel> arbol,
			TreeItem<RandomDynamicTreeNodeModel> selectedItem, String Path)
			throws IOException, ParserConfigurationException {

		// With no selection, the whole tree is exported.
		if (selectedItem == null) {
			selectedItem = arbol.getRoot();
		}

		// obtengo un TreeItem
		TreeItem<RandomDynamicTreeNodeModel> raiz = selectedItem;

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// root elements
		Document doc = docBuilder.newDocument();
		Element rootElement = null;
		// Only an export of the tree's own root is written as "root". A subtree keeps its "nodo"
		// or "hoja" tag, which insertarNodosAarbolNodo reads directly as a child.
		if (arbol.getRoot() == selectedItem) {
			rootElement = doc.createElement("root");
		} else if (raiz.getValue().esNodo()) {
			rootElement = doc.createElement("nodo");
		} else {
			rootElement = doc.createElement("hoja");
		}

		rootElement.setAttribute("codigo", raiz.getValue().getCodigo());
		rootElement.setAttribute("descripcion", raiz.getValue().getName());
		rootElement.setAttribute("imagen", FilenameUtils.getName(raiz.getValue().getImagen()));

		String rutaDeImagenes = new File(Path).getParent();
		// The top item's image is copied here because generaNodoOHijos copies only the images of
		// the children.
		copiaImagen(raiz.getValue().getImagen(), rutaDeImagenes);

		doc.appendChild(rootElement);

		ObservableList<TreeItem<RandomDynamicTreeNodeModel>> hijos = raiz.getChildren();

		for (TreeItem<RandomDynamicTreeNodeModel> hijo : hijos) {
			generaNodoOHijos(doc, rootElement, hijo, rutaDeImagenes);
		}
		if (!grabarXML(Path, doc)) {
			throw new IOException("Error grabando el XML " + Path);
		}

	}

	/**
	 * Graba el contenido del XML en otro fichero
	 * 
	 * @param nombreFichero Ruta donde se almacena el XML
	 * @param documento     Documento XML que se quiere almacenar
	 * @return true si se ha grabado, false si hubo un error
	 */
	public static boolean grabarXML(String nombreFichero, Document documento) {
		try {
			LogDatisa.getLoggerAplicacion().info("- grabarXML - Inicio - Parametros: ( nombreFichero: " + nombreFichero);
			UtilsXMLDatisa.guardaXmlNodeAFichero(documento, nombreFichero);
			LogDatisa.getLoggerAplicacion().info("- grabarXML - Fin");
			return true;
		} catch (IOException | TransformerException e) {
			LogDatisa.getLoggerAplicacion().error(
					"- grabarXML - Hubo un error en la ejecución del método " + "utils.UtilsXMLDatisa.guardarXmlNodeAFichero");
			LogDatisa.getLoggerAplicacion().error(e);
		}

		return false;
	}

	/**
	 * Inicia el árbol(arbol) a partir del fichero XML almacenado en arbolXml
	 * 
	 * @param arbol árbol donde se almacena el contenido
	 * @param arbolXml   ruta donde se encuentra el fichero XML
	 * @return siempre 0
	 * @throws IllegalArgumentException si el fichero no se puede leer
	 */
	public static int insertarNodosAarbol(TreeView<RandomDynamicTreeNodeModel> arbol, String arbolXml) {
		Document doc = null;

		try {

			File fXmlFile = new File(arbolXml);

			// On the first run, the bundled empty tree is copied to the given path, so the parse
			// always has a file to read.
			if (!fXmlFile.exists()) {
				// copiar de los recursos a dicho path
				URL inputUrl = XmlUtils.class.getResource("/recursos/arbolVacio.xml");

				FileUtils.copyURLToFile(inputUrl, fXmlFile);
			}

			// The trailing separator is needed because obtenerElemento joins this folder and the
			// image name with no separator.
			String dirDeImagenes = fXmlFile.getParent() + File.separator;

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// no se resuelven entidades externas
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			doc = dBuilder.parse(fXmlFile);

			doc.getDocumentElement().normalize();

			// The document element becomes the tree's root and is always treated as a node.
			RandomDynamicTreeNodeModel root = obtenerElemento(dirDeImagenes, doc.getDocumentElement(), true);

			TreeItem<RandomDynamicTreeNodeModel> rootItem = creaTreeItem(root);
			// The root is set before its children are added. If a later step fails, the load fails
			// too, so the part built up to that point is never used.
			arbol.setRoot(rootItem);// pone el nombre del nodo raiz

			NodeList nList = doc.getChildNodes();

			// el root
			nList = nList.item(0).getChildNodes();

			for (int i = 0; i < nList.getLength(); i++) {

				Node nodeAux = nList.item(i);

				String nombre = nodeAux.getNodeName();

				if (nombre.equals("nodo")) {
					Element eElement = (Element) nodeAux;

					RandomDynamicTreeNodeModel hijo = obtenerElemento(dirDeImagenes, eElement, true);
					TreeItem<RandomDynamicTreeNodeModel> ItemAux = creaTreeItem(hijo);

					generaRamaEntera(ItemAux, nodeAux, dirDeImagenes);
					rootItem.getChildren().add(ItemAux);

				} else if (nombre.equals("hoja")) {
					Element eElement = (Element) nodeAux;
					RandomDynamicTreeNodeModel hijo = obtenerElemento(dirDeImagenes, eElement, false);
					rootItem.getChildren().add(creaTreeItem(hijo));
				}

			}

		} catch (Exception e) {
			System.out.println("Error en  insertarNodosAarbol ");
			e.printStackTrace();
			// un árbol a medias se guardaría encima del fichero
			throw new IllegalArgumentException("Error leyendo el árbol " + arbolXml, e);

		}
		return 0;
	}

	/**
	 * Genera un árbol a partir del objeto xml contenido en arbolXML
	 * 
	 * @param tree arbol donde cuelga la información
	 * @param rootItem item del que cuelgan los elementos leídos
	 * @param arbolXml ruta donde se encuentra la información
	 * @return siempre 0
	 * @throws Exception si hay algún error creando el árbol
	 */
	public static int insertarNodosAarbolNodo(TreeView<RandomDynamicTreeNodeModel> tree,
			TreeItem<RandomDynamicTreeNodeModel> rootItem, String arbolXml) throws Exception {
		Document doc = null;

		try {

			File fXmlFile = new File(arbolXml);

			String dirDeImagenes = fXmlFile.getParent() + File.separator;

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// no se resuelven entidades externas
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			doc = dBuilder.parse(fXmlFile);

			doc.getDocumentElement().normalize();

			NodeList nList = null;

			nList = doc.getChildNodes();

			for (int i = 0; i < nList.getLength(); i++) {

				Node nodeAux = nList.item(i);

				String nombre = nodeAux.getNodeName();

				if (nombre.equals("nodo")) {
					Element eElement = (Element) nodeAux;
					RandomDynamicTreeNodeModel hijo = obtenerElemento(dirDeImagenes, eElement, true);
					TreeItem<RandomDynamicTreeNodeModel> ItemAux = creaTreeItem(hijo);

					generaRamaEntera(ItemAux, nodeAux, dirDeImagenes);
					rootItem.getChildren().add(ItemAux);

				} else if (nombre.equals("hoja")) {
					Element eElement = (Element) nodeAux;
					RandomDynamicTreeNodeModel hijo = obtenerElemento(dirDeImagenes, eElement, false);
					rootItem.getChildren().add(creaTreeItem(hijo));
				} else if (nombre.equals("root")) {

					// When the document element is "root", the loop restarts over its children.
					// Setting i to -1 lets the loop's i++ bring it to 0, so the first child is not
					// skipped. A file whose top element is a nodo or hoja is added as one child of
					// rootItem, with its branch below it.
					nList = nodeAux.getChildNodes();
					// recorro la nList
					i = -1;
					continue;
				}

			}

		} catch (Exception e) {

			throw new Exception("Error creando el árbol");

		}
		return 0;
	}

	public static void main(String[] args) {

		insertarNodosAarbol(null, "C:\\Users\\usuario\\Desktop\\PruebMenuXML.xml");

	}

	/**
	 * Devuelve el elemento
	 * 
	 * @param dirDeImagenes ruta donde se encuntran las imágenes
	 * @param eElement      elemento de partida
	 * @param esNodo        si es un nodo
	 * @return el elemento ehnvuelto en RandomDynamicTreeNodeModel
	 */
	private static RandomDynamicTreeNodeModel obtenerElemento(String dirDeImagenes, Element eElement, boolean esNodo) {
		RandomDynamicTreeNodeModel hijo = null;

		String imagenElemento = eElement.getAttribute("imagen");
		// A missing or empty imagen attribute gives an empty path rather than the bare folder.
		// creaTreeItem reads that as having no icon of its own.
		if (imagenElemento.isEmpty()) {
			hijo = new RandomDynamicTreeNodeModel(eElement.getAttribute("codigo"), eElement.getAttribute("descripcion"),
					esNodo, "");
		} else {
			hijo = new RandomDynamicTreeNodeModel(eElement.getAttribute("codigo"), eElement.getAttribute("descripcion"),
					esNodo, dirDeImagenes + imagenElemento);
		}
		return hijo;
	}

}
