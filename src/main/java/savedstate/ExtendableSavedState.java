/*
 * Saved view state that carries a string-keyed map of Bundles next to the parent's superstate and
 * moves it through a Parcel. writeToParcel writes the entry count, then every key, then every
 * bundle. The Parcel constructor reads them back in that same order and pairs key i with bundle i.
 * A state built from a Parcelable superstate starts with an empty map for callers to fill.
 */
package savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;
import androidx.collection.SimpleArrayMap;

/**
 * Saved state that also carries a map of named {@link Bundle}s.
 */
public class ExtendableSavedState extends AbsSavedState {
    /**
     * Filled by callers before saving, or rebuilt from the parcel on restore.
     */
    public final SimpleArrayMap<String, Bundle> savedStates;

    @Override
    public String toString() {
        // The identity hash tells instances apart in logs even when their maps are equal.
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.savedStates + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The order here (superstate, count, keys, bundles) must match the reading constructor
        // exactly, or restore pairs the wrong data.
        int size = this.savedStates.size();
        out.writeInt(size);
        // Parallel arrays keep each key at the same index as its bundle; an empty map writes a
        // count of 0 and two empty arrays.
        String[] keys = new String[size];
        Bundle[] bundles = new Bundle[size];
        for (int i = 0; i < size; i++) {
            keys[i] = this.savedStates.keyAt(i);
            bundles[i] = this.savedStates.valueAt(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(bundles, 0);
    }

    /**
     * Wraps the view's superstate with an empty map.
     */
    public ExtendableSavedState(Parcelable in) {
        super(in);
        this.savedStates = new SimpleArrayMap<>();
    }

    public ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        // The count sizes both arrays so the array reads that follow consume exactly what
        // writeToParcel wrote.
        int size = source.readInt(); // Number of entries.
        String[] keys = new String[size];
        source.readStringArray(keys); // Entry keys.
        Bundle[] bundles = new Bundle[size];
        source.readTypedArray(bundles, Bundle.CREATOR); // Entry bundles.
        // Sized to the count, so the puts below need no growth.
        this.savedStates = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            this.savedStates.put(keys[i], bundles[i]);
        }
    }

    /**
     * As a ClassLoaderCreator the system can pass the class loader used for the superstate; the
     * plain variant passes null.
     */
    public static final Creator<ExtendableSavedState> CREATOR = new ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new ExtendableSavedState(in, loader);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel in) {
            return new ExtendableSavedState(in, null);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };
}
