package util;

import application.ConfiguradorDeArbolFX;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Base64;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import modelosXML.getadjunto.GetadjuntoXML;

import org.apache.commons.io.FileUtils;

import tipos.RandomDynamicTreeNodeModel;

import utils.Ruta;

import webServices.WebServices;

/**
 * Static helpers for trees of RandomDynamicTreeNodeModel. Searches are depth-first and stop at the
 * first match.
 */
public class TreeUtils {
	
	private static final String DATOS="Datos";
	private static final String CACHE_IMAGENES="cacheImagenes";
	
	/**
	 * Built once when the class loads: the home folder, then Ruta.obtenerRuta(), then Datos and
	 * cacheImagenes. The trailing separator lets a code be appended directly.
	 */
	private static String rutaCacheImagenes=System.getProperty("user.home")+File.separator+Ruta.obtenerRuta()+File.separator+DATOS+File.separator+CACHE_IMAGENES+File.separator;	
	/**
	 * Añade una imagen al item a partir de un fichero imagen
	 * 
	 * @param elemento TreeItem a añadir la imagen
	 * @param temp Fichero imagen a cargar
	 */
	private static void addImagenATreeItem(TreeItem<RandomDynamicTreeNodeModel> elemento,File temp) {
		// Every icon is fitted into a 16x16 box, whatever the source size.
		Image img = new Image(temp.toURI().toString());
		ImageView imgView = new ImageView(img);
		imgView.setFitHeight(16);
		imgView.setFitWidth(16);
		imgView.autosize();
		elemento.setGraphic(imgView);
	}

	/**
	 * Añade la imagen de un elemento a su TreeItem correspondiente
	 *
	 * @param elemento Elemento a buscar la imagen
	 */
	public static void aniadeImagenSiTieneYaConfigurada(TreeItem<RandomDynamicTreeNodeModel> elemento) {
		// Runs only when the model has no image path of its own, or when it is not a node.
		// Otherwise the item's graphic is left unchanged.
		if (elemento.getValue().getImagen() == null || elemento.getValue().getImagen().isEmpty() || !elemento.getValue().esNodo()) {
			File carpetaCacheImagnes=new File(rutaCacheImagenes);

			if (!carpetaCacheImagnes.exists()) {
				// mkdirs also creates the parent folders, which a fresh install does not have yet.
				carpetaCacheImagnes.mkdirs();
			}

			// The cache file is named by the element code alone, with no extension, so items with
			// the same code share one image.
			File imagenCacheada=FileUtils.getFile(carpetaCacheImagnes, elemento.getValue().getCodigo());
			if (imagenCacheada.exists()) {
				addImagenATreeItem(elemento, imagenCacheada);
			} else {
				// On a cache miss the attachment is requested with type "4".
				// ConfiguradorDeArbolFX.getSession() must hold a value, since it is read with
				// get().
				Optional<GetadjuntoXML> imagen=WebServices.obtenerImagenDeEntidadMaestro(elemento.getValue().getCodigo(), "4", ConfiguradorDeArbolFX.getSession().get());

				// The fichero, its content and its name must all be present and non-empty.
				// Otherwise nothing is cached, so the next call asks the service again.
				if (imagen.isPresent() && imagen.get().getFichero() != null && !imagen.get().getFichero().getContent().isEmpty() && !imagen.get().getFichero().getNombre().isEmpty()) {
					try {
						File temp = new File(rutaCacheImagenes+elemento.getValue().getCodigo());
						// The content arrives Base64-encoded. A malformed string throws here,
						// before anything is written.
						byte[] data = Base64.getDecoder().decode(imagen.get().getFichero().getContent());
				        try (OutputStream stream = new FileOutputStream(temp.getAbsolutePath())) {
				            stream.write(data);
				        }
						addImagenATreeItem(elemento, temp);
				    } catch (Exception ex) {
				        ex.printStackTrace();
				    }
				}
			}
		}
	}

	/**
	 * Pre-order search by unique ID. Returns null when node is null or nothing matches.
	 */
	private static TreeItem<RandomDynamicTreeNodeModel> buscarPorUUID(String UUID,TreeItem<RandomDynamicTreeNodeModel> node) {
	    if (node != null) {
	        if (node.getValue().getUniqueID().equals(UUID)) {
	            return node;
	        } else {
	            ObservableList<TreeItem<RandomDynamicTreeNodeModel>> hijos=node.getChildren();
	            for (TreeItem<RandomDynamicTreeNodeModel> hijo : hijos) {
	                TreeItem<RandomDynamicTreeNodeModel> foundNode=buscarPorUUID(UUID,hijo);
	                if (foundNode != null) {
	                    return foundNode;
	                }
	            }
	        }
	    }
	    return null;
	}
	
