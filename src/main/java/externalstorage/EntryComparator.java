package externalstorage;

import es.telsarix.gestionficheros.modelo.AlmacenConfiguracionMemoriasExternasSAF;

import java.util.Comparator;

// Orders the entries by descending order, the most used first: the store then reads the highest
// order at index 0, and walks the reversed list from the lowest.
public class EntryComparator implements Comparator<ExternalStorageEntry> {
    @Override
    public int compare(final ExternalStorageEntry entry1, final ExternalStorageEntry entry2) {
        return Integer.compare(entry2.order, entry1.order);
    }

    public EntryComparator(final AlmacenConfiguracionMemoriasExternasSAF owner) {}
}
