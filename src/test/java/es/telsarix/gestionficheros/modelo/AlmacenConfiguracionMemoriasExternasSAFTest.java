/*
 * Checks how AlmacenConfiguracionMemoriasExternasSAF normalises the saved "order;;uri" strings it
 * loads from a SharedPreferences string set, and when it writes them back. storeOf seeds the
 * preferences and builds a store tied to an Owner, whose lifecycle a test can push to ON_DESTROY.
 * orders lists the entries in the store's own order. A string set keeps no order, so any ordering
 * checked comes from the store itself.
 */
package es.telsarix.gestionficheros.modelo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.storage2.StoragePreferences;
import externalstorage.ExternalStorageEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlmacenConfiguracionMemoriasExternasSAFTest {

    public static class Owner implements LifecycleOwner {
        /**
         * createUnsafe skips the main-thread checks, so tests can drive lifecycle events directly;
         * the constructor sets the state to RESUMED.
         */
        final LifecycleRegistry registry = LifecycleRegistry.createUnsafe(this);

        public Owner() {
            registry.setCurrentState(Lifecycle.State.RESUMED);
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return context.getSharedPreferences("ficheroPrefsConfiguracionesMemoriasExternas", Context.MODE_PRIVATE);
    }

    private Set<String> saved() {
        return prefs().getStringSet("clavePrefsConfiguracionesMemoriasExternas", null);
    }

    private AlmacenConfiguracionMemoriasExternasSAF storeOf(Owner owner, String... savedEntries) {
        // With no entries given, the preferences stay as they are, so a store built later reads
        // whatever an earlier store wrote back.
        if (savedEntries.length > 0) {
            prefs().edit().putStringSet("clavePrefsConfiguracionesMemoriasExternas",
                    new HashSet<>(Arrays.asList(savedEntries))).commit();
        }
        return new AlmacenConfiguracionMemoriasExternasSAF(context, owner, new StoragePreferences());
    }

    private static List<String> orders(AlmacenConfiguracionMemoriasExternasSAF store) {
        List<String> orders = new ArrayList<>();
        for (ExternalStorageEntry entry : store.entries) {
            orders.add(entry.order + ";;" + entry.baseUri);
        }
        return orders;
    }

    @Test
    public void allAt999AreResetTo1() {
        // With every order at 999, each is reset to 1.
        assertEquals(new HashSet<>(Arrays.asList("1;;content://a", "1;;content://b")),
                new HashSet<>(orders(storeOf(new Owner(), "999;;content://a", "999;;content://b"))));
    }

    @Test
    public void a999LeadIsRescaledByTheLowestPositiveOrder() {
        // The lowest positive order here is 4: 999 becomes 250, 4 becomes 1, and 0 stays 0. The
        // entries are listed highest first.
        assertEquals(Arrays.asList("250;;content://a", "1;;content://b", "0;;content://c"),
                orders(storeOf(new Owner(), "999;;content://a", "4;;content://b", "0;;content://c")));
    }

    @Test
    public void aPositiveMinimumIsSubtractedMostUsedFirst() {
        // Subtracting the minimum 5 turns 5, 7 and 9 into 0, 2 and 4, listed highest first: c, b,
        // a.
        assertEquals(Arrays.asList("4;;content://c", "2;;content://b", "0;;content://a"),
                orders(storeOf(new Owner(), "5;;content://a", "7;;content://b", "9;;content://c")));
    }

    @Test
    public void entriesAreWrittenBackOnDestroyOnlyWhenModified() {
        Owner unchanged = new Owner();
        storeOf(unchanged, "5;;content://a", "7;;content://b");
        // The store was not modified, so ON_DESTROY leaves the preferences exactly as seeded, with
        // the raw 5 and 7 rather than the normalised values held in memory.
        unchanged.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        assertEquals(new HashSet<>(Arrays.asList("5;;content://a", "7;;content://b")), saved());

        Owner changed = new Owner();
        // This store reads the 5 and 7 still saved, which it normalises to 0 and 2.
        AlmacenConfiguracionMemoriasExternasSAF store = storeOf(changed);
        store.entries.add(new ExternalStorageEntry(Uri.parse("content://c")));
        // The entry is added straight to the list, and the test then sets modified itself.
        store.modified = true;
        changed.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);

        // The written set holds both normalised entries plus the new one at order 0.
        assertEquals(new HashSet<>(Arrays.asList("2;;content://b", "0;;content://a", "0;;content://c")), saved());
        // A fresh store reads all three entries back.
        assertEquals(3, storeOf(new Owner()).entries.size());
    }
}
