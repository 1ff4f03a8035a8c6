package es.telsarix.gestionficheros.modelo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import androidx.documentfile.provider.DocumentFile;

import externalstorage.EntryComparator;
import externalstorage.ExternalStorageEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.storage2.StorageFileManager;
import app.storage2.StoragePreferences;

/**
 * Almacén de la lista de información de cada memoria externa accesible con SAF.
 * <p>
 * Los cambios que se realizen durante la ejecución de la aplicación se guardarán en las preferencias al llamarse el método de ciclo de vida ON_DESTROY.
 * Se usa el fichero de preferencias ficheroPrefsConfiguracionesMemoriasExternas y la clave clavePrefsConfiguracionesMemoriasExternas,
 * que guarda un conjunto de cadenas con la representación de cada elemento ExternalStorageEntry.
 */
public class AlmacenConfiguracionMemoriasExternasSAF implements LifecycleObserver {

	/** Contexto de la clase. */
	public Context appContext;

	/** Configuración de acceso a preferencias de la clase */
	public StoragePreferences preferences;

	/** Lista que contiene la información de cada memoria externa. */
	public List<ExternalStorageEntry> entries;

	/** Flag que indicará si hay o no datos que deban actualizarse en las SharedPreferences. */
	public boolean modified;

	/**
	 * Constructor.
	 *
	 * @param context     Contexto de la activity.
	 * @param owner       Entidad asociada al gestor de ciclo de vida.
	 * @param preferences Configuración de acceso a preferencias.
	 */
	public AlmacenConfiguracionMemoriasExternasSAF(Context context, LifecycleOwner owner, StoragePreferences preferences) {
		// Only the application context is kept, so the store does not hold the activity alive
		// after it is destroyed.
		appContext = context.getApplicationContext();
		// Registering here ties saving to the owner's ON_DESTROY; changes made after that event
		// are not persisted.
		owner.getLifecycle().addObserver(this);
		this.preferences = preferences;

		// Se carga la configuración que hubiera previamente guardada
		modified = false;
		preferences.open(appContext, "ficheroPrefsConfiguracionesMemoriasExternas", false);
		// A missing key yields null, which ends up as an empty entries list.
		Set<String> prefs = preferences.sharedPreferences.getStringSet("clavePrefsConfiguracionesMemoriasExternas", null);
		List<String> prefsList = new ArrayList<>();
		if (prefs != null) {
			prefsList.addAll(prefs);
		}
		List<ExternalStorageEntry> newList = new ArrayList<>();

		if (prefsList.size() > 0) {
			ExternalStorageEntry entry;
			for (String s : prefsList) {
				// Each stored string is parsed back into an entry; the saved format is
				// "order;;baseUri".
				entry = new ExternalStorageEntry(s);
				newList.add(entry);
			}
			// Se reordenan los elementos antes de recalcular los valores
			if (newList.size() > 1) {
				// Entries are sorted with EntryComparator so that index 0 and the reversed walk
				// below read the extreme order values.
				Collections.sort(newList, new EntryComparator(this));
				int initialOrder = newList.get(0).order;
				// Se recorre en orden inverso para coger el primer valor mayor que 0
				Collections.reverse(newList);
				// When the first sorted entry has order 999, the orders are rescaled by the
				// largest order found that is above 0.
				if (initialOrder == 999) {
					int maximiumOrder = 0;
					for (ExternalStorageEntry current : newList) {
						// After the reverse, the walk starts from the other end of the sorted list
						// and stops at the first positive order.
						maximiumOrder = current.order;
						if (maximiumOrder > 0) {
							break;
						}
					}
					Collections.reverse(newList);
					// If even that order is 999, only the leading run of 999 entries is reset to
					// 1, and the loop stops at the first other value.
					if (maximiumOrder == 999) {
						// Los elementos con el valor 999 se normalizan a 1
						for (ExternalStorageEntry current : newList) {
							if (current.order != 999) {
								break;
							} else {
								current.setOrder(1);
							}
						}
					} else {
						for (ExternalStorageEntry current : newList) {
							// Each order becomes ceil(order / maximum). For example, with a
							// maximum of 4, the orders 4, 3 and 1 all become 1.
							int orderNormalized = (int) Math.ceil((current.order / (double) maximiumOrder));
							current.setOrder(orderNormalized);
						}
					}
				} else {
					// The first sorted entry's order is subtracted from every entry, so for
					// example 5, 7 and 9 become 0, 2 and 4.
					int minimum = newList.get(0).order;
					Collections.reverse(newList);
					// Solo se recalculan si el valor tomado es mayor que 0
					if (minimum > 0) {
						for (ExternalStorageEntry current : newList) {
							int lowerOrder = current.order - minimum;
							current.setOrder(lowerOrder);
						}
					}
				}
			}
		}
		entries = newList;
	}

