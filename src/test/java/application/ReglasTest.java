/*
 * Builds a small tree in memory before each test, with root Carta holding category Entrantes
 * (Ensalada, Flan) and leaf Café, and checks the XmlUtils and TreeUtils calls directly without
 * opening the editor window. Calls that create a TreeView or read and write the tree go through
 * fx, so they run on the JavaFX thread and the test waits for their result.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import elemento.Elemento;
import tipos.RandomDynamicTreeNodeModel;
import util.TreeUtils;
import util.XmlUtils;
import webServices.SessionWebServicesDatisa;

/**
 * Las reglas de XmlUtils y TreeUtils en las que se apoyan guardar, abrir, importar, cortar, pegar y
 * arrastrar.
 */
class ReglasTest extends Fx {
	/**
	 * All three are rebuilt by creaArbol before every test, so changes one test makes never reach
	 * another.
	 */
	TreeItem<RandomDynamicTreeNodeModel> raiz;
	TreeItem<RandomDynamicTreeNodeModel> entrantes;
	TreeView<RandomDynamicTreeNodeModel> vista;

	@BeforeEach
	void creaArbol() {
		ConfiguradorDeArbolFX.setSession(Optional.of(new SessionWebServicesDatisa(dir.getPath())));
		raiz = item("", "Carta", true, "");
		// The category image points into dir/fotos; only guardaYCargaElArbol creates that file,
		// and the other tests leave it missing.
		entrantes = item("E", "Entrantes", true, new File(dir, "fotos/cat.png").getPath());
		entrantes.getChildren().add(item("P001", "Ensalada", false, ""));
		entrantes.getChildren().add(item("P002", "Flan", false, ""));
		raiz.getChildren().add(entrantes);
		raiz.getChildren().add(item("B003", "Café", false, ""));
		vista = fx(() -> new TreeView<>(raiz));
	}

	/**
	 * Each call makes a new model with its own random uniqueID, so two items built from the same
	 * data are still unequal.
	 */
	static TreeItem<RandomDynamicTreeNodeModel> item(String codigo, String nombre, boolean esNodo, String imagen) {
		return new TreeItem<>(new RandomDynamicTreeNodeModel(codigo, nombre, esNodo, imagen));
	}

	/**
	 * Saving into another folder copies the image the tree uses (cat.png) next to the XML and
	 * deletes viejo.png, which only the earlier saved file referred to; reading back gives the
	 * same names, codes and kinds.
	 */
	@Test
	void guardaYCargaElArbol() throws Exception {
		new File(dir, "fotos").mkdirs();
		imagen(new File(dir, "fotos/cat.png"));
		File destino = new File(dir, "guardado");
		destino.mkdirs();
		imagen(new File(destino, "viejo.png"));
		String fichero = new File(destino, "arbol.xml").getPath();
		// el árbol guardado usaba viejo.png, el nuevo ya no
		Files.writeString(new File(fichero).toPath(), "<root descripcion=\"Carta\" imagen=\"viejo.png\"/>");

		TreeView<RandomDynamicTreeNodeModel> leido = fx(() -> {
			XmlUtils.generaXML(vista, fichero);
			TreeView<RandomDynamicTreeNodeModel> arbol = new TreeView<>();
			XmlUtils.insertarNodosAarbol(arbol, fichero);
			return arbol;
		});
		assertTrue(new File(destino, "cat.png").exists());
		assertFalse(new File(destino, "viejo.png").exists());
		assertEquals("Carta", leido.getRoot().getValue().getName());
		assertEquals(List.of("Entrantes", "Café"), nombres(leido.getRoot()));
		TreeItem<RandomDynamicTreeNodeModel> categoria = leido.getRoot().getChildren().get(0);
		assertEquals("E", categoria.getValue().getCodigo());
		assertTrue(categoria.getValue().esNodo());
		// The loaded path is the save folder joined with the file name, not the dir/fotos path it
		// was saved from, and the non-null graphic shows the icon was built from it.
		assertEquals(destino + File.separator + "cat.png", categoria.getValue().getImagen());
		assertNotNull(categoria.getGraphic());
		assertEquals(List.of("Ensalada", "Flan"), nombres(categoria));
		assertEquals("P002", categoria.getChildren().get(1).getValue().getCodigo());
		assertFalse(categoria.getChildren().get(1).getValue().esNodo());
	}

