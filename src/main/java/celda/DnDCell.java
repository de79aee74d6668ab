/*
 * A TreeView cell that shows RandomDynamicTreeNodeModel items by name and lets the user rename
 * them in place or drag them to reorder or move them. A drag carries only the dragged item's
 * unique ID as plain text, and the target looks the TreeItem up again in its own tree through
 * TreeUtils. Dropping on a leaf, or where TreeUtils.esHijo holds, reorders inside the dragged
 * item's parent; dropping on another node moves a copy with a new ID under it and removes the
 * original. Each rename, reorder and move sets both modification flags of ConfiguradorDeArbolFX.
 */
package celda;

import application.ConfiguradorDeArbolFX;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import tipos.RandomDynamicTreeNodeModel;

import util.TreeUtils;

/**
 * Clase TreeCell personalizada. Soporta drag & drop.  
 */
public class DnDCell extends TreeCell<RandomDynamicTreeNodeModel> {

	private TreeView<RandomDynamicTreeNodeModel> parentTree;	
	public TreeItem<RandomDynamicTreeNodeModel> elem;

	/**
	 * Overwritten by each drag handler with the item of the cell the event came from.
	 */
	private RandomDynamicTreeNodeModel item;
	/**
	 * Built by startEdit, so it is null until the first edit of this cell.
	 */
	private TextField textField;
	