	/**
	 * Busca el documento de la ruta indicada en las memorias externas configuradas.
	 *
	 * @param context Contexto de la activity.
	 * @param treeUri Uri de referencia con la que debe compartir árbol, o {@code null}.
	 * @param path    Ruta del documento.
	 * @param isFirst Si se acepta como resultado la carpeta base de la memoria externa.
	 * @return Documento encontrado.
	 * @throws SecurityException Si no se encuentra en ninguna memoria externa.
	 */
	public DocumentFile findDocument(Context context, Uri treeUri, String path, boolean isFirst) {
		DocumentFile entryFolder;
		// Splitting on "/" turns a leading slash into an empty first segment, which is then looked
		// up like any other name.
		String[] pathParts = path.split("\\/");
		for (ExternalStorageEntry current : entries) {
			entryFolder = DocumentFile.fromTreeUri(context.getApplicationContext(), current.baseUri);
			DocumentFile documentCurrent = null;
			boolean isParent = false;
			for (int i = 0; i < pathParts.length; i++) {
				if (documentCurrent == null) {
					// The lookup restarts at the entry's root only while nothing has been found
					// yet, so a missing level can make the next segment search the root again.
					documentCurrent = entryFolder.findFile(pathParts[i]);
				} else {
					documentCurrent = documentCurrent.findFile(pathParts[i]);
				}
				// A miss at the second-to-last segment marks the match as possibly found outside
				// the expected parent folder.
				if (i == pathParts.length - 2 && documentCurrent == null) {
					isParent = true;
				}
			}
			// With isFirst, a path ending in the name of the entry's root folder resolves to the
			// root itself.
			if (isFirst && documentCurrent == null) {
				String nameEntryFolder = entryFolder.getName();
				if (nameEntryFolder != null && nameEntryFolder.equals(pathParts[pathParts.length - 1])) {
					documentCurrent = entryFolder;
					isParent = false;
				}
			}
			if (documentCurrent != null) {
				if (isParent && documentCurrent.isFile()) {
					String nameEntryFolder = entryFolder.getName();
					// For such matches, the entry is skipped unless its root name equals the
					// expected parent segment.
					if (nameEntryFolder != null && !nameEntryFolder.equals(pathParts[pathParts.length - 2])) {
						continue;
					}
				}
				// Sin Uri de referencia ya se puede usar el primer documento encontrado
				if (treeUri != null) {
					try {
						// Any failure while comparing trees skips this entry rather than failing
						// the whole search.
						if (!isInSameTree(context, treeUri, documentCurrent.getUri())) {
							continue;
						}
					} catch (Exception ex) {
						// Continúa para poder usar el siguiente documento en otra memoria externa.
						continue;
					}
				}
				// Every successful lookup raises the entry's order and marks the store for saving
				// in ON_DESTROY.
				current.setOrder(current.order + 1);
				modified = true;
				return documentCurrent;
			}
		}
		// Finding the document in no entry is reported as a SecurityException.
		throw new SecurityException();
	}

