/*
 * Stand-in for the data-binding runtime's ObservableField (androidx.databinding:databinding-runtime
 * is not served): a value holder with the members the app calls.
 */
package androidx.databinding;

public class ObservableField<T> {

    private T value;

    public ObservableField() {
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
