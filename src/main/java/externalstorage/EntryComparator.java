package externalstorage;

import es.telsarix.gestionficheros.modelo.AlmacenConfiguracionMemoriasExternasSAF;

import java.util.Comparator;

// Orders the entries by ascending order.
public class EntryComparator implements Comparator<ExternalStorageEntry> {
    @Override
    public int compare(final ExternalStorageEntry entry1, final ExternalStorageEntry entry2) {
        return Integer.compare(entry1.order, entry2.order);
    }

    public EntryComparator(final AlmacenConfiguracionMemoriasExternasSAF owner) {}
}