	/**
	 * Guarda en las preferencias la configuración de las memorias externas si ha cambiado.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	public void guardarEstado() {
		if (modified) {
			// Se convierten los datos al formato que debe guardarse en las preferences
			List<String> values = new ArrayList<>();
			for (ExternalStorageEntry current : entries) {
				// This builds the same "order;;baseUri" text the constructor parses.
				values.add(current.order + ";;" + current.baseUri.toString());
			}
			// An empty list writes nothing, so previously saved values stay in the preferences.
			if (values.size() > 0) {
				preferences.open(appContext, "ficheroPrefsConfiguracionesMemoriasExternas", true);
				// Values are stored as a set, so identical strings collapse into one.
				Set<String> valuesSet = new HashSet<>(values);
				preferences.editor.putStringSet("clavePrefsConfiguracionesMemoriasExternas", valuesSet);
				preferences.editor.apply();
			}
			modified = false;
		}
	}

	/**
	 * Comprueba si, dándose la URI inicial como referencia, la URI secundaria pertenece al mismo árbol que la primaria o no.
	 *
	 * @param context 	Contexto de la activity.
	 * @param primary 	Uri primario a comprobar.
	 * @param secondary	Uri secundario con el que comprobar si es el mismo prefijo del primario.
	 * @return Si tienen o no el mismo prefijo.
	 */
	public static boolean isInSameTree(Context context, Uri primary, Uri secondary) {
		boolean result = false;
		// File URIs as the primary always give false.
		if (secondary != null && !StorageFileManager.isFileUri(primary)) {
			final int FROM_DOCUMENT_FILE = 1;
			final int FROM_FILE = 0;
			final int NULL_CASE = -1;
			int caseFrom = StorageFileManager.getDocumentKind(context, primary);
			String fullPath = null;
			// Indica si se compara por el volumen de la cabecera o por la ruta completa
			boolean compareByVolume;
			if (caseFrom == FROM_DOCUMENT_FILE) {
				compareByVolume = true;
			} else if (caseFrom == NULL_CASE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Se convierte la Uri de MediaStore en Uri de documento
				try {
					// On API 26 and above, a MediaStore URI is turned into a document URI; a null
					// result or a failure returns false.
					primary = MediaStore.getDocumentUri(context, primary);
				} catch (Exception ignore) {}
				if (primary == null) {
					return false;
				}
				compareByVolume = true;
			} else if (caseFrom == FROM_FILE && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				// Se usa un ContentResolver para obtener la ruta a partir de la URI content
				ContentResolver contentResolver = context.getContentResolver();
				if (contentResolver == null) {
					return false;
				}
				// Below API 26, the DATA column is read to get a full filesystem path; if none is
				// found, the comparison falls back to the volume.
				try (Cursor cursor = contentResolver.query(primary, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
					if (cursor != null && !cursor.isClosed()) {
						if (cursor.moveToFirst()) {
							int colIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
							if (colIndex != -1) {
								fullPath = cursor.getString(colIndex);
							}
						}
					}
				} catch (Exception ignored) {}
				compareByVolume = fullPath == null;
			} else {
				compareByVolume = true;
			}

			String volumeFromHeader = secondary.getPath();
			if (volumeFromHeader != null) {
				// This keeps the text before the first ":", for example "/tree/primary" from
				// "/tree/primary:DCIM". A path without ":" makes indexOf return -1, and substring
				// then throws.
				volumeFromHeader = volumeFromHeader.substring(0, volumeFromHeader.indexOf(":"));
			}
			if (compareByVolume) {
				String originPath = primary.getPath();
				if (originPath != null && volumeFromHeader != null) {
					String volumeFromPrimary = originPath.substring(0, originPath.indexOf(":"));
					// An empty volume never matches, so two URIs without a volume prefix do not
					// count as the same tree.
					if (!volumeFromPrimary.isEmpty() && volumeFromPrimary.equals(volumeFromHeader)) {
						result = true;
					}
				}
			} else if (volumeFromHeader != null) {
				// Después de localizar el nombre completo de la ruta, se evalúa con el último path de partida en el secundario
				String folderFromSecondary = volumeFromHeader.substring(volumeFromHeader.lastIndexOf("/") + 1);
				String secondaryPathFromPrimary = StorageFileManager.getPathFromUri(secondary);
				if (folderFromSecondary != null && fullPath != null) {
					if (fullPath.contains(folderFromSecondary)) {
						String[] pathParts = fullPath.split("/");
						boolean isOnline = false;
						if (pathParts != null && pathParts.length > 0) {
							int currentIndex = 0;
							// Se busca la carpeta del secundario en la ruta y se comparan los niveles siguientes con la ruta del secundario
							int indexToRemove = -1;
							for (String checkPart : pathParts) {
								if (folderFromSecondary.equals(checkPart)) {
									indexToRemove = currentIndex;
									break;
								}
								currentIndex++;
							}
							if (indexToRemove != -1) {
								String[] uriParts = secondaryPathFromPrimary.split("/");
								if (uriParts != null && uriParts.length > 0) {
									isOnline = true;
									int uriIndex = 0;
									// The last path element, the file name, is left out, and each
									// folder after the matched one must equal the secondary path's
									// segments in order.
									for (int i = indexToRemove + 1; i < pathParts.length - 1; i++) {
										if (uriParts.length > uriIndex) {
											if (!pathParts[i].equals(uriParts[uriIndex])) {
												isOnline = false;
												break;
											}
										} else {
											isOnline = false;
											break;
										}
										uriIndex++;
									}
								}
							}
						}
						if (isOnline) {
							result = true;
						}
					}
				}
			}
		}
		return result;
	}
}