	/**
	 * parentTree is only stored for its getter; treeView is the tree whose selection is moved to a
	 * reordered item.
	 */
	public DnDCell(TreeView<RandomDynamicTreeNodeModel> parentTree, TreeView<RandomDynamicTreeNodeModel> treeView) {
		setParentTree(parentTree);
		setOnDragDetected(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				DnDCell dnd = (DnDCell) (event.getSource());
				item = dnd.getItem();
				System.out.println(dnd.getTreeItem());
				// Only non-empty cells whose tree item has a parent can start a drag, so the root
				// is never dragged.
				if (item != null && getTreeItem().getParent() != null) {
					Dragboard dragBoard = startDragAndDrop(TransferMode.ANY);
					ClipboardContent content = new ClipboardContent();
					System.out.println("setOnDragDetected " + item);
					content.put(DataFormat.PLAIN_TEXT, item.getUniqueID());
					dragBoard.setContent(content);
					event.consume();
				} else {
					System.out.println("NADA");
				}
			}
		});

		setOnDragDone(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent) {
				DnDCell dnd = (DnDCell) (dragEvent.getSource());
				item = dnd.getItem();
				System.out.println("Drag done on " + item);
				dragEvent.consume();
			}
		});

		// Accepts the drop only when the target has no child named like the dragged item and
		// either the target is a node or the dragged item has a sibling named like the target.
		// Example: leaf B dragged over its sibling leaf C is accepted, because B's parent has a
		// child named C, unless C already has a child named B.
		setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent) {
				DnDCell dnd = (DnDCell) (dragEvent.getSource());
				item = dnd.getItem();
				// una celda vacía no tiene elemento sobre el que soltar
				if (item != null && dragEvent.getDragboard().hasString()) {
					String valueToMove = dragEvent.getDragboard().getString();
					TreeItem<RandomDynamicTreeNodeModel> elemAMover = TreeUtils.obtenerElementoPorUUID(getTreeView(), valueToMove);
					// un texto que no es de un elemento del árbol no se puede soltar
					if (elemAMover == null)
						return;
					// comprueba si son de la misma categoría y en ese caso los ordena
					String valorDestino = item.getName();

					boolean moverMismaCategoria = false;

					if (item.esNodo()) {
						moverMismaCategoria = true;
					} else {
						// The parent is not null here, since a drag never starts from the root.
						for (TreeItem<RandomDynamicTreeNodeModel> child : elemAMover.getParent().getChildren()) {	
							if (child.getValue().getName().equals(valorDestino)) {
								moverMismaCategoria = true;
								break;
							}
						}
					}
					
					if (!TreeUtils.existeHijoIgual(getTreeItem(), elemAMover.getValue().getName())) {
						if (moverMismaCategoria) {
							dragEvent.acceptTransferModes(TransferMode.ANY);
						}
					}
				}
				dragEvent.consume();
			}
		});

		setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent) {
				System.out.println("Valor de arbol getTreeItem() " + getTreeItem().getValue().getName());
				DnDCell dnd = (DnDCell) (dragEvent.getSource());
				item = dnd.getItem();
				System.out.println(item.getName() );
				String valueToMove = dragEvent.getDragboard().getString();
				TreeItem<RandomDynamicTreeNodeModel> elemAMover = TreeUtils.obtenerElementoPorUUID(getTreeView(), valueToMove);
				// Reorder path: the dragged item is removed and reinserted at the index the target
				// had in the original child list. With children A,B,C,D, dragging A onto C gives
				// index 2 and B,C,A,D, while dragging D onto B gives index 1 and A,D,B,C.
				if (TreeUtils.esHijo(elemAMover, getTreeItem()) || !item.esNodo()) {
					// comprueba si son de la misma categoría y en ese caso los ordena
					String valorDestino = item.getName();

					TreeItem<RandomDynamicTreeNodeModel> parent = elemAMover.getParent();
					int indexToMove = 0;
					for (TreeItem<RandomDynamicTreeNodeModel> child : parent.getChildren()) {
						if (child.getValue().getName().equals(valorDestino)) {
							break;
						}
						indexToMove++;
					}
					List<TreeItem<RandomDynamicTreeNodeModel>> list = new ArrayList<>();
					list.addAll(parent.getChildren());
					list.remove(elemAMover);
					list.add(indexToMove, elemAMover);
					// The parent's children are replaced from the rebuilt copy instead of being
					// moved one by one.
					parent.getChildren().clear();
					parent.getChildren().addAll(list);
					treeView.getSelectionModel().clearSelection();
					treeView.getSelectionModel().select(elemAMover);
					ConfiguradorDeArbolFX.seHaModificadoUnaVez = true;
					ConfiguradorDeArbolFX.modificado = true;
				} else {
					// al soltar sobre un nodo, el elemento pasa a ser hijo suyo
					String rutaDeDatos = ConfiguradorDeArbolFX.fichero;
					// The copy takes the folder of ConfiguradorDeArbolFX.fichero as its data path,
					// and a fresh UUID keeps it distinct from the original while both are in the
					// tree, before the original is removed.
					TreeItem<RandomDynamicTreeNodeModel> duplicado = TreeUtils.clonarConRutaDeDatos(elemAMover, new File(rutaDeDatos).getParent());
					duplicado.getValue().generaNuevoUUID();
					getTreeItem().getChildren().add(duplicado);
					TreeUtils.buscaYElimina(getTreeView(), elemAMover);
					ConfiguradorDeArbolFX.seHaModificadoUnaVez = true;
					ConfiguradorDeArbolFX.modificado = true;
					dragEvent.consume();	
				}
				// The target is expanded so that the moved or reordered item is visible.
				getTreeItem().setExpanded(true);
			}
		});
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		setText(getItem().getName());
		textField.setText(getItem().getName());
		setGraphic(getTreeItem().getGraphic());
	}

	/**
	 * A new field is made on every edit, and focus is requested later through runLater, after the
	 * field has been put in the cell.
	 */
	private void createTextField() {
		textField = new TextField(getItem().getName());
		Platform.runLater(() -> textField.requestFocus());
		textField.setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent t) {
				try {
					// Empty text cancels, and a name already used by a sibling leaves the editor
					// open; otherwise a new model keeping the code, node flag and image but taking
					// the new name is committed.
					if (t.getCode() == KeyCode.ENTER) {
						String texto = textField.getText();
						if (texto.isEmpty())
							cancelEdit();
						else {
							TreeItem<RandomDynamicTreeNodeModel> aux = getTreeItem().getParent();
							if (aux != null && TreeUtils.existeHijoIgual(aux, texto))
								return;
							setText(texto);
							RandomDynamicTreeNodeModel nuevoItem = new RandomDynamicTreeNodeModel(getTreeItem().getValue().getCodigo(), texto, getTreeItem().getValue().esNodo(), getTreeItem().getValue().getImagen());
							System.out.println(getTreeItem().getValue());
							System.out.println(nuevoItem);
							commitEdit(nuevoItem);
							ConfiguradorDeArbolFX.seHaModificadoUnaVez = true;
							ConfiguradorDeArbolFX.modificado = true;
						}
					} else if (t.getCode() == KeyCode.ESCAPE) {
						cancelEdit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public TreeView<RandomDynamicTreeNodeModel> getParentTree() {
		return parentTree;
	}

	private String getString() {
		// An empty cell yields "" instead of failing on a null item.
		return getItem() == null ? "" : getItem().toString();
	}

	public void setParentTree(TreeView<RandomDynamicTreeNodeModel> parentTree) {
		this.parentTree = parentTree;
	}

	@Override
	public void startEdit() {
		super.startEdit();
		createTextField();
		setText(null);
		setGraphic(textField);
		textField.selectAll();
	}

	@Override
	public void updateItem(RandomDynamicTreeNodeModel item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText(null);
			setGraphic(null);
		} else {
			if (isEditing()) {
				if (textField != null) {
					System.out.println("nombre " + item.getName());
					textField.setText(item.getName());
				}
				setText(item.getName());
				setGraphic(textField);
			} else {
				setText(item.getName());
				setGraphic(getTreeItem().getGraphic());
			}
		}
	}
}