	/**
	 * A file whose top element is root adds each of its children under the target, one whose top
	 * element is nodo adds that node itself, and both append after the existing children; the
	 * target here is the Café leaf.
	 */
	@Test
	void insertaUnaRamaDeRootODeNodo() throws Exception {
		String rama = "<nodo codigo=\"D\" descripcion=\"Postres\" imagen=\"\"><hoja codigo=\"Q1\" descripcion=\"Tarta\" imagen=\"\"/></nodo>";
		File root = new File(dir, "root.xml");
		Files.writeString(root.toPath(), "<root descripcion=\"X\" imagen=\"\">" + rama
				+ "<hoja codigo=\"B1\" descripcion=\"Agua\" imagen=\"\"/></root>");
		File nodo = new File(dir, "nodo.xml");
		Files.writeString(nodo.toPath(), rama);
		TreeItem<RandomDynamicTreeNodeModel> cafe = raiz.getChildren().get(1);

		fx(() -> XmlUtils.insertarNodosAarbolNodo(vista, cafe, root.getPath()));
		assertEquals(List.of("Postres", "Agua"), nombres(cafe));
		assertEquals(List.of("Tarta"), nombres(cafe.getChildren().get(0)));
		fx(() -> XmlUtils.insertarNodosAarbolNodo(vista, cafe, nodo.getPath()));
		// The second insert appends another Postres instead of merging with the first.
		assertEquals(List.of("Postres", "Agua", "Postres"), nombres(cafe));
		assertEquals("D", cafe.getChildren().get(2).getValue().getCodigo());
		assertEquals(List.of("Tarta"), nombres(cafe.getChildren().get(2)));

		Exception error = assertThrows(Exception.class,
				() -> XmlUtils.insertarNodosAarbolNodo(vista, cafe, new File(dir, "no.xml").getPath()));
		assertEquals("Error creando el árbol", error.getMessage());
	}

	/**
	 * The carta file gives seven elements in file order, the fifth being B001; a null path and a
	 * missing file both give an empty list rather than an exception.
	 */
	@Test
	void cargaLaCarta() {
		List<Elemento> carta = XmlUtils.cargaDatos("stubs/elementos.xml");
		assertEquals(7, carta.size());
		Elemento agua = carta.get(4);
		assertEquals("B001", agua.getCodigo());
		assertEquals("Agua mineral", agua.getDescripcion());
		assertEquals("Bebidas", agua.getCategoria());
		assertEquals("Barra", agua.getFamilia());
		assertTrue(XmlUtils.cargaDatos(null).isEmpty());
		assertTrue(XmlUtils.cargaDatos(new File(dir, "no.xml").getPath()).isEmpty());
	}

	@Test
	void clonaYEliminaPorIdentificador() {
		// clonar copies the whole subtree with fresh uniqueIDs, so clone and original compare
		// unequal although names and codes match.
		TreeItem<RandomDynamicTreeNodeModel> clon = fx(() -> TreeUtils.clonar(entrantes));
		assertEquals(List.of("Ensalada", "Flan"), nombres(clon));
		assertEquals("E", clon.getValue().getCodigo());
		assertNotEquals(entrantes.getValue().getUniqueID(), clon.getValue().getUniqueID());
		assertNotEquals(entrantes.getChildren().get(0).getValue(), clon.getChildren().get(0).getValue());

		// como cortar y pegar: la copia pegada tiene otro id, el clon con el id del original lo borra
		TreeItem<RandomDynamicTreeNodeModel> flan = entrantes.getChildren().get(1);
		TreeItem<RandomDynamicTreeNodeModel> aBorrar = fx(() -> TreeUtils.clonar(flan));
		// Copying Flan's uniqueID makes aBorrar equal to the original Flan, which is what
		// buscaYElimina looks for; the pasted clone keeps its own id, so only the Flan under
		// Entrantes is removed.
		aBorrar.getValue().setUniqueID(flan.getValue().getUniqueID());
		raiz.getChildren().add(fx(() -> TreeUtils.clonar(flan)));
		TreeUtils.buscaYElimina(vista, aBorrar);
		assertEquals(List.of("Ensalada"), nombres(entrantes));
		assertEquals(List.of("Entrantes", "Café", "Flan"), nombres(raiz));
	}

	@Test
	void reglasDePegarYArrastrar() {
		TreeItem<RandomDynamicTreeNodeModel> flan = entrantes.getChildren().get(1);
		// sePuedePegar refuses a leaf whose code, P002, is already among the target's children and
		// accepts one with another code.
		assertFalse(TreeUtils.sePuedePegar(entrantes, item("P002", "Otro", false, "")));
		assertTrue(TreeUtils.sePuedePegar(entrantes, item("B003", "Café", false, "")));

		// FLAN matches Flan, so case does not count, and only direct children are searched, since
		// Flan is a grandchild of raiz.
		assertTrue(TreeUtils.existeHijoIgual(entrantes, "FLAN"));
		assertFalse(TreeUtils.existeHijoIgual(raiz, "Flan"));

		// esHijo(a, b) is true when b is a itself or lies below a, and false for an ancestor or
		// for a branch beside it.
		assertTrue(TreeUtils.esHijo(entrantes, entrantes));
		assertTrue(TreeUtils.esHijo(raiz, flan));
		assertFalse(TreeUtils.esHijo(entrantes, raiz));
		assertFalse(TreeUtils.esHijo(entrantes, raiz.getChildren().get(1)));
	}
}