	/**
	 * Matches by equals on the models, not by item identity. Removes only the first match and
	 * stops.
	 */
	private static boolean buscaYElimina(TreeItem<RandomDynamicTreeNodeModel> arbol,TreeItem<RandomDynamicTreeNodeModel>nodo) {
		if (arbol.getValue().equals(nodo.getValue())) {
			arbol.getParent().getChildren().remove(arbol);
			return true;
		}
		ObservableList<TreeItem<RandomDynamicTreeNodeModel>> hijos=arbol.getChildren();
		for (TreeItem<RandomDynamicTreeNodeModel> hijo : hijos) {
			boolean borrado=buscaYElimina(hijo,nodo);
			if (borrado) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Elimina el elemento especificado en el arbol
	 * 
	 * @param arbol     Arbol origen
	 * @param elemento  Elemento a eliminar
	 */	
	public static void buscaYElimina(TreeView<RandomDynamicTreeNodeModel> arbol,TreeItem<RandomDynamicTreeNodeModel> elemento) {
		buscaYElimina(arbol.getRoot(), elemento);
	}
	
	/**
	 * Clona una rama completa de un treeView
	 * @param elementoSeleccionado elemento del treeview a clonar
	 * @return El objeto treeitem clonado
	 */
	public static TreeItem<RandomDynamicTreeNodeModel> clonar(TreeItem<RandomDynamicTreeNodeModel> elementoSeleccionado) {
		// The model is copied through its constructor. The graphic is not copied and is rebuilt
		// below.
		RandomDynamicTreeNodeModel valorAClonar = new RandomDynamicTreeNodeModel(elementoSeleccionado.getValue());
		TreeItem<RandomDynamicTreeNodeModel> clon=new TreeItem<RandomDynamicTreeNodeModel>(valorAClonar);
		String dirImagen=elementoSeleccionado.getValue().getImagen();

		// A stored image path is loaded straight from disk. Without one, the cache or the web
		// service is used.
		if(dirImagen!=null && !dirImagen.isEmpty()) {
			File ficheroImagen = new File(dirImagen);
			Image img=null;
			try {
				img = new Image(ficheroImagen.toURI().toURL().toString());
				ImageView imgView = new ImageView(img);
				imgView.setFitHeight(16);
				imgView.setFitWidth(16);
				imgView.autosize();
				clon.setGraphic(imgView);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

		} else {
			aniadeImagenSiTieneYaConfigurada(clon);
		}

		ObservableList<TreeItem<RandomDynamicTreeNodeModel>> hijosAClonar=elementoSeleccionado.getChildren();
		for (int i=0;i<hijosAClonar.size();i++) {
			// Children are cloned recursively in order, so the clone has the same shape as the
			// source branch.
			clon.getChildren().add(clonar(hijosAClonar.get(i)));
		}
		return clon;
	}

	/**
	 * Clona una rama completa de un treeView
	 * @param elementoSeleccionado elemento del treeview a clonar
	 * @param rutaDeDatos Ruta correcta de los datos, para las carpetas que no son virtuales
	 * @return El objeto treeitem clonado
	 */
	public static TreeItem<RandomDynamicTreeNodeModel> clonarConRutaDeDatos(TreeItem<RandomDynamicTreeNodeModel> elementoSeleccionado,String rutaDeDatos) {
		boolean imagenLocal=false;
		RandomDynamicTreeNodeModel valorAClonar = new RandomDynamicTreeNodeModel(elementoSeleccionado.getValue());
		TreeItem<RandomDynamicTreeNodeModel> clon=new TreeItem<RandomDynamicTreeNodeModel>(valorAClonar);
		String dirImagen=elementoSeleccionado.getValue().getImagen();
		String ruta="";
		// A bare file name with no separator is resolved against rutaDeDatos. A path containing a
		// separator is used as it is.
		if (dirImagen!=null && !dirImagen.contains(File.separator)) {
			ruta=rutaDeDatos+File.separator;
		}
		if(dirImagen!=null && !dirImagen.isEmpty()) {
			File ficheroImagen = new File(ruta+dirImagen);
			try {
				System.out.println(ficheroImagen.toURI().toURL());
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			Image img=null;
			try {
				img = new Image(ficheroImagen.toURI().toURL().toString());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			// If the URL could not be built, img stays null and the view shows nothing.
			ImageView imgView = new ImageView(img);
			imgView.setFitHeight(16);
			imgView.setFitWidth(16);
			imgView.autosize();
			clon.setGraphic(imgView);
			imagenLocal=true;
		} 
		if (!imagenLocal) {
			// Unlike clonar, a node without a local image gets no lookup; only non-nodes are
			// searched.
			if (!clon.getValue().esNodo()) {
				aniadeImagenSiTieneYaConfigurada(clon);
			}
		}

		ObservableList<TreeItem<RandomDynamicTreeNodeModel>> hijosAClonar=elementoSeleccionado.getChildren();
		for (int i=0;i<hijosAClonar.size();i++) {
			clon.getChildren().add(clonarConRutaDeDatos(hijosAClonar.get(i),rutaDeDatos));
		}
		return clon;
	}
	
	/**
	 * Devuelve si un elemento tiene a otro como hijo
	 * @param padre elemento del treeView al cual consultar
	 * @param hijo  elemento del treeView a buscar
	 * @return Si el elemento buscado es el propio padre o esta en su rama
	 */
	public static boolean esHijo(TreeItem<RandomDynamicTreeNodeModel> padre, TreeItem<RandomDynamicTreeNodeModel> hijo) {
		// An item counts as part of its own branch: equal IDs return true before any children are
		// checked.
		if (hijo.getValue().getUniqueID().equals(padre.getValue().getUniqueID())) {
			return true;
		} else {
			ObservableList<TreeItem<RandomDynamicTreeNodeModel>> listaDeHijos = padre.getChildren();
			for (TreeItem<RandomDynamicTreeNodeModel> h : listaDeHijos) {
				if(esHijo(h,hijo)) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Comprueba si existe un hijo directo con el nombre especificado, sin distinguir mayusculas
	 * @param aux elemento origen 
	 * @param texto texto a comprobar 
	 * @return Si existe algun hijo con ese nombre
	 */
	public static boolean existeHijoIgual(TreeItem<RandomDynamicTreeNodeModel> aux, String texto) {
		ObservableList<TreeItem<RandomDynamicTreeNodeModel>> hijos = aux.getChildren();
		for (TreeItem<RandomDynamicTreeNodeModel> hijo : hijos) {
			// Only direct children are checked. Both sides are lower-cased with the default
			// locale.
			if (hijo.getValue().getName().toLowerCase().equals(texto.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Comprueba si el elemento o alguno de su rama tiene el codigo especificado
	 * @param elemento elemento origen
	 * @param codigo codigo a comprobar
	 * @return Si existe algun elemento con ese codigo
	 */
	public static boolean existeCodigo(TreeItem<RandomDynamicTreeNodeModel> elemento, String codigo) {
		if (codigo.equals(elemento.getValue().getCodigo())) {
			return true;
		}
		for (TreeItem<RandomDynamicTreeNodeModel> hijo : elemento.getChildren()) {
			if (existeCodigo(hijo, codigo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Comprueba si existe un hijo directo con el codigo especificado, sin distinguir mayusculas
	 * @param elementoSeleccionado elemento origen 
	 * @param texto codigo a comprobar 
	 * @return Si existe algun hijo con ese codigo
	 */
	public static boolean existeHijoIgualConCodigo(TreeItem<RandomDynamicTreeNodeModel> elementoSeleccionado, String texto) {
		ObservableList<TreeItem<RandomDynamicTreeNodeModel>> hijos = elementoSeleccionado.getChildren();
		for (TreeItem<RandomDynamicTreeNodeModel> hijo : hijos) {
			if (hijo.getValue().getCodigo().toLowerCase().equals(texto.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Busca el elemento a traves del UUID unico dentro del treeview especificado
	 * @param arbol arbol donde realizar la busqueda
	 * @param UUID UUID unico a buscar
	 * @return El elemento encontrado
	 */
	public static TreeItem<RandomDynamicTreeNodeModel> obtenerElementoPorUUID(TreeView<RandomDynamicTreeNodeModel> arbol, String UUID) {
		return buscarPorUUID(UUID, arbol.getRoot());
	}
	
	/**
	 * Dados dos elementos de un treeview dice si uno de ellos se puede pegar dentro del otro
	 * @param elementoSeleccionado treeitem del arbol donde pegar
	 * @param elementoDelPortapapeles treeitem que seria pegado
	 * @return Si se puede o no pegar el elemento del portapapeles
	 */
	public static boolean sePuedePegar(TreeItem<RandomDynamicTreeNodeModel> elementoSeleccionado,
			TreeItem<RandomDynamicTreeNodeModel> elementoDelPortapapeles) {
		//No debe estar ya en el padre
		ObservableList<TreeItem<RandomDynamicTreeNodeModel>> hijos = elementoSeleccionado.getChildren();
		// Only direct children are compared, by exact, case-sensitive code. The pasted item's own
		// subtree is not checked.
		for(int i=0;i<hijos.size();i++) {
			RandomDynamicTreeNodeModel hijo=hijos.get(i).getValue();
			RandomDynamicTreeNodeModel elem=elementoDelPortapapeles.getValue();
			if (hijo.getCodigo().equals(elem.getCodigo())) {
				return false;
			}
		}
		return true;
	}
}
